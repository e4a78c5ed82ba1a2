/*
 * Mixin that gives a wrapped Vaadin component fluent styling and sizing helpers, each acting on
 * whatever ctrl() returns and mostly returning this so calls chain. Value, read-only and id hooks
 * default to no-ops or fixed results, so only implementers that override them behave.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import datamaster.uiflow.Styles;

public interface ICtrl {

    default ICtrl iMargin(Integer left, Integer top, Integer right, Integer bottom) {
        Styles.setMargin(ctrl(), left, top, right, bottom);
        return this;
    }

    default ICtrl iFontBold() {
        Styles.setFontBold(ctrl());
        return this;
    }

    /**
     * Returns void unlike the other font helpers, so it cannot sit in the middle of a chain.
     */
    default void iFontS() {
        Styles.setFontS(ctrl());
    }

    default ICtrl iFontM() {
        Styles.setFontM(ctrl());
        return this;
    }


    default ICtrl iFontL() {
        Styles.setFontL(ctrl());
        return this;
    }

    default ICtrl iFontXS() {
        Styles.setFontXS(ctrl());
        return this;
    }

    default ICtrl iFontXXS() {
        Styles.setFontXXS(ctrl());
        return this;
    }

    /**
     * The cast requires ctrl() to implement HasSize, as do the other size helpers below.
     */
    default ICtrl iWidthFull() {
        ((HasSize) ctrl()).setWidthFull();
        return this;
    }

    default ICtrl iHeightFull() {
        ((HasSize) ctrl()).setHeightFull();
        return this;
    }

    default ICtrl iSizeFull() {
        ((HasSize) ctrl()).setSizeFull();
        return this;
    }

    /**
     * Values are in pixels and are applied without checking, unlike GridFlow.withHeight.
     */
    default ICtrl iHeight(int height) {
        ((HasSize) ctrl()).setHeight(height + "px");
        return this;
    }

    default ICtrl iWidth(int width) {
        ((HasSize) ctrl()).setWidth(width + "px");
        return this;
    }

    default ICtrl iHint(String name) {
        Styles.setProperty(ctrl(), "title", name);
        return this;
    }

    default ICtrl iClearBtn() {
        Styles.setProperty(ctrl(), "clearButtonVisible", Boolean.TRUE.toString());
        return this;
    }

    /**
     * Has an effect only once the control has a parent: a VerticalLayout aligns it right, a
     * HorizontalLayout aligns it to the bottom, and other parents are left alone.
     */
    default ICtrl iRightAlign() {
        ctrl().getParent().ifPresent(p -> {
            if (p instanceof VerticalLayout) {
                ((VerticalLayout) p).setHorizontalComponentAlignment(FlexComponent.Alignment.END, ctrl());
            } else if (p instanceof HorizontalLayout) {
                ((HorizontalLayout) p).setVerticalComponentAlignment(FlexComponent.Alignment.END, ctrl());
            }
        });
        return this;
    }

    /**
     * Defaults to null for controls that hold no value.
     */
    default Object value() {
        return null;
    }

    default void isetValue(Object val) {
    }

    default void iappendValue(String v, boolean replace) {
    }

    default boolean iIsReadOnly() {
        return false;
    }

    default void isetReadOnly(boolean val) {
    }

    default void isetId(String sid) {
    }

    /**
     * The component every default method styles; it must be the same instance on each call for the
     * chained settings to accumulate.
     */
    Component ctrl();

    String caption();

    void setCaption(String caption);
}
