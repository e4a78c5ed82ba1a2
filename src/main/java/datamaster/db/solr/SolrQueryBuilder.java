/*
 * Builds Solr query strings from several kinds of query description and runs them through
 * SolrBase. Each constructor joins clauses with AND (conditions, types, trash exclusion, node
 * limits, groups, filters), stores the result in scriptQuery and may set sorts, returned fields,
 * rows and start. The with* methods adjust these settings fluently. Every execution method builds
 * a fresh SolrQuery or JSON request from scriptQuery at call time, so settings changed between
 * calls affect later runs. docs and total overwrite fields and rows on the instance itself.
 */
package datamaster.db.solr;

import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.structs.ReportQuery;
import datamaster.db.structs.STQuery;
import datamaster.db.structs.SearchQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.SortClause;
import org.apache.solr.client.solrj.request.json.JsonQueryRequest;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;

/** Построитель запросов к SOLR */
public class SolrQueryBuilder {

    /**
     * Final Solr q string; every execution method builds its request from it.
     */
    private final String scriptQuery;
    private String[] fields;
    private List<SortClause> sortClauses;
    /**
     * One million rows by default, so a query returns every match unless withRows, a constructor
     * or total changes it.
     */
    private int rows = 1_000_000;
    /**
     * Sent to Solr only when positive; see solrQuery.
     */
    private int start = 0;

    /** fields - set returned fields, default initial fields set by Solr schema */
    public SolrQueryBuilder withFields(String ...fields) {
        this.fields = fields;
        return this;
    }

    /** по умолчанию обрабатывается все подоходящие под условие узлы */
    public SolrQueryBuilder withRows(int rows) {
        this.rows = rows;
        return this;
    }

    /** сдвиг в списке возвращаемых узлов */
    public SolrQueryBuilder withStart(int start) {
        this.start = start;
        return this;
    }

    public SolrQueryBuilder withSort(SortClause... sortClauses) {
        // An empty list leaves Solr's default order, because solrQuery sets sorts only when the
        // list is non-empty.
        this.sortClauses = StreamDM.streamDM(sortClauses).toList();
        return this;
    }

    /** просто выполняет SOLR запрос заданный извне */
    public SolrQueryBuilder(String query) {
        // The string is used verbatim as q, and fields, sort and paging keep their defaults until
        // set.
        this.scriptQuery = query;
    }

    /** обычный STQ запрос по узлам */
    public SolrQueryBuilder(STQuery query, boolean withSort) {
        // Clause order is: conditions, types and trash exclusion from init, then nodes, groups,
        // per-field group conditions and finally the free-text filter, all joined with AND.
        StringJoiner qr = init(query.conds, query.searchTypes, query.intrash());
        buildNodes(query.nodes, qr);
        buildGroups(query.groups, qr);
        // Each groupConds entry is a [field, term] pair. An int field with an unparseable term, or
        // any other field with an empty term, becomes [* TO *] (any value present), and only then
        // is appendQuery's last argument true; e.g. an int key with term "abc" gives [* TO *].
        StreamDM.streamDM(query.groupConds).forEach(array -> {
            String field = array[0];
            String term = array[1];
            String value;
            if (KEYS.IS_INT_KEY(field)) {
                // Integer.MIN_VALUE marks a parse failure, so a term equal to that exact number is
                // also treated as unbounded.
                int iVal = DMUtils.parseInt(term, Integer.MIN_VALUE);
                value = (iVal == Integer.MIN_VALUE) ? "[* TO *]" : term;
            } else {
                value = DMUtils.isEmpty(term) ? "[* TO *]" : SolrCond.sanitizeAndQuoteSolrQuery(term);
            }
            SolrCond.appendQuery(qr, field, value, "[* TO *]".equals(value));
        });
        // Without withSort, sortClauses stays null and solrQuery adds no sort.
        if (withSort) sortClauses = initSort(query.sortcols, query.prefixes);
        buildFilter(query.filter, query.prefixes, qr);
        scriptQuery = qr.toString();
    }

