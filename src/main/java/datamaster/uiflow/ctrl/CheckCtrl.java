/*
 * Wraps a Vaadin Checkbox as an ICtrl control whose caption is the checkbox label, built through
 * the static of factory with a label and an initial value. Fluent with... setters return a
 * CheckCtrl for chaining. Change handlers come in three forms: value only, value plus the control,
 * and user-made changes only. A static helper sets many checkboxes at once.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;

import datamaster.uiflow.Styles;
import datamaster.utils.StreamDM;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class CheckCtrl extends Checkbox implements ICtrl {
    //---------------------------------------------------------------------
    // Создание CheckCtrl
    //---------------------------------------------------------------------
    public static CheckCtrl of(String label, boolean val) {
        return new CheckCtrl(label, val);
    }

    //---------------------------------------------------------------------
    // Static конструкторы создание контола с уникальными настройками
    //---------------------------------------------------------------------

    //Создание и настройка контрола
    private CheckCtrl(String label, boolean val) {
        setLabel(label);
        // The initial value is set before any listener can be added, so it is never reported to
        // handlers.
        setValue(val);
        iFontS();
        // The box is sized from the font, at 1em plus 2 px, so it scales with the iFontS size and
        // with later font changes.
        Styles.set(this, "--_checkbox-size", "calc(1em + 2px)");
    }

    //---------------------------------------------------------------------
    // Типовые методы контрола для каждого наследуемого класса свой
    //---------------------------------------------------------------------

    //Возвращаем сам контрол.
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

    //---------------------------------------------------------------------
    // Методы и свой для использующеюся в DataLayoutDM (разметчики форм)
    //---------------------------------------------------------------------

    //Значение в текстовом виде: "1" или "0"
    public String sintValue() {
        return getValue() ? "1" : "0";
    }

    //---------------------------------------------------------------------
    // Стандарные методы настройки внешнего вида и поведения
    //---------------------------------------------------------------------

    public CheckCtrl withWidth(int w) {
        // The ICtrl helper's result is cast back to CheckCtrl so that chained calls keep this
        // class's methods.
        return (CheckCtrl) iWidth(w);
    }

    public CheckCtrl withHeight(int h) {
        return (CheckCtrl) iHeight(h);
    }

    public CheckCtrl withMargin(Integer left) {
        // Only the left margin is given; the other sides are passed as null.
        return (CheckCtrl) iMargin(left, null, null, null);
    }

    public CheckCtrl withMargin(Integer left, Integer top) {
        return (CheckCtrl) iMargin(left, top, null, null);
    }

    public CheckCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {
        return (CheckCtrl) iMargin(left, top, right, bottom);
    }

    //ставим элемент справа
    public CheckCtrl withRightAlign() {
        return (CheckCtrl) iRightAlign();
    }

    public CheckCtrl withMinWidth(int w) {
        setMinWidth(w + "px");
        return this;
    }

    public CheckCtrl withMinHeight(int h) {
        setMinHeight(h + "px");
        return this;
    }

    //---------------------------------------------------------------------
    // Методы настройки внешнего вида и поведения контрола, необходимые в конкретных струациях
    //---------------------------------------------------------------------


    public CheckCtrl withChanger(Consumer<Boolean> click) {
        if (click != null)
            addValueChangeListener(e -> click.accept(e.getValue()));
        return this;
    }

    //Реагируем только на изменения, сделанные пользователем
    public CheckCtrl withChangerUser(Consumer<Boolean> click) {
        if (click != null)
            addValueChangeListener(e -> {
                // isFromClient is false for server-side setValue calls, so changes made by setVal
                // or by other code are skipped.
                if (e.isFromClient())
                    click.accept(e.getValue());
            });
        return this;
    }

    //Делаем недоступным
    public CheckCtrl withReadonly() {
        // Marks the box read-only rather than disabled, so the user cannot change it.
        setReadOnly(true);
        return this;
    }

    //Видим ли контрол
    public CheckCtrl withVisible(boolean val) {
        setVisible(val);
        return this;
    }

    public CheckCtrl withChanger(BiConsumer<Boolean, CheckCtrl> click) {
        if (click != null)
            addValueChangeListener(e -> click.accept(e.getValue(), this));
        return this;
    }

    //---------------------------------------------------------------------
    // Статические методы
    //---------------------------------------------------------------------

    //Массово устанавливаем значения
    public static void setVal(boolean val, CheckCtrl... items) {
        // Each item's setValue fires its value-change listeners when the value actually changes.
        // withChanger handlers therefore run, while withChangerUser handlers do not.
        StreamDM.streamDM(items).forEach(item -> item.setValue(val));
    }
}
