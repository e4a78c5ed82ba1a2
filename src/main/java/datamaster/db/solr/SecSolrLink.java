/*
 * Stores log events in a Solr collection and reads them back as LogEvent lists, per-column value
 * lists, per-user reports and counts. Writes go through initDoc, which gives each event a fresh id
 * and the write time. Reads build a SolrQueryBuilder from a SecQuery and turn result rows back
 * into events with the event methods. report runs one JSON facet request grouped by USER_ID, then
 * a second plain query to find the date of the peak STAT_PARAM value it found. Two inner classes
 * wrap erase for one date so that it runs as a logged admin or configuration action.
 */
package datamaster.db.solr;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.SecQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.client.solrj.request.json.QueryFacetMap;
import org.apache.solr.client.solrj.request.json.TermsFacetMap;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.json.BucketJsonFacet;
import org.apache.solr.common.SolrInputDocument;

public class SecSolrLink extends SolrBase {
    public SecSolrLink(String solrServer, String solrClientId) {
        // Every instance works on the collection named by the client id plus "_log"; for example,
        // client id "abc" gives "abc_log".
        super(solrServer, solrClientId, "log");
    }

    public void write(LogEvent item, long dtime) {
        // Each call writes one new document. Because initDoc draws a random id, writing the same
        // event twice stores it twice.
        saveDoc(initDoc(item, dtime));
    }

    public void writeArray(List<LogEvent> events, long dtime) {
        // Batch form of write. All events share the same dtime, and saveDocs sends nothing when
        // the mapped list is empty.
        saveDocs(StreamDM.streamDM(events).mapList(mp -> initDoc(mp, dtime)));
    }

    public boolean erase(SecQuery query) {
        // Returns false only when the delete request throws. A query that matches nothing still
        // returns true.
        return deleteByQuery(query.build());
    }

    /**
     * iCol indexes SecQuery.LOGFIELDS, and the result holds the distinct values of that column
     * among the documents that match the query.
     */
    public List<String> filter(int iCol, SecQuery query) {
        String col = SecQuery.LOGFIELDS.get(iCol);
        SolrQueryBuilder queryBuilder = new SolrQueryBuilder(query.build());
        // The facet may run on a different field than the requested column; facetCol picks that
        // field.
        List<FacetField.Count> lst = queryBuilder.facetField(this, facetCol(col));

        // Buckets with a zero count are dropped, then facetValue maps each name, and the Set
        // merges names that map to the same string. For example, CATEGORY_ID facets EVENT_ID, so
        // ids 301 and 302 both become "3" and appear once.
        Set<String> resSet = StreamDM.streamDM(lst).filter(val -> val.getCount() > 0)
                .mapSet(val -> facetValue(col, val.getName()));
        return StreamDM.streamDM(resSet).toList();
    }

    private String facetCol(String col) {
        // EVENT_TIME is faceted through the STR_TIME date string that initDoc writes beside it, so
        // buckets group by day text rather than by raw time; CATEGORY_ID is faceted on EVENT_ID.
        if ("EVENT_TIME".equals(col)) {
            return "STR_TIME";
        } else if ("CATEGORY_ID".equals(col)) {
            return "EVENT_ID";
        } else {
            return col;
        }
    }

    private String facetValue(String col, String val) {
        // The category is the first character of the EVENT_ID term; charAt(0) throws on an empty
        // term.
        return "CATEGORY_ID".equals(col) ? Character.toString(val.charAt(0)) : val;
    }

    private List<BucketJsonFacet> subBuckets(BucketJsonFacet parent, String name) {
        return parent.getBucketBasedFacets(name).getBuckets();
    }

    private long facetEventCount(BucketJsonFacet facet, int eventId) {
        // Reads the count of the query facet registered in report under "event" plus the id.
        return facet.getQueryFacet("event" + eventId).getCount();
    }

    private Object facetStatValue(BucketJsonFacet facet, int eventId, String stat) {
        // The stat name is "stat" plus the given suffix, matching the names set on event101 and
        // event103 in report.
        return facet.getQueryFacet("event" + eventId).getStatValue("stat" + stat);
    }

