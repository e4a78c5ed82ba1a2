/*
 * Wraps a Vaadin Grid so that rows live in one owned list, tblData, which the constructor hands to
 * the grid as its in-memory data provider. Most mutators change that list directly and leave
 * redrawing to an explicit refresh, so callers must refresh after bulk edits. Fluent "with"
 * methods configure styling, columns and a lazy callback provider, which replaces the list-backed
 * provider. Item-level helpers cover selection, context menus, drag-and-drop reordering, row
 * moving and text filtering. A second layer maps column keys to component providers so that cell
 * and footer values can be read back as text or numbers.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSingleSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.dnd.GridDropLocation;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableComparator;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import elemental.json.impl.JreJsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implements IGridTree by returning itself from grid(), so shared tree/grid code can address this
 * component directly.
 */
public class GridFlow<T> extends Grid<T> implements IGridTree<T> {

    /**
     * Holds the row being dragged from drag start until drag end, and the drop listener reads it
     * to know which row to move.
     */
    private T draggedItem;
    /**
     * Backing list for the in-memory provider; edits to it show up in the grid only after a
     * refresh.
     */
    private final List<T> tblData;
    /**
     * Component providers keyed by column key, read back by propertyValue to extract cell text.
     */
    private final Map<String, ValueProvider<T, Component>> valueProviders = new HashMap<>();
    /**
     * Footer contents keyed by property, returned through getFooterValue.
     */
    private final Map<Object, Object> footerValues = new HashMap<>();
    private String fontSize = "";
    private String fontFamily = "";
    /**
     * Only stored and reported here; nothing in this class sorts differently because of it.
     */
    private boolean inMemorySort = false;
    private String linkStyle;
    public T copyRow;
    /**
     * Keys whose cell and footer values propertyValue and getFooterValue convert to Double instead
     * of returning text.
     */
    private final Set<String> numericKeys = new HashSet<>();
    private String hFontSize = "";
    private GridContextMenu<T> gridMenu;

    /**
     * After this the grid reads rows from the callback, so list-based methods such as add, remove
     * and stream still act on tblData, which is no longer shown.
     */
    public static <T> GridFlow<T> lazy(ILazyGridProvider<T> iProvider) {
        GridFlow<T> grid = new GridFlow<>();
        return grid.withLazyProvider(iProvider);
    }

    public static <T> GridFlow<T> multi() {
        GridFlow<T> grid = new GridFlow<>();
        grid.setSelectionMode(SelectionMode.MULTI);
        return grid;
    }

    public GridFlow() {
        this(true);
    }

    /**
     * Without a border, withNoBorder also switches selection off, so a borderless grid cannot
     * select rows.
     */
    public GridFlow(boolean border) {
        setSizeFull();
        if (!border) {
            withNoBorder();
        }
        addClassName("classicgrid");
        if (border) {
            addClassName("rowbordergrid");
        }
        addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);

