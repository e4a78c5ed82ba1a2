/*
 * Keeps a Solr index of tree nodes up to date and queries it. Each document holds a node's id,
 * Type, Label, direct parent (PARENT_M), every ancestor (PARENTS), access groups (GROUPS), sibling
 * order (ORDER) and attribute fields. Read methods build a query string and hand it to
 * SolrQueryBuilder, which runs it against this searcher and returns ids, counts, rows or facet
 * buckets. Write methods build SolrInputDocuments, through solrInputDoc or initDoc plus FieldSolr,
 * and pass them to saveDoc/saveDocs. The connection item is shared by every field conversion and
 * by the attribute cache lookup.
 */
package datamaster.db.solr;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.structs.AllResults;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.ReportQuery;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.db.structs.SearchQuery;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.json.JsonQueryRequest;
import org.apache.solr.client.solrj.request.json.QueryFacetMap;
import org.apache.solr.client.solrj.request.json.TermsFacetMap;
import org.apache.solr.client.solrj.response.json.BucketJsonFacet;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.SimpleOrderedMap;

public class AttrsSolrSearcher extends SolrBase {

    /**
     * Passed to every FieldSolr conversion so fields are written per the connection's settings,
     * and used for the cache in collectChildAttrNodes.
     */
    private final ConnectItem con;

    public AttrsSolrSearcher(String solrServer, String solrClientId, ConnectItem con) {
        super(solrServer, solrClientId, "attr");
        this.con = con;
    }

    public void commit() {
        commitIndex();
    }

    /**
     * Counts on the TypeType field, unlike typeIds, which matches Type; documents with N_MODE 100
     * (what moveNodes writes under parent 1) are left out.
     */
    public int typeNodesCount(int type) {
        return new SolrQueryBuilder("TypeType:" + type + " AND -N_MODE:100").total(this);
    }

    public List<Long> typeIds(int type) {
        return new SolrQueryBuilder("Type:" + type + " AND -N_MODE:100").docs(this);
    }

    public List<Long> idsByLabel(String label) {
        // The escaped label is wrapped in wildcards, so any label containing it as a substring
        // matches.
        return new SolrQueryBuilder("Label:*" + ClientUtils.escapeQueryChars(label) + "* AND -N_MODE:100").docs(this);
    }

    /**
     * Finds documents whose R<link> field holds the given node, i.e. nodes that point at it
     * through that link attribute.
     */
    public List<Long> linkParents(int link, long node) {
        return new SolrQueryBuilder("R" + link + ":" + node).docs(this);
    }

    /**
     * Puts all node ids into one PARENT_M clause and ANDs the group and type filters. A terms
     * facet on PARENT_M with min count 1 then yields only those parents that have at least one
     * matching child; each bucket value is parsed back to a long.
     */
    public Set<Long> hasChilds(List<Long> nodes, Set<String> groups, List<Integer> types) {
        StringJoiner sj = new StringJoiner(" AND ");
        String ids = StreamDM.streamDM(nodes).map(DMUtils::assertNull).join(" ");
        sj.add(DMUtils.wrapRnd("PARENT_M:" + DMUtils.wrapRnd(ids)));
        SolrQueryBuilder.buildGroups(groups, sj);
        SolrQueryBuilder.buildTypes(types, sj);
        SolrDataResult results = new SolrQueryBuilder(sj.toString())
                .facetResponse(this, request -> {
                    request.withFacet("group", new TermsFacetMap("PARENT_M").setMinCount(1).setLimit(1000000));
                    return true;
                });
        return StreamDM.streamDM(results.facetGroupBuckets())
                .mapSet(buck -> DMUtils.parseLong(DMUtils.assertNull(buck.getVal())));
    }

    public List<String> childrenLevel(long parent, List<Integer> types, Set<String> groups, int count) {
        // Child ids come back as strings, ordered by ORDER then Label.
        return childQuery(parent, types, groups, count, "id").run(this).docsStr();
    }

    public int childrenCount(long parent, Set<String> groups) {
        // A row count of 0 fetches no documents, only the hit total.
        return childQuery(parent, null, groups, 0, "id").total(this);
    }

    public long childFirst(long parent, Set<String> groups) {
        // Requests a single row, so only the first child by ORDER/Label is read.
        return childQuery(parent, null, groups, 1, "id").run(this).firstDocId();
    }