    /** запрос для полученя объектов по IDs Report экспорта */
    public SolrQueryBuilder(ReportQuery query) {
        StringJoiner qr = init(query.conds, query.types, false);
        buildNodes(query.nodes, qr);
        this.sortClauses = initSort(query.sorts, query.prefixes);
        
        // Export needs only ids, at most 200000 of them, from the first row.
        this.withFields("id").withRows(200000).withStart(0);
        this.scriptQuery = qr.toString();
    }

    /** обычный SearchQuery запрос по узлам */
    public SolrQueryBuilder(SearchQuery query, List<String> nodes) {
        StringJoiner qr = init(query.conds, query.types, false);
        buildNodes(nodes, qr);
        buildGroups(query.groups, qr);
        scriptQuery = qr.toString();
        // sortDesc is negated because sortClause takes an ascending flag.
        if (DMUtils.isNotEmpty(query.sortPrefix))
            withSort(sortClause(query.sortPrefix, !query.sortDesc));
        // PARENTS is fetched along with id when results are to be ordered by tree.
        withFields(query.sortByTree ? new String[]{"id", "PARENTS"} : new String[]{"id"});
    }

    /** обычный sTerm запрос для Search */
    public SolrQueryBuilder(SearchQuery query) {
        StringJoiner sj;
        // attrsMode uses the structured conditions through init. Otherwise the term is searched in
        // the all field, and the trash exclusion is added by hand because init is not called.
        // Neither branch applies nodes.
        if (query.attrsMode) {
            sj = init(query.conds, query.types, false);
            buildGroups(query.groups, sj);
            withFields("id", "Label", "Type");
        } else {
            sj = new StringJoiner(" AND ");
            // The term is sanitized, given wildcards and wrapped in double quotes as one phrase.
            sj.add("all:\"" + SolrCond.sanitizeAndAddWildcardsSolrQuery(query.term) +'"');
            if (DMUtils.isNotEmpty(query.types)) buildTypes(query.types, sj);
            buildGroups(query.groups, sj);
            sj.add("-(N_MODE:100)");
        }
        scriptQuery = sj.toString();
        // Paging comes from the query and replaces the one-million default.
        rows = query.cnt;
        start = query.start;
        // Sort codes: 1 ascending and 2 descending on ILabel; 3 descending and 4 ascending on
        // DATE_LAST; any other code sets no sort.
        if (query.sort == 1 || query.sort == 2) {
            withSort(sortClause("ILabel", (query.sort == 1)));
        } else if (query.sort == 3 || query.sort == 4) {
            withSort(sortClause("DATE_LAST", (query.sort == 4)));
        }
    }

    /**
     * Treats conditions as OR groups of AND terms: a condition with isAnd false closes the current
     * AND group and starts a new one. E.g. A(and), B(and), C(or), D(and) gives A AND B and C AND
     * D, each grouped by wrapRnd, then joined by OR. Types and the trash exclusion follow as
     * separate AND clauses.
     */
    private StringJoiner init(List<SolrCond> conds, List<Integer> types, boolean inTrash) {
        StringJoiner qr = new StringJoiner(" AND "); // final query
        // With neither conditions nor types the joiner stays empty, so not even the trash
        // exclusion is added.
        if (conds == null && types == null) return qr;
        List<String> orQuery = new ArrayList<>(); // группы И условий разделённые ИЛИ
        List<String> andQuery = new ArrayList<>(); // общий список И условий
        if (conds != null) {
            // пропускаем условия с attr -6, у которых не заполнен moreVal
            StreamDM.streamDM(conds).withAll(lc -> lc.attr != -6 || DMUtils.isNotEmpty(lc.moreVal), lc -> {
                // Each condition renders itself against the requested types; an empty rendering
                // still acts as an OR boundary but adds no clause.
                String lcQuery = lc.build(types);
                if (!lc.isAnd) {
                    String st1 = addSJQuery(andQuery, " AND ");
                    if (DMUtils.isNotEmpty(st1)) orQuery.add(st1);
                    andQuery.clear();
                }
                if (DMUtils.isNotEmpty(lcQuery))
                    andQuery.add(lcQuery);
            });
        }
        String st = addSJQuery(andQuery, " AND ");
        if (DMUtils.isNotEmpty(st)) orQuery.add(st);
        st = addSJQuery(orQuery, " OR ");
        if (DMUtils.isNotEmpty(st)) qr.add(st);
        buildTypes(types, qr);
        // вне корзины исключаем объекты с N_MODE 100
        if (!inTrash) qr.add("-(N_MODE:100)");
        return qr;
    }

