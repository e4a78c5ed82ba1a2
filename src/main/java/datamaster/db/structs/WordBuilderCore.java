/*
 * Shared base for document builders that fill templates with a node's attribute values. Subclasses
 * supply data access through the abstract methods, and this class adds a per-instance attribute
 * type cache, table loading, formula column evaluation and value-to-text conversion. table is the
 * main entry: attribute type 7 reads stored rows and recalculates formula columns, while other
 * types run an STQuery search.
 */
package datamaster.db.structs;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Table;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static datamaster.db.structs.AttrParser.parseTBraceText;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.DMUtils.toBase64;
import static datamaster.utils.DMUtils.trimZeros;
import static datamaster.utils.DMUtils.wrapAngle;
import static datamaster.utils.StreamDM.streamDM;

public abstract class WordBuilderCore{
    protected final long node;
    protected final int type;
    protected final Map<Integer, Integer> attrTypes = new HashMap<>();

    protected WordBuilderCore(int type, long node){
        this.node = node;
        this.type = type;
    }

    protected abstract int attrTypeDB(int idp);
    protected abstract String imageAttrVal(int idp);
    protected abstract List<String> simpleAttrsVals(List<Attr> attrs);
    protected abstract List<Table.Col> tableCols(int ida);
    protected abstract List<List<String>> tableAttrVal(int ida);
    protected abstract Object attrVal(int ida);
    protected abstract Object attrCtrlVal(int ida);
    protected abstract List<String[]> searchTableStrings(STQuery query);
    protected abstract int attrIdByName(String name);
    protected abstract List<String[]> tableVals(int ida, List<String[]> rows);

    protected String monthStr(int iMonth){ return assertNull(iMonth);    }

    /**
     * Caches attrTypeDB per attribute id, so each id is looked up at most once for the life of
     * this builder.
     */
    protected int attrType(int ida){
        attrTypes.computeIfAbsent(ida, key -> attrTypeDB(ida));
        return attrTypes.getOrDefault(ida, -1);
    }
    /**
     * Returns one String[] per row. For type 7 every formula column is overwritten in every row
     * before conversion, and null rows or values become empty strings through strVal.
     */
    protected List<String[]> table(int attr, int atp) {
        List<Table.Col> cols = tableCols(attr);
        List<String[]> tbl;
        if (atp == 7) {
            List<List<String>> tres = tableAttrVal(attr);
            // fill columns that have a formula with calculated values
            if (streamDM(cols).anyMatch(tc -> isNotEmpty(tc.strParam))) {
                final Map<Integer, Integer> atps = new HashMap<>();
                // Columns are processed in order, and each formula sees the row as already
                // updated, so a formula may use results of formula columns to its left but only
                // stored values of those to its right.
                StreamDM.intRange(0, cols.size()).withAll(i -> isNotEmpty(cols.get(i).strParam), i -> {
                    String formul = realFormul(cols.get(i).strParam, cols);
                    streamDM(tres).forEach(row -> //row for sub table
                            row.set(i, strVal(calcDbl(formul, row.toArray(), ida -> {
                                atps.computeIfAbsent(ida, key -> attrTypeDB(ida));
                                return attrVal(ida);
                            }))));
                });
            }
            List<Object[]> lstRes = tres == null ? null : streamDM(tres).mapList(List::toArray);
            tbl = streamDM(lstRes).mapList(row -> streamDM(row).map(this::strVal).toArray(String[]::new));
        }else{
            STQuery query = STQuery.of(attr, node).withCols(cols);
            tbl = searchTableStrings(query);
        }
        return tbl;
    }

    /**
     * Rewrites each token: names matching a column caption become a column reference ("C" plus col
     * index, wrapped by wrapAngle), other names become the wrapped attribute id, and unknown names
     * become empty text.
     */
    private String realFormul(String strParam, List<Table.Col> tableCols){
        return parseTBraceText(strParam, name -> {
            Table.Col formulCol = streamDM(tableCols).filterFirst(tc -> tc.caption.equals(name));
            if (formulCol != null)
                return wrapAngle("C"+formulCol.col);
            else {
                int id = attrIdByName(name);
                return id==-1 ? "" : wrapAngle(id);
            }
        });
    }
    /**
     * Column tokens take the cell text of this row, with "0.0" for a null cell; other tokens are
     * parsed as attribute ids and replaced by that attribute's value. The expanded text is
     * evaluated by ConfParams.calcFormulWithRoundDig.
     */
    private double calcDbl(String formul, Object[] row, Function<Integer,Object> attrVal){
        String mathFormul = parseTBraceText(formul, token -> {
            if (token.startsWith("C")) {
                int col = parseInt(token.substring(1));
                return row[col] == null ? "0.0" : row[col].toString();
            }
            return assertNull(attrVal.apply(parseInt(token)));
        });
        return ConfParams.calcFormulWithRoundDig(mathFormul);
    }
    /**
     * byte arrays become Base64, Doubles are formatted with "%f" (2.5 gives "2.500000") before
     * trimZeros, and anything else goes through strDate with pattern dd.MM.yyyy.
     */
    protected String strVal(Object oval){
        if(oval==null) return "";
        if(oval instanceof byte[])
            return toBase64((byte[])oval);
        else if(oval instanceof Double)
            return trimZeros(String.format("%f", oval));
        else
            return strDate(oval, "dd.MM.yyyy");
    }
}
