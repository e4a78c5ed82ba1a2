/*
 * Reads, decodes, writes and describes one attribute value of a node, and changes the attribute's
 * own configuration. Reads go through val, which picks a decoder by the atp code; writes go
 * through setVal, which encodes the value and then fans out to setLink/setLinks, Table or
 * setAttrBytes. Each write may also update the Solr index, the node time, default values and
 * linked child attributes. The inner action classes wrap configuration and value changes in
 * LogEvent actions, so each change runs through act() and is logged with its old and new state.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IConf;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import static datamaster.db.clients.KEYS.DB_KEY;
import static datamaster.db.clients.KEYS.LINK_MULTI_BUILD;
import static datamaster.db.clients.KEYS.TBL_SOLR_BUILD;
import static datamaster.db.structs.STCond.isUserLink;
import static datamaster.utils.AttrTypes.isIntFlag;
import static datamaster.utils.AttrTypes.isLink;
import static datamaster.utils.AttrTypes.isStringable;
import static datamaster.utils.AttrTypes.isTable;
import static datamaster.utils.AttrTypes.simpleTypes;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.checkContains;
import static datamaster.utils.DMUtils.emptyObject;
import static datamaster.utils.DMUtils.fromBase64;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.isTrue;
import static datamaster.utils.DMUtils.parseIntO;
import static datamaster.utils.DMUtils.parseLocalDateTime;
import static datamaster.utils.DMUtils.parseLong;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.DMUtils.toBool;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.DMUtils.toDList;
import static datamaster.utils.DMUtils.toDouble;
import static datamaster.utils.DMUtils.toInt;
import static datamaster.utils.DMUtils.toLocalDate;
import static datamaster.utils.DMUtils.toStr;
import static datamaster.utils.DMUtils.wrapRnd;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

/**
 * The public fields are plain state shared by all methods; atp -1 means the code is unknown yet,
 * and val, setVal and scriptVal look it up from the configuration on first use and store it back.
 */
public class Attr {
  public String name = "", strParam = "";
  public int id = 0, type = -1, atp = -1, intParam1 = 0, intParam2 = 0;
  public boolean isCalc = false, isInherit = false, isDeny = false, isChild = false;

  /**
   * When false, value writes skip the Solr update and, for plain values, the node-time update as
   * well.
   */
  private boolean withSolr = true;
  /**
   * Null turns value-change logging off and also skips the attribute-name lookup that logging
   * needs.
   */
  private StringBuilder sjLogger = null;

  /**
   * Every other factory funnels into this one, so a new instance has only id, name and atp set and
   * keeps the other field defaults.
   */
  public static Attr of(int id, String name, int atp){ Attr ai = new Attr(); ai.id = id; ai.name = name; ai.atp = atp; return ai; }
  public static Attr of(int id){ return of(id, ""); }
  public static Attr of(int id, String name){ return of(id, name, -1); }
  public static Attr of(int id, int atp){ return of(id, "", atp); }
  public static Attr ofType(int id, int type){ return of(id).ofType(type); }
  public static Attr btn(int id, String name){ return of(id, name, 18); }

  public static Attr txt(int id, String name){ return of(id, name, 2); }
  public static Attr date(int id, String name){ return of(id, name, 4); }
  public static Attr str(int id, String name){ return of(id, name, 0); }
  public static Attr link(int id, String name){ return of(id, name, 8); }
  public static Attr flag(int id, String name){ return of(id, name, 5); }
  public static Attr integer(int id, String name){ return of(id, name, 1); }

  public Attr ofType(int type){ this.type = type; return this; }

  /**
   * Stores the link attribute in intParam1 and the parent attribute in intParam2; setChildAttrs
   * later matches intParam1 against a link attribute id.
   */
  public static Attr child(int id, int linkAttr, int parentAttr){
    Attr attr = Attr.of(id); attr.intParam1 = linkAttr; attr.intParam2 = parentAttr;
    return attr;
  }

  public String toString(){ return name; }

  public boolean canTune(){ return isTable(atp) || isLink(atp) || atp == 18; }
  public boolean isSimple(){ return simpleTypes().contains(atp); }

  /**
   * Appends the wrapRnd form of strParam to the name, so calling it twice appends twice.
   */
  public void wrapType(){ name += " " + wrapRnd(strParam); }

  public Attr withoutSolr(){ withSolr = false; return this; }
  public Attr withLogger(StringBuilder sjLogger){ this.sjLogger = sjLogger; return this; }

  /**
   * Each map value's joined text becomes strParam, and htType gives a pair per attribute id: slot
   * 0 is the type and slot 1 equals 1 when inherited. The result is sorted by name. Every
   * attribute id in ht needs an entry in htType.
   */
  public static List<Attr> fillMapAttrs(Map<Attr, StringJoiner> ht, Map<Integer, Integer[]> htType){
    return streamMap(ht).map((attr, val) -> {
      attr.strParam = val.toString();
      Integer[] type = htType.get(attr.id);
      attr.type = type[0];
      attr.isInherit = htType.get(attr.id)[1] == 1;
      return attr;
    }).sorted(a -> a.name).toList();
  }

