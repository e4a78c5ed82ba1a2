/*
 * Drives a single card for one node, or for a new node of a given type. It loads the card
 * description from FDL.node(), builds attribute wrappers in CardAttrs and binds them to the
 * controls in CardCtrls. Edited values are then saved either through the CardWorker or written
 * directly. Most other methods forward to CardAttrs, CardCtrls or the worker. A load must come
 * before anything that reads cardNode; until then rights, toolbar and navigation report false or
 * empty.
 */
package welvilio.card;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Node;
import datamaster.db.files.FileNode;
import datamaster.db.structs.Catalog;
import datamaster.db.structs.DataTable;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.CardCtrls;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.attrs.AttrBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Card implements ICard {

    /**
     * Owning worker; it receives the load lifecycle calls, saves, scripts and commands, and
     * supplies the history and navigation context.
     */
    private final CardWorker worker;
    /**
     * Card description from the last load; null before loading or when the lookup returned
     * nothing, which every reader here treats as no rights, empty toolbar and no navigation.
     */
    private CardNode cardNode;

    /**
     * Node id, or -1 while the card is new and unsaved; newCard replaces it with the id of the
     * created node.
     */
    private long node;
    /**
     * -1 for an existing node until loadFormCore copies the type from cardNode.
     */
    private int  type;
    /**
     * Requested view; loadFormCore overwrites it with the resolved view, so later reloads ask for
     * that one.
     */
    private int view;

    private final CardAttrs cardAttrs = new CardAttrs();
    private final CardCtrls cardCtrls;

    // navigation commands; the position in this list is the index into CardNode.nav
    private static final List<Integer> NAVS = List.of(1059, 1060, 1061, 1062, 1063, 1064);

    /**
     * A negative id encodes the type of a new card: id -12 gives node -1 and type 12, while id 40
     * gives node 40 and type -1. CardCtrls is built with that type, which is still -1 for an
     * existing node.
     */
    Card(long id, LayoutVG layout, CardWorker worker, int view) {
        this.worker = worker;
        this.view = view;
        this.node = id < 0 ? -1 : id;
        this.type = id < 0 ? (int)(-id) : -1;
        this.cardCtrls = new CardCtrls(layout, type);
    }

    @Override
    public Component parentPanel() {
        return cardCtrls.designDiv;
    }

    @Override
    public int currentView() {
        return view;
    }

    @Override
    public long id() {
        return node;
    }

    @Override
    public int type() {
        return type;
    }

    @Override
    public Form form() {
        // The role id is passed only when no explicit view was set; with a view the role is -1.
        return Form.of(type(), view != -1 ? -1L : FDL.roleID(), view);
    }

    @Override
    public boolean notInTrash() {
        return cardNode == null || !cardNode.deleted;
    }

    @Override
    public Object ctrl(String name) {
        return cardCtrls.ctrl(name);
    }

    @Override
    public AttrBase attrCtrl(String name) {
        return cardAttrs.attrCtrl(name);
    }

    @Override
    public long navigate(int idx) {
        // idx is a command code from NAVS, turned into its position in cardNode.nav; a stored
        // value of -2 falls back to the first child of this node, or -1 if it has none.
        long id = navNode(NAVS.indexOf(idx));
        if(id == -2 && node != -1) {
            List<Long> children = FDL.node().childIds(node);
            id = DMUtils.isEmpty(children) ? -1 : children.get(0);
        }
        return id;
    }

    @Override
    public String startSpecialQuery() {
        return worker.specialQuery();
    }

    private long navNode(int idx) {
        // Returns -1 when nothing is loaded or nav has no entry at that position.
        return cardNode != null && DMUtils.isNotEmpty(cardNode.nav) && cardNode.nav.size() > idx ? cardNode.nav.get(idx) : -1;
    }

    @Override
    public boolean hasNavNode(int idx) {
        return navNode(NAVS.indexOf(idx)) != -1;
    }

    @Override
    public void reload() {
        // Wrappers are cleared first because loadFormCore rebuilds them; without this, init would
        // append a second set to the list.
        cardAttrs.clear();
        loadForm(false, true);
    }

    @Override
    public boolean checkRight(long right) {
        // A negative rights value grants everything; otherwise every requested bit must be set,
        // e.g. rights 12 with request 4 gives 12 & 4 = 4 and passes, while request 3 gives 0 and
        // fails.
        return cardNode != null && (cardNode.right < 0 || (cardNode.right & right) == right);
    }

    boolean hasUnloadScript() {
        return cardNode != null && cardNode.hasUnloadScript;
    }

    public String toolbar() {
        return cardNode == null ? "" : cardNode.toolbar;
    }

    public String path() {
        return FDL.node().path(node);
    }

    private void loadFormCore() {
        // A new card is requested by its negated type, matching the constructor's encoding.
        cardNode = FDL.node().card(node == -1 ? -type:node, view, worker.navNodes(node));
        if(cardNode == null) return;
        if(type == -1) {
            type = cardNode.type;
            cardCtrls.setType(type);
        }
        view = cardNode.resView;
        // Attributes must be registered before cardCtrls.read, because its attrSet callback finds
        // them by control sid.
        cardAttrs.init(cardNode.attrs, this);
        cardCtrls.read(cardNode, checkRight(16384L), cardAttrs::attrSet);
    }

    void loadForm(boolean first, boolean afterReload) {
        // Only the first load of an existing node in the default view runs the type script with
        // mode 5. When runTypeScript returns true, loading stops here and the callback repeats
        // loadForm with first false, so the script runs once.
        if(first && view == -1 && node != -1) {
            if(worker.scriptRunner().runTypeScript(node, 5, res -> loadForm(false, afterReload)))
                return;
        }

        worker.startLoad();

        // Pushes pending UI changes to the client before the card is rebuilt.
        UI.getCurrent().push();
        loadFormCore();

        // Table loading and tab handling need both the wrappers and the controls, so postRead
        // follows loadFormCore and comes before show.
        cardAttrs.postRead(cardCtrls, worker.tabPagesSaver);

        cardCtrls.show();
        worker.afterLoad();
        // Only a reload refreshes the selected catalog tree item, and only when the worker has a
        // tree.
        if(afterReload && worker.catalogTree() != null) {
            worker.catalogTree().refreshSelected();
        }

        worker.endLoad();
    }

    private boolean newCard() {
        // The new node is computed from the last history entry, the type and the current script
        // values. A negative id is an error code: -1 and -2 have their own messages, and any other
        // negative value gets a generic one.
        Node nd = Catalog.of(worker.historyCards().lastBack(), type).withCard(scriptVals()).calc(FDL.client());
        if(nd.id < 0) {
            FDL.error(nd.id == -1 ? worker.LC.nodeTitleErr : nd.id == -2 ? worker.LC.noRightsOp : worker.LC.addObjectErr);
            return false;
        }
        // node becomes the id returned by addNode; -1 here makes saveCard stop.
        node = FDL.node().addNode(Node.of(-1, type, nd.label), nd.id);
        return node != -1;
    }

    @Override
    public void saveCard(boolean noreload) {
        // Captured before newCard replaces node, so the worker can be told that this save created
        // the card.
        boolean newcard = node == -1;
        if(node == -1 && !newCard()) return;

        Map<Integer, Object> mpCard = new HashMap<>();
        // With right bit 32768 every attribute is collected and the worker saves them; an empty
        // collection only reloads, and only when noreload is false.
        if(checkRight(32768L)) {
            cardAttrs.presave(mpCard, true);
            if(!mpCard.isEmpty()) {
                worker.save(node, mpCard, !noreload, true, newcard);
            } else if(!noreload) {
                reload();
            }
        } else {
            // Without it, only changable attributes are collected and written here. User
            // attributes are split off, each value converted to bytes and Base64, and removed from
            // the map before the remaining values are written one by one, so none is written
            // twice.
            cardAttrs.presave(mpCard, false);
            List<Map.Entry<Integer, String>> userAttrs = StreamMap.streamMap(mpCard).filterKey(worker::isUserAttr).mapList((key, val) -> DMUtils.entry(key, DMUtils.toBase64(DMUtils.toBytes(val))));
            userAttrs.forEach(obl -> mpCard.remove(obl.getKey()));
            mpCard.forEach((ida, val) -> FDL.node().setCardValue(ida, node, val));
            if(DMUtils.isNotEmpty(userAttrs)) {
                List<Object[]> data = StreamDM.streamDM(userAttrs).mapList((pair)->new Object[]{pair.getKey(), pair.getValue()});
                // User attributes go in a single call, as XML of rows pairing the attribute id
                // with its Base64 value.
                FDL.node().setUserCard(node, DataTable.USER_ATTR().toXml(data));
            }
            if(!noreload) {
                reload();
            }
        }
    }

    @Override
    public void saveCard() {
        saveCard(false);
    }

    List<Integer> changedAttrs() {
        return cardAttrs.changedAttrs();
    }

    @Override
    public AttrBase parentAttrForChild(Component ctrl) {
        return cardAttrs.parentAttrForChild(ctrl);
    }

    @Override
    public Map<Integer, Object>  cardMap() {
        return cardAttrs.cardMap();
    }

    Map<Object, Object>  scriptVals() {
        return cardAttrs.scriptVals();
    }

    @Override
    public AttrBase attr(int attr) {
        return cardAttrs.attr(attr);
    }

    @Override
    public void showCalcAttrs(Map<Integer, Object> calcData) {
        cardAttrs.showCalcAttrs(calcData);
    }

    @Override
    public void goNode(long node) {
        worker.goGlobalNode(node);
    }

    @Override
    public void systemCommand(int command, Object tag) {
        worker.systemCommand(command, tag);
    }

    @Override
    public void systemCommand(int command, Object tag, long node) {
        worker.systemCommand(command, tag, node);
    }

    @Override
    public void runAttrScript(int eventId, int attr, long node, int type) {
        worker.runAttrScript(eventId, attr, node, type);
    }

    @Override
    public void runTypeScript(long node, int type, int mode, Map<Integer, Object>  card) {
        // A type of -1 for this card's own node is replaced by the card's type.
        if(type == -1 && node == this.node)
            type = this.type;
        worker.scriptRunner().runTypeScript(node, type, mode, card, null);
    }

    @Override
    public void runCommand(String logInfo, String command, boolean toolbar, long node) {
        worker.runCommand(logInfo, command, toolbar, node);
    }

    @Override
    public void runCommand(String logInfo, String command, boolean toolbar, long node, Object tag) {
        worker.runCommand(logInfo, command, toolbar, node,  tag);
    }

    @Override
    public void uploadFile(FileNode fn, FileData file, boolean checkScript) {
        worker.upload(fn, file, checkScript);
    }

    @Override
    public long tableNode(int attr) {
        return worker.stNode(attr);
    }

    @Override
    public void setTableNode(int attr, long node) {
        worker.setSTNode(attr, node);
    }

    @Override
    public void showChildren(LayoutVG parent, long node, int view) {
        // Nothing to do when the worker's current card already shows that node in that view.
        if(worker != null && worker.iCard() != null && worker.iCard().id() == node && worker.iCard().view == view)
            return;

        // A worker stored on the parent layout is reused: it moves to the node and its history is
        // cleared. Otherwise a new child worker is created and stored there.
        if(parent.getData() != null) {
            CardWorker cwork = (CardWorker)parent.getData();
            cwork.goNode(node, view);
            cwork.historyClear();
        } else if(worker != null) {
            parent.setData(worker.child(parent, node, view));
        }
    }

    @Override
    public void setFrame(Component frame, int attr) {
        cardCtrls.setFrame(frame, attr);
    }

    @Override
    public Component frame(int pos) {
        return cardCtrls.frame(pos);
    }

    public boolean hasPie() {
        return cardAttrs.hasPie();
    }

    @Override
    public boolean isTabPage(Component ctrl) {
        return cardCtrls.isTabPage(ctrl);
    }

    @Override
    public void setTabVisible(Component ctrl, boolean res) {
        cardCtrls.setTabVisible(ctrl, res);
    }

    @Override
    public void setTabEnable(Component ctrl, boolean res) {
        cardCtrls.setTabEnable(ctrl, res);
    }

    @Override
    public void downloadAC(AnchorCtrl ac) {
        // The anchor is hidden, given a random id and added to the VerticalLayout two levels above
        // the design panel, then clicked from JavaScript to start the download. If that ancestor
        // is not a VerticalLayout, nothing happens.
        Component parent = parentPanel();
        Component parent2 = (Component)parent.getParent().orElse(null);
        if(parent2 != null) {
            Component parent3 = (Component) parent2.getParent().orElse(null);
            if (parent3 instanceof VerticalLayout) {
                String sid = "dwn" + DMUtils.randomUUID();
                ac.setId(sid);
                Styles.set(ac, "display", "none");
                ((VerticalLayout) parent3).addComponentAsFirst(ac);
                UI.getCurrent().getPage().executeJs("document.getElementById('" + sid + "').click();");
            }
        }
    }
}
