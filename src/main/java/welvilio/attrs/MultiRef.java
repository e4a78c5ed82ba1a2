/*
 * Shows the nodes linked to a multi-link card attribute in a grid and lets the user add, change,
 * delete or clear links through a context menu. Each grid item is an Object[] with one cell per
 * table column, followed by the node id in its last cell. startNodes keeps the ids as loaded or
 * last saved to the database. changedCtrl and save compare the grid's ids against that baseline in
 * order. load builds the grid once, and the editing menu items are added only when the attribute
 * is changable.
 */
package welvilio.attrs;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.actions.TableValueSelector;
import welvilio.card.ICard;
import welvilio.common.NodeSelector;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MultiRef extends AttrBase {
	/**
	 * Baseline ids in grid order; changed compares the current grid ids against this list.
	 */
	private final List<Long> startNodes = new ArrayList<>();
	/**
	 * Set by setChangable(false); it blocks selectLink, delete and clear, but not navigation.
	 */
	public boolean bReadOnly = false;
	
  public MultiRef(ICard pcard, CardAttr cai) {
	  super(pcard, cai);
  }
  
  /**
   * Keys already given to columns, so repeated captions still get distinct keys.
   */
  final List<String> cols = new ArrayList<>();
  
@Override
public void showModalValue(Component control, Object... args) {
	show(control, null);
	load();
}

@Override
public void show(Component ctrl, Component bctrl) {
	if (ctrl instanceof GridFlow) {
		setCtrl(ctrl);
	}
}

@Override
public void load() {
	if (loaded) return;
	loaded = true;
	initTable();
}
  
private void addCol(Table.Col col) {
	GridFlow<Object[]> tbl = table();
	// intParam1 of -3 or -4 forces the date branch whatever intParam2 holds.
	int atp = col.intParam1 == -3 || col.intParam1 == -4 ? 4 : col.intParam2;
	
	Grid.Column<Object[]> column;
	if (atp == 4) {
		// strParam is the date pattern only if it is longer than one character and not "-1";
		// otherwise dd.MM.yyyy is used.
		String sdf = col.strParam.length() > 1 && !"-1".equals(col.strParam) ? col.strParam : "dd.MM.yyyy";
		column = tbl.colDateFormat((ValueProvider<Object[], LocalDateTime> & Serializable)item -> dateCell(item[col.col]), sdf);
		column.setComparator((item1, item2) -> {
			LocalDateTime ldt1 = dateCell(item1[col.col]), ldt2 = dateCell(item2[col.col]);
			if (ldt1 == null) return ldt2 == null ? 0 : -1;
			if (ldt2 == null) return 1;
			return ldt1.compareTo(ldt2);
		});
	}
	else {
		column = tbl.colString((ValueProvider<Object[], String> & Serializable)item -> {
			// Node cells show their label; anything else is passed through DMUtils.assertNull.
			if (item[col.col] instanceof Node) return ((Node)item[col.col]).label;
			return DMUtils.assertNull(item[col.col]);
		});
	}
	column.setHeader(col.caption).setId("col" + col.col);
	// A width of -1 keeps the grid's default width.
	if (col.width != -1) {
		column.setWidth(col.width + "px");
	}
	column.setKey(setColName(col.caption));
}

/**
 * Cells may hold a LocalDateTime or a Date; a Date is converted from its epoch milliseconds.
 */
private static LocalDateTime dateCell(Object v) {
	if (v instanceof LocalDateTime) return (LocalDateTime) v;
	return v == null ? null : DMUtils.localDate(((Date)v).getTime());
}

// makes the column key unique by appending the first free index
private String setColName(String name) {
	// Example: the first "Name" column gets key "Name", the second gets "Name0" and the third
	// "Name1", each being the first index in 0..column count-1 not yet used.
	String scol = name + (cols.contains(name) ? StreamDM.intRange(0, tableCols().size()).filterFirstInt(i -> !cols.contains(name + i)) : "");
	cols.add(scol);
	return scol;
}
  
private void initTable() {
	GridFlow<Object[]> tbl = initTableCore(this::addCol);
	tbl.withColsResizable().withMarginCells();
	// Without table columns the grid stays empty: no data, no double-click and no menu.
	if (tableCols() == null) return;

    RowResults data = FDL.mine().multiLinks(STQuery.of(attr(), node()));
    
    loadValues(tbl, data);
    tbl.selectFirst();
    // Double-clicking a row opens the node stored in its last cell.
    tbl.dblClicker((item, col) -> navigate(DMUtils.lastLong(item)));
    
    setFooter();
    
    // When the attribute is not changable, no context menu is built.
    if (!changable) return;
    Locale LC = Locale.OF();
    tbl.contextMenu(cm -> {
    	// Change lets the user pick a new node for the selected row, then refills its cells from
    	// that node and refreshes it.
    	cm.addItem(LC.change, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event -> runNode(oval -> selectLink(false, oval, idn -> {
			Object[] ival = oval;
			setItemCols(ival, idn);
			tbl.refresh(ival);
    	   })));
    	addRecordCM(cm);
    	// Delete and Clear are offered only if the grid had rows when the menu was built.
    	if (!tbl.isEmpty()) {
    	    cm.addItem(LC.del, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event -> {
    	    	if (!bReadOnly) runNode(tbl::remove);
    		});
    	    cm.addItem(LC.clear, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event -> {
    	    	if (!bReadOnly) tbl.clear(true);
    		});
    	}
		cm.add(Ctrls.hr());
		cm.addItem(LC.gotoLink, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event -> runNode(oval -> navigate(DMUtils.lastLong(oval))));
    }, this::addRecordCM);  
}

private void addRecordCM(GridContextMenu<Object[]> cm) {
    cm.addItem(Locale.OF().addRecord, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event -> selectLink(true, null, idn -> {
		// A node that is already in the grid is reported as an error and not added again.
		if (table().stream().anyMatch(it -> DMUtils.lastLong(it) == idn.longValue())) {
			FDL.error(Locale.OF().objectExistsInTable);
			return;
		}
		// The new item gets one cell per column plus the node id cell, filled by setItemCols.
		Object[] item = new Object[tableCols().size() + 1];
		setItemCols(item, idn);
		table().add(item, true);
	   }));	
}

private void setCells(long node, Object[] item, Object[] row) {
    // The id goes into the last cell and the first length-1 cells are copied from row, so row must
    // have at least that many entries.
    item[item.length - 1] = node;
	StreamDM.intRange(0, item.length - 1, i -> item[i] = row[i]);
}

private void setItem(long node, boolean isnew, Object[] row) {
	
	GridFlow<Object[]> tbl = table();
	
	if (isnew) {
		// A node that is already in the grid is reported as an error and not added again.
		if (tbl.stream().anyMatch(item1 -> DMUtils.lastLong(item1) == node)) {
			FDL.error(Locale.OF().objectExistsInTable);
			return;
		}
		Object[] item = new Object[tableCols().size() + 1];
		setCells(node, item, row);
		
		tbl.add(item, true);
	}
	else {
		Object[] item = tbl.selected();
		
		// Replacing a row with its own node is allowed; a node that already sits in another row is
		// rejected.
		if (DMUtils.lastLong(item) != node && tbl.stream().anyMatch(it -> DMUtils.lastLong(it) == node)) {
			FDL.error(Locale.OF().objectExistsInTable);
			return;
		}
		setCells(node, item, row);
		tbl.refresh(item);
	}
}

private void selectLink(boolean isnew, Object[] startObject, Consumer<Long> afterSelect) {
	if (bReadOnly) return;
	Long idParent = startParent();
	// With a start parent configured, a node tree picker is shown, preselecting the current node;
	// otherwise a table selector lists all candidate rows.
	if (idParent != null) {
		NodeSelector.show(afterSelect, idParent, DMUtils.lastLong(startObject));
	}
	else {
		// Without a card, -1 is used as the node and no card map is passed.
		STQuery query = STQuery.of(attr(), card == null ? -1 : node()).withCols(tableCols()).withCard(card == null ? null : card.cardMap());
		RowResults stRes = FDL.mine().stAll(query);
		
	    // With no candidate rows, no selector is shown.
	    if (DMUtils.isEmpty(stRes.data)) return;
		TableValueSelector.initFixedWidth(tableCols(), attr());
		
		Object[] oval = isnew ? null : table().selected();
	    TableValueSelector.show(attr(), stRes.data, DMUtils.lastLong(oval), tableCols(), FDL.conf().hasFilterField(attr()), null, (iVal, row) -> setItem(iVal, isnew, row));
	}
}

private void runNode(Consumer<Object[]> funct) {
	Object[] oval = table().selected();
	// With no selected row the action does nothing.
	if (oval != null) funct.accept(oval);
}

private void loadValues(GridFlow<Object[]> tbl, RowResults rows) {
	// The grid is cleared but startNodes only grows here, so callers start from an empty baseline:
	// initTable runs once, and setStartNodes clears the list first.
	tbl.clear();
    if (rows != null && DMUtils.isNotEmpty(rows.data)) {
	    rows.data.forEach(resRow -> {
			Object[] cells = new Object[tableCols().size() + 1];

			StreamDM.intRange(0, tableCols().size(), i -> cells[i] = resRow.cell(tableCols().get(i).intParam1));
			// the last cell holds the node id
			cells[cells.length - 1] = resRow.node;
			tbl.add(cells);
		    startNodes.add(resRow.node);
	    });
    }
	tbl.refreshAll();    
}

@Override
public void setChangable(boolean ch) {
	changable = ch;
	// setChangable(true) does not reset bReadOnly once it has been set.
	if (!ch) bReadOnly = true;
}

private boolean changed(Object[] rows) {
	// Order counts: a baseline [5, 7] against a grid [7, 5] is reported as changed.
	return rows.length != startNodes.size() || 
		       StreamDM.intRange(0, startNodes.size()).
	               anyMatch(i -> startNodes.get(i) != (long)rows[i]);
}

@Override
public AttrControl changedCtrl() {
	// If the controls were never built, there is no change to report.
	if (controls == null) return null;
	List<Long> nodes = table().stream().mapList(DMUtils::lastLong);
	return changed(nodes.toArray()) ? ctrl() : null;
}

@Override
public void save(Map<Integer, Object> save, boolean dbSave) {
	GridFlow<Object[]> tbl = table();
	if (tbl == null) return;
	Object[] ovals = tbl.stream().mapList(DMUtils::lastLong).toArray();
	if (!changed(ovals)) return;
	
	// The current ids are stored under the attribute key.
	List<Long> ivals = StreamDM.streamDM(ovals).mapList(o -> (Long)o);
	save.put(attr(), ivals);
	
	// Only a database save moves the baseline, so changed stays true after a save without it.
	if (dbSave) {
	    startNodes.clear();
	    startNodes.addAll(ivals);
	}
}

public void setStartNodes(List<Long> nodes) {
	// Loads the rows for the given ids and makes them both the grid content and the new baseline.
	RowResults data = FDL.mine().stNodes(STQuery.of(attr()), nodes);
	
    startNodes.clear();
    loadValues(table(), data);
}

public String nodes() {
	// Joins the grid's node ids in order, e.g. "5,7".
	return table().stream().map(row -> DMUtils.assertNull(DMUtils.lastLong(row))).join(",");
}

private void setItemCols(Object[] itm, long startId) {
	itm[itm.length-1] = startId;
	
	StreamDM.intRange(0, tableCols().size(), i -> {
    	Table.Col col = tableCols().get(i); 
    	// A column with intParam1 -1 shows the node's label; any other value reads that attribute
    	// of the chosen node.
    	itm[i] = col.intParam1 == -1 ? FDL.node().label(startId) : FDL.node().attrVal(col.intParam1, startId);
    	});
}

}
