/*
 * Computes calculated attribute values for nodes in three ways: aggregates over child nodes,
 * aggregates over the rows of a table attribute or a Solr-backed query, and text formulas with
 * placeholders, [if] branches and date arithmetic. The `of` factories decide which way an instance
 * uses, and `calc` dispatches on that choice. Formula text goes through calcExpression, which
 * fills in <id> placeholders and hands [if] forms to calcIfCond. It then goes through parseDates
 * or calcDateFun and finally MathEval. Parent results are written by saveAttr, and calcParent then
 * walks up the node tree. calcStat and the collect helpers aggregate rows that are already loaded.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.structs.CalcVirtual;
import datamaster.db.structs.MathEval;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.STQuery;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoCalcAttr;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static datamaster.db.clients.KEYS.SOLR_KEY;
import static datamaster.db.structs.CalcVirtual.compareDblStrings;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.checkContains;
import static datamaster.utils.DMUtils.is1;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.isTrue;
import static datamaster.utils.DMUtils.localDate;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.parseDouble;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLocalDateTime;
import static datamaster.utils.DMUtils.strDateFull;
import static datamaster.utils.DMUtils.strDateShort;
import static datamaster.utils.DMUtils.time;
import static datamaster.utils.DMUtils.trimZeros;
import static datamaster.utils.DMUtils.wrapRnd;
import static datamaster.utils.DMUtils.wrapped;
import static datamaster.utils.StreamDM.streamDM;

/**
 * Mutable definition of one calculation: the factories fill its public fields, while conds and atp
 * are filled later by init or calcParent, so read them only after one of those has run.
 */
public class CalcAttr {
    /**
     * Target attribute id; for footer instances formatVal and isFooterFun use -attr as a column
     * index, so it is zero or negative there.
     */
    public int attr = 0;
    /**
     * Function code: calcStat counts for 1 and collects sums, maxima or minima otherwise, and
     * facetFun maps 0, 2, 3 and 4 to sum, max, min and avg.
     */
    public int fun = 0;
    /**
     * Read attribute of each child for parent calculations, table attribute id in calcTableDB, and
     * number of rounding digits for footers.
     */
    public int funAttr = 0;

    public int type = 0;
    /**
     * Parent detection in `of` tests this against -1; getCol also treats -1 as unresolved and
     * fills it in from expression.
     */
    public int col = 0;

    /**
     * Either a column index as text, which getCol, calcTableDB and calcStat parse, or formula text
     * for calcFormul.
     */
    public String expression = "";

    /**
     * Type of attr, cached by init and calcParent; saveAttr and formatVal branch on it.
     */
    public int atp;
    /**
     * Filter conditions; every evaluator folds them left to right from true, combining each with
     * AND or OR according to its isAnd flag, with no precedence.
     */
    public List<Cond> conds;
    public boolean footer = false;
    /** handling results from parent */
    public Object ores = null;
    /**
     * These three flags are set only in of(String...) and exclude one another; instances made by
     * footer() or new have all three false, so calc returns null for them.
     */
    private boolean isParent;
    private boolean isTable;
    private boolean isFormul;
    /**
     * STQuery kept by recalc so that later calls only swap the node.
     */
    private STQuery tableQuery = null;

    @Override
    public String toString() {
        return String.format("attr = %d, fun = %d, funAttr = %d, type = %d, col = %d, expression = %s",
            attr, fun, funAttr, type, col, expression);
    }

    /**
     * Plain count with no conditions on a non-negative attribute, the case that calcStat answers
     * with rows.size() alone.
     */
    public boolean isTotalFun() {
        return fun == 1 && isEmpty(conds) && attr >= 0;
    }

    /**
     * Example: a footer with attr -2 and space 5 passes because 2 < 5.
     */
    public boolean isFooterFun(int space) {
        return footer && -attr < space;
    }

    /**
     * Uses getCol, so calling this may resolve and cache col from expression.
     */
    public boolean isCardFun(int space) {
        return !footer && getCol() >= 0 && getCol() < space;
    }

    /**
     * Turns an aggregate into the target's numeric form; null becomes 0 or 0.0.
     */
    public Object formatVal(Object val, List<String> prefixes) {
        // For footer averages with digits the value is formatted with funAttr decimals, a comma
        // separator from the locale is turned into a dot, and the text is parsed back; for example
        // 1.2345 with funAttr 2 gives 1.23.
        if (footer && fun == 4 && funAttr > 0) {
            String format = "%." + funAttr + "f";
            String s = String.format(format, val);
            return val == null ? 0.0 : parseDouble(s.replace(',', '.'), 0.0);
        }
        // Footers decide integer-ness from the key of their column prefix, other instances from
        // atp == 1; Longs are narrowed or widened accordingly, and anything else on the
        // non-integer path is returned unchanged.
        boolean isInt = footer ? KEYS.IS_INT_KEY(prefixes.get(-attr)) : atp == 1;
        if (isInt)
            return val == null ? 0 : (val instanceof Long? ((Long)val).intValue() : ((Double)val).intValue());
        else return val == null? 0.0 : (val instanceof Long
            ? ((Long)val) * 1.0 : val);
    }

    public CalcAttr withAttrType(int attr, int type) {
        this.attr = attr;
        this.type = type;
        return this;
    }

    /**
     * Loads the conditions for attr and node type from configuration, resolves placeholders in
     * their values against node, and caches atp; calcTableDB calls this before it builds an
     * STQuery.
     */
    public CalcAttr init(int type, long node, ConnectItem con) {
        this.type = type;
        List<Cond> tConds = con.iconf().calcTableConds(attr, type);
        conds = initVirtConds(tConds, node, con);
        atp = con.iconf().attrType(attr);
        return this;
    }

    /**
     * Codes of 40 and above pack an average with rounding digits: 42 becomes fun 4 with funAttr 2,
     * while smaller codes keep funAttr 0.
     */
    public static CalcAttr footer(int id, int fun) {
        CalcAttr ca = new CalcAttr();
        ca.footer = true;
        ca.col = -1;
        ca.attr = id;
        ca.fun = fun >= 40? 4 : fun;
        ca.funAttr = fun >= 40? fun - 40 : 0;
        return ca;
    }

