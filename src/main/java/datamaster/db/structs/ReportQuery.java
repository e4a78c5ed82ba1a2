/*
 * Builds a Solr attribute report for one or more object types and fills the found rows with
 * attribute values. report() runs its steps in order: it resets prefixes and sorts, consumes a
 * leading structural condition and queries con.solrAttr() for ids. It then wraps the ids as
 * RowResult objects, rebuilds prefixes from attrs and lets con.imine().fillAttrs fill the rows.
 * The inner Build class runs report() as a logged action and reads the enclosing query's conds and
 * types for its log text.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IConf;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.logs.LogEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.StreamDM.cycleDM;
import static datamaster.utils.StreamDM.streamDM;

public class ReportQuery implements IQuery {
  public List<SolrCond> conds;
  private List<Attr> attrs;
  public List<String> prefixes;
  public List<Map.Entry<Integer, Boolean>> sorts;
  public List<String> nodes;
  public List<Integer> types;
  
  /**
   * Starts with a mutable single-type list, because fetchNodesEmpty may clear and refill it.
   */
  public static ReportQuery of(int type) {
    ReportQuery query = new ReportQuery();
    query.types = new ArrayList<>();
    query.types.add(type);
    return query;
  }

  public ReportQuery withConds(List<SolrCond> conds) {
    // The list is copied because fetchNodesEmpty removes the first condition, which leaves the
    // caller's list intact.
    this.conds = conds == null ? null : new ArrayList<>(conds);
    return this;
  }
  
  public ReportQuery withAttrs(List<Attr> attrs) {
    this.attrs = attrs;
    return this;
  }
  
  @Override
  public List<Attr> attrCols() {
    return attrs;
  }

  @Override
  public List<String> aprefixes() {
    return prefixes;
  }
  
  public void setPrefixes() {
    // One key per attribute from KEYS.DB_KEY(id, atp), in the order of attrs.
    prefixes = streamDM(attrs).mapList(ai -> KEYS.DB_KEY(ai.id, ai.atp));
  }
  
  public void prepare(IConf iconf) {
    prefixes = new ArrayList<>();
    sorts = new ArrayList<>();
  }
  
  /**
   * A first condition with attr below -6, other than -9, is consumed here. A special-type
   * condition replaces types with the comma-separated ids in moreVal, attr -14 is only dropped,
   * and any other such condition resolves tree nodes. Returns true only when that lookup gave an
   * empty list; null nodes means no lookup was done, and the result is false.
   */
  public boolean fetchNodesEmpty(ConnectItem con) {
    nodes = null;                
    if (isNotEmpty(this.conds) && this.conds.get(0).attr < -6 && this.conds.get(0).attr != -9) {          
      if (this.conds.get(0).isSpecialType()) {
        types.clear();
        cycleDM(this.conds.get(0).moreVal.split(","), sl -> types.add(parseInt(sl)));
      } else if (this.conds.get(0).attr != -14) {
        nodes = STQuery.treeNodes(this.conds.get(0), con); 
      }
      this.conds.remove(0);
    }      
    return nodes != null && nodes.isEmpty();
  }
  
  public RowResults report(ConnectItem con) {
    prepare(con.iconf());    
    // An empty node lookup or an empty id list both return RowResults.of(null) without going
    // further.
    if (fetchNodesEmpty(con)) return RowResults.of(null);
    List<Long> nodes = con.solrAttr().report(this);
    if (isEmpty(nodes)) return RowResults.of(null);
    List<RowResult> rnodes = streamDM(nodes).mapList(RowResult::new);
    // Prefixes are built only here, after the id search, because prepare() left them empty.
    setPrefixes();    
    con.imine().fillAttrs(rnodes, this, true);
    return RowResults.of(rnodes);
  }
  
  /**
   * The class is not static, so it works on the enclosing query's state.
   */
  public class Build extends LogEvent.ActReports {    
    private RowResults res;
    
    public Build(ConnectItem con) {
      super(con);
    }    
    @Override
    protected int logEvent() { return 402; }
    @Override
    protected String logInfo() {
      String txt = SolrCond.logTextQuery(conds, con); 
      // The type name is logged only when a first type exists and is not -1.
      return (isEmpty(types) || types.get(0) == -1) ? 
          item(0, txt) :
          item(1, txt, con.iconf().typeName(types.get(0)));
    }  
    /**
     * Reports 0 when run() has not set res.
     */
    @Override
    protected String logDetails() { return item(0, assertNull(res == null ? 0 : res.total)); }  
    @Override
    protected void log() { 
      super.log();
    }
    @Override
    protected boolean run() {
      res = report(con);
      return true;
    }
    /**
     * Calls act() and returns res, which is null if run() did not execute.
     */
    public RowResults result() {
      act();
      return res;
    }    
  }

}
