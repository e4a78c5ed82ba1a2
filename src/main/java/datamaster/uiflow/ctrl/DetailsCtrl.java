/*
 * Collapsible section control: the summary is a text span and the body a vertical layout filled by
 * a callback.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.details.Details;

import datamaster.uiflow.Styles;

import java.util.function.Consumer;

//сводные данные с аккордеоном
public class DetailsCtrl extends Details implements ICtrl{
    public static DetailsCtrl of() {return new DetailsCtrl();}
    private DetailsCtrl() {
    }

    public DetailsCtrl withSummary(String txt) {
        setSummary(SpanCtrl.of(txt));
        return this;
    }
    /**
     * The layout is attached and collapsed before init runs; each call adds another layout.
     */
    public DetailsCtrl withContent(Consumer<LayoutVG> init) {
        LayoutVG vl = LayoutVG.ver();
        addContent(vl.ctrl());
        setOpened(false);
        init.accept(vl);
        return this;
    }
    public void withWidthFull() {
        Styles.setWidthFull(this,0);
    }
    @Override public Component ctrl() {return this;}
    /**
     * Caption is unused; text goes through withSummary.
     */
    @Override public String caption() {return "";}
    @Override public void setCaption(String val) {
    }
}