    /**
     * Classification examples: col 3 with fun 1 is a parent calculation; col -1 with fun 0 is a
     * table calculation; col -1, fun -1 and a non-empty expression is a formula.
     */
    public static CalcAttr of(int attr, int fun, int col, int funAttr, String value) {
        CalcAttr bld = new CalcAttr();
        bld.attr = attr;
        bld.fun = fun;
        bld.col = col;
        bld.funAttr = funAttr;
        bld.expression = value;
        bld.isParent = col != -1 && (fun == 1 || funAttr != -1);
        bld.isTable = !bld.isParent && fun != -1;
        bld.isFormul = !bld.isParent && !bld.isTable && isNotEmpty(bld.expression);
        return bld;
    }
    /**
     * Goes through the main factory so the flags are derived again; type is copied, but conds and
     * atp are not.
     */
    public static CalcAttr of(ProtoCalcAttr pca) {
        CalcAttr bld = of(pca.attr, pca.fun, pca.col, pca.funAttr, pca.expression);
        bld.type = pca.type;
        return bld;
    }
    /**
     * Same copy for an existing instance; cached state such as tableQuery, conds and ores is not
     * carried over.
     */
    public static CalcAttr of(CalcAttr pca) {
        CalcAttr bld = of(pca.attr, pca.fun, pca.col, pca.funAttr, pca.expression);
        bld.type = pca.type;
        return bld;
    }
    public static List<CalcAttr> list(List<ProtoCalcAttr> lst) {
        return StreamDM.streamDM(lst).mapList(CalcAttr::of);
    }

    /**
     * The returned list is new, but it holds the same Cond objects, whose value is overwritten in
     * place; a null input gives null.
     */
    public static List<Cond> initVirtConds(List<Cond> conds, long node, ConnectItem con) {
        if (conds == null)
            return null;
        List<Cond> newConds = new ArrayList<>();
        conds.forEach(ci -> {
            String sVal = ci.value;
            // Only values with '{' or '<' are evaluated, with noDate true and no card, so date
            // attributes come back as text values and not as {id} tokens.
            ci.value = sVal.contains("{") || sVal.contains("<")
                ? calcExpression(node, sVal, true, null, con)
                : sVal;
            newConds.add(ci);
        });
        return newConds;
    }

    /**
     * Rewrites a full column index in expression as a count of the columns before it whose coltype
     * is 6 or more. Example: coltypes [2, 7, 3, 8] and expression "3" give 3 - 2 = 1, which is
     * stored back as text.
     */
    public void checkSimpleCols(List<Table.Col> cols) {
        if (isNotEmpty(expression)) {
            int col = DMUtils.parseInt(expression);
            expression = assertNull(col - simpleColCount(col, cols));
        }
    }

    /**
     * An empty or null list counts as 0, which leaves the index unchanged.
     */
    private int simpleColCount(int idCol, List<Table.Col> colList) {
        return isEmpty(colList)
            ? 0
            : (int)StreamDM.intRange(0, colList.size())
                .filter(i -> i < idCol && colList.get(i).coltype < 6).count();
    }

    /**
     * Lazy: the first call on a non-footer replaces -1 with expression parsed (default 0), and
     * later calls return the cached value.
     */
    public int getCol() {
        if (col == -1)
            col = footer ? -1 : DMUtils.parseInt(expression, 0);
        return col;
    }
    /**
     * Footers report -1, which makes facetFun return an empty string for them.
     */
    public int fun() {
        return footer ? -1 : fun;
    }

    /* Integer or Double values */
    public void saveAttr(long node, ConnectItem con) {
        // For type 11 an Integer count is widened to Double so the stored value has the expected
        // class.
        if (atp == 11)
            ores = ores == null? null : (ores instanceof Integer? ((Integer)ores)*1.0 : (Double)ores);
        Attr.of(attr, atp).setVal(node, ores, con);
        recalcParentAttrs(node, attr, con);
    }

    /**
     * Recomputes each attribute that the configuration lists as depending on attr and then
     * recurses into that attribute's own dependents; a list that contains attr itself is skipped
     * as a whole.
     */
    private void recalcParentAttrs(long node, int attr, ConnectItem con) {
        List<Integer> calcAttrs = con.iconf().calcParentAttrs(attr, con.inode().type(node));
        if (!isEmpty(calcAttrs) && !calcAttrs.contains(attr))
            calcAttrs.forEach(ida -> {
                Object res = Attr.of(ida).calc(node, null, con);
                // Infinite results, such as those from dividing by zero in a formula, are stored
                // as null.
                if (res instanceof Double && ((Double) res == Double.POSITIVE_INFINITY || (Double) res == Double.NEGATIVE_INFINITY))
                    res = null;
                Attr.of(ida).setVal(node, res, con);
                recalcParentAttrs(node, ida, con);
            });
    }

    /**
     * Resolves the conditions once, keeps the children whose type matches deftype (-1 accepts any
     * type) and that pass the conditions, reads funAttr from each (a count without funAttr counts
     * the child itself), drops nulls, and aggregates with atp and fun.
     */
    private Object calcAttrValue(List<Cond> conds, List<Long> children, long node, int deftype, ConnectItem con) {
        List<Cond> realConds = new ArrayList<>();
        List<Integer> iattrs = new ArrayList<>();
        streamDM(conds).forEach(ci -> parseCond(ci, node, iattrs, realConds, con));
        Stream<Object> childStream = streamDM(children)
            .map(idn -> {
                int nType = con.inode().type(idn);
                if (deftype != -1 && deftype != nType)
                    return null;
                if (!realConds.isEmpty() && !checkCalcedParentConds(realConds, idn, iattrs, con))
                    return null;
                return fun == 1 && funAttr == -1 ? idn : Attr.of(funAttr).val(idn, con);
            })
            .nonNull();
        return (CalcVirtual.calcStreamFun(childStream, atp, fun));
    }

    /**
     * Appends to attrs and realConds in step, so index i in both refers to the same condition;
     * ci.value is overwritten with its resolved form.
     */
    private void parseCond(Cond ci, long node, List<Integer> attrs, List<Cond> realConds, ConnectItem con) {
        int attr = ci.attrbCode();
        if (attrs != null)
            attrs.add(attr);
        ci.atp = attr == -1? 0 : con.iconf().attrType(attr);
        ci.value = calcExpression(node, ci.value, true, null, con);
        realConds.add(ci);
    }

