/*
 * Builds a card view's toolbar and menus from configuration and wires each control to system
 * commands, scripted commands or attribute scripts run through CardWorker. initMenu splits menu
 * data into a menu bar (a serialized MDMenu, a custom XML menu or the standard menu), a tree-grid
 * context menu definition and a shared toolbar. initToolbar and setCard build the per-card toolbar
 * from the card's own XML or the default. Every system-command control is collected in commands,
 * keyed by command id, so setStandartAcces can pass them all to SystemCommands.checkAccess when
 * the card changes. Card-dependent submenus are filled lazily on mouseover, guarded by
 * loadedObjects and loadedReports, which setCard resets; setCard does nothing beyond storing the
 * card until initToolbar has supplied parentLayout.
 */
package welvilio.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Type;
import datamaster.db.script.ScriptRun;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.MDMenu;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MenuDM;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.ToolbarDM;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.IconsDM;
import welvilio.card.Card;
import welvilio.card.CardWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.w3c.dom.Node;

public class MenuToolbar {
   private final CardWorker cardWorker;
   public final String defaultXML;
   private final boolean mobile;
   private Card card;
   /**
    * Command id to every control registered for it (buttons, menu items, edit fields, side menu
    * rows); appended to by setCommand, addButtonCommand and mdCmd.
    */
   private final Map<Integer,List<Object>> commands;
   /**
    * Created on the first initToolbar call and inserted at the start of the layout; later builds
    * clear and reuse it.
    */
   private ToolbarDM toolbarDM = null;
   /**
    * XML the toolbar was last built from; setCard compares against it to skip rebuilding.
    */
   private String lastToolbar = null;

   /**
    * Per-control-id condition lists for visibility and enabled state, parsed from toolbar XML;
    * both stay null until an XML toolbar with items is built.
    */
   private Map<String,List<Cond>> mpVisTb = null;
   private Map<String,List<Cond>> mpEnTb = null;

   private LayoutVG parentLayout = null;
   private MenuItem miObject,miReports;
   /**
    * Tree context menu definition; empty makes buildTreeMenu use the standard context menu.
    */
   private String contextXml = "";
   public String contextXmlStyle = "";

   /**
    * Top menu bar, custom or standard; stays null when initMenu returns early, and
    * initReportsMenu(MenuItem) checks for that.
    */
   private MenuDM mbCustom;
   private MDMenu sideMenu;
   /**
    * Side menu row highlighted last; its background is reset when another attribute row is
    * clicked.
    */
   private Component activMDCtrl = null;
   /**
    * Side menu row currently carrying the "sideLine" image.
    */
   private LayoutVG lhSideSelected;
   /**
    * Once-per-card guards for lazy submenu filling; setCard sets both back to false.
    */
   private boolean loadedObjects = false;
   private boolean loadedReports = false;

   public MenuToolbar(CardWorker cardWorker, String defaultXML, boolean mobile){
      this.cardWorker = cardWorker;
      this.commands = new HashMap<>();
      this.defaultXML = defaultXML;
      this.mobile = mobile;
   }

   /**
    * Adds one item per type allowed under cardWorker.iCard(); each runs system command 1001 with
    * that type id. A null or empty list adds nothing.
    */
   private void initCreateMenu (ContextMenuCtrl cm){
      List<Type> types = FDL.node().allowAddTypes(cardWorker.iCard().id());
      if(!DMUtils.isEmpty(types))
      types.forEach(ti ->
              cm.withItem(ti.name, Icons.typeIcon(ti.id),
                      ()-> cardWorker.scriptRunner().runSystemCommand(1001, ti.id, -1))
      );
   }

   /**
    * Node -1 means cardWorker.iCard(). With no allowed types the parent item is disabled rather
    * than left as an empty submenu.
    */
   private void initCreateMenu (MenuItem pItem, long node){
      List<Type> types = FDL.node().allowAddTypes(node == -1 ? cardWorker.iCard().id() : node);
      if(!DMUtils.isEmpty(types))
         types.forEach(ti -> {
               MenuItem itemDM = mbCustom.addSub(pItem, ti.name, Icons.typeIcon(ti.id));
               itemDM.addClickListener(e -> cardWorker.scriptRunner().runSystemCommand(1001, ti.id, -1));
         });
      else
         pItem.setEnabled(false);
   }

   /** Id of the current card, -1 when no card is set. */
   private long cardId(){
      return card != null ? card.id() : -1L;
   }