    public List<Long> children(long parent) {
        return children(parent, null);
    }

    public List<Long> children(long parent, Set<String> groups) {
        return childQuery(parent, null, groups, -1, "id").docs(this);
    }

    public List<Node> childrenNodes(long parent) {
        return childrenNodes(parent, null, -1);
    }

    /**
     * Each row is turned into a Node from id, Type, Label and N_MODE; for root level (parent -1)
     * the list is re-sorted by id instead of ORDER/Label.
     */
    public List<Node> childrenNodes(long parent, Set<String> groups, int count) {
        SolrDataResult results = childQuery(parent, null, groups, count, "id", "Type", "Label", "N_MODE").run(this);
        List<Node> res = results.list(SolrDataResult.SolrRow::node);
        if (parent == -1)
            return StreamDM.streamDM(res).sorted(ni -> ni.id).toList();
        return res;
    }

    /**
     * Parent -1 selects roots: documents with no PARENT_M at all or PARENT_M "-1". A negative
     * count means up to 1,000,000 rows, and 0 means totals only.
     */
    private SolrQueryBuilder childQuery(long parent, List<Integer> types, Set<String> groups, int count, String... fields) {
        StringJoiner sj = new StringJoiner(" AND ");
        if (parent != -1)
            sj.add("PARENT_M:" + parent);
        else
            sj.add("(*:* AND -(PARENT_M:[* TO *])) OR PARENT_M:\"-1\"");
        SolrQueryBuilder.buildTypes(types, sj);
        SolrQueryBuilder.buildGroups(groups, sj);
        return new SolrQueryBuilder(sj.toString())
                .withSort(SolrQuery.SortClause.asc("ORDER"), SolrQuery.SortClause.asc("Label"))
                .withRows(count < 0 ? 1000000 : count)
                .withFields(fields);
    }

    public int allChildrenCount(long parent) {
        // PARENTS holds every ancestor, so this counts the whole subtree, not just direct
        // children.
        return new SolrQueryBuilder("PARENTS:" + parent).total(this);
    }

    public List<String> allChildren(long node) {
        return new SolrQueryBuilder("PARENTS:" + node).withFields("id").run(this).docsStr();
    }

    /**
     * An empty prefix gives an empty list with no query. An empty start matches every document
     * having the prefix field. Otherwise the "I"-prefixed field is prefix-matched, e.g. prefix
     * "X", start "ab" gives "IX:ab*". Values are collected into a set and returned sorted.
     */
    public List<String> hints(String prefix, String start, int max) {
        if (prefix.isEmpty())
            return new ArrayList<>();
        String query = start.isEmpty() ? prefix + ":[* TO *]" : "I" + prefix + ":" + ClientUtils.escapeQueryChars(start) + "*";
        Set<String> lstSet = new SolrQueryBuilder(query)
                .withFields(prefix)
                .withRows(max > 0 ? max : 1000000)
                .run(this).hints(prefix);
        return StreamDM.streamDM(lstSet).sortedList();
    }

    public List<Long> findIds(STQuery query) {
        return query.build(true).docs(this);
    }

    /**
     * An out-of-range column index yields null. Total functions return the hit count; all others
     * run a facet request and read the stat, or null when there was no response.
     */
    public Object calcTableAttr(STQuery query, CalcAttr calcAttr) {
        if (calcAttr.getCol() < 0 || calcAttr.getCol() >= query.prefixes.size())
            return null;
        if (calcAttr.isTotalFun()) {
            return query.build().withFields(query.solrPagedFields()).total(this);
        } else {
            SolrDataResult results = query.build().facetResponse(this, request -> applyFacetsToSearch(request, calcAttr, query.prefixes));
            return results.hasResponse() ? results.facetStatValue(calcAttr) : null;
        }
    }