    /**
     * A condition with attribute code 0 or less is checked against null; checkObjectCond folds
     * each result into res.
     */
    private boolean checkCalcedParentConds(List<Cond> conds, long idn, List<Integer> iattrs, ConnectItem con) {
        AtomicBoolean res = new AtomicBoolean(true);
        StreamDM.intRange(0, conds.size(), i -> CalcVirtual.checkObjectCond(res,
            iattrs.get(i) <= 0? null : Attr.of(iattrs.get(i)).val(idn, con), conds.get(i)));
        return res.get();
    }

    /**
     * Table aggregate over the table attribute in funAttr; fun -1 is treated as count.
     */
    public Object calcTableDB(long node, int type, ConnectItem con) {
        int tbl = funAttr;
        int tblFun = fun == -1 ? 1 : fun;
        int atpTable = con.iconf().attrType(tbl);
        // Type codes 7 and 9 are evaluated here from stored row values; type code 17 is evaluated
        // through an STQuery and Solr.
        if (atpTable == 7 || atpTable == 9) {
            int colExp = parseInt(expression, 0); // обрабатываем только таблицы
            // A column index beyond the configured column count yields null before any row is
            // read.
            if (colExp >= con.iconf().tableColsCount(tbl))
                return null;
            boolean isTable = (atpTable == 7);
            List<?> tvals = Attr.of(tbl).valList(node, con); // значения строк таблицы
            if (tvals == null)
                return null;
            List<Table.Col> cols = isTable ? null : con.iconf().tableCols(tbl);
            Map<String, String> mpCalcValue = new HashMap<>();
            // For code 7 every condition is checked against the cell in column colExp of row j,
            // where j -1 means the last row and cells out of range read as ""; for code 9 the
            // column comes from each condition through condCellValue.
            StreamDM<Integer> rows = StreamDM.intRange(0, tvals.size())
                .filter(j -> checkCalcRow(node, cnd -> {
                        if (isTable) {
                            List<List<String>> table = (List<List<String>>)tvals;
                            if (isEmpty(table))
                                return "";
                            int rr = j == -1? table.size() - 1 : j;
                            return rr < 0 || colExp < 0 || rr >= table.size() || table.get(rr) == null || colExp >= table.get(rr).size()
                                ? ""
                                : table.get(rr).get(colExp);
                        } else
                            return condCellValue(cnd, cols, (Long) tvals.get(j), con);
                    }, mpCalcValue, con));
            Object rval;
            // Count returns an int; otherwise code 9 reads the column attribute from each row
            // node, and code 7 parses cell text with a comma taken as the decimal point, so "3,5"
            // becomes 3.5 and text that is not a number becomes 0.0.
            if (tblFun == 1)
                rval = (int)rows.count();
            else if (cols != null) {
                int cattr = cols.get(colExp).intParam1;
                StreamDM<Object> valRows = rows.map(j -> Attr.of(cattr).val((long)tvals.get(j), con)).filter(Objects::nonNull);
                rval = (CalcVirtual.calcStreamFun(valRows, tblFun));
            } else {
                StreamDM<Object> valRows = rows.map(j -> {
                        List<List<String>> table = (List<List<String>>) tvals;
                        return colExp >= table.get(j).size()
                            ? 0.0
                            : parseDouble(assertNull(table.get(j).get(colExp)).replace(',', '.'), 0.0);
                    });
                rval = (CalcVirtual.calcStreamFun(valRows, tblFun));
            }
            // When the target attribute has type 1, a Double aggregate is truncated to int.
            return con.iconf().attrType(attr) == 1 && rval instanceof Double
                ? ((Double)rval).intValue()
                : rval;
        } else if (atpTable == 17) {
            // Refreshes conds and atp; the query then receives this instance so the Solr side can
            // apply its function and conditions.
            init(type, node, con);
            STQuery query = STQuery.of(tbl, node, type).withConn(con).withCalcAttrs(StreamDM.singleList(this));
            con.iconf().prepareSTQuery(query);
            query.initSolrConds();
            query.initPrefixes();
            if (!query.setStartNodes())
                return null; // не получим ничего

            return con.solrAttr().calcTableAttr(query, this);
        }
        return null;
    }

    /**
     * cnd.type serves as the column index, and an index beyond cols gives null; for attribute type
     * 5 an int becomes a boolean, with null read as false.
     */
    private Object condCellValue(Cond cnd, List<Table.Col> cols, long row, ConnectItem con) {
        if (cols.size() > cnd.type) {
            Attr atr = Attr.of(cols.get(cnd.type).intParam1);
            Object val = atr.val(row, con);
            if (atr.atp == 5)
                val = val == null ? false : (int)val != 0;
            return val;
        } else
            return null;
    }

    /**
     * Same filtering as calcTableDB but over rows already fetched, aggregating the column that col
     * selects.
     */
    public Object calcTableRows(List<RowResult> rows, long node, List<Table.Col> cols, ConnectItem con) {
        Map<String, String> mpCalcValue = new HashMap<>();
        StreamDM<Object> valRows = streamDM(rows)
            .filter(rr -> checkCalcRow(node, cnd -> condCellValue(cnd, cols, rr.node, con), mpCalcValue, con))
            .map(rr -> rr.cell(cols.get(col).intParam1));
        return (CalcVirtual.calcStreamFun(valRows, fun));
    }

    /**
     * Conditions compare a stringified cell against each condition value; with no conditions every
     * row passes.
     */
    private boolean checkCalcRow(long node, Function<Cond, Object> cellVal, Map<String, String> mpCalced, ConnectItem con) {
        if (isEmpty(conds))
            return true;
        AtomicBoolean res = new AtomicBoolean(true);
        conds.forEach(ci -> {
            Object val = cellVal.apply(ci);
            String cellStr;
            boolean isDate = false;
            // Longs and LocalDateTimes are compared as short dates and flagged isDate, so
            // checkStringCond can compare them as dates.
            if (val == null)
                cellStr = "";
            else if (val instanceof Boolean)
                cellStr = (boolean)val ? "true" : "false";
            else if ((val instanceof Long) || (val instanceof LocalDateTime)) {
                LocalDateTime ldt = (val instanceof Long) ? localDate((long)val) : (LocalDateTime)val;
                cellStr = strDateShort(ldt); isDate = true;
            } else
                cellStr = val.toString();

            String sVal = ci.value;
            // A value of the form <id> is resolved against node once per map and cached by its raw
            // text, so the same placeholder is not read again for each row; text inside that is
            // not a number stays as it was.
            if (wrapped(sVal.trim(), "<", ">")) {
                String sv = sVal;
                mpCalced.computeIfAbsent(sVal, key -> {
                    int ida = parseInt(sv.trim().substring(1, sv.trim().length() - 1), Integer.MIN_VALUE);
                    if (ida != Integer.MIN_VALUE) {
                        Object oTemp = Attr.of(ida).val(node, con);
                        if (oTemp == null)
                            return "";
                        if (oTemp instanceof LocalDateTime)
                            return strDateShort(oTemp);
                        return oTemp.toString();
                    } else
                        return sv;
                });
                sVal = mpCalced.get(sVal);
            }
            boolean reslocal = CalcVirtual.checkStringCond(cellStr, sVal, ci.op, isDate);
            // Example: conditions A (AND, false) then B (OR, true) give true && false = false,
            // then false || true = true.
            res.set(ci.isAnd ? res.get() && reslocal : res.get() || reslocal);
        });
        return res.get();
    }