   private void initFilesMenu (MenuItem pItem, long node){
      // Each file row holds [0] position, [1] text that is non-empty when a file is present, and
      // [2] the label; node -1 means the current card, or no files when no card is set.
      List<List<String>> files = FDL.node().files(node == -1 ? cardId() : node);
      StreamDM.streamDM(files)
              .forEach(lFile -> addFileItem(pItem,DMUtils.parseInt(lFile.get(0)),DMUtils.isNotEmpty(lFile.get(1)),lFile.get(2)));
      // The parent stays enabled only if addFileItem added at least one child; if every row has a
      // position above 0 and the card lacks right 262144, all rows are skipped and the parent is
      // disabled.
      pItem.setEnabled(pItem.isParentItem());
   }

   private void addFileItem(MenuItem pItem, int pos, boolean hasFile, String cell) {
      // Rows with a position above zero need right 262144 on the current card; position 0 is
      // always listed.
      if((pos > 0) && !card.checkRight(262144L)) return;
      MenuItem itemDM = mbCustom.addSub(pItem, cell);
      // Rows without a file are listed but disabled; others run command 1021 with their position.
      if(!hasFile) itemDM.setEnabled(false);
      else itemDM.addClickListener(e -> cardWorker.scriptRunner().runSystemCommand(1021,pos,-1));
   }

   /**
    * Lists the reports for the card's type; a null card gives type -1 and adds nothing.
    */
   private void initReportsMenu (ContextMenuCtrl cm, Card card){
      int type = card == null ? -1 : card.type();
      if(type == -1) return;
      List<Report> reports = FDL.admin().reportsSorted(type);
      if(!DMUtils.isEmpty(reports))
         reports.forEach(ri ->
                 cm.withItem(ri.name,
                         ()-> cardWorker.scriptRunner().runSystemCommand(1044, ri.id, -1))
      );
   }

   private void initReportsMenu (MenuItem pItem, Card card){
      if(mbCustom == null) return;
      int type = card == null ? -1 : card.type();
      // Disabled first so that a missing card or an empty report list leaves the item disabled; it
      // is enabled only after at least one report is added.
      pItem.setEnabled(false);
      if(type == -1) return;
      List<Report> reports = FDL.admin().reportsSorted(type);
      if(!DMUtils.isEmpty(reports)){
         reports.forEach(ri -> mbCustom.addSub(pItem, ri.name)
                 .addClickListener(e -> cardWorker.scriptRunner().runSystemCommand(1044, ri.id, -1)));
         pItem.setEnabled(true);
      }
   }

   @SuppressWarnings("unchecked")
   private void addDynamicMenu(int command, Consumer<MenuItem> expander){
      // For each MenuItem registered under the command, empties its submenu and lets the expander
      // refill it; other control kinds are skipped, and an unregistered command does nothing.
      if(commands.containsKey(command))
         StreamDM.streamDM(commands.get(command))
                 .filter(ctrl -> ctrl instanceof MenuItem)
                 .withMap(ctrl -> (MenuItem) ctrl ,  mi ->{
                    ((SubMenu)mi.getSubMenu()).removeAll();
                    expander.accept(mi);
                 });
   }

   /**
    * Triggered by mouseover on the custom menu bar; it refills the create, files and reports
    * submenus at most once per card. It shares loadedObjects with initObjectMenu.
    */
   private void setDynamicMenu(){
      if(loadedObjects) return;
      loadedObjects = true;
      addDynamicMenu(1001, mi -> initCreateMenu(mi,-1));
      addDynamicMenu(1021, mi -> initFilesMenu(mi, cardId()));
      addDynamicMenu(1044, mi -> initReportsMenu(mi,card));
   }
   /**
    * Picks the card's own toolbar XML, or defaultXML when it is empty or the card is null, and
    * rebuilds only when that XML differs from the last one.
    */
   public void setCard(Card crd){
      card = crd; if(parentLayout == null) return;
      loadedObjects = false; loadedReports = false;
      String xml = crd == null ? "" : DMUtils.assertNull(crd.toolbar());
      if (xml.isEmpty()) xml = defaultXML;
      // Two consecutive cards without their own toolbar both resolve to defaultXML, so the second
      // call reuses the controls and setVisEnItems(true) drops conditions cached for the previous
      // card.
      boolean canInit = !xml.equals(lastToolbar);
      if (canInit)
          initToolbar(parentLayout, crd, xml);

      toolbarDM.tagsMap.forEach((ctrl, tag) -> {
         boolean checkRights = false; boolean isVis;
         // Tags are split on '/'; a fourth segment of "1" marks a rights-checked control. For a
         // tag such as "a/b/c/1" the control is visible only when a card is set and has right
         // 32768.
         String[] ssplit = tag.toString().split("[/]");
         if (ssplit.length > 3) checkRights = "1".equals(ssplit[3]);
         isVis = !checkRights || card != null && card.checkRight(32768L);
         ctrl.setVisible(isVis);
      });
       // Visibility is reset from the tags first, then access checks run, then conditions, which
       // can only hide further.
       setStandartAcces();
       setVisEnItems(!canInit);
      if(mbCustom != null) mbCustom.setOpenOnHover(false);
   }