        tblData = new ArrayList<>();
        // The in-memory provider keeps a reference to this list, which is why later edits to
        // tblData reach the grid after a refresh.
        setItems(tblData);
    }

    public GridFlow<T> withNoneSelectionMode() {
        setSelectionMode(SelectionMode.NONE);
        return this;
    }

    public GridFlow<T> withMarginCells() {
        addClassName("margincellgrid");
        return this;
    }

    /**
     * Besides dropping the borders, this sets selection mode to NONE, which later selection calls
     * inherit.
     */
    public GridFlow<T> withNoBorder() {
        setSelectionMode(SelectionMode.NONE);
        addThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS,
                GridVariant.LUMO_NO_BORDER);
        return this;
    }

    /**
     * Zero or negative heights are ignored and leave the current height in place.
     */
    public GridFlow<T> withHeight(int h) {
        if (h > 0) {
            setHeight(h + "px");
        }
        return this;
    }

    public GridFlow<T> withMargin(Integer left, Integer top) {
        Styles.setMargin(this, left, top);
        return this;
    }

    public GridFlow<T> withMinHeight(int h) {
        if (h > 0) {
            setMinHeight(h + "px");
        }
        return this;
    }

    public GridFlow<T> withColumns() {
        addThemeVariants(GridVariant.LUMO_COLUMN_BORDERS);
        return this;
    }

    /**
     * Only the first active sort order is passed on: its column id (or "" when the column has
     * none) and direction, ascending when nothing is sorted. A grid sorted by column "name"
     * descending fetches rows 50-99 as fetchLazy(50, 50, "name", DESCENDING).
     */
    public GridFlow<T> withLazyProvider(ILazyGridProvider<T> iProvider) {
        setItems(query -> {
            String prop = "";
            SortDirection direction = SortDirection.ASCENDING;
            List<GridSortOrder<T>> orders = getSortOrder();
            if (DMUtils.isNotEmpty(orders)) {
                prop = orders.get(0).getSorted().getId().orElse("");
                direction = orders.get(0).getDirection();
            }
            return iProvider.fetchLazy(query.getOffset(), query.getLimit(), prop, direction);
        }, query -> iProvider.lazyCount());
        return this;
    }

    /**
     * The consumer gets null when the selection is cleared, since getFirstSelectedItem is then
     * empty.
     */
    public void selector(Consumer<T> consumer) {
        addSelectionListener(e -> {
            consumer.accept(e.getFirstSelectedItem().orElse(null));
        });
    }

    /**
     * Null entries are dropped and the rest appended; the grid is not refreshed here.
     */
    public GridFlow<T> withItems(List<T> items) {
        if (DMUtils.isNotEmpty(items)) {
            tblData.addAll(StreamDM.streamDM(items).filterList(Objects::nonNull));
        }
        return this;
    }

    /**
     * The cast holds only in single-selection mode; in MULTI or NONE mode it throws
     * ClassCastException.
     */
    public void denyDeselect() {
        ((GridSingleSelectionModel<?>) grid().getSelectionModel()).setDeselectAllowed(false);
    }

    public String headerFontSize() {
        return hFontSize;
    }

    /**
     * Only the first call has any effect, and listeners are registered only when at least one
     * callback is given.
     */
    public GridFlow<T> contextMenu(Consumer<GridContextMenu<T>> onRow, Consumer<GridContextMenu<T>> onHeader) {
        if (gridMenu != null) {
            return this;
        }
        gridMenu = new GridContextMenu<>(grid());
        if (onRow != null || onHeader != null) {
            getElement().addEventListener("vaadin-context-menu-before-open", e -> {
                // The menu is emptied before each opening so the callbacks rebuild its items for
                // the row or header clicked.
                gridMenu.removeAll();
                Object it = e.getEventData().get("event.detail");
                if (it != null) {
                    JreJsonObject jo = (JreJsonObject) it;
                    String key = jo.get("key").asString();
                    // An empty row key means the click landed outside a data row, which is treated
                    // as the header.
                    if (DMUtils.isEmpty(key)) {
                        if (onHeader != null) {
                            onHeader.accept(gridMenu);
                        }
                    } else if (onRow != null) {
                        onRow.accept(gridMenu);
                    }
                }
            });
            getElement().addEventListener("contextmenu", event -> {
                // Requesting preventDefault() as event data makes the browser run it, suppressing
                // its own context menu.
                Object it = event.getEventData().get("event.currentTarget.getEventContext(event).item");
                if (it != null) {
                    JreJsonObject jo = (JreJsonObject) it;
                    String key = jo.get("key").asString();
                    // The client sends the row's data-communicator key, which the key mapper turns
                    // back into the server-side item before it is selected.
                    T item = getDataCommunicator().getKeyMapper().get(key);
                    if (item != null) {
                        select(item);
                    }
                }
            }).addEventData("event.preventDefault()").addEventData("event.currentTarget.getEventContext(event).item");
        }
        return this;
    }

    /**
     * Works only in MULTI selection mode; asMultiSelect throws in other modes.
     */
    public Set<T> multiSelected() {
        return asMultiSelect().getValue();
    }

    /**
     * The cast is valid only while the list-backed provider is in use, not after withLazyProvider.
     */
    private ListDataProvider<T> dataProvider() {
        return (ListDataProvider<T>) getDataProvider();
    }

    @Override
    public Grid<T> grid() {
        return this;
    }

    /**
     * Returns the first selected item, or null when nothing is selected.
     */
    public T selected() {
        return StreamDM.streamDM(getSelectedItems()).findFirst().orElse(null);
    }

    public void selectFirst() {
        if (DMUtils.isNotEmpty(tblData)) {
            select(tblData.get(0));
        }
    }

    public boolean isEmpty() {
        return tblData == null || tblData.isEmpty();
    }

    public int size() {
        return tblData.size();
    }

    public StreamDM<T> stream() {
        return StreamDM.streamDM(tblData);
    }

    public void refresh(T item) {
        getDataProvider().refreshItem(item);
    }

    public void refreshAll() {
        getDataProvider().refreshAll();
    }

    public void clear() {
        clear(false);
    }

    /**
     * With refresh false the grid keeps showing the old rows until something refreshes it.
     */
    public void clear(boolean refresh) {
        tblData.clear();
        if (refresh) {
            getDataProvider().refreshAll();
        }
    }

    /**
     * Selects the row first, then passes its column id, or "" when the column has no id or none
     * was hit.
     */
    public GridFlow<T> dblClicker(BiConsumer<T, String> consumer) {
        addItemDoubleClickListener(e -> {
            select(e.getItem());
            consumer.accept(e.getItem(), e.getColumn() == null ? "" : e.getColumn().getId().orElse(""));
        });
        return this;
    }

    public void addAll(List<T> items) {
        if (DMUtils.isNotEmpty(items)) {
            tblData.addAll(StreamDM.streamDM(items).filterList(Objects::nonNull));
        }
    }

    /**
     * Unlike add and addAll, removal refreshes the grid at once.
     */
    public void remove(T item) {
        tblData.remove(item);
        getDataProvider().refreshAll();
    }

    public int index(T item) {
        return tblData.indexOf(item);
    }

    /**
     * The index must be in 0..size(); nothing is refreshed.
     */
    public void add(int idx, T item) {
        tblData.add(idx, item);
    }

    public void add(T item) {
        add(item, false);
    }

    public void add(T item, boolean refresh) {
        tblData.add(item);
        if (refresh) {
            getDataProvider().refreshAll();
        }
    }

    public List<T> allItems() {
        return tblData;
    }

    /**
     * Goes through the data provider, so unlike allItems the result honours any filters set by
     * setFilter and, after withLazyProvider, comes from the callback.
     */
    public List<T> nodes() {
        return getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
    }

    /**
     * Positions come from indexOf, so with duplicate entries only the first equal occurrence of
     * each item is swapped.
     */
    public void swap(T id1, T id2) {
        if (id1 == null || id2 == null) {
            return;
        }
        int idx1 = tblData.indexOf(id1);
        int idx2 = tblData.indexOf(id2);
        tblData.set(idx1, id2);
        tblData.set(idx2, id1);
        refreshAll();
    }

    /**
     * Drop mode is on only while a drag is in progress and is switched back off when the drag
     * ends.
     */
    public void dragDrop(Runnable onDrop) {
        setRowsDraggable(true);
        addDragStartListener(event -> {
            draggedItem = event.getDraggedItems().get(0);
            setDropMode(GridDropMode.BETWEEN);
            refreshAll();
        });
        addDragEndListener(event -> {
            draggedItem = null;
            setDropMode(null);
        });
        addDropListener(event -> {
            T dropOverItem = event.getDropTargetItem().orElse(null);
            if (dropOverItem != null && !dropOverItem.equals(draggedItem)) {
                // The dragged row is removed before the target index is read. With [A,B,C],
                // dropping A BELOW C gives [B,C], then index 1+1=2, so [B,C,A].
                tblData.remove(draggedItem);
                int dropIndex = tblData.indexOf(dropOverItem) + (event.getDropLocation() == GridDropLocation.BELOW ? 1 : 0);
                tblData.add(dropIndex, draggedItem);
                dataProvider().refreshAll();
            }
            // onDrop runs on every drop, including drops on the dragged row itself or outside any
            // row where nothing moved.
            if (onDrop != null) {
                onDrop.run();
            }
        });
    }

    /**
     * Affects only columns that already exist, so call it after adding columns.
     */
    public GridFlow<T> withColsResizable() {
        withColumns();
        StreamDM.streamDM(getColumns()).forEach(col -> col.setResizable(true));
        return this;
    }

    public GridFlow<T> withColStr(ValueProvider<T, String> provider) {
        colString(provider);
        return this;
    }

    public GridFlow<T> withColStr(String header, ValueProvider<T, String> provider) {
        colString(header, provider);
        return this;
    }

    public GridFlow<T> withColStr(String header, int w, ValueProvider<T, String> provider) {
        colString(header, w, provider);
        return this;
    }

    /**
     * Also switches selection off before the column is added.
     */
    public GridFlow<T> withColCtrlNotSelected(ValueProvider<T, Component> provider) {
        withNoneSelectionMode().colCtrl(provider);
        return this;
    }

    public GridFlow<T> withColCtrl(ValueProvider<T, Component> provider) {
        colCtrl(provider);
        return this;
    }

    public GridFlow<T> withColCtrl(String header, ValueProvider<T, Component> provider) {
        colCtrl(header, provider);
        return this;
    }

    public GridFlow<T> withColCtrl(String header, int w, ValueProvider<T, Component> provider) {
        colCtrl(header, w, provider);
        return this;
    }

    public GridFlow<T> withColCtrl(int w, ValueProvider<T, Component> provider) {
        colCtrl(w, provider);
        return this;
    }

    public GridFlow<T> withColStrId(String id, ValueProvider<T, String> provider) {
        colString(provider).setId(id);
        return this;
    }

    public GridFlow<T> withColStrId(String id, String header, ValueProvider<T, String> provider) {
        colString(header, provider).setId(id);
        return this;
    }

    public GridFlow<T> withColCtrlKey(String key, String header, int w, ValueProvider<T, Component> provider) {
        colCtrl(header, w, provider).setKey(key);
        return this;
    }

    /**
     * The id set here is what withLazyProvider passes to the lazy provider as the sort property.
     */
    public GridFlow<T> withColCtrlSorted(String id, String header, int w, ValueProvider<T, Component> provider) {
        colCtrl(header, w, provider).setSortable(true).setId(id);
        return this;
    }

    public GridFlow<T> withColStrSorted(String id, String header, int w, ValueProvider<T, String> provider) {
        colString(header, w, provider).setSortable(true).setId(id);
        return this;
    }

    /**
     * Any earlier filter is cleared first, and an empty filter text leaves the grid unfiltered.
     * Otherwise a row matches if vp's text for any column index from 0 to the current column count
     * minus one contains the filter. With three columns the predicate checks vp(row,0) or
     * vp(row,1) or vp(row,2).
     */
    public void setFilter(String filter, BiFunction<T, Integer, String> vp) {
        ListDataProvider<T> dataProvider = (ListDataProvider<T>) getDataProvider();
        dataProvider.clearFilters();
        if (DMUtils.isNotEmpty(filter)) {
            int size = getColumns().size();
            SerializablePredicate<T> res = array -> DMUtils.checkContains(vp.apply(array, 0), filter);
            for (int i = 1; i < size; i++) {
                // Copied into an effectively final local so each lambda keeps its own column
                // index.
                int k = i;
                res = res.or(array -> DMUtils.checkContains(vp.apply(array, k), filter));
            }
            dataProvider.addFilter(res);
        }
    }

    public void setValueProvider(String key, ValueProvider<T, Component> provider) {
        valueProviders.put(key, provider);
    }

    /**
     * Marks the key numeric so that its cell and footer values are parsed to Double when read
     * back.
     */
    public void setValueProvider(String key, ValueProvider<T, Component> provider, boolean isNumeric) {
        valueProviders.put(key, provider);
        if (isNumeric) {
            numericKeys.add(key);
        }
    }

    /**
     * Keys without a registered provider yield "". Components that are neither SpanCtrl nor
     * DivCtrl come back unchanged; otherwise text is taken from the span itself or from a
     * DivCtrl's first child, descending one extra DivCtrl level.
     */
    public Object propertyValue(Object itemId, Object propId) {
        String key = DMUtils.assertNull(propId);
        if (valueProviders.containsKey(key)) {
            ValueProvider<T, Component> vp = valueProviders.get(key);
            Object val = vp.apply((T) itemId);
            if (val instanceof SpanCtrl || val instanceof DivCtrl) {
                String res;
                if (val instanceof SpanCtrl) {
                    res = ((SpanCtrl) val).getText();
                } else {
                    Component ctrl = ((DivCtrl) val).getChildren().findFirst().orElse(null);
                    if (ctrl instanceof DivCtrl) {
                        ctrl = ((DivCtrl) ctrl).getChildren().findFirst().orElse(null);
                    }
                    if (ctrl instanceof SpanCtrl) {
                        res = ((SpanCtrl) ctrl).getText();
                    } else {
                        res = "";
                    }
                }

                // When a span has no text, its innerHTML is used instead, with that particular
                // background-styled span wrapper removed.
                if (DMUtils.isEmpty(res) && val instanceof SpanCtrl) {
                    res = Styles.getProperty((SpanCtrl) val, "innerHTML");
                    res = res.replace("<span style='background-color:#ffca33'>", "").replace("</span>", "");
                }
                // Numeric keys normalise decimal commas and remove spaces and non-breaking spaces:
                // "1 234,5" becomes "1234.5" and then 1234.5. Double.MIN_VALUE is passed as the
                // parse fallback, and that result becomes null.
                if (numericKeys.contains(key)) {
                    String snew = res.replace(',', '.').replace("\u00A0", "").replace(" ", "");
                    double dbl = DMUtils.parseDouble(snew, Double.MIN_VALUE);
                    return dbl == Double.MIN_VALUE ? null : dbl;
                }
                return res;
            }
            return val;
        }
        return "";
    }

    public void addFooterValue(Object prop, Object val) {
        footerValues.put(prop, val);
    }

    public void clearFooters() {
        footerValues.clear();
    }

    /**
     * Applies the same numeric normalisation as propertyValue, turning the stored footer value
     * into a string first; non-numeric keys return the stored object as is.
     */
    public Object getFooterValue(Object prop) {
        Object val = footerValues.get(prop);
        String key = DMUtils.assertNull(prop);

        if (numericKeys.contains(key)) {
            String snew = DMUtils.assertNull(val).replace(',', '.').replace("\u00A0", "").replace(" ", "");
            double dbl = DMUtils.parseDouble(snew, Double.MIN_VALUE);
            return dbl == Double.MIN_VALUE ? null : dbl;
        }
        return val;
    }

    public boolean hasFooter() {
        return !DMUtils.isEmpty(footerValues);
    }

    public void setFontSize(String val) {
        fontSize = val;
    }

    public void setHeaderFontSize(String val) {
        hFontSize = val;
    }

    public void setFontFamily(String val) {
        fontFamily = val;
    }

    /**
     * Returns -1 when unset. "14px" has its suffix removed and parses as 14; other values are
     * parsed whole.
     */
    public int fontSize() {
        if (DMUtils.isEmpty(fontSize)) {
            return -1;
        }
        if (fontSize.endsWith("px")) {
            return DMUtils.parseInt(fontSize.substring(0, fontSize.length() - 2));
        }
        return DMUtils.parseInt(fontSize);
    }

    public String fontFamily() {
        return fontFamily;
    }

    public void setMemorySort() {
        inMemorySort = true;
    }

    public boolean isMemorySort() {
        return inMemorySort;
    }

    /**
     * Fetches every row in the grid's current sort order. The order is passed both as key-based
     * sort orders and as a chained in-memory comparator, so list-backed and key-aware providers
     * each get a form they can use.
     */
    public List<T> sortedItemIds() {
        // Get the current sort order.
        List<QuerySortOrder> gc = new ArrayList<>();
        StreamDM.streamDM(getSortOrder()).forEach(s -> {
            gc.add(new QuerySortOrder(s.getSorted().getKey(), s.getDirection()));
        });

        // inMemorySorting is null when no sort order is set
        SerializableComparator<T> inMemorySorting = getSortOrder().stream().map(order -> order.getSorted().getComparator(order.getDirection()))
                .reduce((comparator1, comparator2) -> comparator1.thenComparing(comparator2)::compare)
                .orElse(null);

        Stream<T> stream = getDataProvider().fetch(
                new Query<>(0, Integer.MAX_VALUE, gc, inMemorySorting, null));
        List<T> lst = new ArrayList<>();
        stream.forEach(lst::add);
        return lst;
    }

    public void setLinkStyle(String style) {
        this.linkStyle = style;
    }

    public String getLinkStyle() {
        return linkStyle;
    }

    /**
     * Adds the icon only when a move is possible, so the first row gets no up icon and the last no
     * down icon. The command reuses the index captured at build time: for [A,B,C], moving B down
     * removes it to give [A,C] and inserts at 2, giving [A,C,B].
     */
    public void moveRowIcon(LayoutVG layout, ImageCtrl icon, boolean up, T item) {
        int idx = index(item);
        boolean canMove = up ? idx > 0 : idx < size() - 1;
        if (canMove) {
            layout.add(icon.withCmd(() -> {
                remove(item);
                if (up) {
                    add(idx - 1, item);
                } else {
                    if (idx < size()) {
                        add(idx + 1, item);
                    }
                }
                refreshAll();
            }).withMargin(null, 4));
        }
    }
}