    /**
     * Builds the result text and then converts it to the target attribute's type; empty text gives
     * null.
     */
    public Object calcFormul(long node, Map<Integer, Object> card, ConnectItem con) {
        int attp = con.iconf().attrType(attr);
        AtomicBoolean hasDates = new AtomicBoolean(false);
        // When date words occur, parseDates output is used as the text; otherwise placeholders are
        // resolved, and for numeric-date targets date attributes stay as {id} tokens for
        // calcDateFun.
        String text = parseDates(expression, node, card, hasDates, con);
        if (!hasDates.get())
            text = CalcVirtual.calcFormat(
                calcExpression(node, CalcVirtual.processRoundDig(expression, ',', ':'), !AttrTypes.isNumericDate(attp), card, con));
        // Numeric targets also get {…} date arithmetic, then the separator swap made by
        // processRoundDig is undone, and the expression is evaluated and printed without trailing
        // zeros.
        if (!text.isEmpty() && AttrTypes.isNumeric(attp)) {
            text = calcDateFun(text, node, card, con);
            text = CalcVirtual.processRoundDig(text.replaceAll(",", "."), ':', ',');
            text = trimZeros(String.format("%f", MathEval.run(text, null, true)));
        }
        if (!text.isEmpty()) {
            if (AttrTypes.isNumeric(attp)) {
                // Text that cannot be parsed yields Double.MIN_VALUE rather than null; type 1
                // truncates it to int.
                Double db = parseDouble(text.replace(',', '.'), Double.MIN_VALUE);
                if (attp == 1)
                    return db.intValue();
                return db;
            } else if (attp == 4) {
                LocalDateTime ld = DMUtils.parseLocalDateTime(text);
                // Type 4 stores the result of DMUtils.timeWin on the parsed date, or null if the
                // text is not a date.
                return ld == null? null : DMUtils.timeWin(ld);
            } else if (attp == 5)
                return DMUtils.isTrue(text);
            else if (AttrTypes.isTextual(attp))
                return text;
        }
        return null;
    }

    /**
     * Returns the formula unchanged unless it contains one of the listed words; otherwise it
     * resolves placeholders and applies CalcVirtual.dateFix at every occurrence of each word with
     * that word's code.
     */
    private String parseDates(String formul, long node, Map<Integer, Object> card, AtomicBoolean hasDates, ConnectItem con) {
        Map<String, Integer> words = Map.of(
            "ГОД", 2,
            "МЕСЯЦ", 1,
            "ДЕНЬ", 0,
            "YEAR", 2,
            "MONTH", 1,
            "DAY", 0,
            "WEEKDAY", 3,
            "WEEKFIVE", 4 );
        if (streamDM(words.keySet()).noneMatch(formul::contains))
            return formul;
        hasDates.set(true);

        AtomicReference<String> resText = new AtomicReference<>(calcExpression(node, formul, true, card, con));
        words.forEach((wrd, dmy) -> {
            String aText = resText.get();
            // Each search starts after the previous hit and runs on the text as rewritten by the
            // last dateFix call.
            for (int idx = aText.indexOf(wrd); idx != -1; idx = aText.indexOf(wrd, idx + 1))
                aText = CalcVirtual.dateFix(aText, idx, dmy);
            resText.set(aText);
        });
        return resText.get();
    }


    /**
     * Handles {now} and {id} date tokens; text without '}' is returned untouched.
     */
    private String calcDateFun(String term, long node, Map<Integer, Object> card, ConnectItem con) {
        if (!term.contains("}"))
            return term;
        List<LocalDateTime> dates = new ArrayList<>();
        String fullTerm = term;
        int idx;
        // Tokens are taken from left to right, and the term is cut after each '}', so after the
        // loop it holds only the text after the last token.
        for (idx = term.indexOf('{'); idx >= 0; idx = term.indexOf('{')) {
            int idx1 = term.indexOf('}');
            if (idx1 < 0 || idx1 < idx)
                break;
            String s2 = term.substring(idx + 1, idx1);
            if ("now".equalsIgnoreCase(s2))
                dates.add(LocalDateTime.now());
            else
                DMUtils.parseInt(s2, attr -> {
                    LocalDateTime ldt = attrLocalDate(attr, node, card, con);
                    if (ldt != null)
                        dates.add(ldt);
                });
            term = term.substring(idx1 + 1);
        }

        // With two dates the result is the first minus the second; the unit comes from a suffix in
        // the remaining text (-y, -M, -h, -m, -s, otherwise days), and that text is appended to
        // the number; for example, tokens 10 days apart with nothing after them give "10".
        if (dates.size() == 2) {
            if (checkContains(term, "-y"))
                return ChronoUnit.YEARS.between(dates.get(1), dates.get(0)) + term;
            else if (checkContains(term, "-M"))
                return ChronoUnit.MONTHS.between(dates.get(1), dates.get(0)) + term;
            else if (checkContains(term, "-h"))
                return ChronoUnit.HOURS.between(dates.get(1), dates.get(0)) + term;
            else if (checkContains(term, "-m"))
                return ChronoUnit.MINUTES.between(dates.get(1), dates.get(0)) + term;
            else if (checkContains(term, "-s"))
                return ChronoUnit.SECONDS.between(dates.get(1), dates.get(0)) + term;
            else
                return ChronoUnit.DAYS.between(dates.get(1), dates.get(0)) + term;
        } else if (dates.size() > 2) {
            String[] ssplit = fullTerm.split("[\\(\\)]");
            StringBuilder sb = new StringBuilder();
            StreamDM.cycleDM(ssplit, s -> sb.append(ssplit.length > 1 && s.contains("{") ? calcDateFun(s.trim(), node, card, con) : s.trim()));
            return sb.toString();
        } else if (dates.size() == 1) {
            idx = term.indexOf('-');
            boolean isSub = idx != -1;
            if (!isSub)
                idx = term.indexOf('+');
            if (idx == -1)
                return DMUtils.strDateFull(dates.get(0));

            // An offset without a unit letter counts days, so "{now}+3" moves three days ahead.
            String sD = term.substring(idx + 1).trim();
            if (!sD.contains("d") && !sD.contains("M") && !sD.contains("y") && !sD.contains("m")
                && !sD.contains("h") && !sD.contains("s")) {
                int vint = parseInt(sD, 0);
                LocalDateTime d0 = dates.get(0);
                d0 = isSub ? d0.minusDays(vint) : d0.plusDays(vint);
                return strDateFull(d0);
            } else {
                LocalDateTime d0 = dates.get(0);
                // The last character picks the unit: M is months and m is minutes (both
                // case-sensitive), while d, y, h and s ignore case; for example "-2M" subtracts
                // two months.
                int vint = parseInt(sD.substring(0, sD.length() - 1), 0);
                if (lower(sD).endsWith("d"))
                    d0 = isSub ? d0.minusDays(vint) : d0.plusDays(vint);
                else if (sD.endsWith("M"))
                    d0 = isSub ? d0.minusMonths(vint) : d0.plusMonths(vint);
                else if (lower(sD).endsWith("y"))
                    d0 = isSub ? d0.minusYears(vint) : d0.plusYears(vint);
                else if (sD.endsWith("m"))
                    d0 = isSub ? d0.minusMinutes(vint) : d0.plusMinutes(vint);
                else if (lower(sD).endsWith("h"))
                    d0 = isSub ? d0.minusHours(vint) : d0.plusHours(vint);
                else if (lower(sD).endsWith("s"))
                    d0 = isSub ? d0.minusSeconds(vint) : d0.plusSeconds(vint);
                return strDateFull(d0);
            }

        } else
            return "";
    }

