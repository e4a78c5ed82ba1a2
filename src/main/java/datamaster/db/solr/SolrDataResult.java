/*
 * Wraps a Solr search result so that callers read ids, totals and typed field values through plain
 * Java types. It is built either from a bare document list or from a full QueryResponse; only the
 * latter keeps the response, which highlighting and the JSON facet readers need. Rows are read
 * through SolrRow, whose accessors convert stored values to long, int, String or lists. The facet
 * readers turn stat values and query facet counts into int or double results, with zero defaults
 * when a value is absent.
 */
package datamaster.db.solr;

import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.structs.RowResult;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.json.BucketBasedJsonFacet;
import org.apache.solr.client.solrj.response.json.BucketJsonFacet;
import org.apache.solr.client.solrj.response.json.NestableJsonFacet;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;

public class SolrDataResult {
    private final SolrDocumentList documents;
    private QueryResponse response;

    public static SolrDataResult of(SolrDocumentList documents) {
        return new SolrDataResult(documents);
    }

    public static SolrDataResult ofResponse(QueryResponse response) {
        return new SolrDataResult(response);
    }

    private SolrDataResult(SolrDocumentList documents) {
        this.documents = documents;
    }

    private SolrDataResult(QueryResponse response) {
        this.response = response;
        // A null response leaves documents null, which total and firstDoc treat as no documents.
        this.documents = response == null ? null : response.getResults();
    }

    public int total() {
        // numFound counts all matches, not only the rows returned, and is narrowed to int.
        return documents == null ? 0 : (int)documents.getNumFound();
    }

    public long firstDocId() {
        SolrRow row = firstDoc();
        // -1 means there are no documents.
        return row == null ? -1 : DMUtils.parseLong(row.sid());
    }

    public SolrRow firstDoc() {
        return documents == null || documents.isEmpty() ? null : SolrRow.of(documents.get(0));
    }

    public List<Long> docs() {
        return StreamDM.streamDM(docsStr()).mapList(DMUtils::parseLong);
    }

    public List<String> docsStr() {
        return StreamDM.streamDM(documents).mapList(doc -> DMUtils.assertNull(doc.get("id")));
    }

    public int fillRows(List<RowResult> res) {
        res.addAll(list(SolrRow::rowResult));
        return total();
    }

    private StreamDM<SolrRow> streamRows() {
        return StreamDM.streamDM(documents).map(SolrRow::of);
    }

    /**
     * Orders document ids by tree depth, taken as the size of PARENTS. For example, id 5 with two
     * parents and id 7 with none give [7, 5], or [5, 7] when desc negates the key.
     */
    public List<Long> sortByTree(boolean desc) {
        return streamRows()
                .map(row -> {
                    long lid = DMUtils.parseLong(row.sid());
                    List<String> parents = row.array("PARENTS");
                    return new Long[]{lid, DMUtils.isEmpty(parents) ? 0L : (long) parents.size()};
                } )
                .sorted(obj -> desc ? -obj[1] : obj[1])
                .mapList(obj -> obj[0]);
    }

    public <T> List<T> list(Function<SolrRow, T> convertor) {
        return streamRows().mapList(convertor);
    }

    public void scan(Consumer<SolrRow> iterator) {
        streamRows().forEach(iterator);
    }

    public Set<String> hints(String prefix) {
        return streamRows().mapSet(row -> row.asString(prefix));
    }

    public Map<String, Map<String, List<String>>> getHighlighting() {
        // A result built with of() has no response and gives an empty map.
        return hasResponse() ? response.getHighlighting() : new HashMap<>();
    }

    public boolean hasResponse() {
        return this.response != null;
    }

    public SimpleOrderedMap<?> missingGroupFacet() {
        // Walks the raw response through facets, group and missing, and returns null where any
        // level is absent. The response itself must be present.
        NamedList<Object> nl = this.response.getResponse();
        SimpleOrderedMap<?> o1 = (SimpleOrderedMap<?>) nl.get("facets");
        if (o1 != null) {
            SimpleOrderedMap<?> o2 = (SimpleOrderedMap<?>) o1.get("group");
            if (o2 != null) {
                return (SimpleOrderedMap<?>) o2.get("missing");
            }
        }
        return null;
    }

