/*
 * Builds one application window around a data card: an optional catalog tree or navigator panel,
 * the menu and toolbar, the footer fields and the card itself. It also routes navigation, save,
 * add, copy, move and delete requests for that window. of creates the main window and lays out
 * panels from StartData; child creates a modal window whose worker keeps a parent link and
 * forwards global navigation, the side menu and navigator toggles to it. Navigation normally goes
 * goNode, then initCard (which may ask to save changes), then show, which builds a new Card. Many
 * actions first offer a type script through ScriptRunner; when the script takes over, the action
 * reruns from the script callback with the check switched off. TreeMode keeps the panel mode
 * numbers and persists them, Layouts moves the containers, and CssTree reads CSS variables to
 * style the footer and the collapsed-tree anchor.
 */
package welvilio.card;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyPressEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dnd.DragSource;
import com.vaadin.flow.component.dnd.DropEvent;
import com.vaadin.flow.component.dnd.DropTarget;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.History;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.IAdmin;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.StartData;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.DataTable;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.CardCtrls;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SplitCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.CssVars;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.DmData;
import welvilio.IconsDM;
import welvilio.actions.AddNodeDlg;
import welvilio.actions.CatalogTree;
import welvilio.actions.ChangePwdDlg;
import welvilio.actions.MailDlg;
import welvilio.actions.MenuToolbar;
import welvilio.actions.PropertyDlg;
import welvilio.actions.ReportBuilderDlg;
import welvilio.actions.ScriptRunner;
import welvilio.actions.SystemCommands;
import welvilio.actions.WordBuilderUI;
import welvilio.actions.importdata.ExportDlg;
import welvilio.actions.importdata.ImportDirDlg;
import welvilio.actions.importdata.ImportDlg;
import welvilio.actions.importdata.ImportScansDlg;
import welvilio.actions.search.SearchDlg;
import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrCommand;
import welvilio.attrs.AttrSearchTable;
import welvilio.common.FileWorker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Card builder and event handler.
 */
public final class CardWorker implements ICardWorker {
  // *** состояние окна
  /** слои */
  private final Layouts layouts;
  /** стили дерева */
  private final CssTree cssTree;
  /** меню и донпнель */
  public final MenuToolbar menuToolbar;
  /** процессор скриптов */
  private final ScriptRunner scripter;
  /** текущая карточка */
  private Card card;

  /** дерево */
  private CatalogTree tree = null;
  /** сохраняемое состояние вкладок */
  final CardCtrls.TabPagesSaver tabPagesSaver = new CardCtrls.TabPagesSaver();
  /** список переходов обратно */
  private final HistoryCards history;
  /** узлы для фильтров, ид. атрибута - таблицы.значение фильтра */
  private final Map<Integer, Long> stNodes = new HashMap<>();
  /** мобильное приложение */
  private final boolean mobile;
  /** отключить панель состояния независимо от настройки */
  private final boolean noBar;
  /** не добавлять историю */
  private boolean noHistory = true;
  /** специальный запрос, который будет сообщен один раз */
  private String startSpecialQuery = ""; 
  /** конфигурация окна */
  private final TreeMode treeMode;
  /** родитель в случае дочернего окна */
  private CardWorker parentWorker = null;
  /** идентификатор вида, с которым запускается карточка */
  private int view = -1;
  /**
   * Локализация 
   */
  public final Locale LC = Locale.OF();
  
  /** create the card worker
   * @param parent The parent layout 
   * @param node Starting node which can be reset be start data
   * @param startData Start parameters and first node of catalog tree
   * @return The Card Worker
   * */
  public static CardWorker of(VerticalLayout parent, final long node, final StartData startData) {
    // Both -1 and -100 mean no explicit node, so the StartData start node is used, clamped to at
    // least 0; e.g. node -100 with startNode -5 gives 0, while node 42 stays 42.
    var startNode = node != -1 && node != -100 ? node : Math.max(startData.startNode, 0);
    // The main window is always created as non-mobile here; the toolbar XML and the status-bar
    // switch come from StartData.
    var cw = new CardWorker(LayoutVG.of(parent), false, startData.toolbar, startData.noStatusBar);
    // initStart needs the layouts and the menu toolbar made by the constructor, so it can only run
    // after construction.
    cw.initStart(startNode, startData);
    return cw;
  }
  
  /** Create new CardWorker of the modal child window
   * @param parent Parent layout
   * @param node an id or -type
  */
  CardWorker child(final LayoutVG parent, long node, int view) {
    // The child copies this worker's mobile flag, toolbar XML and status-bar switch, so the modal
    // card area matches the parent's setup.
    CardWorker cw = new CardWorker(parent, mobile, menuToolbar.defaultXML, noBar);
    // initChild stores this worker as parent before any node loads, so lookups such as catalogTree
    // and goGlobalNode already climb to it.
    cw.initChild(this, node, view);
    return cw;
  }
  
  /** Create the CardWorker
   * @param layout Parent layout
   * @param mobile Mobile application
  */
  private CardWorker(LayoutVG layout, boolean mobile, final String menu, final boolean noBar) {
    // Layouts builds the menu and card containers but attaches nothing to the parent; initPanel or
    // initChild does that later.
    layouts = new Layouts(layout);
    cssTree = CssTree.OF();
    treeMode = new TreeMode();
    // HistoryCards and ScriptRunner receive this instance and call back into it; the card is still
    // null at this point.
    history = new HistoryCards(this);
    scripter = new ScriptRunner(this);
    this.mobile = mobile;
    this.noBar = noBar;
    // Created last because it receives this worker; its menu and toolbar are filled later by
    // initStart or initChild.
    menuToolbar = new MenuToolbar(this, menu, mobile);
  }
  
  /** id of card */
  public long id() {
    // -1 means no card is shown, and many commands below test for it before acting.
    return card == null ? -1 : card.id();
  }
  
  /** history of go back forward */
  @Override
  public HistoryCards historyCards() {
    return history;
  }
  
  /** script classe for app */ 
  @Override
  public ScriptRunner scriptRunner() {
    return scripter;
  }
  
  /** control of card */
  @Override
  public Card iCard() {
    return card;
  }
  
  /** switch card to no action during the data loading */
  void startLoad() {
    // Dims the whole parent layout to 0.3 opacity; endLoad removes the style, so the two calls
    // belong together.
    Styles.setOpacity(layouts.parent.ctrl(), "0.3");
  }

  /** restore card after the data loading */
  void endLoad() {
    Styles.remove(layouts.parent.ctrl(), "opacity");
  }

  // build interface    

  /** init in modal window */
  private void initChild(CardWorker worker, long node, int view) {
    // Set before loading so that goNode below already runs as a child: no browser history entries
    // and tree lookups through the parent.
    parentWorker = worker;
    // The toolbar starts without a card; afterLoad passes the card to it once the form has loaded.
    menuToolbar.initToolbar(layouts.verMenuLayout, null);
    // The child's own tree field stays null, so goNode goes straight to initCard here.
    goNode(node, view);
    // A child never shows a tree panel; only the menu and card container are attached.
    layouts.startOnlyCard(); 
  }
  
   /**
   * Init catalog tree
   * @param readOnly Navigator mode
   */
  private void createTree(boolean readOnly) {
    // create tree
    tree = new CatalogTree(this, readOnly, LC, cssTree);
    // A read-only tree is the navigator, whose side comes from navMode; otherwise it is the
    // explorer, ruled by treeMode. The border goes on the tree's side of the screen.
    boolean isRight = readOnly ? treeMode.isNavRight() : treeMode.isExplorerRight();
    if (isRight) {
      Styles.setBorderRight(tree);
    } else 
      Styles.setBorderLeft(tree);
  }
  