    //session access by card
   private void setStandartAcces(){
      commands.keySet().forEach(idFun -> {
         // Runs for every registered command, including controls from the shared toolbar and side
         // menu.
         SystemCommands.checkAccess(idFun, cardWorker, card, commands.get(idFun));
         // Report submenus are rebuilt right away because their contents depend on the new card's
         // type.
         if(idFun == 1044){
            StreamDM.streamDM(commands.get(idFun)).forEach(ctrl -> {
               if(ctrl instanceof MenuItem) {
                  ((SubMenu)((MenuItem)ctrl).getSubMenu()).removeAll();
                  initReportsMenu((MenuItem)ctrl,card);
               }
            });
         }
      });
   }
   @SuppressWarnings("unchecked")
   private void setVisEnItems (boolean clearCache){
      if(DMUtils.isEmpty(mpVisTb) && DMUtils.isEmpty(mpEnTb)) return;
      if(clearCache) toolbarDM.calcCondsCache.clear();
      // Node -1 when no card is set.
      toolbarDM.node = cardId();
      toolbarDM.tagsMap.forEach((ctrl, tag) -> {
         String stname = FormBuilder.ctrlId(ctrl);
         if (DMUtils.isNotEmpty(stname) && mpVisTb != null &&
                 mpVisTb.containsKey(stname)) {
            boolean vis = toolbarDM.calcConds(mpVisTb.get(stname));
            if (!vis) ctrl.setVisible(false);
         }
         if (DMUtils.isNotEmpty(stname) && mpEnTb != null &&
                 mpEnTb.containsKey(stname))
            ((HasEnabled) ctrl).setEnabled(toolbarDM.calcConds(mpEnTb.get(stname)));
      });
   }
   public void initToolbar(LayoutVG layout, Card crd){
      initToolbar(layout,crd,defaultXML);
   }

   /**
    * Stores the card, XML and layout that setCard relies on. On mobile the toolbar is hidden and
    * no commands are registered. Empty XML builds the built-in system toolbar, whose tags are
    * Integer command ids. Otherwise readToolbarData yields [0] the items and [1] the conditions,
    * and empty items hide the toolbar.
    */
   private void initToolbar(LayoutVG layout, Card crd, String xml){
      card = crd; lastToolbar = xml; parentLayout = layout;
      if(toolbarDM == null) {
         toolbarDM = ToolbarDM.hor();
         layout.addFirst(toolbarDM.layout.ctrl());
      } else {
         commands.values().forEach(l -> l.removeAll(toolbarDM.tagsMap.keySet()));
         toolbarDM.clear();
      }
      if(mobile) {           //no toolbar on mobile
         toolbarDM.setVisible(false);
         return;
      }
      if(DMUtils.isEmpty(xml)) {
         toolbarDM.setVisible(true);
         toolbarDM.constructSystem();
         toolbarDM.tagsMap.forEach((key,value)->{
            addButtonCommand((ImageCtrl) key,(Integer) value);
         });
      } else {
         String[] tdata = ConfParams.readToolbarData(xml);
         if(tdata[0].isEmpty()){
            toolbarDM.setVisible(false);
         }  else {
            // Fresh condition maps are made only on this path; restoreToolbar fills controls from
            // them.
            mpVisTb = new HashMap<>();
            mpEnTb = new HashMap<>();
            ConfParams.parseCtrlConds(tdata[1], mpVisTb, mpEnTb, false, true);
            // Visible only if at least one item was built.
            toolbarDM.setVisible(restoreToolbar(toolbarDM, tdata[0],
                    mpVisTb, mpEnTb));
         }
      }
   }

   private int setCommand(Object ctrl, String commandTag, boolean toolbar){
      // icommand[0] is the action kind and icommand[1] the id; only kind 0 is registered. A parse
      // of {0,1044} stores the control under 1044 and returns 1044, while any other kind returns
      // -1, so callers' id comparisons never match non-system actions.
      int[] icommand = UtilConsts.parseActionCode(commandTag, toolbar);
      if(icommand[0] == 0) { //only system commands are registered
         commands.computeIfAbsent(icommand[1], key->new ArrayList<>());
         commands.get(icommand[1]).add(ctrl);
      }
      //for standard access check
      return icommand[0] == 0 ? icommand[1] : -1;
   }

