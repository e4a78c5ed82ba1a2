/*
 * Holds one filter condition for selecting log events: a column code, an operator code and its
 * values. bpmnSolrQuery turns it into a Solr query clause. Columns 0 and 1 become field equality,
 * and columns 2 and 3 become a date range widened to whole days.
 */
package datamaster.db.logs;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** 
 * Фильтр для выборки событий лога
 * 
 */
public class LogFilter {
    public int col = 0;
    public int op = 0;
    public final List<String> vals = new ArrayList<>();
    
    public static LogFilter of(int col, String... data) {
        LogFilter filter = new LogFilter();
        filter.col = col;
        StreamDM.streamDM(data).forEach(filter.vals::add);
        return filter;
    }
    /**
     * Returns null, not an empty list, when sdate is empty.
     */
    public static List<LogFilter> time(String sdate) {
        if (DMUtils.isNotEmpty(sdate)) {
            LogFilter filter = new LogFilter();
            filter.col = 1;
            filter.op = 3;
            filter.vals.add(sdate);
            return StreamDM.singleList(filter);
        } else {
            return null;
        }
    }

    public LogFilter withOp(int op) {
        this.op = op;
        return this;
    }

    public String bpmnSolrQuery() {
    	if ((col == 0) || (col == 1)) {
    		// Reads vals.get(0) without a size check, so an empty vals throws here. op is not used
    		// when building the query.
    		return ((col == 0) ? "model" : "user") + ":" + vals.get(0);
    	} else if (((col == 2) || (col == 3)) && (vals.size() == 2)) {
    		String field = (col == 2) ? "start" : "finish";
    		
    		// An empty bound becomes open-ended (Long.MIN_VALUE or Long.MAX_VALUE). A given bound
    		// is truncated to the start of its day through DMUtils.
    		long minVal = DMUtils.isEmpty(vals.get(0)) ? Long.MIN_VALUE : Long.parseLong(vals.get(0));
			if (minVal != Long.MIN_VALUE) {
				LocalDateTime ldt = DMUtils.localDate(minVal);
				minVal = DMUtils.time(ldt.toLocalDate());
			}
			
			long maxval = DMUtils.isEmpty(vals.get(1)) ? Long.MAX_VALUE : Long.parseLong(vals.get(1));
			if (maxval != Long.MAX_VALUE) {
				LocalDateTime ldt = DMUtils.localDate(maxval);
				// The upper bound moves to the start of the following day so that the whole last
				// day is included.
				maxval = DMUtils.time(ldt.toLocalDate().plusDays(1));
			}
    		
    		return Objects.equals(minVal, maxval) ? 
    				field + ":" + minVal :
    				field + ":[" + minVal + " TO " + maxval + "]";
    	} else {
    		// Any other column, or a range with a value count other than two, yields an empty
    		// query string.
    		return "";
    	}
    }
}