  /** Init interface
   * @param sd Parameters from database
   */
  private void initPanel(final StartData sd) {
    // The mode numbers must be loaded before any of the checks below.
    treeMode.init(sd);
    // No tree and navigator mode 0 give a card-only window.
    if (treeMode.isOnlyCard()) {
      layouts.startOnlyCard();
    } else if(treeMode.hasExplorer()) {
      // The explorer takes priority: while treeMode is non-zero, navMode is not consulted here.
      var isRight = treeMode.isExplorerRight();
      // Collapsed explorer modes 2 and 4 show only the vertical anchor; expanded modes build the
      // tree inside a splitter.
      if (treeMode.isExplorerCollapsed()) 
        layouts.createAnchorTree(isRight, this::boxAnchor);
      else {
        createTree(false);
        layouts.createSplitter(isRight, boxTree());
      }
    } else {
      // Reached when the tree flag is set but treeMode is 0; e.g. navMode 0 is neither expanded
      // nor right, so a left-side anchor is built.
      var isRight = treeMode.isNavRight();  
      if (treeMode.isNavExpanded()) {
        createTree(true);
        layouts.createSplitter(isRight, boxTree());
      } else 
        layouts.createAnchorTree(isRight, this::boxAnchor);
    }
    // Added in every layout case, card-only included; a drop only acts when its source is an
    // AnchorCtrl.
    layouts.addDropTarget(this::moveNav);
  }
  
  /**
   * Create anchor which collapses or expands the tree
   * @param hor The Layout
   */
  private void boxAnchor(LayoutVG hor) {
    // Clicking the anchor swaps splitter and anchor. The supplier rebuilds the tree, read-only
    // when there is no explorer, and the last callback learns which way the swap went.
    cssTree.treeBoxAnchor(hor, treeMode, () -> layouts.navExpandCollapse(treeMode, this::boxAnchor, () -> {
      createTree(!treeMode.hasExplorer());
      return boxTree();
    }, val -> {
      // true means the splitter was replaced by the anchor, so the tree object is dropped and
      // goNode stops routing through it.
      if (val)  {
        tree = null; 
        card.reload();
      } else {
        // After expanding, the newly built tree is moved to the current card's node unless no card
        // is shown.
        if (id() != -1) 
          tree.showNode(id()); 
      }
    }));
  }
  
  /**
   * Create box for tree and anchor
   * @return The Box
   */
  private Component boxTree() {
    final var hor = LayoutVG.horFull();
    // The anchor stays on the outer screen edge: on the right side the tree comes first and the
    // anchor after it, on the left the order is reversed. The tree takes the flex share of 1.
    if (treeMode.isExplorerRight() || treeMode.isNavRight()) {
      hor.add(tree, 1);
      boxAnchor(hor);
    } else {
      boxAnchor(hor);
      hor.add(tree, 1);
    }
    return hor.ctrl();
  }
  
  /** query (sequence )for start */
  public String specialQuery() {
    // Hands out the start query only once; every later call returns an empty string.
    var tmp = startSpecialQuery;
    startSpecialQuery = "";
    return tmp;
  }
  
  /** init on the application start   */
  private void initStart(final long node, final StartData sd) {
    // Stored before any card is built so the first card can fetch it through specialQuery.
    startSpecialQuery = sd.startSpecialQuery;
    // The main menu goes on the parent layout before the panel arrangement is chosen.
    menuToolbar.initMenu(layouts.parent, sd.menu);
    initPanel(sd);
    // Opens the side menu at start only when the saved setting asks for it and the menu provides
    // one.
    if (sd.isSideMenuOpened && menuToolbar.hasSideMenu()) 
      sideMenu();
    // create card
    goNode(node);
    // When the start node left no card (goNode ignores -1, for instance), node 0 is loaded
    // instead.
    if (card == null)
      goNode(0);
    // The toolbar is built after the first card load so it can start with that card.
    menuToolbar.initToolbar(layouts.verMenuLayout, card);
    // No footer for mobile windows or when the status bar is switched off.
    if (!mobile && !noBar)
      initFooter();
    menuToolbar.setCard(card);
  }

  /** Footer with text and/or Id fields */
  private void initFooter() {
    // The CSS variable --dm-tree-footer-hidden set to "true" skips the footer; tfPath and tfId
    // then stay null, and setFooterCard and the listeners skip them.
    if (cssTree.isHiddenFooter())
      return;
    var navLayout = cssTree.footerLayout(layouts.verMenuLayout);
    // Each footer control can come back null when its own hidden variable is "true".
    tfPath = cssTree.pathField(navLayout);
    var ic = cssTree.mailIcon(navLayout);
    // The mail command reads the id field when clicked, not now; text that fails to parse gives 0,
    // and a hidden id field gives the card's own node.
    if (ic != null)
      ic.withCmd(() -> MailDlg.node(tfId != null ? DMUtils.parseInt(tfId.getValue(), 0) : Math.max(id(), 0)));
    tfId = cssTree.idField(navLayout);
    // The controls are reordered by the index CSS variables only after all three exist.
    cssTree.setOrder(navLayout, tfPath, ic, tfId);
    // Fills both fields from the card loaded just before in initStart.
    setFooterCard();
    // обработчики
    if (tfPath != null)
      tfPath.addKeyPressListener(Key.ENTER, (ComponentEventListener<KeyPressEvent> & Serializable) event -> {
        // Typing "version" in the path field runs system command 1035 instead of navigating; any
        // other text is resolved as a node path.
        if ("version".equalsIgnoreCase(tfPath.getValue())) {
          systemCommand(1035, null);
        } else {
          // The path is looked up through FDL.node and the resulting id is passed to goNode.
          goNode(FDL.node().idByPath(tfPath.getValue()));
        }
      });
    // Enter in the id field parses the text as a number and navigates to that node.
    if (tfId != null)
      tfId.addKeyPressListener(Key.ENTER, (ComponentEventListener<KeyPressEvent> & Serializable) event ->  
        goNode(DMUtils.parseInt(tfId.getValue())));
  }
    
  /**
   * Node record for navigator
   * @param attr Navigator attr
   * @return Node if has navigator
   */
  long stNode(final int attr) {
    // -1 when no navigator value has been stored for this attribute.
    return stNodes.getOrDefault(attr, -1L);
  }
  
  /**  navigator value  */
  void setSTNode(final int attr, final long node) {
    // Replaces any earlier value for the attribute; values live as long as this worker.
    stNodes.put(attr, node);
  }
  
  /** Load the card workspace  */
  public void initCard(final long id) {
    // View -1 means no combo view is requested.
    initCard(id, -1); 
  }

  /** Load the card workspace with form in second tab 
   * @param id Id or -type of card
   * @param view Entity Id of combo view  
  */
  private void initCard(final long id, int view) {
    // Stored first because the unload-script callback in show reads this.view later.
    this.view = view;
    // Only when leaving a card whose id is not -1 for a different id are history and unsaved
    // changes handled.
    if (card != null && card.id() != -1 && id != card.id()) {
      // back button
    	history.addBack(card.id(), id); 
      // are there any changes?
      var changedAttrs = card.changedAttrs();
      // A non-silent changed attribute triggers a yes/no question: yes saves before showing the
      // new card, no shows it without saving. If every change is silent, the card is saved without
      // asking.
      if (!changedAttrs.isEmpty()) {
        // are of them not silent?
        boolean noSilent = StreamDM.streamDM(changedAttrs).anyMatch(ida -> !card.attr(ida).silentSave());
        if (noSilent)
          FDL.confirmYesNo(LC.saveChanges, val -> goCard(val, id, view));
        else {
          // silent save
          goCard(true, id, view);
        }
        // Returns in both cases because goCard runs either at once or from the dialog callback.
        return;
      }
    }
    // the card id is unchanged, only reload
    if (card != null && card.id() == id) {
      card.reload();
      return;
    }
    // finally show card
    goCard(false, id, view);
  }

