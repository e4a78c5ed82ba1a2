package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.FaceCond;
import datamaster.db.dataobjects.FaceItem;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RowResults {
	/**
	 * Number of rows overall. paged takes it from the caller, so it can exceed data.size().
	 */
	public int total;
	public List<RowResult> data;
	public int statAttr = -1;
	public boolean isFileTable = false;
	public Map<Integer, Object> calcedMap;

	public static RowResults of(List<RowResult> data) {
		RowResults rr = new RowResults();
		rr.data = data;
		rr.total = data == null? 0: data.size();
		return rr;
	}

	public static RowResults paged(int total, List<RowResult> data, Map<Integer, Object> calcedMap) {
		RowResults rr = new RowResults();
		rr.total = total;
		rr.data = data;
		// An empty calcedMap is stored as null.
		rr.calcedMap = DMUtils.isEmpty(calcedMap) ? null: calcedMap;
		return rr;
	}

  public static RowResults statTable(List<RowResult> data, int statAttr, Map<Integer, Object> calcedMap) {
    RowResults rr = of(data);
    rr.statAttr = statAttr;
    rr.calcedMap = DMUtils.isEmpty(calcedMap) ? null: calcedMap;
    return rr;
  }

	public static RowResults fileTable(List<RowResult> data) {
		RowResults rr = of(data);
		rr.isFileTable = true;
		return rr;
	}

	public boolean isEmpty() {
		return DMUtils.isEmpty(data);
	}

	public List<String[]> strings(List<Table.Col> cols) {
		// Statistic tables read cells by column position; other tables read them by the column's
		// attribute id.
		return StreamDM.streamDM(data).mapList(r -> statAttr == -1 ? r.strings(cols) : r.stringsStat(cols.size()));
	}

	public List<List<String>> parseRowsStr(List<Table.Col> cols) {
		return StreamDM.streamDM(data).mapList(rr -> rr.parseRowStr(cols));
	}

	public List<Object[]> parseRows(List<Table.Col> cols) {
    return StreamDM.streamDM(data).mapList(rr -> rr.parseRow(cols));
	}

	public List<Object[]> parseFileRows(List<Table.Col> cols) {
    return StreamDM.streamDM(data).mapList(rr -> rr.parseFileRow(cols));
	}

	public List<Object[]> parseTreeRows(List<Table.Col> cols) {
    return StreamDM.streamDM(data).mapList(rr -> rr.parseTreeRow(cols));
	}

	public List<Object[]> parseStatRows(List<Table.Col> cols) {
    return StreamDM.streamDM(data).mapList(rr -> rr.parseStatRow(cols));
	}

	public List<Object[]> parseReportRows(List<Attr> attrs) {
    // Report rows are numbered from 1 in list order.
    return StreamDM.intRange(0, data.size()).mapList(i -> data.get(i).parseReportRow(attrs, i + 1));
	}

  public void setRights(ConnectItem con) {
    // Admins get the right on every row; other users get a per-node check with mask 32768.
    if (con.isAdmin())
      data.forEach(rr -> rr.right = true);
    else data.forEach(rr -> rr.right = Node.of(rr.node).hasRight(32768L, con));
  }

  public void calcFaceStyles(long node, List<FaceItem> styles, List<Attr> attrCols,
                             List<List<FaceCond>> conds, ConnectItem con) {
  	data.forEach(row -> {
  		// The row takes the index of the first style whose conditions pass and keeps its old style
  		// when none pass. A null conds list means each style's own conditions are used.
  		int nstyle = StreamDM.intRange(0, styles.size()).filterFirstInt(i ->
          row.checkStyle(	conds == null? styles.get(i).conds: conds.get(i), node, attrCols, con));
  		if (nstyle != -1) row.setStyle(nstyle);
  	});
  }

  public void setFaceRows(STQuery query, ConnectItem con){
    if (DMUtils.isEmpty(data)) return;
    List<FaceItem> styles = query.tableFace();
    if (DMUtils.isEmpty(styles)) return;
    List<Attr> attrCols = query.attrCols();
    List<List<FaceCond>> conds = new ArrayList<>();
    // Conditions that name a displayed attribute (colType -6) are changed in place: colType
    // becomes that attribute's type and col its position in attrCols. Conditions on attributes
    // that are not displayed keep -6 and are later loaded per node.
    StreamDM.streamDM(styles).withMap(styleItem -> styleItem.conds, condList -> {
      StreamDM.streamDM(condList).withAll(tc -> tc.colType == -6, tc -> {
        int aidx = StreamDM.intRange(0, attrCols.size()).filterFirstInt(i -> attrCols.get(i).id == tc.col);
        if (aidx != -1) {
          tc.colType = attrCols.get(aidx).atp;
          tc.col = aidx;
        }
      });
      conds.add(condList);
    });
    calcFaceStyles(query.node, styles, attrCols, conds, con);
  }

  public void processTreeData(STQuery query, ConnectItem con) {
    // Asks the index which of this page's nodes have children under the query's groups and tree
    // types, then sets hasChilds on each row.
    List<Integer> types = con.iconf().treeTableTypes(query.attr);
    List<Long> nodes = StreamDM.streamDM(data).mapList(row -> row.node);
    Set<Long> hasIds = con.solrAttr().hasChilds(nodes, query.groups, types);
    data.forEach(rr -> rr.hasChilds = hasIds.contains(rr.node));
  }

}
