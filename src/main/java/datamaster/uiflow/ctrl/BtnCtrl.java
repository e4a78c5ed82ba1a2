/*
 * Wraps a Vaadin Button as an ICtrl control with a small font by default. Buttons are created only
 * through the static factories, because the constructor is private. Fluent with... setters return
 * a BtnCtrl for chaining. asOk and asStandart share one helper that fixes the height at 28 px and
 * applies the standard style in either its OK or its ordinary form. A read-only mode disables the
 * button and applies optional color, background and font-size overrides that initReadOnlyStyle
 * parses from CSS text, so that parser must run before withReadonly for its values to be used.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

public class  BtnCtrl extends Button implements ICtrl {
    //---------------------------------------------------------------------
    // Создание BtnCtrl
    //---------------------------------------------------------------------
    public static BtnCtrl of(String txt) {
        return new BtnCtrl(txt);
    }

    public static BtnCtrl ok() {
        return new BtnCtrl("OK").asOk();
    }

    public static BtnCtrl cancel(String txt) {
        // Gets the ordinary standard style with the caller's text; no click action is attached.
        return new BtnCtrl(txt).asStandart();
    }

    //---------------------------------------------------------------------
    // Static конструкторы создание контола с уникальными настройками
    //---------------------------------------------------------------------

    private BtnCtrl(String txt) {
        super(txt);
        iFontS();
    }

    //---------------------------------------------------------------------
    // Типовые методы контрола для каждого наследуемого класса свой
    //---------------------------------------------------------------------

    @Override
    public Component ctrl() {
        return this;
    }

    @Override
    public String caption() {
        return getText();
    }

    @Override
    public void setCaption(String val) {
        setText(val);
    }

    //---------------------------------------------------------------------
    // Стандарные методы настройки внешнего вида и поведения
    //---------------------------------------------------------------------

    public BtnCtrl asOk() {
        return standart(true);
    }

    public BtnCtrl asStandart() {
        return standart(false);
    }

    public ContextMenuCtrl context() {
        return ContextMenuCtrl.onClick(this);
    }

    private BtnCtrl standart(boolean isOk) {
        // Both the OK and the ordinary look share this fixed 28 px height.
        withHeight(28);
        Styles.setButtonStandart(this, isOk);
        return this;
    }

    public BtnCtrl withText(String txt) {
        setText(txt);
        return this;
    }

    public BtnCtrl withClick(Runnable click) {
        // A null action adds nothing; each call registers another listener, so every added action
        // runs on a click.
        if (click != null)
            addClickListener(e -> click.run());
        return this;
    }

    public BtnCtrl withWidth(int w) {
        return (BtnCtrl) iWidth(w);
    }

    public BtnCtrl withWidthFull() {
        return (BtnCtrl) iWidthFull();
    }

    public BtnCtrl withHeight(int h) {
        return (BtnCtrl) iHeight(h);
    }

    public BtnCtrl withFontM() {
        return (BtnCtrl) iFontM();
    }

    public BtnCtrl withRightAlign() {
        return (BtnCtrl) iRightAlign();
    }

    public BtnCtrl withMargin(Integer left) {
        return (BtnCtrl) iMargin(left, null, null, null);
    }

    public BtnCtrl withMargin(Integer left, Integer top) {
        return (BtnCtrl) iMargin(left, top, null, null);
    }

    public BtnCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {
        return (BtnCtrl) iMargin(left, top, right, bottom);
    }

    //---------------------------------------------------------------------
    // Методы настройки внешнего вида и поведения контрола, необходимые в конкретных струациях
    //---------------------------------------------------------------------

    public BtnCtrl withWidthFull(int offset) {
        Styles.setWidthFull(this, offset);
        return this;
    }

    public BtnCtrl withMinWidth(int w) {
        setMinWidth(w + "px");
        return this;
    }

    //---------------------------------------------------------------------
    // Методы и свойства для использующеюся в DataLayoutDM (разметчики форм)
    //---------------------------------------------------------------------

    private String readOnlyColor = "", readOnlyBackColor = "", readOnlyFontSize = "";
    private String readOnlyOpacity = "0.5";

    public BtnCtrl withReadonly(boolean val) {
        // Read-only is shown by disabling the button, so clicks stop as well as the look changing.
        setEnabled(!val);
        Styles.set(this, "opacity", val ? readOnlyOpacity : "1");
        // Each optional override is set when entering read-only and removed when leaving it.
        // Leaving read-only therefore drops that property entirely rather than restoring an
        // earlier value.
        if (DMUtils.isNotEmpty(readOnlyColor))
            if (val) Styles.set(this, "color", readOnlyColor);
            else Styles.remove(this, "color");
        if (DMUtils.isNotEmpty(readOnlyBackColor))
            if (val) Styles.set(this, "background-color", readOnlyBackColor);
            else Styles.remove(this, "background-color");
        if (DMUtils.isNotEmpty(readOnlyFontSize))
            if (val) Styles.set(this, "font-size", readOnlyFontSize);
            else Styles.remove(this, "font-size");
        return this;
    }

    //Инициализация стилей для режима только чтение из текстового представления css.
    public void initReadOnlyStyle(String css) {
        // Declarations are split on ';' and each one on ':'. Only pieces with exactly two parts
        // count, so a value that contains ':' is ignored. For example, "--dm-tf-readonly-color:
        // red; --dm-tf-readonly-opacity:0.3" sets readOnlyColor to "red" and readOnlyOpacity to
        // "0.3". A null css fails at split.
        StreamDM.streamDM(css.split("[;]"))
                .forEach(st -> {
                    String[] sSplit = st.split("[:]");
                    if (sSplit.length == 2) {
                        // Keys and values are trimmed; unknown keys are ignored, and a repeated
                        // key keeps its last value.
                        switch (sSplit[0].trim()) {
                            case "--dm-tf-readonly-color":
                                readOnlyColor = sSplit[1].trim();
                                break;
                            case "--dm-tf-readonly-back-color":
                                readOnlyBackColor = sSplit[1].trim();
                                break;
                            case "--dm-tf-readonly-font-size":
                                readOnlyFontSize = sSplit[1].trim();
                                break;
                            case "--dm-tf-readonly-opacity":
                                readOnlyOpacity = sSplit[1].trim();
                                break;
                        }
                    }
                });
    }

}
