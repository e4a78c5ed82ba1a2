/*
 * Turns a list of LogFilter entries into a Solr query string and sort clause over the security log
 * fields. build first adds a fixed EVENT_ID prefix filter chosen by mode (Kafka, configuration or
 * admin), then appends one AND-joined clause per usable filter. Filter column numbers index
 * LOGFIELDS directly, and time values are converted to longs and expressed as ranges on
 * EVENT_TIME.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.SolrCond;
import datamaster.db.logs.LogFilter;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.solr.client.solrj.SolrQuery;

public class SecQuery {
    public List<LogFilter> filter;
    public int sortCol;
    public boolean desc;
    public int start;
    public int cnt;
    private boolean isKafka = false;
    private boolean isConf = false;
    private String kafkaGuid = "";
    /**
     * Position in this list is the column number used by LogFilter.col and sortCol; empty entries
     * are positions with no field.
     */
    public static final List<String> LOGFIELDS = List.of("ID","EVENT_TIME","","NODE_ID","","","USER_LOGIN","HOST","","USER_ID", "CATEGORY_ID","EVENT_ID","INFORMATION", "DETAILS","ROLE_ID" );

    public SecQuery(List<LogFilter> filter){
        this.filter = filter;
    }
    public SecQuery withSort(int sortCol, boolean desc){
        this.sortCol = sortCol;
        this.desc = desc;
        return this;
    }
    public SecQuery witOffset(int start, int cnt){
        this.start = start;
        this.cnt = cnt;
        return this;
    }
    public SecQuery asConf(){
        isConf = true;
        return this;
    }
    public SecQuery asKafka(String kafkaGuid){
        isKafka = true;
        this.kafkaGuid = kafkaGuid;
        return this;
    }
    public boolean isAdmin(){return !isConf && !isKafka;}

    /**
     * A sortCol of -1 always sorts by EVENT_TIME descending and ignores desc.
     */
    public SolrQuery.SortClause sortClause(){
        boolean bdesc = sortCol == -1 ? true : desc;
        String sCol = LOGFIELDS.get(sortCol == -1 ? 1 : sortCol);
        return bdesc ? SolrQuery.SortClause.desc(sCol) : SolrQuery.SortClause.asc(sCol);
    }

    public String build(){
        var sjAll = prebuildQuery();
        return buildQueryCore(sjAll);
    }

    /**
     * Kafka mode matches EVENT_ID "8*" plus HOST equal to kafkaGuid, configuration mode matches
     * "7*", and admin mode adds both prefixes with the last flag set to true.
     */
    private StringJoiner prebuildQuery(){
        StringJoiner sjAll = new StringJoiner(" AND ");
        if(isKafka) {
            SolrCond.appendQuery(sjAll, LOGFIELDS.get(11),"8*", false);
            SolrCond.appendQuery(sjAll, LOGFIELDS.get(7), kafkaGuid,  false);
        }else
            if(isConf) {
                SolrCond.appendQuery(sjAll, LOGFIELDS.get(11), "7*", false);
            }else {
                SolrCond.appendQuery(sjAll, LOGFIELDS.get(11), "7*", true);
                SolrCond.appendQuery(sjAll, LOGFIELDS.get(11), "8*", true);
            }
        return sjAll;
    }
    public static long timeLong(String sdate){
        return DMUtils.timeWin(DMUtils.parseLocalDateTime(sdate));
    }
    /**
     * Missing bounds become open ends, and a max of Long.MIN_VALUE is treated as missing. Equal
     * bounds give a single term, e.g. min=max=100 gives "EVENT_TIME:100"; otherwise the result is
     * a range such as "EVENT_TIME:[100 TO 200]".
     */
    public static String longQuery(Long min, Long max, int op){
        max = max == null || max == Long.MIN_VALUE ? Long.MAX_VALUE : max;
        min = min == null ? Long.MIN_VALUE : min;
        // For op 3 the upper bound is exclusive, so max 100 becomes 99. Since max is never
        // Long.MIN_VALUE here, addExact cannot overflow.
        max = op == 3 ? Math.addExact(max,-1) : max;
        return Objects.equals(min, max) ? LOGFIELDS.get(1)+":"+min : LOGFIELDS.get(1)+":["+min+" TO "+max + "]";
    }

    private String buildQueryCore(StringJoiner sjAll){
        // Filters without values are skipped, as is an op 8 filter unless it has exactly two
        // values.
        StreamDM.streamDM(filter).withAll(fi -> DMUtils.isNotEmpty(fi.vals) && (fi.op!=8 || fi.vals.size()==2), fi -> {
            StringBuilder sb = new StringBuilder();
            if (fi.col == 1) {
                Long minVal = null;
                Long maxval = null;
                // op 8 takes two quoted dates and orders them, so the range is valid whichever
                // comes first.
                if (fi.op == 8) {
                    long dt1 = timeLong(fi.vals.get(0).replace("'", ""));
                    long dt2 = timeLong(fi.vals.get(1).replace("'", ""));
                    minVal = Math.min(dt1, dt2);
                    maxval = Math.max(dt1, dt2);
                }else {
                    long dt1 = timeLong(fi.vals.get(0));
                    // op 0 pins both bounds to the date, op 3 sets only the upper bound, and any
                    // other op leaves both open, matching all times.
                    if (fi.op == 0) minVal = maxval = dt1;
                    else if (fi.op == 3) maxval = dt1;
                }
                sb.append(longQuery(minVal, maxval, fi.op));
            }else if(fi.col==10) {
                // Column 10 becomes a prefix match on EVENT_ID: one value gives "EVENT_ID:v*",
                // several give "+EVENT_ID:(a* b*)".
                if (fi.vals.size() == 1)
                    sb.append("EVENT_ID:").append(SolrCond.sanitizeSolrQuery(fi.vals.get(0))).append("*");
                else
                    sb.append("+EVENT_ID:(").append(StreamDM.streamDM(fi.vals).map(SolrCond::sanitizeSolrQuery).join("* ")).append("*)");
            }else {
                String sField = LOGFIELDS.get(fi.col);
                if (fi.op == 0)
                    sb.append(sField).append(":")
                            .append(SolrCond.sanitizeSolrQuery(fi.vals.get(0)));
                else if (fi.op == 6)
                    sb.append("+").append(sField).append(":(").append(StreamDM.streamDM(fi.vals).map(SolrCond::sanitizeSolrQuery).join(" ")).append(")");
            }
            if (sb.length() > 0)
                sjAll.add(sb.toString());
        });
        return sjAll.toString();
    }
}
