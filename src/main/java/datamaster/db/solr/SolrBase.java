/*
 * Gives each subclass one Solr collection, reached through an HTTP/2 client that is shared by
 * every instance pointing at the same server URL. Writes and deletes ask Solr to commit within 1
 * ms; their failures are logged and swallowed, and only deleteByQuery reports failure as a
 * boolean. Queries that fail are retried once as POST, and a second failure gives null or an empty
 * result. The protected helpers cover lookups by id, deletes in parts of 500 and atomic field
 * updates.
 */
package datamaster.db.solr;

import datamaster.db.structs.AttrParser;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.client.solrj.request.json.JsonQueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

public class SolrBase {
    protected final String collection;
    protected SolrClient client;

    public static final int MAX_INT = 1_000_000;
    private final String solrServer;

    public SolrBase(String solrServer, String solrClientId, String suffix) {
        // The collection name is client id, underscore, suffix; for example, "abc" and "log" give
        // "abc_log".
        this.collection = solrClientId + "_" + suffix;
        this.solrServer = solrServer;
        this.client = client(solrServer);
    }

    /**
     * Static and concurrent, so one client per server URL serves all instances and threads; within
     * this class only closeAll closes clients.
     */
    private static final Map<String, SolrClient> clientsMap = new ConcurrentHashMap<>();

    /** Clients replaced in clientsMap but possibly still held by instances; closeAll closes them. */
    private static final Set<SolrClient> replacedClients = ConcurrentHashMap.newKeySet();

    private SolrClient client(String url) {
        // computeIfAbsent builds the client at most once per URL, and get then returns whatever is
        // mapped at that moment.
        clientsMap.computeIfAbsent(url, k -> new Http2SolrClient.Builder(url).build());
        return clientsMap.get(url);
    }

    public static void closeAll() {
        // Each close failure is logged, so one failing client does not stop the rest. The map is
        // then emptied, so later constructors build new clients.
        clientsMap.forEach((k, v) -> {
            try {
                v.close();
            } catch (Exception ex) {
                DMUtils.toLog("SolrBase.closeAll", ex);
            }
        });
        clientsMap.clear();
        replacedClients.forEach(v -> {
            try {
                v.close();
            } catch (Exception ex) {
                DMUtils.toLog("SolrBase.closeAll", ex);
            }
        });
        replacedClients.clear();
    }

    private void commit() throws Exception {
        // waitFlush false and waitSearcher true: the call returns once a new searcher sees the
        // changes.
        client.commit(collection, false, true);
    }

    public void saveDoc(SolrInputDocument doc) {
        try {
            client.add(collection, doc, 1);
        }
        catch (Exception ex) {
            DMUtils.toLog("SolrBase.addDoc", ex);
            // On this timeout message, the shared client for the server is replaced by a new one.
            // client() then finds the new entry, and any instance that reads the map later uses it
            // as well.
            if (ex.toString().contains("Total timeout 600000 ms elapsed")) {
                SolrClient old = clientsMap.put(solrServer, new Http2SolrClient.Builder(solrServer).build());
                if (old != null) {
                    replacedClients.add(old);
                }
                client = client(solrServer);
            }
        }
    }

    public void saveDocs(List<SolrInputDocument> docs) {
        try {
            // An empty list sends no request.
            if (DMUtils.isNotEmpty(docs)) {
                client.add(collection, docs, 1);
            }
        }
        catch (Exception ex) {
            DMUtils.toLog("SolrBase.addDocs", ex);
        }
    }

    protected boolean deleteByQuery(String query) {
        try {
            this.client.deleteByQuery(collection, query, 1);
            return true;
        }
        catch (Exception ex) {
            DMUtils.toLog("SolrBase.deleteByQuery", ex);
            return false;
        }
    }

    protected void deleteId(String id) {
        try {
            client.deleteById(collection, id, 1);
        }
        catch (Exception ex) {
            DMUtils.toLog("SolrBase.deleteId", ex);
        }
    }

