/*
 * Holds one search condition and turns it into Solr query text. A condition carries an attribute
 * code, a type code, lower and upper values with inclusion codes, and match flags. Conditions are
 * built in one of three ways: by chaining of(), withOp, withAttr and withVals (as scriptCond
 * does), by withInterval from operator strings, or from ProtoLuceneCond records, which proto and
 * bytesList produce in return. build first checks special attribute codes and then the type code,
 * and hands off to a per-type builder that adds a clause to a StringJoiner. All escaping goes
 * through sanitizeSolrQuery. treeNodes and logTextQuery read the same public, mutable fields to
 * produce tree filter strings and a readable summary.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.solr.SolrQueryBuilder;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoLuceneCond;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class SolrCond {
    /**
     * Attribute code: positive values are attribute ids, and negative values select the special
     * branches in build, treeNodes and logTextQuery.
     */
    public int                    attr            = 0;
    /**
     * Type code that chooses the builder in build; 2 and 4 pick the text prefix and date handling,
     * and 5 and 11 pick the flag and float handling.
     */
    public int                    atp             = 0;
    /**
     * Lower bound or search term; lessVal is the upper bound, and either may be null or empty to
     * leave that side open.
     */
    public String                 moreVal         = "";
    /**
     * 3 marks an inclusive lower bound (dates also accept 11); any other value makes it exclusive.
     * lessInclude uses 5, and 13 for dates.
     */
    public int                    moreInclude     = 0;
    public String                 lessVal         = "";
    public int                    lessInclude     = 0;
    /**
     * Table column for buildTable; withOp sets it to -1, and buildTable clamps that to column 0.
     */
    public int                    col             = 0;
    public boolean                notFlag         = false;
    public boolean                wordFlag        = false;
    public boolean                caseFlag        = false;
    public boolean                isAnd           = false;
    public boolean                startsWithFlag  = false;
    /**
     * Nested conditions are carried through the proto conversions, but build and logTextQuery
     * never read them.
     */
    public List<SolrCond>         children        = null;
    private static final int      SPECIAL_SEARCH_TYPE  = -21;

    public static SolrCond of() {
        return new SolrCond();
    }

    /**
     * Maps an operator code to bound inclusion and flags. Codes 5 and 4 give an inclusive and an
     * exclusive lower bound (moreInclude 3 or 4), and codes 3 and 2 give an inclusive and an
     * exclusive upper bound (lessInclude 5 or 4). Any other code leaves both at -1, and the
     * builders treat -1 as exclusive. Codes 1 and 8 negate, 6 forces a word query and 7 a prefix
     * query.
     */
    public SolrCond withOp(int op) {
        this.moreInclude = op == 5 ? 3  : op == 4 ? 4  : -1;
        this.lessInclude = op == 3 ? 5  : op == 2 ? 4  : -1;
        this.notFlag     = op == 1 || op == 8;
        this.wordFlag    = op == 6;
        this.startsWithFlag = op == 7;
        this.col         = -1;
        return this;
    }

    public SolrCond withAttr(int attrId, int atp) {
        this.atp   = atp;
        // Any id below -1 that is not listed below stays at -1000, which build treats according to
        // atp alone.
        this.attr  = -1000;
        // -8 and -9 become date searches on the -3 and -4 codes, which buildDate maps to the
        // DATE_CREATE and DATE_LAST fields. -2 and -4 become the id query -12, and -3 becomes the
        // PARENT_M filter -15.
        if (attrId == -8 || attrId == -9) {
            this.atp = 4;
            this.attr = attrId == -8 ? -3 : -4;
        } else if (attrId == -2 || attrId == -4)
            this.attr = -12;
        else if (attrId == -3)
            this.attr = -15;
        else if (attrId == -7)
            this.attr = SPECIAL_SEARCH_TYPE;
        else if (attrId == -23)
            this.attr = -23;
        else if (attrId >= -1)
            this.attr = attrId;
        return this;
    }

    public boolean isSpecialType() { return attr == SPECIAL_SEARCH_TYPE; }

    public SolrCond withVals(String more, String less) {
        this.moreVal     = more;
        this.lessVal     = less;
        return this;
    }

    /**
     * Fills the condition from an operator string s1 and a value s2, with field carrying a
     * two-character prefix before the attribute id (for example, "AI42" gives attr 42). If s1 is
     * not an operator, it is itself the lower bound, and [s1, s2] is taken inclusively.
     */
    public SolrCond withInterval(String field, String s1, String s2) {
        List<String> ops = List.of("=", "<>", ">", ">=", "<", "<=");
        // Index into ops: 0 "=", 1 "<>", 2 ">", 3 ">=", 4 "<", 5 "<=".
        int mode = ops.indexOf(s1);
        this.attr = DMUtils.parseInt(field.substring(2));
        this.lessVal = s2;
        if (mode  == -1) {
            this.moreVal = s1;
            this.moreInclude = 3;
            this.lessInclude = 5;
            this.notFlag = false;
        } else {
            // For ">" or ">=", only the lower bound s2 remains; for "<" or "<=", only the upper
            // bound. Strict operators leave the inclusion codes as they were, which is exclusive
            // on a new instance. "=" and "<>" set both bounds to s2 inclusively, and "<>" also
            // negates.
            this.moreVal = s2;
            if (mode == 2 || mode == 3) this.lessVal = null;
            if (mode == 4 || mode == 5) this.moreVal = null;
            if (mode == 0 || mode == 1 || mode == 3) this.moreInclude = 3;
            if (mode == 0 || mode == 1 || mode == 5) this.lessInclude = 5;
            this.notFlag = mode == 1;
        }
        return this;
    }

    /**
     * Sets every field except isAnd, startsWithFlag and children, which keep their defaults.
     */
    public static SolrCond of(int attr, int atp, String moreVal, int moreInclude, String lessValue, int lessInclude, int col,
                                         boolean notFlag, boolean wordFlag, boolean caseFlag) {
        SolrCond cond = new SolrCond();
        cond.attr = attr;
        cond.atp = atp;
        cond.moreVal = moreVal;
        cond.moreInclude = moreInclude;
        cond.lessVal = lessValue;
        cond.lessInclude = lessInclude;
        cond.col = col;
        cond.notFlag = notFlag;
        cond.wordFlag = wordFlag;
        cond.caseFlag = caseFlag;
        return cond;
    }

    /**
     * Returns a mutable copy, so callers can add to the list without touching the varargs array.
     */
    public static List<SolrCond> conds(SolrCond... conds) {
        return new ArrayList<>(Arrays.asList(conds));
    }

    /**
     * Decodes a serialized ProtoLuceneCond list; returns null when DMUtils.toList yields null
     * rather than an empty list.
     */
    public static List<SolrCond> parseList(byte[] data) {
        List<ProtoLuceneCond> plist = DMUtils.toList(ProtoLuceneCond.class,data);
        if (plist == null) return null;
        return StreamDM.streamDM(plist).mapList(SolrCond::of);
    }

    /**
     * Copies a proto record field by field and converts its children recursively. startsWithFlag
     * is not copied, so it stays false.
     */
    public static SolrCond of(ProtoLuceneCond plc) {
        SolrCond cond = new SolrCond();
        cond.attr = plc.attr;
        cond.atp = plc.atp;
        cond.moreVal = plc.moreVal;
        cond.moreInclude = plc.moreInclude;
        cond.lessVal = plc.lessVal;
        cond.lessInclude = plc.lessInclude;
        cond.col = plc.col;
        cond.notFlag = plc.notFlag;
        cond.wordFlag = plc.wordFlag;
        cond.caseFlag = plc.caseFlag;
        cond.isAnd = plc.isAnd;
        cond.children = StreamDM.streamDM(plc.children).mapList(SolrCond::of);
        return cond;
    }

    /**
     * Serializes conditions through proto; the reverse of parseList.
     */
    public static byte[] bytesList(List<SolrCond> conds) {
        return DMUtils.toBytes(StreamDM.streamDM(conds).mapList(SolrCond::proto));
    }

    /**
     * Mirror of of(ProtoLuceneCond); children become an array, and startsWithFlag is again not
     * copied.
     */
    public static ProtoLuceneCond proto(SolrCond plc) {
        ProtoLuceneCond cond = new ProtoLuceneCond();
        cond.attr = plc.attr;
        cond.atp = plc.atp;
        cond.moreVal = plc.moreVal;
        cond.moreInclude = plc.moreInclude;
        cond.lessVal = plc.lessVal;
        cond.lessInclude = plc.lessInclude;
        cond.col = plc.col;
        cond.notFlag = plc.notFlag;
        cond.wordFlag = plc.wordFlag;
        cond.caseFlag = plc.caseFlag;
        cond.isAnd = plc.isAnd;
        cond.children = StreamDM.streamDM(plc.children).map(SolrCond::proto).toArray(ProtoLuceneCond[]::new);
        return cond;
    }

    /**
     * Field stem for text search: "Label" for the catalog codes -1 and -9, otherwise the TXT or
     * STR key chosen by whether atp is 2; buildString puts "I" in front.
     */
    public String solrStringPrefix() {
        return attr == -1 || attr == -9 ? "Label" : atp == 2 ? KEYS.TXT_BUILD(attr) : KEYS.STR_BUILD(attr);
    }

    /**
     * Word mode means whole quoted phrases instead of wildcard substrings, taken when atp is 3 or
     * withOp set wordFlag.
     */
    public boolean wordsQuery() {
        return atp == 3 || wordFlag;
    }

    /**
     * Produces tree filters of the form "KEY=value", or bare ids, for the tree-related attribute
     * codes. Parent lookups go through con.inode(), where -1 means no parent and yields an empty
     * list.
     */
    public List<String> treeNodes(ConnectItem con) {
        // An empty or "-1" value means no node was chosen, so no filter is produced.
        if (DMUtils.isEmpty(moreVal) || "-1".equals(moreVal)) return new ArrayList<>();
        if (attr  == -11) { // Search tree by parent node
            return StreamDM.singleList("PARENT=" + moreVal);
        } else if (attr == -12)
            return notFlag ? StreamDM.singleList("ID!=" + moreVal) : List.of(moreVal.split(","));
        else if (attr == -13) {
            // -13 resolves the node's parent and filters on PARENT of that, which returns the
            // node's siblings.
            long parent = con.inode().parent(DMUtils.parseLong(moreVal));
            return parent == -1 ? new ArrayList<>() : StreamDM.singleList("PARENT=" + parent);
        } else if (attr == -15)
            return StreamDM.singleList("PARENT_M=" + moreVal);
        else if (attr == -16) {  // Children of the node's parent
            long parent = con.inode().parent(DMUtils.parseLong(moreVal));
            // Unlike the other branches, -16 returns the child ids themselves, as strings, rather
            // than a filter expression.
            List<Long> iNodes = parent == -1 ? null : con.solrAttr().children(parent);
            return StreamDM.streamDM(iNodes).mapList(Object::toString);
        } else if (attr == -17) {                                                   // Children of the node's grandparent
            long parent = con.inode().parent(DMUtils.parseLong(moreVal));
            // Walks up twice; a missing parent at either step stops at -1.
            parent = parent == -1 ? -1 : con.inode().parent(parent);
            return parent == -1 ? new ArrayList<>() : StreamDM.singleList("PARENT=" + parent);
        } else
            return new ArrayList<>();
    }

    /**
     * Builds a readable summary such as "'Price' > '5' {AND} 'Name' = 'x'". The tokens in braces
     * are left for the caller. Only attribute codes that searchAttrName can name are included.
     */
    public static String logTextQuery(List<SolrCond> conds, ConnectItem con) {
        if (DMUtils.isEmpty(conds)) return "{EMPTY_QUERY}";
        StringBuilder sb = new StringBuilder();
        StreamDM.streamDM(conds).withAll(lc -> lc.attr > 0 || lc.attr == -1 || lc.attr == -9 || lc.attr == -3 || lc.attr == -4 || lc.attr == -6, lc -> {
            // The connector comes from the isAnd of the condition being added, never from the one
            // before it.
            if (sb.length() > 0)
                sb.append(" ").append(lc.isAnd ? "{AND}" : "{OR}").append(" ");
            StringBuilder sbSub = new StringBuilder("'" + searchAttrName(lc.attr, con) + "'");
            sbSub.append(" ");
            String val1 = lc.moreVal;
            String val2 = lc.lessVal;
            // Equal bounds print "=" or "<>". A missing upper bound prints ">" and the lower
            // value, a missing lower bound prints "<" and the upper value, and anything else
            // prints a {FROM} … {TO} range. Inclusion codes are ignored.
            if (val1.equals(val2))
                sbSub.append(lc.notFlag ? "<>"  : "=").append(" ").append("'").append(val1);
            else if (val2.isEmpty())
                sbSub.append(">").append(" ").append("'").append(val1);
            else if (val1.isEmpty())
                sbSub.append("<").append(" ").append("'").append(val2);
            else
                sbSub.append("{FROM}").append(" ").append("'").append(val1).append("'").append(" ").append("{TO}").append(" ").append("'").append(val2);
            sbSub.append("'");
            sb.append(sbSub);
        });
        return sb.toString();
    }

    /**
     * Positive ids are looked up in the connection's configuration; the listed negative codes map
     * to brace tokens, and anything else gives an empty name.
     */
    private static String searchAttrName(int attr, ConnectItem con) {
        if (attr > 0) return con.iconf().attrName(attr);
        else if (attr == -1 || attr == -9) return "{CATALOG_NAME}";
        else if (attr == -3) return "{CREATION_DATE}";
        else if (attr == -4) return "{CHANGING_DATE}";
        else if (attr == -6) return "{ALL_ATTRS}";
        else return "";
    }

    /**
     * Turns a script condition into a SolrCond, or returns null when the value cannot be used for
     * the special attributes. The text "NULL", in any case, counts as no value. For date types,
     * string values are parsed into LocalDateTime before bounds are split.
     */
    public static SolrCond scriptCond(Script.Cond cond, int atp, Object val, long parent,  ConnectItem con) {
        val = "NULL".equalsIgnoreCase(DMUtils.assertNull(val)) ? null : val;
        if (atp == 4 && (val instanceof String))
            val = DMUtils.parseLocalDateTime(val.toString());
        Object more = val;
        Object less = val;
        // Operators 2 and 3 keep only the upper bound and 4 and 5 only the lower, matching
        // withOp's inclusion codes.
        if (cond.op  == 2 || cond.op == 3) more = null;
        else if (cond.op == 4 || cond.op == 5) less = null;
        String moreStr;
        String lessStr;
        // Codes -2, -3, -4 and -7 have their own value rules; -8, -9 and codes from -1 up go
        // through DMUtils.strDate below. Any other negative code returns null.
        if (cond.attr < -1 && cond.attr != -8 && cond.attr != -9) {
            if (cond.attr == -2) {
                // With no value or "-1", -2 uses the given parent; otherwise it uses the parent of
                // the given node. If that comes out as "-1", the passed cond is rewritten to -23,
                // so build emits the root join query.
                more = more == null || "-1".equals(more.toString()) ? parent : con.inode().parent(DMUtils.parseInt(more.toString()));
                moreStr = lessStr = more.toString();
                if ("-1".equals(moreStr)) cond.attr = -23;
            } else if (cond.attr == -3) {
                moreStr = lessStr = DMUtils.assertNull(more);
            } else if (cond.attr == -4) {
                // Strings other than comma-separated id lists are parsed as integers and a
                // missing value becomes -1. Values that end up neither Integer nor
                // comma-separated are rejected.
                if (val instanceof String && !val.toString().contains(",")) {
                     val = DMUtils.parseInt(val.toString());
                } else if (val == null) val = -1;
                if (!(val instanceof Integer) && !val.toString().contains(",")) return null;
                moreStr = lessStr = val.toString();
            } else if (cond.attr == -7) {
                // Type names are resolved to ids, unknown ones (negative ids) are dropped, and the
                // rest are joined with commas; if none survive, the result is null.
                String[] splitTypes = DMUtils.assertNull(more).split(",");
                String sJoin = StreamDM.streamDM(splitTypes).map(st -> con.iconf().typeIdByName(st)).filter(t -> t >= 0).map(DMUtils::assertNull).join(",");
                if (DMUtils.isEmpty(sJoin)) return null;
                moreStr = lessStr = sJoin;
            } else return null;
        } else {
            moreStr = DMUtils.strDate(more);
            lessStr = DMUtils.strDate(less);
        }
       // Operator code first, then attribute, then values, since withOp and withAttr each
       // overwrite fields the other does not set.
       return of().withOp(cond.op).withAttr(cond.attr, atp).withVals(moreStr, lessStr);
    }

    /**
     * Returns one clause for this condition. Special attribute codes take precedence over the type
     * code, so an id, parent or type search never reaches the per-type builders. The types list is
     * used only by the flag case in buildInt.
     */
    public String build(List<Integer> types) {
        StringJoiner iQuery = new StringJoiner(" AND ");
        // -9 on a non-text type, and -12, search the document id directly.
        if (attr == -12 || (attr == -9 && !AttrTypes.isTextual(atp))) {
            appendQuery(iQuery,"id",sanitizeSolrQuery(DMUtils.assertNull(moreVal)), notFlag);
        } else if (attr == -23) {
           // "{!join from=PARENT_M to=id}*:*" matches documents whose id appears as some
           // document's PARENT_M. Without notFlag it is prefixed with "!" to exclude them; any
           // other value matches everything.
           if ("-1".equals(moreVal))
               iQuery.add((notFlag ? "" : "!") + "{!join from=PARENT_M to=id}*:*");
           else iQuery.add("*:*");
        } else if (attr == -7) {
            appendQuery(iQuery,"SU",sanitizeSolrQuery(DMUtils.assertNull(moreVal)), notFlag);
        } else if (attr == -6) {
            appendQuery(iQuery,"all",sanitizeSolrQuery(DMUtils.assertNull(moreVal)), notFlag);
        } else  if (AttrTypes.isTextual(atp)) {
            buildString(iQuery);
        } else if (AttrTypes.isIntFlag(atp))
            buildInt(iQuery, types);
        else if (atp == 4)
            buildDate(iQuery);
        else if (atp == 11)
            buildFloat(iQuery);
        else if (atp == 7)
            buildTable(iQuery);
        else if (AttrTypes.isLink(atp))
            buildLink(iQuery);
        else
            iQuery.add("*:*");
        return iQuery.toString();
    }

    /**
     * Builds a text clause on "I" plus the prefix, choosing between a presence test, a wildcard
     * substring, a quoted phrase, or an OR list of alternatives.
     */
    private void buildString(StringJoiner sj) {
        String field = "I" + solrStringPrefix();
        String term = DMUtils.assertNull(moreVal);
        // An empty term tests whether the field has any value, with the negation inverted. Without
        // notFlag this yields "(*:* AND -field:[* TO *])", which matches documents that have no
        // value.
        if (DMUtils.isEmpty(term)) {
            appendQuery(sj, field, "[* TO *]",!notFlag);
        } else if (!wordsQuery() && !term.contains("#&#")) {
            // A user "*" becomes the one-character wildcard "?"; sanitizeSolrQuery leaves "?"
            // unescaped, so it still works as a wildcard.
            if (term.contains("*"))
                term = term.replaceAll("[*]", "?");
            // For atp 2, a term with spaces becomes a quoted phrase. Single tokens and all other
            // types become "*term*", or "term*" when startsWithFlag is set.
            if (atp == 2) {
                if (!term.contains(" ")) {
                    String pattern = (startsWithFlag ? "" : "*") + sanitizeSolrQuery(term) + "*";
                    appendQuery(sj, field, pattern, notFlag);
                } else
                    appendQuery(sj, field, sanitizeAndQuoteSolrQuery(term), notFlag);
            } else {
                String pattern = (startsWithFlag ? "" : "*") + sanitizeSolrQuery(term) + "*";
                appendQuery(sj, field, pattern, notFlag);
            }
        } else {
            // Multi-line terms, or terms carrying the "#&#" marker, are split per line. Each line
            // keeps the text after the marker, and the alternatives are OR-joined as one group.
            if (term.contains("\n") || term.contains("#&#")) {
                String[] ssplit = term.split("\n");
                StringJoiner sLnk = new StringJoiner(" OR ");
                StreamDM.cycleDM(ssplit, st -> {
                    String sv = getQueryArrayElem(st);
                    String val = wordsQuery() ? sanitizeAndQuoteSolrQuery(sv) : sanitizeAndAddWildcardsSolrQuery(sv);
                    appendQuery(sLnk, field, val, false);
                });
                sj.add(DMUtils.wrapRnd(sLnk));
            } else {
                // A single word search is a quoted phrase, or an unquoted prefix when
                // startsWithFlag is set. Negation wraps it in *:* because a purely negative clause
                // inside a group matches nothing.
                String pattern = startsWithFlag ? sanitizeSolrQuery(term) + "*" : sanitizeAndQuoteSolrQuery(term);
                if (!notFlag) appendQuery(sj, field, pattern, false);
                else sj.add("(*:* AND -" + field + ":" + pattern + ")");
            }
        }
    }

    /**
     * Chooses a range builder by the field's prefix; other prefixes add nothing.
     */
    public void filterQueryInterval(StringJoiner sj, String field) {
        if (field.startsWith("AD")) buildDate(sj);
        else if (field.startsWith("AF")) buildFloat(sj);
        else if(field.startsWith("AI")) buildInt(sj, null);
    }

    /**
     * Builds an integer or flag clause: an OR list for multi-line values, a missing-or-zero query
     * for flag searches on 0, and otherwise an inclusive range, with exclusive bounds shifted by
     * one.
     */
    private void buildInt(StringJoiner sj, List<Integer> types) {
        String field = KEYS.INT_BUILD(attr);
        // Each line, after the "#&#" marker, becomes an exact-value alternative. Bounds and
        // notFlag are not applied here.
        if (moreVal != null && (moreVal.contains("\n") || moreVal.contains("#&#"))) {
            String[] ssplit = moreVal.split("\n");
            StringJoiner sLnk = new StringJoiner(" OR ");
            StreamDM.cycleDM(ssplit, st -> {
                String sv = getQueryArrayElem(st);
                appendQuery(sLnk, field, sanitizeSolrQuery(sv), false);
            });
            sj.add(DMUtils.wrapRnd(sLnk));
            return;
        }
        // Only 3 and 5 count as inclusive; withOp's 4 and -1 make the bound exclusive.
        boolean mininc = moreInclude == 3;
        boolean maxinc = lessInclude == 5;
        boolean isTrueCond = "true".equalsIgnoreCase(moreVal);
        // For flags (atp 5), any non-empty value other than "0" becomes 1. Missing bounds fall
        // back to the int extremes, which later mean an open side.
        int maxVal = isTrueCond ? 1 : parseQueryInt(flagVal(atp, lessVal), Integer.MAX_VALUE);
        int minVal = isTrueCond ? 1 : parseQueryInt(flagVal(atp, moreVal), Integer.MIN_VALUE);
        // Equal bounds denote an exact match, so both sides are forced inclusive; this way "= 5"
        // with exclusive codes still yields 5 and not [6 TO 4].
        if (minVal == maxVal) {
            mininc = true;
            maxinc = true;
        }
        boolean isNot  = notFlag;
        String iqr;
        // A flag search for 0 (or a negated search for non-zero) must also match documents that
        // never stored the field. It therefore becomes "(types AND -field:[* TO *]) OR field:0",
        // and the negation is already built in.
        if (atp == 5 && ((!isNot && minVal == 0 && maxVal == 0) || (isNot && minVal != 0 && maxVal != 0))) {
            String sq;
            if (DMUtils.isEmpty(types)) sq = "(*:*";
            else {
                StringJoiner qrt = new StringJoiner(" AND ");
                SolrQueryBuilder.buildTypes(types, qrt);
                sq = "(" + qrt;
            }
            iqr = sq + " AND -" + field + ":[* TO *]) OR " + field + ":0";
            if (isNot) isNot = false;
        } else {
            // Exclusive integer bounds become inclusive by a one-step shift. For example, "> 5"
            // with no upper value gives [6 TO 2147483647]. The open extremes are never shifted, so
            // they cannot overflow.
            minVal = (!mininc && minVal != Integer.MIN_VALUE) ? minVal + 1 : minVal;
            maxVal = (!maxinc && maxVal != Integer.MAX_VALUE) ? maxVal - 1 : maxVal;
            // With no bounds at all, the query becomes a presence test and the negation is
            // inverted. A non-negated empty condition becomes "-(field:[* TO *])", which matches
            // documents without the field.
            boolean allRange = minVal == Integer.MIN_VALUE && maxVal == Integer.MAX_VALUE;
            isNot  = allRange != isNot;
            if(minVal == maxVal) {
                // Negative numbers are quoted so that the leading minus is not read as a NOT
                // operator in the query syntax.
                if(maxVal < 0) iqr = field + ":"+"\"" + maxVal + "\"";
                else iqr = field + ":" + maxVal;
            } else if (allRange)
                iqr = field + ":[* TO *]";
            else {
                String sv1 = (minVal < 0) ? "\"" + minVal + "\"" : DMUtils.assertNull(minVal);
                String sv2 = (maxVal < 0)? "\"" + maxVal + "\"" : DMUtils.assertNull(maxVal);
                iqr = field + ":[" + sv1 + " TO " + sv2 + "]";
            }
        }
        sj.add((isNot ? "-" : "") + DMUtils.wrapRnd(iqr));
    }

    /**
     * Builds a date range in the numeric time scale of DMUtils.timeWin. Dates given at midnight
     * are widened to cover the whole day.
     */
    private void buildDate(StringJoiner sj) {
        String sfield = attr == -3 ? "DATE_CREATE" : attr == -4 ? "DATE_LAST" : KEYS.DATE_BUILD(attr);
        long minVal = Long.MIN_VALUE;
        long maxVal = Long.MAX_VALUE;
        // Dates accept 11 and 13 as inclusive codes in addition to 3 and 5.
        boolean mininc = moreInclude == 3 || moreInclude == 11;
        boolean maxinc = lessInclude == 5 || lessInclude == 13;
        // A value containing "." is parsed as date text; otherwise it is read as an already
        // numeric time. If parsing fails, the bound stays open.
        if(lessVal!=null)
            maxVal = lessVal.contains(".") ? parseQueryDate(lessVal, Long.MAX_VALUE) : parseQueryLong(lessVal, Long.MAX_VALUE);
        if(moreVal!=null)
            minVal = moreVal.contains(".") ? parseQueryDate(moreVal, Long.MIN_VALUE) : parseQueryLong(moreVal, Long.MIN_VALUE);
        // An exact match on a midnight value becomes that whole day, from 00:00:00 to 23:59:59.
        if (minVal == maxVal) {
            mininc = true;
            maxinc = true;
            LocalDateTime dTemp = DMUtils.localDateWin(maxVal);
            if (dTemp.getHour() == 0 && dTemp.getMinute() == 0 && dTemp.getSecond() == 0)
                maxVal = DMUtils.timeWin(dTemp.plusHours(23).plusMinutes(59).plusSeconds(59));
        } else {
            // An inclusive upper bound at midnight is moved to the end of that day, so "<= day"
            // includes the entire day.
            if (maxVal != Long.MAX_VALUE && maxinc) {
                LocalDateTime dTemp = DMUtils.localDateWin(maxVal);
                if (dTemp.getHour() == 0 && dTemp.getMinute() == 0 && dTemp.getSecond() == 0)
                    maxVal = DMUtils.timeWin(dTemp.plusHours(23).plusMinutes(59).plusSeconds(59));
            }
            // An exclusive lower bound at midnight is moved to 23:59:59 of that day, and the +1
            // below then excludes the whole day.
            if (minVal != Long.MIN_VALUE && !mininc) {
                LocalDateTime dTemp = DMUtils.localDateWin(minVal);
                if (dTemp.getHour() == 0 && dTemp.getMinute() == 0 && dTemp.getSecond() == 0)
                    minVal = DMUtils.timeWin(dTemp.plusHours(23).plusMinutes(59).plusSeconds(59));
            }
        }
        // Makes exclusive bounds inclusive by one unit of the time scale; the open extremes are
        // left as they are.
        minVal = (!mininc && minVal != Long.MIN_VALUE) ? minVal + 1 : minVal;
        maxVal = (!maxinc && maxVal != Long.MAX_VALUE) ? maxVal - 1 : maxVal;
        // Same inversion as in buildInt: an unbounded condition becomes a negated presence test,
        // expressed by a "-" in front of the field name.
        boolean allRange = minVal == Long.MIN_VALUE && maxVal == Long.MAX_VALUE;
        boolean isNot = allRange != notFlag;
        String sf = (isNot ? "-" : "") + sfield;
        intervalQuery(sj, sf, DMUtils.assertNull(minVal), DMUtils.assertNull(maxVal), allRange);
    }

    /**
     * Builds a float range, treating ±Double.MAX_VALUE as open sides.
     */
    private void buildFloat(StringJoiner sj) {
        String field = KEYS.DBL_SOLR_BUILD(attr);
        double maxVal = parseQueryDouble(lessVal, Double.MAX_VALUE);
        // Commas are accepted as decimal separators, so "3,5" is read as 3.5.
        double minVal = parseQueryDouble(moreVal, -Double.MAX_VALUE);
        boolean mininc = (maxVal == minVal || moreInclude == 3);
        boolean maxinc = (maxVal == minVal || lessInclude == 5);
        // An exclusive lower bound of 0 becomes 1e-08 instead of Math.nextUp(0), which would be
        // the smallest subnormal; other exclusive bounds move by one ulp.
        if(!mininc && minVal == 0)
            minVal = 1e-08;
        else
            minVal = (!mininc && minVal != -Double.MAX_VALUE) ? Math.nextUp(minVal) : minVal;
        maxVal = (!maxinc && maxVal != Double.MAX_VALUE) ? Math.nextDown(maxVal) : maxVal;
        boolean allRange = minVal == -Double.MAX_VALUE && maxVal == Double.MAX_VALUE;
        boolean isNot  = allRange != notFlag;
        String sf = (isNot ? "-" : "") + field;
        // Both ends are quoted so that negative values are not read as operators.
        intervalQuery(sj, sf, "\"" + DMUtils.assertNull(minVal) + "\"", "\"" + DMUtils.assertNull(maxVal) + "\"", allRange);
    }

    /**
     * Builds a table-cell clause: single tokens match as "*token*", values with spaces as a quoted
     * phrase, and an empty value is an inverted presence test.
     */
    private void buildTable(StringJoiner sj) {
        // withOp leaves col at -1, so the column index is clamped to 0.
        String sfield = KEYS.TBL_SOLR_BUILD(attr, Math.max(col, 0));
        String sval = DMUtils.assertNull(moreVal);
        if (DMUtils.isNotEmpty(sval)) {
            if (!sval.contains(" "))
                appendQuery(sj, sfield, sanitizeAndAddWildcardsSolrQuery(sval), notFlag);
            else
                appendQuery(sj, sfield, sanitizeAndQuoteSolrQuery(sval), notFlag);
        } else
            appendQuery(sj, sfield, "[* TO *]", !notFlag);
    }

    /**
     * Builds a link clause on "R" plus attr. It accepts a single id, a comma list, a bracketed
     * list, or lines with "#&#" markers.
     */
    private void buildLink(StringJoiner sj) {
        String field = "R" + attr;
        String val = DMUtils.assertNull(moreVal);
        if (!val.isEmpty()) {
            if (val.contains("\n") || val.contains("#&#")) {
                // Lines are turned into a comma list, keeping the text before each "#&#" marker.
                // This is the opposite side from getQueryArrayElem.
                String[] ssplit = val.split("\n");
                StringJoiner sjN = new StringJoiner(",");
                StreamDM.cycleDM(ssplit, st -> {
                    String sv = st.trim();
                    int idx = sv.indexOf("#&#");
                    if (idx != -1)
                        sv = sv.substring(0, idx);
                    sjN.add(sv.trim());
                });
                val = sjN.toString();
            }
            // Surrounding brackets are stripped, so "[3,4]" becomes "3,4".
            if (DMUtils.wrapped(val,"[","]"))
                val = val.substring(1, val.length() - 1);
            // Several ids become an OR group of exact matches, and notFlag is not applied to the
            // group.
            if (val.contains(",")) {
                String[] ssplit = val.split("[,]");
                StringJoiner sLnk = new StringJoiner(" OR ");
                StreamDM.cycleDM(ssplit, st -> appendQuery(sLnk, field, sanitizeSolrQuery(st.trim()), false));
                sj.add(DMUtils.wrapRnd(sLnk));
            } else
                appendQuery(sj, field, sanitizeSolrQuery(val), notFlag);
        } else
            appendQuery(sj, field, "[* TO *]", !notFlag);
    }

    /**
     * For flag types, the value is normalized to "1" or "0"; other types pass it through
     * unchanged.
     */
    private String flagVal(int atp, String val) {
        if (atp == 5)
            return !DMUtils.isEmpty(val) && !"0".equals(val) ? "1" : "0";
        return val;
    }

    /**
     * Keeps the text after the first "#&#" marker, or the whole trimmed element if there is none.
     */
    private String getQueryArrayElem(String elem) {
        String sv = elem.trim();
        int idx = sv.indexOf("#&#");
        if (idx != -1)
            sv = sv.substring(idx + 3);
        return sv;
    }

    /**
     * Equal ends give an exact match and an unbounded interval gives a presence test. Because the
     * ends are compared as strings, the date branch's long values must already be formatted the
     * same way.
     */
    private void intervalQuery(StringJoiner sj, String sf, String minVal, String maxVal, boolean allRange) {
        if (minVal.equals(maxVal)) sj.add(sf + ":" + maxVal);
        else if (allRange) sj.add(sf + ":[* TO *]");
        else sj.add(sf + ":[" + minVal + " TO " + maxVal + "]");
    }

    /**
     * Empty text gives def, and blank text or "false" gives 0. "true" gives 1, decimals are
     * rounded (so "2.6" gives 3), and anything else is parsed as an int with def as the fallback.
     */
    private int parseQueryInt(String val, int def) {
        if (DMUtils.isEmpty(val)) return def;
        else if (val.trim().isEmpty() || "false".equalsIgnoreCase(val)) return 0;
        else if ("true".equalsIgnoreCase(val)) return 1;
        else if (val.contains(".")) {
            // ai keeps def unless the DMUtils.parseDouble callback runs and stores the rounded
            // value.
            AtomicInteger ai = new AtomicInteger(def);
                DMUtils.parseDouble(val, (dv) -> ai.set((int) Math.round(Double.parseDouble(val))));
            return ai.get();
        } else
            return DMUtils.parseInt(val, def);
    }

    /**
     * Returns def unless the DMUtils.parseLong callback stores a parsed value.
     */
    private long parseQueryLong(String val, long def) {
        AtomicLong lVal = new AtomicLong(def);
            DMUtils.parseLong(val, lVal::set);
        return lVal.get();
    }

    /**
     * A null input is passed through DMUtils.assertNull before the comma-to-dot replacement.
     */
    private double parseQueryDouble(String val, double def) {
        AtomicReference<Double> dval = new AtomicReference(def);
            DMUtils.parseDouble(DMUtils.assertNull(val).replace(',','.'), dval::set);
        return dval.get();
    }

    /**
     * Returns def when the text does not parse as a date; otherwise it converts the date to the
     * timeWin scale.
     */
    private long parseQueryDate(String val, long def) {
        LocalDateTime ldt = DMUtils.parseLocalDateTime(val);
        return ldt == null ? def : DMUtils.timeWin(ldt);
    }

    /**
     * A negated clause is wrapped with *:* so that it still matches documents when it stands alone
     * inside a group or an OR list.
     */
    public static void appendQuery(StringJoiner sj, String field, String val, boolean isNot) {
        if (isNot) sj.add("(*:* AND -" + field + ":" + val + ")");
        else sj.add(field + ":" + val);
    }

    public static String sanitizeAndQuoteSolrQuery(String s) {
        return "\"" + sanitizeSolrQuery(s) + "\"";
    }

    public static String sanitizeAndAddWildcardsSolrQuery(String s) {
        return "*" + sanitizeSolrQuery(s) + "*";
    }

    /**
     * Backslashes are doubled first, so the backslashes added by the later replacements are not
     * escaped again. "*" and "?" are left alone so that wildcards keep working.
     */
    public static String sanitizeSolrQuery(String s) {
        return 	s.replace("\\", "\\\\")
                 .replace(" ", "\\ ")
                 .replace(":", "\\:")
                 .replace("[", "\\[")
                 .replace("]", "\\]")
                 .replace("(", "\\(")
                 .replace(")", "\\)")
                 .replace("\"", "\\\"")
                 .replace("+", "\\+")
                 .replace("-", "\\-")
                 .replace("|", "\\|")
                 .replace("&", "\\&")
                 .replace("!", "\\!")
                 .replace("{", "\\{")
                 .replace("}", "\\}")
                 .replace("^", "\\^")
                 .replace("~", "\\~")
                 .replace("/", "\\/");
    }
}
