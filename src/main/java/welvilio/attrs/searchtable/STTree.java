/*
 * Shows search-table results as a tree whose deeper levels are fetched from the server one level
 * at a time. Each row is a parsed tree row: the last value is the node id, the one before it is a
 * Boolean telling whether the row has children, and the third from last is the type used for the
 * icon. load keeps the parsed rows as roots and fills the top level from them. An unfiltered load
 * also wires navigation, expansion and profile saving, then reopens the path to the card's
 * remembered node. saveProfile writes column order, visibility and width back by matching grid
 * columns to cols.
 */
package welvilio.attrs.searchtable;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ui.RES;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrSearchTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class STTree extends STBase {
    /**
     * Top-level rows of the last load, which level(null) returns.
     */
    private List<Object[]> roots;

    public STTree(AttrSearchTable attrST, AttrControl attrControl) {
        super(attrST, attrControl);
    }

    @Override
    public void load(RowResults stRes, boolean filter) {
        roots = stRes.parseTreeRows(tableCols);

        // A filtered load only rebuilds the top level from the new roots and leaves listeners and
        // selection as they were.
        if (filter) {
            treeTable.clear();
            treeTable.addItems(null, level(null), item -> (Boolean)item[item.length-2], this::virtualNode);

            treeTable.refreshAll();
            return;
        }
        super.load(stRes, false);

        if (navDoubleClick()){
            treeTable.withDblClicker(() -> {
                // The last value of the selected row is its node id.
                long idn = DMUtils.lastLong((Object[]) treeTable.selected());
                navigate(idn);
                card().setTableNode(attr(), idn);
            });
        }

        initChildCards(treeTable);
        initContextMenu();
        treeTable.addColumnResizeListener(e -> saveProfile());

        // Every expand clears the item's children and queries that level again, so children are
        // never kept between expands.
        this.treeTable.addExpandListener(items -> {
            Object[] item = (Object[]) items.getItems().stream().findFirst().orElse(null);
            if (item!=null){
                treeTable.clear(item);
                treeTable.addItems(item, level(item), child -> (Boolean)child[child.length-2], this::virtualNode);
            }
        });

        treeTable.addItems(null, level(null), item -> (Boolean)item[item.length-2], this::virtualNode);

        List<Object[]> ids = treeTable.children(null);
        // A value of -1 means no node is remembered for this attribute.
        long startnode = card().tableNode(attr());

        // Walks down from the top and, at each level, expands the first row whose id is among the
        // start node's parent ids. For path 10, 20, 30 with parents 10 and 20, it expands 10 and
        // then 20, leaving ids as 20's children.
        if (startnode!=-1L){
            List<Long> parents = FDL.node().parentIds(startnode);
            if (parents!= null){
                Object[] parentItem = StreamDM.streamDM(ids).filterFirst(item -> parents.contains(DMUtils.lastLong(item)));
                while (parentItem!=null){
                    treeTable.expand(parentItem);
                    ids = treeTable.children(parentItem);
                    parentItem = StreamDM.streamDM(ids).filterFirst(item -> parents.contains(DMUtils.lastLong(item)));
                }
            }
        }
        // Selects the start node if it is among the rows of the deepest expanded level, or among
        // the top level when nothing was expanded.
        Object[] startItem = StreamDM.streamDM(ids).filterFirst(item -> startnode == DMUtils.lastLong(item));
        if (startItem!=null)
            treeTable.select(startItem);
    }

    @Override
    void initTable() {
        treeTable.addClassName("sttreegrid");
    }

    @Override
    void addCol(Table.Col col) {
        String name = setColName(col.caption);
        // A column with intParam1 -1 is remembered as iconColumn.
        if (col.intParam1==-1) this.iconColumn = name;
        int colType = (col.intParam1 == -3 || col.intParam1 == -4) ? 4 : col.intParam2;  //дата или интервал => дата
        Grid.Column<?> column = null;

        // Dates use strParam as the pattern unless it is empty, 4 or -1, in which case they fall
        // back to dd.MM.yyyy.
        if (colType == 4){
            String format = col.strParam;
            column = treeTable.addColumn( (ValueProvider<Object[], Object> & Serializable) item -> DMUtils.strDate(item[col.col], (!format.isEmpty() && !("4".equals(format) || "-1".equals(format)) ? format : "dd.MM.yyyy")));
        }
        else if (col.col == 0 && col.intParam1==-1){
            // Only an intParam1 -1 column in position 0 becomes the tree column, showing its text
            // with an icon chosen from the row's type.
            column = treeTable.treeColStr((ValueProvider<Object[], String> & Serializable) item -> DMUtils.assertNull(item[col.col])
                                    , (ValueProvider<Object[], String> & Serializable) item -> RES.typeIcon(Node.of(0L, (int)item[item.length-3], ""), false));
        }

        // Every other column shows the raw value, with numeric types passed through
        // numberColValue.
        if (column==null)
            column = treeTable.addColumn( (ValueProvider<Object[], Object> & Serializable) item -> {
                Object value = item[col.col];
                if (AttrTypes.isNumeric(col.intParam2)) value = numberColValue(value, col, new AtomicBoolean(false));
                return value;
            });

        column.setHeader(name);
        // The first column is never narrower than 200px, so a stored 120 becomes 200.
        if (col.width!=-1)
            column.setWidth((col.col == 0 ? Integer.max(col.width, 200) : col.width) + "px");
    }

    /**
     * For each profile column i, finds the first grid column whose control id equals cols.get(i).
     * It records i, that column's grid position or -1 when hidden, its width truncated to an int,
     * and an empty string. Profile columns with no matching grid column are left out.
     */
    @Override
    public void saveProfile() {
        List<Grid.Column<Object[]>> columns = treeTable.getColumns();
        List<Object[]> profile = new ArrayList<>();

        StreamDM.intRange(0, cols.size(), i -> StreamDM.intRange(0, columns.size()).withFirst(j -> FormBuilder.ctrlId(columns.get(j)).equals(cols.get(i)), j -> {
            int width = widthPx(columns.get(j).getWidth());
            profile.add(new Object[]{i, !columns.get(j).isVisible() ? -1 : j, width, ""});
        }));
        saveProfileDB(profile);
    }

    /**
     * Numeric part of a column width such as "200px", or -1 when no width is set.
     */
    private static int widthPx(String width) {
        String digits = width == null ? "" : width.replaceAll("[^0-9.]", "");
        return digits.isEmpty() ? -1 : Double.valueOf(digits).intValue();
    }

    /**
     * Top-level rows come from roots, or from an empty list before any load. A child level is
     * fetched by the parent's node id, and an empty result gives an empty list.
     */
    private List<Object[]> level(Object[] parent) {
        if (parent==null) return roots == null ? new ArrayList<>() : this.roots;

        RowResults stRes = FDL.mine().stLevel(STQuery.of(attr()).withCols(tableCols).withCalcFaceType(), DMUtils.lastLong(parent));
        return stRes.isEmpty() ? new ArrayList<>() : stRes.parseTreeRows(tableCols);
    }

    /**
     * Empty override, so this grid adds nothing to the header menu.
     */
    @Override
    public void showHeaderMenu(GridContextMenu<Object[]> menu) {
    }

}