  /** Show card */
  private void goCard(boolean doSave, long id, int view) {
    // The old card is saved before show replaces it with a new Card.
    if (doSave) 
      card.saveCard(true);
    // Asks show to check the unload script; show passes false when it repeats itself from the
    // script callback.
    show(id, true, view);
  }

  /** Clear history of cards  */
  void historyClear() {
    history.clear();
  }
  
  /** Run node card  */
  @Override
  public void goNode(final long node) {
    goNode(node, -1);
  }

  /** Run node card  */
  void goNode(final long node, int view) {
    // -1 is the "no node" value and is ignored.
    if (node == -1)
      return;
    // When a tree exists and focuses a different node, the tree is asked to show the node and
    // initCard is not called here; if it already focuses this node, or there is no tree, the card
    // loads directly.
    if (tree != null && tree.focusedId() != node)
      tree.showNodeExt(node);
    else
      initCard(node, view);
  }

  /** Run global node card  */
  @Override
  public void goGlobalNode(final long node) {
    // From a child window the request climbs to the topmost worker, so the main window navigates.
    if (parentWorker != null)
      parentWorker.goGlobalNode(node);
    else
      goNode(node);
  }
  
  /** show one card
   *  @param node the id
   *  @param chekUnload Проверять на скрипт выгрузки карточки
   */
  private void show(final long node, boolean chekUnload, int view) {
    // When the current card has an unload script and runTypeScript reports that it took over, show
    // stops. The callback repeats show with the check off only on a true result, and uses the
    // stored this.view rather than the view argument.
    if (chekUnload && card != null && card.hasUnloadScript() && 
      scripter.runTypeScript(card.id(), 6, res -> { if (res) show(node, false, this.view); }))
      return;
    // A new Card always replaces the previous one in the same card layout.
    card = new Card(node, layouts.cardLayout, this, view);
    card.loadForm(true, false);
  } 
  
  /** Footer text fields */
  private EditCtrl tfPath = null, tfId = null;
  
  /** Set path and id from current node */
  private void setFooterCard() {
    // Saved cards (id >= 0) show their id; a new card, whose id is the negative type, shows an
    // empty field.
    if (tfId != null) 
      tfId.setValue(card.id() >= 0 ? DMUtils.assertNull(card.id()) : "");
    // The path follows the same rule: empty for a new card with a negative id.
    if (tfPath != null) 
      tfPath.setValue(card.id() >= 0 ? card.path() : "");
  }
  
  // external interface
  
  /** Update footer, browser history and toolbar after the card is loaded */
  public void afterLoad() {
    // Called once the card has loaded, so the footer reflects the new card id and path.
    setFooterCard();
    // Browser history is pushed only in the main window and only when noHistory is false; it
    // starts true, so the first load and loads triggered by popState are not pushed.
    if (parentWorker == null && !noHistory) {
      History history = UI.getCurrent().getPage().getHistory();
      // The URL carries the database configuration and the node id, which popState parses again
      // later.
      history.pushState(null, "?conf=" + FDL.db() + "&node="  + card.id());
    }
    // Cleared after each main-window load so the next navigation gets recorded; child windows
    // never touch it.
    if (parentWorker == null) 
      noHistory = false;
    // The toolbar is told about every loaded card, including those in child windows.
    menuToolbar.setCard(card);
  }
  
  /** Recovery from hostory */
  public void popState(String state) {
    // e.g. state "conf=db&node=42" splits on & into "conf=db" and "node=42"; the first part
    // containing "node" splits on = into two parts, so node 42 is loaded.
    if (DMUtils.lower(state).contains("node")) {
      String[] split = state.split("&");
      var sNode = StreamDM.streamDM(split).filterFirst( s -> DMUtils.lower(s).contains("node"));
      String[] nSplit = sNode.split("=");
      // Parts such as "node" without a value, or with more than one =, are ignored.
      if (nSplit.length == 2) {
        // Set so the load caused by going back is not pushed to browser history again.
        noHistory = true;
        goNode(DMUtils.parseLong(nSplit[1]));
      }
    }
  }
  
  /** Create new card  */
  @Override
  public void newCard(int type) {
    // A new card is opened with the negative type as its id; e.g. type 12 becomes id -12.
    initCard(-type);
  }
  
  /** Это пользовательский атрибут  */
  boolean isUserAttr(int attr) {
    // attr may give null for an unknown attribute, which is checked before isUserAttr; the current
    // card must exist.
    return card.attr(attr) != null && card.attr(attr).isUserAttr();
  }
  
  /**
   * Save data for the object
   *
   * @param node  Node
   * @param mpCard map values
   * @param fromCard From card flag
   * @param checkEvent Check custom event
   * @param newCard New card flag
   */
  void save(final Long node, final Map<Integer, Object> mpCard, boolean fromCard, boolean checkEvent, boolean newCard) {
    // Offers script event 2 first; when the script takes over, its callback repeats the save with
    // the check off, but only on a true result.
    if (checkEvent && scripter.runTypeScript(card.id(), -1, 2, mpCard, res -> { if (res) save(node, mpCard, fromCard, false, newCard); }))
      return;
    // пользовательские атрибуты выделить и сохранить отдельно в xml
    var userAttrs = StreamMap.streamMap(mpCard).filterKey(this::isUserAttr).
        mapList((key, val) -> DMUtils.entry(key, DMUtils.toBase64(DMUtils.toBytes(val))));
    // User attributes are converted to Base64 of their bytes and removed from mpCard, so the
    // caller's map is modified and the ordinary save below sees only regular attributes. The tree
    // label is refreshed only when setCard returns 1.
    userAttrs.forEach(obl -> mpCard.remove(obl.getKey()));
    // save card
    if (!mpCard.isEmpty() && FDL.node().setCard(node, mpCard) == 1 && tree != null)
      tree.setNodeLabel(node, FDL.node().label(node));
    // save USER ATTR
    if (!userAttrs.isEmpty()) {
      // Each key and encoded value becomes a two-column row for the USER_ATTR table XML.
      List<Object[]> data = StreamDM.streamDM(userAttrs).mapList(pair -> new Object[] { pair.getKey(), pair.getValue()});
      // User attributes are written separately from the regular card data.
      FDL.node().setUserCard(node, DataTable.USER_ATTR().toXml(data));
    }
    // show or update card
    if (newCard && scripter.runTypeScript(node, 1, res -> goNode(node)))
      return;
    // run after save event
    if (scripter.runTypeScript(node, 3, res -> { if (fromCard) card.reload(); }))
      return;
    // Before this, a new card offers script event 1 (whose callback navigates to the node), and
    // every save then offers event 3 (whose callback reloads a card saved from the form). With no
    // script taking over, an existing card reloads only when saved from the card, and a new card
    // is opened through goNode.
    if (!newCard) {
      if (fromCard)
        card.reload();  
    } else
      goNode(node);
  }
  
  /** Remove node from the tree or show the parent card
   * @param node Delete node of catalog tree
   * @param parent Parent for reload
   */
  private void delete(final long node, final long parent) {
    // catalogTree climbs to the top worker, so a delete in a child window updates the main
    // window's tree; this local hides the field.
    var tree = catalogTree();
    // catalog tree(explorer) opened
    if (tree != null)
      tree.delNode(node, parent);
    else {
      // Without any tree the parent's card is opened instead.
      initCard(parent);
    }
    // A delete from a child window also reloads the parent window's card.
    if (parentWorker != null)
      parentWorker.iCard().reload(); // if delete from child card
  }
  
  /**
   * Set new for for node
   * @param node Node
   * @param label New name
   */
  public void setNodeLabel(final long node, final String label) {
    if (tree != null)
      tree.setNodeLabel(node, label);
  }
  
  /** Catalog tree or null on modal window */
  public CatalogTree catalogTree() {
    // Child windows always answer with the topmost worker's tree, which may be null when that
    // window has none.
    return parentWorker == null ? tree : parentWorker.catalogTree();
  }
  