  /**
   * A node of -1 keeps the current type field; any other node overwrites type with that node's
   * type before the cached CalcAttr runs. A null calculation from the cache yields null.
   */
  public Object calc(long node, Map<Integer, Object> card, ConnectItem con){
    type = node == -1 ? type : con.inode().type(node);
    CalcAttr ca = con.cache().calcAttr(this, con);
    return ca == null ? null : CalcAttr.of(ca).calc(node, type, card, con);
  }

  /**
   * For every role it checks that role's menu and toolbar, and for every type that type's toolbar.
   * Each place that references this attribute adds one row to res, tagged with the place and with
   * the role or type name.
   */
  public void mtUsing(List<Integer> types, List<Long> roles, List<List<String>> res, ConnectItem con){
    streamDM(roles).forEach(irole -> {
      mtUsing(con.iconf().menu(irole, false), id, res, "menu", "role: " + irole);
      mtUsing(con.iconf().toolbar(irole), id, res, "toolbar", "role: " + irole);
    });
    streamDM(types).forEach(itype -> mtUsing(con.iconf().toolbar(Form.of(itype)), id, res, "type toolbar", con.iconf().typeName(itype)));
  }

  /**
   * Matches the text 'Tag value="2/' + attr + '/'. With attr 15 this matches "2/15/" but not
   * "2/150/", because of the trailing slash.
   */
  private void mtUsing(String sdata, int attr, List<List<String>> res, String param1, String param2){
    if(isNotEmpty(sdata) && sdata.contains("Tag value=\"2/" + attr + "/")) res.add(List.of("3", param1, param2, "08-"));
  }

  /**
   * Only atp 16 values are unzipped here; every other type comes back exactly as val returns it.
   */
  public Object parseVal(long node, ConnectItem con){
    Object val = val(node, con);
    if(atp == 16) return IOWorker.unzip((byte[])val);
    return val;
  }

  /**
   * Decodes from bytes that were already loaded and keyed by attribute id, so it covers no link
   * types. A missing key gives null for the numeric and date cases.
   */
  public Object val(Map<Integer, byte[]> mpVals){
    Object bval;
    switch(atp){
      case 0, 3 -> { return toStr(mpVals.get(id)); }
      case 1, 5 -> { bval = mpVals.get(id); return bval == null ? null : toInt((byte[]) bval); }
      case 2 -> { return IOWorker.unzipToStr(mpVals.get(id)); }
      case 4 -> { bval = mpVals.get(id); return bval == null ? null : toLocalDate((byte[])bval); }
      case 7 -> { return toDList(String.class, IOWorker.unzip(mpVals.get(id))); }
      case 11 -> { bval = mpVals.get(id); return bval == null ? null : toDouble((byte[])bval); }
      case 16 -> { return mpVals.get(id); }
      default -> { return null; }
    }
  }

  public Object val(long node, ConnectItem con){ return val(node, con, true); }

  /**
   * The storage key comes from DB_KEY with id and atp, so atp must be resolved before it is built.
   * atp 8 yields the first linked node or -1L when there is none, never null. atp 9 yields the
   * whole list, and withCheck is passed straight to the links lookup.
   */
  public Object val(long node, ConnectItem con, boolean withCheck){
    if(atp == -1) atp = con.iconf().attrType(id);
    String prefix = DB_KEY(id, atp);
    Object bval;
    switch(atp){
      case 0, 3 -> { return toStr(con.inode().attrBytes(id, node, prefix)); }
      case 1, 5 -> { bval = con.inode().attrBytes(id, node, prefix); return bval == null ? null : toInt((byte[])bval); }
      case 2 -> { return IOWorker.unzipToStr(con.inode().attrBytes(id, node, prefix)); }
      case 4 -> { bval = con.inode().attrBytes(id, node, prefix); return bval == null ? null : toLocalDate((byte[])bval); }
      case 7 -> { return toDList(String.class, IOWorker.unzip(con.inode().attrBytes(id, node, prefix))); }
      case 8 -> { List<Long> lnodes = con.inode().links(id, node, withCheck); return isEmpty(lnodes) ? -1L : lnodes.get(0).longValue(); }
      case 9 -> { return con.inode().links(id, node, withCheck); }
      case 11 -> { bval = con.inode().attrBytes(id, node, prefix); return bval == null ? null : toDouble((byte[])bval); }
      case 16 -> { return con.inode().attrBytes(id, node, prefix); }
      default -> { return null; }
    }
  }

