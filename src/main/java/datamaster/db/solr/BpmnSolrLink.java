/*
 * Reads and clears serialized process runs in the "bpmn" Solr core, where each document keeps its
 * run as bytes in the "process" field. Both paging methods build one query string with buildQuery
 * and restore each hit into a RunProcess.
 */
package datamaster.db.solr;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.ProcessQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.solr.client.solrj.util.ClientUtils;

public class BpmnSolrLink extends SolrBase {

    public BpmnSolrLink(String solrServer, String solrClientId) {
        super(solrServer, solrClientId, "bpmn");
    }

    /**
     * Fills the caller's query in place: resCount gets the total hit count and data gets clipped
     * runs. Documents whose bytes do not restore are skipped, so data can be shorter than the page
     * while resCount still counts them.
     */
    public void page(ProcessQuery query) {
        SolrDataResult results = new SolrQueryBuilder(buildQuery(query.user, query.filter))
                .withRows(query.cnt)
                .withStart(query.start)
                .withSort(query.sortClause())
                .run(this);

        query.resCount = results.total();
        query.data = new ArrayList<>();
        results.scan(row -> {
            RunProcess rp = RunProcess.restore(row.bytes("process"));
            if (rp != null)
                query.data.add(rp.clip());
        });
    }

    /**
     * Export paging with no user clause and no sort: page nPage starts at hit 100*nPage, so page 2
     * covers hits 200 to 299.
     */
    public List<RunProcess> pageToFile(int nPage, List<LogFilter> filter) {
        return new SolrQueryBuilder(buildQuery(-1, filter))
                .withRows(100)
                .withStart(100 * nPage)
                .run(this)
                .list(row -> RunProcess.restore(row.bytes("process")));
    }

    public byte[] process(String guid) {
        SolrDataResult results = new SolrQueryBuilder("id:" + ClientUtils.escapeQueryChars(guid)).run(this);
        return (results.total() == 0) ? null : results.firstDoc().bytes("process");
    }

    public boolean erase() {
        return deleteByQuery("*:*");
    }

    /**
     * User -1 adds no user clause. Clauses are joined with AND, so user 7 plus one filter giving
     * "x" yields "user:7 AND x". With no clause at all the query matches every document.
     */
    private String buildQuery(long user, List<LogFilter> filter) {
        StringJoiner sjAll = new StringJoiner(" AND ");

        if (user != -1)
            sjAll.add("user:" + user);

        StreamDM.streamDM(filter).withAll(fi -> (fi.col >= 0 && fi.col <= 3), fi -> {
            String sq = fi.bpmnSolrQuery();
            if (DMUtils.isNotEmpty(sq))
                sjAll.add(sq);
        });

        return (sjAll.length() == 0) ? "*:*" : sjAll.toString();
    }
}
