/*
 * Represents one table-valued attribute, identified by `attr`, and carries its configuration:
 * conditions, type, tree flags and a list of `Col` column descriptions. It converts columns to and
 * from `ProtoTableCol`, and it reads and writes each node's cells through the `inode` byte store
 * and the Solr index of a `ConnectItem`. Every write first calls `clear` and then stores zipped
 * bytes together with matching Solr fields, so the two stores stay in step. The inner `ActConf`
 * subclasses wrap configuration changes as logged actions; they read this Table's fields when they
 * log and when they run.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.logs.LogEvent;
import datamaster.db.solr.FieldSolr;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTableCol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static datamaster.db.structs.DataTable.TBL_COLS;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.isTrue;
import static datamaster.utils.DMUtils.parseBool;
import static datamaster.utils.DMUtils.parseDouble;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLocalDateTime;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;

public class Table {

    /**
     * Attribute id used as the key for stored bytes, for Solr field names and as the log id. It
     * stays -1 until it is set through `of`.
     */
    public int attr = -1;
    public int type = -1;
    /**
     * Only the first condition is ever read, by `condTypes` and `statAttr`.
     */
    public List<Cond> conds = null;

    /**
     * When true, `condTypes` ignores `conds` and `SetConds` logs `item(4)` instead of the
     * condition list.
     */
    public boolean fileTable = false;
    public boolean isTree = false;
    public List<Integer> exTree = null;

    public List<Col> cols = null;


    public static Table of(int id){
        Table tbl = new Table();
        tbl.attr = id;

        return tbl;
    }
    public Table withConds (List<Cond> conds){
        this.conds = conds;
        return this;
    }
    public Table withCols (List<Col> cols){
        this.cols = cols;
        return this;
    }

    public Table asTree (boolean isTree){
        this.isTree = isTree;
        return this;
    }
    public Table withTreeParams (List<Integer> exTree){
        this.exTree = exTree;
        return this;
    }
    public Table withType (int type){
        this.type = type;
        return this;
    }

    /**
     * Returns `singleList(-5)` for a file table, null when there are no conditions, and otherwise
     * the types of the first condition.
     */
    public List<Integer> condTypes (){
        if (fileTable) return singleList(-5);

        return isEmpty(conds) ? null : conds.get(0).types;
    }
    public int statAttr (){
        return isEmpty(conds) ? -1 : conds.get(0).statAttr;
    }

    /**
     * One column description; it mirrors `ProtoTableCol` field for field, except for `noWrapCol`.
     */
    public static class Col {
        
        public int col = 0;
        public int width = 0;
        public int coltype = 0;
        public int intParam1 = 0;
        public int intParam2 = 0;
        public String caption = "";
        public String strParam = "";
        public int sort = 0;

        public boolean isExtra = false;
        /**
         * Never copied to or from `ProtoTableCol`; only `initFixedWidthCols` sets it.
         */
        public boolean noWrapCol = false;

        @Override
        public String toString (){ return caption; }

        /**
         * Coltypes 6 and up count as attribute columns; `protoTable` looks up an attribute type
         * only for 6 and 7.
         */
        public boolean isAttr (){ return coltype >= 6; };

        /**
         * Leaves `intParam2`, `strParam` and `sort` at their defaults.
         */
        public static Col of (String label, int col, int width, int coltype, int intParam1){
            Col tc = new Col();
            tc.col = col;
            tc.width = width;
            tc.coltype = coltype;
            tc.intParam1 = intParam1;

            tc.caption =label;

            return tc;
        }

        public static Col of (ProtoTableCol col){
            Col tc = new Col();
            tc.col = col.col;
            tc.width = col.width;
            tc.coltype = col.coltype;
            tc.intParam1 = col.intParam1;
            tc.intParam2 = col.intParam2;

            tc.caption = col.caption;
            tc.strParam = col.strParam;
            tc.sort = col.sort;
            tc.isExtra = col.isExtra;

            return tc;
        }
        /**
         * Drops `noWrapCol`, so a round trip through `proto` and `of` resets it to false.
         */
        private static ProtoTableCol proto (Col col){
            ProtoTableCol ptc = new ProtoTableCol();
            ptc.col = col.col;
            ptc.width = col.width;
            ptc.coltype = col.coltype;
            ptc.intParam1 = col.intParam1;
            ptc.intParam2 = col.intParam2;

            ptc.caption = col.caption;
            ptc.strParam = col.strParam;
            ptc.sort = col.sort;
            ptc.isExtra = col.isExtra;

            return ptc;
        }

        public static List<Col> parseList (ProtoTableCol[] cols){ return streamDM(cols).mapList(Col::of); }
        public static List<ProtoTableCol> protoList (List<Col> cols){ return streamDM(cols).mapList(Col::proto); }

        /**
         * Reads `TBL_COLS` rows of the form [column index, kind, flag] from the xml. A kind 8 row
         * with a false flag sets that column's width to -1, and a kind 9 row with a false flag
         * marks it no-wrap. For example, {"3","8","false"} sets `cols.get(3).width = -1`. Indexes
         * are list positions, not the `col` field, and any index outside the list is ignored
         * because only 0..size-1 is scanned.
         */
        public static void initFixedWidthCols (List<Col> cols, String xml){
            Set<Integer> notFixed = new HashSet<>();
            Set<Integer> notWrap = new HashSet<>();
            List<Object[]> cwidths = TBL_COLS().fromXml(xml);

            if (isNotEmpty(cwidths)){
                // All three values must be non-null before parsing, so incomplete rows are
                // skipped.
                streamDM(cwidths).withAll(oval -> (oval[0] != null && oval[1] != null && oval[2] != null) && parseInt(oval[1].toString()) == 8 && !parseBool(oval[2].toString()),
                        oval -> notFixed.add(parseInt(oval[0].toString())));
                streamDM(cwidths).withAll(oval -> (oval[0] != null && oval[1] != null && oval[2] != null) && parseInt(oval[1].toString()) == 9 && !parseBool(oval[2].toString()),
                        oval -> notWrap.add(parseInt(oval[0].toString())));
            }

            if (isNotEmpty(notFixed)) intRange(0, cols.size()).withAll(notFixed::contains, i -> cols.get(i).width = -1);
            if (isNotEmpty(notWrap)) intRange(0, cols.size()).withAll(notWrap::contains, i -> cols.get(i).noWrapCol = true);
        }
        /**
         * Moves cells inside each non-null row, which must be a mutable list. It deletes `delCols`
         * in the given order, so each index applies to the row as it stands after the earlier
         * removals. It then writes the saved values at their new positions, padding with "". For
         * example, [a,b,c] with `delCols` [0] and `newCols` {2->0} saves c, becomes [b,c], then
         * sets position 0, giving [c,c].
         */
        public static void exchangeCells (List<List<String>> table, boolean hasChanged, List<Integer> delCols, Map<Integer, Integer> newCols){

            streamDM(table).withAll(Objects::nonNull, tr -> {
                Map<Integer, String> oldVals = new HashMap<>();
                // The old values are taken before any removal because removals shift later
                // indexes; an old column beyond the row's end is saved as "".
                if (hasChanged) newCols.forEach((oldCol, newCol) -> { String sv = tr.size() > oldCol ? tr.get(oldCol) : ""; oldVals.put(oldCol, sv); });
                streamDM(delCols).forEach(dc -> { if (tr.size() > dc) tr.remove((int)dc); });

                if (hasChanged) newCols.forEach((oldCol, newCol) -> {
                    while (tr.size() <= newCol) tr.add("");
                    tr.set(newCol, oldVals.getOrDefault(oldCol, ""));
                });
            });
        }
    }

    /**
     * Builds a `ProtoTable` whose columns are renumbered 0..n-1 in list order and given display
     * defaults. The input `cols` must be set.
     */
    public ProtoTable protoTable (ConnectItem con){
        ProtoTable rti = new ProtoTable();

        List<ProtoTableCol> colList = new ArrayList<>();
        intRange(0, cols.size(), i -> {
            Col tc = cols.get(i);
            ProtoTableCol rtci = new ProtoTableCol();

            // Writes into the `Col` itself, so the attribute type looked up for coltype 6 or 7
            // with `intParam1` >= 0 stays in `cols` after the call.
            tc.intParam2 = (tc.coltype != 6 && tc.coltype != 7) || tc.intParam1 < 0
                            ? tc.intParam2 : con.iconf().attrType(tc.intParam1);

            rtci.col = i;
            rtci.caption = assertNull(tc.caption);
            // A width of zero or less, including the -1 set by `initFixedWidthCols`, is sent as
            // 100.
            rtci.width = tc.width <= 0 ? 100 : tc.width;
            rtci.coltype = tc.coltype;
            // For coltype 2, an `intParam1` of -1 becomes 1 and an `intParam2` of -1 becomes 100.
            rtci.intParam1 = (tc.intParam1 == -1 && tc.coltype == 2) ? 1 : tc.intParam1;
            rtci.intParam2 = (tc.coltype == 2 && tc.intParam2 == -1) ? 100 : tc.intParam2;
            rtci.strParam = assertNull(tc.strParam);
            rtci.isExtra = tc.isExtra;
            rtci.sort = tc.sort;

            colList.add(rtci);
        });
        rti.cols = colList.toArray(new ProtoTableCol[]{ });

        return rti;
    }

    /**
     * `dest` is cleared first, so when the attribute has no columns `dest` ends up empty instead
     * of keeping old data. Raw stored bytes are copied as they are, and the Solr copy is
     * delegated.
     */
    public void copy (long source, long dest, ConnectItem con){
        clear(dest, con);
        int colcount = con.iconf().tableColsCount(attr);
        if (colcount > 0){
            byte[] data = con.inode().attrBytes(attr, source, KEYS.TBL_DB_BUILD(attr));
            con.inode().setAttrBytesDb(attr, KEYS.TBL_DB_BUILD(attr), dest, data);
            con.solrAttr().copyTable(attr, colcount, source, dest);
        }
    }

    /**
     * The stored bytes are always nulled; Solr fields are nulled only when there are columns, with
     * one null field per column index.
     */
    public void clear (long node, ConnectItem con){
        con.inode().setAttrBytesDb(attr, KEYS.TBL_DB_BUILD(attr), node, null);
        int colcount = con.iconf().tableColsCount(attr);
        if (colcount > 0){
            List<FieldSolr> attrs = intRange(0, colcount)
                    .mapList(i -> FieldSolr.of(KEYS.TBL_SOLR_BUILD(attr, i), null));
            con.solrAttr().setAttrs(attrs, node);
        }
    }

    /**
     * Turns stored string cells into typed values according to each column's coltype. It returns
     * null when the node has no values.
     */
    public List<Object[]> rows (long node, List<Col> cols, ConnectItem con){
        List<List<String>> vals = Attr.of(attr).valList(node, con);
        if (isNotEmpty(vals))
            return streamDM(vals).mapList(lbs -> intRange(0, lbs.size()).map(i -> {
                String val = lbs.get(i);
                // Cells past the column list, such as the trailing row code, get -1 and are parsed
                // as ints.
                int colType = cols.size() <= i ? -1 : cols.get(i).coltype;
                // An empty cell always becomes null, whatever the column type.
                if (isEmpty(val)) return null;
                if (colType == -1 || colType == 2) return parseInt(val);
                if (colType == 4) return parseLocalDateTime(val);
                // A comma decimal separator is accepted: "3,5" parses as 3.5, and an unparsable
                // value yields 0.0.
                if (colType == 1) return parseDouble(val.replace(',', '.'), 0.0);
                if (colType == 5) return isTrue(val);
                return val;
            }).toArray());

        return null;
    }

    /**
     * Replaces the whole table. If `val` cannot be converted or is empty, the node is left
     * cleared.
     */
    public void setVal (long node, Object val, ConnectItem con){
        clear(node, con);
        List<List<String>> cells = checkVal(val);
        if (isNotEmpty(cells)){
            con.inode().setAttrBytesDb(attr, KEYS.TBL_DB_BUILD(attr), node, IOWorker.zip(toBytes(cells)));
            con.solrAttr().setTableAttr(attr, node, cells);
        }
    }

    /**
     * Updates one cell in the row whose code is `row`, appending a new row when no row has that
     * code. The row code is kept at position `colcount`. For example, with 3 columns, row 7, col 1
     * and value x, a new row becomes ["","x","","7"]. The rebuilt list is stored through
     * `Attr.setVal`, not through `setVal` in this class.
     */
    public void setCell (long node, int row, int col, Object val, ConnectItem con){
        List<Col> cols = con.iconf().tableCols(attr);
        int colcount = cols == null ? 0 : cols.size();
        // The node's time is touched before the cell is written.
        con.inode().setNodeTime(node);
        Attr ta = Attr.of(attr);

        String ssval;
        // A Double sent to a boolean column (coltype 5) is stored as "true" when it equals 1.0 and
        // as "" otherwise; every other value goes through `strDate`.
        if (val instanceof Double && cols != null && cols.size() > col && cols.get(col).coltype == 5)
            ssval = (Double) val == 1.0 ? "true" : "";
        else
            ssval = strDate(val);

        List<List<String>> slOld = ta.valList(node, con);
        List<List<String>> sl = slOld == null ? new ArrayList<>() : slOld;
        String codeRow = assertNull(row);

        // the last cell of each stored row holds the row code
        int idx = intRange(0, sl.size())
                .filterFirstInt(i -> !sl.get(i).isEmpty() && sl.get(i).get(sl.get(i).size() - 1).equals(codeRow));
        if (idx == -1) sl.add(new ArrayList<>());

        List<String> slrow = sl.get(idx == -1 ? sl.size() - 1 : idx);
        // Padding to the larger of `col` and `colcount` ensures both positions set below exist.
        int iMax = Math.max(col, colcount);
        while (slrow.size() <= iMax) slrow.add("");

        slrow.set(col, ssval);
        slrow.set(colcount, codeRow);
        ta.setVal(node, sl, con);
    }

    /**
     * Accepts a list of `Object[]`, converting each element with `assertNull`, or a list already
     * holding string lists. Only the first element is checked, so the second form is cast
     * unchecked. An empty list or any other input gives null.
     */
    @SuppressWarnings("unchecked")
    private List<List<String>> checkVal (Object val){
        if (val instanceof List){
            List<?> lst = (List<?>) val;
            if (isNotEmpty(lst)){
                Object fo = lst.get(0);
                if (fo instanceof Object[])
                    return streamDM((List<Object[]>) val).mapList(bsp -> streamDM(bsp).mapList(DMUtils::assertNull));

                return (List<List<String>>) val;
            }
        }
        return null;
    }

    /**
     * Attribute name shown in the log info of the actions below.
     */
    private String name (ConnectItem con){
        return con.iconf().attrName(attr);
    }

    /**
     * The actions share event 727 and use `attr` as the log id; they differ in the info item they
     * log and in the configuration call they run. Each returns the boolean result of that call
     * from `run`.
     */
    public class SetConds extends LogEvent.ActConf {
        public SetConds(ConnectItem con) { super(con);  }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        @Override
        protected String logInfo() { return item(17, name(con)); }
        @Override
        protected String logDetails() {
            if (fileTable) return item(4);

            // Conditions are listed with `Arrays.toString`, and for a tree table the list is
            // wrapped in `item(5, ...)`.
            String sConds = Arrays.toString(streamDM(conds).toArray());
            if (isTree) return item(5, sConds);
            else return sConds;
        }
        @Override
        protected boolean run() { return con.iconf().setTableConds(Table.this); }
    }
    public class SetCols extends LogEvent.ActConf {
        public SetCols(ConnectItem con) { super(con);  }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        @Override
        protected String logInfo() { return item(18, name(con)); }
        @Override
        protected boolean run() { return con.iconf().setTableCols(Table.this); }
    }
    /**
     * The bytes are passed on unchanged, while `SetParams` and `SetMenu` zip their string before
     * storing it.
     */
    public class ImportData extends LogEvent.ActConf {

        private final byte[] data;
        public ImportData(ConnectItem con, byte[] data) { super(con); this.data = data; }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        @Override
        protected String logInfo() { return item(19, name(con)); }
        @Override
        protected boolean run() { return con.iconf().tableImport(attr, data); }

    }
    public class SetCalcConds extends LogEvent.ActConf {
        public SetCalcConds(ConnectItem con) { super(con);  }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        /**
         * The log info includes the type name, so `type` should be set through `withType` before
         * this runs.
         */
        @Override
        protected String logInfo() { return item(20, name(con), con.iconf().typeName(type)); }
        @Override
        protected boolean run() { return con.iconf().setCalcTableConds(Table.this); }

    }
    public class SetParams extends LogEvent.ActConf {
        private final String data;
        public SetParams(ConnectItem con, String data) { super(con); this.data = data; }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        @Override
        protected String logInfo() { return item(21, name(con)); }
        @Override
        protected boolean run() { return con.iconf().setTableParams(attr, IOWorker.zip(data)); }
    }
    public class SetMenu extends LogEvent.ActConf {
        private final String data;
        public SetMenu(ConnectItem con, String data) { super(con); this.data = data; }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        @Override
        protected String logInfo() { return item(22, name(con)); }
        @Override
        protected boolean run() { return con.iconf().setTableMenu(attr, IOWorker.zip(data)); }
    }
    public class SetStyles extends LogEvent.ActConf {
        private final List<FaceItem> styles;
        public SetStyles(ConnectItem con, List<FaceItem> styles) { super(con); this.styles = styles; }

        @Override
        protected int logEvent() { return 727; }
        @Override
        protected long logId() { return attr; }
        @Override
        protected String logInfo() { return item(23, name(con)); }
        /**
         * An empty style list is logged as `item(3)`.
         */
        @Override
        protected String logDetails() { return isEmpty(styles) ? item(3) : Arrays.toString(streamDM(styles).toArray());  }
        @Override
        protected boolean run() { return con.iconf().setTableFace(attr, styles); }
    }
}