  /**
   * An unchecked cast of whatever val returns, so the caller must only use it for atp values that
   * decode to a list.
   */
  public <T> List<T> valList(long node, ConnectItem con){
    Object res = val(node, con);
    return (List<T>)res;
  }

  /**
   * Collects the last cell of each row whose nCol cell passes isTrue and whose last cell is
   * non-empty, then keeps only the ids that also appear as nodes in the STQuery result. Example:
   * if the selected rows give "10,11" and the query returns only node 10, the result is "10".
   */
  public String checkedTable(int nCol, long node, ConnectItem con){
    List<List<String>> rows = valList(node, con);
    String sval = "";
    // The row-size check keeps row.get(nCol) in range for short rows.
    if(isNotEmpty(rows))
      sval = streamDM(rows).filter(row -> row.size() > nCol && row.get(nCol) != null && isTrue(row.get(nCol)) && !row.get(row.size() - 1).isEmpty())
          .map(row -> assertNull(row.get(row.size() - 1))).join(",");
    if(isNotEmpty(sval)){
      RowResults res = STQuery.of(id, node).withConn(con).all(false);
      Set<String> dctCheck = streamDM(res.data).mapSet(rr -> assertNull(rr.node));
      sval = streamDM(sval.split(",")).filter(dctCheck::contains).join(",");
    }
    return sval;
  }

  /**
   * Joins each row's cells with spaces and the rows with newlines; an empty table gives an empty
   * string.
   */
  public String tableFlat(long node, ConnectItem con){
    List<List<String>> tbl = valList(node, con);
    return streamDM(tbl).map(sl -> streamDM(sl).join(" ")).join("\n");
  }

  public boolean setVal(long node, Object val, ConnectItem con){ return setVal(node, val, con, null); }

  /**
   * Returns true when the write path ran, or when setAttrBytesDb reported true. It returns false
   * for a negative node or id, an unhandled atp, or any exception, which is logged rather than
   * thrown.
   */
  public boolean setVal(long node, Object val, ConnectItem con, List<Long> defaultChildren){
    try{
      if(node < 0 || id < 0) return false;
      // The "recalc#" marker replaces the given value with a fresh calculation.
      if("recalc#".equals(val)){
        val = calc(node, null, con);
      }
      if(atp == -1) atp = con.iconf().attrType(id);
      // A raw byte value is first turned back into a typed object by AttrType, and an empty array
      // counts as clearing the value.
      if(val instanceof byte[] bval) val = bval.length == 0 ? null : AttrType.of(atp).recover(bval);
      String attrName = sjLogger != null ? con.iconf().attrName(id) : "";

      if(atp == 8 || atp == 9){
        // The old value is read before the write, so the log holds both the before and after
        // values.
        if(sjLogger != null) sjLogger.append(LogEvent.lgItem(2, attrName, assertNull(val(node, con)), assertNull(val)));
        if(atp == 8){ setLink(node, checkLong(val), con); return true; }
        else{ setLinks(node, checkLongList(val), con); return true; }
      }else if(atp == 7 || atp == 17){
        if(sjLogger != null) sjLogger.append(LogEvent.lgItem(3, attrName));
        Table.of(id).setVal(node, val, con);
        return true;
      }

      if(sjLogger != null) sjLogger.append(LogEvent.lgItem(4, attrName, assertNull(val(node, con)), assertNull(val)));
      String prefix = DB_KEY(id, atp);
      if(atp == 2){
        // An empty value is stored as null, so it clears the stored bytes instead of saving an
        // empty zip.
        if(emptyObject(val)) val = null;
        byte[] bval = val == null ? null : IOWorker.zip(assertNull(val));
        return setAttrBytes(node, bval, val, prefix, con, defaultChildren);
      }else if(isStringable(atp)){
        if(emptyObject(val)) val = null;
        byte[] bval = val == null ? null : toBytes(val.toString());
        return setAttrBytes(node, bval, val, prefix, con, defaultChildren);
      }else if(isIntFlag(atp)){
        // parseSetInt may return null for unparseable input, and that null is passed on to toBytes
        // and setAttrBytes.
        val = parseSetInt(val);
        return setAttrBytes(node, toBytes(val), val, prefix, con, defaultChildren);
      }else if(atp == 4){
        // A LocalDate becomes midnight of that day, and any other non-null value is parsed from
        // its string, so only LocalDateTime or null reaches toBytes.
        if(val instanceof LocalDate ld) val = ld.atStartOfDay();
        if(val != null && !(val instanceof LocalDateTime)) val = parseLocalDateTime(val.toString());
        return setAttrBytes(node, toBytes(val), val, prefix, con, defaultChildren);
      }else if(atp == 11){
        val = parseSetDouble(val);
        return setAttrBytes(node, toBytes(val), val, prefix, con, defaultChildren);
      }else if(atp == 16){
        // Image bytes take their own path: setDefaultBytes gets false instead of true, and no Solr
        // update or child propagation happens here.
        byte[] buf = parseImg(val);
        if(con.inode().setAttrBytesDb(id, prefix, node, buf)) return true;
        con.inode().setNodeTime(node);
        con.inode().setDefaultBytes(id, node, buf, val, prefix, false, defaultChildren);
        return true;
      }
      return false;
    }catch(Exception ex){
      con.log("Attr.setVal", ex, id, node, val);
      return false;
    }
  }

