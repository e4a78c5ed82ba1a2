/*
 * Describes a query for BPMN processes and carries its results in data and resCount. It is built
 * with active() or archive() plus the with methods. run() then sets user and hands the query to
 * the Solr BPMN client for archived processes or to the ibpmn client for active ones. For active
 * processes, prepareActive() filters, sorts and pages data in memory, and sortClause() builds a
 * Solr sort clause.
 */
package datamaster.db.structs;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogFilter;

import java.util.Comparator;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery.SortClause;

import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.time;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

public class ProcessQuery {
  public long user = -1; 
  
  public int start = -1; 
  public int cnt = -1;
  public int sort = -1;
  public boolean sortAsc = false;
  public List<LogFilter> filter = null; 
  public boolean archive = false;
  
  /**
   * Set by withAll(); when true, run() sends user -1 instead of the connection's user.
   */
  private boolean allUsers = false;

  /**
   * Total number of matching processes before paging, set by checkInterval.
   */
  public int resCount = 0;
  public List<RunProcess> data = null;
  
  public static ProcessQuery archive() {
    ProcessQuery query = new ProcessQuery();
    query.archive = true;
    return query;
  } 
  
  public static ProcessQuery active() {
    return new ProcessQuery();
  } 
  
  public ProcessQuery withAll() {
    allUsers = true;
    return this;
  }
  
  public ProcessQuery withInterval(int start, int cnt) {
    this.start = start;
    this.cnt = cnt;
    return this;
  }
  
  public ProcessQuery withSort(int sort, boolean sortAsc) {
    this.sort = sort;
    this.sortAsc = sortAsc;
    return this;
  }

  public void setFilter(List<LogFilter> filter) {
    this.filter = filter;
  }
    
  public void run(ConnectItem con) {
    this.user = allUsers ? -1 : con.user();
    if (archive) {
      con.solrBpmn().page(this);
    } else {
      con.ibpmn().processes(this);
    }
  }
  
  /**
   * Filtering comes before sorting, and sorting before paging, so resCount counts every filtered
   * process and the window is taken from the sorted list. Empty data leaves resCount at 0.
   */
  public void prepareActive() {
    resCount = 0;
    if (isEmpty(data)) return;
    data = isEmpty(filter) ? data : streamDM(data).filterList(this::checkFilter);
    data.sort(processComparator());
    checkInterval();
  }

  /**
   * Every filter must match. A filter on an unrecognised column always passes.
   */
  private boolean checkFilter(RunProcess rp) {
    return streamDM(filter).allMatch(logFilter -> checkProcessFilterRow(rp, logFilter));
  }
  
  private boolean checkProcessFilterRow(RunProcess rp, LogFilter logFilter) {
    if (logFilter.col == 0) {            
      return rp.modelId == parseInt(logFilter.vals.get(0));      
    }
    if (logFilter.col == 1) {            
      return rp.startUser == parseInt(logFilter.vals.get(0));      
    }
    // Columns 2 and 3 test the start or finish time against an inclusive range in which an empty
    // bound is open. For example, vals '' and '500' keep times up to 500.
    if (logFilter.col == 2 || logFilter.col == 3) {
      long lFrom = logFilter.vals.get(0).isEmpty() ? Long.MIN_VALUE : Long.parseLong(logFilter.vals.get(0));
      long lTo = logFilter.vals.get(1).isEmpty() ? Long.MAX_VALUE : Long.parseLong(logFilter.vals.get(1));
      long lDate = time(logFilter.col == 2 ? rp.startTimeLD : rp.finishTimeLD);
      return lDate >= lFrom && lDate <= lTo;
    }
    return true;
  }
  
  /**
   * An unknown sort value also forces sortAsc to false, so the default order is newest start time
   * first. The change to sortAsc stays on the query.
   */
  private Comparator<RunProcess> processComparator() {
    Comparator<RunProcess> cmpr;
    if (sort == 0) {
      cmpr = Comparator.comparing(rp -> rp.processName);
    } else if (sort == 1) {      
      cmpr = Comparator.comparing(rp -> rp.startUserName);  
    } else if (sort == 2) {      
      cmpr = Comparator.comparing(rp -> time(rp.startTimeLD));  
    } else if (sort == 3) {      
      // Unfinished processes sort by their start time.
      cmpr = Comparator.comparing(rp -> rp.finishTimeLD == null ? time(rp.startTimeLD) : time(rp.finishTimeLD));  
    } else {
      sortAsc = false;
      cmpr = Comparator.comparing(rp -> time(rp.startTimeLD));  
    }
    return sortAsc ? cmpr : cmpr.reversed();
  }

  /**
   * Without a valid window, every process is clipped and kept. Otherwise indices past the end are
   * dropped, so 10 processes with start 8 and cnt 5 yield only items 8 and 9.
   */
  private void checkInterval() {
    resCount = data.size();
    if (start == -1 || cnt <= 0) {
      data = streamDM(data).mapList(RunProcess::clip);
    } else {
      data = intRange(start, start + cnt).filter(i -> data.size() > i).mapList(i -> data.get(i).clip()); 
    }
  }

  /**
   * With no sort chosen, the clause uses column index 2, 'start'. Indices above 2 map to 'finish'.
   */
  public SortClause sortClause() {
    boolean bdesc = sort == -1 || !sortAsc;
    int iCol = (sort == -1 ? 2 : sort);    
    String sCol;
    if (iCol == 0) {
      sCol = "model";
    } else if (iCol == 1) {          
      sCol = "user";
    } else if (iCol == 2) {          
      sCol = "start";
    } else  {
      sCol = "finish";
    }
    return bdesc ? SortClause.desc(sCol) : SortClause.asc(sCol);    
  }
  
}
