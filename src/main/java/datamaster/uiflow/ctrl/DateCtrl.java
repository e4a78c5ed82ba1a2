/*
 * Date picker control that localises its calendar from Ctrls.Locale, puts an input mask on typed
 * dates and offers fluent with* setters for layout, value and listeners. The static factories give
 * read-only display variants with zero padding, differing only in whether the classic border and
 * white background are applied.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.componentfactory.addons.inputmask.InputMask;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.datepicker.DatePicker;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.util.Locale;
import java.util.function.Consumer;

public class DateCtrl extends DatePicker implements ICtrl{
    public static DateCtrl designed() {
        DateCtrl origin = new DateCtrl("").withClassicView().withReadOnly(true);
        Styles.setPadding(origin,"0");
        return origin;
    }
    public static DateCtrl designedN() {
        DateCtrl origin = new DateCtrl("").withReadOnly(true);
        Styles.setPadding(origin,"0");
        return origin;
    }
    @Override public Component ctrl() {return this;}
    @Override public String caption() {return getLabel();}
    @Override public void setCaption(String val) {setLabel(val);}
    public DateCtrl(String label) {
        if(DMUtils.isNotEmpty(label)) setLabel(label);
        Ctrls.Locale LC = Ctrls.Locale.OF();
        DatePickerI18n i18n = new DatePickerI18n();
        i18n.setToday(LC.today);
        i18n.setCancel(LC.cancel);
        // Value 1 starts the week on Monday, while the weekday lists keep Sunday first as
        // DatePicker requires.
        i18n.setFirstDayOfWeek(1);
        i18n.setWeekdays(StreamDM.streamDM(LC.days).toList());
        i18n.setWeekdaysShort(StreamDM.streamDM(LC.daysClip).toList());
        i18n.setMonthNames(StreamDM.streamDM(LC.months).toList());
        setI18n(i18n);
        // dd.MM.yyyy, as the mask below, whatever the browser's language
        setLocale(new Locale("ru", "RU"));
        iFontS();
        Styles.set(this,"--dm-tf-fontsize","14px");
        //маска
        InputMask dateFieldMask = new InputMask("00.00.0000");
        dateFieldMask.extend(this);
    }
    /**
     * These casts hold only while the ICtrl helper methods return this same control.
     */
    public DateCtrl withWidthFull() {return (DateCtrl) iWidthFull();}
    public DateCtrl withWidth(int w) {return (DateCtrl)iWidth(w);}
    public DateCtrl withHeight(int h) {return (DateCtrl) iHeight(h);}
    public DateCtrl withMargin(Integer left, Integer top) {return (DateCtrl) iMargin(left,top,null,null);}
    public DateCtrl withClassicView() {
        Styles.set(this,
                "--dm-tf-border-style","solid","--dm-tf-back-color","white");
        Styles.setPadding(this,"0");
        return this;
    }
    /**
     * Uses the server's current date, since LocalDate.now() reads the JVM clock.
     */
    public DateCtrl withNow() {
        setValue(LocalDate.now());
        return this;
    }
    public DateCtrl withBorder() {
        Styles.setBorder(this,true);
        return this;
    }
    public DateCtrl withValue(LocalDate ld) {
        setValue(ld);
        return this;
    }
    public DateCtrl withReadOnly(boolean val) {
        setReadOnly(val);
        return this;
    }
    /**
     * Each call registers an additional listener; the value passed is null when the field is
     * cleared.
     */
    public DateCtrl withChanger(Consumer<LocalDate> changer) {
        addValueChangeListener(event -> changer.accept(event.getValue()));
        return this;
    }
    public DateCtrl withOnFocus(Runnable cmd) {
        addFocusListener(event -> cmd.run());
        return this;
    }
}
