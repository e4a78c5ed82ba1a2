/*
 * Radio button group whose items are ComboItem key/label pairs, with a fluent API for filling,
 * selecting and listening. Items can come from plain strings, whose keys are their positions, from
 * key/label argument pairs, or from ready ComboItems. Selection and change listeners then work by
 * label, by key or by item. Throughout, -1 and an empty label stand for no selection. Items must
 * be set before selecting by key or label, because those methods search the current items.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.function.SerializablePredicate;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RadioCtrl extends RadioButtonGroup<ComboItem> implements ICtrl {
    public static RadioCtrl of() {
        return  new RadioCtrl();
    }
    /**
     * Private, so instances come only from of(). The two CSS variables shrink the radio circles to
     * 16px.
     */
    private RadioCtrl() {
        iFontS();
        Styles.set(this,
                "--_radio-button-size","16px",
                "--vaadin-radio-button-size","16px");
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
    public RadioCtrl withFontXS() {
        iFontXS();
        return this;
    }
    public RadioCtrl withMargin(Integer left) {
        iMargin(left,null,null,null);
        return this;
    }
    public RadioCtrl withMargin(Integer left, Integer top) {
        iMargin(left,top,null,null);
        return this;
    }
    public RadioCtrl withPaddingTop(int top) {
        Styles.setPadding(this,null,top);
        return this;
    }
    public RadioCtrl withWidthFull() {
        Styles.setWidthFull(this,0);
        return this;
    }
    public RadioCtrl withHeight(int h) {
        Styles.setHeight(this,h);
        return this;
    }
    /**
     * Keys are list positions, so ["A","B"] yields the items 0:A and 1:B. Empty input clears the
     * items instead of keeping the old ones.
     */
    public final void setStringItems(List<String> items) {
        if (DMUtils.isEmpty(items)) {
            setItems(new ArrayList<>());
            return;
        }
        withItems(
                StreamDM.intRange(0, items.size()).mapList(i -> ComboItem.of(i,items.get(i)))
        );
    }
    public final RadioCtrl withItems(String... items) {
        return withItems(
                StreamDM.intRange(0, items.length).mapList(
                        i -> ComboItem.of(i,items[i])));
    }
    public final RadioCtrl withItems(List<ComboItem> items) {
        setItems(items);
        return this;
    }
    // argc holds key/label pairs
    public final void fill(Object... argc) {
        if (DMUtils.isEmpty(argc)) {
            return;
        }
        // Arguments are read two at a time, so fill(3,"Yes",5,"No") gives the items 3:Yes and
        // 5:No. An odd trailing argument is dropped by the integer division, and each key must be
        // an Integer for the cast.
        withItems(
                StreamDM.intRange(0, argc.length/2).mapList(
                        i->ComboItem.of((int)argc[2*i],DMUtils.assertNull(argc[2*i+1]))));
    }
    /**
     * Collects the items now in the data view into a new list, so the lookups by key or label see
     * the most recent setItems.
     */
    public Collection<ComboItem> items() {
        return getListDataView().getItems().collect(Collectors.toList());
    }
    /**
     * Compares labels with equals, so the match is case-sensitive. A null caption clears the
     * selection.
     */
    public RadioCtrl withStartValue(String caption) {
        if (caption==null)
            setValue(null);
        else
            setValue(StreamDM.streamDM(items()).filterFirst(cp -> cp.label.equals(caption)));
        return this;
    }
    /**
     * -1 is the key that means no selection, matching what valueKey and withChangerKey report.
     */
    public RadioCtrl withValue(int key) {
        if (key==-1)
            setValue(null);
        else
            setValue(StreamDM.streamDM(items()).filterFirst(cp -> cp.key==key));
        return this;
    }
    /**
     * The listener casts the value to ComboItem. A cleared selection reaches the consumer as null
     * here, as -1 in withChangerKey and as null in withChangerItem.
     */
    public RadioCtrl withChanger(Consumer<String> changer) {
        addValueChangeListener((HasValue.ValueChangeListener & Serializable) e ->
                changer.accept(e.getValue()==null ? null : ((ComboItem) e.getValue()).label));
        return this;
    }
    public RadioCtrl withChangerKey(Consumer<Integer> changer) {
        addValueChangeListener((HasValue.ValueChangeListener & Serializable) e ->
                changer.accept(e.getValue()==null ? -1 : ((ComboItem) e.getValue()).key));
        return this;
    }
    public RadioCtrl withChangerItem(Consumer<ComboItem> changer) {
        addValueChangeListener((HasValue.ValueChangeListener & Serializable) e ->
                changer.accept((ComboItem) e.getValue()));
        return this;
    }
    /**
     * Picks the first item in data view order, or clears the selection when there are no items.
     */
    public RadioCtrl withValueFirst() {
        setValue(items().stream().findFirst().orElse(null));
        return this;
    }
    public int valueKey() {
        ComboItem comboItem = getValue();
        return comboItem==null ? -1 : comboItem.key;
    }
    public String valueLabel() {
        ComboItem comboItem = getValue();
        return comboItem==null ? "" : comboItem.label;
    }
    // reports new and old keys only for changes made by the user
    public void changerUser(BiConsumer<Integer, Integer> consumer) {
        addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
                if (e.isFromClient())
                    consumer.accept(e.getValue()==null?-1:((ComboItem) e.getValue()).key,
                            e.getOldValue()==null?-1:((ComboItem) e.getOldValue()).key);
        });
    }
    /**
     * The provider is called for each item with its key. For example, k -> k != 0 disables only
     * item 0.
     */
    public RadioCtrl withEnabledProvider(Function<Integer,Boolean> provider) {
        setItemEnabledProvider((SerializablePredicate<ComboItem> & Serializable) item ->
                provider.apply(item.key));
        return this;
    }
}