   @SuppressWarnings("unchecked")
   private boolean restoreToolbar(ToolbarDM toolbarDM, String toolbarXml,
                                  Map<String, List<Cond>> visConds, Map<String, List<Cond>> enConds) {
      Node record = ConfParams.xmlItemsNode(ConfParams.updateToolbarTriangles(toolbarXml));
      if(record == null) return false;
      long node = cardId();
      // With no current card, the node passed falls back to cardWorker.iCard() when that exists,
      // else stays -1.
      toolbarDM.construct(record,node == -1 && cardWorker.iCard() != null ? cardWorker.iCard().id() : node,
              visConds, enConds);
      toolbarDM.tagsMap.forEach((ctrl, tag)->{
         if(ctrl instanceof EditCtrl) {
            EditCtrl tf = (EditCtrl) ctrl;
            int cmd = setCommand(tf, tag.toString(), true);
            //Enter runs a search with the field value
            if(cmd == 1096 || cmd == 1025)
               tf.addKeyPressListener(Key.ENTER,
                       e -> cardWorker.find(tf.getValue()));
         } else {
            int cmd = setCommand(ctrl, tag.toString(), true);
            // Commands 1001 and 1044 get a list of choices instead of a click action: a submenu
            // for menu items, otherwise a context menu opened by clicking the control.
            if(cmd == 1001 || cmd == 1044){
               if(ctrl instanceof MenuItem) {
                  // Create choices are built only when iCard() is not node 1, is not in trash and
                  // has right 4096; otherwise the control gets no choices.
                  if(cmd == 1044)
                     initReportsMenu((MenuItem) ctrl, cardWorker.iCard());
                  else //Create object
                     if((cardWorker.iCard().id() != 1) && cardWorker.iCard().notInTrash() &&
                             cardWorker.iCard().checkRight(4096L))
                        initCreateMenu((MenuItem) ctrl, -1);
               } else {
                  ContextMenuCtrl cm = ContextMenuCtrl.onClick(ctrl);
                  if(cmd == 1044)
                     initReportsMenu(cm, cardWorker.iCard());
                  else //Create object
                     if((cardWorker.iCard().id() != 1) && cardWorker.iCard().notInTrash() &&
                             cardWorker.iCard().checkRight(4096L))
                        initCreateMenu(cm);
               }
            } else {
               if(ctrl instanceof MenuItem) {
                  // The label is captured when the toolbar is built and prefixed to the run
                  // message.
                  String bText = ((MenuItem) ctrl).getText();
                  ((MenuItem) ctrl).addClickListener(e ->
                          cardWorker.runCommand(cardWorker.LC.runToolbarBtn + bText,
                                  tag.toString(), true, -1, treeCommand(cmd) ? cardWorker.catalogTree() : null));
               } else {
                  // Non-menu controls take their label from the "title" property; control kinds
                  // other than edit fields, menu items, images, anchors and horizontal layouts get
                  // no handler.
                  String bText = Styles.getProperty(ctrl,"title");
                  if(ctrl instanceof ImageCtrl)
                     ((ImageCtrl) ctrl).withCmd(() ->
                             cardWorker.runCommand(cardWorker.LC.runToolbarBtn + bText,
                                     tag.toString(), true, -1, treeCommand(cmd) ? cardWorker.catalogTree() : null));
                  else if(ctrl instanceof AnchorCtrl)
                     ((AnchorCtrl) ctrl).withCmd(() ->
                             cardWorker.runCommand(cardWorker.LC.runToolbarBtn + bText,
                                     tag.toString(), true, -1, treeCommand(cmd) ? cardWorker.catalogTree() : null));
                  else if(ctrl instanceof HorizontalLayout)
                     ((HorizontalLayout) ctrl).addClickListener(e ->
                             cardWorker.runCommand(cardWorker.LC.runToolbarBtn + bText,
                                     tag.toString(), true, -1, treeCommand(cmd) ? cardWorker.catalogTree() : null));
               }
            }
         }
      });
      return toolbarDM.hasItems();
   }
   /**
    * These commands receive the catalog tree as their argument; all others get null in
    * restoreToolbar and initCustomMenu.
    */
   private boolean treeCommand(int cmd){
      return cmd == 1004 ||  cmd == 1005 || cmd == 1006 || cmd == 1008 || cmd == 1007;
   }