  /**
   * The single link is stored as a one-row, one-cell list under the "R" prefix; a link of -1
   * stores null and clears it. Solr uses "R" plus the id as its key, and children are updated only
   * when the cache reports parent attributes for this id.
   */
  private void setLink(long node, long link, ConnectItem con){
    if(node < 0) return;
    byte[] bval = link == -1 ? null : toBytes(singleList(singleList(assertNull(link))));
    if(con.inode().setAttrBytesDb(id, "R", node, bval)) return;
    if(withSolr) con.solrAttr().setAttr("R" + id, node, link == -1 ? null : assertNull(link));
    if(!con.cache().noChildParentAttr(id, con)) setChildAttrs(node, link, con);
  }

  /**
   * Each link becomes its own one-cell row, and an empty or null list clears both storage and the
   * Solr entry.
   */
  private void setLinks(long node, List<Long> links, ConnectItem con){
    byte[] bval = isEmpty(links) ? null : toBytes(streamDM(links).mapList(lv -> singleList(assertNull(lv))));
    if(con.inode().setAttrBytesDb(id, LINK_MULTI_BUILD(id), node, bval)) return;
    if(withSolr) con.solrAttr().setAttr("R" + id, node, isEmpty(links) ? null : streamDM(links).mapList(Object::toString));
  }

  public void addDelLinks(boolean isAdd, long node, List<Long> links, ConnectItem con){
    if(node < 0) return;
    if(isAdd) addLinks(node, links, con);
    else delLinks(node, links, con);
  }

  /**
   * Appends only links not already present to the list that links returns, so duplicates are
   * skipped while order is kept. Example: existing [1,2] plus [2,3] gives [1,2,3].
   */
  public void addLinks(long node, List<Long> links, ConnectItem con){
    if(isEmpty(links)) return;
    List<Long> exLinks = con.inode().links(id, node, false);
    exLinks.addAll(streamDM(links).filterList(ref -> !exLinks.contains(ref)));
    setLinks(node, exLinks, con);
  }

  /**
   * Removes every existing link that appears in the given list; ids that are not linked are
   * ignored.
   */
  public void delLinks(long node, List<Long> links, ConnectItem con){
    if(isEmpty(links)) return;
    List<Long> exLinks = con.inode().links(id, node, false);
    exLinks.removeIf(links::contains);
    setLinks(node, exLinks, con);
  }

  /**
   * When setAttrBytesDb returns true, the method stops and reports true. Otherwise it updates Solr
   * and the node time, and returns early when there are neither default children nor child-parent
   * attributes.
   */
  private boolean setAttrBytes(long node, byte[] bval, Object val, String prefix, ConnectItem con, List<Long> defChildren){
    if(node < 0) return false;
    if(con.inode().setAttrBytesDb(id, prefix, node, bval)) return true;
    if(withSolr){ con.solrAttr().setAttr(prefix, node, val); con.inode().setNodeTime(node); }
    boolean noChild = con.cache().noChildParentAttr(id, con);
    if(con.cache().noDefChilds(con) && noChild) return true;
    // setDefaultBytes may return the nodes that received the value as a default; the edited node
    // is then added to that list so children of all of them are updated.
    List<Long> defNodes = con.inode().setDefaultBytes(id, node, bval, val, prefix, true, defChildren);
    if(!noChild){
      List<Long> children = defNodes == null ? new ArrayList<>() : defNodes;
      children.add(node);
      children.forEach(iChild -> setChildAttrs(iChild, val, con));
    }
    return true;
  }

  /**
   * For each link attribute that points at this one, Solr gives pairs of [child node, parent
   * attribute]. Every child attribute whose intParam1 is that link attribute gets val through
   * setVal, which can cascade further down.
   */
  public void setChildAttrs(long node, Object val, ConnectItem con){
    Set<Integer> linkAttrs = con.cache().linkAttrs(id, con);
    linkAttrs.forEach(linkAttr -> {
      List<Object[]> updatedNodes = con.solrAttr().childAttrsNodes(node, linkAttr);
      updatedNodes.forEach(array -> {
        List<Attr> lst = con.cache().linksByParentAttr((Integer)array[1], id);
        streamDM(lst).withAll(la -> linkAttr == la.intParam1, la -> la.setVal((Long)array[0], val, con));
      });
    });
  }

