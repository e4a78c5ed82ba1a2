package welvilio.attrs;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.value.HasValueChangeMode;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.CKEditorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.QRCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.ctrl.UrlCtrl;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;

import welvilio.card.QRRoute;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** 
 * Обвязка компонент редактирования значения аттрибута
 */
public class AttrControl {
    /**
     * May be null, which hasCtrl reports; the instanceof dispatch then matches no branch, so
     * setValue does nothing and value returns null.
     */
    private final Component ctrl;
    /**
     * Registration of the one-shot focus listener added by initCombo; it is non-null only until
     * the first focus event.
     */
    private Registration comboFocused;
    /**
     * Date-time stored by setDateTimePair; once collectedTime is true, value() returns it for a
     * time control instead of reading the field, and no code here sets the flag back to false.
     */
    private LocalDateTime ldtCollect = null;
    private boolean collectedTime = false;
    String aMask = "";  //Определенная маска для текстового поля
    /**
     * Set by setValue when a masked text value parsed as an integer or a double; textFieldVal then
     * parses the field as a number even for a non-numeric atp.
     */
    private boolean aMaskInt = false;
    private boolean aMaskDouble = false;
    
    public AttrControl(Component ocontrol) {
        ctrl = ocontrol;
        // A QR control gets a click handler that passes its value to QRRoute.setCtrl, read at
        // click time rather than at construction.
        if (ocontrol instanceof QRCtrl)
            ((QRCtrl) ocontrol).setClicker(() -> QRRoute.setCtrl(((QRCtrl) ocontrol).getValue()));
    }

    /**
     * Takes the control and its mask from the form builder data; the mask is later used as a
     * String.format pattern for numbers and as a date pattern for labels.
     */
    public AttrControl(FormBuilder.CtrlData ctrlData) {
        this(ctrlData.ctrl);
        aMask = ctrlData.mask;
    }

    public Component control() { return ctrl; }
    public boolean hasCtrl() { return ctrl != null; }
    /**
     * Returns an empty string when there is no control.
     */
    public String name() { return hasCtrl() ? FormBuilder.ctrlId(ctrl) : ""; }
    /**
     * True while the focus listener from initCombo is still registered, that is, before the combo
     * has been focused once.
     */
    boolean comboNotFocused() { return comboFocused != null; }

    /**
     * Only AbstractField, UrlCtrl and AnchorCtrl react; an anchor is disabled instead, and any
     * other control is left unchanged.
     */
    public void setReadOnly(boolean val) { 
        if (ctrl instanceof AbstractField)
            ((AbstractField)ctrl).setReadOnly(val);
        else if ((Object)ctrl instanceof UrlCtrl) 
            ((UrlCtrl)(Object)ctrl).setReadOnly(val);
        else if (ctrl instanceof AnchorCtrl) 
            ((AnchorCtrl)ctrl).setEnabled(!val);
    }
    
    /**
     * Reports false for every control that is not an AbstractField, even when setReadOnly changed
     * its state.
     */
    public boolean isReadOnly() {
        return (ctrl instanceof AbstractField) && ((AbstractField)ctrl).isReadOnly();
    }
    
    public void setVisible(boolean val) {
        if (ctrl != null) ctrl.setVisible(val);
    }

    /**
     * Value fields are made read-only rather than disabled; other HasEnabled components are
     * enabled or disabled.
     */
    public void setEnabled(boolean val) {
        if (ctrl != null) {
            if (ctrl instanceof AbstractField)
                ((AbstractField) ctrl).setReadOnly(!val);
            else if (ctrl instanceof HasEnabled)
                ((HasEnabled) ctrl).setEnabled(val);
        }
    }

    ImageCtrl image() { return (ImageCtrl) ctrl; }
    
