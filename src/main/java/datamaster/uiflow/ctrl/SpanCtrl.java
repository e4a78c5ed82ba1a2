/*
 * Text span with a fluent styling API. Static factories create a small-font span, optionally
 * medium or bold. Each with-method applies one style and returns the same span, so calls can
 * chain. Most methods delegate to ICtrl helpers and cast the result back, while others go through
 * Styles or the span's own setters. caption and setCaption map to the span text, so generic code
 * can treat the span like the other controls.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Span;

import datamaster.uiflow.Styles;

import java.io.Serializable;

public class SpanCtrl extends Span implements ICtrl {
    public static SpanCtrl of(String txt) {
        return new SpanCtrl(txt);
    }
    public static SpanCtrl ofM(String txt) {
        return new SpanCtrl(txt).withFontM();
    }
    public static SpanCtrl bold(String txt) {
        SpanCtrl sc = new SpanCtrl(txt);
        sc.iFontBold();
        return sc;
    }
    /**
     * Private, so spans come only from the factories. Every span starts with the small font before
     * any factory-specific styling is applied.
     */
    private SpanCtrl(String txt) {
        super(txt);
        iFontS();
    }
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
    /**
     * These casts rely on the ICtrl helpers returning the component they were called on, which is
     * this SpanCtrl.
     */
    public SpanCtrl withFontXXS() {
        return (SpanCtrl) iFontXXS();
    }
    public SpanCtrl withFontXS() {
        return (SpanCtrl) iFontXS();
    }
    public SpanCtrl withFontM() {
        return (SpanCtrl) iFontM();
    }
    public SpanCtrl withFontL() {
        return (SpanCtrl) iFontL();
    }
    public SpanCtrl withSizeFull() {
        return (SpanCtrl) iSizeFull();
    }
    public SpanCtrl withWidthFull() {
        return (SpanCtrl) iWidthFull();
    }
    public SpanCtrl withHeightFull() {
        return (SpanCtrl) iHeightFull();
    }
    public SpanCtrl withHint(String val) {
        return (SpanCtrl) iHint(val);
    }
    public SpanCtrl withWidth(int w) {
        return (SpanCtrl) iWidth(w);
    }
    public SpanCtrl withHeight(int h) {
        return (SpanCtrl) iHeight(h);
    }
    public SpanCtrl withMargin(Integer left) {
        return (SpanCtrl) iMargin(left,null,null,null);
    }
    public SpanCtrl withMargin(Integer left, Integer top) {
        return (SpanCtrl) iMargin(left,top,null,null);
    }
    public SpanCtrl withRightAlign() {
        return (SpanCtrl) iRightAlign();
    }

    /**
     * Sets the innerHTML property, so the string is rendered as markup, unlike the text given to
     * the constructor or setCaption.
     */
    public SpanCtrl asHtml(String html) {
        Styles.setProperty(this, "innerHTML", html);
        return this;
    }

    public SpanCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {
        return (SpanCtrl) iMargin(left,top,right,bottom);
    }

    public SpanCtrl withWidthFull(int offset) {
        Styles.setWidthFull(this,offset);
        return this;
    }
    public SpanCtrl withColorComment() {
        Styles.setColorComment(this);
        return this;
    }
    public SpanCtrl withColorOperation() {
        Styles.setColorOperation(this);
        return this;
    }
    /**
     * Both flags may be true. In that case the service color is applied first and the variable
     * color second.
     */
    public SpanCtrl withColorServiceVar(boolean isService, boolean isVar) {
        if (isService)
            Styles.setColorService(this);
        if (isVar)
            Styles.setColorVar(this);
        return this;
    }
    public SpanCtrl withColorVar(boolean val) {
        if (val)
            Styles.setColorVar(this);
        return this;
    }
    /**
     * The value is a plain pixel count, so 40 becomes "40px".
     */
    public SpanCtrl withMinWidth(int w) {
        setMinWidth(w+"px");
        return this;
    }
    public SpanCtrl withMinHeight(int h) {
        setMinHeight(h+"px");
        return this;
    }
    public SpanCtrl withEllipsis() {
        Styles.setEllipsis(this);
        return this;
    }
    public SpanCtrl withCursorPointer() {
        Styles.setCursorPointer(this);
        return this;
    }
    public SpanCtrl withPaddingLeft(int left) {
        Styles.setPadding(this,left,null);
        return this;
    }
    /**
     * Always sets half opacity; this method takes no other level.
     */
    public SpanCtrl withOpacity() {
        Styles.setOpacity(this,"0.5");
        return this;
    }
    public SpanCtrl withTextCenter() {
        Styles.setTextCenter(this);
        return this;
    }
    public SpanCtrl withVisible(boolean val) {
        setVisible(val);
        return this;
    }
    /**
     * Each call adds another click listener, so calling it twice makes one click run both
     * commands.
     */
    public SpanCtrl withCmd(Runnable cmd) {
        addClickListener((ComponentEventListener & Serializable) e -> cmd.run());
        return this;
    }
}