  /**
   * Id -2 lists type names, id -1 lists labels, and atp 7 uses the first table column's Solr key.
   * The result is sorted and capped at 1000 entries.
   */
  public List<String> allValues(ConnectItem con){
    List<String> lstRes;
    if(id == -2) lstRes = con.iconf().allTypeNames();
    else{
      String prefix;
      if(id == -1) prefix = "Label";
      else if(atp == 7) prefix = TBL_SOLR_BUILD(id, 0);
      else prefix = DB_KEY(id, atp);
      lstRes = con.solrAttr().hints(prefix, "", 1000);
    }
    lstRes.sort(String::compareTo);
    return lstRes.size() > 1000 ? lstRes.subList(0, 1000) : lstRes;
  }

  /**
   * Only simple attributes with a non-negative id narrow the Solr hint search by key; everything
   * else searches with an empty prefix, up to 20 hints.
   */
  public List<String> hints(String term, ConnectItem con){
    String prefix = "";
    if(id >= 0 && isSimple()) prefix = DB_KEY(id, atp);
    return con.solrAttr().hints(prefix, term, 20);
  }

  /**
   * A start of 0 or below takes all nodes of the type; otherwise it takes the children of start.
   * It returns null when there are no nodes, and otherwise maps each non-empty value that matches
   * the term to the nodes holding it.
   */
  public Map<String, List<Long>> distinctValues(long start, String term, int type, ConnectItem con){
    List<Long> children;
    if(start <= 0) children = con.solrAttr().typeIds(type);
    else children = streamDM(con.solrAttr().allChildren(start)).mapList(DMUtils::parseLong);
    if(isEmpty(children)) return null;
    Map<String, List<Long>> dctVals = new HashMap<>();
    streamDM(children).forEach(ln -> {
      String strval = assertNull(val(ln, con));
      if(!strval.isEmpty() && (isEmpty(term) || checkContains(strval, term))){ dctVals.computeIfAbsent(strval, key -> new ArrayList<>());dctVals.get(strval).add(ln); }
    });
    return dctVals;
  }

  /**
   * For user links the value comes from the User record. Id -22 is Base64-decoded, with empty
   * values becoming null, and id -10 is parsed as an int when the parent attribute's type code is
   * 1. Non-user links read the node value.
   */
  public Object childVal(long link, boolean isUser, int parentAttr, ConnectItem con){
    if(isUser){
      Object oval = User.of(link).attrDB(id, con);
      if(id == -22){
        if(emptyObject(oval)) oval = null;
        else oval = fromBase64(oval.toString());
      }
      if(id == -10 && con.iconf().attrType(parentAttr) == 1)
        oval = parseIntO(oval);
      return oval;
    }
    return val(link, con);
  }

  /**
   * Ids -2, -3 and -4 give the type name or an entry of the node's service data, keyed by the id
   * in angle brackets; -3 reads entry 1 and -4 reads entry 0. All other ids use the attribute name
   * and the strDate text of the value.
   */
  public DictVal searchResult(long node, ConnectItem con){
    if(id == -2) return DictVal.of("<-2>", con.iconf().typeName(con.inode().type(node)));
    if(id == -3 || id == -4){
      List<String> dates = con.inode().serviceData(node);
      String dVal = id == -3 ? dates.get(1) : dates.get(0);
      return DictVal.of("<" + id + ">", dVal);
    }
    String sval = strDate(val(node, con));
    return DictVal.of(con.iconf().attrName(id), sval);
  }

  /**
   * Walks up the parent chain from the node's parent and returns the first ancestor that has this
   * attribute, or -1 when the root is passed first. The node itself is never checked.
   */
  public long inheritParent(long node, ConnectItem con){
    long idn = node;
    do{
      idn = con.inode().parent(idn);
      if(idn == -1) return -1;
    }while(!con.inode().hasNodeAttr(id, idn));
    return idn;
  }

  /**
   * Returns 0 when no ancestor has the attribute; otherwise 1 or 2, depending on the node's
   * inherit flag for this attribute.
   */
  public int inheritParam(long node, ConnectItem con){
    long ip = inheritParent(node, con);
    if(ip == -1) return 0;
    return con.inode().inherit(id, node) ? 1 : 2;
  }

  /**
   * Returns null when no child attributes are configured. Whether the link points to users is
   * decided once from the table conditions, and non-user byte values of type-16 attributes are
   * unzipped.
   */
  public Map<Integer, Object> childVals(long link, ConnectItem con){
    List<Attr> attrs = con.iconf().childAttrs(type, id);
    if(isEmpty(attrs)) return null;
    boolean isUser = isUserLink(con.iconf().tableCondsInit(id));
    Map<Integer, Object> mp = new HashMap<>();
    streamDM(attrs).forEach(ai -> {
      Object val = Attr.of(ai.atp).childVal(link, isUser, ai.id, con);
      if(con.iconf().attrType(ai.id) == 16 && val instanceof byte[] && !isUser)
        val = IOWorker.unzip((byte[])val);
      mp.put(ai.id, val);
    });
    return mp;
  }

