/*
 * Parses a table's display parameters from XML: the main flags, a sorted grouping list and footer
 * totals. `load` then adds the columns, the user's profile and the face styles from configuration.
 * The constructors call `init` right away; `load` calls it again after fetching the columns and
 * sets `loaded`. The profile can override column widths and positions and supply a filter string.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;

import java.util.List;

import static datamaster.db.structs.DataTable.TABLE_CONF;
import static datamaster.db.structs.DataTable.TBL_GROUP;
import static datamaster.db.structs.DataTable.TBL_MAIN;
import static datamaster.db.structs.DataTable.TBL_TOTAL;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.is1;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseIntO;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

public class TableParams {

    /**
     * Set only by `load`; the constructors leave it false.
     */
    public boolean loaded = false;
    private int ida;
    public boolean hasFilter = false;
    public boolean hasMultiSelect = false;
    public boolean hoverChild = false;
    public List<int[]> grouper = null;
    public List<int[]> footer = null;

    public List<Table.Col> tblCols;
    public String tableFilter = null;
    public List<String> faceStyles = null;
    public boolean isTree = false;
    public String xmlParams;
    public String stypes = null;
    public int statAttr = -1;

    public TableParams (int ida, String xmlParams, boolean isTree){
        this.ida = ida;
        this.xmlParams = xmlParams;
        this.isTree = isTree;

        init(this.xmlParams);
    }
    public TableParams (int ida, String xmlParams, boolean isTree, String stypes, int statAttr){
        this(ida, xmlParams, isTree);

        this.stypes = stypes;
        this.statAttr = statAttr;
    }
    public TableParams (String xml){ init(xml); }
    /**
     * An empty xml changes nothing. `grouper` and `footer` are replaced only when their section
     * has rows, so older values survive a re-init whose sections are empty.
     */
    public void init (String xml){
        if (isEmpty(xml)) return;

        List<Object[]> mainParams = TBL_MAIN().fromXml(xml);
        // A flag is true when the value of the first row with that key satisfies `is1`; a missing
        // key reads as "".
        hasFilter = boolTblParam(mainParams, "44");
        hasMultiSelect = boolTblParam(mainParams, "43");
        hoverChild= boolTblParam(mainParams, "42");

        // grouper
        List<Object[]> groupParams = TBL_GROUP().fromXml(xml);
        // Rows are triples; they are sorted by the first value, and the other two are kept as
        // pairs. For example, (2,5,6) and (1,3,4) give [[3,4],[5,6]].
        if (isNotEmpty(groupParams))
            grouper = streamDM(groupParams)
                    .map(io -> new int[] {parseIntO(io[0]), parseIntO(io[1]), parseIntO(io[2])}).sorted(io -> io[0])
                    .mapList(io -> new int[] {io[1], io[2]});

        // footer
        List<Object[]> totalParams = TBL_TOTAL().fromXml(xml);
        // Pairs where either value is -1 are dropped.
        if (isNotEmpty(totalParams))
            footer = streamDM(totalParams).map(io -> new int[] {parseIntO(io[0]), parseIntO(io[1])})
                    .filterList(io -> io[0] != -1 && io[1] != -1);
    }
    private static boolean boolTblParam (List<Object[]> mainParams, String key) {
        return is1(streamDM(mainParams).filter(row -> key.equals(assertNull(row[0]))).mapFirst(row -> assertNull(row[1]), ""));
    }

    /**
     * The columns must be fetched before `initTableProfile`, which reads and changes `tblCols`.
     */
    public void load (ConnectItem con){
        tblCols = con.iconf().tableCols(ida);
        initTableProfile(con.iconf().userTableProfile(ida));
        init(xmlParams);
        faceStyles = con.iconf().tableFaceStyles(ida);

        loaded = true;
    }
    /**
     * The fixed-width and no-wrap flags from `xmlParams` are applied first, then the profile rows
     * [column index, position, width, filter]. Only the first profile row for each column is used.
     */
    private void initTableProfile (String xmlProfile){
        Table.Col.initFixedWidthCols(tblCols, xmlParams);

        if (isEmpty(xmlProfile)) return;

        List<Object[]> cwidths = TABLE_CONF().fromXml(xmlProfile, true);

        intRange(0, tblCols.size(), i -> {
            Table.Col tci = tblCols.get(i);

            streamDM (cwidths)
                    .withFirst(ov -> !isEmpty(ov) && parseIntO(ov[0]) == i && (ov[1] != null || ov[2] != null) ,
                            ov -> {
                                // A missing or unparsable width keeps the current width.
                                tci.width = ov[2] == null ? tci.width : parseInt(ov[2].toString(), tci.width);
                                if (ov[1] != null){
                                    int idx = parseInt(ov[1].toString());
                                    tci.isExtra = idx < 0;
                                    // A negative position marks the column as extra. -1 keeps the
                                    // list index, and -100 or lower maps to -100 minus the value,
                                    // so -103 gives col 3.
                                    tci.col = idx == -1 ? i : idx <= -100 ? (-100 - idx) : idx;
                                }
                            });
        });

        // The filter comes from the fourth value of the profile row with index -1, or "" if there
        // is none. With no profile at all, `tableFilter` stays null.
        tableFilter = streamDM(cwidths).filter(ov -> !isEmpty(ov) && parseIntO(ov[0]) == -1 && ov[3] != null)
                        .mapFirst(ov -> ov[3].toString(), "");
    }

}