   /**
    * Registers a built-in toolbar button for access checks; clicking runs the system command with
    * a null tag.
    */
   private void addButtonCommand(ImageCtrl btn, int cmd){
       if (!commands.containsKey(cmd))
         commands.put(cmd,new ArrayList<>());
      commands.get(cmd).add(btn); //for standard access check
      btn.withCmd(()-> cardWorker.systemCommand(cmd,null));
   }
   /**
    * Callback used by MenuDM builders for each side or app menu item. An action of 0 or more maps
    * to system command action+1000 (action 44 becomes 1044) and is registered for access checks.
    * Otherwise an attr of 0 or more runs that attribute's script against the card current at click
    * time, or against node -1 when no card is set. Items with both values negative get no handler.
    */
   private void mdCmd(Object ctrl, MDMenu.MItem mi){
      if(mi.action >= 0){
         int cmd = mi.action + 1000;
         commands.computeIfAbsent(cmd, k->new ArrayList<>());
         commands.get(cmd).add(ctrl); //for standard access check
         if(ctrl instanceof  ImageCtrl) ((ImageCtrl)ctrl).withCmd(()-> cardWorker.systemCommand(cmd,null));
         else if(ctrl instanceof LayoutVG) ((HorizontalLayout)((LayoutVG)ctrl).ctrl())
                 .addClickListener(e -> cardWorker.systemCommand(cmd,null));
         else if(ctrl instanceof MenuItem) ((MenuItem)ctrl)
                 .addClickListener(e -> cardWorker.systemCommand(cmd,null));
         else if(ctrl instanceof AnchorCtrl)((AnchorCtrl) ctrl).withCmd(()-> cardWorker.systemCommand(cmd,null));

      } else if(mi.attr >= 0){
         if(ctrl instanceof  ImageCtrl) ((ImageCtrl)ctrl).withCmd(()-> cardWorker.runAttrScriptCheck(mi.attr, cardId()));
         else if(ctrl instanceof LayoutVG) {
            HorizontalLayout hl = (HorizontalLayout) ((LayoutVG)ctrl).ctrl();
            // Keeps a single highlighted row: the previous one goes back to transparent before
            // this one is marked.
            hl.addClickListener(e -> {
               if(activMDCtrl != null) Styles.setBackgroundColor(activMDCtrl, "transparent");
               Styles.setBackgroundColor(hl, "gainsboro");
               activMDCtrl = hl;
               cardWorker.runAttrScriptCheck(mi.attr, cardId());
            });
         }else if(ctrl instanceof MenuItem)
            ((MenuItem)ctrl).addClickListener(e -> cardWorker.runAttrScriptCheck(mi.attr, cardId()));
         else if(ctrl instanceof AnchorCtrl)
            ((AnchorCtrl) ctrl).withCmd(()-> cardWorker.runAttrScriptCheck(mi.attr, cardId()));
      }
   }

   /**
    * The first side menu item drives the catalog listing: its attr selects a script that is run
    * synchronously with empty variables, and its action selects the result whose node value is the
    * start node. No script or a -1 result builds nothing.
    */
   private void buildNodesMenu(LayoutVG lv){
      MDMenu.MItem item = (MDMenu.MItem) sideMenu.items.get(0);
      if(item.attr == -1 || item.action == -1) return;
      int eventId = FDL.mine().attrScriptId(item.attr);
      if(eventId < 0) return;
      ScriptRun scriptRun = ScriptRun.fun(eventId, item.attr)
              .withVars(new HashMap<>());
      FDL.mine().runTaskScript(scriptRun);
      long startNode = scriptRun.resVarValueNode(item.action);
      if(startNode == -1L){
         return;
      }
      // txt has the form "levels=p0=p1…"; "2=0=1" gives params ["2","0","1"], so two levels are
      // built with plain labels at level 0 and links at level 1.
      String[] params = DMUtils.assertNull(item.txt).split("=");
      int levelCount = params.length > 0 ? DMUtils.parseInt(params[0],1) : 1;
      if(levelCount < 1) return;
      buildLevel(lv,startNode, 0,levelCount,params);
   }
   private void buildLevel(LayoutVG lv, long parent, int level, int levelCount, String[] params){
      // Depth-first: each child row is followed at once by its own children, so the flat vertical
      // layout lists nodes in tree order until levelCount levels are shown.
      StreamDM.streamDM(FDL.node().children(parent)).forEach(nd -> {
         LayoutVG lh = lv.layoutH(true);
         if(DMUtils.isNotEmpty(sideMenu.css))
            Styles.setCtrlClassName(lh.ctrl(),sideMenu.css,".v-horizontallayout-"+sideMenu.css+"_level"+level);
         SpanCtrl lbl;
         //per-level parameter: 0 shows a label, otherwise a link
         int levelParam = params.length > level + 1 ?  DMUtils.parseInt(params[level+1],0) : 0;
         if(levelParam == 0) {
            lbl = lh.span(nd.label);
            if(DMUtils.isNotEmpty(sideMenu.css))
               Styles.setCtrlClassName(lbl,sideMenu.css,".v-label-"+sideMenu.css+"_level"+level);
         }
         else {
            // Clicking moves the "sideLine" marker: it is removed from the previous row, a new 3px
            // line is put at the start of this row, and the view navigates to the node.
            AnchorCtrl btnA = lh.anchor(nd.label, () -> {
               if(lhSideSelected != null) {
                  Component line = (Component) StreamDM.streamDM(lhSideSelected.children())
                          .filterFirst(ctrl -> "sideLine".equals(FormBuilder.ctrlId(ctrl)));
                  if(line != null) lhSideSelected.remove(line);
               }
               ImageCtrl img = IconsDM.verticalLine();
               img.setId("sideLine");
               img.setWidth("3px");
               lh.addFirst(img);
               lhSideSelected = lh;
               cardWorker.goNode(nd.id);
            });
            if(DMUtils.isNotEmpty(sideMenu.css))
               Styles.setCtrlClassName(btnA,sideMenu.css,".v-button-"+sideMenu.css+"_level"+level);
         }
         if(level+1 < levelCount)
            buildLevel(lv,nd.id,level+1,levelCount,params);
      });
   }