  /**
   * Accepts Integer, Long, a non-empty List (its first element is cast to long) or a numeric
   * String. null and any other type give -1, which setLink treats as clearing the link.
   */
  private long checkLong(Object val){
    if(val == null) return -1;
    if(val instanceof Integer) return ((Integer)val).longValue();
    if(val instanceof Long) return (long)val;
    if(val instanceof List && isNotEmpty((List)val)) return (long)((List)val).get(0);
    if(val instanceof String) return parseLong(val.toString());
    return -1;
  }

  private List<Long> checkLongList(Object val){
    if(val instanceof List) return (List<Long>)val;
    return null;
  }

  /**
   * Integers and null pass through unchanged, Booleans become 1 or 0, and Doubles are truncated,
   * so 3.7 gives 3. Other values parse from their string form, and a failed parse gives null.
   */
  public static Object parseSetInt(Object oval){
    if(oval != null && !(oval instanceof Integer)){
      if(oval instanceof Boolean) return (Boolean)oval ? 1 : 0;
      else if(oval instanceof Double) return ((Double)oval).intValue();
      else{
        try{
          oval = Integer.parseInt(assertNull(oval));
        }catch(Exception ex1){ oval = null; }
      }
    }
    return oval;
  }

  /**
   * A comma decimal separator is accepted, so "3,5" gives 3.5; an unparseable value gives null.
   */
  public static Object parseSetDouble(Object oval){
    if(oval != null && !(oval instanceof Double)){
      try{
        oval = Double.parseDouble(oval.toString().replace(',', '.'));
      }catch(Exception ex1){ oval = null; }
    }
    return oval;
  }

  /**
   * Strings must start with "Base64", and the six characters of that marker are stripped before
   * decoding. Other types give null, and an empty result also becomes null.
   */
  private static byte[] parseImg(Object val){
    byte[] bval = null;
    if(val != null){
      if(val instanceof byte[])
        bval = (byte[])val;
      else if(val.toString().startsWith("Base64"))
        bval = fromBase64(val.toString().substring(6));
    }
    return bval != null && bval.length == 0 ? null : bval;
  }

  /**
   * Tries the option sets in the order mode 1, then mode 3, then mode 2, and returns the first one
   * found.
   */
  public Attr childExtraParams(IConf ic){
    Attr ai = childParams(ic);
    if(ai == null) ai = childUserParams(ic);
    return ai == null ? childFileParams(ic) : ai;
  }

  public Attr childParams(IConf ic){ return ic.childOpt(id, type, 1); }
  private Attr childFileParams(IConf ic){ return ic.childOpt(id, type, 2); }
  private Attr childUserParams(IConf ic){ return ic.childOpt(id, type, 3); }

  /**
   * Finds the "<id>param</id>" entry, then the next "<boolVal>" after it, and checks the character
   * right after that 9-character tag. For example, "<id>5</id><boolVal>1" with param 5 gives true.
   * A table without parameters gives false.
   */
  public boolean hasFilterField(IConf ic, int param){
    String sparams = assertNull(ic.tableParams(id));
    int idx = sparams.indexOf("<id>" + param + "</id>");
    int idx2 = idx == -1 ? -1 : sparams.indexOf("<boolVal>", idx);
    return idx2 != -1 && sparams.charAt(idx2 + 9) == '1';
  }

  public String typeName(ConnectItem con){ return con.iconf().typeName(type); }
  public String attrName(ConnectItem con){ return con.iconf().attrName(id); }

  /**
   * Stores param1 first and stops with false if that fails. For param1 4 with params, the mode
   * comes from the params: a name without an atp gives mode 1, and otherwise the first table
   * condition decides between modes 3, 2 and 1. Without conditions it returns true and changes no
   * options. Any other param1 clears the mode 1 options.
   */
  public boolean setChildParams(ConnectItem con, int attrParam1, Attr params){
    if(!con.iconf().setAttrParam1(this, attrParam1)) return false;
    if(attrParam1 == 4){
      if(params != null){
        if(params.atp == -1 && isNotEmpty(params.name))
          return new SetChildParams(con, params, 1).act();
        List<Cond> conds = con.iconf().tableConds(params.id);
        if(isNotEmpty(conds)){
          if(conds.get(0).isUserCond()) return new SetChildParams(con, params, 3).act();
          else if(conds.get(0).isFileCond()) return new SetChildParams(con, params, 2).act();
          else return new SetChildParams(con, params, 1).act();
        }
      }
      return true;
    }else return new SetChildParams(con, null, 1).act();
  }