    /**
     * The paged query fills the rows first and its total feeds any total functions. The same
     * builder is then reused for one facet request that carries all calculated attributes; the
     * lambda reports whether at least one facet was added.
     */
    public RowResults searchTablePage(STQuery query) {
        List<RowResult> res = new ArrayList<>();
        SolrQueryBuilder solrQuery = query.buildST();
        int countRes = solrQuery.run(this).fillRows(res);
        Map<Integer, Object> virtResultTotals = new HashMap<>();
        if (DMUtils.isNotEmpty(query.calcedAttrs)) {
            SolrDataResult results = solrQuery.facetResponse(this, request -> {
                AtomicBoolean ab = new AtomicBoolean(false);
                query.calcedAttrs.forEach(ca -> {
                    if (applyFacetsToSearch(request, ca, query.prefixes))
                        ab.set(true);
                });
                return ab.get();
            });
            // Column count is what isFooterFun/isCardFun test against to tell footer from card
            // functions.
            int space = query.prefixes.size();
            query.calcedAttrs.forEach(ca -> {
                if (ca.isTotalFun()) {
                    virtResultTotals.put(ca.attr, countRes);
                } else if (results.hasResponse() && (ca.isFooterFun(space) || ca.isCardFun(space))) {
                    // With conditions the stat sits inside a query facet, without them it is a
                    // plain stat facet, so -1 or ca.fun() tells facetStatValue where to read it.
                    Object val = results.facetStatValue("fn" + ca.attr, DMUtils.isEmpty(ca.conds) ? -1 : ca.fun());
                    virtResultTotals.put(ca.attr, ca.formatVal(val, query.prefixes));
                }
            });
        }
        return RowResults.paged(countRes, res, virtResultTotals);
    }

    public List<Report> groupTreeVals(STQuery query) {
        return query.build().pivots(this, query.groupPrefixes());
    }

    /**
     * Builds one row per distinct value of the stat field, including a row for documents lacking
     * it. Each other numeric/date/flag or textual column becomes a sub-facet named col<i>.
     */
    public RowResults statTable(STQuery query) {
        String statPrefix = query.statPrefix();
        if (DMUtils.isEmpty(statPrefix))
            return RowResults.of(null);
        List<RowResult> lstObj = new ArrayList<>();
        List<Attr> attrCols = query.attrCols();
        // Id -2 and the grouping attribute itself are never aggregated.
        List<Attr> statCols = StreamDM.streamDM(attrCols).filterList(a -> a.id != -2 && a.id != query.statattr &&
                (AttrTypes.isNumericDateFlag(a.atp) || AttrTypes.isTextual(a.atp)));
        // At most 5000 groups, ordered by value ascending, plus a missing bucket for documents
        // without the field.
        TermsFacetMap groupFacet = new TermsFacetMap(statPrefix).setLimit(5000).includeMissingBucket(true).setSort("index asc");
        StreamDM.intRange(0, statCols.size(), i -> {
            Attr a = statCols.get(i);
            if (AttrTypes.isTextual(a.atp)) {
                // Textual columns count documents matching the condition in strParam.
                groupFacet.withSubFacet("col" + i, new QueryFacetMap(buildFacetStatCond(KEYS.SOLR_KEY(a), a.strParam)));
            } else {
                int fun = a.intParam2;
                // intParam2 picks the function from the list below: 0 sum, 2 avg, 3 max, 4 min.
                // For 1 (count) no sub-facet is added because arrayStatValue reads the bucket's
                // own count; any other value adds nothing.
                if (fun == 0 || (fun >= 2 && fun <= 4)) {
                    String statFacet = List.of("sum", "count", "avg", "max", "min").get(fun) + DMUtils.wrapRnd(KEYS.SOLR_KEY(a));
                    groupFacet.withStatSubFacet("col" + i, statFacet);
                }
            }
        });
        SolrDataResult results = query.build().facetResponse(this, request -> {
            request.withFacet("group", groupFacet);
            return true;
        });
        if (!results.hasResponse())
            return RowResults.of(null);
        SimpleOrderedMap<?> missing = results.missingGroupFacet();
        // The missing-value row is kept only when it holds some statistic, while real buckets are
        // always kept.
        if (missing != null) {
            RowResult array = arrayStatValue(missing, null, statCols, attrCols);
            if (array.notStatEmpty())
                lstObj.add(array);
        }
        StreamDM.streamDM(results.facetGroupBuckets()).forEach(bucket -> { // признак группировки был заполнен
            RowResult array = arrayStatValue(null, bucket, statCols, attrCols);
            lstObj.add(array);
        });
        Map<Integer, Object> mpCalc = new HashMap<>();
        // Calculated attributes are computed afterwards from the finished rows.
        StreamDM.streamDM(query.calcedAttrs).forEach(ca -> ca.calcStat(mpCalc, attrCols, lstObj));
        return RowResults.statTable(lstObj, query.statattr, mpCalc);
    }

