/*
 * A Vaadin ComboBox of ComboItem entries that adds chainable setters, preset factories and
 * shortcuts for reading and choosing the selection by int key, long key, label or tag. Items live
 * in a ListDataProvider reached through items(), which installs an empty list on first use so that
 * add and withValueAdd can append to it. Value lookups search that collection and select the first
 * match, or clear the selection when nothing matches. The change helpers wrap value-change,
 * custom-value and focus listeners and pass callbacks the chosen key, label or tag, with -1 or
 * null standing for no selection.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.data.provider.DataCommunicator;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.Renderer;
import com.vaadin.flow.shared.Registration;

import datamaster.db.dataobjects.Attr;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class ComboCtrl extends ComboBox<ComboItem> implements ICtrl {
    /**
     * Base factory used by the other presets: items render as an ellipsized span of the label, the
     * background is transparent, and font size and padding are set through style properties.
     */
    public static ComboCtrl of() {
        var combo = new ComboCtrl();
        // Leaves the left margin unset and moves the combo up by two pixels.
        combo.withMargin(null, -2);

        Styles.setBackgroundColorTransparent(combo);
        combo.iFontS();

        combo.setRenderer(new ComponentRenderer<SpanCtrl, ComboItem>(
                item -> SpanCtrl.of(item.label).withEllipsis()));
        Styles.set(combo, "--dm-tf-fontsize", "14px");
        Styles.setPadding(combo, "0");
        return combo;
    }

    public static ComboCtrl of(boolean widthFull) {
        var cb = of();
        if (widthFull) {
            cb.withWidthFull();
        }
        return cb;
    }

    /** Just a description, Combo is readonly */
    public static ComboCtrl designed(String val) {
        // A value that DMUtils.isNotEmpty accepts is added as an item and selected, so the
        // read-only combo displays it; otherwise the selection stays empty.
        ComboCtrl cb = of().withClassicView();
        if (DMUtils.isNotEmpty(val)) {
            cb.withValueAdd(val);
        }
        cb.setReadOnly(true);
        Styles.setPadding(cb, "0");
        return cb;
    }

    public static ComboCtrl designedN(String val) {
        // Like designed, but keeps the default look and sets a zero top margin instead of the
        // classic view and zero padding.
        ComboCtrl cb = of().withMargin(null, 0);
        if (DMUtils.isNotEmpty(val)) {
            cb.withValueAdd(val);
        }
        cb.setReadOnly(true);
        return cb;
    }

    /**
     * Sets a fixed 26px height, which of() builds on.
     */
    public ComboCtrl() {
        withHeight(26);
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

    public ComboCtrl withClassicView() {
        Styles.set(this, "--dm-tf-back-color", "white", "--dm-tf-border-style", "solid");
        return this;
    }

    public ComboCtrl withWidthFull() {
        setWidthFull();
        return this;
    }

    public ComboCtrl withWidthFull(int offset) {
        Styles.setWidthFull(this, offset);
        return this;
    }

    public ComboCtrl withBorder() {
        Styles.setBorder(this, true);
        return this;
    }

    public ComboCtrl withWidth(int w) {
        setWidth(w + "px");
        return this;
    }

    public ComboCtrl withMinWidth(int w) {
        setMinWidth(w + "px");
        return this;
    }

    public ComboCtrl withHeight(int w) {
        setHeight(w + "px");
        return this;
    }

    public ComboCtrl withVisible(boolean val) {
        setVisible(val);
        return this;
    }

    public ComboCtrl withEnabled(boolean val) {
        setEnabled(val);
        return this;
    }

    public ComboCtrl withLabel(String label) {
        setLabel(label);
        return this;
    }

    // true: added custom values get the next index as key, false: they get -1
    private boolean customValueNext = true;

    public ComboCtrl withAllowCustomValue() {
        return withAllowCustomValue(true);
    }

    /**
     * Each call registers another custom-value listener, so a second call makes the typed text
     * pass through withValueAdd twice; add finds the label the second time, so that pass only
     * reselects the same item.
     */
    public ComboCtrl withAllowCustomValue(boolean customValueNext) {
        setAllowCustomValue(true);
        this.customValueNext = customValueNext;
        addCustomValueSetListener(e -> withValueAdd(e.getDetail()));
        return this;
    }

    /**
     * Typed text that fails checkAllowed is dropped: this listener adds no item and leaves the
     * value unchanged.
     */
    public ComboCtrl withAllowCustomValue(Predicate<String> checkAllowed) {
        setAllowCustomValue(true);
        customValueNext = true;

        addCustomValueSetListener(e -> {
            if (checkAllowed.test(e.getDetail())) {
                withValueAdd(e.getDetail());
            }
        });
        return this;
    }

    public ComboCtrl withHint(String name) {
        return (ComboCtrl) iHint(name);
    }

    public ComboCtrl withMargin(Integer left) {
        return (ComboCtrl) iMargin(left, null, null, null);
    }

    public ComboCtrl withMargin(Integer left, Integer top) {
        return (ComboCtrl) iMargin(left, top, null, null);
    }

    public ComboCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {
        return (ComboCtrl) iMargin(left, top, right, bottom);
    }

    public ComboCtrl withStrings(List<String> captions) {
        // Keys are list positions: captions ["a","b"] give items (0,"a") and (1,"b").
        setItems(StreamDM.intRange(0, captions.size()).mapList(i -> ComboItem.of(i, captions.get(i))));
        return this;
    }

    public ComboCtrl withStrings(List<String> captions, String val) {
        setItems(StreamDM.intRange(0, captions.size()).mapList(i -> ComboItem.of(i, captions.get(i))));
        // Selects by label after the items are replaced; a label that is not among the captions
        // clears the selection.
        withValue(val);
        return this;
    }

    public ComboCtrl withStrings(String... captions) {
        setItems(StreamDM.intRange(0, captions.length).mapList(i -> ComboItem.of(i, captions[i])));
        return this;
    }

    public ComboCtrl withPlaceholder(String val) {
        setPlaceholder(val);
        return this;
    }

    public int size() {
        return items().size();
    }

    public boolean empty() {
        return size() == 0;
    }

    /**
     * The data provider must be either the empty default or a ListDataProvider, because any other
     * provider makes the cast in provider() throw ClassCastException. On the empty default an
     * empty list is installed first, so the cast succeeds.
     */
    public Collection<ComboItem> items() {
        if (getDataProvider() instanceof DataCommunicator.EmptyDataProvider) {
            setItems(new ArrayList<ComboItem>());
        }
        return provider().getItems();
    }

    public <T> List<T> itemsTag() {
        // The cast to T is unchecked, so a wrong T only fails with ClassCastException where the
        // caller uses an element.
        return StreamDM.streamDM(items()).mapList(ci -> (T) ci.tag);
    }

    public void add(ComboItem ci) {
        // Appends to the provider's collection, then refreshes so the dropdown shows the new
        // entry.
        items().add(ci);
        provider().refreshAll();
    }

    public ComboItem add(String label) {
        Collection<ComboItem> items = items();
        // Reuses an existing item with the same label. Otherwise the new key is the current item
        // count (three items give key 3), or -1 when customValueNext is false.
        ComboItem ci = StreamDM.streamDM(items).filterFirst(cp -> label.equals(cp.label));
        if (ci == null) {
            ci = ComboItem.of(customValueNext ? items.size() : -1, label);
            items.add(ci);
            provider().refreshAll();
        }
        return ci;
    }

    private ListDataProvider<ComboItem> provider() {
        return (ListDataProvider<ComboItem>) getDataProvider();
    }

    public final ComboCtrl withFill(Object... argc) {
        if (argc.length == 0) {
            return this;
        }
        // Arguments are pairs of int key and label: withFill(1, "A", 2, "B") gives two items. Each
        // key must be an Integer or the cast fails, and the pair count is argc.length / 2, so with
        // an odd count the last argument is not read.
        List<ComboItem> stream = StreamDM.intRange(0, argc.length / 2)
                .mapList(i -> ComboItem.of((int) argc[2 * i], DMUtils.assertNull(argc[2 * i + 1])));
        setItems(stream);
        return this;
    }

    // value ============================

    public int valueKey() {
        ComboItem comboItem = getValue();
        // -1 means no selection; items built with a long key report key 0 here.
        return comboItem == null ? -1 : comboItem.key;
    }

    public long valueKeyL() {
        ComboItem comboItem = getValue();
        // Items built with an int key report lKey 0 here.
        return comboItem == null ? -1 : comboItem.lKey;
    }

    public String valueLabel() {
        ComboItem comboItem = getValue();
        return comboItem == null ? "" : comboItem.label;
    }

    public boolean isValueLabel(String val) {
        // A null val throws NullPointerException.
        return val.equals(valueLabel());
    }

    public Object valueTag() {
        ComboItem comboItem = getValue();
        return comboItem == null ? null : comboItem.tag;
    }

    public ComboCtrl withClearButton() {
        setClearButtonVisible(true);
        return this;
    }

    public ComboCtrl withNullValue() {
        setValue(null);
        return this;
    }

    public ComboCtrl withValue(Predicate<ComboItem> predicate) {
        // Selects the first item that matches, or clears the selection when none does.
        setValue(StreamDM.streamDM(items()).filterFirst(predicate));
        return this;
    }

    public ComboCtrl withValue(ComboItem ci) {
        // Matches by identity, so an item that is not in the list clears the selection even if its
        // key and label match an entry.
        setValue(StreamDM.streamDM(items()).filterFirst(cp -> cp == ci));
        return this;
    }

    public ComboCtrl withValue(int key) {
        setValue(StreamDM.streamDM(items()).filterFirst(cp -> cp.key == key));
        return this;
    }

    public ComboCtrl withValue(long key) {
        // Chosen by argument type: withValue(5) searches int keys, while withValue(5L) searches
        // long keys.
        setValue(StreamDM.streamDM(items()).filterFirst(cp -> cp.lKey == key));
        return this;
    }

    public ComboCtrl withValueFirst() {
        setValue(items().stream().findFirst().orElse(null));
        return this;
    }

    public ComboCtrl withValueAdd(String label) {
        // Adds the label through add when it is missing, then selects it.
        setValue(add(label));
        return this;
    }

    public boolean isNull() {
        return getValue() == null;
    }

    public ComboCtrl withValueAdd(int key, String label) {
        return withValueAdd(ComboItem.of(key, label), false);
    }

    public ComboCtrl withValueAdd(long key, String label) {
        return withValueAdd(ComboItem.of(key, label), true);
    }

    public ComboCtrl withValueAdd(ComboItem item, boolean isLong) {
        Collection<ComboItem> items = items();
        // Compares long keys or int keys as isLong says. A missing item replaces the whole item
        // list with just that item before it is selected.
        ComboItem ci = StreamDM.streamDM(items)
                .filterFirst(cp -> isLong ? (item.lKey == cp.lKey) : (item.key == cp.key));
        if (ci == null) {
            setItems(item);
            ci = item;
        }
        setValue(ci);
        return this;
    }

    public ComboCtrl withValue(String label) {
        // null is handled here because label.equals would otherwise throw.
        if (label == null) {
            setValue(null);
        } else {
            setValue(StreamDM.streamDM(items()).filterFirst(cp -> label.equals(cp.label)));
        }
        return this;
    }

    public ComboCtrl withItems(List<ComboItem> items) {
        setItems(items);
        return this;
    }

    public ComboCtrl withItemsA(List<Attr> items) {
        return withItems(items, a -> a.id, a -> a.name);
    }

    public ComboCtrl withItemsATag(List<Attr> items) {
        // Also keeps each Attr as the tag, which can be read later through valueTag or itemsTag.
        setItems(StreamDM.streamDM(items).mapList(item -> ComboItem.of(item.id, item.name, item)));
        return this;
    }

    public <T> ComboCtrl withItems(List<T> items, Function<T, Integer> idF,
            Function<T, String> captionF) {
        // A null id from idF throws NullPointerException when it is unboxed.
        setItems(StreamDM.streamDM(items).mapList(item -> ComboItem.of(idF.apply(item).intValue(), captionF.apply(item))));
        return this;
    }

    public <T> ComboCtrl withItemsL(List<T> items, Function<T, Long> idF,
            Function<T, String> captionF) {
        setItems(StreamDM.streamDM(items).mapList(item -> ComboItem.of(idF.apply(item).longValue(), captionF.apply(item))));
        return this;
    }

    // Listeners ===========================

    public ComboCtrl withChanger(Consumer<Integer> changer) {
        // Receives -1 when the selection is cleared.
        addValueChangeListener(e -> changer.accept(e.getValue() == null ? -1 : e.getValue().key));
        return this;
    }

    public ComboCtrl withChangerL(Consumer<Long> changer) {
        // Receives -1L when the selection is cleared.
        addValueChangeListener(e -> changer.accept(e.getValue() == null ? -1L : e.getValue().lKey));
        return this;
    }

    public ComboCtrl withChangerItem(Consumer<ComboItem> changer) {
        addValueChangeListener(e -> changer.accept(e.getValue()));
        return this;
    }

    public ComboCtrl withChangerLabel(Consumer<String> changer) {
        addValueChangeListener(e -> changer.accept(e.getValue() == null ? null : e.getValue().label));
        // The custom-value listener is only added when custom values are already allowed, so
        // withAllowCustomValue must come first for typed text to reach changer.
        if (isAllowCustomValue()) {
            addCustomValueSetListener(e -> {
                changer.accept(e.getDetail());
            });
        }
        return this;
    }

    public ComboCtrl withChangerTag(Consumer<Object> changer) {
        addValueChangeListener(e -> changer.accept(e.getValue() == null ? null : e.getValue().tag));
        return this;
    }

    public ComboCtrl withChangerUser(Consumer<Integer> changer) {
        // Passes on only changes made in the browser and ignores server-side changes such as
        // withValue.
        addValueChangeListener(e -> {
            if (e.isFromClient()) {
                changer.accept(e.getValue() == null ? -1 : e.getValue().key);
            }
        });
        return this;
    }

    public ComboCtrl withRenderer(Renderer<ComboItem> renderer) {
        setRenderer(renderer);
        return this;
    }

    public ComboCtrl withSpanRenderer() {
        setRenderer(new ComponentRenderer<SpanCtrl, ComboItem>(item -> SpanCtrl.of(item.label)));
        return this;
    }

    public ComboCtrl withTypesRenderer() {
        // Each entry shows the icon that Icons.typeIcon gives for the item's int key, followed by
        // the ellipsized label.
        setRenderer(new ComponentRenderer<Component, ComboItem>(item -> {
            LayoutVG hor = LayoutVG.horFull();
            hor.add(Icons.typeIcon(item.key));
            hor.span(item.label).withMargin(8).withWidthFull().withEllipsis();
            return hor.ctrl();
        }));
        return this;
    }

    /**
     * Holds only the latest registration from changerReg; a second call replaces it.
     */
    private Registration regChanger;

    // the focus listener removes itself after the first call unless the combo is read-only
    public void changerReg(Consumer<Long> consumer) {
        regChanger = addFocusListener(e -> {
            consumer.accept(valueKeyL());
            // While the combo is read-only the listener stays registered, so the consumer runs on
            // every focus.
            if (isReadOnly()) {
                return;
            }
            regChanger.remove();
        });
    }

    public Registration changerRegNoDel(Consumer<Long> consumer) {
        // Unlike changerReg, this never removes the listener itself; the caller removes it through
        // the returned Registration.
        return addFocusListener(e -> {
            consumer.accept(valueKeyL());
        });
    }

    public void setParentVisible(boolean vis) {
        // Does nothing when the combo has no parent.
        getParent().ifPresent(ctrl -> ctrl.setVisible(vis));
    }

    public static void setEnabled(boolean val, ComboCtrl... items) {
        StreamDM.streamDM(items).forEach(item -> item.setEnabled(val));
    }

}