    /**
     * Accepts a card value, a stored value, a Long timestamp, or text that parses as a date;
     * anything else gives null.
     */
    private LocalDateTime attrLocalDate(int attr, long node, Map<Integer, Object> card, ConnectItem con) {
        Object rval = attrStrVal(node, attr, con.iconf().attrType(attr), card, con);
        if (rval instanceof LocalDateTime)
            return (LocalDateTime) rval;
        else if (rval instanceof Long)
            return DMUtils.localDate((Long)rval);
        else if (rval != null)
            return DMUtils.parseLocalDateTime(rval.toString());
        return null;
    }

    /**
     * Replaces each <…> placeholder with its value; when noDate is false, date attributes become
     * {id} tokens for later date arithmetic.
     */
    private static String calcExpression(long node, String term, boolean noDate, Map<Integer, Object> card, ConnectItem con) {
        // Any term that contains "[if]" is handed to the conditional evaluator as a whole and is
        // not substituted here.
        if (checkContains(term, "[if]"))
            return calcIfCond(node, term, card, noDate, con);

        StringBuilder s4 = new StringBuilder();
        // Each pass takes the first '<' and the first '>' and replaces every occurrence of that
        // token, which is how the loop advances; it stops when '>' is missing or comes before '<'.
        for (int idx = term.indexOf('<'); idx >= 0; idx = term.indexOf('<')) {
            int idx1 = term.indexOf('>');
            if (idx1 < 0 || idx1 < idx)
                break;
            String s1 = term.substring(idx, idx1 + 1);
            String s2 = term.substring(idx + 1, idx1);
            boolean hasPrefixText = false;

            // In the form "[text]<id>" the text is kept in front of a non-empty value and dropped
            // together with the token when the value is empty; for example "[km ]<12>" gives "km
            // 5" when attribute 12 is 5, and "" when it has no value.
            if (idx > 0 && term.charAt(idx-1) == ']') { // возможно, object builder
                StringBuilder s3 = new StringBuilder("]");
                s4 = new StringBuilder();
                int i = fillObjectBuilders(term, idx, s3, s4);
                if (i >= 0) {
                    s1 = s3 + s1;
                    hasPrefixText = true;
                }
            }

            // Named tokens are checked before the numeric id, so CURRENT_YEAR, NOW, TODAY and
            // ID_NODE never reach attribute lookup.
            int idattr = DMUtils.parseInt(s2);
            String svalue = "";

            if ("CURRENT_YEAR".equals(s2))
                svalue = assertNull(LocalDateTime.now().getYear());
            else if ("NOW".equals(s2) || "TODAY".equals(s2))
                svalue = "{NOW}";
            else if ("ID_NODE".equals(s2)) {
                svalue = assertNull(node);
            } else if ("-1".equals(s2)) {
                if (card != null && card.containsKey(-1))
                    svalue = card.get(-1).toString();
                else if (node != -1)
                    svalue = con.inode().label(node);
            } else if ("-2".equals(s2)) {
                if (node != -1)
                    svalue = con.iconf().typeName(con.inode().type(node));
            } else if (idattr != -1){
                int atp = con.iconf().attrType(idattr);
                // Doubles are printed with %f and then trimmed, so 2.5 becomes "2.5" rather than
                // "2.500000".
                if (atp == 4 && !noDate)
                    svalue = "{" + s2 + "}";
                else {
                    Object rval = attrStrVal(node, idattr, atp, card, con);
                    if (rval == null)
                        rval = "";
                    if (rval instanceof LocalDateTime)
                        svalue = strDateShort(rval); //!! всегда короткое представление
                    else if (rval instanceof Double)
                        svalue = trimZeros(String.format("%f", rval));
                    else
                        svalue = rval.toString();
                }
            }
            if (hasPrefixText && !svalue.isEmpty())
                term = term.replace(s1, s4 + svalue);
            else
                term = term.replace(s1, svalue);
        }
        return term;
    }