   public boolean hasSideMenu(){
      // True only after initMenu has deserialized an MDMenu.
      return sideMenu != null;
   }
   /**
    * Builds a new layout on every call; without a side menu it returns an empty 250-wide,
    * full-height placeholder.
    */
   public LayoutVG sideMenu(){
      LayoutVG lv;
      if(sideMenu != null) {
         lv = MenuDM.buildAppSide(sideMenu, this::mdCmd);
         if(sideMenu.isCatalogMenu()) buildNodesMenu(lv);
         lv.fillRatio();
      } else  lv = LayoutVG.ver().withWidth(250).withHeightFull();
      return lv;
   }
   public void initMenu(LayoutVG layout, String data){
      // Mobile or the literal "null" skips all menus, leaving mbCustom null.
      if(mobile || "null".equals(data)) return;
      // Parts are [0] the menu, [1] the tree context menu and [2] the shared toolbar XML.
      List<String> xmls = ConfParams.parseMenu(data);
      String menu = xmls.get(0);
      contextXml = xmls.get(1);
      if(JsonWorker.isJson(contextXml)){
         JsonNode jn = JsonWorker.jsonNode(contextXml);
         if(jn != null) {
            // A JSON context definition with type 1 supplies its data; any other type clears it,
            // so the standard context menu is used, while the style is still kept.
            int cmType = jn.path("type").asInt();
            contextXmlStyle = jn.path("style").asText();
            if(cmType == 1)
               contextXml = jn.path("data").asText();
            else
               contextXml = "";
         }
      }
      contextXml = AttrParser.decodeBrackets(contextXml);
      String cardXml = xmls.get(2);

      int mType = -1; String className = "";
      if(JsonWorker.isJson(menu)){
         JsonNode jn = JsonWorker.jsonNode(menu);
         if(jn != null) {
            // Missing or malformed JSON fields leave the defaults (type -1, no class name) or
            // whatever was read before the failure.
            try {
               mType = jn.get("type").asInt();
               className = jn.get("style").asText();
               menu = jn.get("data").asText();
            } catch(Exception ignored){}
         }
      }

      // Type 1 means no menu bar, locale menu or shared toolbar.
      if(mType == 1) return;
      // Type 3, or text not starting with a plain or escaped angle bracket, is read as a
      // Base64-serialized MDMenu; on success it replaces the menu bar, locale menu and shared
      // toolbar, otherwise processing falls through.
      if(DMUtils.isNotEmpty(menu) && (mType == 3 || !(menu.startsWith("&lt") || menu.startsWith("<")))){
         MDMenu mdm = MDMenu.deserialize(DMUtils.fromBase64(menu));
         if(mdm != null) {
            sideMenu = mdm.sideMenu;
            layout.add(MenuDM.buildApp(mdm, this::mdCmd));
            return;
         }
      }
      List<String> locales = FDL.client().locales();
      LayoutVG parentLocale;
      // With two or more locales the menu and the locale chooser share a new horizontal row.
      if(locales != null && locales.size() > 1)
         parentLocale = layout.layoutH(true);
      else
         parentLocale = layout;
      if(mType == 0 || DMUtils.isEmpty(menu))
         initStandartMenu(parentLocale, className);
      else
         try{
            if(menu.startsWith("&lt;"))
               menu = AttrParser.decodeBrackets(menu);

            if(DMUtils.assertNull(cardXml).startsWith("&lt;"))
               cardXml = AttrParser.decodeBrackets(cardXml);

            if(!menu.isEmpty())
               initCustomMenu(parentLocale ,menu, className);
            else
               initStandartMenu(parentLocale, className);
            // The shared toolbar is appended with no conditions; its system commands go into the
            // same commands map as the card toolbar.
            if(DMUtils.isNotEmpty(cardXml)) {
               ToolbarDM commonToolbar = ToolbarDM.hor();
               layout.add(commonToolbar.layout);
               restoreToolbar(commonToolbar, cardXml, new HashMap<>(), new HashMap<>());
            }
         } catch (Exception ex){
            // Failures are logged with the raw data, and the locale menu is still added.
            DMUtils.toLog("MenuToolbar.InitMenu", ex, data);
         }
      //Locale menu does not depend on whether a regular or custom menu is used
      initLocaleMenu(parentLocale, locales);
   }

