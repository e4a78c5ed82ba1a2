/*
 * Builds Solr query strings for attribute search and runs them through AttrsSolrSearcher. find
 * pages the documents that match a MorphQuery and attaches one highlight per row, filter counts
 * the values of one attribute with a terms facet, and hints asks for suggestions. buildMorph and
 * buildMorphExact turn a free-text term into the clauses these queries use. buildMorph splits the
 * term into words and ORs exact and prefix-wildcard forms, while the exact variant matches the
 * whole term as a phrase on the "I"-prefixed copies.
 */
package datamaster.db.solr;

import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.AllResults;
import datamaster.db.structs.MorphQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.solr.client.solrj.request.json.TermsFacetMap;
import org.apache.solr.client.solrj.response.json.BucketJsonFacet;

public class MorphSearcher {

    /**
     * An empty query after the rights clauses returns zero results without calling Solr. Besides
     * id, Label and Type, only the non-empty extraPrefixes are fetched.
     */
    public static AllResults find(AttrsSolrSearcher searcher, int start, int cnt, MorphQuery spData, boolean isExact) {


        var sj = spData.buildQuery(isExact);
        spData.buildRights(sj);

        if (sj.length() == 0)
            return new AllResults(0);

        var sfields = new ArrayList<>(List.of("id", "Label", "Type"));
        if (DMUtils.isNotEmpty(spData.extraPrefixes)) {
            sfields.addAll(StreamDM.streamDM(spData.extraPrefixes).filterList(DMUtils::isNotEmpty));
        }

        // Exact mode highlights every field and relies on collectHighlights to keep the relevant
        // ones; otherwise only the query's prefixes are highlighted.
        List<String> hFields = isExact ? List.of("*") : spData.prefixes;
        SolrDataResult data = new SolrQueryBuilder(sj.toString())
                .withFields(StreamDM.streamDM(sfields).toArray(String[]::new))
                .withStart(start)
                .withRows(cnt)
                .withSort(spData.sortClause())
                .runWithHighlights(searcher, hFields);

        AllResults result = new AllResults(data.total());

        Map<String, String> mpH = collectHighlights(data, spData, isExact);

        data.scan(doc -> {
            String sid = doc.sid();
            AllResults.Row row = result.add(doc.node());
            spData.fillExtra(doc, row);
            if (mpH.containsKey(sid))
                row.addField(-6, mpH.get(sid));
        });

        return result;
    }

    /**
     * Keeps one snippet per document id. In exact mode a field counts only if its name without the
     * first character is in prefixes2. When several fields qualify, the one visited last
     * overwrites the others.
     */
    private static Map<String, String> collectHighlights(SolrDataResult data, MorphQuery spData, boolean isExact) {
        Map<String, Map<String, List<String>>> mpH = data.getHighlighting();

        var mp = new HashMap<String, String>();
        if (mpH != null)
            mpH.forEach((sid, m) -> mpH.get(sid).forEach((key, val) -> {
                if (!isExact || spData.prefixes2.contains(key.substring(1)))
                    mp.put(sid, val.get(0));
            }));
        return mp;
    }

    public static List<String> hints(AttrsSolrSearcher searcher, String term) {
        return new SolrQueryBuilder(DMUtils.lower(term)).suggestions(searcher);
    }

    /**
     * An empty value matches documents that have no "I" + field value at all; otherwise the value
     * must match that sortable copy as a phrase.
     */
    public static void filterQuery(StringJoiner sj, String field, String val) {
        if (DMUtils.isEmpty(val))
            sj.add("-I" + field + ":[* TO *]");
        else
            sj.add("I" + field + ":\"" + SolrCond.sanitizeSolrQuery(val) + "\"");
    }

    public static List<Type> filter(AttrsSolrSearcher searcher, Attr filter, MorphQuery searchParams) {
        var sj = new StringJoiner(" AND ");
        searchParams.buildFilter(sj);
        searchParams.buildRegions(sj);
        searchParams.buildRights(sj);

        // Facets on the filter attribute's Solr field and returns at most 1000 distinct values.
        var filterFacet = new TermsFacetMap(KEYS.SOLR_KEY(filter)).setLimit(1000);
        SolrDataResult data = new SolrQueryBuilder(sj.toString())
                .facetResponse(searcher, request -> {
                    request.withFacet("group", filterFacet);
                    return true;
                });

        if (data.hasResponse()) {
            List<BucketJsonFacet> subFacets = data.facetGroupBuckets();

            var mpFilter = new HashMap<String, Integer>();
            // Each bucket's value and count are passed to Type.of, and the resulting list is
            // ordered by descending id. An empty list is returned when Solr gives no response.
            StreamDM.streamDM(subFacets).forEach(buck ->
                    mpFilter.put(DMUtils.assertNull(buck.getVal()), (int) buck.getCount()));

            return StreamMap.streamMap(mpFilter)
                    .map((key, val) -> Type.of(val, key))
                    .sorted(t -> -t.id).toList();
        }

        return new ArrayList<>();
    }

    /**
     * Matches any of the groups against the lower-cased MORFR field of rightAttr, the form
     * FieldSolr writes. The OR group is ANDed into the caller's query, and no groups adds nothing.
     */
    public static void buildMorphoGroups(int rightAttr, Set<String> groups, StringJoiner initQuery) {
        if (DMUtils.isEmpty(groups)) return;
        StringJoiner sj = new StringJoiner(" OR ");
        groups.forEach(sgroup -> sj.add("MORFR" + rightAttr+ ":" + SolrCond.sanitizeSolrQuery(DMUtils.lower(sgroup))));
        initQuery.add(DMUtils.wrapRnd(sj));
    }