  /** update icon in tree from property */
  public void updateIcon(long node, int type) {
    if (tree != null)
      tree.updateIcon(node, type); 
  }

  /** Loading to storage file of selected file field
   * @param fn file node
   * @param file file data (name, tempfile, mime type, length) 
   * @param checkEvent Check custom event 
   */
  void upload(FileNode fn, FileData file, boolean checkEvent) {
    // Offers script event 10 first; on a true result the callback repeats the upload with the
    // check off.
    if (checkEvent && scripter.runTypeScript(fn.node, 10, res -> { if (res) upload(fn, file, false); }))
      return;
    // The file is stored, then the card is saved right away.
    FileWorker.uploadFileWithCell(fn, file);
    card.saveCard();
  }

  /** Left side panel from pluggin  */
  @Override
  public void sideMenu() {
    // The side menu belongs to the top window, so child windows forward the request.
    if (parentWorker != null) {
      parentWorker.sideMenu();
      return;
    }
    // Toggles the side menu next to whatever currently holds the card.
    layouts.leftSideClick(card, menuToolbar::sideMenu);
    // Cards reporting hasPie are reloaded after the toggle.
    if (card != null && card.hasPie()) 
      card.reload();
  }

  /** Switch navigator mode panel from plugin
   * 
   */
  @Override
  public void navigator() {
    // The navigator panel also belongs to the top window.
    if (parentWorker != null) {
      parentWorker.navigator();
      return;
    }
    // With no tree panel, navigator mode 3 is saved, a read-only tree is put in a right-hand
    // splitter and the current node is selected. Otherwise the tree is dropped, tree mode 1 and
    // navigator mode 0 are saved and the card reloads.
    layouts.navCmdClick(layoutCtrl -> {
      treeMode.saveNav(0, 3);
      createTree(true);
      layouts.createSplitter(true, boxTree());
      if (id() != -1) tree.showNode(id());
    }, () -> {
      tree = null; 
      treeMode.saveNav(1, 0);
      card.reload();
    });
  }
  
  /**
   * Move explorer or navogator to oppsite side
   */
  private void moveNav() {
    // TreeMode is flipped first, then the splitter or anchor is rebuilt on the other side; the
    // supplier makes a read-only tree when there is no explorer.
    layouts.moveTree(treeMode, this::boxAnchor, () -> {
      createTree(!treeMode.hasExplorer());
      return boxTree();
    });
  }  
  
  // COMMANDS
  
  /** Card script values
   */
  @Override
  public Map<Object, Object> scriptCard() {
    // null when no card is loaded.
    if(card == null)
      return null;
    final var mp = card.scriptVals();
    // Child windows add the top card's id under TOP_CARD, so a script in the modal card can reach
    // it.
    if (parentWorker != null)
      mp.put("TOP_CARD", parentWorker.card.id());
    return mp;
  }
  
  /** Refresh trash */
  @Override
  public void refreshTrash(Object tag) {
    // Only CatalogTree tags are refreshed; any other tag is ignored.
    if (tag instanceof CatalogTree)
      ((CatalogTree)tag).refreshTrash();
    }

  /** Add object  */
  @Override
  public void create(final long current) {
    // -1 means use the shown card as parent; with neither a current node nor a card nothing opens.
    if (current == -1 && id() == -1)
      return;  
    AddNodeDlg.show(current == -1 ? id() : current, this);
  }
  
  /** Adds a new node 
   * @param parent The parent node
   * @param type Type of the new node
   * @param label Label of the new node
   * @param checkEvent Check custom event
   * @param updateTree Show the new node in tree or card
   * @return id of the new node or -1
   */
  public long addNode(long parent, int type, String label, boolean checkEvent, boolean updateTree) {
    // Offers script event 0 for the type; if the script takes over, -1 is returned now and the
    // callback adds the node later with the check off and the tree update forced on.
    if (checkEvent) {
      boolean bres = scripter.runTypeScript(parent, type, 0, null, res -> {
        if (res) addNode(parent, type, label, false, true);
      });
      if (bres)
        return -1;
    }
    // The node starts with id -1 and recalculation on; -1 back from the database is reported as
    // the licensed object limit.
    long node = FDL.node().addNode(Node.of(-1, type, label).withRecalc(), parent);
    if (node == -1) {
      FDL.error(LC.licenseMaxObjects);
      return -1;
    }
    // After creation, script event 1 runs. If it takes over, the same tree or card update runs
    // inside its callback and the new id is returned at once.
    if (scripter.runTypeScript(node, type, 1, null, res -> {
      if (updateTree) {
        // обновить дерево
        if (tree != null && tree.focusedId() != node)
          tree.goAddNode(parent, node);
        else
          goNode(node);
      }
    }))
      return node;
    // Without a handling script the update runs here: the tree shows the new node under its parent
    // unless it already focuses it; otherwise the card opens.
    if (updateTree) {
      if (tree != null && tree.focusedId() != node)
        tree.goAddNode(parent, node);
      else
        goNode(node);
    }
    return node;
  }
  
  /** Show properties */
  @Override
  public void properties(final long node) {
    // The dialog receives this worker so it can call back into it.
    PropertyDlg.show(node, this);
  }

  /** Rename the card */
  @Override
  public void rename(final String label) {
    // The dialog starts with the given label and passes the new one to renameDB.
    Dlg.rename(LC.rename, label, this::renameDB);
    
    
  }
  
  /** Change password */
  @Override
  public void changePwd() {
    new ChangePwdDlg().open();
  }
  
  private void renameDB(final String label) {
    // Renames the current card's node; the tree label is updated only after the database accepts
    // the change.
    if (!FDL.node().setLabel(Node.of(id(), label)))
      FDL.error(LC.renameErr);
    else
      setNodeLabel(id(), label);
  }
  
  /** copy node or data of table attached to Node 
   * @param node source node
   * @param parent new parent
   */
  public long copy(final long node, final long parent) {
    // -1 from copyNode means the copy failed; nothing else runs then.
    final long resnode = FDL.node().copyNode(node, parent);
    if (resnode == -1) {
      FDL.error(LC.copyErr);
      return -1;
    }
    // Script event 9 runs on the copy without a callback, and its result is not checked.
    scripter.runTypeScript(resnode, -1, 9, null, null);
    // Stored files are processed for the new node, then the new parent's calculated attributes are
    // recomputed, since it gained a child.
    FDL.storage().processFilesAfterCopy(resnode);
    FDL.mine().calcParentAttrs(parent);
    return resnode;
  }

  /** Run script by its id
   * @param logInfo Info for log
   * @param id Script id
   */
  public void runIdScript(String logInfo, int id) {
    // Attribute, node and type are all -1, so the script is not tied to any of them.
    scripter.runtAttrIdScript(logInfo, id, -1, -1, -1);
  }

  /** Run script of attribute
   * @param eventId Script id
   * @param attr Attribute
   * @param node Node
   * @param type Type of node
   */
  public void runAttrScript(int eventId, int attr, long node, int type) {
    scripter.runtAttrIdScript("", eventId, attr, node, type);
  }