    /**
     * Expects "[if] (condition) then-part; [else] else-part;" and returns the term unchanged when
     * '(' , ')' or ';' is missing.
     */
    private static String calcIfCond(long node, String term, Map<Integer, Object> card, boolean noDate, ConnectItem con) {
        String lowStr = lower(term);
        if (!lowStr.contains("[if]"))
            return term;
        int iIdx1 = term.indexOf('(', lowStr.indexOf("[if]"));
        int iIdx2 = iIdx1 == -1? -1 : term.indexOf(')', iIdx1 + 1);
        int iIdx3 = iIdx2 == -1? -1 : term.indexOf(';', iIdx2 + 1);

        if (iIdx1 != -1 && iIdx2 != -1 && iIdx3 != -1) {
            String sIF = term.substring(iIdx1 + 1, iIdx2).trim();
            String sThen = CalcVirtual.trimBracks(term.substring(iIdx2 + 1, iIdx3).trim());
            // The else branch is used only when "else" comes before a second ';' after the
            // then-part; it then runs from the keyword, skipping its brackets if present, to the
            // end of the term.
            int iIdx4 = lowStr.indexOf("else", iIdx3 + 1);
            int iIdx5 = iIdx4 == -1? -1 : term.indexOf(';', iIdx3 + 1);
            String sElse;
            if (iIdx4 == -1 || iIdx5 == -1 || iIdx4 >= iIdx5)
                sElse = "";
            else {
                boolean inbrack = term.charAt(iIdx4 - 1) == '['
                    && term.charAt(iIdx4 + 4) == ']';
                sElse = CalcVirtual.trimBracks(term.substring(iIdx4 + (inbrack? 5 : 4)).trim());
            }

            AtomicInteger iAND = new AtomicInteger(-1);
            AtomicInteger iOR = new AtomicInteger(-1);
            // Conditions are evaluated left to right with short-circuiting: true before AND
            // continues with the rest, and true otherwise selects the then-part; false before OR
            // continues, and false otherwise selects the else-part.
            while (true) {
                Boolean bResult = calcIfExpresssion(sIF, iAND, iOR, (op, currentYear) -> {
                    AtomicInteger atp = new AtomicInteger(-1);
                    String key = calcOperand(op, node, card, atp, currentYear, con);
                    return new AbstractMap.SimpleImmutableEntry<>(key, atp.get());
                });
                if (bResult == null)
                    return term;
                // The remainder is cut after "and " or "or " using the positions that
                // calcIfExpresssion stored in iAND and iOR.
                if (bResult) {
                    if (iAND.get() != -1)
                        sIF = sIF.substring(iAND.get() + 4).trim();
                    else
                        return calcExpression(node, sThen, noDate, card, con);
                } else if (iOR.get() == -1) { // IF false
                    return sElse.isEmpty()? "" : calcExpression(node, sElse, noDate, card, con);
                } else
                    sIF = sIF.substring(iOR.get() + 3).trim();
            }
        }
        return term;
    }

    /** and, or */
    public static Boolean calcIfExpresssion(String sIF, AtomicInteger iAND, AtomicInteger iOR, BiFunction<String, Boolean, Map.Entry<String, Integer>> calcOperand) {
        iAND.set(connectiveIndex(lower(sIF), AND_WORD));
        iOR.set(connectiveIndex(lower(sIF), OR_WORD));

        int min = iAND.get() == -1 && iOR.get() == -1
            ? -1
            : iAND.get() == -1
            ? iOR.get()
            : iOR.get() == -1
            ? iAND.get()
            : Math.min(iAND.get(), iOR.get());
        // The comparison is the text before the earlier of the two connectives, or all of sIF when
        // neither occurs.
        String expr = min == -1 ? sIF.trim() : sIF.substring(0, min -1).trim();

        int idx2 = expr.indexOf('[');
        int idx3 = expr.indexOf(']');
        if (idx2 == -1 || idx2 > idx3)
            return null;

        String sOperator = expr.substring(idx2 + 1, idx3).trim();
        String operand1 = expr.substring(0, idx2).trim();
        String operand2 = expr.substring(idx3 + 1).trim();
        if (sOperator.isEmpty())
            return null;

        String op1, op2;
        int atp1 = -1, atp2 = -1;
        if (calcOperand != null) {
            // A CURRENT_YEAR literal on one side tells calcOperand to reduce a date on the other
            // side to its year.
            Map.Entry<String, Integer> me = calcOperand.apply(operand1, "CURRENT_YEAR".equals(operand2));
            op1 = me.getKey();
            atp1 = me.getValue();
            me = calcOperand.apply(operand2, "CURRENT_YEAR".equals(op1));
            op2 = me.getKey();
            atp2 = me.getValue();
        } else {
            op1 = operand1;
            op2 = operand2;
        }

        boolean bResult;
        // If either side is empty, only =, <> and != give a result, as string equality or
        // inequality.
        if (isEmpty(op1) || isEmpty(op2))
            bResult = calcEmptyOperator(sOperator, op1, op2);
        else {
            // Either side of type 1 leads to an integer comparison; otherwise type 4 compares
            // times of the parsed dates, type 11 compares doubles (text that is not a number
            // counts as -1.0), and untyped literals compare as strings for = and inequality but as
            // numbers for ordering.
            if (atp1 != 1 && atp2 != 1) {
                if (atp1 == 4 || atp2 == 4)
                    bResult = intOp(time(parseLocalDateTime(op1)), time(parseLocalDateTime(op2)), sOperator);
                else if (atp1 == 11 || atp2 == 11)
                    bResult = intOp(parseDouble(op1, -1.0), parseDouble(op2, -1.0), sOperator);
                else if (atp1 == -1 && atp2 == -1) {
                    if (sOperator.equals("="))
                        bResult = op1.equals(op2) ||
                            (is1(op1) && "true".equalsIgnoreCase(op2)) ||
                            ("true".equals(op1) && is1(op2));
                    else if (sOperator.equals("<>") || sOperator.equals("!="))
                        bResult = !op1.equals(op2);
                    else
                        bResult = intOp(parseDouble(op1, 0.0), parseDouble(op2, 0.0), sOperator);
                } else {
                    if (atp1 == 5)
                        bResult = DMUtils.isTrue(op1) == DMUtils.isTrue(op2);
                    else
                        bResult = op1.equals(op2);
                    // For other typed operands, any operator except "=" means not-equal; type 5
                    // compares truth values, so "1" and "true" can match.
                    if (!"=".equals(sOperator))
                        bResult = !bResult;
                }
            } else {
                // Example: "<3> [>] 10", where attribute 3 has type 1 and value 12, gives 12 > 10,
                // which is true.
                bResult = intOp(parseInt(op1), parseInt(op2), sOperator);
            }
        }
        return bResult;
    }
    private static final Pattern AND_WORD = Pattern.compile("\\band\\b"), OR_WORD = Pattern.compile("\\bor\\b");