    public List<Long> report(ReportQuery query) {
        return new SolrQueryBuilder(query).docs(this);
    }

    /**
     * one limits to a single row; otherwise cnt, or 1,000,000 when cnt is not positive. The hit
     * total is written back into the query object as a side effect.
     */
    public List<Long> findNodes(SearchQuery query, List<String> nodes, boolean one) {
        SolrDataResult results = new SolrQueryBuilder(query, nodes)
                .withRows(one ? 1 : (query.cnt > 0 ? query.cnt : 1000000)).withStart(query.start).run(this);
        query.totalFound = results.total();
        if (query.sortByTree)
            return results.sortByTree(query.sortDesc);
        return results.docs();
    }

    /**
     * Every hit becomes a result row; unless attrsMode is set, each returned field whose value
     * contains the search term is attached to that row.
     */
    public AllResults searchPage(SearchQuery query) {
        SolrDataResult results = new SolrQueryBuilder(query).run(this);
        AllResults qResult = new AllResults(results.total());
        results.scan(row -> {
            AllResults.Row rRow = qResult.add(row.node());
            if (!query.attrsMode)
                StreamDM.streamDM(row.fields()).forEach(field -> {
                    String fieldValue = row.asString(field);
                    FieldSolr.of(field, fieldValue).checkContainsValue(query.term, ida -> rRow.addField(ida, fieldValue));
                });
        });
        return qResult;
    }

    /**
     * Stores a table attribute as one Solr field per column, named by TBL_SOLR_BUILD(attr,
     * column). Each column keeps the distinct trimmed non-empty cell values, joined with spaces.
     * Rows of unequal length grow the column list to the widest row, e.g. [["a","b"],["a","", "
     * c"]] gives columns {a}, {b}, {c}. HashSet order means the joined order is not fixed.
     */
    public void setTableAttr(int attr, long node, List<List<String>> cells) {
        class Col {
            final String prefix;
            final Set<String> values = new HashSet<>();

            Col(String prefix) {
                this.prefix = prefix;
            }

            FieldSolr field() {
                return FieldSolr.of(prefix, StreamDM.streamDM(values).join(" "));
            }
        }
        List<Col> columns = new ArrayList<>();
        cells.forEach(row -> {
            for (int j = 0; j < row.size(); j++) {
                if (columns.size() <= j)
                    columns.add(new Col(KEYS.TBL_SOLR_BUILD(attr, j)));
                String sn = DMUtils.assertNull(row.get(j)).trim();
                if (DMUtils.isNotEmpty(sn))
                    columns.get(j).values.add(sn);
            }
        });
        setAttrs(StreamDM.streamDM(columns).mapList(Col::field), node);
    }

    public void setAttrs(List<FieldSolr> attrs, Object node) {
        saveDoc(buildSolrInputDoc(attrs, node));
    }

    private SolrInputDocument buildSolrInputDoc(String field, Object val, Object node) {
        return buildSolrInputDoc(FieldSolr.asList(field, val), node);
    }

    private SolrInputDocument buildSolrInputDoc(List<FieldSolr> attrs, Object node) {
        SolrInputDocument doc = solrInputDoc(node);
        StreamDM.streamDM(attrs).forEach(field -> field.addToDoc(doc, con));
        return doc;
    }

    /**
     * Every written document starts from its id and a fresh DATE_LAST from DMUtils.timeWinNow().
     */
    private SolrInputDocument solrInputDoc(Object node) {
        SolrInputDocument doc = new SolrInputDocument(
                "id", DMUtils.assertNull(node)
        );
        addField(doc, "DATE_LAST", DMUtils.timeWinNow(), true);
        return doc;
    }

    public void setAttrNodes(String attr, List<Long> nodes, Object val) {
        List<FieldSolr> attrs = FieldSolr.asList(attr, val);
        // The same field list is reused for every node's document.
        saveDocs(StreamDM.streamDM(nodes).mapList(sn -> buildSolrInputDoc(attrs, sn)));
    }

    public void setAttr(String attr, Object node, Object val) {
        setAttrs(FieldSolr.asList(attr, val), node);
    }

    public void addNode(long node, String label, Map<String, Object> card, Set<Long> parents) {
        saveDoc(initDoc(node, card, parents, label));
    }