    private boolean isTextField() { return ctrl instanceof EditCtrl; }
    private EditCtrl textField() { return (EditCtrl) ctrl; }
    private boolean isTextArea() { return ctrl instanceof MemoCtrl; }
    private MemoCtrl textArea() { return (MemoCtrl) ctrl; }
    private boolean isPwdField() { return (ctrl instanceof PasswordField); }
    private PasswordField pwdField() { return (PasswordField) ctrl; }
    private boolean isCheckBox() { return ctrl instanceof CheckCtrl; }
    private CheckCtrl checkBox() { return (CheckCtrl) ctrl; }
    boolean isDateField() { return ctrl instanceof DateCtrl; }
    DateCtrl dateField() { return (DateCtrl) ctrl; }
    boolean isInlineDateTimeField()  { return ctrl instanceof TimeCtrl; }
    TimeCtrl inlineDateTimeField()  { return (TimeCtrl) ctrl; }
    private boolean isLabel() { return ctrl instanceof SpanCtrl; }
    private SpanCtrl label() { return (SpanCtrl) ctrl; }
    public boolean isCombo() { return ctrl instanceof ComboCtrl; }
    public ComboCtrl combo() { return (ComboCtrl) ctrl; }
    public boolean isRadioGroup() { return ctrl instanceof RadioCtrl; }
    public RadioCtrl radioGroup() { return (RadioCtrl) ctrl; }
    public boolean isCKEditor() { return (Object)ctrl instanceof CKEditorCtrl; }
    private CKEditorCtrl ckEditor() { return (CKEditorCtrl)(Object) ctrl; }
    public boolean isLink() { return (Object)ctrl instanceof UrlCtrl; }
    public UrlCtrl link() { return (UrlCtrl)(Object) ctrl; }
    private boolean isAnchor() { return ctrl instanceof AnchorCtrl; }
    private AnchorCtrl anchor() { return (AnchorCtrl) ctrl; }
    private boolean isQR() { return (ctrl instanceof QRCtrl); }
    private QRCtrl qr() { return (QRCtrl) ctrl; }
    
    public DivCtrl divCtrl() { return (DivCtrl) ctrl; }
    public boolean isTable() { return ctrl instanceof GridFlow; }
    @SuppressWarnings("unchecked")
    public <T> GridFlow<T> table() { return (GridFlow<T>) ctrl; }
    public boolean isTreeTable() { return ctrl instanceof TreeGridFlow; }
    @SuppressWarnings("unchecked")
    public <T> TreeGridFlow<T> treeTable() { return (TreeGridFlow<T>) ctrl; }
    public boolean isButton() { return ctrl instanceof BtnCtrl; }
    
