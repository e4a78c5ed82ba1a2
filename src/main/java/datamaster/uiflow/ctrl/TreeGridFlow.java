/*
 * Wraps a Vaadin TreeGrid around an in-memory TreeData that the constructor builds and wraps in a
 * TreeDataProvider, and adds fluent setup, tree-column builders, navigation and mutation helpers,
 * context menus and drag-and-drop. Most mutators write straight to treeData and leave refreshing
 * the provider to the caller; removeItem is the exception and calls refreshAll itself. Selection
 * links several features: withDblClicker and the context menus select a row before acting, and
 * callers read the result back through selected(). dragDrop keeps the dragged rows in a field
 * between the drag-start, drop and drag-end events.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.ItemDoubleClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.dnd.GridDragEndEvent;
import com.vaadin.flow.component.grid.dnd.GridDragStartEvent;
import com.vaadin.flow.component.grid.dnd.GridDropEvent;
import com.vaadin.flow.component.grid.dnd.GridDropLocation;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.provider.hierarchy.HierarchicalDataCommunicator;
import com.vaadin.flow.data.provider.hierarchy.HierarchyMapper;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.renderer.TemplateRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.shared.Registration;

import datamaster.db.dataobjects.Report;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ui.CssVars;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class TreeGridFlow<T> extends TreeGrid<T> implements IGridTree<T> {

    /**
     * Set on drag start and cleared on drag end; the drop listener reads it in between to append
     * the dragged rows to the list handed to the drop callback.
     */
    private List<T> draggedItems;

    /**
     * Built once in the constructor; provider() and treeData() read it back from
     * getDataProvider(), so they return these same objects unless setDataProvider is called again.
     */
    protected final TreeData<T> treeData;
    protected final TreeDataProvider<T> provider;
    /**
     * Holds the single listener installed by withSelector so that a later call can remove it
     * first; without this, every call would stack another listener.
     */
    private Registration selectedReg = null;
    /**
     * Keyed store for component providers; putting an existing key replaces its provider, and
     * looking up a missing key returns null.
     */
    private final Map<String, ValueProvider<T, Component>> valueProviders = new HashMap<>();

    /**
     * The grid starts wrapping cell text with no row or outer borders; withNoWrapCell and
     * withBorder remove these variants again.
     */
    public TreeGridFlow() {
        setSizeFull();
        addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT, GridVariant.LUMO_NO_ROW_BORDERS, GridVariant.LUMO_NO_BORDER);
        addClassName("treegrid");
        treeData = new TreeData<>();
        provider = new TreeDataProvider<>(treeData);
        setDataProvider(provider);
    }

    /**
     * Every icon tree column builder calls this so that the toggle, icon and name stay on one line
     * instead of wrapping.
     */
    private TreeGridFlow<T> withNoWrapCell() {
        removeThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
        return this;
    }

    public TreeGridFlow<T> withBorder() {
        removeThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS, GridVariant.LUMO_NO_BORDER);
        return this;
    }

    public TreeGridFlow<T> withWidth(int w) {
        setWidth(w + "px");
        return this;
    }

    public TreeGridFlow<T> withMargin(Integer left, Integer top) {
        Styles.setMargin(this, left, top);
        return this;
    }

    /**
     * When the selection is cleared, getFirstSelectedItem is empty and the consumer receives null.
     */
    public TreeGridFlow<T> withSelector(Consumer<T> consumer) {
        if (selectedReg != null)
            selectedReg.remove();
        selectedReg = addSelectionListener((SelectionListener<Grid<T>, T> & Serializable) e ->
                consumer.accept(e.getFirstSelectedItem().orElse(null)));
        return this;
    }

    public TreeGridFlow<T> withNoneSelectionMode() {
        setSelectionMode(SelectionMode.NONE);
        return this;
    }

    @SuppressWarnings("unchecked")
    public TreeGridFlow<T> withDblClicker(Runnable action) {
        // The item is selected before the action runs, so the action can find the clicked row
        // through selected().
        addItemDoubleClickListener((ComponentEventListener<ItemDoubleClickEvent<T>> & Serializable) e -> {
            select(e.getItem());
            action.run();
        });
        return this;
    }

    public void setValueProvider(String key, ValueProvider<T, Component> provider) {
        valueProviders.put(key, provider);
    }

    public ValueProvider<T, Component> valueProvider(String key) {
        return valueProviders.get(key);
    }

    /**
     * This overload passes a modeColor provider that returns an empty string, so the name span
     * gets an empty inline style.
     */
    public Column<T> treeColStr(ValueProvider<T, String> valueProvider, ValueProvider<T, String> imgProvider) {
        return treeColStr(valueProvider, imgProvider, (ValueProvider<T, String> & Serializable)
                n -> "");
    }

    public Column<T> treeColStr(ValueProvider<T, String> valueProvider, ValueProvider<T, String> imgProvider, ValueProvider<T, String> modeColor) {
        return treeColStr(valueProvider, imgProvider, modeColor, null);
    }

    public Column<T> treeColStr(ValueProvider<T, String> valueProvider, ValueProvider<T, String> imgProvider,
                                ValueProvider<T, String> modeColor, ValueProvider<T, Boolean> leafProvider) {
        // By default a row counts as a leaf when the data communicator reports no children for it;
        // a caller-supplied provider replaces this rule.
        if (leafProvider == null)
            leafProvider = (ValueProvider<T, Boolean> & Serializable) n -> !getDataCommunicator().hasChildren(n);
        withNoWrapCell();
        // The four providers fill item.leaf, item.icon, item.name and item.modeColor in the
        // template, and modeColor's string becomes the span's inline style. Sorting compares the
        // displayed names, and the width is reset to unset.
        return addColumn(TemplateRenderer.<T>of("<vaadin-grid-tree-toggle style='margin-top: -12px' leaf='[[item.leaf]]' expanded='{{expanded}}' level='[[level]]'></vaadin-grid-tree-toggle><img style='width:20px; height:20px; margin-right:8px' src='[[item.icon]]' hidden='[[!item.icon]]'><span style='[[item.modeColor]]'>[[item.name]]</span>")
                .withProperty("leaf", leafProvider)
                .withProperty("icon", imgProvider)
                .withProperty("name", valueProvider)
                .withProperty("modeColor", modeColor)
        ).setComparator((a, b) -> compareMaybeComparables(valueProvider.apply(a), valueProvider.apply(b))).setWidth("unset");
    }

    public Column<T> treeColCssStr(ValueProvider<T, String> valueProvider, ValueProvider<T, String> imgProvider,
                                   ValueProvider<T, Boolean> leafProvider, CssVars cssVars) {
        withNoWrapCell();

        // Each value falls back to the default given here when cssVars has no entry, which
        // reproduces the fixed layout of treeColStr.
        String toggleMargin = cssVars.get("--dm-tree-toggle-margin", "-12px 0 0 0");
        String iconSize = cssVars.get("--dm-tree-icon-size", "20px");
        String iconMargin = cssVars.get("--dm-tree-icon-margin", "0 8px 0 0");

        // With the defaults this gives "width:20px; height:20px; margin:0 8px 0 0".
        String imgStyle = "width:" + iconSize + "; height:" + iconSize + "; margin:" + iconMargin;

        // Declarations are appended only for the variables where cssVars.check calls back, so with
        // none of them the span style is empty.
        StringBuilder spanStyle = new StringBuilder();
        cssVars.check("--dm-tree-item-font-family", val -> spanStyle.append("font-family:").append(val).append(";"));
        cssVars.check("--dm-tree-item-font-size", val -> spanStyle.append("font-size:").append(val).append(";"));
        cssVars.check("--dm-tree-item-font-weight", val -> spanStyle.append("font-weight:").append(val).append(";"));
        cssVars.check("--dm-tree-item-color", val -> spanStyle.append("color:").append(val).append(";"));
        cssVars.check("--dm-tree-item-margin", val -> spanStyle.append("margin:").append(val).append(";"));

        String template = "<vaadin-grid-tree-toggle style='margin: " + toggleMargin +
                "' leaf='[[item.leaf]]' expanded='{{expanded}}' level='[[level]]'></vaadin-grid-tree-toggle>" +
                "<img style='" + imgStyle + "' src='[[item.icon]]' hidden='[[!item.icon]]'>" +
                "<span style='" + spanStyle + "'>[[item.name]]</span>";

        // Unlike treeColStr, no modeColor property is bound here; all text styling comes from the
        // template string built above.
        return addColumn(TemplateRenderer.<T>of(template)
                .withProperty("leaf", leafProvider)
                .withProperty("icon", imgProvider)
                .withProperty("name", valueProvider)
        ).setComparator((a, b) -> compareMaybeComparables(valueProvider.apply(a), valueProvider.apply(b)))
                .setWidth("unset");
    }

    /**
     * Shows a smaller green comment after the name; leafness always comes from the data
     * communicator, and the column is not returned to the caller.
     */
    public void treeColCommentStr(ValueProvider<T, String> valueProvider, ValueProvider<T, String> imgProvider, ValueProvider<T, String> commentProvider) {
        ValueProvider<T, Boolean> leafProvider = n -> !getDataCommunicator().hasChildren(n);
        withNoWrapCell();
        addColumn(TemplateRenderer.<T>of(
                        "<vaadin-grid-tree-toggle style='margin-top: -5px' leaf='[[item.leaf]]' expanded='{{expanded}}' level='[[level]]'></vaadin-grid-tree-toggle>" +
                                "<img style='width:20px; height:20px' src='[[item.icon]]'>" +
                                "<span style='margin-left: 12px; font-size: 14px;'>[[item.name]]</span>" +
                                "<span style='margin-left: 12px; font-size: 11px; color: #39b973;'>[[item.comment]]</span>"
                )
                        .withProperty("leaf", leafProvider)
                        .withProperty("icon", imgProvider)
                        .withProperty("name", valueProvider)
                        .withProperty("comment", commentProvider)
        ).setComparator((a, b) -> compareMaybeComparables(valueProvider.apply(a), valueProvider.apply(b))).setWidth("unset");
    }

    /**
     * Minimal tree column with no icon; it does not switch off cell wrapping and does not change
     * the column width.
     */
    public Column<T> treeColStr(ValueProvider<T, String> valueProvider) {
        ValueProvider<T, Boolean> leafProvider = n -> !getDataCommunicator().hasChildren(n);
        return addColumn(TemplateRenderer.<T>of(
                        "<div style='display: flex;'>" +
                                "<vaadin-grid-tree-toggle leaf='[[item.leaf]]' expanded='{{expanded}}' level='[[level]]'>" +
                                "</vaadin-grid-tree-toggle>" +
                                "<div style='font-size: 14px;line-height:12px'>[[item.name]]</div>" +
                                "<div>"
                )
                        .withProperty("leaf", leafProvider)
                        .withProperty("name", valueProvider)
        ).setComparator((a, b) -> compareMaybeComparables(valueProvider.apply(a), valueProvider.apply(b)));
    }

    public Column<T> treeColCtrl(ValueProvider<T, Component> valueProvider) {
        // Vaadin draws the component that the provider returns next to the hierarchy toggle.
        return addComponentHierarchyColumn(valueProvider);
    }

    public void selectFirst() {
        // Needs at least one root item, because get(0) on an empty root list throws.
        select(children(null).get(0));
    }

    public T selected() {
        // Returns the first selected item, or null when nothing is selected.
        return StreamDM.streamDM(getSelectedItems()).findFirst().orElse(null);
    }

    public boolean hasChildren(T node) {
        return provider().hasChildren(node);
    }

    /**
     * Returns the parent so the caller can move the selection there. The result is null both for a
     * root and for an item that isn't in the tree. The item is deselected before removal, and
     * refreshAll makes the grid show the change.
     */
    public T removeItem(T item) {
        TreeData<T> td = treeData();
        if (td.contains(item)) {
            T toSelect = parent(item);
            deselect(item);
            td.removeItem(item);
            refreshAll();
            return toSelect;
        }
        return null;
    }

    public void refreshItem(T  item, boolean withChildren) {
        provider().refreshItem(item, withChildren);
    }

    public void refreshItem(T  item) {
        provider().refreshItem(item);
    }

    public void refreshAll() {
        provider.refreshAll();
    }

    @Override
    public Grid<T> grid() {
        return this;
    }

    @SuppressWarnings("unchecked")
    private TreeDataProvider<T> provider() {
        return (TreeDataProvider<T>)getDataProvider();
    }

    private TreeData<T> treeData() {
        return ((TreeDataProvider<T>)getDataProvider()).getTreeData();
    }

    // Гарантирует существование списка
    public List<T> children(T item) {
        // A null item stands for the invisible top level, so its children are the roots.
        if (item == null)
            return treeData.getRootItems();
        return treeData.getChildren(item);
    }

    /**
     * Counts every descendant but not the item itself: for roots A (children B, C) and D,
     * sizeRec(null) = 2 + 2 + 0 + 0 + 0 = 4.
     */
    public int sizeRec(T item) {
        List<T> ch = children(item);
        if (ch == null)
            return 0;
        int sz = ch.size();
        for (T s : ch)
            sz += sizeRec(s);
        return sz;
    }

    /**
     * Counts direct children only, with 0 when no list comes back.
     */
    public int size(T item) {
        List<T> ch = children(item);
        return ch == null ? 0 : ch.size();
    }

    public StreamDM<T> stream(T item) {
        return StreamDM.streamDM(children(item));
    }

    public void addRoot(T item) {
        // A null parent makes the item a root.
        addItem(null, item);
    }

    public void addRoots(Collection<T> items) {
        StreamDM.streamDM(items).forEach(this::addRoot);
    }

    public void addItem(T parent, T item) {
        // Any exception from TreeData.addItem is logged and swallowed, so the caller gets no
        // signal that the add failed.
        try {
            treeData.addItem(parent, item);
        } catch (Exception ex) {
            DMUtils.toLog("TreeGridFlow.addItem", ex);
        }
    }

    public void addWithExpand(T parent, T item) {
        addItem(parent, item);
        // Expanding the parent makes the new child visible at once; a new root needs no expansion.
        if (parent != null)
            expand(parent);
    }

    // parent = null - для корней
    public boolean isChild(T node, T parent) {
        // Walks up from parent through parent() and compares by identity, so the result is true
        // when node is parent itself or one of its ancestors. For A > B > C, isChild(A, C) visits
        // C, B, A and returns true. The walk ends at a root or at an item not in the tree, where
        // parent() gives null.
        T pvn = parent;
        while (pvn != null) {
            if (pvn == node)
                return true;
            pvn = parent(pvn);
        }
        return false;
    }

    public boolean contains(T item) {
        return item != null && treeData.contains(item);
    }

    public void setParent(T item, T parent) {
        treeData.setParent(item, parent);
    }

    // Оба должны быть в наличии
    public void moveAfterSibling(T item, T sibling) {
        treeData.moveAfterSibling(item, sibling);
    }

    public T parent(T item) {
        // Yields null both for roots and for items that the tree doesn't contain.
        return treeData.contains(item) ? treeData.getParent(item) : null;
    }

    public T find(Predicate<? super T> predicate) {
        // Only root items are tested; descendants are never searched.
        return roots().filterFirst(predicate);
    }

    public StreamDM<T> roots() {
        return stream(null);
    }

    public void moveWithExpand(T source, T target) {
        // The target is expanded so the moved item stays visible; a null target turns the item
        // into a root.
        setParent(source, target);
        if (target != null)
            expand(target);
    }

    @SuppressWarnings("unchecked")
    public boolean expandAll(int level) {
        List<T> ids = (List<T>) children(null);
        T oFirst = ids.isEmpty() ? null : (T) ids.get(0);
        expandRecursively(ids, level);
        if (oFirst != null) {
            select(oFirst);
            return false;
        }
        return true;
    }

    public void collapseAll() {
        List<T> ids = children(null);
        // Integer.MAX_VALUE as the depth collapses every level below the roots.
        collapseRecursively(ids, Integer.MAX_VALUE);
    }

    public void expandAll() {
        expandAll(Integer.MAX_VALUE);
    }

    public void contextMenu(BiConsumer<ContextMenuCtrl.GridSimpleCM<T>, T> consumer, Consumer<GridContextMenu<T>> onHeader) {
        GridContextMenu<T> treeCM = addContextMenu();
        // A null key means the click hit no row, such as the header, and the menu is rebuilt by
        // onHeader. A click on a row that isn't the selected one only selects it and returns
        // false, so no menu opens. The menu opens on a right-click of the row that is already
        // selected. The comparison is by identity.
        treeCM.setDynamicContentHandler(
                (SerializablePredicate<T> & Serializable) key -> {
                    if (key == null) {
                        treeCM.removeAll();
                        onHeader.accept(treeCM);
                        return true;
                    }
                    if (this.selected() != key) {
                        this.select(key);
                        return false;
                    }
                    // Clears the previous entries so that items from an earlier opening aren't
                    // duplicated.
                    treeCM.removeAll();
                    consumer.accept(ContextMenuCtrl.GridSimpleCM.of(treeCM), key);
                    return true;
                }
        );
    }

    public void contextMenu(BiConsumer<ContextMenuCtrl.GridSimpleCM<T>, T> consumer) {
        GridContextMenu<T> treeCM = addContextMenu();
        // There is no special case for a null key here; it goes through the same selection
        // comparison as a row.
        treeCM.setDynamicContentHandler(
                (SerializablePredicate<T> & Serializable) key -> {
                    if (this.selected() != key) {
                        this.select(key);
                        return false;
                    }
                    treeCM.removeAll();
                    consumer.accept(ContextMenuCtrl.GridSimpleCM.of(treeCM), key);
                    return true;
                }
        );
    }

    @SuppressWarnings("unchecked")
    public void dragDrop(BiConsumer<List<T>, Boolean> drop) {
        // The drop mode is set only while a drag is under way, so rows accept drops just during
        // that time.
        setRowsDraggable(true);
        addDragStartListener((ComponentEventListener<GridDragStartEvent<T>> & Serializable) e -> {
            draggedItems = e.getDraggedItems();
            setDropMode(GridDropMode.ON_TOP_OR_BETWEEN);
        });
        addDragEndListener((ComponentEventListener<GridDragEndEvent<T>> & Serializable) e -> {
            draggedItems = null;
            setDropMode(null);
        });
        addDropListener((ComponentEventListener<GridDropEvent<T>> & Serializable) e -> {
            // Drops with no target row are ignored. For rows X and Y dragged onto Z, the callback
            // gets [Z, X, Y] and true when the drop location is ON_TOP, or false when it falls
            // between rows.
            e.getDropTargetItem().ifPresent(target -> {
                List<T> targetSource = new ArrayList<>();
                targetSource.add(target);
                targetSource.addAll(draggedItems);
                drop.accept(targetSource, e.getDropLocation() == GridDropLocation.ON_TOP);
            });
        });
    }

    public void clear() {
        clearTree(treeData, null);
    }

    public void clear(T parent) {
        clearTree(treeData, parent);
    }

    public static <T> void clearTree(TreeData<T> treeData, T parent) {
        // Does nothing for a parent that isn't in the tree; a null parent clears all roots.
        if (parent != null && !treeData.contains(parent))
            return;
        List<T> children = parent == null? treeData.getRootItems() : treeData.getChildren(parent);
        // The loop needs children to shrink as items are removed, because it always removes the
        // first entry until the list is empty. Removing an item from TreeData also removes its
        // descendants.
        while (DMUtils.isNotEmpty(children)) {
            treeData.removeItem(children.get(0));
        }
    }

    public int treeItemIndex(T item) {
        HierarchicalDataCommunicator<T> dataCommunicator = super.getDataCommunicator();
        try {
            // The hierarchy mapper is reached by reflection with setAccessible; if any step fails,
            // the error is logged and -1 is returned.
            Method getHierarchyMapper = HierarchicalDataCommunicator.class.getDeclaredMethod("getHierarchyMapper");
            getHierarchyMapper.setAccessible(true);
            HierarchyMapper<T, ?> mapper = (HierarchyMapper<T, ?>)getHierarchyMapper.invoke(dataCommunicator);
            return mapper.getIndex(item);
        } catch (Exception e) {
            DMUtils.toLog("TreeGridFlow.treeItemIndex", e);
        }
        return -1;
    }

    public static<T> boolean treeItemIndex(T parent, T item, TreeGridFlow<T> tree, AtomicInteger current) {
        // Collapsed parents add no rows, so only visible rows are counted.
        List<T> level;
        if (parent != null && !tree.isExpanded(parent))
            level = new ArrayList<>();
        else {
            level = tree.children(parent);
        }
        for (T child : level) {
            // The counter goes up before each comparison, so from 0 it ends at the item's 1-based
            // visible position. With roots A (expanded, child B) and C, searching for C counts
            // A=1, B=2, C=3 and returns true. If the item isn't found, the result is false and the
            // counter holds the number of visible rows walked.
            current.set(current.get() + 1);
            if (child != item) {
                if (!treeItemIndex(child, item, tree, current))
                    continue;
            }
            return true;
        }
        return false;
    }

    public void reload(T item) {
        // Collapsing and then expanding makes the grid request the item's children again.
        collapse(item);
        expand(item);
    }

    public void addItems(T parent, List<T> items, Function<T, Boolean> hasChild, Function<T, T> virtualChild) {
        // Exceptions from treeData aren't caught here as they are in addItem, so a duplicate item
        // or a parent that isn't in the tree reaches the caller.
        treeData.addItems(parent, items);
        items.forEach(nd -> {
            if (hasChild.apply(nd)) {
                // One placeholder from virtualChild makes hasChildren true, which gives the item
                // an expand toggle before its real children are added. Each placeholder must be a
                // new, distinct item.
                treeData.addItem(nd, virtualChild.apply(nd));
            }
        });
    }

    @SuppressWarnings("unchecked")
    public List<T> sortedRootIds() {
        List<T> lst = children(null);
        // With no sort order the live root list itself is returned, not a copy.
        if (DMUtils.isEmpty(getSortOrder())) {
            return lst;
        }
        // Only the first sort order's direction is used, and only root items are sorted.
        SortDirection sd = getSortOrder().get(0).getDirection();
        List<T> res = new ArrayList<>(lst);
        res.sort((o1, o2) -> {
            // Only rows that are arrays starting with a Report are compared by Report name, with a
            // fixed label standing in for blank names. All other pairs compare as equal, so
            // List.sort, which is stable, keeps their order.
            if ((o1 instanceof Object[]) && !DMUtils.isEmpty((Object[])((Object[]) o1)) && ((Object[]) o1)[0] instanceof Report) {
                String nm1 = ((Report) ((Object[]) o1)[0]).name;
                if (DMUtils.isEmpty(nm1))
                    nm1 = "не определено";
                String nm2 = ((Report) ((Object[]) o2)[0]).name;
                if (DMUtils.isEmpty(nm2))
                    nm2 = "не определено";
                return sd == SortDirection.ASCENDING ? nm1.compareTo(nm2) : -nm1.compareTo(nm2);
            }
            return 0;
        });
        return res;
    }

}