  /** Run script of attribute or the command of button attribute
   * @param attr Attribute
   * @param node Node
   */
  public void runAttrScriptCheck(int attr, long node) {
    // An attribute script (id >= 0) takes priority over the button settings.
    int eventId = FDL.mine().attrScriptId(attr);
    if (eventId >= 0) {
      scripter.runtAttrIdScript("", eventId, attr, node, -1);
      return;
    }
    CalcAttr ca = FDL.conf().buttonParams(attr);
    // fun -1 means the button has no command.
    if (ca != null && ca.fun != -1) {
      // fun -3 saves the card. fun -19 opens mail for the node's file, with 1000 when the card
      // type has no file cells and 0 otherwise.
      if (ca.fun == -3) {
        card.saveCard();
      } else if (ca.fun == -19) {
        List<Type> lst = FDL.conf().fileCells(card.type());
        MailDlg.file(FileNode.of(node, DMUtils.isEmpty(lst) ? 1000 : 0));
      } else if (AttrCommand.mpComands.containsKey(ca.fun)) {
        Object tag = null;
        // commands with numeric parameter in expression
        if (ca.fun == -6 || ca.fun == -17 || ca.fun == -7 || ca.fun == -21 || ca.fun == -14 || ca.fun == -29)
          tag = DMUtils.parseInt(ca.expression);
        // For codes -6, -17, -7, -21, -14 and -29 the expression is parsed as an int and passed as
        // tag; other codes pass null.
        card.systemCommand(AttrCommand.mpComands.get(ca.fun), tag);
      }
    }
  }

  /** Run command script */
  public void runCommand(String logInfo, String command, boolean toolbar, long node) {
    runCommand(logInfo, command, toolbar, node, null);
  }

  /** Run command script with tag */
  public void runCommand(String logInfo, String command, boolean toolbar, long node, Object tag) {
    // The toolbar flag and node are handed to ScriptRunner unchanged.
    scripter.run(logInfo, command, toolbar, node, tag);
  }

  /** Run system command */
  public void systemCommand(int cmd, Object tag) {
    // Node -1 means the command is not bound to a specific node.
    systemCommand(cmd, tag, -1);
  }

  /** Run system command for node */
  void systemCommand(int cmd, Object tag, long node) {
    SystemCommands.run(cmd, this, node, tag);
  }

  /** Navigation nodes of node in catalog tree
   * @param node The node
   * @return Nodes, empty values in child window or null without tree
   */
  List<Long> navNodes(long node) {
    // Child windows get six -1 entries instead of real targets; the list from List.of cannot be
    // changed.
    if (parentWorker != null)
      return List.of(-1L, -1L, -1L, -1L, -1L, -1L);
    // null when the node is -1 or no tree exists in the top window.
    return node != -1 && catalogTree() != null ? catalogTree().navNodes(node) : null;
  }
  
  /** Report builder */
  @Override
  public void wordReport(long node, Object tag) {
    // -1 falls back to the current card; with no card, or without a tag, nothing is built.
    if (node == -1)
      node = id();
    if (node == -1 || tag == null)
      return;
    // The tag must hold the report id as an Integer.
    int id = (int)tag;
    // Log event 401 records the node, report name and node path before the report is built.
    FDL.admin().writeLog(LogEvent.of(401).withId(node).
      withInfo(0, FDL.admin().reportName(id), FDL.node().path(node)));
    // The script values of the card are passed to the builder; a false result shows the build
    // error.
    if (!WordBuilderUI.buid(node, id, scriptCard()))
      FDL.error(LC.reportBuildErr);
  }

  /** Master data (no action) */
  @Override
  public void masterData() {
  }

  /** Imports  */
  @Override
  public void importDir(int tag) {
    // Tag -1 imports a directory; any other tag imports scans and is passed on to that dialog.
    if (tag == -1)
      ImportDirDlg.show(id(), this);
    else
      ImportScansDlg.show(id(), tag, this);
  }
  
  /** Import to file node in one table  */
  @Override
  public void importRun() {
    ImportDlg.show(id(), this);
  }
  
  /** Export child nodes of one type */
  @Override
  public void exportRun() {
    ExportDlg.show(id());
  }

  /** Sort children nodes  */
  @Override
  public void sortChildren() {
    // Sorts in the database, then reloads that node's children in the catalog tree, which must
    // exist.
    FDL.node().sortNodes(id());
    catalogTree().reloadChildren(id());
  }

  /** search objects  */
  @Override
  public void find(final String term) {
    SearchDlg.show(term);
  }
  
  /** Структура таблиц */
  @Override
  public void structReports() {
    ReportBuilderDlg.show();
  }
  
  /** Move node to other node
   * @param node
   * @param newParent
   * @param parent
   * @return true on success
   */
  @Override
  public boolean move(long node, long newParent, long parent) {
    // On failure nothing is recalculated.
    if (!FDL.node().moveNode(node, newParent))
      return false;
    // The old parent is always recalculated; the new parent also, unless it is node 1, the trash
    // that moveDelete moves nodes into.
    FDL.mine().calcParentAttrs(parent);
    if (newParent != 1)
      FDL.mine().calcParentAttrs(newParent);
    return true;
  }

  /** Delete node and its children one by one 
   * @param node Deleted node
   * @param parent Parent of node for select after delete
   * @param checkScript Check scipt flag
   */
  @Override
  public void delete(final long node, final long parent, final boolean checkScript) {
    // корень и корзина не удаляются
    if ((node == 0 || node == 1)) 
      return;
    // скрипт удаления
    if (checkScript && scripter.runTypeScript(node, FDL.node().type(node), 4, null, res -> {
      // Script event 4 runs for the node's type; on a true result its callback repeats the delete
      // without the check. Nodes 0 and 1 never get here.
      if (res) delete(node, parent, false); }))
      return;
    // проверка прав на удаление
    if (!card.checkRight(2048L)) {
      // Rights mask 2048 is checked on the current card, not on the node being deleted.
      FDL.error(LC.noRightsOp);
      return;
    }
    // Past the script and rights checks, the database work is done by moveDelete.
    moveDelete(node, parent);
  }
  
  /** Move node to trash or delete it and its children en group */
  private void moveDelete(final long node, final long parent) {
    // Database work runs in Dlg.thread behind a wait window; screen updates wait for finishThread.
    Dlg.thread(waitWin -> {
      // A live node is moved into trash node 1; a node already marked deleted is removed for good
      // and its parent recalculated.
      if (!FDL.node().isDeleted(node)) {
        if (!move(node, 1, parent))
          FDL.error(LC.delCardErr);
      } else {
        if (!FDL.node().del(node))
          FDL.error(LC.delCardErr);
        FDL.mine().calcParentAttrs(parent);
      }
      // Runs after the background step, so the tree and card are touched only then.
      Dlg.finishThread(waitWin, () -> {
        // delete in tree
        if (catalogTree() == null && node != card.id()) {  
          // card deleted from child card
          if (parentWorker != null)
            iCard().reload();
        } else {
          // node to go after delete
          long idgo = card.navigate(1061);
          // When card.navigate(1061) yields a node, delete runs with it as the node to show;
          // otherwise delete runs with the current id, or with the parent when the deleted node
          // is the current card.
          if (idgo != -1)
            delete(node, idgo);
          else
            delete(node, node != id() ? id() : parent);
        }
      });
    });
  }

  /** Paste is enabled in catalog tree
   * @return true if enabled
   */
  @Override
  public boolean enablePaste() {
    // Paste needs a catalog tree in the top window that allows the command.
    return catalogTree() != null && catalogTree().enablePasteCmd();
  }
  
  /** Node can be restored without tree or if it lies in trash
   * @param node The node
   * @return true if can be restored
   */
  @Override
  public boolean canRestore(long node) {
    // Without a tree restoring is always allowed; with one, only nodes whose parent is trash node
    // 1.
    return catalogTree() == null || catalogTree().parent(node) == 1;
  }
  
  /** Class for change tree with card by send tree (header of tree is drop tagert) to other side of screen
   * member of CardWoker - close
   */
  private static class TreeMode {
    // состояние дерева
    /** Режим дерева: 0 - нет, 2/3 - свернуто/развернуто слева, 4/5 - свернуто/развернуто справа;
     *  режим навигатора: 0 - нет, 2/3 - свернут/развернут справа, 4/5 - свернут/развернут слева */
    private int treeMode = 0, navMode = 0;
    /** Is exists catalog tree */
    private boolean isTree = true;
    
    /** Init catalog tree and navigator panels  */
    private void init(final StartData sd) {
      // Copied from StartData; every query below reads these values.
      treeMode = sd.treeMode;
      navMode = sd.navMode;
      isTree = sd.tree;
    }
    
