/*
 * Builds and runs attribute searches against Solr through a ConnectItem, carrying types,
 * conditions, a text term, paging and sort settings on public mutable fields set by fluent
 * with-methods. Script callers use findIdsFromScript, which normalises condition joins, lets
 * fetchNodes consume a leading special condition, then asks solrAttr for matching node ids.
 * Interactive searches go through the inner Find action, whose run calls the private find and then
 * post-processes the page. Running a search mutates the query itself (types, conds, groups,
 * totalFound), so an instance is not meant to be reused between searches.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Type;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;

public class SearchQuery {
    public List<Integer> types;
    public List<SolrCond> conds;
    public String term;
    public int start;
    public int cnt;
    public int sort;
    public int totalFound=0;
    public boolean sources = false;
    public int source = -1;
    public String sortPrefix = "";
    public boolean sortDesc = false;
    public Set<String> groups;
    public boolean attrsMode = false;
    public boolean sortByTree = false;

    public static SearchQuery of(int type){ return new SearchQuery().withType(type);}
    public static SearchQuery of(List<Integer> types){ return new SearchQuery().withTypes(types);}
    public static SearchQuery attrs(List<Integer> types, List<SolrCond> conds){
        SearchQuery sq = SearchQuery.of(types).withConds(conds);
        sq.attrsMode= true;
        return sq;
    }

    public SearchQuery withTerm(String term){
        this.term = term;
        return this;
    }
    public SearchQuery withSort(int sort){
        this.sort = sort;
        return this;
    }
    public SearchQuery withInterval(int start, int cnt){
        this.start = start;
        this.cnt = cnt;
        return this;
    }
    public SearchQuery withTypes(List<Integer> types){
        this.types = types;
        return this;
    }
    public SearchQuery withType(int type){
        if(types==null) types = new ArrayList<>();
        // A type of -1 adds nothing, but the list is still created so later code can rely on types
        // being non-null.
        if(type!=-1) types.add(type);
        return this;
    }
    public SearchQuery withConds(List<SolrCond> conds){
        this.conds   = conds;
        return this;
    }

    /**
     * A sortAttr of -2 only sets sortByTree and leaves sortPrefix untouched; any other value
     * builds a Solr field key, and keys whose second character is 'T' or 'C' get an extra "I" in
     * front.
     */
    public void setSortAttr(int sortAttr, int atp, boolean desc){
        sortDesc = desc;
        if(sortAttr==-2)
            sortByTree = true;
        else {
            String pfx = KEYS.SOLR_KEY(KEYS.DB_KEY(sortAttr, atp));
            if (pfx.charAt(1) == 'T' || pfx.charAt(1) == 'C') pfx = "I"+pfx;
            sortPrefix = pfx;
        }
    }
    /**
     * Asks for a single hit and returns its id, or -1 when the search found nothing or returned
     * null.
     */
    public long findFromScript(ConnectItem con){
        List<Long> res = findIdsFromScript(con, true);
        return isEmpty(res) ? -1 : res.get(0);
    }

    public List<Long> findIdsFromScript(ConnectItem con, boolean one){
        // Walking backwards makes each condition take its predecessor's original isAnd, and the
        // first becomes true; for example [false, true, false] becomes [true, false, true]. A
        // forward walk would read already-overwritten flags.
        if(conds!=null && conds.size()>1) {
            for (int i = conds.size() - 1; i >= 0; i--)
                conds.get(i).isAnd = i==0 || conds.get(i-1).isAnd;
        }

        totalFound = 0;
        if(types==null)
            types = new ArrayList<>();
        // types must be non-null before this call because fetchNodes may clear and refill it.
        List<String> rnodes = fetchNodes(con);
        // null means no node restriction applies, while an empty list means the restriction
        // matched no nodes, so nothing can be found.
        if(rnodes!=null && rnodes.isEmpty()) return null;
        this.groups = con.iadmin().userGroups();
        List<Long> nodes = con.solrAttr().findNodes(this, rnodes, one);
        return isEmpty(nodes) ? null : nodes;
    }

    /**
     * An empty term outside attrsMode gives an empty result without querying. A first type of -1
     * means all types, and in plain text mode an empty list is replaced by the connection's search
     * type ids.
     */
    private AllResults find(ConnectItem con){
        if(isEmpty(term) && !attrsMode)
            return new AllResults(0);

        this.groups = con.iadmin().userGroups();
        this.types = isEmpty(types) || types.get(0)==-1 ? new ArrayList<>() : types;
        if(!attrsMode && isEmpty(types))
            this.types = con.imine().searchTypeIds();
        AllResults qres = con.solrAttr().searchPage(this);
        if(qres==null || isEmpty(qres.rows))
            return new AllResults(0);
        if(attrsMode) {
            int type = isEmpty(types) ? -1 : types.get(0);
            List<Attr> attrs = Type.of(type).resultAttrs(con);
            // hasAttrs is true when at least one result attribute of the first type has an id
            // other than -1.
            boolean hasAttrs = attrs!=null && StreamDM.streamDM(attrs).anyMatch(ai -> ai.id!=-1);
            qres.processConds(hasAttrs, con);
        }else
            qres.process(con);

        return qres;
    }

    /**
     * Consumes the first condition when its attr is below -6 and not -9. A special-type condition
     * replaces types with the comma-separated ids in moreVal, attr -14 is just dropped, and any
     * other yields tree nodes. Either way the condition is removed from conds.
     */
    private List<String> fetchNodes(ConnectItem con){
        if(isEmpty(conds) || conds.get(0).attr >= -6 || conds.get(0).attr == -9)
            return null;

        List<String> nodes = null;
        if(conds.get(0).isSpecialType()) {
            types.clear();
            StreamDM.cycleDM(conds.get(0).moreVal.split(","), sl -> types.add(DMUtils.parseInt(sl)));
        }else if(conds.get(0).attr != -14){
            nodes = conds.get(0).treeNodes(con);
        }
        conds.remove(0);
        return nodes;
    }

    /**
     * Takes the first type, or -1 if none, and returns the id of the first child of parent passing
     * checkLabelType, or -1.
     */
    public long idByLabelType(String label, long parent, ConnectItem con){
        int idt = isEmpty(types) ? -1 : types.get(0);
        List<Node> nodes = con.solrAttr().childrenNodes(parent);
        Node niRes = StreamDM.streamDM(nodes).filterFirst(ni -> ni.checkLabelType(idt, label));
        return niRes==null ?  -1 : niRes.id;
    }

    /**
     * Search action whose res stays null until run has executed; logDetails reports 0 in that
     * case.
     */
    public class Find extends LogEvent.ActSearch {
        private AllResults res;
        public Find(ConnectItem con){ super(con); }
        @Override protected int logEvent(){ return 203;}

        @Override protected String logInfo(){
            String txt = attrsMode ? SolrCond.logTextQuery(conds, con) : term;
            return isEmpty(types) || types.get(0)==-1
                    ? item(2,txt)
                    : item(3,txt,con.iconf().typeName(types.get(0)));
        }
        @Override protected String logDetails(){
            return item(0, assertNull(res==null ? 0 : res.total));
        }
        /**
         * Only first pages are logged (start 0), and single-row requests (cnt 1) are skipped.
         */
        @Override protected void log(){
            if(start==0 && cnt!=1)
                super.log();
        }

        @Override protected boolean run(){
            res = find(con);
            return true;
        }
        public AllResults result(){
            act();
            return res;
        }
    }
}
