/*
 * Holds the attribute wrappers of one loaded card and binds them to form controls by control id.
 * init creates one wrapper per attribute description. attrSet is then called for each control
 * while the form is read, and it may replace a control where an attribute needs a grid, QR or chip
 * control. postRead loads tables and checks references once the controls exist. clear must run
 * before a new init.
 */
package welvilio.card;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.CardAttr;
import datamaster.uiflow.actions.CardCtrls;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutChip;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.QRCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.utils.StreamDM;

import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrChart;
import welvilio.attrs.AttrCommand;
import welvilio.attrs.AttrImage;
import welvilio.attrs.AttrMap;
import welvilio.attrs.AttrSearchTable;
import welvilio.attrs.AttrTable;
import welvilio.attrs.MultiRef;
import welvilio.attrs.SimpleRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardAttrs {

    /**
     * Wrappers in the order init created them; saving, lookups by attribute id and change lists
     * follow this order.
     */
    private final List<AttrBase> attrs = new ArrayList<>();
    /**
     * Maps a control sid to its wrapper; one wrapper may own several sids, and a later wrapper
     * with the same sid replaces the earlier entry.
     */
    private final Map<String, AttrBase> mpSidAttrs = new HashMap<>();

    public AttrBase attrCtrl(String name) {
        return mpSidAttrs.getOrDefault(name, null);
    }

    public void clear() {
        attrs.clear();
        mpSidAttrs.clear();
    }

    void add(AttrBase attr, List<String> sids) {
        attrs.add(attr);
        StreamDM.streamDM(sids).forEach(sid -> mpSidAttrs.put(sid, attr));
    }

    private boolean panelAttrCtrl(String sid) {
        // True only for sids bound to a map or chart wrapper; used as the predicate when searching
        // panels for tables.
        return mpSidAttrs.containsKey(sid) && (mpSidAttrs.get(sid) instanceof AttrMap || mpSidAttrs.get(sid) instanceof AttrChart);
    }

    private void loadPanelTables(Component panel) {
        List<String> tableList = FormBuilder.findTables(panel, this::panelAttrCtrl);
        // Loading is queued through UI.access, and the intersection cast makes the lambda
        // serializable; only sids still bound when it runs are loaded.
        UI.getCurrent().access((Command & Serializable) () -> StreamDM.streamDM(tableList).withAll(mpSidAttrs::containsKey, sgrid -> mpSidAttrs.get(sgrid).load()));
    }

    private void postLoad(CardCtrls.ConsumerData cd) {
        // Mode 1 loads every table found inside a panel; mode 2 loads the wrapper of one sid.
        if(cd.mode == 1) {
            loadPanelTables(cd.ctrl);
        } else if(cd.mode == 2) {
            if(mpSidAttrs.containsKey(cd.sid)) {
                mpSidAttrs.get(cd.sid).load();
            }
        } else if(cd.mode == 3) {
            // Mode 3: a map or chart is loaded only when btab is false. Otherwise, if key is
            // bound, only the first found table whose sid equals key is loaded.
            if(panelAttrCtrl(cd.sid)) {
                if(!cd.btab)
                    if(mpSidAttrs.containsKey(cd.sid)) {
                        mpSidAttrs.get(cd.sid).load();
                    }
            } else if(mpSidAttrs.containsKey(cd.key)) {
                List<String> tableList = FormBuilder.findTables(cd.ctrl, this::panelAttrCtrl);
                StreamDM.streamDM(tableList).withFirst(cd.key::equals,sgrid -> mpSidAttrs.get(sgrid).load());
            }
        } else if(cd.mode == 4) {
            // Mode 4 runs file command 3 for an attribute marked autoclick, then clears the mark
            // so later loads do not repeat it.
            if(mpSidAttrs.containsKey(cd.sid) && "autoclick".equals(mpSidAttrs.get(cd.sid).dataCtrl) ) {
                mpSidAttrs.get(cd.sid).fileBtnCommand(3);
                mpSidAttrs.get(cd.sid).dataCtrl = "";
            }
        }
    }

    private void postLoadSimpleRef() {
        // After all tables are loaded, each single reference checks its child card.
        StreamDM.streamDM(attrs).filter(ai -> ai instanceof SimpleRef).map(ai -> (SimpleRef)ai).forEach(SimpleRef::checkChildCard);
    }

    public void presave(Map<Integer, Object>  mpCard, boolean canEdit){
        // With edit rights every wrapper saves; without them, only wrappers still changable, so
        // those locked by attrSet mode 1 are skipped.
        if(canEdit) {
            attrs.forEach(ai -> ai.save(mpCard, true));
        } else {
            StreamDM.streamDM(attrs).withAll(ai -> ai.changable, ai -> ai.save(mpCard, true));
        }
    }

    boolean hasPie() {
        return StreamDM.streamDM(attrs).anyMatch(ab -> ab instanceof AttrChart && ((AttrChart)ab).hasPie());
    }

    List<Integer> changedAttrs() {
        return StreamDM.streamDM(attrs).filter(ai -> ai.changedCtrl() != null).mapList(AttrBase::attr);
    }

    AttrBase parentAttrForChild(Component ctrl) {
        // Matches by identity: returns the first wrapper owning a child panel whose divPanel is
        // that very component.
        return StreamDM.streamDM(attrs).filterFirst(ai -> StreamDM.streamDM(ai.childPanel).anyMatch(chp -> chp.divPanel == ctrl));
    }

    public Map<Integer, Object>  cardMap() {
        Map<Integer, Object>  dctNew = new HashMap<>();
        // Unlike presave, this passes false to save and always includes every wrapper.
        attrs.forEach(ai -> ai.save(dctNew, false));
        return dctNew;
    }

    public Map<Object, Object>  scriptVals() {
        Map<Object, Object> dctNew = new HashMap<>();
        attrs.forEach(ai -> ai.collect(dctNew));
        return dctNew;
    }

    public AttrBase attr(int attr) {
        return StreamDM.streamDM(attrs).filterFirst(ai -> ai.attr() == attr);
    }

    public void showCalcAttrs(Map<Integer, Object> calcData) {
        // Only wrappers whose id is a key get a value, so a key mapped to null still sets null.
        StreamDM.streamDM(attrs).withAll(ai -> calcData.containsKey(ai.attr()), ai -> ai.setValue(calcData.get(ai.attr())));
    }

    public void attrSet(FormBuilder.CtrlData ctrlData) {
        String sid = ctrlData.sid;
        // Mode 1 locks the bound wrapper against saving without rights. Mode 2 only reports
        // whether plain text may be set, which is false for a single reference. Neither mode binds
        // the control.
        if(ctrlData.setMode == 1) {
            if(mpSidAttrs.containsKey(sid))
                mpSidAttrs.get(sid).setChangable(false);
            return;
        } else if(ctrlData.setMode == 2) {
            ctrlData.isSetText = !mpSidAttrs.containsKey(sid) || !(mpSidAttrs.get(sid) instanceof SimpleRef);
            return;
        }

        int ida = -1;
        AttrBase ai = attrCtrl(sid);
        if(ai != null) {
            ai.mask = ctrlData.mask;
            ida = ai.attr();
            // Search tables need a grid. A span only shows the values, a tree or grouped table
            // gets a new TreeGridFlow, and any other non-grid control is replaced by a GridFlow.
            // The id is set again so the new component keeps the sid.
            if (ai instanceof AttrSearchTable) {
                AttrSearchTable ast = (AttrSearchTable) ai;
                if (ctrlData.ctrl instanceof SpanCtrl) {
                    ast.show(ctrlData.ctrl, null);
                } else {
                    if(ast.tableParams.isTree || ast.tableParams.grouper != null) {
                        ctrlData.ctrl = new TreeGridFlow();
                    } else if (!(ctrlData.ctrl instanceof GridFlow)) {
                        ctrlData.ctrl = new GridFlow();
                    }
                    ctrlData.ctrl.setId(sid);
                    // With a filter, the grid is wrapped in a vertical layout with filter
                    // controls; oldTable keeps the grid, while ctrl becomes the wrapper placed in
                    // the form.
                    if (ast.tableParams.hasFilter) {
                        LayoutVG vcontrol = LayoutVG.ver();
                        ast.initFilterControls(vcontrol, ctrlData.ctrl, ctrlData.className, ctrlData.sstyle);
                        ast.show(ctrlData.ctrl, null);
                        ctrlData.oldTable = ctrlData.ctrl;
                        ctrlData.ctrl = vcontrol.ctrl();
                    } else {
                        ast.show(ctrlData.ctrl, null);
                    }
                }
            } else {
                // Commands, single references and attribute -100 have checkLinkCtrl called on
                // their control data.
                if(ai instanceof AttrCommand || ai instanceof SimpleRef || ai.attr() == -100) {
                    ctrlData.checkLinkCtrl();
                }
                if(ai.isQR(ctrlData.ctrl)) {
                    ctrlData.ctrl = new QRCtrl();
                    ctrlData.ctrl.setId(sid);
                }
                if (ai.isChipCombo(ctrlData.ctrl)) {
                    ctrlData.ctrl = new LayoutChip();
                    ctrlData.ctrl.setId(sid);
                }
                // A span's text is emptied before show fills it.
                if (ctrlData.ctrl instanceof SpanCtrl) {
                    ((SpanCtrl)ctrlData.ctrl).setText("");
                }
                ai.show(ctrlData.ctrl, null);
                if (ai instanceof SimpleRef) {
                    ((SimpleRef) ai).setClickListener(ctrlData.ctrl);
                }
            }
        }
        // Reports whether the sid was bound to a wrapper.
        ctrlData.isAttr = (ida != -1);
    }

    public void postRead(CardCtrls cardCtrls, CardCtrls.TabPagesSaver pagesSaver) {
        // The tab selector is installed before tables load, so tabs opened later load their own
        // panel tables; single references are checked last.
        cardCtrls.setTabsSelector(this::loadPanelTables, pagesSaver);
        cardCtrls.loadTables(this::postLoad);
        postLoadSimpleRef();
    }

    public void init(List<CardAttr> cardAttrs, ICard iCard) {
        StreamDM.streamDM(cardAttrs).forEach(cai -> {
            AttrBase ai;
            // attribute class is chosen by attribute type, special attributes by id
            if(cai.atp == 18) {
                ai = new AttrCommand(iCard, cai);
            } else if (cai.atp == 16) {
                ai = new AttrImage(iCard, cai);
            } else if(cai.atp == 8) {
                ai = new SimpleRef(iCard, cai);
            } else if(cai.atp == 9) {
                ai = new MultiRef(iCard, cai);
            } else if(cai.atp == 7) {
                ai = new AttrTable(iCard, cai);
            } else if (cai.atp == 17) {
                ai = new AttrSearchTable(iCard, cai);
            } else if (cai.id == -98) {
                ai = new AttrMap(iCard, cai);
            } else if (cai.id == -97) {
                ai = new AttrChart(iCard, cai);
            } else {
                ai = new AttrBase(iCard, cai);
            }

            // Every sid listed in the description is bound to the new wrapper.
            add(ai, cai.controls);
        });
    }

}
