/*
 * SQL-backed implementation of IMine that runs JDBC queries through the inherited JdbcClient
 * helpers (list, rows, scalar, insert, del) against tables for item types, nodes, attributes,
 * stored files and scripts. The search methods turn rows into Type, Attr and Node objects sorted
 * by name. fillAttrs is the main path: it fills a page of RowResult objects with attribute values,
 * link labels and pseudo-column values, querying by comma-joined id lists. Script methods keep the
 * events table in step with its events_types and events_attrs link tables. The ConnectItemSql
 * given to the constructor supplies both the connection and the user context for rights checks.
 */
package datamaster.db.clients.sql;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

import datamaster.db.clients.IMine;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.IQuery;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.STCond;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.sql.IInsertCmd;
import datamaster.utils.sql.JdbcClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every query runs on the connection taken from the ConnectItemSql passed to the constructor.
 */
public class MineSql extends JdbcClient implements IMine {
  
  /**
   * Kept for user, admin and config lookups such as isAdmin, user, iadmin and iconf.
   */
  private final ConnectItemSql con;
  public MineSql(ConnectItemSql ci) {
    super(ci.connection);
    con=ci;
  }
  
  @Override
  public List<Type> searchTypes() {
    String sql="SELECT id, str_name FROM itemtypes WHERE (b_not_search IS NULL OR b_not_search = FALSE)";
    return streamDM(list(sql,db->Type.of(db.ival(0),db.sval(1)))).sorted(t->t.name).toList();
  }

  @Override
  public List<Node> linksTable(List<Long> nodes) {
    // An empty or null list yields null, not an empty list, so callers must handle null.
    if (isEmpty(nodes)) return null;
    String sNodes=String.join(",", streamDM(nodes).mapList(DMUtils::assertNull));
    Map<Long, String> mpLabels=new HashMap<>();
    rows("SELECT id_node, str_label FROM node WHERE id_node in(%s)", db->{db.svalNE(1, sl->mpLabels.put(db.lval(0), sl));}, sNodes);
    // The result keeps the input order, and the level is always 0; nodes missing from the table or
    // with an empty label get a null label.
    return streamDM(nodes).mapList(ln->Node.of(ln, 0, mpLabels.get(ln)));
  }
  
  @Override
  public List<Node> fixedNodes(List<Long> nodes) {
    // Rows come back in database order, not input order, and ids that are not found are simply
    // absent.
    if (isEmpty(nodes)) return null;
    List<Node> res=new ArrayList<>();
    rows("SELECT id_node, str_label, id_itemtype, n_mode FROM node WHERE id_node in(%s)", 
      db->{
        Node nd=Node.of(db.lval(0), db.ival(2), db.sval(1), -2);
        nd.mode=db.ival(3,0);
        res.add(nd);
      }, 
      String.join(",", streamDM(nodes).mapList(DMUtils::assertNull)));
    return res;
  }

  @Override
  public List<Attr> searchAttrs(List<Integer> types) {
    List<Attr> res=new ArrayList<>();
    // A null or empty list, or a first element of -1, widens the search to every searchable type
    // id.
    List<Integer> setTypes=isEmpty(types)||types.get(0)==-1? searchTypeIds(): types;
    Set<Integer> mpBool=new HashSet<>();
    String sql="""
SELECT a.id_attr, a.str_name, a.id_attrtype, ta.add_options
FROM attrs a, type_attr ta
WHERE a.id_attr = ta.id_attr AND ta.id_type in(%s) AND a.id_attrtype IN(0,1,2,3,4,5,8,11)""";
    rows(sql, db->{
      int ida=db.ival(0);
      // An attribute bound to several of the requested types comes back in several rows; the set
      // keeps only its first row.
      if (!mpBool.contains(ida)) {
        mpBool.add(ida);
        int atp=db.ival(2);
        int opt=db.ival(3,0);
        // An add_options value of -1 is treated as no options, so the bit test below passes.
        opt=opt==-1? 0: opt;
        // attributes with option bits 0x200 or 0x400 are skipped
        if ((opt&0x200)==0&&(opt&0x400)==0) {
          // Attributes of type 8 run one extra query each and are kept only when their tableconfig
          // stypes starts with "-6"; all other listed types are kept.
          boolean buser=atp!=8||sscalar("SELECT stypes FROM tableconfig WHERE id_attr = %d", ida).startsWith("-6");
          if (buser) res.add(Attr.of(ida, db.sval(1), atp));
        }
      }
    }, 
        String.join(",", streamDM(setTypes).mapList(DMUtils::assertNull)));
    return streamDM(res).sorted(a->a.name).toList();
  }