    /**
     * Position of the first occurrence of the word standing alone, or -1.
     */
    private static int connectiveIndex(String s, Pattern word) {
        Matcher m = word.matcher(s);
        return m.find() ? m.start() : -1;
    }
    /**
     * Despite the name it compares doubles; an unknown operator gives false.
     */
    private static boolean intOp(double op1, double op2, String sOperator) {
        if ("<".equals(sOperator))
            return op1 < op2;
        else if ("<=".equals(sOperator))
            return op1 <= op2;
        if (">".equals(sOperator))
            return op1 > op2;
        else if (">=".equals(sOperator))
            return op1 >= op2;
        else if ("=".equals(sOperator))
            return op1 == op2;
        else if ("<>".equals(sOperator) || "!=".equals(sOperator))
            return op1 != op2;
        return false;
    }
    /**
     * Example: "" = "" is true, while an ordering operator with an empty side is always false.
     */
    private static boolean calcEmptyOperator(String op, String ob1, String ob2) {
        if ("=".equals(op))
            return ob1.equals(ob2);
        else if ("<>".equals(op) || "!=".equals(op))
            return !ob1.equals(ob2);
        return false;
    }


    /**
     * Literal operands pass through with atp left at -1; only the first <…> is resolved, and atp
     * receives the attribute's type.
     */
    private static String calcOperand(String operand, long node, Map<Integer, Object> card, AtomicInteger atp, boolean currentYear, ConnectItem con) {
        int idx = operand.indexOf('<');
        if (idx != -1) {
            int idx1 = operand.indexOf('>');
            if (idx1 < 0 || idx1 < idx)
                return operand;
            // Date values and Long timestamps become full date strings, so type-4 comparisons can
            // parse them back.
            operand = operand.substring(idx + 1, idx1);
            if ("CURRENT_YEAR".equals(operand))
                operand = assertNull(LocalDateTime.now().getYear());
            else if ("now".equalsIgnoreCase(operand) || "today".equalsIgnoreCase(operand))
                operand = DMUtils.strDateFull();
            else if ("null".equalsIgnoreCase(operand))
                operand = "";
            else {
                int idattr = DMUtils.parseInt(operand);
                if (idattr != -1) {
                    atp.set(con.iconf().attrType(idattr));
                    Object rval = attrStrVal(node, idattr, atp.get(), card, con);
                    if (rval == null)
                        operand = "";
                    else if (rval instanceof LocalDateTime || rval instanceof Long)
                        operand = strDateFull(rval);
                    else
                        operand = rval.toString();
                }
            }
        }
        // Example: with CURRENT_YEAR on the other side, a parseable date operand is replaced by
        // its year.
        if (currentYear) {
            LocalDateTime ldt = parseLocalDateTime(operand);
            if (ldt != null)
                operand = assertNull(ldt.getYear());
        }
        return operand;
    }

    /**
     * Walks back from idx-2, skipping the ']' at idx-1, until '['; s3 receives the text with its
     * brackets and s4 the text alone. It returns the index of '[' or -1, and when it returns -1
     * the caller ignores both builders.
     */
    public static int fillObjectBuilders(String res, int idx, StringBuilder s3, StringBuilder s4) {
        int i; // build object builders
        for (i = idx - 2; i >= 0; i--) {
            if (res.charAt(i) == '[') {
                s3.insert(0, '[');
                break;
            } else {
                s3.insert(0, res.charAt(i));
                s4.insert(0, res.charAt(i));
            }
        }
        return i;
    }

    /**
     * Card values take precedence over stored ones; byte[] card entries are decoded by type into
     * text, and a node of -1 with no card entry gives null.
     */
    private static Object attrStrVal(long node, int attr, int atp, Map<Integer, Object> card, ConnectItem con) {
        if (card != null && card.containsKey(attr)) {
            if (card.get(attr) instanceof byte[]) {
                byte[] buf = (byte[])card.get(attr);
                switch (atp) {
                    case 1:
                        return assertNull(DMUtils.toInt(buf));
                    case 11:
                        return trimZeros(String.format("%f", DMUtils.toDouble(buf)));
                    case 4:
                        return DMUtils.strDateFull(buf);
                    default:
                        return DMUtils.toStr(buf);
                }
            } else
                return card.get(attr);
        } else {
            if (node == -1)
                return null;
            // Type 7 table attributes are read flattened by tableFlat, not as row lists.
            if (atp == 7)
                return Attr.of(attr).tableFlat(node, con);
            else
                return Attr.of(attr).val(node, con);
        }
    }

    /**
     * Card values reach only formulas; a parent calculation recomputes the matching calculated
     * attributes of node first and then returns the stored result.
     */
    public Object calc(long node, int type, Map<Integer, Object> card, ConnectItem con) {
        if (isParent) {
            calcParentAll(node, attr, con);
            return Attr.of(attr).val(node, con);
        } else if (isTable)
            return calcTableDB(node, type, con);
        else if (isFormul)
            return calcFormul(node, card, con);
        return null;
    }

    /** recalc with reusing STQuery instance */
    public Object recalc(long node, ConnectItem con) {
        if (isTable) {
            int atpTable = con.iconf().attrType(funAttr);
            if (atpTable == 17) {
                // On reuse only node changes and the Solr conditions are rebuilt; prefixes and
                // configuration preparation happen only on the first build.
                boolean cache = tableQuery != null;
                if (!cache) {
                    tableQuery = STQuery.of(funAttr, node, type).withConn(con)
                        .withCalcAttrs(StreamDM.singleList(this));
                    con.iconf().prepareSTQuery(tableQuery);
                } else
                    this.tableQuery.node = node;
                tableQuery.initSolrConds();
                if (!cache)
                    tableQuery.initPrefixes();

                // выполняем запрос
                if (!tableQuery.setStartNodes())
                    return null; // не получим ничего

                return con.solrAttr().calcTableAttr(tableQuery, this);
            }
        }
        return calc(node, type, null, con);
    }

