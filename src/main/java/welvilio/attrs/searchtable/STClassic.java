/*
 * Classic grid form of a search table. A filtered load only refreshes the edit values, data
 * provider and footer. A full load also sets up multi-selection, first-row preselection,
 * double-click navigation, child cards, the context menu and profile saving on resize and reorder.
 * Columns passed through addCol decide whether the grid has editable cells, and edited rows are
 * kept in mpEditedCells keyed by their node id. save serializes those rows to bytes only when the
 * changed flag is set.
 */
package welvilio.attrs.searchtable;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.ColumnReorderEvent;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class STClassic extends STBase {

    /**
     * Set once any column has a type other than 6 or 7; only then are edit values loaded.
     */
    private boolean editable = false;

    public STClassic(
            AttrSearchTable attrST,
            AttrControl attrControl
    ) {
        super(attrST, attrControl);
    }

    @Override
    public void load(RowResults stRes, boolean filter) {
        super.load(stRes, filter);

        init(stRes, filter);
    }

    @Override
    void addCol(Table.Col col) {
        // The caption-derived name serves as key, id and header text, so sorting and profile
        // saving refer to columns by it.
        String name = setColName(col.caption);

        // A type 6 or 7 column with intParam1 -1 becomes the icon column; any other type makes the
        // table editable.
        if ((col.coltype == 6 || col.coltype == 7) && col.intParam1 == -1)
            iconColumn = name;

        if (col.coltype != 6 && col.coltype != 7)
            editable = true;

        Grid.Column<Object[]> gc = initColumn(col);

        SpanCtrl sc = SpanCtrl.of(name);
        String headerSize = table.headerFontSize();
        if (DMUtils.isNotEmpty(headerSize))
            Styles.setFont(sc, headerSize);

        // hides the sort indicator of the header cell while no sort direction is set
        sc.addAttachListener((ComponentEventListener & Serializable) ev ->
                sc.getElement().executeJs("setTimeout(function(){ var style=document.createElement('style'); style.innerHTML=':host(:not([direction])) [part=\"indicators\"]::before { content: none;}'; this.parentElement.parentElement.shadowRoot.appendChild(style);}.bind(this));"));

        gc.setSortable(true).setKey(name).setHeader(sc).setId(name);
    }

    /**
     * Rebuilds the map from the stored rows, keeping only rows whose last cell is an Integer or
     * Long node id. putIfAbsent keeps the first row for a repeated id.
     */
    private void initEditValues(RowResults stRes) {
        if (editable && !stRes.isEmpty()) {
            List<Object[]> tvals1 = FDL.node().tableRows(attr(), node(), tableCols);

            if (tvals1 != null) {
                mpEditedCells = new HashMap<>();
                StreamDM.streamDM(tvals1).withAll(ov -> ov[ov.length - 1] instanceof Integer || ov[ov.length - 1] instanceof Long,
                        ov -> mpEditedCells.putIfAbsent(DMUtils.lastLong(ov), ov));
            }
        }
    }

    private void init(
            RowResults stRes,
            boolean filter
    ) {
        // A filtered reload returns before the one-time setup, so listeners are not added a second
        // time.
        if (filter) {
            initEditValues(stRes);

            setProvider(stRes);
            setFooter(false, stRes.calcedMap);
            return;
        }

        if (attrST.tableParams.hasMultiSelect) {
            table.setSelectionMode(Grid.SelectionMode.MULTI);
            ((GridMultiSelectionModel) table.getSelectionModel()).setSelectAllCheckboxVisibility(GridMultiSelectionModel.SelectAllCheckboxVisibility.VISIBLE);
            ((GridMultiSelectionModel) table.getSelectionModel()).setSelectionColumnFrozen(true);
            // Only client-side bulk changes move isSelectAll. With 50 rows, select-all adds 50 out
            // of 50 selected and sets it true, while clearing removes 50 and sets it false. Adding
            // 3 while 5 are selected sets it false, and single clicks leave it as it is.
            table.addSelectionListener((SelectionListener & Serializable) e -> {
                if (e.isFromClient()) {
                    MultiSelectionEvent<?, ?> me = (MultiSelectionEvent) e;
                    int removed = me.getRemovedSelection().size();
                    int added = me.getAddedSelection().size();
                    int all = me.getAllSelectedItems().size();
                    if (removed > 1 || (added > 1 && added != all)) {
                        isSelectAll = false;
                        table.refreshAll();
                    } else if (added > 1) {
                        isSelectAll = true;
                        table.refreshAll();
                    }
                }
            });
        }

        Styles.setLineHeight(table, 13);

        initEditValues(stRes);

        initStartWidths();
        setProvider(stRes);

        // In single-select mode the first row is preselected and its children are shown.
        if (!attrST.tableParams.hasMultiSelect) {
            // preseleziono und prima riga e ne leggo i figli
            long firstId = DMUtils.isEmpty(stRes.data) ? -1 : stRes.data.get(0).node;
            if (firstId != -1) {
                firstRow = stRes.data.get(0).parseRow(tableCols);

                showChildCard(firstId);

                table.select(firstRow);
            }
        }

        if (navDoubleClick())
            table.dblClicker((item, col) -> {
                // The node id is read from the last cell of the row, recorded on the card, and
                // then navigated to.
                long idn = DMUtils.lastLong(item);
                card().setTableNode(attr(), idn);
                navigate(idn);
            });

        initChildCards(table);
        setFooter(false, stRes.calcedMap);

        initContextMenu();

        table.addColumnResizeListener((ComponentEventListener & Serializable) e -> saveProfile());
        table.addColumnReorderListener((ComponentEventListener & Serializable) e -> saveProfile(((ColumnReorderEvent) e).getColumns()));

        // Reset last so that setup does not count as an edit.
        changed = false;
    }

    @Override
    public Object save(Map<Integer, Object> mpCard, boolean isSave, Object initVal) {
        // Pending cell edits are gathered first, so the changed check and the serialized rows
        // include them.
        saveEditedAttrs();

        if (!changed)
            return initVal;

        List<Object[]> tvals = new ArrayList<>(mpEditedCells.values());
        byte[] bres = null;
        if (DMUtils.isNotEmpty(tvals)) {
            // Each cell becomes bytes, with null cells as empty arrays, and the list of rows is
            // serialized as a whole. With no rows, bres stays null and mpCard is left untouched.
            bres = DMUtils.toBytes(
                    StreamDM.streamDM(tvals)
                            .mapList(ores -> StreamDM.streamDM(ores).mapList(ore -> ore == null ? new byte[0] : DMUtils.toBytes(ore)))
            );
            mpCard.put(attr(), bres);
        }
        // Only a real save clears changed and returns the bytes; otherwise mpCard holds them while
        // initVal is returned.
        if (isSave) {
            changed = false;
            return bres;
        }
        return initVal;
    }

    @Override
    public void setStartNodes(List<Long> nodes) {
        // Runs the full setup as a non-filtered load, using the rows fetched for the given nodes.
        init(FDL.mine().stNodes(STQuery.of(attr()), nodes), false);
    }
}