  /**
   * Decodes stored bytes into a value for scripts; any decoding exception gives null. For atp 5, a
   * one-byte value is read as a boolean and a longer one as an int, and both map to 1 or 0.
   */
  public Object scriptVal(byte[] bval){
    try{
      if(atp == 4) return toLocalDate(bval);
      if(atp == 11) return toDouble(bval);
      if(atp == 1 || atp == 8) return toInt(bval);
      if(atp == 5)
        return bval.length == 1 ? (toBool(bval) ? 1 : 0) : (toInt(bval) == 1 ? 1 : 0);
      return toStr(bval);
    }catch(Exception ex){ return null; }
  }

  /**
   * Link values become text or null, and multi-links become a comma-joined id list. atp 17 returns
   * rows directly unless isCycleTable is set, in which case it returns joined ids. Negative ids
   * pick node metadata, and atp 5 turns a missing value into 0.
   */
  public Object scriptVal(long node, ConnectItem con, boolean isCycleTable){
    Object valres;
    if(atp == 8){
      long ival = (long)val(node, con, false);
      valres = ival == -1 ? null : assertNull(ival);
    }else if(atp == 9){
      List<Long> nodes = valList(node, con);
      valres = isEmpty(nodes) ? null : streamDM(nodes).map(Object::toString).join(",");
    }else if(atp == 17){
      if(!isCycleTable){
        STQuery st = STQuery.of(id, node);
        RowResults results = st.withConn(con).all(false);
        List<Table.Col> cols = con.iconf().tableCols(id);
        // Grouped queries return statistic rows with every cell formatted by strDate as
        // "dd.MM.yyyy"; ungrouped queries return the parsed string rows.
        if(!st.groupingST) return results.parseRowsStr(cols);
        else{
          List<Object[]> rows = results.parseStatRows(cols);
          return streamDM(rows).mapList(array -> intRange(0, array.length)
              .mapList(i -> strDate(array[i], "dd.MM.yyyy")));
        }
      }else{
        String sjoin = STQuery.of(id, node).withConn(con).ids();
        valres = isEmpty(sjoin) ? null : sjoin;
      }
    }else if(id == -1) valres = con.inode().label(node);
    else if(id == -3) valres = con.inode().parent(node);
    else if(id == -5) valres = con.inode().serviceData(node).get(1);
    else if(id == -4) valres = con.inode().serviceData(node).get(0);
    else if(id == -7) valres = con.iconf().typeName(con.inode().type(node));
    else if(atp == 7) valres = val(node, con);
    else{
      valres = val(node, con);
      if(atp == 5 && valres == null) valres = 0;
    }
    return valres;
  }

  /**
   * run stores the id returned by addAttr, and -1 counts as failure. An atp of 501 logs just the
   * name; any other atp also logs the type name.
   */
  public class Create extends LogEvent.ActConf {
    public Create(ConnectItem con){ super(con); }

    protected int logEvent(){ return 709; }
    protected String logInfo(){ return atp == 501 ? item(0, name) : item(1, typeName(con), name); }
    protected long logId(){ return id; }

    protected boolean run(){
      id = con.iconf().addAttr(Attr.this);
      return id != -1;
    }

    /**
     * Returns whatever id holds after act, so callers get the new id when run succeeded.
     */
    public int result(){
      act();
      return id;
    }
  }

  public class SetName extends LogEvent.ActConf {
    private final String old;

    /**
     * The old name is read from the configuration, while the name field is expected to hold the
     * new name when the log is written.
     */
    public SetName(ConnectItem con){ super(con); old = attrName(con); }

    protected int logEvent(){ return 710; }
    protected String logInfo(){ return item(0, old, name); }
    protected long logId(){ return id; }
    protected boolean run(){ return con.iconf().setAttrName(Attr.this); }
  }

  public class SetVal extends LogEvent.ActNode {
    private final long node;
    private final Object val;

    public SetVal(ConnectItem con, long node, Object val){
      super(32768L, con);
      this.node = node;
      this.val = val;
    }

    protected Node actNode(){ return Node.of(node); }

    /**
     * A denial from the base check is lifted when the attribute's param1 is 3. The check also
     * loads the node's type into the outer type field, which is used later for the attribute
     * lookups.
     */
    protected boolean illegal(){
      if(super.illegal()){
        type = con.inode().type(node);
        int param = con.iconf().attrParam1(Attr.this);
        return param != 3;
      }
      return false;
    }

    protected long logId(){ return node; }
    protected int logEvent(){ return 302; }
    protected String logInfo(){ return item(3, con.iconf().attrName(id), con.inode().label(node)); }
    protected String logDetails(){ return item(5, assertNull(val)); }
    protected boolean run(){ return setVal(node, val, con); }
  }

  /**
   * mode 1 reads and writes param1, and any other mode uses param2. The old value is captured at
   * construction, so an equal new value counts as no change.
   */
  public class SetParam extends LogEvent.ActConf {
    private final int mode, old, val;