    /** все-таки список может быть РОДИТЕЛЬ или ID объекта запроса, или просто указанных объектов-узлов */
    private void buildNodes(List<String> nodes, StringJoiner qr) {
        if (DMUtils.isEmpty(nodes)) return;
        String fn = nodes.get(0);
        // A single entry with a prefix picks a mode: PARENT= matches PARENTS, PARENT_M= matches
        // PARENT_M, and ID!= excludes that id; e.g. ["PARENT=42"] gives (PARENTS:42). Any other
        // list, including several prefixed entries, is taken as plain ids joined by spaces under
        // id:.
        if (nodes.size() == 1 && fn.startsWith("PARENT=")) {
            qr.add("(PARENTS:" + fn.substring(7) + ')');
        } else if (nodes.size() == 1 && fn.startsWith("PARENT_M=")) {
            qr.add("(PARENT_M:" + fn.substring(9) + ')');
        } else if (nodes.size() == 1 && fn.startsWith("ID!=")) {
            qr.add("(-id:" + fn.substring(4) + ')');
        } else {
            String ids = StreamDM.streamDM(nodes).join(" ");
            qr.add(DMUtils.wrapRnd("id:" + DMUtils.wrapRnd(ids)));
        }
    }

    private void buildFilter(String filter, List<String> prefixes, StringJoiner initQuery) {
        // Does nothing without a filter or prefixes. The filter is tried on ILabel when SL is
        // requested, on I+prefix with wildcards for string keys, and as a quoted phrase for text
        // keys. The alternatives are ORed and added as one grouped AND clause.
        if (DMUtils.isEmpty(filter) || prefixes == null) return;
        StringJoiner orQ = new StringJoiner(" OR ");
        // по заголовкам, если запрошен SL
        if (StreamDM.streamDM(prefixes).anyMatch(prefix -> "SL".equals(prefix)))
            SolrCond.appendQuery(orQ, "ILabel", SolrCond.sanitizeAndAddWildcardsSolrQuery(filter), false);
        // и по другим запрошенным аттрибутам
        StreamDM.streamDM(prefixes).withAll(KEYS::IS_STR_KEY, pref ->
                SolrCond.appendQuery(orQ, "I" + pref, SolrCond.sanitizeAndAddWildcardsSolrQuery(filter), false) );
        StreamDM.streamDM(prefixes).withAll(KEYS::IS_TXT_KEY, pref ->
                SolrCond.appendQuery(orQ, "I" + pref, SolrCond.sanitizeAndQuoteSolrQuery(filter), false) );
        if (orQ.length() > 0) initQuery.add(DMUtils.wrapRnd(orQ));
    }

    /**
     * Wraps only when there is more than one part, so a single clause stays bare. An empty list
     * gives an empty string, which callers skip.
     */
    private String addSJQuery(List<String> sj, String delim) {
        String merge = StreamDM.streamDM(sj).join(delim);
        return (sj.size() > 1) ? DMUtils.wrapRnd(merge) : merge;
    }