  @Override
  public List<Attr> resultAttrs(int type) {
    String sql="""
SELECT f.id_attr, f.int_width, f.file_order, a.str_name, a.id_attrtype FROM faceconfig f 
 LEFT OUTER JOIN attrs a ON a.id_attr = f.id_attr WHERE f.id_type = %d ORDER BY f.n_order""";
    return list(sql, db->{
      Attr fai=new Attr();
      fai.id=db.ival(0);
      fai.atp=0;
      // The second argument to ival is the fallback value, so the width falls back to 100.
      fai.intParam1=db.ival(1,100);
      fai.intParam2=db.ival(2);
      // Id -5 with a non-negative file_order marks a file column, whose name and file type come
      // from filesconfig at that order instead of from attrs.
      if (fai.id==-5&&fai.intParam2>=0) {
        rows("SELECT str_name, filetype FROM filesconfig WHERE id_type = %d AND n_order = %d",
          row->{fai.name=row.sval0(); fai.atp=row.ival(1,0);}, type, fai.intParam2);
      } else {
        fai.name=db.sval(3);
        fai.atp=db.ival(4);
      }
      return fai;
    }, type);
  }

  @Override
  public boolean setResultAttrs(int type, List<Attr> items) {
    // The list index becomes n_order, and width and file_order are stored as -1; an empty list
    // gives null inserts, so the call only deletes the type's rows.
    List<IInsertCmd> ins=isEmpty(items)? null: intRange(0, items.size()).mapList(i->insert("faceconfig")
        .cols("id_type","n_order","id_attr","int_width","file_order")
        .vals(type,i,items.get(i).id,-1,-1));
    return delInsert(delCmd("faceconfig","id_type = %d",type), ins);
  }

  @Override
  public Set<String> logins(Set<String> adGroups) {
    // Admins get null rather than a set.
    if (con.isAdmin()) return null;
    // When adGroups is given, that same set is returned with the login added to it, so the
    // caller's set is changed.
    Set<String> res=adGroups==null?
        set("SELECT g.str_name FROM user_group ug, groups g WHERE ug.id_user = %d AND ug.id_group = g.id_group",db->db.sval(0), con.user()) :
        adGroups;
    res.add(con.iadmin().login(con.user()));
    return res;
  }
  
  @Override
  public List<CalcAttr> calcedAttrs(int funAttr, int type, long node) {
    String sql="SELECT id_attr, id_fun, id_col, id_funattr, str_concat FROM virtual_attrs WHERE id_type = %d AND id_funattr = %d";
    // Each CalcAttr is initialised with the type, node and connection before it is returned.
    return list(sql, db->CalcAttr.of(db.ival(0), db.ival(1), db.ival(2), db.ival(3), db.sval(4)).init(type, node, con), type, funAttr);
  }
  
