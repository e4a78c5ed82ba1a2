/*
 * Wraps one control of a modal card form, pairing the script's control description with its UI
 * control and the attribute object built for it. The form first calls initAttr or addAttrControl
 * to bind attributes, then initCtrl to set start values, then initConds, all over the same set of
 * ModalCtrl instances. initCtrl also links child controls to parent controls and wires mail and
 * value-picker buttons. Later, updateVisible and updateEnabled re-evaluate the conditions, while
 * collectValue, collectValueCard and emptyRequire read the entered values back.
 */
package welvilio.card;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.shared.Registration;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrImage;
import welvilio.attrs.AttrSearchTable;
import welvilio.attrs.AttrTable;
import welvilio.attrs.MultiRef;
import welvilio.attrs.SimpleRef;
import welvilio.common.StringSelector;
import welvilio.common.UserSelector;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

class ModalCtrl {
    private final Script.Result.Control scriptCtrl;
    private final AttrControl attrCtrl;
    Integer attrId = null;
    AttrBase attr;
    private Set<ModalCtrl> childAttrs;
    private Registration changedRegListener = null;

    /**
     * Controls whose atp is in this set and whose attr is positive count as structure attributes;
     * isStructAttr and isNotStructCtrl split the controls on this test.
     */
    private final static Set<Integer> structTypes = Set.of(8, 17, 7, 9, 16, 18);

    ModalCtrl(Script.Result.Control scriptCtrl, AttrControl attrCtrl) {
        this.scriptCtrl = scriptCtrl;
        this.attrCtrl = attrCtrl;
    }

    String name() {
        // An empty name stands for a missing UI control, so callers never receive null.
        return attrCtrl == null ? "" : attrCtrl.name();
    }

    Component ctrl() {
        return attrCtrl == null ? null : attrCtrl.control();
    }

    boolean isStructAttr() {
        // All four conditions must hold: a script description, a positive attr, an atp in
        // structTypes and a UI control.
        return scriptCtrl != null && scriptCtrl.attr > 0 && structTypes.contains(scriptCtrl.atp) && attrCtrl != null;
    }

    private boolean isNotStructCtrl() {
        // Unlike isStructAttr, this also requires attrCtrl.hasCtrl(), so a placeholder without a
        // real component is never initialized by initCtrl.
        return scriptCtrl != null && (!(scriptCtrl.attr > 0 && structTypes.contains((int) scriptCtrl.atp)))
                && attrCtrl != null && attrCtrl.hasCtrl();
    }

    void initAttr(ICard iCard) {
        // attrCtrl must be non-null here. The attribute object becomes the owner of the value, and
        // attrId is taken from it rather than from the script.
        attr = AttrBase.modalAttr(iCard, scriptCtrl, attrCtrl.control());
        attrId = attr.attr();
    }

    void addAttrControl(ModalCtrl child) {
        if (attr != null) {
            // The child control shows the parent's value, and it shares the same attr and attrId,
            // so reading either control returns the same attribute data.
            attr.showModalValue(child.attrCtrl.control());
        }
        child.attr = attr;
        child.attrId = attrId;
    }

    boolean checkExists(ModalCtrl af) {
        // True when another control is already bound to an attribute whose id equals this script's
        // attr; the caller can then share that control's attr instead of creating a new one.
        return af != this && af.attrId != null && af.attr != null && scriptCtrl != null && af.attrId.equals(scriptCtrl.attr);
    }

    void setCtrlValue(String val) {
        if (attrCtrl != null) {
            attrCtrl.setTextVal(val);
        }
    }

