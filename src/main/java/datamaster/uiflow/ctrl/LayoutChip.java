/*
 * Edits a list of Node values shown as removable chips that wrap inside a bordered, scrollable
 * area. showData loads the chips from strings and stores the change callback, and a left click on
 * the chip area toggles a drop-down list of dictionary values not yet chosen. Picking a value or
 * deleting a chip updates the public items list, adjusts the shown chips and then runs the
 * callback, so callers can read items after each notification.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.charts.events.MouseEventDetails;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import datamaster.db.dataobjects.Node;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**  Chip list editor */
public class LayoutChip extends VerticalLayout {
    /**
     * Holds the current selection, and reload rebuilds the shown chips from this list.
     */
    public final List<Node> items=new ArrayList<>();
    /**
     * Set by showData and run when a chip is selected or deleted, so showData must be called
     * before the user interacts with the control.
     */
    private Runnable changed;
    private Supplier<List<Node>> dictValues;
    private boolean clickBound;
    private ListBox<Node> list;
    private final DivCtrl divLayout;
    private final DivCtrl listLayout;

    /** Allows you to edit a list of values, such as in a multiple select-box */
    public LayoutChip(){
        Styles.set(this, "padding","0");
        setSpacing(false);
        setPadding(false);

        divLayout=new DivCtrl().withSizeFull();
        this.add(divLayout);
        this.setFlexGrow(1, divLayout);
        Styles.setBorder(this, true);
        Styles.setBackgroundColor(this,"white");
        Styles.set(divLayout, "display", "flex",
                "overflow", "auto",
                "flex-wrap", "wrap",
                "scrollbar-width","thin");

        // A 1px-high, full-width strip under the chip area holds the drop-down list, and its
        // z-index keeps the list above neighbouring content.
        listLayout=new DivCtrl()
                .withWidthFull()
                .withHeight(1)
                .withMargin(null,0, null,null);
        this.add(listLayout);
        Styles.set(listLayout,"z-index","100");
    }

    /** show chip list */
    public void showData(List<String> data, Runnable changed, Supplier<List<Node>> dictValues){
        this.changed=changed;
        this.dictValues=dictValues;

        items.clear();

        if(DMUtils.isNotEmpty(data)) {
            // entries may be "id#&#label"; otherwise the whole string is the label
            items.addAll(
             StreamDM.streamDM( data ).mapList( s->{
                    // Example: "42#&#Red" yields Node(42, "Red") by skipping the three-character
                    // separator, and "Red" alone yields Node(-1, "Red").
                    int idx = s.indexOf( "#&#" );
                    if (idx != -1) {
                        long idn = DMUtils.parseLong( s.substring( 0, idx ) );
                        return Node.of( idn, s.substring( idx + 3 ) );
                    }
                    return Node.of( -1L, s );
                }) );
        }

        reload();

        if (!clickBound) {
            clickBound = true;
            divLayout.addClickListener((ComponentEventListener & Serializable)event-> {
                ClickEvent click = (ClickEvent) event;
                if (click.getButton() == MouseEventDetails.MouseButton.LEFT.ordinal()) {
                    showList(this.dictValues);
                }
            });
        }
    }

    private void showList(Supplier<List<Node>> dictValues){
        // The list box is created once, on the first click, and reused afterwards.
        if (list==null) {
            list=new ListBox<>();
            Styles.setBackgroundColor(list, "white");
            Styles.set(list, "z-index","100", "scrollbar-width", "thin");
            Styles.setBorder(list, true);

            list.setHeight("120px");
            list.setWidthFull();
            list.setRenderer(new ComponentRenderer((SerializableFunction & Serializable)item-> SpanCtrl.of(((Node) item).label)));
            list.addValueChangeListener( (HasValue.ValueChangeListener & Serializable)event-> {
                AbstractField.ComponentValueChangeEvent e = (AbstractField.ComponentValueChangeEvent) event;
                // A null value is ignored, but the list is hidden either way.
                if (e.getValue() != null) {
                    items.add((Node) e.getValue());
                    divLayout.add(itemLayout((Node) e.getValue()));
                    changed.run();
                }
                list.setVisible(false);
            });
            listLayout.add(list);
            list.setVisible(false);
        }

        // Each click toggles the list. When opening, the list is refilled from the supplier,
        // leaving out nodes whose id and label both match a chosen item.
        if (!list.isVisible()) {
            // offer only values not already chosen
            list.setItems(StreamDM.streamDM( dictValues.get() )
                    .filter(nd -> StreamDM.streamDM(items)
                            .noneMatch(item -> item.label.equals(nd.label) && item.id == nd.id))
                    .toArray(Node[]::new));
            list.setVisible(true);
        }
        else
            list.setVisible(false);
    }

    private void reload(){
        // The chip area is emptied before one chip per item is added again, so the shown chips
        // match items.
        if(FormBuilder.childStream(divLayout).findAny().isPresent()){
            divLayout.removeAll();
        }
        StreamDM.streamDM(items).forEach(s-> divLayout.add(itemLayout(s)));
    }

    private Component itemLayout(Node nd){
        LayoutVG lh=LayoutVG.hor().withMargin(8);
        ((HasSize)lh.ctrl()).setWidth(null);
        lh.withHeight(16);
        var sc=lh.span(nd.label);
        Styles.set(sc,"font-size", "inherit",
            "font-family", "inherit" );

        // The delete icon removes this node from items, redraws all chips and then notifies the
        // caller.
        lh.imageDel16(()->{
            items.remove(nd);
            reload();
            changed.run();
        },true).withPaddingTop(4).withMargin(4);

        return lh.ctrl();
    }

}