    protected void deleteIds(List<String> ids) {
        try {
            client.deleteById(collection, ids, 1);
        }
        catch (Exception ex) {
            DMUtils.toLog("SolrBase.deleteId", ex);
        }
    }

    protected void commitIndex() {
        try {
            commit();
        } catch (Exception ex) {
            DMUtils.toLog("SolrBase.addDocs", ex);
        }
    }

    /**
     * On any failure, the same query is retried as POST; null comes back if that fails too, so
     * callers must check for it.
     */
    protected QueryResponse queryResponse(SolrQuery solrQuery) {
        try {
            return client.query(collection, solrQuery);
        } catch (Exception ex) {
            DMUtils.toLog("SolrBase.queryResponse", ex, solrQuery.getQuery());
            try {
                return client.query(collection, solrQuery, SolrRequest.METHOD.POST);
            } catch (Exception e) {
                DMUtils.toLog("SolrBase.queryResponsePost", e, solrQuery.getQuery());
                return null;
            }
        }
    }

    protected QueryResponse queryResponse(JsonQueryRequest request) {
        try {
            return request.process(client, collection);
        } catch (Exception ex) {
            DMUtils.toLog("SolrBase.queryResponse", ex);
            return null;
        }
    }

    /**
     * Same GET-then-POST retry; a second failure gives a result over no documents, whose total is
     * 0.
     */
    protected SolrDataResult query(SolrQuery solrQuery) {
        try {
            return SolrDataResult.of(client.query(collection, solrQuery).getResults());
        } catch (Exception ex) {
            DMUtils.toLog("SolrBase.query", ex);
            try {
                return SolrDataResult.of(client.query(collection, solrQuery, SolrRequest.METHOD.POST).getResults());
            } catch (Exception e) {
                DMUtils.toLog("SolrBase.query Post", e);
                return SolrDataResult.of(null);
            }
        }
    }

    protected Map<String, Object> docId(Object id, String... fields) {
        try {
            // Only the named fields are fetched, and empty values are dropped. A missing id makes
            // getById return null, so reading its field names throws inside the try and null is
            // returned.
            SolrParams sp = new ModifiableSolrParams().add("fl", fields);
            SolrDocument sd = client.getById(collection, DMUtils.assertNull(id), sp);
            return StreamDM.streamDM(sd.getFieldNames())
                    .filter(fname -> ! DMUtils.emptyObject(sd.get(fname)))
                    .toMap(fname -> fname, sd::get);
        } catch (Exception ex) {
            DMUtils.toLog("SolrBase.docId", ex);
            return null;
        }
    }

    protected Set<String> fetchParentsById(String id) {
        try {
            SolrParams sp = new ModifiableSolrParams().add("fl", "PARENTS");
            SolrDocument sd = client.getById(collection, id, sp);
            // A missing document gives an empty set; PARENTS is read as a list of strings.
            return sd == null ? new HashSet<>() : StreamDM.streamDM((List<String>) sd.get("PARENTS")).toSet();
        } catch (Exception ex) {
            DMUtils.toLog("SolrBase.docIdForMove", ex);
            return new HashSet<>();
        }
    }

    protected void delNodesCore(List<String> nodes) {
        // Each 500-element part is passed back into this method; the list in hand is deleted by id
        // only when processListParts returns true.
        if (processBy500(nodes, this::delNodesCore)) {
            deleteIds(nodes);
        }
    }

    protected boolean processBy500(List<String> lst, Consumer<List<String>> doPart) {
        return AttrParser.processListParts(lst, 500, subList -> doPart.accept(subList));
    }

    protected void addField(SolrInputDocument doc,
                            String field, Object val, boolean partial) {
        if (partial) {
            // With partial set, the value is wrapped as {"set": val}, Solr's atomic update form
            // that replaces only this field of an existing document.
            Map<String, Object> fm = new HashMap<>(1);
            fm.put("set", val);
            doc.addField(field, fm);
        }
        else {
            doc.addField(field, val);
        }
    }

}