    /**
     * Moving under parent 1 sets N_MODE to "100", which the type and label queries exclude; any
     * other parent passes null. The node's old ancestors are read before its document is
     * overwritten. Then every descendant gets those old ancestors removed from PARENTS and the new
     * ones appended; e.g. old set {1,2}, child PARENTS [1,2,5], new parents [1,9] gives [5,1,9].
     * Descendants also take the new N_MODE and GROUPS; their ids are returned.
     */
    public List<String> moveNodes(String node, List<String> parents, List<String> groupRights, long newParent) {
        Object nMode = newParent == 1L ? "100" : null;
        Set<String> rootParentsSet = fetchParentsById(node); // get all parents
        saveDoc(solrInputDocArgc(node, "PARENTS", parents, "N_MODE", nMode, "GROUPS", groupRights, "PARENT_M", DMUtils.assertNull(newParent)));
        SolrDataResult childDocs = new SolrQueryBuilder("PARENTS:" + node).withFields("id", "PARENTS").run(this);
        List<String> res = new ArrayList<>();
        saveDocs(childDocs.list(row -> {
            List<String> oldParents = row.array("PARENTS");
            oldParents.removeIf(rootParentsSet::contains);
            oldParents.addAll(parents);
            res.add(row.sid());
            return solrInputDocArgc(row.sid(), "PARENTS", oldParents, "N_MODE", nMode, "GROUPS", groupRights);
        }));
        return res;
    }

    /**
     * Arguments are name/value pairs; integer division drops an odd trailing name.
     */
    private SolrInputDocument solrInputDocArgc(String id, Object... argc) {
        SolrInputDocument sdoc = solrInputDoc(id);
        StreamDM.intRange(0, argc.length / 2).forEach(i -> {
            String name = DMUtils.assertNull(argc[2 * i]);
            Object value = argc[2 * i + 1];
            FieldSolr.of(sdoc, name, value).addToDoc(con);
        });
        return sdoc;
    }

    /**
     * After deleting, returns for each referring document the link attribute ids (R fields) that
     * pointed at a deleted node.
     */
    public Map<String, List<String>> delNodes(List<String> nodes) {
        delNodesCore(nodes);
        Map<String, List<String>> links = new HashMap<>();
        removeLinks(nodes, links);
        return links;
    }

    public void removeLinks(List<String> nodes, Map<String, List<String>> links) {
        // processBy500 receives the recursive call for sub-lists; the direct query below runs only
        // when it returns true.
        if (processBy500(nodes, sub -> { // process in chunks of 500 nodes
            removeLinks(sub, links);
        })) {
            String sNodes = StreamDM.streamDM(nodes).join(" ");
            new SolrQueryBuilder("refAll: (" + sNodes + ")").withFields("R*", "id").run(this).scan(doc -> {
                // Every referring document gets an entry, even if no attribute qualifies.
                links.computeIfAbsent(doc.sid(), k -> new ArrayList<>());
                StreamDM.streamDM(doc.fields()).withAll(k -> k.startsWith("R"), k -> {
                    List<String> lst = doc.array(k);
                    // Only R fields holding exactly one value are checked; multi-valued ones are
                    // skipped. A match records the field name without its leading "R".
                    String valId = DMUtils.isNotEmpty(lst) && lst.size() == 1 ? lst.get(0) : "";
                    if (DMUtils.isNotEmpty(valId) && StreamDM.streamDM(nodes).anyMatch(sn -> sn.equals(valId)))
                        links.get(doc.sid()).add(k.substring(1));
                });
            });
        }
    }

    /**
     * Card values that pass IS_ATTR_KEY are copied, then the old node's R* link and TB* table
     * fields are added; if the old document is not found only the card values are written.
     */
    public void copyAttrs(long oldNode, long node, Map<String, Object> attrVals) {
        List<FieldSolr> fields = StreamMap.streamMap(attrVals).filterKey(KEYS::IS_ATTR_KEY).mapList(FieldSolr::of);
        Map<String, Object> source = docId(oldNode, "R*", "TB*");
        if (source != null)
            source.forEach((k, v) -> fields.add(FieldSolr.of(k, v)));
        setAttrs(fields, node);
    }