   private void initLocaleMenu(LayoutVG layout, List<String> locales){
      if(locales == null || locales.size() < 2) return;
      MenuDM mbLocale = new MenuDM();
      mbLocale.setWidth("200px");
      mbLocale.constructLocale(locales);
      layout.add(mbLocale);
   }

   /**
    * A missing or empty items node adds nothing and leaves mbCustom unchanged.
    */
   private void initCustomMenu (LayoutVG hor, String xml, String className){
      Node record = ConfParams.xmlItemsNode(xml);
      if(record == null || !record.hasChildNodes())
         return;
      mbCustom = new MenuDM(className);
      mbCustom.construct(record);
      // Hovering anywhere on the bar triggers the once-per-card lazy fill.
      mbCustom.getElement().addEventListener("mouseover", e -> setDynamicMenu());
      mbCustom.tagsMap.forEach((key,value) -> {
            //Check if it's one of the reserved commands
            int cmd = setCommand(key, value.toString(), false);
            // Items for 1001 and 1021 get no click action because their submenus are filled
            // lazily; open-on-hover is turned off for the bar.
            if(cmd == 1001 || cmd == 1021) {
               mbCustom.setOpenOnHover(false);
            } else
               key.addClickListener(e ->
                       cardWorker.runCommand(String.format(cardWorker.LC.runMenuItem,e.getSource().getText()),
                               value.toString(), false,-1, treeCommand(cmd) ? cardWorker.catalogTree() : null));
      });
      hor.add(mbCustom);
   }

   /**
    * Builds the system menu, whose tags are Integer command ids. Dynamic items 0 and 1 trigger
    * lazy filling on hover, and items 2 and 3 are the report and object parents that get filled.
    */
   private void initStandartMenu (LayoutVG layout, String className){
      mbCustom = new MenuDM(className);
      mbCustom.constructSystem();
      mbCustom.tagsMap.forEach((key,value) ->
              key.addClickListener(e ->
                        cardWorker.systemCommand((Integer) value, null)));
      mbCustom.dynamicItem(0).getElement().addEventListener("mouseover", e -> initObjectMenu());
      if(mbCustom.dynamicItem(1) != null) mbCustom.dynamicItem(1)
              .getElement().addEventListener("mouseover", e -> initReportMenu());
      miReports = mbCustom.dynamicItem(2);
      miObject = mbCustom.dynamicItem(3);
      layout.add(mbCustom);
   }
   private MenuItem addObjectItem(String txt, String icon, Runnable cmd){
      MenuItem mi = mbCustom.addSub(miObject, txt, icon);
      mi.addClickListener(e -> cmd.run());
      return mi;
   }
   /**
    * Label and icon come from the command id; clicking runs the command with the given tag.
    */
   private MenuItem addObjectItem(int cmd, Object tag){
      return addObjectItem(UtilConsts.actionName(cmd), mbCustom.iconSrc(cmd),
              () -> cardWorker.systemCommand(cmd, tag));
   }