    public List<BucketJsonFacet> facetGroupBuckets() {
        // Returns null, not an empty list, when there is no response or no "group" facet.
        if (this.response == null) {
            return null;
        }
        NestableJsonFacet jRes = this.response.getJsonFacetingResponse();
        BucketBasedJsonFacet bb = jRes == null ? null : jRes.getBucketBasedFacets("group");
        return bb == null ? null : bb.getBuckets();
    }

    // fun: -1 - top-level stat value, 0 - query facet stat, 1 - query facet count
    public Object facetStatValue(String name, int fun) {
        // Needs a response with JSON facets. Counts are returned as double, so callers can handle
        // them like stat values.
        if (fun == -1) {
            return this.response.getJsonFacetingResponse().getStatValue(name);
        }

        NestableJsonFacet facet = this.response.getJsonFacetingResponse().getQueryFacet(name);
        if (facet != null) {
            if (fun == 1) {
                return (double)facet.getCount();
            }
            return facet.getStatValue("stat");
        }
        return null;
    }

    public Object facetStatValue(CalcAttr ca) {
        // Without conditions, reads the top-level stat "fn" plus attr. When atp is 1 the result is
        // an int cast from Long or Double; an absent stat gives 0, or 0.0 otherwise.
        if (DMUtils.isEmpty(ca.conds)) {
            Object val = facetStatValue("fn" + ca.attr, -1);
            if (ca.atp == 1) {
                return val == null ? 0 : val instanceof Long ? ((Long) val).intValue() : ((Double) val).intValue();
            }
            return val == null ? 0.0 : val;
        }
        // With conditions, the value sits in a query facet of the same name.
        return facetStatValueWithConds("fn" + ca.attr, ca.atp == 1, ca.fun());
    }

    private Object facetStatValueWithConds(String name, boolean isInt, int fun) {
        // Defaults to 0 or 0.0 when the facet is missing. fun 1 takes the facet count and other
        // values take its "stat"; for fun 0, a missing stat counts as 0.0. For isInt the value is
        // read from a Long or cast to Double and truncated; for example, count 7 becomes 7.0 and then 7.
        Object val, res;
        if (isInt) {
            res = 0;
        } else {
            res = 0.0;
        }
        NestableJsonFacet facet = this.response.getJsonFacetingResponse().getQueryFacet(name);
        if (facet != null) {
            if (fun == 1) {
                val = (double)facet.getCount();
            }
            else {
                val = facet.getStatValue("stat");
            }
            if (val == null && fun == 0) {
                val = 0.0;
            }
            if (val != null) {
                if (isInt) {
                    res = val instanceof Long ? ((Long) val).intValue() : ((Double) val).intValue();
                } else {
                    res = val;
                }
            }
        }
        return res;
    }

    public static class SolrRow {
        private SolrDocument doc;

        public static SolrRow of(SolrDocument doc) {
            SolrRow row = new SolrRow();
            row.doc = doc;
            return row;
        }

        private RowResult rowResult() {
            // Type is passed only when the document has that field.
            if (doc.getFieldNames().contains("Type")) {
                return new RowResult(asLong("id"), asInt("Type"));
            }
            else {
                return new RowResult(asLong("id"));
            }
        }

        public String sid() {
            return asString("id");
        }

        public Node node() {
            // Type, Label and N_MODE are read by name, so the document must have been fetched with
            // those fields.
            Node nd = Node.of(asLong("id"), asInt("Type"), asString("Label"));
            nd.mode = DMUtils.parseIntO(doc.get("N_MODE"));
            return nd;
        }

        public List<String> array(String field) {
            // A missing field gives a new empty list, so callers can iterate without a null check.
            List<String> l = (List<String>) doc.get(field);
            return l == null ? new ArrayList<>() : l;
        }

        public byte[] bytes(String field) {
            return (byte[]) doc.get(field);
        }

        public long asTime(String field) {
            // The stored value is cast straight to long, so the field must hold a Long; an absent
            // field throws on unboxing.
            return (long)doc.get(field);
        }

        public int asInt(String field) {
            return DMUtils.parseIntO(doc.get(field));
        }

        public long asLong(String field) {
            return DMUtils.parseLong(DMUtils.assertNull(doc.get(field)));
        }

        public String asString(String field) {
            return DMUtils.assertNull(doc.get(field));
        }

        public Collection<String> fields() {
            return doc.getFieldNames();
        }
    }

}