    /** Only card in application  */
    private boolean isOnlyCard() {
      // A card-only window needs the tree flag off and navigator mode 0.
      return !isTree && navMode == 0;
    }
    
    /** Has catalog tree (sidepanel box) */
    private boolean hasExplorer() {
      // Any non-zero treeMode counts, including 1, which the navigator toggle saves.
      return treeMode != 0;
    }
    
    /** Is catalog tree collapsed in anchor */
    private boolean isExplorerCollapsed() {
      // Modes 2 and 4 are the collapsed explorer, left and right.
      return treeMode == 2 || treeMode == 4; 
    }
    
    /** Is navigator panel expanded  */
    private boolean isNavExpanded() {
      // Modes 3 and 5 are the expanded navigator.
      return navMode == 3 || navMode == 5; 
    }
    
    /** Is catalog tree aligned by screen right side */
    private boolean isExplorerRight() {
      // Right side for the explorer is 4 or 5, but for the navigator it is 2 or 3, as the field
      // comment states.
      return treeMode == 5 || treeMode == 4;
    }
    
    /** Is navigator aligned by screen right side */
    private boolean isNavRight() {
      return navMode == 3 || navMode == 2;
    }
    
    /**
     * Set to database catalog tree and navigator panels mode
     * 
     * @param tree    The mode of catalog tree
     * @param nav     The mode of navigator
     */
    private void saveNav(int tree, int nav) {
      // Updated in memory, then persisted as JSON such as {"tree":5,"nav":0}, keeping the other keys
      // of the stored navigator JSON (the pinned nodes "fixed<parent>").
      treeMode = tree;
      navMode = nav;
      JsonNode json = JsonWorker.jsonNode(FDL.client().adminF(IAdmin::navigator));
      json = json instanceof ObjectNode ? ((ObjectNode) json).put("tree", tree).put("nav", nav)
          : JsonWorker.object("tree", tree, "nav", nav);
      FDL.admin().setNavigator(json.toString());
    }

    /**
     * Inverses treeMode or navMode in database
     */
    private void saveMove() {
      // Mirrors the side and keeps the state: explorer 2↔4 and 3↔5, navigator 2↔4 and 3↔5, always
      // clearing the other mode. Explorer modes are checked first; with neither in 2..5 nothing is
      // saved.
      if (treeMode == 2)
        saveNav(4, 0);
      else if (treeMode == 3)
        saveNav(5, 0);
      else if (treeMode == 5)
        saveNav(3, 0);
      else if (treeMode == 4)
        saveNav(2, 0);
      else if (navMode == 2)
        saveNav(0, 4);
      else if (navMode == 3)
        saveNav(0, 5);
      else if (navMode == 4) 
        saveNav(0, 2);
      else if (navMode == 5) 
        saveNav(0, 3);
    }
  }
  
  // CSS tree context
  
  /**
   * CSS for catalog tree
   */
  public static class CssTree extends CssVars {
    
    /**
     * The CSS class name comes from Styles.standartCss for the EXPLORER key.
     */
    private static CssTree OF() {
      return new CssTree(Styles.standartCss(CssVars.EXPLORER));
    }
    
    private CssTree(String className) {
      super(className);
    }

    /** Hide area called footer below catalog tree or navogator for text fields and icon */
    private boolean isHiddenFooter() {
      // Only the exact value "true" hides the footer.
      return isEqual("--dm-tree-footer-hidden", "true");
    }
    
    /**
     * Layout contains subfooter  
     * @param parent Catalogtree or navigator parent
     * @return Footer layout (used as parent for text fields and icon)
     */
    private LayoutVG footerLayout(LayoutVG parent) {
      // e.g. "40px" loses its suffix and gives 40; a value that does not parse, such as "auto",
      // gives the default 34.
      var sH = get("--dm-tree-footer-height", "34px");
      sH = DMUtils.lower(sH).endsWith("px") ? sH.substring(0, sH.length() - 2) : sH;
      var height = DMUtils.parseInt(sH, 34);
      var footer = parent.layoutH(height);
      // check applies the variable when it is set, otherwise runs the default, here the standard
      // top border.
      check("--dm-tree-footer-border-top", 
          val -> footer.ctrl().getElement().setProperty("border-top", val),
          () -> Styles.setBorderTop(footer.ctrl()));
      return footer;
    }
    
    /** Field for path */
    private EditCtrl pathField(LayoutVG footer) {
      // Returns null when hidden; callers must allow for a missing field.
      if (isEqual("--dm-tree-path-hidden", "true"))
        return null;
      var field = footer.edit();
      // assign css variables if they exist
      check("--dm-tree-path-font-family", val -> Styles.set(field, "font-family", val));
      check("--dm-tree-path-font-size", val -> Styles.set(field, "--dm-tf-fontsize", val));
      check("--dm-tree-path-font-weight", val -> Styles.set(field, "font-weight", val));
      // Without a width variable the field fills the footer width.
      check("--dm-tree-path-width", val -> Styles.set(field, "width", val), field::withWidthFull);
      // Height sets both the CSS height and the --dm-tf-height variable used by the text field.
      check("--dm-tree-path-height", val -> Styles.set(field, "height", val, "--dm-tf-height", val));
      check("--dm-tree-path-margin", val -> Styles.set(field, "margin", val));
      check("--dm-tree-path-border", val -> Styles.set(field, "border", val));
      check("--dm-tree-path-color", val -> Styles.set(field, "color", val));
      check("--dm-tree-path-background-color", val -> Styles.set(field, "--dm-tf-back-color", val));
      // Padding is reset to 0 after all variables are applied.
      Styles.setPadding(field, "0");
      Styles.setTextFieldSize(field);
      return field;
    }
    
    /** Field for id */
    private EditCtrl idField(LayoutVG footer) {
      if (isEqual("--dm-tree-id-hidden", "true"))
        return null;
      var field = footer.edit();
      // assign css variables if they exist
      check("--dm-tree-id-font-family", val -> Styles.set(field, "font-family", val));
      check("--dm-tree-id-font-size", val -> Styles.set(field, "--dm-tf-fontsize", val));
      check("--dm-tree-id-font-weight", val -> Styles.set(field, "font-weight", val));
      // Without a width variable the id field is 70 wide.
      check("--dm-tree-id-width", val -> Styles.set(field, "width", val), () -> field.withWidth(70));
      check("--dm-tree-id-height", val -> Styles.set(field, "height", val, "--dm-tf-height", val));
      check("--dm-tree-id-margin", val -> Styles.set(field, "margin", val));
      check("--dm-tree-id-border", val -> Styles.set(field, "border", val));
      check("--dm-tree-id-color", val -> Styles.set(field, "color", val));
      check("--dm-tree-id-background-color", val -> Styles.set(field, "--dm-tf-back-color", val));
      Styles.setPadding(field, "0");
      Styles.setTextFieldSize(field);
      return field;
    }
    
    /** Icon for mail */
    private ImageCtrl mailIcon(LayoutVG footer) {
      if (isEqual("--dm-tree-mail-hidden", "true"))
        return null;
      // A non-empty icon variable is used as Base64 PNG data in a data URL; an empty one uses the
      // built-in mail icon.
      var icon = get("--dm-tree-mail-icon");
      ImageCtrl ic;
      if (DMUtils.isEmpty(icon)) {
        ic = footer.image(IconsDM.mail());
      } else {
        ic = ImageCtrl.of("data:image/png;base64," + icon);
        footer.add(ic);
      }
      check("--dm-tree-mail-placeholder", ic::withHint);
      // Defaults are 20px wide and 20px high, with a margin of 4.
      check("--dm-tree-mail-width", val -> Styles.set(ic, "width", val), () -> ic.setWidth("20px"));
      check("--dm-tree-mail-height", val -> Styles.set(ic, "height", val), () -> ic.setHeight("20px"));
      check("--dm-tree-mail-margin", val -> Styles.set(ic, "margin", val), () -> ic.withMargin(null, 4));
      return ic;
    }
    