    public SetParam(ConnectItem con, int val, int mode){
      super(con);
      this.mode = mode;
      this.val = val;
      this.old = mode == 1 ? con.iconf().attrParam1(Attr.this) : con.iconf().attrParam2(Attr.this);
    }

    protected boolean noChanges(){ return val == old; }
    protected int logEvent(){ return 727; }
    protected String logInfo(){ return mode == 1 ? item(0, attrName(con), typeName(con)) : item(1, attrName(con), typeName(con)); }
    protected long logId(){ return id; }
    protected String logDetails(){ return item(0, assertNull(old), assertNull(val)); }
    protected boolean run(){
      return mode == 1 ? con.iconf().setAttrParam1(Attr.this, val) : con.iconf().setAttrParam2(Attr.this, val);
    }
  }

  /**
   * Logs only when the function differs from the one configured before; a missing configuration
   * counts as -1.
   */
  public class SetButtonParams extends LogEvent.ActConf {
    private final String param;
    private final int fun, oldFun;

    public SetButtonParams(ConnectItem con, String param, int fun){
      super(con);
      this.param = param;
      this.fun = fun;
      CalcAttr ca = con.iconf().buttonParams(id);
      this.oldFun = ca == null ? -1 : ca.fun;
    }

    protected int logEvent(){ return 727; }
    protected String logInfo(){ return item(2, attrName(con)); }
    protected long logId(){ return id; }
    protected String logDetails(){ return fun == -1 ? item(1) : item(2, assertNull(fun)); }
    protected void log(){ if(fun != oldFun) super.log(); }
    protected boolean run(){ return con.iconf().setButtonsParams(id, param, fun); }
  }

  /**
   * The old type is read from the configuration at construction, while the atp field must already
   * hold the new type for logging and run.
   */
  public class SetAttrType extends LogEvent.ActConf {
    private final int old;
    private final Function<Integer, String> atpName;

    public SetAttrType(ConnectItem con, Function<Integer, String> atpName){
      super(con);
      this.atpName = atpName;
      this.old = con.iconf().attrType(id);
    }

    protected int logEvent(){ return 727; }
    protected String logInfo(){ return item(6, attrName(con), atpName.apply(old), atpName.apply(atp)); }
    protected long logId(){ return id; }
    protected boolean run(){ return con.iconf().setAttrType(Attr.this); }
  }

  public class SetCalcFun extends LogEvent.ActConf {
    private final CalcAttr fun;

    public SetCalcFun(ConnectItem con, CalcAttr fun){
      super(con);
      this.fun = fun;
    }

    protected int logEvent(){ return 727; }
    protected String logInfo(){ return item(7, attrName(con), typeName(con)); }
    protected long logId(){ return id; }
    protected String logDetails(){ return fun == null ? item(3) : fun.toString(); }
    protected boolean run(){ return con.iconf().setCalcFun(Attr.this, fun); }
  }

  /**
   * hasParams records whether options for this mode already exist, so clearing with null params is
   * a no-op only when there is nothing to clear.
   */
  public class SetChildParams extends LogEvent.ActConf {
    private final int mode;
    private final Attr params;
    private final boolean hasParams;

    public SetChildParams(ConnectItem con, Attr params, int mode){
      super(con);
      this.mode = mode;
      this.params = params;
      if(mode == 1) hasParams = childParams(con.iconf()) != null;
      else if(mode == 2) hasParams = childFileParams(con.iconf()) != null;
      else hasParams = childUserParams(con.iconf()) != null;
    }

    protected boolean noChanges(){ return params == null && !hasParams; }
    protected int logEvent(){ return 727; }
    protected String logInfo(){
      if(mode == 1) return item(3, attrName(con), typeName(con));
      else if(mode == 2) return item(4, attrName(con), typeName(con));
      else return item(5, attrName(con), typeName(con));
    }
    protected long logId(){ return id; }
    protected String logDetails(){ return params == null ? item(3) : "link = '" + params.id + "', attr = '" + params.atp + "'"; }

    protected boolean run(){ return con.iconf().setChildOptions(Attr.this, params, mode); }
  }

  public class Del extends LogEvent.ActConf {
    /**
     * Overwrites the name field with the configured name so the log can show it after deletion.
     * logId is -1 without a type, the type id when the name is empty, and the attribute id
     * otherwise.
     */
    public Del(ConnectItem con){ super(con); name = con.iconf().attrName(id); }

    protected int logEvent(){ return 711; }
    protected String logInfo(){ return type == -1 ? item(0, assertNull(id)) : item(1, name, typeName(con)); }
    protected long logId(){ return type == -1 ? -1 : isEmpty(name) ? type : id; }
    protected boolean run(){ return con.iconf().delAttr(Attr.this); }
  }
}
