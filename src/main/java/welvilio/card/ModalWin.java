/*
 * Shows a script-driven modal dialog whose controls come from a Script.Result through FormBuilder,
 * each wrapped in a ModalCtrl. Condition lists attached to controls are evaluated against current
 * control values to toggle visibility and enablement, and they are re-evaluated whenever a
 * referenced control changes. OK and cancel buttons record the outcome and the collected values,
 * and closing the dialog by any route resumes the waiting script with them. As an ICard it
 * forwards script, command and node calls to the worker's script runner, so attribute controls can
 * treat the dialog like a card.
 */
package welvilio.card;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Script;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.CKEditorCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.DmData;
import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrSearchTable;
import welvilio.attrs.AttrTable;
import welvilio.attrs.MultiRef;
import welvilio.attrs.SimpleRef;
import welvilio.common.FileWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class ModalWin extends Dlg implements ICard {
    /**
     * Id of the modal definition; used for the title, for checkId and as the key under which
     * setScriptParams stores values.
     */
    private final int modal;
    private final ICardWorker iCardWorker;
    /**
     * Iteration order of this set is undefined, so every lookup by name or attribute returns
     * whichever match the stream meets first.
     */
    private final Set<ModalCtrl> controls = new HashSet<>();
    /**
     * One listener is shared by every control named in a condition; it recomputes visibility for
     * all controls, re-lays out the collected parents, then updates enablement.
     */
    private final HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<?, ?>> condsListener;
    /**
     * Both are set by a button click just before close and read by the close listener; closing any
     * other way resumes with false and null.
     */
    private boolean isOkRes = false;
    private Map<String, Object> closeData = null;
    /**
     * Enter registrations for OK buttons, kept so they can be removed when a CKEditor is present.
     */
    private final Map<BtnCtrl, ShortcutRegistration> enterClicks = new HashMap<>();

    public ModalWin(Script.Result scriptResult, ICardWorker iCardWorker, int attr) {
        super(" ", 200, 200, true);
        this.content.withMargin(-27, -18).withWidthFull(54).withHeightFull(22);

        this.iCardWorker = iCardWorker;
        this.modal = scriptResult.modal;
        // Passes false so that re-evaluation triggered by the listener never registers the
        // listener again; only initConds passes true.
        Function<List<Cond>, Boolean> condFun = conds -> calcCond(conds, false);
        this.condsListener = (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<?, ?>> & Serializable)
                (event) -> {
                    // updateVisible can add containers to this list; each collected container then
                    // gets its top and left positions recomputed before enablement is updated.
                    List<DivCtrl> parents = new ArrayList<>();
                    controls.forEach(fc -> fc.updateVisible(parents, condFun));
                    parents.forEach(al -> {
                        FormBuilder.setTopValues(al);
                        FormBuilder.setLeftValues(al);
                    });
                    controls.forEach(fc -> fc.updateEnabled(condFun));
                };

        // buildModal calls modalButton for each button, so enterClicks is already filled when the
        // CKEditor check below runs.
        Map<String, FormBuilder.CtrlData> bcontrols = FormBuilder.buildModal(scriptResult, this, this::modalButton); // Модальное окно строим

        Map<String, AttrControl> controls = StreamMap.streamMap(bcontrols).toMap(key -> key, AttrControl::new);
        // scriptCtrl supplies the script's definition for the control of the same name, or null
        // when the script lists none.
        controls.forEach((name, attrControl) ->
                this.controls.add(new ModalCtrl(scriptCtrl(scriptResult.controls, name), attrControl))); // Создаём ctrl с параметрами по умолчанию
        this.titleSpan.setText(FDL.conf().modal(modal).caption);

        //Инициализируем структуры и элементы управления
        StreamDM.streamDM(this.controls).withAll(ModalCtrl::isStructAttr, fc -> {
            // A structural attribute control is attached to the first control that checkExists
            // accepts; without one it initialises its own attribute with this dialog as the card.
            ModalCtrl pControl = StreamDM.streamDM(this.controls).filterFirst(fc::checkExists);
            if (pControl == null)
                fc.initAttr(this);
            else
                pControl.addAttrControl(fc);
        });

        this.controls.forEach(fc -> fc.initCtrl(this.controls));
        // Passing true makes each condition register condsListener on every control it references
        // through an angle-bracket name.
        this.controls.forEach(fc -> fc.initConds(conds -> calcCond(conds, true)));

        // Runs on every close, whether from a button or not, and hands the outcome and values back
        // to the paused script.
        addOpenedChangeListener(event -> {
                    if (!event.isOpened())
                        iCardWorker.scriptRunner().resume(scriptResult.script.withResumeModal(isOkRes, closeData), attr);
                });

        if (StreamDM.streamDM(this.controls).anyMatch(c -> c.ctrl() instanceof CKEditorCtrl))
            this.enterClicks.forEach((b, r) -> r.remove());  // Выключаем Enter, если в форме есть CKEditor

    }

    /**
     * A null button is ignored. OK buttons get Enter and cancel buttons get Escape; disabling on
     * click blocks double submission, and the button is re-enabled when required fields are
     * missing.
     */
    public void modalButton(BtnCtrl btn, boolean isOk) {
        if (btn == null) return;
        if (isOk)
            this.enterClicks.put(btn, btn.addClickShortcut(Key.ENTER));
        else
            btn.addClickShortcut(Key.ESCAPE);

        btn.setDisableOnClick(true);
        btn.addClickListener(event -> {
            String sid = FormBuilder.ctrlId(btn);
            // Cancel always closes, while OK closes only once checkNeedFields passes.
            if (!isOk || checkNeedFields(sid)) {
                this.isOkRes = isOk;
                this.closeData = isOk ? values(sid) : null;
                setDraggable(false);
                close();
            } else
                btn.setEnabled(true);
        });
    }

    public boolean checkId(int id) {
        return modal == id;
    }

    private Script.Result.Control scriptCtrl(List<Script.Result.Control> ctrls, String name) {
        return DMUtils.isEmpty(ctrls) ? null :
                StreamDM.streamDM(ctrls).filterFirst(ec -> ec.name.equals(name));
    }

    public void setScriptParams(Map<Object, Object> scriptParams) {
        // Called without a button id, so no button marker is added to the stored map.
        scriptParams.put(modal, values(""));
    }

    private ModalCtrl ctrlByAttr(int ida) {
        return StreamDM.streamDM(controls).filterFirst(fc -> (fc.attrId != null) && (fc.attrId == ida));
    }

    private ModalCtrl ctrlByName(String name) {
        return StreamDM.streamDM(controls).filterFirst(fc -> name.equals(fc.name()));
    }

    private Set<ModalCtrl> childIDs(int attr, Object tag) {
        ModalCtrl fc = ctrlByAttr(attr);
        return fc == null ? null : fc.childIDs(tag);
    }

    /**
     * Each control writes its own entries; for button id "ok" the map also gets "ok" mapped to
     * "1", so the script can tell which button closed the dialog.
     */
    private Map<String, Object> values(String btnId) {
        Map<String, Object> mp = new HashMap<>();
        controls.forEach(fc -> fc.collectValue(mp));
        if (!btnId.isEmpty())
            mp.put(btnId, "1");
        return mp;
    }


    /**
     * An operand such as "<city>" becomes the current value of the control named city, and when no
     * such control exists the literal "<city>" is kept. Text of two characters or fewer, such as
     * "<>", is always literal. A null value becomes "".
     */
    private String calcCondValue(String cond, boolean initListener) {
        String ccond = cond;
        if (ccond.length() > 2 && ccond.charAt(0) == '<' && ccond.charAt(ccond.length() - 1) == '>') {
            ccond = ccond.substring(1, ccond.length() - 1);
            ModalCtrl fc = ctrlByName(ccond);
            if (fc == null) {
                ccond = cond;
            } else {
                if (initListener)
                    fc.addChangeListener(condsListener);
                ccond = DMUtils.assertNull(fc.ctrlVal());
            }
        }
        return ccond == null ? "" : ccond;
    }

    /**
     * A null list counts as false. Each condition yields one boolean plus its isAnd flag, and
     * Cond.shrinkAndOr combines these lists in order.
     */
    private boolean calcCond(List<Cond> conds, boolean initListener) {
        if (conds == null) return false;

        List<Boolean> resPart = new ArrayList<>();
        List<Boolean> isAnd = new ArrayList<>();
        conds.forEach(ciM -> {
            boolean res = false;
            //макросы рассчитываем
            String ccond = calcCondValue(ciM.operand, initListener);
            String cval = calcCondValue(ciM.value, initListener);
            // Tests the raw operand, so "group" is matched even though the macro step above
            // already ran on it.
            if ("group".equalsIgnoreCase(ciM.operand)) {
                // For the admins group, op 0 means the client is an admin and any other op means
                // it is not; other groups clear atp on the condition object itself and delegate
                // with node -1.
                if (DmData.isAdmins(cval))
                    res = (ciM.op == 0) == FDL.client().isAdmin();
                else {
                    ciM.atp = 0;
                    res = FDL.mine().calcConds(ciM, -1L);
                }
            } else
                switch (ciM.op) {
                    // Ops -1 and 0 are string equality, 1 inequality, and 6 and 7 substring
                    // presence or absence.
                    case -1:
                    case 0:
                        res = ccond.equals(cval);
                        break;
                    case 1:
                        res = !ccond.equals(cval);
                        break;
                    case 6:
                        res = ccond.contains(cval);
                        break;
                    case 7:
                        res = !ccond.contains(cval);
                        break;
                    // Ops 2 to 5 compare as integers, so "10" op 2 "9" is true; a parse failure is
                    // logged and leaves the result false, as does any op not listed.
                    default:   //Сравниваем как числа
                        try {
                            int icond = DMUtils.parseInt(ccond);
                            int ival = DMUtils.parseInt(cval);
                            switch (ciM.op) {
                                case 2:
                                    res = icond > ival;
                                    break;
                                case 3:
                                    res = icond >= ival;
                                    break;
                                case 4:
                                    res = icond < ival;
                                    break;
                                case 5:
                                    res = icond <= ival;
                                    break;
                            }
                        } catch (Exception ex) {
                            DMUtils.toLog("ModalWin.calcCond", ex, ccond, cval);
                        }
                }
            isAnd.add(ciM.isAnd);
            resPart.add(res);
        });

        return Cond.shrinkAndOr(isAnd, resPart);
    }

    private boolean checkNeedFields(String buttonId) {
        // The button is matched by name ignoring case; a button flagged isButtonRequire closes
        // without any required-field check.
        ModalCtrl mcButton = StreamDM.streamDM(controls).filterFirst(mc -> (buttonId.equalsIgnoreCase(mc.name())));
        if (mcButton != null && mcButton.isButtonRequire())
            return true;

        // Any empty required control shows one error message and blocks closing.
        boolean hasEmpty = StreamDM.streamDM(controls).anyMatch(ModalCtrl::emptyRequire);
        if (hasEmpty)
            FDL.error(CardWorker.Locale.OF().checkRequiredFields);

        return !hasEmpty;
    }

    public void setScriptValues(Script.Result scriptResult) {
        // Processes each script control in turn; an unknown name is ignored.
        StreamDM.streamDM(scriptResult.controls).forEach(ec -> {
            // A start value of "close" in any case closes the dialog, and the return only skips
            // this entry, so later entries are still applied.
            if (ec.startValue.equalsIgnoreCase("close")) {
                close();
                return;
            }

            ModalCtrl modalCtrl = ctrlByName(ec.name);

            if (modalCtrl != null) {
                if (modalCtrl.attrId != null && modalCtrl.attrId > 0) { //Определение значения для дополнительных параметров:
                    // Looks up the first control bound to the same attribute id, which may be
                    // modalCtrl itself.
                    ModalCtrl fc = ctrlByAttr(modalCtrl.attrId);
                    if (fc != null && (fc.attr instanceof AttrSearchTable || fc.attr instanceof MultiRef)) { //AttrSearchTable или MultiRef
                        List<Long> nodes = new ArrayList<>(); //без значений
                        if (!ec.startValue.isEmpty()) { //Переходим к числовым значениям
                            // Comma-separated node ids: "12, 15,," gives [12, 15], and an empty
                            // start value gives an empty list.
                            String[] ssplit = ec.startValue.split("[,]");
                            nodes = StreamDM.streamDM(ssplit).map(String::trim).filter(DMUtils::isNotEmpty).mapList(DMUtils::parseLong);
                        }

                        if (fc.attr instanceof AttrSearchTable)
                            ((AttrSearchTable) fc.attr).setStartNodes(nodes);
                        if (fc.attr instanceof MultiRef)
                            ((MultiRef) fc.attr).setStartNodes(nodes);
                        return;
                    } else if (fc != null && fc.attr instanceof SimpleRef) {  //SimpleRef
                        // An empty start value becomes node -1, and the label is computed for that
                        // node.
                        long inode = ec.startValue.isEmpty() ? -1 : DMUtils.parseLong(ec.startValue);
                        String label = AttrBase.linkLabel(inode, fc.attr.attr());
                        ((SimpleRef) fc.attr).setModalValue(inode, label);
                        return;
                    } else if (fc != null && fc.attr instanceof AttrTable) {  //AttrTable
                        // For tables the start value is not used; the attribute only redraws into
                        // its control.
                        fc.attr.showModalValue(fc.ctrl());
                        return;
                    }
                }
                // Reached for controls without a positive attribute id and for attribute kinds not
                // handled above.
                modalCtrl.setCtrlValue(ec.startValue);
            }
        });
    }

    private boolean isVisEn(Component ctrl) {
        // Fields qualify when visible and not read-only, anchors and buttons when visible and
        // enabled; every other component never gets first focus.
        if (ctrl instanceof AbstractField)
            return ctrl.isVisible() && !((AbstractField<?, ?>) ctrl).isReadOnly();
        if (ctrl instanceof AnchorCtrl)
            return ctrl.isVisible() && ((AnchorCtrl) ctrl).isEnabled();
        if (ctrl instanceof BtnCtrl)
            return ctrl.isVisible() && ((BtnCtrl) ctrl).isEnabled();
        return false;
    }

    private int tabIndex(Component ctrl) {
        String val = Styles.attrTabindex(ctrl);
        return DMUtils.parseInt(val);
    }

    public void focusFirstElem() {
        // Picks the lowest tabindex among qualifying controls; ties fall to undefined set order,
        // and a non-Focusable winner receives no focus.
        Component firstTab = StreamDM.streamDM(controls).map(ModalCtrl::ctrl).filter(Objects::nonNull).filter(this::isVisEn).
                min(Comparator.comparingInt(this::tabIndex)).orElse(null);
        if (firstTab instanceof Focusable)
            ((Focusable<?>) firstTab).focus();
    }

    @Override
    public Form form() {
        // Builds the form for this card's type and the current role, with -1 as the third
        // argument.
        return Form.of(type(), FDL.roleID(), -1);
    }

    @Override
    public void goNode(long node) {
        DmData.data().goNode(node);
    }

    @Override
    public AttrBase attr(int attr) {
        ModalCtrl fc = ctrlByAttr(attr);
        return fc == null ? null : fc.attr;
    }

    @Override
    public Component parentPanel() {
        return this.content.ctrl();
    }

    @Override
    public Map<Integer, Object> cardMap() {
        Map<Integer, Object> mp = new HashMap<>();
        // Only controls bound to a positive attribute id contribute, keyed through
        // collectValueCard.
        StreamDM.streamDM(controls).withAll(fc -> fc.attrId != null && fc.attrId > 0, fc -> fc.collectValueCard(mp));
        return mp;
    }

    @Override
    public Object ctrl(String name) {
        ModalCtrl fc = ctrlByName(name);
        return fc == null ? null : fc.ctrl();
    }

    @Override
    public void systemCommand(int command, Object tag) {
        // Node -1 is passed when the caller has no node.
        this.iCardWorker.scriptRunner().runSystemCommand(command, tag, -1);
    }

    @Override
    public void systemCommand(int command, Object tag, long node) {
        this.iCardWorker.scriptRunner().runSystemCommand(command, tag, node);
    }

    @Override
    public void runAttrScript(int eventId, int attr, long node, int type) {
        // The first argument is always an empty string here.
        this.iCardWorker.scriptRunner().runtAttrIdScript("", eventId, attr, node, type);
    }

    @Override
    public void runTypeScript(long node, int type, int mode, Map<Integer, Object> card) {
        this.iCardWorker.scriptRunner().runTypeScript(node, type, mode, card, null);
    }

    @Override
    public void runCommand(String logInfo, String command, boolean toolbar, long node) {
        this.iCardWorker.scriptRunner().run(logInfo, command, toolbar, node, null);
    }

    @Override
    public void runCommand(String logInfo, String command, boolean toolbar, long node, Object tag) {
        this.iCardWorker.scriptRunner().run(logInfo, command, toolbar, node, tag);
    }

    @Override
    public void uploadFile(FileNode fn, FileData file, boolean checkScript) {
        // checkScript is not used; the file is uploaded directly.
        FileWorker.uploadFileWithCell(fn, file);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public void setModalChildAttrs(long linkNode, int attr, Object tag) {
        Set<ModalCtrl> ctrlChildren = childIDs(attr, tag);
        // Does nothing when the attribute control is missing or has no children for this tag.
        if (DMUtils.isEmpty(ctrlChildren)) return;
        // Node -1 clears every child to an empty string.
        if (linkNode == -1) {
            ctrlChildren.forEach(cc -> cc.setCtrlValue("")); //Если linkNode нет – значениями станут пустые строки («»).
        } else {
            // Copied into a list so each child's position matches the position of its fetched
            // value.
            List<ModalCtrl> fcList = new ArrayList<>(ctrlChildren);
            List<Integer> children = StreamDM.streamDM(fcList).mapList(ModalCtrl::childAttr);
            List<String> sValues = FDL.node().attrSVals(linkNode, children);
            // Values are applied by position only when their count equals the number of children;
            // otherwise the children keep their values.
            if (!DMUtils.isEmpty(sValues) && (sValues.size() == children.size()))
                StreamDM.intRange(0, fcList.size(), i -> fcList.get(i).setCtrlValue(sValues.get(i)));
        }
    }
}