   /**
    * Rebuilds the object submenu once per card on hover; every entry depends on the card id (0 and
    * 1 are special), trash state and rights. A card with id 1 never gets 1000 or 1002 to 1006,
    * only 1007, 1008, the file view and 1010 if their checks pass.
    */
   private void initObjectMenu(){
      if(loadedObjects) return;
      loadedObjects = true;
      ((SubMenu)miObject.getSubMenu()).removeAll();
      if(card == null) return;
      CatalogTree ctree = cardWorker.catalogTree();
      long node = card.id();
      if ((node != 1) && card.notInTrash() && card.checkRight(4096L)){
         addObjectItem(1000, null);
         MenuItem cmiAdd = mbCustom.addSub(miObject, cardWorker.LC.create);
         initCreateMenu(cmiAdd, node);
         // The create submenu is dropped when no type produced a child.
         if(!cmiAdd.isParentItem()) miObject.remove(cmiAdd);
      }
      if ((node != 1) && (node != 0) && card.checkRight(2048L))
         addObjectItem(1002, null);
      if (ctree != null) {
         if ((node != 1) && card.notInTrash() &&
                 card.checkRight(1024L))
            addObjectItem(1003,  ctree.label(node));
         if ((node != 1) && (node != 0) && card.checkRight(2048L) &&
                 card.checkRight(1024L))
            addObjectItem(1004, ctree);
         if ((node != 1) && (node != 0) && card.checkRight(2097152L))
            addObjectItem(1005, ctree);
         if ((node != 1) && card.notInTrash() && card.checkRight(4096L)) {
            MenuItem mi = addObjectItem(1006,  ctree);
            // Item 1006 is listed but disabled when ctree.enablePasteCmd() is false.
            if (!ctree.enablePasteCmd()) mi.setEnabled(false);
         }
         // Only for a card in trash whose tree parent is node 1.
         if (!card.notInTrash() && ctree.parent(node) == 1)
            addObjectItem(1007, ctree);
         if (node == 1 && card.checkRight(2048L))
            addObjectItem(1008, ctree);
      }
      // The file view needs either of two rights, and the submenu is dropped when no file row
      // qualified.
      if (card.notInTrash() && (card.checkRight(262144L) || card.checkRight(67108864L))) {
         MenuItem cmiAdd = mbCustom.addSub(miObject, cardWorker.LC.view);
         initFilesMenu(cmiAdd, card.id());
         if (!cmiAdd.isParentItem())
            miObject.remove(cmiAdd);
      }
      if (card.notInTrash() && card.checkRight(4194304L)){
         addObjectItem(1010, null);
      }
   }

   private void initReportMenu(){
      if(loadedReports) return;
      loadedReports = true;
      // Without a report parent item the flag is still set, so later hovers stop early.
      if(miReports == null) return;
      ((SubMenu)miReports.getSubMenu()).removeAll();
      initReportsMenu(miReports, card);
   }

   @SuppressWarnings("unchecked")
   public void buildTreeMenu(ContextMenuCtrl.GridSimpleCM<datamaster.db.dataobjects.Node> cm, long node){
      ContextMenuCtrl.GridCM<datamaster.db.dataobjects.Node> gcm = ContextMenuCtrl.GridCM.of(cm);
      gcm.setClassName(contextXmlStyle);
      if(contextXml.isEmpty())
         gcm.constructStandard();
      else {
         gcm.construct(contextXml, null, node == -1 ? cardWorker.iCard().id() : node);
         gcm.scriptItems.forEach((cmi,value) ->
                 cmi.addMenuItemClickListener(
                         e -> cardWorker.runCommand(String.format(cardWorker.LC.runContextMenuItem, value[0]),
                                 value[1], false, -1, null)));
      }
      gcm.systemItems.forEach((cmi,value) -> {
          SystemCommands.checkAccess(value, cardWorker, card, StreamDM.singleList(cmi));
          if(value == 1001 || value == 1021){
             if(value == 1001){
                List<Type> types = FDL.node().allowAddTypes(node == -1 ? cardWorker.iCard().id() : node);
                gcm.initCreateMenu(cmi, types, tid -> cardWorker.scriptRunner().runSystemCommand(1001, tid, -1));
             } else {
                List<List<String>> files = FDL.node().files(node == -1 ? card.id() : node);
                gcm.initFilesMenu(cmi, files, () -> card.checkRight(262144L),
                        pos -> cardWorker.scriptRunner().runSystemCommand(1021, pos, -1));
             }
             if(!cmi.isParentItem()) gcm.removeItem(cmi);
          } else {
             // Tree commands and 1002 get the catalog tree, others null; 1003 gets the node's
             // label instead when a tree exists.
             Object tempTag = !treeCommand(value) && value != 1002 ? null : cardWorker.catalogTree();
             if(value == 1003 && cardWorker.catalogTree() != null)
                tempTag = cardWorker.catalogTree().label(node);
             // Copied into a final variable so the listener can capture it.
             Object oTag = tempTag;
             cmi.addMenuItemClickListener(e -> cardWorker.systemCommand(value, oTag));
          }
      });
   }

}