    /**
     * Nothing is written when the source document is missing; absent columns are copied as "".
     */
    public void copyTable(int attr, int colsCount, long source, long dest) {
        Map<String, Object> sourceDoc = docId(source, "TB*");
        if (sourceDoc == null)
            return;
        List<FieldSolr> fields = StreamDM.intRange(0, colsCount).mapList(i -> {
            String code = KEYS.TBL_SOLR_BUILD(attr, i);
            return FieldSolr.of(code, sourceDoc.getOrDefault(code, ""));
        });
        setAttrs(fields, dest);
    }

    /**
     * Touches every document listing the node in PARENTS. Deleting drops the group id, and adding
     * skips it when already present, so it never appears twice. The updated ids are returned.
     */
    public List<String> setNodeRights(long node, long group, boolean delRight) {
        List<String> resList = new ArrayList<>();
        String sGroup = DMUtils.assertNull(group);
        SolrDataResult results = new SolrQueryBuilder("PARENTS:" + node).withFields("id", "GROUPS").run(this);
        saveDocs(results.list(row -> {
            resList.add(row.sid());
            List<String> lstGroups = row.array("GROUPS");
            if (delRight)
                lstGroups.remove(sGroup);
            else if (!lstGroups.contains(sGroup))
                lstGroups.add(sGroup);
            return buildSolrInputDoc("GROUPS", lstGroups, row.sid());
        }));
        return resList;
    }

    public List<Long> delAttr(String prefix, int type) {
        // Type -1 means any type; the matching documents then get the field set to null.
        String query = prefix + ":[* TO *]" + (type != -1 ? " AND Type:" + type : "");
        List<Long> res = new SolrQueryBuilder(query).docs(this);
        if (DMUtils.isNotEmpty(res))
            setAttrNodes(prefix, res, null);
        return res;
    }

    public void reindexNodes(List<Map.Entry<Long, Map<String, Object>>> nodes, Function<Long, Set<Long>> parentFunction) {
        saveDocs(StreamDM.streamDM(nodes).mapList(elem -> initDoc(elem, parentFunction)));
    }

    /**
     * ORDER becomes each node's position in the list, starting at 0.
     */
    public void setOrder(List<Long> nodes) {
        List<SolrInputDocument> docs = StreamDM.intRange(0, nodes.size()).mapList(i ->
                buildSolrInputDoc("ORDER", (long) i.intValue(), nodes.get(i)));
        saveDocs(docs);
    }

    /**
     * Clears ORDER on direct children only and returns their ids.
     */
    public List<Long> clearOrder(long node) {
        List<Long> nodes = children(node);
        if (DMUtils.isNotEmpty(nodes)) {
            List<SolrInputDocument> docs = StreamDM.streamDM(nodes).mapList(sn -> buildSolrInputDoc("ORDER", null, sn));
            saveDocs(docs);
        }
        return nodes;
    }

    /**
     * Returns the children that pass the group filter, in their original order.
     */
    public List<Long> checkRights(List<Long> children, Set<String> groups) {
        Set<Long> ids = new HashSet<>();
        checkRights(children, groups, ids);
        return StreamDM.streamDM(children).filterList(ids::contains);
    }

    private void checkRights(List<?> children, Set<String> groups, Set<Long> docs) {
        // Ids are handled in slices of 800 through processListParts; the query runs only when it
        // returns true.
        if (AttrParser.processListParts(children, 800, subList -> checkRights(subList, groups, docs))) {
            StringJoiner sj = new StringJoiner(" OR ");
            children.forEach(sn -> sj.add("id:" + sn));
            SolrQueryBuilder.buildGroups(groups, sj);
            docs.addAll(new SolrQueryBuilder(sj.toString()).docs(this));
        }
    }

    public List<Object[]> childAttrsNodes(long node, int pAttr) {
        List<Object[]> updatedNodes = new ArrayList<>();
        new SolrQueryBuilder("R" + pAttr + ":" + node).withFields("id", "Type").run(this)
                .scan(doc -> updatedNodes.add(new Object[]{doc.asLong("id"), doc.asInt("Type")}));
        return updatedNodes;
    }

