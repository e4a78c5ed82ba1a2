/*
 * Tab strip whose tabs can be tied to LayoutVG content through the public tabContents map. Tabs
 * added with addTabCtrl are registered in the map, and removeWithContent removes them from the map
 * again. The two-pane selection listener and selectedTabCtrl use the map to find the content for a
 * tab. Tabs added by addTab or withTabClose have no entry, so they map to null.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;

import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class TabsCtrl extends Tabs {
    public final Map<Tab,LayoutVG> tabContents = new HashMap<>();
    public TabsCtrl(boolean multiline) {
        Styles.setTabCtrlVars(this);
        setWidthFull();
        if (multiline) {
            Styles.setTabsMultiline(this);
            addClassName("multiline");
        }
    }
    public TabsCtrl withSelector(Consumer<String> selector) {
        if (selector!=null) {
            // Reports the selected tab's control id, as FormBuilder.ctrlId produces it. No
            // listener is added when selector is null.
            addSelectedChangeListener((ComponentEventListener<SelectedChangeEvent> & Serializable) e -> {
                Tab tb = e.getSelectedTab();
                selector.accept(FormBuilder.ctrlId(tb));
            });
        }
        return this;
    }
    /**
     * Passes the content of the new tab and of the previous tab. Either one is null when that tab
     * has no registered content, or, for the previous tab, when no tab was selected before.
     */
    public TabsCtrl withSelector(BiConsumer<LayoutVG,LayoutVG> selector) {
        addSelectedChangeListener((ComponentEventListener<SelectedChangeEvent> & Serializable)
                e -> selector.accept(tabContents.get(e.getSelectedTab()),tabContents.get(e.getPreviousTab())));
        return this;
    }
    public TabsCtrl withTab(String title, String id) {
        addTab(title,id);
        return this;
    }
    public TabsCtrl asDesigned() {
        setHeight("40px");
        setMinHeight("40px");
        return this;
    }
    public TabsCtrl withTabClose(String title, String id, Runnable cmd) {
        Tab tab = new Tab();
        tab.add(SpanCtrl.of(title).withMargin(8));
        // Clicking the close image removes the tab before running cmd, so cmd runs with the tab
        // already gone.
        tab.add(ImageCtrl.DEL(Ctrls.Locale.OF().close, () -> {
            remove(tab);
            cmd.run();
        }).withMargin(8));
        Styles.setFontM(tab);
        tab.setId(id);
        add(tab);
        return this;
    }
    public Tab addTab(String title, String id) {
        Tab tb = new Tab(title);
        Styles.setFontM(tb);
        tb.setId(id);
        add(tb);
        return tb;
    }
    public List<Tab> children() {
        return FormBuilder.childStream(this).mapList(ctrl -> (Tab)ctrl);
    }

    /**
     * Every component must be a Tab, because of the cast used to drop its mapping.
     */
    public void removeWithContent(Component... components) {
        super.remove(components);
        StreamDM.streamDM(components).forEach(tab -> tabContents.remove((Tab)tab));
    }

    public void addTabCtrl(Tab tab,LayoutVG ctrl) {
        add(tab);
        tabContents.put(tab,ctrl);
    }

    public LayoutVG selectedTabCtrl() {
        return tabContents.get(getSelectedTab());
    }
}