    /** сортировки для GraphNodes + Directories -> SOLR */
    private List<SortClause> initSort(List<Map.Entry<Integer, Boolean>> sortcols, List<String> prefixes) {
        // Each sortcols entry maps an index into prefixes to an ascending flag, and indices past
        // the end of prefixes are ignored. Label, and attribute keys whose second character is T
        // or C, sort on the I-prefixed field. Float keys sort through def with the lowest double,
        // so documents without the field rank lowest. Date and int keys sort on the field itself,
        // and other kinds add nothing.
        if (DMUtils.isEmpty(sortcols) || prefixes == null)
            return StreamDM.singleList(SortClause.asc("ILabel")); // по Заголовкам по умолчанию
        List<SortClause> sfList = new ArrayList<>();
        sortcols.forEach(sc -> {
            if (prefixes.size() > sc.getKey()) {
                String pfx = KEYS.SOLR_KEY(prefixes.get(sc.getKey()));
                if ("Label".equals(pfx) ||
                        (KEYS.IS_ATTR_KEY(pfx) && (pfx.charAt(1) == 'T' || pfx.charAt(1) == 'C'))) {
                    sfList.add(sortClause("I"+pfx, sc.getValue()));
                } else if (KEYS.IS_FLOAT_KEY(prefixes.get(sc.getKey())))
                    sfList.add(sortClause("def("+pfx+",-1.7976931348623157E308)", sc.getValue()));
                else if (KEYS.IS_DATE_SOLR_KEY(pfx) || KEYS.IS_INT_KEY(pfx))
                    sfList.add(sortClause(pfx, sc.getValue()));
            }
        });
        // When nothing qualified, the result falls back to ascending ILabel, the same as with no
        // sort columns.
        return sfList.isEmpty() ? StreamDM.singleList(SortClause.asc("ILabel")) : sfList;
    }

    private SortClause sortClause(String field, boolean asc) {
        return (asc) ? SortClause.asc(field) : SortClause.desc(field);
    }

    public List<Long> docs(SolrBase solrBase) {
        // Fields are replaced with id on the builder itself and stay that way for later calls.
        fields = new String[]{"id"};
        return solrBase.query(solrQuery()).docs();
    }

    public int total(SolrBase solrBase) {
        // Zero rows fetches only the hit count. Because the field is overwritten, later run calls
        // on this builder also return no documents.
        rows = 0;
        return solrBase.query(solrQuery()).total();
    }

    public SolrDataResult run(SolrBase solrBase) {
        return solrBase.query(solrQuery());
    }

    public SolrDataResult runWithHighlights(SolrBase solrBase, List<String> hFields) {
        // Matches are wrapped in <b> tags, and hl.maxAnalyzedChars is set just under
        // Integer.MAX_VALUE so whole field texts are analysed.
        SolrQuery query = solrQuery().setHighlight(true)
                .setHighlightSimplePre("<b>").setHighlightSimplePost("</b>");
        StreamDM.streamDM(hFields).forEach(query::addHighlightField);
        query.setParam("hl.maxAnalyzedChars", new String[]{ DMUtils.assertNull( Integer.MAX_VALUE-1)});
        return SolrDataResult.ofResponse(solrBase.queryResponse(query));
    }

    /**
     * JSON-запрос без строк результата; requestConsumer дополняет запрос,
     * при false запрос не выполняется
     */
    public SolrDataResult facetResponse(SolrBase solrBase, Function<JsonQueryRequest, Boolean> requestConsumer) {
        // Limit 0 asks only for facets or stats. If the consumer returns false, nothing is sent
        // and the result is built from null.
        JsonQueryRequest request = new JsonQueryRequest().setQuery(scriptQuery).setLimit(0);
        if (!requestConsumer.apply(request))
            return SolrDataResult.ofResponse(null);
        return SolrDataResult.ofResponse(solrBase.queryResponse(request));
    }

    /**
     * Collapse results by values under the specified pivot columns
     * @implNote возвращается список с иерархией pivot под columns, сортировка по возрастанию
     */
    public List<Report> pivots(SolrBase solrBase, List<String> groupFields) {
        // Pivot fields are joined by commas into one facet.pivot spec, nesting levels in list
        // order with no rows returned.
        SolrQuery solrQuery = new SolrQuery(scriptQuery).setRows(0).setFacet(true)
                .addFacetPivotField(StreamDM.streamDM(groupFields).join(","));
        QueryResponse response = solrBase.queryResponse(solrQuery);
        List<Report> res = new ArrayList<>();
        // Each pivot spec's tree is appended to the same res list.
        response.getFacetPivot().forEach((s, lst) -> fillPivots(res, lst));
        return res;
    }

