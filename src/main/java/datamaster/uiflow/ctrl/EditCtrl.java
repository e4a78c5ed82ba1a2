/*
 * Provides a single-line text field with chainable styling setters and an optional apply/cancel
 * editing flow. withApplyCancel marks the field changed on the first user edit, remembering the
 * prior text, and refresh swaps the suffix between apply/cancel icons and the clear button. save
 * passes the text to the stored callback and resets the state. setRenamedField instead keeps a
 * permanent apply icon whose click always delivers the current text.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;

import java.util.function.Consumer;

public class EditCtrl extends TextField implements ICtrl {
    /**
     * Text from before the current edit session; captured only on the first user edit after a save
     * or cancel, so cancel restores it.
     */
    private String oldValue;
    /**
     * True between a user edit and the next save or cancel; refresh reads it to choose which
     * suffix to show.
     */
    private boolean changed=false;
    private Consumer<String> onChanged;
    /**
     * Apply/cancel holder; built only in withApplyCancel, and changed is set only by the listener
     * added there, so refresh never reads it while it is null.
     */
    private LayoutVG applyLayout=null;
    /**
     * Stops refresh from bringing the clear button back once editing ends.
     */
    private boolean noClearBtn=false;
    /**
     * Switches save and refresh to the always-visible apply icon branch.
     */
    private boolean isRenamedField=false;
    private ImageCtrl imgApply;

    /**
     * Создаем с простыми кнопками для изменений и отказа
     */
    public static EditCtrl of(String val,Consumer<String> changer) {
        // Combines the compact field with the apply/cancel flow and full width.
        return of(val).withApplyCancel(changer).withWidthFull();
    }

    public static EditCtrl of(String val) {
        EditCtrl sc = new EditCtrl("",val).withHeight(26).withPaddingTop(2);
        Styles.setBackgroundColorTransparent(sc);
        return sc;
    }

    public static EditCtrl ofN(String val) {
        EditCtrl sc = new EditCtrl("",val).withHeight(26).withPaddingTop(0);
        Styles.setBackgroundColorTransparent(sc);
        return sc;
    }


    public static EditCtrl of(String label,String val) {
        EditCtrl sc = new EditCtrl(label,val);
        sc.withHeight(42).withMargin(null,8).withPaddingTop(4).iWidthFull();
        Styles.setFieldBorder(sc);
        return sc;
    }

    public static EditCtrl designed(String val) {
        // Read-only display variant: no padding, plus white background and solid border.
        EditCtrl origin = of(val);
        Styles.setPadding(origin,"0");
        origin.setReadOnly(true);
        return origin.withClassicView();
    }
    public static EditCtrl designedN(String val) {
        EditCtrl origin = ofN(val);
        origin.setReadOnly(true);
        return origin;
    }

    /**
     * The label is set only when non-empty, so the short factories produce fields without a
     * caption.
     */
    private EditCtrl(String label,String val) {
        if (DMUtils.isNotEmpty(label)) setLabel(label);
        if (val!=null) setValue(val);
        iFontS();
    }

    /**
     * Добавляем логику применения-отказа изменений
     */
    public EditCtrl withApplyCancel(Consumer<String> changer) {
        onChanged = changer;
        applyLayout = LayoutVG.hor().withHeight(24).withWidth(48);
        Ctrls.Locale LC = Ctrls.Locale.OF();
        // Apply goes through save, and Enter is bound to the same icon.
        ImageCtrl im = Icons.ok(16,LC.applyChanges).withCmd(this::save);
        im.addClickShortcut(Key.ENTER);
        applyLayout.add(im);
        // Cancel restores the pre-edit text through setValue; that change is not from the client,
        // so the listener below does not mark the field changed again.
        applyLayout.add(Icons.delRed(LC.cancelChanges).withCmd(() -> {
            setValue(oldValue); changed=false; refresh();
        }).withMargin(8));
        // Eager mode fires the listener on every keystroke, so the apply/cancel icons appear as
        // soon as typing starts.
        eagerChangedMode();
        addValueChangeListener(e->{
            ComponentValueChangeEvent event = (ComponentValueChangeEvent)e;
            // Server-side setValue calls are ignored here; only user input opens an edit session.
            if (event.isFromClient()) {
                // Example: text "abc", user types "d" then "e"; oldValue is set to "abc" on "d"
                // and stays "abc" on "e", so cancel returns to "abc".
                if (!changed) oldValue= (String) event.getOldValue();
                changed=true;
                refresh();
            }
        });
        setClearButtonVisible(true);
        return this;
    }

    public EditCtrl withNoClearBtn() {
        noClearBtn=true;
        setClearButtonVisible(false);
        return this;
    }

    /**
     * Ширина по ширине вставки, плюс отступ.
     */
    public EditCtrl withWidthFull(int offset) {
        Styles.setWidthFull(this,offset);
        return this;
    }

    public EditCtrl withColorComment() {
        Styles.setColorComment(this);
        return this;
    }

    public EditCtrl withClassicView() {
        Styles.set(this,"--dm-tf-back-color","white","--dm-tf-border-style","solid");
        return this;
    }

    private void save() {
        // The renamed-field mode skips the changed check and delivers the current text on every
        // apply click.
        if (isRenamedField) {
            if (onChanged!=null) onChanged.accept(getValue());
            return;
        }
        if (!changed) return;
        if (onChanged!=null) onChanged.accept(getValue());
        changed=false;
        refresh();
    }

    /**
     * Shows one suffix at a time: the renamed-field icon, the apply/cancel pair while editing, or
     * nothing plus the clear button.
     */
    private void refresh() {
        if (isRenamedField) {
            setSuffixComponent(imgApply);
        }
        else if  (changed) {
            setSuffixComponent(applyLayout.ctrl());
            // The clear button is hidden while the apply/cancel pair is shown.
            setClearButtonVisible(false);
        } else {
            setSuffixComponent(null);
            if (!noClearBtn) setClearButtonVisible(true);
        }
    }


    public EditCtrl withHint(String val) {
        return (EditCtrl) iHint(val);
    }

    public EditCtrl withClearBtn() {
        return (EditCtrl) iClearBtn();
    }

    public EditCtrl withWidthFull() {
        return (EditCtrl) iWidthFull();
    }

    public EditCtrl withWidth(int w) {
        return (EditCtrl) iWidth(w);
    }

    public EditCtrl withHeight(int h) {
        return (EditCtrl) iHeight(h);
    }

    public EditCtrl withMargin(Integer left) {
        return (EditCtrl) iMargin(left,null,null,null);
    }

    public EditCtrl withMargin(Integer left,Integer top) {
        return (EditCtrl) iMargin(left,top,null,null);
    }

    public EditCtrl withMargin(Integer left,Integer top,Integer right,Integer bottom) {
        return (EditCtrl) iMargin(left,top,right,bottom);
    }

    public EditCtrl withPaddingTop(int top) {
        Styles.setPadding(this,null,top);
        return this;
    }

    public EditCtrl withFontBold() {
        return (EditCtrl) iFontBold();
    }

    public EditCtrl withFontItalic() {
        Styles.setFontStyle(this,"italic");
        return this;
    }

    public EditCtrl withBorder() {
        Styles.setBorder(this,true);
        return this;
    }

    public EditCtrl withValue(String value) {
        // The value goes through DMUtils.assertNull before it is set.
        setValue(DMUtils.assertNull(value));
        return this;
    }

    public EditCtrl withVisible(boolean value) {
        setVisible(value);
        return this;
    }

    public EditCtrl withPlaceholder() {
        return withPlaceholder(Ctrls.Locale.OF().enterValue);
    }
    public EditCtrl withPlaceholder(String txt) {
        setPlaceholder(txt);
        return this;
    }

    /**
     * Режим изменения значения - динамически, как только меняется при нажатии клавиши.
     */
    public EditCtrl eagerChangedMode() {
        this.setValueChangeMode(ValueChangeMode.EAGER);
        return this;
    }

    public EditCtrl withChanger(Consumer<String> click) {
        if (click==null) return this;
        // The callback fires for every value change, whether it comes from user input or from
        // setValue.
        addValueChangeListener(e -> {
            ComponentValueChangeEvent event = (ComponentValueChangeEvent) e;
            click.accept( DMUtils.assertNull(getValue()));
        });
        return this;
    }

    /**
     * Задаем свойство readonly только у элемента, без изменения состояния поля
     */
    public EditCtrl withReadonly(boolean val) {
        // Only the element property is written; the isReadOnly state of the field is not changed,
        // so iIsReadOnly may report a different value.
        getElement().setProperty("readonly",val);
        return this;
    }

    @Override
    public Object value() {
        return getValue();
    }

    @Override
    public void isetValue(Object val) {
        setValue(DMUtils.assertNull(val));
    }

    @Override
    public Component ctrl() {
        return this;
    }

    @Override
    public String caption() {
        return getLabel();
    }

    @Override
    public void setCaption(String val) {
        setLabel(val);
    }

    public EditCtrl setRenamedField(Consumer<String> changer) {
        onChanged = changer;
        // The apply icon is built once and kept as the permanent suffix; the clear button is
        // disabled for good.
        imgApply = Icons.ok(16, Ctrls.Locale.OF().saveChanges).withCmd(this::save);
        noClearBtn=true;
        setClearButtonVisible(false);
        isRenamedField=true;
        refresh();
        return this;
    }

    @Override
    public boolean iIsReadOnly() {
        return isReadOnly();
    }

    @Override
    public void isetReadOnly(boolean val) {
        setReadOnly(val);
    }

    @Override
    public void isetId(String sid) {
        setId(sid);
    }

    @Override
    public void iappendValue(String v,boolean replace) {
        // Appends v to the current text; the replace flag is not read here.
        setValue(getValue()+v);
    }
}