  @Override
  public void fillAttrs(List<RowResult> rows, IQuery query, boolean withImages) {
    String sNodes=String.join(",", streamDM(rows).mapList(r->assertNull(r.node)));  
    List<Attr> attrs=query.attrCols();
    // Only real attribute ids (>= 0) are queried from attrval; negative ids are pseudo-columns
    // filled further down.
    String sAttrs=String.join(",", streamDM(attrs).filter(a->a.id>=0).mapList(a->assertNull(a.id)));
    if (isNotEmpty(sAttrs)) {
      Set<Long> labelLinks=new HashSet<>();
      Set<Long> userLinks=new HashSet<>();
      // For link attributes, isInherit is set to mark links that point to users; it picks which
      // label lookup is used below.
      streamDM(attrs).withAll(ai->AttrTypes.isLink(ai.atp), ai->
          ai.isInherit=STCond.isUserLink(con.iconf().tableCondsInit(ai.id)));
      rows("SELECT id_node, id_attr, data FROM attrval WHERE id_node in(%s) AND id_attr in(%s)", 
          db-> {
            long idn=db.lval(0);
            int ida=db.ival(1);
            // Rows and attributes are matched by a linear search for each result row, so the cost
            // grows with page size times result count.
            RowResult rr=streamDM(rows).filterFirst(r->r.node==idn);
            Attr ai=streamDM(attrs).filterFirst(a->a.id==ida);
            if (rr!=null&&ai!=null) {
              byte[] bval=db.bytes(2);
              Object val=AttrType.of(ai.atp).fromDB(bval);
              if (!AttrTypes.isLink(ai.atp)) {
                // Type 5 values decoded as int become a boolean that is true only for 1.
                if (ai.atp==5&&val!=null) val=((int)val)==1; 
                // Type 16 values are dropped unless images were requested, but the column is still
                // added, with null.
                if (ai.atp==16&&!withImages) val=null;
                rr.add(ai.id, val);
              } else {
                // A link value of -1 means no target and adds nothing; other links get an empty
                // label that updateLinks fills in later.
                if (val!=null&&(long)val!=-1l) {
                  rr.addLink(ai.id, (long) val, "");
                  (ai.isInherit? userLinks: labelLinks).add((long)val);
                }
              }
            }
          }, 
          sNodes, sAttrs);
      if (isNotEmpty(labelLinks)) {
        Map<Long, String> mLabels=labels(labelLinks);
        streamDM(rows).forEach(rr->rr.updateLinks(mLabels));
      }
      if (isNotEmpty(userLinks)) {
        Map<Long, String> labels=new HashMap<>();
        String snodes=streamDM(userLinks).map(DMUtils::assertNull).join(",");
        // A user's full name is shown when it is not empty, otherwise the login.
        rows("SELECT id_user, str_login, full_name FROM users WHERE id_user in(%s)", row-> {
          String res=row.sval(2);
          if (isEmpty(res)) res=row.sval(1);
          labels.put(row.lval(0), res);
        },snodes);
        streamDM(rows).forEach(rr->rr.updateLinks(labels));
      }
    }
    if (streamDM(attrs).anyMatch(a->a.id<0)) {
      // Id -2 is a running row number that continues across pages, e.g. with startIndex 20 the
      // third row gets 23.
      if (streamDM(attrs).anyMatch(a->a.id==-2)) intRange(0, rows.size(), i->rows.get(i).add(-2, query.startIndex()+i+1));      
      if (streamDM(attrs).anyMatch(a->a.id==-6)) streamDM(rows).forEach(rr->rr.add(-6, "1"));
      if (streamDM(attrs).anyMatch(a->a.id==-9)) streamDM(rows).forEach(rr->rr.add(-9, rr.node));

      // One node query fills whichever of the label (-1), creation date (-3) and last-change date
      // (-4) were asked for.
      if (streamDM(attrs).anyMatch(a->a.id==-1||a.id==-3||a.id==-4) ) {
        boolean hasLabel=streamDM(attrs).anyMatch(a->a.id==-1);
        boolean hasDate3=streamDM(attrs).anyMatch(a->a.id==-3);
        boolean hasDate4=streamDM(attrs).anyMatch(a->a.id==-4);
        rows("SELECT id_node, str_label, date_create, date_last FROM node WHERE id_node in(%s)", 
            db-> {
              long idn=db.lval(0);
              RowResult rr=streamDM(rows).filterFirst(r->r.node==idn);
              if (hasLabel) rr.add(-1, db.sval(1));
              if (hasDate3) rr.add(-3, db.localDate(2));
              if (hasDate4) rr.add(-4, db.localDate(3));
            }, 
            sNodes);
      }


      // File columns (id -5, -11 or <= -1000) take str_docfile from the storage row whose n_order
      // equals dbFilePos of the column's intParam2; the size columns (-1000 - cell) take its size.
      if (streamDM(attrs).anyMatch(a->a.id<=-1000||a.id==-5||a.id==-11)) {
        rows("SELECT id_node, n_order, str_docfile FROM storage WHERE id_node in(%s)", db->{
          int order=db.ival(1);
          long idn=db.lval(0);
          streamDM(attrs).withAll(a->a.id<=-1000||a.id==-5||a.id==-11, a->{
              int pos=dbFilePos(a.intParam2);
              if (pos==order) {
                RowResult rr=streamDM(rows).filterFirst(r->r.node==idn);
                rr.add(a.id, a.id <= -1000 && a.id > -2000 ? con.inode().fileSize(FileNode.of(idn, order)) : db.sval(2));
              }
          });
        } , sNodes);
      }
    }
    
  }
  /**
   * Nodes without a row are absent from the map; the input order has no effect.
   */
  public Map<Long, String> labels(Collection<Long> nodes) {
    Map<Long, String> labels=new HashMap<>();
    String snodes=streamDM(nodes).map(DMUtils::assertNull).join(",");
    rows("SELECT id_node, str_label FROM node WHERE id_node in(%s)", 
        row-> labels.put(row.lval(0), row.sval(1)),snodes);
    return labels;
  }
  @Override
  public List<Integer> searchTypeIds() {
    return list("SELECT id FROM itemtypes WHERE (b_not_search IS NULL OR b_not_search = FALSE)", row->row.ival(0));
  }