    /**
     * Recursive: each pivot value becomes a Report built from -1 and the value, and its nested
     * pivots fill the children list the same way. Each level is sorted by name once it is filled.
     */
    private void fillPivots(List<Report> res, List<PivotField> pivots) {
        StreamDM.streamDM(pivots).forEach( pv -> {
            Report rp = Report.of(-1, DMUtils.assertNull(pv.getValue()));
            if (DMUtils.isNotEmpty(pv.getPivot())) {
                rp.children = new ArrayList<>();
                fillPivots(rp.children, pv.getPivot());
            }
            res.add(rp);
        });
        res.sort(Comparator.comparing(ri -> ri.name));
    }

    /** список возможных исправлений заданного запроса */
    public List<String> suggestions(SolrBase solrBase) {
        SolrQuery solrQuery = new SolrQuery(scriptQuery);
        // The /spell handler returns up to 10 alternatives. They are looked up by the whole
        // scriptQuery as one token, and null means there is no suggestion.
        solrQuery.setRequestHandler("/spell");
        solrQuery.set("spellcheck", true);
        solrQuery.set("spellcheck.count", 10);
        QueryResponse resp = solrBase.queryResponse(solrQuery);
        SpellCheckResponse scr = resp.getSpellCheckResponse();
        SpellCheckResponse.Suggestion suggestion = scr.getSuggestion(scriptQuery);
        return (suggestion == null) ? null : suggestion.getAlternatives();
    }

    public List<FacetField.Count> facetField(SolrBase solrBase, String facetCol) {
        // Zero rows and up to 10000 distinct facet values.
        SolrQuery solrQuery = new SolrQuery(scriptQuery).setRows(0)
                .addFacetField(facetCol).setFacetLimit(10_000);
        QueryResponse response = solrBase.queryResponse(solrQuery);
        // A failed lookup, for example a facet missing from the response, is logged and gives an
        // empty list instead of an exception.
        try {
            return response.getFacetField(facetCol).getValues();
        } catch (Exception e) {
            DMUtils.toLog("SolrQueryBuilder.facetField", e, facetCol);
            return new ArrayList<>();
        }
    }

    private SolrQuery solrQuery() {
        // Rebuilt from the current state on every call, so changes made through the with* methods
        // apply to later runs.
        SolrQuery solrQuery = new SolrQuery(scriptQuery).setRows(rows);
        if (DMUtils.isNotEmpty(fields)) solrQuery.setFields(fields);
        if (DMUtils.isNotEmpty(sortClauses)) solrQuery.setSorts(sortClauses);
        if (start > 0) solrQuery.setStart(start);
        return solrQuery;
    }

    public static void buildTypes(List<Integer> types, StringJoiner sj) {
        // Skipped when no type is non-negative. Otherwise every type is joined under Type:, e.g.
        // [3, 5] gives Type: over 3 5, grouped by wrapRnd.
        if (DMUtils.isEmpty(types) || StreamDM.streamDM(types).noneMatch(t -> t >= 0))
            return; // not_selected
        String sT = StreamDM.streamDM(types).map(DMUtils::assertNull).join(" ");
        sj.add(DMUtils.wrapRnd("Type:" + DMUtils.wrapRnd(sT)));
    }

    public static void buildGroups(Set<String> groups, StringJoiner initQuery) {
        // Groups are space-joined under GROUPS: as a single AND clause.
        if (DMUtils.isNotEmpty(groups))
            initQuery.add(DMUtils.wrapRnd( "GROUPS:" + DMUtils.wrapRnd(StreamDM.streamDM(groups).join(" ")) ));
    }

}