    /**
     * Builds one row per user bucket, followed by one trailing row that holds the peak STAT_PARAM
     * and its date. Returns null when the facet request gets no response.
     */
    public List<List<String>> report(String sdate1, String sdate2, ConnectItem con) {
        long dt1 = SecQuery.timeLong(sdate1);
        long dt2 = SecQuery.timeLong(sdate2);
        String query = SecQuery.longQuery(dt1, dt2, 8);
        // The order of this list fixes the order of the per-event count columns in each row, and
        // those counts feed the sum column that follows them.
        List<Integer> eventIds = List.of(301, 302, 306, 201, 308, 310, 315);

        // With Integer.MAX_VALUE as the limit, every user and every host is returned instead of
        // Solr's default bucket count.
        TermsFacetMap userIdFacet = new TermsFacetMap("USER_ID").setLimit(Integer.MAX_VALUE);
        // login keeps only the top USER_LOGIN term. event101 gathers the largest STAT_PARAM and
        // the latest EVENT_TIME over the user's EVENT_ID 101 documents, and event103 sums
        // STAT_PARAM over EVENT_ID 103.
        userIdFacet.withSubFacet("login", new TermsFacetMap("USER_LOGIN").setLimit(1))
                .withSubFacet("host", new TermsFacetMap("HOST").setLimit(Integer.MAX_VALUE))
                .withSubFacet("event101",
                        new QueryFacetMap("EVENT_ID:101").withStatSubFacet("stat101", "max(STAT_PARAM)")
                                .withStatSubFacet("stat101" + "_2", "max(EVENT_TIME)"))
                .withSubFacet("event103", new QueryFacetMap("EVENT_ID:103").withStatSubFacet("stat103", "sum(STAT_PARAM)"));
        // These plain query facets give only a document count per listed event id.
        StreamDM.streamDM(eventIds).forEach(id -> userIdFacet.withSubFacet("event" + id, new QueryFacetMap("EVENT_ID:" + id)));

        SolrDataResult results = new SolrQueryBuilder(query).facetResponse(this, request -> {
            // The facet is attached as "group", the name that facetGroupBuckets reads back.
            request.withFacet("group", userIdFacet);
            return true;
        });
        if (! results.hasResponse()) {
            return null;
        }

        List<List<String>> res = new ArrayList<>();
        // The lambda below cannot assign a local variable, so this holder keeps the highest
        // per-user max STAT_PARAM seen so far.
        AtomicLong maxUsers = new AtomicLong(0);
        StreamDM.streamDM(results.facetGroupBuckets())
                .withAll(val -> DMUtils.isNotEmpty(subBuckets(val, "login")),
                        val -> {
                            // Bucket values are USER_ID terms, parsed to a number to look up the
                            // current login and creation data through con.
                            long user = DMUtils.parseLong(DMUtils.assertNull(val.getVal()));
                            String login = con.iadmin().login(user);
                            String solrLogin = DMUtils.assertNull(subBuckets(val, "login").get(0).getVal());
                            List<String> row = new ArrayList<>();
                            // When the admin lookup gives no login, the login stored in Solr is
                            // shown with a " (deleted)" suffix.
                            if (DMUtils.isNotEmpty(login)) {
                                row.add(login);
                            }
                            else {
                                row.add(solrLogin + " (deleted)");
                            }
                            row.add(con.iadmin().userCreated(user));
                            // Hosts column: every HOST term of the user, joined with ", ".
                            row.add(StreamDM.streamDM(subBuckets(val, "host"))
                                    .map(BucketJsonFacet::getVal).map(DMUtils::assertNull).join(", "));
                            row.add(DMUtils.assertNull(facetEventCount(val, 101)));
                            row.add(DMUtils.assertNull(facetEventCount(val, 103)));
                            String sr;
                            Object lval = facetStatValue(val, 101, "101");
                            // The stat is null when the user has no EVENT_ID 101 documents, which
                            // leaves the date column empty. Otherwise it is cast to Long, so the
                            // max must come back as an integer value.
                            if (lval != null) {
                                maxUsers.set(Math.max(maxUsers.get(), (Long)lval));
                                long ld = (Long)facetStatValue(val, 101, "101" + "_2");
                                // The date shown is the latest EVENT_TIME among those documents,
                                // in full date format.
                                sr = DMUtils.strDateFull(DMUtils.localDateWin(ld));
                                row.add(sr);
                            }
                            else {
                                row.add("");
                            }
                            Object oval = facetStatValue(val, 103, "103");
                            // A sum may come back as Double and is then truncated to a long; for
                            // example, 12.0 becomes 12.
                            if (oval instanceof Double) {
                                sr = DMUtils.assertNull(((Double)oval).longValue());
                            }
                            else {
                                sr = DMUtils.assertNull(oval);
                            }
                            row.add(sr);
                            // Adds one count column per id in eventIds, then their total. The 101
                            // and 103 counts above are not part of this total; for example, counts
                            // 2, 0, 1, 0, 0, 3, 0 give a total column of 6.
                            AtomicLong al = new AtomicLong(0);
                            StreamDM.streamDM(eventIds).forEach(id -> {
                                long lv = facetEventCount(val, id);
                                al.set(al.get() + lv);
                                row.add(DMUtils.assertNull(lv));
                            });
                            row.add(DMUtils.assertNull(al.get()));
                            // The last column always holds the Solr login, even when the first
                            // column shows the current one.
                            row.add(solrLogin);
                            res.add(row);
                        }
                );

        // Fetches one EVENT_ID 101 document whose STAT_PARAM equals the peak found above, to get
        // the day it happened. When no user row set a peak, the search is for STAT_PARAM 0.
        results = new SolrQueryBuilder(query + "+STAT_PARAM:" + maxUsers.get() + " +EVENT_ID:101")
                .withRows(1).run(this);
        String sdMax = results.total() > 0
                ? DMUtils.strDateShort(DMUtils.localDateWin(results.firstDoc().asTime("EVENT_TIME")))
                : "";
        // The trailing row has only two cells, the peak and its short date or "", unlike the user
        // rows before it.
        res.add(List.of(DMUtils.assertNull(maxUsers.get()), sdMax));
        return res;
    }