  @Override
  public String hasFile(long node) {
    // A file is reported only when a storage row exists and the caller is an admin or holds right
    // 262144 on the node; otherwise the result is an empty string.
    boolean hasFile=exists("str_docfile", "storage", "id_node = %d", node);
    if (hasFile) {
      if (!con.isAdmin()&&!Node.of(node).hasRight(262144L, con))hasFile=Node.of(node).hasRight(262144L, con);
    } else return "";
    return hasFile?"1":"";
  }

  @Override
  public int hasTypeScript(int type, int mode) {
    // The code here treats -1 as "no script", as in delAttrScript and typeScript.
    return iscalar("SELECT id_event FROM events_types WHERE id_type = %d AND event_mode = %d", type, mode);
  }

  @Override
  public int attrScriptId(int attr) {
    return iscalar("SELECT id_event FROM events_attrs WHERE id_attr = %d", attr);
  }

  @Override
  public int[] nodeScriptId(long node, int mode) {
    // Returns null when the node's type has no script for the mode; otherwise the pair {event id,
    // item type}.
    return scalar("SELECT e.id_event, n.id_itemtype "
        + "FROM events_types e, node n where n.id_node = %d AND e.id_type = n.id_itemtype  AND e.event_mode = %d"
        , db->new int[]{db.ival(0), db.ival(1)}, null, node, mode);
  }

  @Override
  public int setScriptParams(Script script) {
    // The events row comes first; a type or attr of -1 skips that link row, so a script can be
    // bound to a type, an attribute, both, or neither.
    insert("events").col("id_event", script.id).run();
    if (script.type!=-1) insert("events_types").col("id_event", script.id)
      .col("id_type",script.type).col("event_mode",script.typeEvent).run();
    if (script.attr!=-1) insert("events_attrs").col("id_event", script.id)
      .col("id_attr",script.attr).run();
    return script.id;
  }

  @Override
  public Script script(int id, boolean full) {
    if (full) {
      // With full, the stored data is unzipped and parsed; without it, only the existence of the
      // event is checked.
      byte[] bData=IOWorker.unzip(binscalar("SELECT data FROM events WHERE id_event = %d", id));
      return Script.ofId(id).init(bData);
    }
    return exists("id_event", "events", "id_event = %d", id)?Script.ofId(id):null;
  }
  
  @Override
  public List<Script.Object> scriptObjects(int script) {
    Script sdata=Script.proto(IOWorker.unzip(binscalar("SELECT data FROM events WHERE id_event = %d", script)));
    // Null when Script.proto gives null for the stored data.
    return sdata==null?null: sdata.objects;
  }

