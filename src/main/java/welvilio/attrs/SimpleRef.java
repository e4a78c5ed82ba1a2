/*
 * Binds a reference attribute of a card to a button, anchor or combo box control. A button opens
 * either a node tree selector or a table of candidate rows, an anchor links to the stored target,
 * and a combo box loads its full list of choices only when its value first changes. The stored
 * data is parsed as "id::caption" into startID, and later calls compare the combo's current key
 * with it to decide whether the attribute changed and must be saved. Choosing a new value pushes
 * dependent values into other attributes of the card and refreshes the child panel. changedCtrl,
 * save and linkValue read the control that show registers, so show has to run before them.
 */
package welvilio.attrs;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.shared.Registration;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STCond;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.actions.TableValueSelector;
import welvilio.card.ICard;
import welvilio.common.NodeSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SimpleRef extends AttrBase {

    public SimpleRef(
            ICard pcard,
            CardAttr cai
    ) {
        super(pcard, cai);
    }

    /**
     * Linked id as loaded or last saved to the database, with -1 meaning no link; changedCtrl and
     * save compare linkValue() against it.
     */
    private long startID = -1;
    /**
     * Passed on to card.setModalChildAttrs when the card is modal.
     */
    private Object scriptTag = null;

    /**
     * Registration of the listener that fills the combo items; removeFocuser removes it after its
     * first run so the item query runs once.
     */
    private Registration focuser;

    @Override
    public boolean isUserAttr() {
        return false;
    }

    @Override
    public void showModalValue(Component ctrl, Object... args) {
        show(ctrl, null);
    }

    /**
     * Double-click on a combo navigates to the selected node, but only when the clicked control is
     * registered in controls and the combo has a value.
     */
    public void setClickListener(Component ctrl) {
        if (ctrl instanceof ComboCtrl)
            ctrl.getElement().addEventListener("dblclick",
                    (DomEventListener & Serializable) e -> StreamDM.streamDM(controls)
                            .withFirst(ac -> ac != null && ac.control() == ctrl && ac.isCombo() && ac.combo().getValue() != null,
                                    ac -> navigate(ctrl().combo().valueKeyL())));
    }

    /**
     * Tries the node label first; when that is empty the id is looked up as a user, and "" comes
     * back when neither matches.
     */
    private String label(long ival) {
        String slabel = FDL.node().label(ival);
        if (slabel.isEmpty()) {
            User ui = FDL.admin().user(ival, false);
            return ui == null ? "" : ui.toString();
        } else
            return slabel;
    }

    /**
     * A null value clears the combo. A non-null value is first added as an item with its label so
     * the combo can display it, then selected.
     */
    private void selectLink(Long val) {
        if (!ctrl().isCombo())
            return;
        var cb = ctrl().combo();

        if (val != null)
            cb.withValueAdd(val, label(val));

        setCombo(cb, val);
    }

    /**
     * Read-only is lifted only while the value is set and then restored, so a locked combo can
     * still be filled from code.
     */
    private void setCombo(ComboCtrl cb,
                          Long oid) {
        boolean isR = cb.isReadOnly();
        if (isR)
            cb.setReadOnly(false);

        if (oid != null)
            cb.withValue(oid);
        else
            cb.withNullValue();
        if (isR)
            cb.setReadOnly(true);
    }

    private void removeFocuser() {
        if (focuser != null)
            focuser.remove();
    }

    @Override
    public void show(Component ctrl, Component bctrl) {
        try {
            if (ctrl instanceof BtnCtrl) {
                BtnCtrl btn = (BtnCtrl) ctrl;
                if (!changable)
                    btn.setEnabled(false);

                setClickBtn(btn,
                        () -> {
                            // With a start parent the tree selector opens with the current link
                            // preselected. Otherwise candidate rows are queried for this
                            // attribute, node and card map, and the table selector opens only if
                            // rows came back; clearing selects null and choosing a row selects its
                            // id.
                            Long idParent = startParent();
                            if (idParent != null) {
                                NodeSelector.show(this::setStartNode, idParent, linkValue());
                            } else {
                                if (ctrl() != null) {
                                    STQuery query = STQuery.of(attr(), node()).withCols(FDL.conf().tableCols(attr())).withCalcFaceType().withCard(cardMap());
                                    RowResults stRes = FDL.mine().stAll(query);

                                    if (DMUtils.isNotEmpty(stRes.data)) {
                                        TableValueSelector.initFixedWidth(tableCols(), attr());

                                        TableValueSelector.show(attr(), stRes.data, linkValue(), tableCols(), FDL.conf().hasFilterField(attr()),
                                                () -> selectLink(null),
                                                (iVal, row) -> selectLink(iVal)
                                        );
                                    }
                                } else
                                    FDL.error(Locale.OF().linkNoControl);
                            }
                        }
                );
            } else {
                // Data is parsed as "id::caption": for example, "42::Main office" gives startID 42
                // and caption "Main office", "42" gives caption "", and empty data leaves startID
                // at -1.
                String sval = DMUtils.assertNull(data);
                String startCaption = "";
                startID = -1;
                if (!sval.isEmpty()) {
                    String[] ssplit = sval.split("::");
                    if (ssplit.length > 0) {
                        startID = DMUtils.parseLong(ssplit[0]);
                        startCaption = ssplit.length > 1 ? ssplit[1] : "";
                    }
                }

                if (ctrl instanceof AnchorCtrl) {
                    // The anchor is filled and enabled only when an id was parsed.
                    if (startID != -1) {
                        ((AnchorCtrl) ctrl).setText(startCaption);
                        ((AnchorCtrl) ctrl).setEnabled(true);
                        ((AnchorCtrl) ctrl).withCmd(() -> navigate(startID));
                    }
                } else {
                    if (ctrl instanceof ComboCtrl) {
                        // The control is registered in controls so that ctrl() and the
                        // double-click lookup can find it.
                        if (controls == null)
                            controls = new ArrayList<>();
                        AttrControl ac = new AttrControl(ctrl);
                        controls.add(ac);
                        ComboCtrl cb = (ComboCtrl) ctrl;
                        // The stored value is added as a single item so the combo can show it
                        // before the full list is loaded.
                        if (startID != -1)
                            cb.withValueAdd(startID, startCaption);
                        if (!changable)
                            setReadOnly(true);

                        initCondListener(ac);
                        // On a change the listener clears the items and loads link candidates for
                        // this attribute, node and card map, dropping null entries. It then
                        // reselects ival and removes itself. While the combo is read-only it
                        // returns at once and stays registered.
                        focuser = cb.changerRegNoDel(ival -> {
                            if (cb.isReadOnly()) return;

                            cb.clear();

                            STQuery query = STQuery.of(attr(), node()).withCard(cardMap());
                            List<Node> lstRes = FDL.mine().comboLinks(query);
                            // A failure while building the items is only logged, and ival is still
                            // selected afterwards.
                            try {
                                cb.withItemsL(StreamDM.streamDM(lstRes).filterList(Objects::nonNull), ai -> ai.id, ai -> ai.label);
                            } catch (Exception ex) {
                                DMUtils.toLog("SimpleRef.show", ex);
                            }

                            cb.withValue(ival);
                            removeFocuser();
                        });

                        // Every value change copies dependent attribute values from the new link
                        // and, if there is a child panel, shows the child card for it.
                        cb.withChangerL(iVal -> {
                            setChildAttrs(iVal);

                            if (DMUtils.isNotEmpty(childPanel))
                                showChildCard(iVal);
                        });
                    }
                }
            }
        } catch (Exception ex) {
            DMUtils.toLog("SimpleRef.show 2", ex, attr());
        }
    }

    /**
     * Shows the child card for the stored id, not the combo's current value.
     */
    public void checkChildCard() {
        if (DMUtils.isNotEmpty(childPanel))
            showChildCard(startID);
    }

    /**
     * Returns the control only when the current key differs from startID; with no control it
     * reports no change.
     */
    @Override
    public AttrControl changedCtrl() {
        if (ctrl() == null)
            return null;

        long iVal = linkValue();
        return iVal != startID ? ctrl() : null;
    }

    /**
     * A value is written only when it differs from startID, and -1 is stored as null to clear the
     * link. Only on a database save does startID take the new value; otherwise a later save still
     * sees the difference and writes it again.
     */
    @Override
    public void save(Map<Integer, Object> saveData, boolean dbSave) {
        if (ctrl() == null)
            return;

        long iVal = linkValue();
        if (iVal != startID)
            saveData.put(attr(), iVal != -1 ? iVal : null);

        if (dbSave)
            startID = iVal;
    }

    /**
     * Expects the registered control to be a combo; gives -1 when there is no control.
     */
    public long linkValue() {
        return ctrl() == null ? -1 : ctrl().combo().valueKeyL();
    }

    public void setScriptTag(Object scriptTag) {
        this.scriptTag = scriptTag;
    }

    /**
     * A modal card handles the child values itself. Otherwise the type is taken from the node, or
     * from the card when node() is -1, and childAttrVals maps attribute ids to values for the
     * chosen link. Reference attributes get the node and its label through setModalValue without
     * moving their startID, so the change still shows up on save; other attributes get setValue.
     */
    private void setChildAttrs(long link) {
        if (card.isModal())
            card.setModalChildAttrs(link, attr(), scriptTag);
        else {
            int type = node() != -1 ? FDL.node().type(node()) : card.type();

            Map<Integer, Object> mpChildAttrs = FDL.node().childAttrVals(Attr.ofType(attr(), type), link);
            if (!DMUtils.isEmpty(mpChildAttrs))
                mpChildAttrs.forEach((key, value) -> {
                    AttrBase aat = card.attr(key);
                    if (aat != null)
                        if (aat instanceof SimpleRef)
                            {long lnode = value == null ? -1 : (Long) value;
                            String label = lnode != -1 ? FDL.node().label(lnode) : "";

                            ((SimpleRef) aat).setModalValue(lnode, label, false);}
                    else
                            aat.setValue(value);
                });
        }
    }

    @Override
    public void collect (Map < Object, Object > collectData) {
        collectData.put(attr(), linkValue());
    }

    /**
     * Null when there is no card; the queries receive it as it is.
     */
    private Map<Integer, Object> cardMap() {
        return card != null ? card.cardMap() : null;
    }

    /**
     * Also moves startID to the node, so the value counts as unchanged until it is edited.
     */
    public void setModalValue(long node, String label) {
        setModalValue(node, label, true);
    }

    private void setModalValue(long node, String label, boolean changeStart) {
        if (ctrl() != null) {
            ComboCtrl cb = ctrl().combo();
            if (changeStart) startID = node;

            boolean breadonly = cb.isReadOnly();
            if (breadonly)
                cb.setReadOnly(false);

            cb.withValueAdd(node, label);

            if (breadonly)
                cb.setReadOnly(true);
        }

    }

    /**
     * Callback from NodeSelector. A picked node whose type is not among the types of the first
     * initial condition is rejected with an error, and -1 skips the check. This assumes
     * tableCondsInit returns at least one condition.
     */
    private void setStartNode(long startId) {
        List<STCond> conds = FDL.conf().tableCondsInit(attr());
        if (startId != -1) {
            int startType = FDL.node().type(startId);

            if (StreamDM.streamDM(conds.get(0).types).noneMatch(it -> it == startType)) {
                FDL.error(Locale.OF().linkWrongType);
                return;
            }
        }
        if (ctrl() != null)
            ctrl().combo().withValueAdd(startId, label(startId));
    }
}