    /**
     * Each cached entry is read as [result id, node type, link attribute]. For each document
     * referring to the nodes whose Type equals entry[1] and whose R<entry[2]> field contains the
     * document's own id, entry[0] is added to that id's set.
     */
    public void collectChildAttrNodes(List<String> nodes, Map<Long, Set<Integer>> mpAttrs) {
        List<Integer[]> childAttrs = con.cache().collectChildAttrs(con);
        String sNodes = StreamDM.streamDM(nodes).join(" ");
        new SolrQueryBuilder("refAll: (" + sNodes + ")").withFields("R*", "id", "Type").run(this).scan(doc -> {
            String sid = doc.sid();
            int tp = doc.asInt("Type");
            childAttrs.forEach(ids -> {
                String fld = "R" + ids[2];
                if (tp == ids[1] && doc.fields().contains(fld)) {
                    List<String> lst = doc.array(fld);
                    if (lst.contains(sid)) {
                        long idn = DMUtils.parseLong(sid);
                        mpAttrs.computeIfAbsent(idn, key -> new HashSet<>());
                        mpAttrs.get(idn).add(ids[0]);
                    }
                }
            });
        });
    }

    /**
     * The label comes from card key "SL" and the ancestors from parentFunction.
     */
    private SolrInputDocument initDoc(Map.Entry<Long, Map<String, Object>> elem, Function<Long, Set<Long>> parentFunction) {
        long node = elem.getKey();
        Map<String, Object> card = elem.getValue();
        String label = DMUtils.assertNull(card.get("SL"));
        return initDoc(node, card, parentFunction.apply(node), label);
    }

    /**
     * Core fields come from card keys ST (Type) and SP (PARENT_M). A negative SN leaves ORDER
     * unset; SD, SC and SU must parse as long or Long.parseLong throws. Afterwards every non-null
     * card entry, including these keys, goes through FieldSolr.
     */
    private SolrInputDocument initDoc(long node, Map<String, Object> card, Set<Long> parents, String label) {
        SolrInputDocument doc = new SolrInputDocument(
                "id", DMUtils.assertNull(node),
                "Type", DMUtils.assertNull(card.get("ST")),
                "PARENT_M", DMUtils.assertNull(card.get("SP")),
                "Label", label
        );
        parents.forEach(iParent -> doc.addField("PARENTS", DMUtils.assertNull(iParent)));
        checkAndAcceptValue(card, "SN", val -> {
            long lval = Long.parseLong(val);
            if (lval >= 0)
                doc.addField("ORDER", lval);
        });
        checkAndAcceptValue(card, "SM", val -> doc.addField("N_MODE", val));
        checkAndAcceptValue(card, "SD", val -> doc.addField("DATE_LAST", Long.parseLong(val)));
        checkAndAcceptValue(card, "SC", val -> doc.addField("DATE_CREATE", Long.parseLong(val)));
        checkAndAcceptValue(card, "SU", val -> doc.addField("SU", Long.parseLong(val)));
        StreamMap.streamMap(card)
                .filterVal(Objects::nonNull)
                .forEach((key, val) -> FieldSolr.of(doc, key, val).addToNewDoc(con));
        return doc;
    }

    /**
     * Runs the consumer only when the key is present, even if its value is null.
     */
    private void checkAndAcceptValue(Map<?, ?> dct, Object key, Consumer<String> getValue) {
        if (dct.containsKey(key))
            getValue.accept(DMUtils.assertNull(dct.get(key)));
    }

    /**
     * Adds the facet a calculated attribute needs and returns whether the request now carries one.
     * Footer functions address column -ca.attr and only fields keyed AI, AF, AW or AD get a stat;
     * note the function order here (sum, min, max, count, avg) differs from statTable's, e.g. fun
     * 2 is max.
     */
    private boolean applyFacetsToSearch(JsonQueryRequest request, CalcAttr ca, List<String> prefixes) {
        if (ca.isTotalFun()) {
            return false;
        } else if (ca.isFooterFun(prefixes.size())) {
            String statPref = KEYS.SOLR_KEY(prefixes.get(-ca.attr));
            if (statPref.startsWith("AI") || statPref.startsWith("AF") || statPref.startsWith("AW") || statPref.startsWith("AD")) {
                String statFun = List.of("sum", "min", "max", "count", "avg").get(ca.fun);
                request.withStatFacet("fn" + ca.attr, statFun + DMUtils.wrapRnd(statPref));
                return true;
            }
        } else if (ca.isCardFun(prefixes.size())) {
            String facetFun = ca.facetFun(prefixes);
            String facetName = "fn" + ca.attr;
            // Conditions pointing outside the column range are dropped; the first one's isAnd
            // decides AND or OR for all of them.
            List<Cond> conds = StreamDM.streamDM(ca.conds).filterList(ci -> ci.type >= 0 && prefixes.size() > ci.type);
            if (DMUtils.isNotEmpty(conds)) {
                String delim = conds.get(0).isAnd ? " AND " : " OR ";
                List<String> queries = StreamDM.streamDM(conds).mapList(ci -> ci.solrQuery(prefixes));
                String facetCond = StreamDM.streamDM(queries).filter(DMUtils::isNotEmpty).join(delim);
                // If every condition gives an empty query the facet counts all documents; the stat
                // sub-facet is named "stat".
                QueryFacetMap queryFacetMap = new QueryFacetMap(DMUtils.isEmpty(facetCond) ? "*:*" : facetCond);
                if (DMUtils.isNotEmpty(facetFun))
                    queryFacetMap.withStatSubFacet("stat", facetFun);
                request.withFacet(facetName, queryFacetMap);
            } else {
                if (DMUtils.isNotEmpty(facetFun))
                    request.withStatFacet(facetName, facetFun);
            }
            // Card functions report true even when no facet was added.
            return true;
        }
        return false;
    }