    /**
     * Aggregates over the children, stores the result, then recalculates the parent of node, so
     * the change moves up the tree.
     */
    public void calcParent(long node, int nodeType, Map<Integer, Integer> mpTypes, List<Long> children, ConnectItem con) {
        atp = con.iconf().attrType(attr);
        ores = null;
        if (isNotEmpty(children)) {
            // col is used here as a node type id; ids that are not existing types map to -1,
            // meaning any type, and the answer is cached in mpTypes across attributes.
            mpTypes.computeIfAbsent(col, key -> con.iconf().isExistType(col)? col : -1);
            int deftype = mpTypes.get(col);
            // An unfiltered count is just the number of children and reads no attribute; with no
            // children ores stays null and null is stored.
            List<Cond> pConds = con.iconf().calcTableConds(attr, nodeType);
            if (deftype == -1 && fun == 1 && isEmpty(pConds))
                ores = children.size();
            else
                ores = calcAttrValue(pConds, children, node,
                    deftype, con);
        }
        saveAttr(node, con);
        // пересчитываем вычисляемые атрибуты родителя
        calcParentAll(con.inode().parent(node), con);
    }

    /**
     * -1 selects every calculated attribute of the node.
     */
    public static void calcParentAll(long node, ConnectItem con) {
        calcParentAll(node, -1, con);
    }

    /**
     * Children and the type cache are fetched once and shared by all selected attributes; a node
     * with no matching calculated attributes ends the upward recursion.
     */
    public static void calcParentAll(long node, int attr, ConnectItem con) {
        List<CalcAttr> calcAttrs = streamDM(con.iconf().calcAttrs(node))
            .filterList(vai -> attr == -1 || attr == vai.attr);
        if (isEmpty(calcAttrs))
            return;
        Map<Integer, Integer> mpTypes = new HashMap<>();
        List<Long> children = con.solrAttr().children(node);
        int nodeType = con.inode().type(node);
        calcAttrs.forEach(vai -> vai.calcParent(node, nodeType, mpTypes, children, con));
    }

    /**
     * Builds a Solr facet expression from the function name and the Solr key of the column's
     * prefix; count, footers and other codes give "".
     */
    public String facetFun(List<String> prefixes) {
        Map<Integer, String> mpFun = Map.of(
            0, "sum",
            2, "max",
            3, "min",
            4, "avg");
        String fun = mpFun.getOrDefault(fun(), "");
        return isEmpty(fun) ? "" : fun + wrapRnd(SOLR_KEY(prefixes.get(getCol())));
    }

    /**
     * Stores one statistic for attr in mpCalc from loaded rows; a column index from expression
     * that is out of range stores nothing.
     */
    public void calcStat(Map<Integer, Object> mpCalc, List<Attr> attrCols, List<RowResult> rows) {
        if (fun == 1 && isEmpty(conds))
            mpCalc.put(attr, rows.size());
        else {
            int col = DMUtils.parseInt(expression, 0);
            if (col >= 0 && col < attrCols.size()) {
                Object oresVal = null;
                for (RowResult row : rows) {
                    // Rows that fail the conditions are skipped; count increments an int, and
                    // other functions fold cells through collectVal.
                    if (conds != null && !checkStatConds(row, conds))
                        continue;
                    if (fun == 1) {
                        int iRes = (oresVal == null) ? 0 : (int) oresVal;
                        oresVal = iRes + 1;
                    } else
                        oresVal = collectVal(fun, oresVal, row.cell(col));
                }
                // With no matching rows, count stores 0, while other functions store null.
                if (oresVal == null && fun == 1)
                    oresVal = 0;
                mpCalc.put(attr, oresVal);
            }
        }
    }

    /**
     * ci.type selects the column; results fold left to right from true by isAnd, as in
     * checkCalcRow.
     */
    private boolean checkStatConds(RowResult row, List<Cond> conds) {
        AtomicBoolean res = new AtomicBoolean(true);
        conds.forEach(ci -> {
            boolean reslocal = checkCond(ci, checkedVal(row.cell(ci.type), ci.value));
            res.set(ci.isAnd ? res.get() && reslocal : res.get() || reslocal);
        });
        return res.get();
    }

    /**
     * The literal "{Year}" matches cells whose timestamp falls in the current year.
     */
    private boolean checkCond(Cond cond, String cell) {
        if ("{Year}".equals(cond.value))
            return !cell.isEmpty() && DMUtils.localDateWin(Long.parseLong(cell)).getYear() == LocalDateTime.now().getYear();
        if (cond.op == 0 || cond.op == 6)
            return cell.equalsIgnoreCase(cond.value);
        else if (cond.op == 1)
            return !cell.equalsIgnoreCase(cond.value);
        else if (cond.op >= 2) {
            if (cell.isEmpty() || cond.value.isEmpty())
                return false;
            return compareDblStrings(cond.op, cell, cond.value);
        }
        return false;
    }

    /**
     * The runtime class of the cell picks the accumulator; null, text and other classes leave the
     * accumulator unchanged.
     */
    private Object collectVal(int fun, Object statVal, Object cell) {
        if (cell instanceof Integer)
            return collectInt(fun, statVal, (int)cell);
        else if (cell instanceof Double)
            return collectDouble(fun, statVal, (double)cell);
        else if (cell instanceof Long)
            return collectLong(fun, statVal, (long)cell);
        return statVal;
    }

    /**
     * When the condition value is true or false, the cell is normalised through isTrue so that the
     * equality test compares like with like.
     */
    private String checkedVal(Object cell, String condVal) {
        String str = assertNull(cell);
        if ("true".equalsIgnoreCase(condVal) || "false".equalsIgnoreCase(condVal))
            return isTrue(str)? "true" : "false";
        return str;
    }

    /**
     * Sum for 0, max for 2, otherwise min; the first value seeds the accumulator, so cells 4, 7, 2
     * give 13, 7 and 2.
     */
    private Object collectInt(int fun, Object statVal, int ival) {
        if (fun == 0) {
            return statVal == null ? ival : (int)statVal + ival;
        } else {
            int ic = statVal == null ? ival : (int)statVal;
            return fun == 2? Math.max(ival, ic) : Math.min(ival, ic);
        }
    }

    /**
     * The sum starts from 0.0; max and min start from the first value.
     */
    private Object collectDouble(int fun, Object statVal, double dval) {
        if (fun == 0) {
            double dc = statVal == null ? 0.0 : (double)statVal;
            return dc + dval;
        } else {
            double dc = statVal == null ? dval : (double)statVal;
            return fun == 2? Math.max(dval, dc) : Math.min(dval, dc);
        }
    }

    /**
     * Max for 2, otherwise min, seeded with the first value.
     */
    private Object collectLong(int fun, Object statVal, long lval) {
        long lc = statVal == null ? lval : (long)statVal;
        return fun == 2? Math.max(lval, lc) : Math.min(lval, lc);
    }

}