    /**
     * Date, int and float prefixes are skipped because a quoted phrase on their copies would not
     * be meaningful. Each remaining prefix gets an exact phrase on its "I" copy.
     */
    private static void morphQuery(StringJoiner sj, String term, List<String> prefixes) {
        StringJoiner masterQuery = new StringJoiner(" OR ");
        for (String pref : prefixes) {
            if ( !pref.startsWith("AD") && !pref.startsWith("AI") && !pref.startsWith("AF") )
                masterQuery.add("I" + pref + ":\"" + term + "\"");
        }
        sj.add(DMUtils.wrapRnd(masterQuery));
    }

    public static String buildMorphExact(String term, int type, List<String> prefixes, String excludePref) {
        var sj = new StringJoiner(" AND ");
        morphQuery(sj, term, prefixes);
        return DMUtils.wrapRnd(morphEnd(type, sj, excludePref));
    }

    /**
     * With one prefix its clauses go straight into the AND joiner; with several, each prefix's
     * clauses are ORed together first.
     */
    public static String buildMorph(String term, int type, List<String> morphPrefixes, String excludePref) {

        var sj = new StringJoiner(" AND ");
        try {
            if (morphPrefixes.size() == 1) {
                morphQuery(sj, term, morphPrefixes.get(0));
            } else {
                StringJoiner query = new StringJoiner(" OR ");
                StreamDM.streamDM(morphPrefixes).forEach(pref ->
                        morphQuery(query, term, pref));
                sj.add(DMUtils.wrapRnd(query));
            }
        } catch (Exception e) {}
        return DMUtils.wrapRnd(morphEnd(type, sj, excludePref));
    }

    /**
     * A type of -1 adds no type clause. The excludePref clause requires that field to hold some
     * value.
     */
    private static StringJoiner morphEnd(int type, StringJoiner sj, String excludePref) {
        if (type != -1)
            SolrQueryBuilder.buildTypes(StreamDM.singleList(type), sj);

        sj.add("-(N_MODE:100)");   //без физлиц

        if (DMUtils.isNotEmpty(excludePref))
            sj.add(DMUtils.wrapRnd(excludePref + ":[* TO *]"));

        return sj;
    }

    private static void morphQuery(StringJoiner sj, String term, String pref) {
        try {

            // A term that starts with a quote is passed through whole as a phrase query, without
            // splitting.
            if (term.startsWith("\"")) {
                sj.add(DMUtils.wrapRnd(pref + ":" + term));
                return;
            }

            StringJoiner query = new StringJoiner(" OR ");

            String[] ssplit = splitQuery(term);
            // More than 8 words gives a single exact AND clause, because the combination branch
            // would create 2^n clauses, already 256 for 8 words.
            if (ssplit.length > 8) {
                StringJoiner queryIt = new StringJoiner(" AND ");
                StreamDM.streamDM(ssplit).forEach(s ->
                        queryIt.add(pref + ":" + s));
                query.add(DMUtils.wrapRnd(queryIt));
            } else {

                // every combination of exact / prefix-wildcard matching for the terms
                int n = ssplit.length;
                int N = (int) Math.pow(2, n);

                for (int i = 0; i < N; i++) {
                    // N | i sets a leading bit that keeps zeros in front. For n=2 and i=1, 4|1 is
                    // 5, whose binary is "101" and after the first character "01", so word 0 stays
                    // exact and word 1 gets "*".
                    String code = Integer.toBinaryString(N | i).substring(1);
                    StringJoiner queryIt = new StringJoiner(" AND ");

                    for (int j = 0; j < n; j++)
                        queryIt.add(pref + ":" + ssplit[j] + ((code.charAt(j) == '1') ? "*" : ""));

                    query.add(DMUtils.wrapRnd(queryIt));
                }
            }

            sj.add(DMUtils.wrapRnd(query));
        } catch (Exception ex) {
            System.out.print("AttrSolrSearcher.morphQuery:" + ex);
        }
    }

    /**
     * Splits on the listed punctuation and whitespace. An empty input yields one empty word.
     */
    private static String[] splitQuery(String val) {
        if (DMUtils.isEmpty(val))
            return new String[] {""};

        List<String> lst = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < val.length(); ++i) {
            int ch = val.charAt(i);
            if (ch == '\\'
                    || ch == '/'
                    || ch == '!'
                    || ch == '*'
                    || ch == '?'
                    || ch == '#'
                    || ch == '\n'
                    || ch == '\r'
                    || ch == '-'
                    || ch == '–'
                    || ch == ':'
                    || ch == '.'
                    || ch == ','
                    || ch == ' '
                    || ch == ';'
                    || ch == '"'
                    || ch == '('
                    || ch == ')'
                    || ch == '['
                    || ch == ']'
            ) {
                addTerm(lst, sb);
                sb.setLength(0);
                continue;
            }
            sb.append((char)ch);
        }
        addTerm(lst, sb);
        return lst.toArray(new String[0]);
    }
    private static void addTerm(List<String> lst, StringBuilder sb) {
        // Words of one character are dropped, so "a-bc d.ef" gives "bc" and "ef".
        if (sb.length() > 1)
            lst.add(sb.toString());
    }
}
