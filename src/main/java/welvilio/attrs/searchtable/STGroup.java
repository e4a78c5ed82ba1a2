/*
 * Shows search-table rows as a lazily loaded tree grouped by the configured grouping columns, or
 * as a flat page when a filter is applied. The constructor splits the grouper settings into
 * grouping column indexes and a flag for expanding the first level. addCol then drops the grouping
 * columns from the grid and numbers the rest. On a normal load the top-level groups come from one
 * grouped query, and each expand fetches that group's rows, either from children the group's
 * Report already holds or from a paged query filtered by the names of the group and its ancestors.
 * Group rows hold a single Report, while leaf rows are parsed table rows whose last value is the
 * node id.
 */
package welvilio.attrs.searchtable;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrSearchTable;
import welvilio.card.ModalWin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class STGroup extends STBase {
    private final List<Integer> groupCols;
    private final boolean expanded;
    /**
     * Next grid position given to a visible column; grouping columns never advance it.
     */
    private int visibleIdx = 0;
    public STGroup(AttrSearchTable attrST, AttrControl attrControl) {
        super(attrST, attrControl);
        // True when any grouper entry has 1 in its second slot, in which case load expands every
        // top-level group.
        expanded = StreamDM.streamDM(attrST.tableParams.grouper).anyMatch(io -> io[1] == 1);
        // Indexes into tableCols of the columns that group the rows, taken from the first slot of
        // each grouper entry.
        groupCols = StreamDM.streamDM(attrST.tableParams.grouper).mapList(io -> io[0]);
    }

    /**
     * The first call also creates the tree column, which shows a Report's name (or LC.undefined
     * when the name is empty) and a blank for leaf rows; it is titled and sized from that first
     * column. A grouping column gets sort 100 and no grid column of its own. Every other column
     * takes the next visibleIdx as col.col, so with grouper index 1 and three columns, columns 0
     * and 2 get 0 and 1.
     */
    @Override
    void addCol(Table.Col col) {
        if (DMUtils.isEmpty(treeTable.getColumns())){
            Grid.Column<Object[]> column = treeTable.treeColStr((ValueProvider<Object[], String> & Serializable) item -> {
                if (item[0] instanceof Report){
                    Report ri = (Report)item[0];
                    return DMUtils.isEmpty(ri.name) ? LC.undefined : ri.name  ;
                }
                return "";
            });
            String name = setColName(col.caption);
            column.setHeader(name).setKey(name).setId(name);
            if (col.width!=-1) column.setWidth(col.width + "px");
        }
        if (groupCols.contains(tableCols.indexOf(col))){
            col.sort = 100;
            return;
        }
        col.col = visibleIdx;
        String name = setColName(col.caption);
        Grid.Column<Object[]> column = initColumn(col);
        SpanCtrl sc = SpanCtrl.of(name);
        column.setHeader(sc).setKey(name).setId(name);
        if (col.width!=-1) column.setWidth(col.width + "px");
        visibleIdx++;
    }

    /**
     * Always returns null for this table.
     */
    @Override
    public RowResults stData() {
        return null;
    }

    @Override
    public void load(RowResults stRes, boolean filter) {
        // A filtered load only reloads the flat page and returns early, so the listeners and
        // wiring below are added only on unfiltered loads.
        if (filter) {
            loadGroupTable();
            return;
        }
        super.load(stRes, false);
        if (navDoubleClick()){
            this.treeTable.withDblClicker(() -> {
                Object[] item = this.treeTable.getSelectedItems().stream().findFirst().orElse(null);
                // Double-clicking a group row does nothing; for a leaf, its last value is the node
                // id, which becomes the card's table node before navigating.
                if (DMUtils.isNotEmpty(item) && item[0] instanceof Report) return;
                long idn = DMUtils.lastLong(item);
                card().setTableNode(attr(), idn);
                navigate(idn);
            });
        }

        this.treeTable.addClassName("classicgrid");
        this.treeTable.setColumnReorderingAllowed(false);

        initChildCards(treeTable);
        initContextMenu();

        this.treeTable.addColumnResizeListener(e -> saveProfile());
        this.treeTable.addColumnReorderListener(columnReorderEvent -> saveProfile(columnReorderEvent.getColumns()));

        // Top-level groups for the current filter and grouping columns; each one becomes a
        // one-element row.
        List<Report> groupVals = FDL.mine().stGroupedVals(STQuery.of(attr(), node()).withCard(card().cardMap()).withFilter(filterValue()).withGroupCols(groupCols));

        // Every expand drops the item's current children and rebuilds them, so a group is fetched
        // again each time it opens; leaf rows never get children.
        this.treeTable.addExpandListener(items -> {
            Object[] item = (Object[]) items.getItems().stream().findFirst().orElse(null);
            if (item!=null){
                treeTable.clear(item);
                if (DMUtils.isNotEmpty(item) && item[0] instanceof Report){
                    Report ri = (Report)item[0];
                    treeTable.addItems(item, children(ri, item), child -> DMUtils.isNotEmpty(child) && child[0] instanceof Report, this::virtualNode);
                }
            }
        });

        // The predicate marks a row as expandable exactly when it holds a Report.
        this.treeTable.addItems(null, StreamDM.streamDM(groupVals).mapList(ri -> new Object[]{ri}), child -> DMUtils.isNotEmpty(child) && child[0] instanceof Report, this::virtualNode);

        this.treeTable.getColumns().stream().forEach(col -> col.setResizable(true));

        // Follows first children from the first top-level group and selects the row where that
        // stops.
        this.treeTable.children(null).stream().findFirst().ifPresent(firstID -> this.treeTable.select(findLeaf(firstID)));

        initStartWidths();

        //раскрываем первый уровень групп
        if (expanded)
            this.treeTable.children(null).stream().forEach(treeTable::expand);

        // Counts top-level groups, not leaf rows.
        allCount = DMUtils.isEmpty(groupVals) ? 0 : groupVals.size();

        setFooter(true, null);
    }

    /**
     * Children the Report already holds are wrapped without a query. Otherwise the group names
     * from the root down to this one become card entries -2000, -2001 and so on: expanding B under
     * A sends -2000=A and -2001=B. A ModalWin gets a fresh map, and other cards use their cardMap.
     * At most 1000 rows are read, and each row's style is registered for its node before the rows
     * are parsed.
     */
    private List<Object[]> children(Report ri, Object[] item) {
        if (DMUtils.isNotEmpty(ri.children)){
            return StreamDM.streamDM(ri.children).mapList(riChild -> new Object[]{riChild});
        }
        String filterVal = attrST.filter() == null ? "" : DMUtils.assertNull(attrST.filter().getValue());
        List<String> groupFilter = new ArrayList<>();
        collectGroupFilter(item, groupFilter);

        Map<Integer, Object> mpCard = card() instanceof ModalWin ?  new HashMap<>() : card().cardMap();
        StreamDM.intRange(0, groupFilter.size(), i -> mpCard.put(-2000 - i, groupFilter.get(i)));
        STQuery query = STQuery.of(attr(), node()).withCols(tableCols).withInterval(0, 1000).withSort(-1, true).withFilter(filterVal).withCard(mpCard);
        RowResults stRes = FDL.mine().stPage(query);
        stRes.data.stream().forEach(rr -> putStyle(rr.node, rr.style));
        return stRes.parseTreeRows(tableCols);
    }

    @Override
    void initTable() {
        treeTable.addClassName("sttreegrid");
        Styles.setLineHeight(treeTable, 13);
    }

    /**
     * Acts only on top-level groups.
     */
    public void expand(boolean isExpand) {
        if (isExpand){
            this.treeTable.children(null).stream().forEach(treeTable::expand);
        }
        else{
            this.treeTable.children(null).stream().forEach(treeTable::collapse);
        }
    }

    /**
     * Loads a flat first page of 70 rows with footer totals from calcedMap; the first row, when
     * there is one, is parsed, stored as firstRow and selected.
     */
    private void loadGroupTable() {
        RowResults stRes = page(0, 70, -1, false);

        setProvider(stRes);
        setFooter(false, stRes.calcedMap);

        long firstId = DMUtils.isEmpty(stRes.data) ? -1 : stRes.data.get(0).node;
        if (firstId!=-1){
            firstRow = stRes.data.get(0).parseRow(tableCols);
            table.select(firstRow);
        }
    }

    /**
     * Walks up through the parents and inserts each Report name at the front, so the list ends up
     * root first; it stops at the top or at a non-group row.
     */
    private void collectGroupFilter(Object[] item, List<String> groupFilter) {
        if (item == null || !(item[0] instanceof Report)) return ;
        Report ri = (Report)item[0];
        groupFilter.add(0, ri.name);
        collectGroupFilter((Object[])treeTable.parent(item), groupFilter);
    }

    /**
     * Returns the item itself when it is null or has no children in the grid, otherwise descends
     * through the first child.
     */
    private Object[] findLeaf(Object[] item) {
        if (item == null || treeTable.size(item)==0) return item;
        return findLeaf((Object[])treeTable.stream(item).first(null));
    }
}