    void initCtrl(Set<ModalCtrl> modalCtrls) {
        // Structure controls and controls without a real component skip start values and child
        // linking, but they still reach the button wiring below.
        if (isNotStructCtrl()) {
            if (attrCtrl.isCombo()) {
                attrCtrl.initCombo(scriptCtrl.attr, scriptCtrl.atp, scriptCtrl.startValue);
            } else {
                // When atp equals 3, the radio items come from the admin dictionary strings for
                // the attr; an empty dictionary leaves the items as they are.
                if (attrCtrl.isRadioGroup() && (scriptCtrl.atp == 3)) {
                    var dictValues = FDL.admin().dictStrs(scriptCtrl.attr);
                    if (DMUtils.isNotEmpty(dictValues)) {
                        attrCtrl.radioGroup().setStringItems(dictValues);
                    }
                }
                if (DMUtils.isNotEmpty(scriptCtrl.startValue)) {
                    try {
                        // The start values "MAIL" and "FILE" are markers, not values. "MAIL" on a
                        // link or button opens the user selector on click, "FILE" turns a link
                        // into an upload, and any other text is set as the value.
                        if ((attrCtrl.isLink() || attrCtrl.isButton()) && "MAIL".equals(scriptCtrl.startValue)) {
                            if (attrCtrl.isLink()) {
                                attrCtrl.link().addClickListener(e -> mailClick(modalCtrls));
                            } else {
                                ((BtnCtrl) attrCtrl.control()).withClick(() -> mailClick(modalCtrls));
                            }
                        } else if (attrCtrl.isLink() && "FILE".equals(scriptCtrl.startValue)) {
                            attrCtrl.link().asUpload();
                        } else {
                            if (attrCtrl.isCKEditor()) {
                                // The editor path blocks the calling thread for one second. Any
                                // exception here, including an interruption, is swallowed, so a
                                // failed start value leaves the control at its default.
                                Thread.sleep(1000);
                            }
                            attrCtrl.setValue(scriptCtrl.startValue);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Both -1 and 0 mean there is no child attribute.
            if (scriptCtrl.childAttr != -1 && scriptCtrl.childAttr != 0) {
                // привязка к контролу родительского атрибута
                var fcParent = StreamDM.streamDM(modalCtrls).filterFirst(fc -> fc.attrId != null && fc.attrId == scriptCtrl.childParent);
                var idTypeLink = fcParent != null ? FDL.node().type(fcParent.scriptCtrl.node) : -1;
                var aiOpt = FDL.conf().childExtraParams(Attr.ofType(scriptCtrl.childAttr, idTypeLink));
                // The control is read-only unless the child's extra params allow inheritance;
                // childAttrEdit then overrides this and always makes the control editable.
                attrCtrl.setReadOnly(aiOpt == null || !aiOpt.isInherit);
                if (scriptCtrl.childAttrEdit) {
                    attrCtrl.setReadOnly(false);
                }
                if (fcParent != null) {
                    fcParent.addChildAttr(this);
                }
                // attrId takes the child attribute first, and a positive script attr replaces it
                // on the next step.
                attrId = scriptCtrl.childAttr;
            }
            if (scriptCtrl.attr > 0) {
                attrId = scriptCtrl.attr;
            }
        }

        var sid = FormBuilder.ctrlId(ctrl());
        // A button with no script description and an id ending in "=bc" is a picker for the
        // control named by the rest of the id. For example, "city=bc" targets the control named
        // "city", which must have a positive attr.
        if ((scriptCtrl == null) && (sid.endsWith("=bc") && (ctrl() instanceof BtnCtrl))) {
            var originName = sid.substring(0, sid.length() - 3);
            StreamDM.streamDM(modalCtrls).withFirst(fc -> ((ModalCtrl) fc).scriptCtrl != null
                    && ((ModalCtrl) fc).scriptCtrl.attr > 0 && ((ModalCtrl) fc).scriptCtrl.name.equals(originName), fc -> {
                BtnCtrl btn = (BtnCtrl) ctrl();
                // The button disables itself on click and is re-enabled at the end of the listener
                // even when no values are found, so repeated clicks cannot open several selectors.
                btn.setDisableOnClick(true);
                btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    // All stored values of that attribute are offered, and the chosen string is
                    // written into the target control.
                    List<String> values = FDL.node().attrValues(Attr.of(fc.scriptCtrl.attr));
                    if (DMUtils.isNotEmpty(values)) {
                        StringSelector.show(values, fc::setCtrlValue);
                    }
                    e.getSource().setEnabled(true);
                });
            });
        }
    }

    void initConds(Function<List<Cond>, Boolean> calcCond) {
        if (attrCtrl != null && scriptCtrl != null && (!DMUtils.isEmpty(scriptCtrl.visConds))) {
            // Visibility is set once from the condition result; updateVisible repeats this later.
            attrCtrl.setVisible(calcCond.apply(scriptCtrl.visConds));
        }
        if (scriptCtrl != null && (!DMUtils.isEmpty(scriptCtrl.enConds))) {
            var bres = calcCond.apply(scriptCtrl.enConds);
            // A failed enable condition locks the value through the attr type: MultiRef gets its
            // flag, tables and images become unchangeable, and SimpleRef becomes read-only. Other
            // attr types stay enabled. When the condition passes, or no attr exists, the UI
            // control is enabled or disabled directly.
            if (!bres && attr != null) {
                if (attr instanceof MultiRef) {
                    ((MultiRef) attr).bReadOnly = true;
                } else if (attr instanceof AttrSearchTable || attr instanceof AttrTable || attr instanceof AttrImage) {
                    attr.setChangable(false);
                } else if (attr instanceof SimpleRef) {
                    attr.setReadOnly(true);
                }
            } else {
                if (attrCtrl != null) {
                    attrCtrl.setEnabled(bres);
                }
            }
        }
    }

    private void addChildAttr(ModalCtrl child) {
        // The set is created lazily, so controls without children keep null and childIDs returns
        // null for them.
        if (childAttrs == null) {
            childAttrs = new HashSet<>();
        }
        childAttrs.add(child);
    }

    Set<ModalCtrl> childIDs(Object tag) {
        if (childAttrs != null) {
            // A null tag returns the live set itself. Otherwise a new set holds the children whose
            // script tag equals tag.toString(); children without a script description would fail
            // this comparison.
            return tag == null ? childAttrs : StreamDM.streamDM(childAttrs).filterSet(ca -> ((ModalCtrl) ca).scriptCtrl.tag.equals(tag.toString()));
        }
        return null;
    }

    Object ctrlVal() {
        // Attribute types are checked before the plain control, so reference, table and image
        // attributes report their own value, not the text shown in the control.
        if (attr instanceof AttrSearchTable) {
            return ((AttrSearchTable) attr).stringValue();
        } else if (attr instanceof MultiRef) {
            return ((MultiRef) attr).nodes();
        } else if (attr instanceof SimpleRef) {
            return DMUtils.assertNull(((SimpleRef) attr).linkValue());
        } else if (attr instanceof AttrImage) {
            return ((AttrImage) attr).modalValue();
        } else if (attrCtrl != null) {
            Object oVal = attrCtrl.value(0);
            if (attrCtrl.isLink()) {
                // Links return their raw value, without any date or boolean conversion.
                return oVal;
            }
            if (oVal instanceof LocalDateTime) {
                return DMUtils.strDate(oVal, "HH:mm");
            } else if (oVal instanceof Boolean) {
                // For example, true becomes "1" and false becomes an empty string, which
                // emptyRequire then treats as empty.
                return (Boolean) oVal ? "1" : "";
            } else if (oVal instanceof byte[]) {
                // Byte content is zipped and returned as "Base64" followed by the encoded data. If
                // zipping yields nothing, the bytes fall through to strDate.
                var bnew = IOWorker.zip((byte[]) oVal);
                if (!DMUtils.isEmpty(bnew)) {
                    return "Base64" + DMUtils.toBase64(bnew);
                }
            }
            // Every remaining value, including strings and dates, goes through strDate with a
            // day-month-year pattern.
            return DMUtils.strDate(oVal, "dd.MM.yyyy");
        }
        return null;
    }

    void collectValueCard(Map<Integer, Object> values) {
        if (attr instanceof SimpleRef) {
            // SimpleRef always writes its link value, even when it is null; the other controls
            // write only non-null values.
            values.put(attrId, ((SimpleRef) attr).linkValue());
        } else if (attrCtrl != null && attrCtrl.hasCtrl() && !(attrCtrl.control() instanceof DivCtrl)) {
            Object oVal = attrCtrl.value(0);
            if (oVal != null) {
                values.put(attrId, oVal);
            }
        }
    }

    void collectValue(Map<String, Object> values) {
        // Only controls described by the script have a name to key the value by; all others
        // contribute nothing.
        if (scriptCtrl == null) {
            return;
        }
        if (attr instanceof AttrTable) {
            var tableValue = ((AttrTable) attr).modalValue();
            // An empty table is left out, so the key is absent rather than mapped to an empty
            // value.
            if (DMUtils.isNotEmpty(tableValue)) {
                values.put(scriptCtrl.name, tableValue);
            }
        } else {
            var sVal = ctrlVal();
            if (sVal != null) {
                values.put(scriptCtrl.name, sVal);
            }
        }
    }

    void updateVisible(List<DivCtrl> parents, Function<List<Cond>, Boolean> calcCond) {
        if (attrCtrl != null && scriptCtrl != null && (!DMUtils.isEmpty(scriptCtrl.visConds))) {
            var bres = calcCond.apply(scriptCtrl.visConds);
            // Before visibility changes, each full-width control's DivCtrl parent is added once to
            // parents, so the caller receives every container whose layout depends on that
            // control.
            if (attrCtrl.hasCtrl() && (attrCtrl.control() instanceof HasSize)) {
                Component pCom = attrCtrl.control();
                String sWidth = ((HasSize) pCom).getWidth();
                Component parent = pCom.getParent().orElse(null);
                if ("100%".equals(sWidth) && parent instanceof DivCtrl && !parents.contains(parent)) {
                    parents.add((DivCtrl) parent);
                }
            }
            attrCtrl.setVisible(bres);
        }
    }

    void updateEnabled(Function<List<Cond>, Boolean> calcCond) {
        if (attrCtrl != null && scriptCtrl != null && (!DMUtils.isEmpty(scriptCtrl.enConds))) {
            attrCtrl.setEnabled(calcCond.apply(scriptCtrl.enConds));
        }
    }

    void addChangeListener(HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<?,?>> listener) {
        Component control = attrCtrl.control();
        if (control instanceof AbstractField) {
            // The previous registration is removed first, so repeated calls keep exactly one
            // listener from this method. Components that are not AbstractField get no listener.
            if (changedRegListener != null) {
                changedRegListener.remove();
            }
            changedRegListener = ((AbstractField<?, ?>) control).addValueChangeListener(listener);
        }
    }

    boolean emptyRequire() {
        // Buttons never count as missing a required value.
        if (attrCtrl != null && attrCtrl.isButton()) {
            return false;
        }
        if (attrCtrl != null && (scriptCtrl != null && (scriptCtrl.required))) {
            boolean res = DMUtils.emptyObject(ctrlVal());
            // For SimpleRef, the string "-1" means nothing is selected, so a required reference
            // with value "-1" counts as empty.
            if (!res && attr != null && attr instanceof SimpleRef && "-1".equals(ctrlVal())) {
                res = true;
            }
            return res;
        } else {
            return false;
        }
    }

    boolean isButtonRequire() {
        // Unlike emptyRequire, this checks only the required flag, so it also reports true for
        // required buttons.
        return scriptCtrl != null && (scriptCtrl.required);
    }

    int childAttr() {
        // -1 matches the script's own "no child" value, so callers treat a missing script the same
        // way.
        return scriptCtrl != null ? scriptCtrl.childAttr : -1;
    }

    private void mailClick(Set<ModalCtrl> modalCtrls) {
        if ((attrId != null) && (attrId != -1)) {
            // The target is another control bound to the same attribute id; without one, the click
            // does nothing.
            var mcField = StreamDM.streamDM(modalCtrls).filterFirst(fc -> fc != this && fc.attrId != null && fc.attrId.intValue() == attrId.intValue());
            if (mcField != null) {
                List<User> users = FDL.admin().users(true);
                // Only users with a non-empty mail are offered; each row holds the user, name,
                // post, mail and login.
                var userData = StreamDM.streamDM(users).filter(user -> DMUtils.isNotEmpty(user.personal.mail)).
                        mapList(user -> new Object[]{user, user.name, user.personal.post, user.personal.mail, user.login});
                var oldVal = DMUtils.assertNull(mcField.ctrlVal());
                UserSelector.show(userData, oldVal, selUsers -> {
                    // The selected mails are lowercased into a set, so addresses differing only in
                    // case collapse into one. They are then joined with "; " and replace the
                    // target's text.
                    var allMails = StreamDM.streamDM(selUsers).mapSet(u -> DMUtils.lower(((User) u).personal.mail));
                    mcField.setCtrlValue(StreamDM.streamDM(allMails).join("; "));
                });
            }
        }
    }
}