    /** Order of footer controls by css index variables */
    private void setOrder(LayoutVG footer, Component ctrlPath, Component ctrlMail, Component ctrlId) {
      // Controls start in the order path, mail, id. e.g. id index 0 and path index 2: id moves to
      // the front (id, path, mail), then path moves to the end (id, mail, path).
      var hor = (HorizontalLayout)footer.ctrl();
      // For position 0, mail wins over id; for 1, path, then mail, then id; index 2 moves the
      // control to the end.
      if (isEqual("--dm-tree-mail-index", "0")) {
        hor.remove(ctrlMail);
        hor.addComponentAtIndex(0, ctrlMail);
      } else if (isEqual("--dm-tree-id-index", "0")) {
        hor.remove(ctrlId);
        hor.addComponentAtIndex(0, ctrlId);
      }
      if (isEqual("--dm-tree-path-index", "1")) {
        hor.remove(ctrlPath);
        hor.addComponentAtIndex(1, ctrlPath);
      } else if (isEqual("--dm-tree-mail-index", "1")) {
        hor.remove(ctrlMail);
        hor.addComponentAtIndex(1, ctrlMail);
      } else if (isEqual("--dm-tree-id-index", "1")) {
        hor.remove(ctrlId);
        hor.addComponentAtIndex(1, ctrlId);
      }
      if (isEqual("--dm-tree-path-index", "2")) {
        hor.remove(ctrlPath);
        hor.add(ctrlPath);
      } else if (isEqual("--dm-tree-mail-index", "2")) {
        hor.remove(ctrlMail);
        hor.add(ctrlMail);
      } else if (isEqual("--dm-tree-id-index", "2")) {
        hor.remove(ctrlId);
        hor.add(ctrlId);
      }
    }
    
    /**
     * Make vertical anchor of collapsed catalog tree or navigator panel
     * 
     * @param hor The Layout
     * @param treeMode Explorer or navigator left or right
     * @param cmd Command on anchor click
     */
    private void treeBoxAnchor(final LayoutVG hor, final TreeMode treeMode, final Runnable cmd) {
      // The caption and the height variable depend on whether an explorer or the navigator is
      // shown.
      var caption = treeMode.hasExplorer() ? get("--dm-tree-link-caption-explorer", "Проводник") : get("--dm-tree-link-caption-nav", "Навигатор");
      final var ac = hor.anchor(caption).withCmd(cmd);
      ac.setWidth(get("--dm-tree-link-width", "20px"));
      ac.setHeight(get(treeMode.hasExplorer() ? "--dm-tree-link-height-explorer" : "--dm-tree-link-height-nav", "80px"));
      check("--dm-tree-link-font-family", val -> Styles.set(ac, "font-family", val));
      check("--dm-tree-link-font-size", val -> Styles.set(ac, "font-size", val));
      check("--dm-tree-link-font-weight", val -> Styles.set(ac, "font-weight", val));
      check("--dm-tree-link-color", val -> Styles.set(ac, "color", val));
      // The same side rule as boxTree: explorer or navigator on the right.
      final var isRight = treeMode.isExplorerRight() || treeMode.isNavRight();
      // Text runs vertically; on the left it is rotated 180 degrees so it reads the other way.
      Styles.set(ac, "writing-mode", "vertical-lr", "letter-spacing", "1px", "line-height", "18px");
      if (!isRight)
        Styles.set(ac, "transform", "rotate(180deg)");
      if (isRight) 
        ac.withMargin(Integer.valueOf(4));
      else 
        ac.withMargin(null, null, Integer.valueOf(4), null);
      // Makes the anchor a drag source; the drop listener added by addDropTarget reacts only when
      // the source is an AnchorCtrl.
      DragSource.create(ac).setDragData("move");
    }
  }
  
  /** Все слои окна 
   */
  private static class Layouts {
    /**
     * Outer container given by the caller; all panels are added to it or to the side menu layout.
     */
    private final LayoutVG parent;
    /** Меню и карточка */
    private final LayoutVG verMenuLayout;
    /** Карточка */
    private final LayoutVG cardLayout;
    /** слой бокового меню и бокс свернутого дерева */
    private LayoutVG sideHorLayout = null, treeBoxLayout = null;
    /**
     * Set while an expanded tree is shown in a splitter; collapsing, moving and hiding the tree
     * clear it.
     */
    private SplitCtrl treeCardSplitter = null; 
    
    private Layouts(LayoutVG parent) {
      this.parent = parent;
      // verMenuLayout holds menu and card; cardLayout is its full-size child, where every new Card
      // is placed.
      verMenuLayout = LayoutVG.verFull();
      cardLayout = verMenuLayout.layoutVFull();
      Styles.set(cardLayout.ctrl(), "overflow", "hidden");
    }
    
    /** Add drop tatget
     * @param cmd Переместить дерево на противоположеную сторону экрана
     */
    private void addDropTarget(Runnable cmd) {
      // The whole menu and card area accepts drops of the tree anchor.
      DropTarget<Component> dropTarget = DropTarget.create(verMenuLayout.ctrl());
      dropTarget.addDropListener((ComponentEventListener<DropEvent<Component>> & Serializable)
        event -> {
          if (event.getDragSourceComponent().isPresent() && event.getDragSourceComponent().get() instanceof AnchorCtrl)
            cmd.run();
      });
    }
    
    /**
     * Attaches only the menu and card area, with no tree panel.
     */
    private void startOnlyCard() {
      parent.add(verMenuLayout);
    }
    
    /**
     * Создать слои относительно панели дерева с обоих сторон экрана
     * 
     * @param isRight     Справа или слева
     * @param treeBox     Бокс с деревом внутри
     */
    private void createSplitter(final boolean isRight, final Component treeBox) {
      // When the side menu is open, the panel goes inside it instead of the parent.
      final var layoutCtrl = sideHorLayout != null ? sideHorLayout : parent;
      // The float goes with the first component: 75.0 when the card comes first, 25.0 when the
      // tree box does.
      if (isRight) 
        treeCardSplitter = layoutCtrl.splitHorPanel(verMenuLayout.ctrl(), treeBox, 75.0f);
      else 
        treeCardSplitter = layoutCtrl.splitHorPanel(treeBox, verMenuLayout.ctrl(), 25.0f);
    }
    
  /** Box with card and anchor of collapsed tree */
  private void createAnchorTree(boolean isRight, Consumer<LayoutVG> createAnchor) {
    // A new horizontal box that replaces any earlier one in the field.
    treeBoxLayout = LayoutVG.horFull();
    if (isRight) {
      treeBoxLayout.add(verMenuLayout.ctrl(), 1);
      createAnchor.accept(treeBoxLayout); 
      // The card gets a border on the side where the anchor sits.
      Styles.setBorderRight(verMenuLayout.ctrl());
    } else {
      createAnchor.accept(treeBoxLayout);
      treeBoxLayout.add(verMenuLayout.ctrl(), 1);
      Styles.setBorderLeft(verMenuLayout.ctrl());
    }
    // Added with flex 1 into the side menu layout when open, else into the parent.
    var layoutCtrl = sideHorLayout != null ? sideHorLayout : parent;
    layoutCtrl.add(treeBoxLayout.ctrl(), 1);
  }
 