    /**
     * Reads cnt rows starting at offset start, in the sort order of the query. Non-admin queries
     * skip role lookups, so roleName stays empty.
     */
    public List<LogEvent> page(SecQuery query, ConnectItem con) {
        SolrDataResult results = new SolrQueryBuilder(query.build())
                .withRows(query.cnt)
                .withStart(query.start)
                .withSort(query.sortClause()).run(this);
        if (! query.isAdmin()) {
            return results.list(this::event);
        }
        // Shared across the page so that each role id whose lookup gives a name is resolved only
        // once.
        Map<Long, String> roles = new HashMap<>();
        return results.list(doc -> event(doc, roles, con));
    }

    public LogEvent row(String sdoc, ConnectItem con) {
        // Looks up the document whose id field equals sdoc; role names are resolved the same way
        // as in an admin page.
        SolrDataResult results = new SolrQueryBuilder("id:" + sdoc).run(this);
        if (results.total() == 0) {
            return null;
        }
        return event(results.firstDoc(), new HashMap<>(), con);
    }

    public int count(SecQuery secQuery) {
        return new SolrQueryBuilder(secQuery.build()).total(this);
    }

    private SolrInputDocument initDoc(LogEvent item, long dtime) {
        // Random id per document. EVENT_TIME keeps the raw dtime, while STR_TIME keeps the short
        // date derived from it.
        SolrInputDocument doc = new SolrInputDocument("id", DMUtils.randomUUID());
        doc.addField("EVENT_TIME", dtime);
        doc.addField("STR_TIME", DMUtils.strDateShort(DMUtils.localDateWin(dtime)));
        // The event adds its own fields to the document and returns it.
        return item.fillSolrDoc(doc);
    }

    private LogEvent event(SolrDataResult.SolrRow doc) {
        // roleName starts empty and is filled only by the overload that takes a role cache. asTime
        // casts EVENT_TIME straight to long.
        LogEvent logEvent = new LogEvent();
        logEvent.uid = doc.sid();
        logEvent.time = doc.asTime("EVENT_TIME");
        logEvent.event = doc.asInt("EVENT_ID");
        logEvent.user = doc.asLong("USER_ID");
        logEvent.login = doc.asString("USER_LOGIN");
        logEvent.host = doc.asString("HOST");
        logEvent.node = doc.asLong("NODE_ID");
        logEvent.role = doc.asLong("ROLE_ID");
        logEvent.roleName = "";
        logEvent.info = doc.asString("INFORMATION");
        logEvent.details = doc.asString("DETAILS");
        return logEvent;
    }

    private LogEvent event(SolrDataResult.SolrRow doc, Map<Long, String> roles, ConnectItem con) {
        LogEvent event = event(doc);
        if (event.role > 0) {
            // computeIfAbsent stores nothing when the lookup gives null, so such a role id is
            // looked up again on the next row that has it.
            roles.computeIfAbsent(event.role, key -> con.iadmin().roleName(event.role));
            if (roles.get(event.role) != null) {
                event.roleName = roles.get(event.role);
            }
            // A role whose name is missing or empty is reset to -1 in place of its id.
            if (DMUtils.isEmpty(event.roleName)) {
                event.role = -1;
            }
        }
        return event;
    }

    /**
     * This inner class is bound to its SecSolrLink instance. It erases the documents of one date,
     * narrowed by asKafka when a guid is given, and reports 611 and the date text to the ActAdmin
     * base.
     */
    public class Erase extends LogEvent.ActAdmin {
        private final SecQuery query;
        private final String logInfo;

        public Erase(ConnectItem con, LocalDate date, String guid) {
            super(con);
            String sdate = DMUtils.strDateShort(date);
            // The info text uses item(0) when the date formats to an empty string and item(1,
            // sdate) otherwise.
            logInfo = DMUtils.isEmpty(sdate) ? item(0) : item(1, sdate);
            this.query = new SecQuery(LogFilter.time(sdate));
            if (DMUtils.isNotEmpty(guid)) {
                this.query.asKafka(guid);
            }
        }

        @Override
        protected int logEvent() {
            return 611;
        }

        @Override
        protected String logInfo() {
            return logInfo;
        }

        @Override
        protected boolean run() {
            return SecSolrLink.this.erase(query);
        }
    }

    /**
     * Same date erase as Erase, but the query is narrowed by asConf and the action is reported as
     * 723 through the ActConf base.
     */
    public class EraseConf extends LogEvent.ActConf {
        private final SecQuery query;
        private final String logInfo;

        public EraseConf(ConnectItem con, LocalDate date) {
            super(con);
            String sdate = DMUtils.strDateShort(date);
            logInfo = DMUtils.isEmpty(sdate) ? item(0) : item(1, sdate);
            query = new SecQuery(LogFilter.time(sdate)).asConf();
        }

        @Override
        protected int logEvent() {
            return 723;
        }

        @Override
        protected String logInfo() {
            return logInfo;
        }

        @Override
        protected boolean run() {
            return SecSolrLink.this.erase(query);
        }
    }
}
