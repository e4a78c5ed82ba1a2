/*
 * Rebuilds the Solr search index as a logged admin action with event code 615. Full mode clears
 * the morph cache, deletes every document, reindexes through iadmin and commits. Lazy mode first
 * removes indexed ids that checkNodes reports, then reindexes with per-step logging and no
 * explicit commit.
 */
package datamaster.db.solr;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

/** переиндексация поискового индекса SOLR */
public class SolrReindexer extends LogEvent.ActAdmin {
    /**
     * Taken at construction, so the logged durations include any time before run is called.
     */
    private final LocalDateTime dtStart = LocalDateTime.now();
    private final boolean lazy;
    private final SolrBase solrBase;

    public SolrReindexer(ConnectItem con, boolean lazy) {
        super(con);
        this.lazy = lazy;
        this.solrBase = con.solrAttr();
    }

    @Override protected int logEvent() {
        return 615;
    }

    @Override
    protected boolean run() {
        if (lazy) {
            con.log("Lazy indexing started", null);
            clearDBSearchIndex(con, dtStart);
            con.iadmin().indexSearch(val -> con.log("Lazy indexing process step", null, DMUtils.assertNull(val)));
            long minutes = ChronoUnit.MILLIS.between(dtStart, LocalDateTime.now());
            con.log("Lazy indexing finished", null, minutes);
        } else {
            // обычная полная переиндексация
            con.cache().clearMorph();
            // очищаем индекс
            solrBase.deleteByQuery("*:*");
            con.iadmin().indexSearch(null);
            solrBase.commitIndex();
            long minutes = ChronoUnit.MILLIS.between(dtStart, LocalDateTime.now());
            con.log("ExtAdmin.indexSearch", null, minutes);
        }
        return true;
    }

    /** ленивая проверка по DATE_CREATE из Solr, что уже нет в БД из списка -> удаляем, по 500 */
    private void clearDBSearchIndex(ConnectItem con, LocalDateTime dtStart) {
        // -1 means the index is empty, which ends the pruning early.
        long maxSolrCreateTime = -1;
        // Sorting descending and keeping one row gives the newest DATE_CREATE in the index.
        SolrQuery solrQuery = new SolrQuery("*:*").setFields("DATE_CREATE")
                .setSort("DATE_CREATE", SolrQuery.ORDER.desc).setRows(1);
        SolrDataResult results = solrBase.query(solrQuery);
        int total = results.total();
        if (total > 0) {
            maxSolrCreateTime = results.firstDoc().asTime("DATE_CREATE");
        }
        con.log("Lazy indexing maxSolrCreateTime", null, maxSolrCreateTime, total);
        if (maxSolrCreateTime == -1) return;
        long start = 0;
        // Pages are bounded by the total from the first query; e.g. a total of 1200 gives starts
        // of 0, 500 and 1000.
        while (start < total) {
            solrQuery = new SolrQuery("DATE_CREATE:[* TO " + maxSolrCreateTime + ']')
                    .setFields("id").setSort("DATE_CREATE", SolrQuery.ORDER.asc)
                    .setStart( (int) start).setRows(500);
            start += 500;
            // checkNodes returns the ids from this page that are to be removed from the index.
            List<String> toDel = con.inode().checkNodes( solrBase.query(solrQuery).docsStr());
            if (DMUtils.isNotEmpty(toDel)) {
                con.log("Lazy indexing clearDBSearchIndex deleted", null, toDel);
                solrBase.delNodesCore(toDel);
            }
        }
        long minutes = ChronoUnit.MILLIS.between(dtStart, LocalDateTime.now());
        con.log("Lazy indexing clearDBSearchIndex finished", null, minutes);
    }
}