  /**
   * The left panel for menu button click (the sideMenu method was called from menu)
   * 
   * @param card  Table card
   * @param sideMenu Mener panel
   */
  private void leftSideClick(Card card, Supplier<LayoutVG> sideMenu) {
    // No effect without a parent layout.
    if (parent == null)
      return;
    // The block beside the side menu is whatever holds the card: the anchor box, else the
    // splitter, else the bare menu layout.
    var sideRightParent = treeBoxLayout != null ? treeBoxLayout.ctrl(): 
      (treeCardSplitter != null ? treeCardSplitter : verMenuLayout.ctrl());
    // An open side menu is closed: the block returns to the parent at index 0 for a horizontal
    // parent and 1 otherwise, and 0 is saved.
    if (sideHorLayout != null) {
      parent.remove(sideHorLayout.ctrl());
      parent.add(sideRightParent, parent.isHor() ? 0 : 1);
      FDL.admin().setUserSideMenu(0);
      sideHorLayout = null;
    } else {
      // The block is detached first if it sits directly in the parent, since it moves into the new
      // side layout.
      if (parent.children().contains(sideRightParent))
        parent.remove(sideRightParent);
      sideHorLayout = parent.layoutHFull();
      sideHorLayout.add(sideMenu.get());
      sideHorLayout.add(sideRightParent, 1);
      if (card != null) {
        // обновить таблицы поиска
        List<String> ctrls = FormBuilder.findTables(verMenuLayout.ctrl(), null);
        StreamDM.streamDM(ctrls).forEach(name -> {
          AttrBase ab = card.attrCtrl(name);
          if (ab instanceof AttrSearchTable) 
            ((AttrSearchTable) ab).refresh(); 
        });
      }
      // The open state is saved as 1.
      FDL.admin().setUserSideMenu(1);
    }
  }
  
  /** 
   * Снимает боковые границы карточки и возвращает слой для дерева
   * 
   * @return Слой бокового меню или родитель
   */
  private LayoutVG layoutCtrl() {
    // Both side borders are removed, since callers rebuild the arrangement and set borders again.
    verMenuLayout.ctrl().getElement().getStyle().remove("border-left");
    verMenuLayout.ctrl().getElement().getStyle().remove("border-right");
    return sideHorLayout != null ? sideHorLayout : parent;
  }
  
  /**
   * Клик по кнопке панели быстрой навигации
   * 
   */
  private void navCmdClick(Consumer<LayoutVG> treeOnCmd, Runnable treeOffCmd) {
    if (parent == null)
      return;
    var layoutCtrl = layoutCtrl();
    // Neither a splitter nor an anchor box means no tree panel, so the tree is turned on.
    if (treeCardSplitter == null && treeBoxLayout == null) {
      // включить дерево
      layoutCtrl.remove(verMenuLayout.ctrl());
      treeOnCmd.accept(layoutCtrl);
    } else {
      // вернуть боксу первоначальный вид
      verMenuLayout.withSizeFull();
      // A split panel places children through the slot attribute; removing it lets the card area
      // show as a normal child again.
      verMenuLayout.ctrl().getElement().removeAttribute("slot");
      if (treeCardSplitter != null)
        layoutCtrl.remove(treeCardSplitter);
      else
        layoutCtrl.remove(treeBoxLayout.ctrl());
      layoutCtrl.add(verMenuLayout);
      Styles.setBorderLeft(verMenuLayout.ctrl());
      // treeOffCmd runs before both fields are cleared, while the layout already shows only the
      // card.
      treeOffCmd.run();
      treeBoxLayout = null;
      treeCardSplitter = null;
    }
  }

  /**
   * Collapse or expand from horizontal left or right
   * @param tm Tree mode
   * @param createAnchor Creates anchor of collapsed tree
   * @param boxTree Creates box with expanded tree
   * @param after Called with true if the tree was collapsed
   */
  private void navExpandCollapse(TreeMode tm, Consumer<LayoutVG> createAnchor, Supplier<Component> boxTree, Consumer<Boolean> after) {
    final var layoutCtrl = layoutCtrl();
    // e.g. a right explorer in a splitter (mode 5) becomes an anchor and saves 4; a collapsed left
    // explorer (mode 2) becomes a splitter and saves 3.
    boolean hasSplitter = treeCardSplitter != null; 
    int iTree = 0, iNav = 0;
    if (hasSplitter) {
      // create anchor
      verMenuLayout.withSizeFull();
      verMenuLayout.ctrl().getElement().removeAttribute("slot");
      layoutCtrl.remove(treeCardSplitter);
      createAnchorTree(tm.isExplorerRight() || tm.isNavRight(), createAnchor);
      // switch tree mode
      if (tm.hasExplorer())
        iTree = tm.isExplorerRight() ? 4 : 2;
      else 
        iNav = tm.isNavRight() ? 2 : 4;
      treeCardSplitter = null;
    } else {
      // create splitter
      layoutCtrl.remove(treeBoxLayout.ctrl());
      createSplitter(tm.isExplorerRight() || tm.isNavRight(), boxTree.get());
      if (tm.hasExplorer())
        iTree = tm.isExplorerRight() ? 5 : 3;
      else 
        iNav = tm.isNavRight() ? 3 : 5;
      treeBoxLayout = null;
    }
    // save mode
    tm.saveNav(iTree, iNav);
    // Saving sets the unused mode to 0; the callback gets true when the tree was collapsed.
    after.accept(hasSplitter);
  } 
  
  /**
   * The mode is flipped before rebuilding, so the side checks below already see the new side.
   */
  private void moveTree(TreeMode tm, Consumer<LayoutVG> createAnchor, Supplier<Component> boxTree) {
    var layoutCtrl = layoutCtrl();
    // move tree
    tm.saveMove();
    // The expanded tree is rebuilt in a splitter; otherwise the anchor box is rebuilt on the other
    // side.
    if (treeCardSplitter != null) {
      layoutCtrl.remove(treeCardSplitter);
      treeCardSplitter = null;
      createSplitter(tm.isExplorerRight() || tm.isNavRight(), boxTree.get());
    } else {
      layoutCtrl.remove(treeBoxLayout.ctrl());
      treeBoxLayout = null;
      createAnchorTree(tm.isExplorerRight() || tm.isNavRight(), createAnchor);
    }
  }
  } // Layouts 

  /**
   * Все сообщения приложения по форме карточки
   */
  public static class Locale {
    public String moveRootErr = "Перемещение корня и корзины не допускается";
    public String noRightsOp =  "Недостаточно прав для выполнения операции. Обратитесь в службу поддержки";
    public String moveErr = "Ошибка перемещения";
    public String moveHierarchyErr ="Перенос узла невозможен по правилам иерархии";
    public String moveReorderErr ="Изменение порядка узла возможно только на одном уровне";
    public String nodeTitleErr ="Невозможно сформировать название записи";
    public String addObjectErr = "Ошибка добавления объекта";
    public String saveChanges =  "Сохранить изменения?";
    public String rename = "Переименовать";
    public String delCardErr ="Ошибка удаления карточки";
	public String licenseMaxObjects = "Достигнуто максимальное количество объектов в системе, указанное в лицензии";
	public String renameErr = "Ошибка переименования";
	public String copyErr = "Ошибка копирования";
    public String signature = "Цифровая подпись";
    public String excelProcessErr = "Ошибка при обработке файла Excel";
    public String runToolbarBtn = "Кнопка панели инструментов ";
    /**
     * runMenuItem and runContextMenuItem take the item name through %s; loaded takes two values.
     */
    public String runMenuItem = "Главное меню, пункт '%s'";
    public String create = "Создать";
    public String runContextMenuItem = "Контекстное меню дерева, пункт '%s'";
    public String view = "Просмотр";
    public String reportBuildErr = "Ошибка построения отчета";
    public String checkRequiredFields = "Проверьте заполнение обязательных полей";
    public String noFunctionality = "Функционал не реализован";
    public String loaded = "Загружен(о) %s из %s";
  
    /** Create locale
     * @return Locale messanges
     */
    public static Locale OF() {
      // The message set is obtained from DmData.LC with the key card.worker and this class.
      return DmData.LC("card.worker", Locale.class);
    }
  }
}