    /**
     * For a text field the listener writes the event value back into the field and then passes it
     * on; other controls go through addChangeListener.
     */
    void addCalcListener(Consumer<Object> change) {
        if (isTextField()) {
            textField().addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
                textField().setValue((String) event.getValue());
                change.accept(event.getValue());
            });
        } else
            addChangeListener(change);
    }

    void addChangeListener(Consumer<Object> change) {
        // EAGER mode makes controls that support it fire on each keystroke rather than on blur, so
        // dependent values update while the user types.
        if (ctrl instanceof HasValueChangeMode) 
            ((HasValueChangeMode)ctrl).setValueChangeMode(ValueChangeMode.EAGER);
        // Only HasValue controls get a listener; for any other component change is never called.
        if (ctrl instanceof HasValue)
            ((HasValue)ctrl).addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> change.accept(e.getValue()));
    }
    
    /**
     * Labels render Double and Integer through the mask, and other values as dates with aMask or
     * "dd.MM.yyyy". If that gives an empty string, or the control is not a label, toStringDate is
     * used instead.
     */
    private String labelDateFormat(Object dVal) {
        if (!isLabel()) return toStringDate(dVal);
        if (dVal instanceof Double) return dblFormat(dVal);
        if (dVal instanceof Integer) return intFormat(dVal);
        String str = DMUtils.strDate(dVal, DMUtils.isEmpty(aMask) ? "dd.MM.yyyy" : aMask);
        return (DMUtils.isEmpty(str)) ? toStringDate(dVal) : str;
    }

    /**
     * Lets a value be written into a read-only HasValue control: read-only is lifted for the write
     * and then restored, so the field stays editable only if it already was.
     */
    public void setTextVal(String val) {
        if (hasCtrl()) {
            if (control() instanceof HasValue) {
                HasValue<?, ?> af = (HasValue<?, ?>)control();
                boolean rdon = af.isReadOnly();
                af.setReadOnly(false);
                setValue(val);
                if (rdon) af.setReadOnly(true);
            } else
                setValue(val);
        }
    }
    
    public void setValue(Object val) {
        // The string form from DMUtils.assertNull is what the text, link, combo and similar
        // branches write.
        String sVal = DMUtils.assertNull(val);
        if (isPwdField())
            pwdField().setValue(sVal);
        else if (isTextField()) {
            // Both flags are reset on every write, so they describe only the latest value.
            aMaskDouble = false;
            aMaskInt = false;
            if (val instanceof Double)
                textField().setValue(dblFormat(val));
            else if (val instanceof Integer) 
                textField().setValue(intFormat(val));
            else if (DMUtils.isNotEmpty(aMask)) {
                // With a mask the text is tried first as an integer, then as a decimal with comma
                // read as a point, and only then kept as raw text. Example: "3,5" fails parseInt,
                // becomes "3.5", parses to 3.5, is shown through dblFormat and sets aMaskDouble.
                // Integer.MIN_VALUE and Double.MIN_VALUE mark a failed parse.
                int iVal = DMUtils.parseInt(sVal, Integer.MIN_VALUE);
                if (iVal != Integer.MIN_VALUE) {
                   textField().setValue(intFormat(iVal));
                   aMaskInt = true;
                } else {                   
                    double dVal = DMUtils.parseDouble(sVal.replace(",", "."), Double.MIN_VALUE);
                    if (dVal != Double.MIN_VALUE) {
                       textField().setValue(dblFormat(dVal));
                       aMaskDouble = true;
                    } else
                       textField().setValue(sVal);
                }
            } else
                textField().setValue(sVal);
        }
        else if (isLabel())
            label().setText(labelDateFormat(val));
        else if (isTextArea())
            textArea().setValue(sVal);
        else if (isLink())
            link().setValue(sVal);
        else if (isAnchor())
            anchor().setText(sVal);
        else if (isCombo())
            combo().withValueAdd(sVal);
        else if (isCKEditor())
            ckEditor().setValue(sVal);
        else if (isRadioGroup())
            radioGroup().withStartValue(DMUtils.assertNull(sVal));
        else if (isInlineDateTimeField()) {
            // LocalDateTime and Date inputs keep only their time of day.
            if (val instanceof LocalDateTime) 
                inlineDateTimeField().setValue(((LocalDateTime)val).toLocalTime());
            else if (val instanceof java.util.Date) {
                inlineDateTimeField().setValue(DMUtils.localDate(((java.util.Date)val).getTime()).toLocalTime());
            } else if (sVal.isEmpty())
                inlineDateTimeField().setValue(null);
            else if (!"today".equalsIgnoreCase(sVal) && !"now".equalsIgnoreCase(sVal)) {
                // Text without a dot is read as H[:m[:s]], with missing or bad parts taken as 0,
                // so "14:30" gives 14:30:00. Text with a dot is parsed with "dd.MM.yyyy HH:mm". A
                // failed parse shows the current time.
                LocalDateTime lval;
                if (!sVal.contains(".")) {
                    String[] ssplit = sVal.split("[:]");
                    int h = DMUtils.parseInt(ssplit[0], 0);
                    int m = ssplit.length > 1 ? DMUtils.parseInt(ssplit[1], 0) : 0;
                    int s = ssplit.length > 2 ? DMUtils.parseInt(ssplit[2], 0) : 0;
                    // Only the time part is used; today's date merely carries the fields.
                    lval = LocalDateTime.now().withHour(h).withMinute(m).withSecond(s);
                } else                     
                    lval = DMUtils.parseLocalDateTime(sVal, "dd.MM.yyyy HH:mm");
                inlineDateTimeField().setValue((lval == null) ? LocalTime.now() : lval.toLocalTime());
            } else
                inlineDateTimeField().setValue(LocalTime.now());
        } else if (isDateField()) {
            // LocalDateTime and Date keep their date part, and a Long goes through
            // DMUtils.localDateWin. Empty text clears the field, and "today" or "now" in any case
            // gives the current date. Other text goes through DMUtils.parseLocalDateTime, and a
            // failed parse clears the field.
            if (val instanceof LocalDateTime)
                dateField().setValue(((LocalDateTime)val).toLocalDate());
            else if (val instanceof java.util.Date) {
                dateField().setValue(DMUtils.localDate(((java.util.Date)val).getTime()).toLocalDate());
            } else if (val instanceof Long) {
                LocalDateTime ldt = DMUtils.localDateWin((Long)val);
                dateField().setValue(ldt.toLocalDate());
            } else if (sVal.isEmpty())
                dateField().setValue(null);
            else if (!"today".equalsIgnoreCase(sVal) && !"now".equalsIgnoreCase(sVal)) {
                LocalDateTime ldt = DMUtils.parseLocalDateTime(sVal);
                dateField().setValue((ldt == null) ? null : ldt.toLocalDate());
            }
            else
                dateField().setValue(LocalDate.now());
        } else if (isCheckBox()) {
            // A non-Boolean value checks the box only for "1" or "true" in any case; everything
            // else, including empty, unchecks it.
            if (val instanceof Boolean)
                checkBox().setValue((Boolean)val);
            else
                checkBox().setValue(!sVal.isEmpty() && (sVal.equals("1") || sVal.equalsIgnoreCase("true")));
        } else if (isQR())
            qr().setValue(sVal);
    }

    private String toStringDate(Object oOld) {
        // Time controls use the default DMUtils.strDate format, all others "dd.MM.yyyy".
        return isInlineDateTimeField() ? DMUtils.strDate(oOld) : DMUtils.strDate(oOld, "dd.MM.yyyy");
    }

    /**
     * A QR control never reports a change.
     */
    boolean changed(Object old, int atp) {
        return !isQR() && hasChange(old, value(atp), atp);
    }

    /**
     * Old values are formatted the same way whatever the atp, while hasChange formats the new
     * value according to atp.
     */
    private String oldStr(Object old) {
        if (old instanceof Double) return dblFormat(old);
        if (old instanceof Integer) return intFormat(old);
        return labelDateFormat(old);
    }
    
    /**
     * Compares the rendered text rather than using equals, so values of different types that
     * display the same count as unchanged. A LocalDateTime old value is first cut down to the
     * LocalDate or LocalTime the control returns, so a stored date-time against a date field
     * differs only when the day differs. Byte arrays are compared by content.
     */
    private boolean hasChange(Object old, Object oNew, int atp) {
        if (old instanceof LocalDateTime) {
            if (oNew instanceof LocalDate)
                old = ((LocalDateTime)old).toLocalDate();
            else if (oNew instanceof LocalTime)
                old = ((LocalDateTime)old).toLocalTime();
        }
        String sold = oldStr(old);
        if ((old instanceof byte[]) && (oNew instanceof byte[]))
            return !Arrays.equals((byte[])old, (byte[])oNew);
        String snew;
        // An atp of 11 with a Double, or 1 with an Integer, is formatted through the mask as
        // oldStr does. Any other new value goes through toStringDate.
        if ((atp == 11) && (oNew instanceof Double))
            snew = dblFormat(oNew);
        else if ((atp == 1) && (oNew instanceof Integer))
            snew = intFormat(oNew);
        else
            snew = toStringDate(oNew);
        return !sold.equals(snew);
    }

    /**
     * Without a mask it uses "%f" passed through DMUtils.trimZeros. With a mask it uses the mask
     * as the pattern and falls back to the unmasked form when String.format throws, for example a
     * "%d" mask given a Double. Non-Double input is only turned into a string.
     */
    private String dblFormat(Object obj) {
        if (!(obj instanceof Double)) return DMUtils.assertNull(obj);
        if (DMUtils.isEmpty(aMask)) {
            return DMUtils.trimZeros(String.format("%f", obj)); 
        } else {
            try {
                return String.format(aMask, obj);
            } catch (Exception ex) {
                return DMUtils.trimZeros(String.format("%f", obj)); 
            }
        }
    }

    /**
     * Same scheme for Integer, with "%d" as the default pattern.
     */
    private String intFormat(Object obj) {
        if (!(obj instanceof Integer)) return DMUtils.assertNull(obj);
        if (DMUtils.isEmpty(aMask)) {
            return DMUtils.trimZeros(String.format("%d", obj)); 
        } else {
            try {
                return String.format(aMask, obj);
            } catch (Exception ex) {
                return DMUtils.trimZeros(String.format("%d", obj)); 
            }
        }
    }
    
    /**
     * Calls changes when the value differs or when userAttr forces it. A text field that reads as
     * null is set to "", with read-only lifted for the write, so empty or rejected text does not
     * stay on screen. A Boolean is passed as true or null, so an unchecked box is reported as
     * null.
     */
    void checkChanges(Object old, int atp, boolean userAttr, Consumer<Object> changes) {
        if (isQR()) return;
        Object oNew = value(atp);
        boolean hasChange = hasChange(old, oNew, atp);
        if (hasChange || userAttr) {
            if (isTextField() && (oNew == null)) {
                boolean isRd = isReadOnly();
                if (isRd) setReadOnly(false);
                textField().setValue("");
                if (isRd) setReadOnly(true);                
            }
            if (oNew instanceof Boolean)
                changes.accept(((Boolean)oNew) ? true : null);
            else 
                changes.accept(oNew);
        }
    }

    /**
     * Empty text gives null. A numeric atp or a mask flag set by setValue gives an Integer or
     * Double; otherwise the raw String is returned. Parse failures are logged with the control id
     * and give null.
     */
    private Object textFieldVal(int atp) {
        String snew = textField().getValue();
        Object onewval = null;
        try {
            if (DMUtils.isNotEmpty(snew)) {
                if (AttrTypes.isNumeric(atp) || aMaskInt || aMaskDouble) {
                    // The "%," grouping flag inserts group separators, which may be non-breaking
                    // spaces. Both those and ordinary spaces are removed before parsing, so "1
                    // 234" becomes "1234".
                    if (DMUtils.isNotEmpty(aMask) && aMask.contains("%,"))
                       snew = snew.replace(String.valueOf((char)0xA0), "").replace(" ", ""); //Пробел тысяч меняем
                    // atp 1 always parses as Integer, so "2.5" fails and yields null. With an
                    // integer mask flag, text parses as Integer only while it has no '.' or ','.
                    if (atp == 1 || (aMaskInt && !snew.contains(".") && !snew.contains(","))) 
                        onewval = Integer.parseInt(snew);
                    else {
                        snew = snew.replace(',', '.');
                        onewval = Double.parseDouble(snew);
                    }
                } else
                    onewval = snew;
            }
        } catch (Exception ex) {
           DMUtils.toLog("AttrControl.textFieldVal", ex, new Object[] { ctrl.getId() });
        }
        return onewval;
    }
    
    public Object value() { return value(0); }
    
    /**
     * Password, text area, CKEditor and link controls return their strings, combo and radio
     * controls their label through DMUtils.assertNull, and a checkbox its Boolean.
     */
    public Object value(int atp) {
        if (isPwdField()) return pwdField().getValue();
        if (isTextField()) {
            return textFieldVal(atp);
        }
        else if (isTextArea())
            return textArea().getValue();
        else if (isCKEditor())
            return ckEditor().getValue();
        else if (isLink())
            return link().value();
        else if (isCombo())
            return DMUtils.assertNull(combo().getValue());
        else if (isRadioGroup())
            return DMUtils.assertNull(radioGroup().valueLabel());
        else if (isCheckBox())
            return checkBox().getValue();
        else if (isDateField()) {
            // A year outside 1 to 2099 is returned as null.
            LocalDate ldt = dateField().getValue();
            if ((ldt != null) && ((ldt.getYear() < 1) || (ldt.getYear() > 2099)))
               ldt = null;
            return ldt;
        }
        else if (isInlineDateTimeField())
            return collectedTime ? ldtCollect : inlineDateTimeField().getValue();
        else if (isLabel()) {
            // For atp 11 the label text is parsed back into a Double, with comma read as a point
            // and non-breaking grouping spaces removed for a "%," mask; unparsable text gives
            // null. Any other atp returns the raw text.
            if (atp == 11) {
               String snew = label().getText().replace(',', '.');
               if (DMUtils.isNotEmpty(aMask) && aMask.contains("%,"))
                   snew = snew.replace(String.valueOf((char)0xA0), ""); //Пробел тысяч меняем
               double dbl = DMUtils.parseDouble(snew, Double.MIN_VALUE);
               return (dbl == Double.MIN_VALUE) ? null : dbl;
            } else
               return label().getText();
        } else
            return null;
    }    
    
    /**
     * For atp 3 the dictionary list is loaded on first focus rather than when the form is built.
     * The current label is added to the list if missing, so the selection survives withStrings and
     * is then restored. The listener removes itself after the first focus even if the combo was
     * read-only at that time. The initial val is added for any atp.
     */
    public void initCombo(int attr, int atp, String val) {
        ComboCtrl cb = combo();
        if (atp == 3) {
            comboFocused = cb.addFocusListener((ComponentEventListener & Serializable) event -> {
               if (!cb.isReadOnly()) {
                  String valLabel = cb.valueLabel();
                  List<String> data = FDL.admin().dictStrs(attr);
                  if (data != null) {
                      if (DMUtils.isNotEmpty(valLabel) && !data.contains(valLabel))
                          data.add(valLabel);
                      cb.withStrings(data);
                      if (DMUtils.isNotEmpty(valLabel))
                          cb.withValue(valLabel);
                  }
               }
               comboFocused.remove();
               comboFocused = null;
            });
        }
        if (DMUtils.isNotEmpty(val))
            cb.withValueAdd(val);
    }

    /**
     * From now on value() returns this date-time for a time control instead of the field's
     * LocalTime.
     */
    public void setDateTimePair(LocalDateTime ldt) {
        ldtCollect = ldt;
        collectedTime = true;
    }
}