  @Override
  public Map<Integer, Script> typeScripts(int type) {
    Map<Integer, Script> scripts=new HashMap<>();
    // Modes 11 and 12 are always read from type 0 whatever type is asked for; other modes come
    // from the given type.
    String sql="SELECT id_event, event_mode FROM events_types WHERE (event_mode <> 11 AND event_mode <> 12) AND id_type = %d"
        + " UNION "
        + "SELECT id_event, event_mode FROM events_types WHERE (event_mode = 11 OR event_mode = 12) AND id_type = 0";    
    // The map is keyed by event mode, so when two events share a mode, the later row replaces the
    // earlier one.
    rows(sql, row->scripts.put(row.ival(1),Script.of(row.ival(0), type, -1,row.ival(1), 1)),type);
    return scripts;
  }

  @Override
  public boolean delScript(int id) {
    // Link rows go before the events row; the method returns true whatever the deletes do.
    del("events_attrs", "id_event = %d", id);
    del("events_types", "id_event = %d", id);
    del("events", "id_event = %d", id);
    return true;
  }

  @Override
  public void delAttrScript(int attr) {
    int id=attrScriptId(attr);
    if (id!=-1) delScript(id);
  }

  @Override
  public boolean delTypeScript(Script script) {
    return delScript(script.id);
  }

  @Override
  public Script attrScript(int id, int attr) {
    // An id of -1 means "look it up by attribute"; null comes back when there is no script or its
    // data is empty.
    if (id==-1) id=attrScriptId(attr);
    if (id==-1) return null;
    Script script=Script.ofAttr(id, attr);
    byte[] bData=IOWorker.unzip(binscalar("SELECT data FROM events WHERE id_event = %d", id));
    return isEmpty(bData)?null:script.init(bData);
  }

  @Override
  public Script typeScript(int type, int mode, boolean full) {
    int id=iscalar("SELECT id_event FROM events_types WHERE id_type = %d AND event_mode = %d", type, mode);
    if (id==-1) return null;
    Script script=Script.ofType(id, type, mode);
    // The lightweight Script without data is returned unless full is set.
    return full?script.init(IOWorker.unzip(binscalar("SELECT DATA FROM EVENTS WHERE id_event = %d", id))):script;
  }
  

  @Override
  public List<CalcAttr> calcedAttrsForTable(long node, int ida) {
    String sql="SELECT v.id_attr, v.id_fun, v.id_col, v.id_funattr, v.str_concat FROM virtual_attrs v, node n WHERE n.id_itemtype = v.id_type AND v.id_funattr = %d AND n.id_node = %d";
    // Unlike calcedAttrs, the type comes from the node's row, id_fun falls back to 0, and the
    // CalcAttr is not initialised.
    return list(sql, db->CalcAttr.of(db.ival(0), db.ival(1,0), db.ival(2), db.ival(3), db.sval(4)), ida, node);
  }
  

  @Override
  public boolean setScriptDataDB(int script, byte[] bdata, boolean isNew) {
    // A new script inserts the events row with its data; otherwise only the data column of the
    // existing row is updated.
    if (isNew) return insert("events").col("id_event", script).col("data", bdata).run();
    else return update("events", "id_event = %d", script).set("data", bdata);
  }

  @Override
  public List<Attr> scriptAttrs(int type) {
    String sql;
    // Type -1 lists every attribute that has a script; any other type limits the list to
    // attributes bound to that type through type_attr.
    if (type==-1) sql="SELECT e.id_attr, a.str_name "
        + " FROM events_attrs e, attrs a WHERE e.id_attr = a.id_attr";
    else sql="SELECT e.id_attr, a.str_name "
            + " FROM events_attrs e, attrs a, type_attr ta WHERE e.id_attr = a.id_attr AND e.id_attr = ta.id_attr AND ta.id_type = "+type;
    return list(sql, row->Attr.of(row.ival(0),row.sval(1)));
  }  
}