    /**
     * Exactly one of missing and bucket is non-null; the first cell is the group value, or "" for
     * the missing bucket. Each value is stored at its attribute's position in attrCols.
     */
    private RowResult arrayStatValue(SimpleOrderedMap<?> missing, BucketJsonFacet bucket, List<Attr> statCols, List<Attr> attrCols) {
        RowResult array = new RowResult(null);
        array.add(0, missing != null ? "" : bucket.getVal());
        StreamDM.intRange(0, statCols.size(), i -> {
            String field = "col" + i;
            Attr a = statCols.get(i);
            Object valStat;
            if (AttrTypes.isTextual(a.atp)) { //-- по факту условие
                if (missing != null) {
                    SimpleOrderedMap<?> som = missing.get(field) == null ? missing : (SimpleOrderedMap<?>) missing.get(field); // в missing два уровня, фасет и статистика
                    valStat = som.get("count");
                } else
                    valStat = bucket.getQueryFacet(field).getCount();
            } else { //-- по факту статистика
                if (missing != null)
                    valStat = missing.get(a.intParam2 == 1 ? "count" : field);
                else
                    valStat = a.intParam2 == 1 ? bucket.getCount() : bucket.getStatValue(field);
            }
            array.addStat(attrCols.indexOf(a), valStat, a.atp);
        });
        return array;
    }

    /**
     * Turns a filter string into a Solr clause: "0" means the field exists, "null" or "~" means it
     * is absent, "abc" matches a quoted value and "~abc" negates it.
     */
    private String buildFacetStatCond(String prefix, String filter) {
        if ("0".equals(filter))
            return prefix + ":[* TO *]";
        if ("null".equalsIgnoreCase(filter) || "~".equals(filter))
            return "-" + prefix + ":[* TO *]";
        if (!filter.contains(";")) {
            boolean isNeg = filter.startsWith("~");
            filter = SolrCond.sanitizeAndQuoteSolrQuery(filter.substring(isNeg ? 1 : 0));
            return (isNeg ? "-" : "") + prefix + ":" + filter;
        }
        // With ";" a single "~" anywhere negates all parts and ANDs them, e.g. "a;~b" gives -p:a
        // AND -p:b, and an empty part there requires the field to exist. Without "~" the parts are
        // ORed, e.g. "a;null" gives p:a OR a clause for the field being absent.
        String[] ssplit = filter.split("[;]");
        if (StreamDM.streamDM(ssplit).anyMatch(s -> s.startsWith("~"))) {// exclude all
            return StreamDM.streamDM(ssplit).map(s -> {
                String sv = s.startsWith("~") ? s.substring(1) : s;
                if (sv.isEmpty())
                    return prefix + ":[* TO *]";
                return "-" + prefix + ":" + SolrCond.sanitizeAndQuoteSolrQuery(sv);
            }).join(" AND ");
        } else {
            return StreamDM.streamDM(ssplit).map(s -> {
                if ("null".equalsIgnoreCase(s))
                    return "-" + prefix + ":[* TO *]";
                return prefix + ":" + SolrCond.sanitizeAndQuoteSolrQuery(s);
            }).join(" OR ");
        }
    }
}
