/*
 * Time picker with a Russian locale and an input mask that limits typing to hours and minutes, or
 * to hours, minutes and seconds. The factories build the picker and attach the mask. designed()
 * returns a read-only, small-font variant with the classic look. The fluent setters for step,
 * size, value and change listener all return the same picker.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.componentfactory.addons.inputmask.InputMask;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.timepicker.TimePicker;

import datamaster.uiflow.Styles;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Locale;
import java.util.function.Consumer;

public class TimeCtrl extends TimePicker implements ICtrl {
    public static TimeCtrl of() {
        TimeCtrl tc = new TimeCtrl();
        tc.setLocale(new Locale("ru", "RU"));
        // The mask "00:00" accepts two groups of two digits. It is attached after the locale is
        // set, through extend.
        InputMask dateFieldMask = new InputMask("00:00");
        dateFieldMask.extend(tc);
        return tc;
    }
    public static TimeCtrl ofSeconds() {
        TimeCtrl tc = new TimeCtrl();
        tc.setLocale(new Locale("ru", "RU"));
        InputMask dateFieldMask = new InputMask("00:00:00");
        dateFieldMask.extend(tc);
        return tc;
    }
    /**
     * Read-only, so this variant only displays a value set through withValue or setValue.
     */
    public static TimeCtrl designed() {
        TimeCtrl tc = of().withClassicView();
        tc.iFontS();
        Styles.setPadding(tc,"0");
        tc.setReadOnly(true);
        return tc;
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
    public TimeCtrl withClassicView() {
        Styles.set(this, "overflow-y","hidden",
                "--dm-tf-back-color","white",
                "--dm-tf-border-style","solid");
        Styles.setPadding(this,"0");
        return this;
    }
    /**
     * Takes whole minutes; for example, withStep(30) sets a half-hour step. Use withStepSeconds
     * for steps finer than a minute.
     */
    public TimeCtrl withStep(int minutes) {
        setStep(Duration.ofMinutes(minutes));
        return this;
    }
    public TimeCtrl withStepSeconds(int seconds) {
        setStep(Duration.ofSeconds(seconds));
        return this;
    }
    public TimeCtrl withWidth(int w) {
        return (TimeCtrl) iWidth(w);
    }
    public TimeCtrl withHeight(int h) {
        return (TimeCtrl) iHeight(h);
    }
    public TimeCtrl withValue(LocalTime ld) {
        setValue(ld);
        return this;
    }
    public TimeCtrl withChanger(Consumer<LocalTime> changer) {
        addValueChangeListener((HasValue.ValueChangeListener & Serializable) e ->
                changer.accept((LocalTime) e.getValue()));
        return this;
    }
}
