/*
 * Stores and reads the application's configuration in HBase: types, attributes, forms and views,
 * card controls and their conditions, folder trees, charts, modals, REST methods, tasks, table
 * settings, menus, toolbars and CSS styles. Each piece lives as a column on a row of a table such
 * as "types", "attrs", "options", "forms", "rest", "tasks", "charts", "events" or "styles".
 * Settings that depend on both an attribute and a type are columns on the attribute row named
 * "t<type>" plus a suffix, so one attribute carries separate settings for every type that lists
 * it. Folder trees are stored whole as one serialized list of string maps: every change reads the
 * full list, edits it in memory and writes it all back. New ids come from confSecId, and attribute
 * types are kept in the shared cache held by the connection item.
 */
package datamaster.db.clients.hbase;

import datamaster.db.clients.IConf;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Control;
import datamaster.db.dataobjects.FaceItem;
import datamaster.db.dataobjects.Folder;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Modal;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.TableParams;
import datamaster.db.dataobjects.Task;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.PanelData;
import datamaster.db.structs.STCond;
import datamaster.db.structs.STQuery;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.hbase.ExportHbase;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.ImportHbase;
import datamaster.utils.hbase.PutCmd;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoCond;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoSTCond;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTableCol;
import datamaster.utils.structs.ProtoType;
import datamaster.utils.structs.ProtoTypeAttr;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import static datamaster.db.clients.KEYS.LINK_MULTI_BUILD;
import static datamaster.db.clients.KEYS.LINK_ONE_BUILD;
import static datamaster.db.clients.KEYS.LINK_USER_BUILD;
import static datamaster.db.clients.KEYS.TBL_DB_BUILD;
import static datamaster.db.clients.KEYS.TBL_SOLR_BUILD;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.entry;
import static datamaster.utils.DMUtils.is1;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLong;
import static datamaster.utils.DMUtils.timeWin;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.DMUtils.toClass;
import static datamaster.utils.DMUtils.toDList;
import static datamaster.utils.DMUtils.toInt;
import static datamaster.utils.DMUtils.toList;
import static datamaster.utils.DMUtils.toListBytes;
import static datamaster.utils.DMUtils.toMap;
import static datamaster.utils.DMUtils.toStr;
import static datamaster.utils.DMUtils.wrapAngle;
import static datamaster.utils.IOWorker.unzip;
import static datamaster.utils.IOWorker.unzipToStr;
import static datamaster.utils.IOWorker.zip;
import static datamaster.utils.StreamDM.arrayToList;
import static datamaster.utils.StreamDM.cycleDM;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

/**
 * Every read and write goes through the inherited HBase helpers; the connection item supplies the
 * cache, logging, the current user and the other clients (search index, admin, node and script
 * access) that some operations reach into.
 */
public class ConfHbase extends HBaseClient implements IConf {
    /**
     * Connection item this store was built from; every method reaches its cache and sibling
     * clients through it.
     */
    private final ConnectItemHbase con;

    public ConfHbase(ConnectItemHbase ci) {
        // Opens the inherited client on the connection item's server and database.
        super(ci.server, ci.db());
        con = ci;
    }

    /**
     * Hands the cache two loaders, one that reads a single attribute's id_attrtype and one that
     * scans every attrs row into an id-to-type map; which loader runs, and when, is up to the
     * cache.
     */
    @Override public int attrType(int attr) {
        return con.cache().attrType(attr,
                () -> iscalar("attrs", "id_attrtype", attr),
                () -> {
                    Map<Integer,Integer> mp = new HashMap<>();
                    // Column 0 is id_attrtype, so each row maps its integer key to its attribute
                    // type.
                    rows("attrs", row->  mp.put(row.ikey(), row.ival(0)), "id_attrtype");
                    return mp;
                });
    }

    /**
     * The cache is updated before the write, and stays updated even if the put returns false.
     */
    @Override public boolean setAttrType(Attr attr) {
        con.cache().setAttrType(attr.id, attr.atp);
        return put("attrs", attr.id, "id_attrtype", attr.atp);
    }

    /**
     * Increments the counter in column dlong of options row id and returns the new value; any
     * exception is logged and reported as -1.
     */
    @Override public Long seqId(int id) {
        try {
            return inc("options", "dlong", id);
        }
        catch (Exception ex) {
            con.log("ConfHbase.seqId", ex);
            return -1L;
        }
    }

    @Override public int extraFileParam() {
        // A negative stored value is reported as 0.
        return Math.max(iscalar("options", "storage_param", 0), 0);
    }

    @Override public void setExtraFileParam(int val) {
        put("options", 0, "storage_param", val);
    }

    @Override public List<Chart> charts() {
        // Column index 0 is str_name and 1 is chart_type, matching the order of the names passed
        // after the mapper.
        return list("charts", row-> Chart.of(row.ikey(), row.sval0(), row.ival(1)), "str_name", "chart_type");
    }

    @Override public byte[] chartData(int id) {
        return binScalar("charts", "form_xml", id);
    }

    @Override public boolean delChart(int id) {
        return del("charts", id);
    }

    @Override public boolean setChartData(Chart chart) {
        // Empty chart data is written as null rather than as an empty array.
        return put("charts", chart.id, "form_xml", isEmpty(chart.data)? null : chart.data);
    }

    @Override public int addChart(String name) {
        // The id comes from confSecId, so it is never a key already present in charts; only the
        // name is written here, and the type and data come from later setChart and setChartData
        // calls.
        int id = confSecId("charts");
        put("charts", id, "str_name", name);
        return id;
    }

    @Override public boolean setChart(Chart chart) {
        return put("charts", PutCmd.of(chart.id).add("str_name", chart.name).add("chart_type", chart.type));
    }

    @Override public Chart chart(int id) {
        return scalar("charts", id, row->  Chart.of(id, row.sval0(), row.ival(1)), null, "str_name", "chart_type");
    }

    @Override public boolean isExistType(int type) {
        return existsKey("types", type);
    }

    @Override public String userTableProfile(int attr) {
        // Per-user table settings sit on the current user's row of users, in a column named "a"
        // followed by the attribute id; delAttrConfig writes null to the same column for every
        // user.
        return sscalar("users", "a"+attr, con.user());
    }

    @Override public List<String> tableFaceStyles(int attr) {
        ProtoTable rti = tableConfig(attr);
        // An attribute with no table config or no face data yields an empty list, never null.
        if (rti == null || isEmpty(rti.faceData)) {
            return new ArrayList<>();
        }
        return streamDM(FaceItem.parse(rti.faceData)).mapList(FaceItem::initTableStyle);
    }

    /**
     * Fills the query from the attribute's search conditions in a fixed order: no conditions marks
     * a file query and stops, a user-link set marks a user link and stops, and otherwise the first
     * condition supplies the tree flag, the statistic attribute and the searched types for the
     * whole query.
     */
    @Override public void prepareSTQuery(STQuery query) {
        List<STCond> stConds = tableCondsInit(query.attr);
        if (isEmpty(stConds)) {
            query.fileST = true;
            return;
        }
        if (STCond.isUserLink(stConds)) {
            query.isUserLink = true;
            return;
        }
        STCond cond = stConds.get(0);
        query.isTree = cond.isTree;
        // A statistic attribute of 0 means none and is stored as -1; grouping applies only with a
        // statistic attribute on a non-tree query, so statAttr 12 with isTree false gives statattr
        // 12 and groupingST true.
        query.statattr = cond.statAttr==0? -1 : cond.statAttr;
        query.groupingST = query.statattr != -1 && !query.isTree;
        query.searchTypes = arrayToList(cond.types);
        query.xmlParams = tableParams(query.attr);

        STCond.matchTableConds(stConds,con);

        query.stConds = stConds;
    }

    /**
     * Reads the attribute's "st" search table, parses its stored condition list and lets STCond
     * match it against the connection before returning it.
     */
    @Override public List<STCond> tableCondsInit(int attr) {
        ProtoST rsti = searchTable(attr);
        // Returns null, not an empty list, when the attribute has no search table; prepareSTQuery
        // treats that the same as an empty list.
        if (rsti == null) {
            return null;
        }
        List<STCond> al = STCond.parseList(arrayToList(rsti.query));
        if (!al.isEmpty() && rsti.types.length > 0) {
            int[] own = al.get(0).types == null ? new int[0] : al.get(0).types;
            al.get(0).types = IntStream.concat(IntStream.of(own), IntStream.of(rsti.types)
                    .filter(st -> IntStream.of(own).noneMatch(i -> i == st)))
                    .toArray();
        }
        STCond.matchTableConds(al,con);
        return al;
    }

    /**
     * Role -1 means the shared menu held on options row 2 for admins or row 3 otherwise; any other
     * role reads its own roles row. Menus are stored zipped and returned as text;
     * recordMenuToolbar writes to the same places.
     */
    @Override public String menu(long role, boolean admin) {
        if (role == -1) {
            return unzipToStr(binScalar("options", "menu_xml", admin ? 2 : 3));
        }
        return unzipToStr(binScalar("roles", "menu_xml", role));
    }

    @Override public String toolbar(long role) {
        // The shared toolbar sits in menu_xml of options row 4, while role toolbars use the
        // panels_xml column of the role row, which is what setToolbar(long, byte[]) writes.
        if (role == -1) {
            return unzipToStr(binScalar("options", "menu_xml", 4));
        }
        return unzipToStr(binScalar("roles", "panels_xml", role));
    }

    /**
     * The form layout is kept as stored bytes while the toolbar is unzipped to text.
     */
    @Override public void formLoad(Form form, CardNode cn) {
        cn.form = form(form);
        cn.toolbar = toolbar(form);
    }

    /**
     * A view's form is a WEB_XML entry inside the view's map column "v<view>"; otherwise the type
     * row holds it in web_xml, prefixed with "r<role>" for a role-specific form, so role 7 reads
     * "r7web_xml". The bytes are returned without unzipping.
     */
    @Override public byte[] form(Form frm) {
        if (frm.isView()) {
            return viewField(frm.view, frm.type, "WEB_XML");
        }
        String field = (frm.isRole() ? ("r"+frm.role) : "") + "web_xml";
        return binScalar("types", field, frm.type);
    }

    @Override public String toolbar(Form frm) {
        if (frm.isView()) {
            return unzipToStr(viewField(frm.view, frm.type, "TOOLBAR_XML"));
        }
        // Uses the same column rule as form, with toolbar_xml as the suffix, and unzips the result
        // to text.
        String field = (frm.isRole() ? ("r"+frm.role) : "") + "toolbar_xml";
        return unzipToStr(binScalar("types", field, frm.type));
    }

    /**
     * Each control entry is a serialized integer list laid out by setCtrl as attribute, control
     * parameter, parent attribute. Returns null when the form has no such control or its list is
     * empty.
     */
    @Override public Control ctrl(String name, Form frm) {
        Map<String,byte[]> mpCtrls = cardControls(frm);
        List<Integer> lst = mpCtrls == null || !mpCtrls.containsKey(name) ? null : toList(Integer.class, mpCtrls.get(name));
        // The attribute type is looked up only for a non-negative attribute id; a negative id gets
        // type 0.
        return isEmpty(lst) ? null : Control.of(lst.get(0), lst.get(0)>=0? attrType(lst.get(0)) : 0, lst.get(1));
    }

    /**
     * Gathers the type's attributes whose per-type options value is 2, then adds every attribute
     * bound to a control of the type's default form whose control parameter is 1. The set removes
     * duplicates, so the list order is the set's order, not the type's attribute order.
     */
    @Override public List<Integer> inheritAttrs(int type) {
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
        // One read per attribute of the type, each against the "t<type>options" column.
        Set<Integer> defSet = streamDM(typeAttrs).filterSet(ida-> iscalar("attrs", "t"+type+"options", ida) == 2);
        Map<String,byte[]> mpCtrls = cardControls(Form.of(type));
        streamMap(mpCtrls).forEach((name,val)-> {
            List<Integer> ainfo = toList(Integer.class, val);
            // ainfo.get(1) is the control parameter written by setCtrl.
            if (ainfo != null && ainfo.get(1) == 1) {
                defSet.add(ainfo.get(0));
            }
        });
        return streamDM(defSet).toList();
    }

    /**
     * Union over all types, so an attribute found in several types appears once; this costs one
     * inheritAttrs call, with its per-attribute reads, for every type.
     */
    @Override public Set<Integer> inheritAttrs() {
        Set<Integer> res = new HashSet<>();
        streamDM(types()).forEach(ta -> {
            List<Integer> lst= inheritAttrs(ta.id);
            res.addAll(lst);
        });
        return res;
    }

    @Override public List<Type> fileCells(int type) {
        // filecells holds a serialized list of ProtoType records, converted to Type objects.
        List<ProtoType> pTypes = toList(ProtoType.class, binScalar("types", "filecells", type));
        return Type.list(pTypes);
    }

    @Override public List<Type> types() {
        List<Type> res = new ArrayList<>();
        // Types without n_order get order 0; sortedTypes then orders by n_order and breaks ties by
        // name.
        rows("types", row-> res.add(Type.of(row.ikey(), row.sval0(), row.ival(1, 0))), "str_name", "n_order");
        return sortedTypes(res);
    }

    /**
     * Reuses each Type's order field to carry the id of its parent folder in the global type tree
     * (the tree on types row -1), or -1 when the type sits in no folder. The result is left in
     * scan order.
     */
    @Override
    public List<Type> typesWithFolders() {
        List<Map<String,String>> lFolders = folderMaps(-1);
        List<Type> res = new ArrayList<>();
        rows("types", row-> {
            Type tp = Type.of(row.ikey(), row.sval0());
            // Folder entries keep values as strings, so ID_ATTR is parsed before comparing; for
            // type trees ID_ATTR holds a type id.
            Map<String,String> mp = streamDM(lFolders).filterFirst(m-> parseInt(m.getOrDefault("ID_ATTR","")) == tp.id);
            if (mp != null) {
                tp.order = parseInt(mp.getOrDefault("ID_PARENT","") );
            }
            else {
                tp.order = -1;
            }
            res.add(tp);
        }, "str_name");
        return res;
    }

    /**
     * Overwrites intParam2, which attrs(type) filled with the position in the type's attribute
     * list, with the attribute's parent folder id in the type's tree, or -1 when it sits in no
     * folder.
     */
    @Override
    public List<Attr> attrsWithFolders(int type) {
        List<Map<String,String>> lFolders = folderMaps(type);
        return streamDM(attrs(type))
                .peek(attr-> {
                    Map<String,String> mp = streamDM(lFolders).filterFirst(m-> parseInt(m.getOrDefault("ID_ATTR","")) == attr.id);
                    if (mp != null) {
                        attr.intParam2 = parseInt(mp.getOrDefault("ID_PARENT","") );
                    }
                    else {
                        attr.intParam2 = -1;
                    }
                })
                .toList();
    }

    @Override public List<Type> typesAllowFiles() {
        List<Type> res = new ArrayList<>();
        rows("types", row-> {
            // Only types with a file_type of 0 or more are included; the result is sorted like
            // types().
            int ftype = row.ival(2);
            if (ftype >= 0) {
                res.add(Type.of(row.ikey(), row.sval0(), row.ival(1, 0)));
            }
        }, "str_name", "n_order", "file_type");
        return sortedTypes(res);
    }

    @Override public String typeName(int type) {
        return sscalar("types", "str_name", type);
    }

    @Override public String comments() {
        // Comments are stored zipped in options row 6 and returned as text; setComments writes the
        // same cell.
        return unzipToStr(binScalar("options", "menu_xml", 6));
    }

    @Override public byte[] scriptFolders() {
        // Script folders sit in options row 5 and are returned as raw bytes.
        return binScalar("options", "menu_xml", 5);
    }

    @Override
    public int typesCount() {
        return countKeys("types");
    }

    /**
     * Empty data is written as null rather than as an empty array.
     */
    @Override public boolean setComments(byte[] data) {
        return put("options", 6, "menu_xml", isEmpty(data)? null : data);
    }

    @Override
    public boolean setScriptFolders(byte[] data) {
        return put("options", 5, "menu_xml", isEmpty(data)? null : data);
    }

    /**
     * Picks types by mode: 0 keeps types where any attribute has a non-empty per-type calc, 1
     * where any attribute's per-type options is 4, 2 where the cache reports inherited attributes,
     * 3 where file_type is 1 or 2, and any other mode where catalog_label is non-empty. The result
     * is sorted by name.
     */
    @Override public List<Type> typesForRecalc(int mode) {
        List<Type> lst = new ArrayList<>();
        rows("types", row-> {
            int ikey = row.ikey();
            String name = row.sval0();
            if (mode == 0 || mode == 1) {
                // A latch: once one attribute qualifies, the remaining scanned rows leave it true,
                // so the type is added at most once.
                AtomicBoolean isAdd = new AtomicBoolean(false);
                // Row columns are str_name (0), attrs (1), file_type (2) and catalog_label (3), in
                // the order named at the end of the scan.
                List<Integer> typeAttrs = toList(Integer.class, row.bytes(1));
                if (mode == 0) {
                    scanKeys("attrs", typeAttrs,
                            arow-> {
                                if (!isAdd.get()) {
                                    isAdd.set(!isEmpty(arow.bytes(0)));
                                }
                            },
                            "t"+ikey+"calc");
                }
                else {
                    scanKeys("attrs", typeAttrs,
                            arow-> {
                                if (!isAdd.get()) {
                                    isAdd.set(arow.ival(0) == 4);
                                }
                            },
                            "t"+ikey+"options");
                }
                if (isAdd.get()) {
                    lst.add(Type.of(ikey, name));
                }
            }
            else if (mode == 2) {
                // The cache is given the connection so it can compute the type's inherited
                // attributes itself when needed.
                if (isNotEmpty(con.cache().inheritAttrs(ikey, con))) {
                    lst.add(Type.of(ikey, name));
                }
            }
            else if (mode == 3) {
                int fileMode = row.ival(2);
                if (fileMode == 1 || fileMode == 2) {
                    lst.add(Type.of(ikey, name));
                }
            }
            else {
                if (isNotEmpty(row.sval(3))) {
                    lst.add(Type.of(ikey, name));
                }
            }
        },  "str_name", "attrs", "file_type", "catalog_label");
        return streamDM(lst).sorted(t -> t.name).toList();
    }

    /**
     * With isAttr true, keeps attributes of type 5 or with a per-type calc; otherwise keeps those
     * whose type AttrTypes.canHasDefFlag accepts. Returns an empty list when the type lists no
     * attributes.
     */
    @Override public List<Attr> attrsForCheckCtrl(int type, boolean isAttr) {
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
        if (isEmpty(typeAttrs)) {
            return new ArrayList<>();
        }
        List<Attr> res = new ArrayList<>();
        scanKeys("attrs", typeAttrs,
                row-> {
                    // Row columns are str_name, id_attrtype, options, add_options and calc, at
                    // indexes 0 to 4.
                    int atp = row.ival(1);
                    boolean filterChecked;
                    if (isAttr) {
                        ProtoCalcAttr vai = toClass(ProtoCalcAttr.class, row.bytes(4));
                        filterChecked = atp == 5 || vai != null;
                    }
                    else {
                        filterChecked = AttrTypes.canHasDefFlag(atp);
                    }
                    if (filterChecked) {
                     res.add(rowAttr(row, atp, typeAttrs));
                    }
                },
                "str_name", "id_attrtype", "t"+type+"options", "t"+type+"add_options", "t"+type+"calc");
        // Sorted by position in the type's attribute list (intParam2), then by name for equal
        // positions.
        return streamDM(res).sorted((a1,a2)-> a1.intParam2 == a2.intParam2? a1.name.compareTo(a2.name) : Integer.compare(a1.intParam2, a2.intParam2)).toList();
    }

    /**
     * Expects a row whose columns are name, type, per-type options and per-type add_options. An
     * options value of 4 marks a child attribute, the raw options value is also kept as text in
     * strParam, a missing add_options reads as 0, and intParam2 is the index in the type's
     * attribute list, -1 when absent.
     */
    private Attr rowAttr(ISqlRow row, int atp, List<Integer> typeAttrs) {
        Attr ai = Attr.of(row.ikey(), row.sval0(), atp);
        int opt = row.ival(2);
        ai.isChild = opt == 4;
        ai.strParam = assertNull(opt);
        ai.intParam1 = row.ival(3, 0);
        ai.intParam2 = typeAttrs.indexOf(ai.id);
        return ai;
    }

    @Override public List<Attr> attrs(int type) {
        // Type -1 lists every attribute except those of type 501, sorted by name.
        if (type == -1) {
            List<Attr> lst = list("attrs", row-> Attr.of(row.ikey(), row.sval0(), row.ival(1)), "str_name", "id_attrtype");
            return streamDM(lst).filter(attr-> attr.atp != 501).sorted(a -> a.name).toList();
        }
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
        // A type that lists no attributes gives an empty list, not null.
        if (isEmpty(typeAttrs)) {
            return new ArrayList<>();
        }
        List<Attr> res = new ArrayList<>();
        scanKeys("attrs", typeAttrs,
                row-> res.add(rowAttr(row, row.ival(1), typeAttrs)),
                "str_name", "id_attrtype", "t"+type+"options", "t"+type+"add_options");
        // Same ordering as attrsForCheckCtrl: list position first, then name.
        return streamDM(res)
                .sorted((a1,a2)-> a1.intParam2 == a2.intParam2? a1.name.compareTo(a2.name) : Integer.compare(a1.intParam2, a2.intParam2))
                .toList();
    }

    /**
     * Pairs come back in scan order, unsorted; type -1 covers every attribute.
     */
    @Override public List<Map.Entry<Integer,String>> attrNamesIds(int type) {
        List<Map.Entry<Integer,String>> res = new ArrayList<>();
        if (type == -1) {
            rows("attrs", row-> res.add(entry(row.ikey(), row.sval0())), "str_name");
        }
        else {
            List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
            scanKeys("attrs", typeAttrs,
                    row-> res.add(entry(row.ikey(), row.sval0())),
                    "str_name");
        }
        return res;
    }

    /**
     * Builds two maps while scanning types: each attribute to the "; "-joined names of the types
     * that list it, and each attribute id to an array holding the first type found and a flag that
     * turns 1 once a second type lists it. An attribute in types A (id 1) and B (id 2) gets "A; B"
     * and [1, 1].
     */
    @Override public List<Attr> attrsWithTypeNames() {
        Map<Integer, String> attrNames = new HashMap<>();
        rows("attrs", row-> attrNames.put(row.ikey(), row.sval0()), "str_name");
        Map<Attr,StringJoiner> ht = new HashMap<>();
        Map<Integer,Integer[]> htType = new HashMap<>();
        rows("types",
                row-> {
                     String tname = row.sval(1);
                     List<Integer> attrs = toList(Integer.class, row.bytes(0));
                     streamDM(attrs).forEach(ida-> {
                                 // Looks for an existing key with the same id so one Attr instance
                                 // collects every type name; this is a linear pass over the map
                                 // for each listed attribute.
                                 Map.Entry<Attr,StringJoiner> entry = streamMap(ht).filterKey(k -> k.id == ida).findFirst();
                                 Attr attr = entry==null ? null : entry.getKey();
                                 if (attr == null) {
                                    // A new attribute costs one attrType call, which may go to the
                                    // cache or to HBase.
                                    attr = Attr.of(ida, attrNames.get(ida), attrType(ida));
                                 }
                                 ht.computeIfAbsent(attr, key -> new StringJoiner("; "));
                                 ht.get(attr).add(tname);
                                 if (!htType.containsKey(ida)) {
                                     htType.put(ida, new Integer[] {row.ikey(), 0});
                                 }
                                 else {
                                     htType.get(ida)[1] = 1;
                                 }
                             });
                 },
                "attrs", "str_name");
        return Attr.fillMapAttrs(ht, htType);
    }

    /**
     * Folder -1 checks the type's own flag; any other folder must exist in the type's tree with
     * HAS_SEARCH parsing to 1, and a folder not found counts as not searchable.
     */
    @Override public boolean allowSearch(int type, int folder) {
        if (folder != -1) {
            List<Map<String,String>> lFolders = folderMaps(type);
            Map<String,String> mpF = streamDM(lFolders)
                    .filterFirst(mp -> folder == parseInt(mp.getOrDefault("ID_FOLDER","")));
            return mpF != null && parseInt(mpF.getOrDefault("HAS_SEARCH", "")) == 1;
        }
        // The flag is stored negated, so an absent b_not_search means search is allowed.
        return !boolScalar("types", "b_not_search", type);
    }

    @Override public List<Modal> modals() {
        // Modals are sorted by n_order, with ties broken by name.
        return streamDM(list("forms",
                row-> {
                    Modal fi = Modal.of(row.ikey(), row.sval0());
                    fi.isModal = row.bool(1);
                    fi.caption = row.sval(2);
                    fi.order = row.ival(3);
                    fi.folder = row.ival(4);
                    fi.icon = row.bytes(5);
                    return fi;
                }, "str_name", "is_modal", "str_caption", "n_order", "id_folder", "b_icon")
        ).sorted((f1,f2) -> f1.order==f2.order? f1.name.compareTo(f2.name) : Integer.compare(f1.order, f2.order)).toList();
    }

    @Override
    public List<Task> tasks() {
        // Each task costs one extra read for its attribute name; attrName returns "" for ids of 0
        // or less without reading.
        return streamDM(list("tasks", row-> Task.of(row.ikey(), row.sval0(), row.ival(1), row.ival(2),attrName(row.ival(1))),
                "str_name", "id_attr", "task_action"))
                .sorted(ti -> ti.name)
                .toList();
    }

    @Override
    public List<Task> tasksForRunner() {
        // The column list must keep the order Task.init reads; task(int) passes the same list.
        return list("tasks",
                row-> {
                    Task tsk = Task.of(row.ikey());
                    tsk.init(row);
                    return tsk;
                },
                "str_name", "task_action", "id_attr", "is_enabled", "is_repeated", "time_start", "time_end", "time_interval", "process_run_date_time", "last_run_date_time", "groups");
    }

    @Override public List<Rest> rests() {
        return streamDM(list("rest",
                row-> Rest.of(row.ikey(), row.sval0(), row.ival(1), row.sval(2), toStr(row.bytes(3)), row.ival(4), con),
                "str_name", "id_fun", "str_path", "data", "id_folder"))
                .sorted(f -> f.name)
                .toList();
    }

    /**
     * Rows whose id_fun differs from the method map to null instead of a Rest.
     */
    @Override public List<Rest> methodRests(int method) {
        return list("rest",
                row-> row.ival(0)==method ? Rest.path(row.ikey(), row.sval(1)) : null,
                "id_fun", "str_path");
    }

    @Override public String viewName(int view, int type) {
        return toStr(viewField(view, type, "STR_NAME"));
    }

    /**
     * All view maps of the type are read in one row read, where field i is "v" plus views.get(i),
     * so row.bytes(i) belongs to that view. Returns null when the type has no views; each entry is
     * the view's name and its id as text.
     */
    @Override public List<List<String>> views(int type) {
        List<Integer> views = toList(Integer.class, binScalar("types", "views", type));
        if (isEmpty(views)) {
            return null;
        }
        List<List<String>> res = new ArrayList<>();
        List<String> fields = streamDM(views).mapList(id-> "v"+id);
        rowScalar("types", type,
                row-> intRange(0,views.size(), i-> {
                    // A view whose map cannot be read is skipped.
                    Map<String,byte[]> mp = toMap(String.class, byte[].class, row.bytes(i));
                    if (mp != null) {
                        res.add(Arrays.asList(toStr(mp.get("STR_NAME")), assertNull(views.get(i))));
                    }
                }),
                fields.toArray(new String[0]));
        return res;
    }

    /**
     * Scans every type row and keeps the types whose attribute list contains attr.
     */
    @Override public List<Integer> attrTypes(int attr) {
        List<Integer> res = new ArrayList<>();
        rows("types", row-> {
            List<Integer> attrs = toList(Integer.class, row.bytes(0));
            if (attrs != null && attrs.contains(attr)) {
                res.add(row.ikey());
            }
        }, "attrs");
        return res;
    }

    @Override public int attrParam1(Attr attr) {
        return iscalar("attrs", "t"+attr.type+"options", attr.id);
    }

    @Override public int attrParam2(Attr attr) {
        int res = iscalar("attrs", "t"+attr.type+"add_options", attr.id);
        // A stored -1 is reported as 127.
        return res == -1? 127 : res;
    }

    @Override public String attrName(int attr) {
        // Ids of 0 or less give "" without reading.
        return attr <= 0 ? "" : sscalar("attrs", "str_name", attr);
    }

    @Override
    public Task task(int id) {
        // The Task is created with its id before the read, so a missing row still yields a Task
        // carrying that id.
        Task task = Task.of(id);
        rowScalar("tasks", id,
                task::init,
                "str_name", "task_action", "id_attr", "is_enabled", "is_repeated", "time_start", "time_end", "time_interval", "process_run_date_time", "last_run_date_time", "groups");
        return task;
    }

    /**
     * Reads only the default form's "ctrls" column of the attribute's type, not role or view
     * forms, and returns the controls whose first list element is the attribute id, each with its
     * control parameter. Returns null when there are no controls.
     */
    @Override public List<Control> attrCtrls(Attr attr) {
        Map<String,byte[]> mpCtrls = toMap(String.class, byte[].class, binScalar("types", "ctrls", attr.type));
        if (isEmpty(mpCtrls)) {
            return null;
        }
        List<Control> res = new ArrayList<>();
        mpCtrls.forEach((ctrl, data)-> {
            List<Integer> lst = toList(Integer.class, data);
            if (isNotEmpty(lst) && lst.get(0) == attr.id) {
                res.add(Control.of(ctrl, lst.get(1)));
            }
        });
        return res;
    }

    @Override public boolean isCalc(Attr attr) {
        // Any stored calc record for the attribute in its type counts, whatever its contents.
        ProtoCalcAttr vai = toClass(ProtoCalcAttr.class, binScalar("attrs", "t"+attr.type+"calc", attr.id));
        return vai != null;
    }

    @Override public CalcAttr calcFun(int attr, int type) {
        ProtoCalcAttr vai = toClass(ProtoCalcAttr.class, binScalar("attrs", "t"+type+"calc", attr));
        if (vai == null) {
            return null;
        }
        // The record is converted and tagged with the attribute and type it was read for.
        return CalcAttr.of(vai).withAttrType(attr, type);
    }

    @Override public List<Cond> calcTableConds(int attr, int type) {
        return Cond.parseList(binScalar("attrs", "t"+type+"calcConds", attr));
    }

    @Override public boolean setAttrParam1(Attr attr, int val) {
        return put("attrs", attr.id, "t"+attr.type+"options", val);
    }

    @Override public boolean setAttrParam2(Attr attr, int val) {
        return put("attrs", attr.id, "t"+attr.type+"add_options", val);
    }

    /**
     * A null option writes null to the child column. Otherwise the record keeps opt.id as link
     * attribute and opt.atp as parent attribute, and childParam 1 for inherit or -1; childOpt
     * reads these back into an Attr's id, atp and isInherit.
     */
    @Override public boolean setChildOptions(Attr attr, Attr opt, int mode) {
        if (opt == null) {
            return put("attrs", attr.id, "t"+attr.type+"child", null);
        }
        ProtoTypeAttr atc = new ProtoTypeAttr();
        atc.attr = attr.id;
        atc.childMode = mode;
        atc.linkAttr = opt.id;
        atc.parentAttr = opt.atp;
        atc.childParam = opt.isInherit? 1 : -1;
        return put("attrs", attr.id, "t"+attr.type+"child", atc);
    }

    /**
     * Rewrites the whole controls map of the form. Any old entry under the name is dropped and the
     * new list is stored as attribute, control parameter, parent attribute, which is not the
     * parameter order, so ctrl and panelParams find the parameter at index 1 and the parent at
     * index 2.
     */
    @Override public boolean setCtrl(String name, int attr, int parentAttr, int ctrlParam, Form frm) {
        Map<String,byte[]> mp = cardControls(frm);
        if (mp == null) {
            mp = new HashMap<>();
        }
        mp.remove(name);
        List<Integer> params = List.of(attr, ctrlParam, parentAttr);
        mp.put(name, toBytes(params));
        return put("types", frm.type, frm.hBaseFieldCtrls(), mp);
    }

    /**
     * Positions outside the list give null instead of an exception.
     */
    @Override
    public Type fileCell(long type, int pos) {
        List<Type> lst = fileCells((int)type);
        return lst!=null && pos>=0 && lst.size()>pos? lst.get(pos) : null;
    }

    @Override public boolean setForm(Form frm, byte[] data) {
        // Writes to the same place form reads: the WEB_XML key of a view map, or the web_xml
        // column with an optional "r<role>" prefix.
        if (frm.isView()) {
            return viewFieldSet(frm.view, frm.type, "WEB_XML", data);
        }
        String field = (frm.isRole() ? ("r"+frm.role) : "") + "web_xml";
        return put("types", frm.type, field, data);
    }

    /**
     * With a name, creates a new attribute: a case-insensitive name clash gives -2, a failed id
     * allocation or write gives -1, and otherwise the attribute is written and appended to its
     * type's list when type is not -1. Without a name, adds the existing attribute id to the
     * type's list, returning -2 if it is already there.
     */
    @Override public int addAttr(Attr attr) {
        if (isNotEmpty(attr.name)) {
            AtomicBoolean aexists = new AtomicBoolean(false);
            // The scan callback returns false once a matching name is found and true to keep
            // looking.
            rowsFind("attrs", row-> {
                if (attr.name.equalsIgnoreCase(row.sval0())) {
                    aexists.set(true);
                    return false;
                }
                return true;
            }, "str_name");
            if (aexists.get()) {
                return -2;
            }
            // An id of -1 asks for a fresh id; any other id is written as given.
            int id = attr.id==-1? confSecId("attrs") : attr.id;
            if (id == -1) {
                return -1;
            }
            if (!put("attrs", PutCmd.of(id)
                    .add("id_attrtype", attr.atp)
                    .add("str_name", attr.name))) {
                return -1;
            }
            if (attr.type != -1) {
                List<Integer> tattrs = toList(Integer.class, binScalar("types", "attrs", attr.type));
                if (tattrs == null) {
                    tattrs = new ArrayList<>();
                }
                tattrs.add(id);
                // The whole attribute list of the type is rewritten with the new id at the end,
                // which fixes its position for attrs(type) ordering.
                put("types", attr.type, "attrs", tattrs);
            }
            return id;
        }
        List<Integer> tattrs = toList(Integer.class, binScalar("types", "attrs", attr.type));
        if (tattrs == null) {
            tattrs = new ArrayList<>();
        }
        if (tattrs.contains(attr.id)) {
            return -2;
        }
        tattrs.add(attr.id);
        put("types", attr.type, "attrs", tattrs);
        return attr.id;
    }

    @Override public List<String> ctrls(Form frm) {
        return streamMap(cardControls(frm)).mapList((key,val)-> key);
    }

    /**
     * An empty control list gives an Attr with id -1; the control parameter, when present, goes to
     * intParam1.
     */
    @Override public Map<String, Attr> ctrlAttrs(Form frm) {
        return streamMap(cardControls(frm))
                .toMap(key-> key, val-> {
                    List<Integer> lst = toList(Integer.class, val);
                    Attr attr = Attr.of(isNotEmpty(lst)? lst.get(0) : -1);
                    if (lst!=null && lst.size() > 1) {
                        attr.intParam1 = lst.get(1);
                    }
                    return attr;
                });
    }

    /**
     * Costs one name read per control bound to an attribute.
     */
    @Override public Map<String, String> attrNamesByCtrls(Form frm) {
        Map<String, String> mres = new HashMap<>();
        Map<String,byte[]> mpCtrls = cardControls(frm);
        if (!isEmpty(mpCtrls)) {
            mpCtrls.forEach((ctrl, data)-> {
                List<Integer> lst = toList(Integer.class, data);
                if (isNotEmpty(lst)) {
                    mres.put(ctrl, attrName(lst.get(0)));
                }
            });
        }
        return mres;
    }

    /**
     * Union of the control names that have visibility or enabled conditions; the set keeps each
     * name once.
     */
    @Override public List<String> ctrlsWithConds(Form frm) {
        byte[] vis = ctrlCondBytes(frm, true);
        byte[] en = ctrlCondBytes(frm, false);
        Set<String> res = new HashSet<>();
        if (!isEmpty(vis)) {
            res.addAll(streamMap(ProtoCond.map(vis)).mapList((key,val)-> key));
        }
        if (!isEmpty(en)) {
            res.addAll(streamMap(ProtoCond.map(en)).mapList((key,val)-> key));
        }
        return streamDM(res).toList();
    }

    /**
     * true selects the form's visibility-condition column, false its enabled-condition column, so
     * default, role and view forms each keep their own.
     */
    public byte[] ctrlCondBytes(Form frm, boolean vis) {
        String fieldVis = vis ? frm.hBaseFieldVis() : frm.hBaseFieldEn();
        return binScalar("types", fieldVis, frm.type);
    }

    @Override
    public boolean isFileTable(int attr) {
        ProtoST sti = searchTable(attr);
        // -5 as the first type is the marker collectSearchTable writes when the table is a file
        // table.
        return sti!=null && sti.types.length>0 && sti.types[0]==-5;
    }

    /**
     * Turns the stored search conditions into Cond objects, then builds the type list on the first
     * one: a positive type on the first stored condition becomes a one-item list, and the table's
     * type list is then merged in as a set. A first condition of type 4 with table types [4, 7]
     * ends with types 4 and 7 once each.
     */
    @Override
    public List<Cond> tableConds(int attr) {
        List<Cond> al = new ArrayList<>();
        ProtoST sti = searchTable(attr);
        if (sti!=null && sti.query.length>0) {
            streamDM(sti.query).withMap(csti-> {
                        Cond ui = new Cond();
                        ui.op = csti.op;
                        ui.operand = csti.operand;
                        ui.value = csti.value;
                        ui.isAnd = csti.isAnd;
                        ui.isTree = csti.isTree;
                        ui.statAttr = csti.statAttr;
                        return ui;
                    },
                    al::add);
            if (sti.query[0].type > 0) {
                al.get(0).types = singleList(sti.query[0].type);
            }
            if (sti.types.length>0) {
                Set<Integer> lis = streamDM(al.get(0).types).toSet();
                cycleDM(sti.types, lis::add);
                al.get(0).types = streamDM(lis).toList();
            }
        }
        return al;
    }

    @Override public List<Integer> tableCondTypes(int attr) {
        ProtoST sti = searchTable(attr);
        // Returns an empty list, not null, when the attribute has no search table.
        return sti==null? new ArrayList<>() : streamDM(sti.types).mapList(i-> i);
    }

    @Override public int typeFileMode(int type) {
        return iscalar("types", "file_type", type);
    }

    @Override public String tableParams(int attr) {
        ProtoTable rti = tableConfig(attr);
        // An empty parameter array is treated the same as a missing config, as text derived from
        // null.
        return unzipToStr(rti == null || rti.bytesParam.length==0? null : rti.bytesParam);
    }

    @Override public TableParams tableParamsInit(int attr) {
        ProtoTable rti = tableConfig(attr);
        ProtoST rsti = searchTable(attr);
        // A table counts as a tree only when its first stored search condition has the tree flag.
        boolean isTree = rsti!=null && rsti.query.length>0 && rsti.query[0].isTree;
        return new TableParams(attr, unzipToStr(rti==null || rti.bytesParam.length==0? null : rti.bytesParam), isTree);
    }

    @Override public List<Integer> treeTableTypes(int attr) {
        ProtoST sti = searchTable(attr);
        // Null, not an empty list, when there is no search table or no tree types.
        return sti == null || sti.treeTypes.length==0? null : arrayToList(sti.treeTypes);
    }

    /**
     * When columns are removed or renumbered, stored cells must move. The index entries of every
     * column are deleted first, which yields the set of affected nodes; each node's table is then
     * rebuilt with exchangeCells, stored zipped and reindexed. Finally the stored column and sort
     * arrays are emptied whether or not cells changed.
     */
    @Override public void beforeTableSet(int attr, List<Integer> delCols, Map<Integer,Integer> newCols) {
        // A renumbering counts only if some entry maps a column to a different one; {0→0, 1→2}
        // counts, {0→0, 1→1} does not.
        boolean hasChanged = streamMap(newCols).anyMatch((key,val)-> !key.equals(val));
        if (!isEmpty(delCols) || hasChanged) {
            Set<Long> nodeSet = new HashSet<>();
            List<Table.Col> tList = tableCols(attr);
            streamDM(tList).forEach(tci-> {
                // Each column's index entries are removed under the key TBL_SOLR_BUILD builds from
                // attribute and column, and the ids of the nodes that had them are collected.
                List<Long> nodes = con.solrAttr().delAttr(TBL_SOLR_BUILD(attr, tci.col), -1);
                if (isNotEmpty(nodes)) {
                    nodeSet.addAll(nodes);
                }
            });
            nodeSet.forEach(lnode-> {
                // A node's table is kept as a zipped list of string rows in the TBL_DB_BUILD
                // column of the node table.
                List<List<String>> table = toDList(String.class, binScalar("node", TBL_DB_BUILD(attr), lnode));
                if (isNotEmpty(table)) {
                    Table.Col.exchangeCells(table, hasChanged, delCols, newCols);
                    put("node", lnode, TBL_DB_BUILD(attr), zip(toBytes(table)));
                    con.solrAttr().setTableAttr(attr, lnode, table);
                }
            });
        }
        ProtoTable rti = tableConfig(attr);
        if (rti!=null) {
            rti.cols = new ProtoTableCol[0];
            rti.sorts = new byte[0];
            setTableConfig(attr, rti);
        }
    }

    @Override public boolean setTableConds(Table tbl) {
        // The whole search table is rebuilt from the Table and replaces the "st" column.
        return put("attrs", tbl.attr, "st", collectSearchTable(tbl));
    }

    /**
     * Reports true even when the attribute has no table config, in which case nothing is written.
     */
    @Override public boolean setTableParams(int attr, byte[] data) {
        ProtoTable rti = tableConfig(attr);
        if (rti!=null) {
            rti.bytesParam = data;
            setTableConfig(attr, rti);
        }
        return true;
    }

    @Override public boolean setTableCols(Table tbl) {
        // The full config built by Table.protoTable replaces the stored one, so face data and menu
        // must already be in it.
        setTableConfig(tbl.attr, tbl.protoTable(con));
        return true;
    }

    /**
     * Like setTableParams, returns true even when no table config exists.
     */
    @Override public boolean setTableMenu(int attr, byte[] data) {
        ProtoTable rti = tableConfig(attr);
        if (rti!=null) {
            rti.menu = data;
            setTableConfig(attr, rti);
        }
        return true;
    }

    @Override public Attr childOpt(int attr, int type, int mode) {
        ProtoTypeAttr ta = toClass(ProtoTypeAttr.class, binScalar("attrs", "t"+type+"child", attr));
        // A stored record for a different child mode counts as no option and gives null.
        if (ta!=null && ta.childMode == mode) {
            Attr ai = Attr.of(ta.linkAttr, "", ta.parentAttr);
            ai.isInherit = ta.childParam == 1;
            ai.intParam1 = mode;
            return ai;
        }
        return null;
    }

    /**
     * right 0 reads visibility conditions and any other value reads enabled conditions; null when
     * the form has none or the control has none.
     */
    @Override public List<Cond> ctrlConds(String ctrl, int right, Form frm) {
        byte[] vis = ctrlCondBytes(frm, right==0);
        if (!isEmpty(vis)) {
            Map<String,List<Cond>> dctList = Cond.parseMap(vis);
            return dctList == null ? null : dctList.get(ctrl);
        }
        return null;
    }

    @Override public Map<String, List<Cond>> visConds(Form frm) {
        byte[] vis = ctrlCondBytes(frm, true);
        return Cond.parseMap(vis);
    }

    @Override public List<Integer> allowAddTypeIds(int type) {
        return toList(Integer.class, binScalar("types", "childtypes", type));
    }

    @Override public List<Type> allowAddTypes(int type) {
        List<Integer> iList = toList(Integer.class, binScalar("types", "childtypes", type));
        return streamDM(iList).mapList(idt-> Type.of(idt, typeName(idt)));
    }

    /**
     * Rewrites the whole condition map of the chosen kind: the control's entry is removed and put
     * back only when conds is non-empty, so an empty list deletes the control's conditions.
     */
    @Override public boolean setCtrlConds(int right, String ctrl, List<Cond> conds, Form frm) {
        byte[] vis = ctrlCondBytes(frm, right==0);
        Map<String, List<ProtoCond>> rdc =  isEmpty(vis) ? null : ProtoCond.map(vis);
        if (rdc == null) {
            rdc = new HashMap<>();
        }
        rdc.remove(ctrl);
        if (isNotEmpty(conds)) {
            rdc.put(ctrl, Cond.protoList(conds));
        }
        return put("types", frm.type, right==0? frm.hBaseFieldVis() : frm.hBaseFieldEn(), rdc);
    }

    @Override public boolean setCalcFun(Attr attr, CalcAttr fun) {
        // Calc functions are stored per type, so an attribute without a type is refused.
        if (attr.type == -1) {
            return false;
        }
        ProtoCalcAttr pca;
        if (fun != null) {
            pca = new ProtoCalcAttr();
            pca.attr = attr.id;
            pca.type = attr.type;
            pca.funAttr = fun.funAttr;
            pca.col = fun.col;
            pca.fun = fun.fun;
            pca.expression = fun.expression;
        }
        else {
            // A null function writes null to the calc column.
            pca = null;
        }
        return put("attrs", attr.id, "t"+attr.type+"calc", pca);
    }

    @Override public int addFolder(Folder fld) {
        return addFolderItem(fld);
    }

    /**
     * Returns the label only for an entry flagged as a folder that has a label, and "" otherwise,
     * including when no entry matches.
     */
    @Override public String folderLog(Folder fld) {
        List<Map<String,String>> lFolders = folderMaps(fld.type);
        Map<String,String> mp = streamDM(lFolders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == fld.id);
        if (mp!=null && is1(mp.get("IS_FOLDER")) && mp.get("STR_LABEL") != null) {
            return mp.get("STR_LABEL");
        }
        else {
            return "";
        }
    }

    @Override public boolean delFolder(Folder fld) {
        List<Map<String,String>> lFolders = folderMaps(fld.type);
        // Removes the entry with that folder id and writes the whole tree back.
        lFolders.removeIf(mp->parseInt(mp.get("ID_FOLDER")) == fld.id );
        return putFolders(fld.type, lFolders);
    }

    @Override public void delFolderTypeAttr(int type, int id) {
        List<Map<String,String>> lFolders = folderMaps(type);
        lFolders.removeIf(mp->parseInt(mp.get("ID_ATTR")) == id);
        putFolders(type, lFolders);
    }

    @Override public boolean moveFolder(Folder fld, int parent) {
        // A folder cannot become its own parent; in that case nothing is written and false is
        // returned.
        return fld.id != parent && putFolderField(fld.type, fld.id, "ID_PARENT", assertNull(parent));
    }

    /**
     * fld.id is the target folder and fld.attr the attribute. Target -1 removes the attribute's
     * tree entry; otherwise the existing entry is moved under the target, or a new entry is added
     * when the attribute was in no folder. Always reports true.
     */
    @Override public boolean moveFolderAttr(Folder fld) {
        List<Map<String,String>> lFolders = folderMaps(fld.type);
        Map<String,String> mp = streamDM(lFolders)
                .filterFirst(item-> parseInt(item.get("ID_ATTR")) == fld.attr);
        if (fld.id == -1) {
            if (mp!=null) {
                delFolder(Folder.of(parseInt(mp.get("ID_FOLDER")), fld.type, -1));
            }
        }
        else {
            if (mp!=null) {
                moveFolder(Folder.of(parseInt(mp.get("ID_FOLDER")), fld.type, -1), fld.id);
            }
            else {
                addFolderTypeAttr(fld);
            }
        }
        return true;
    }

    @Override public int addFolderTypeAttr(Folder fld) {
        return addFolderItem(fld);
    }

    @Override public List<Folder> typeAllFolders(int type) {
        List<Map<String, String>> folders = folderMaps(type);
        // Keeps only entries flagged IS_FOLDER 1, leaving out attribute entries.
        return streamDM(folders).filter(mp ->parseInt(mp.getOrDefault("IS_FOLDER","")) == 1)
                .mapList(mp -> Folder.of(parseInt(mp.get("ID_FOLDER")) ,mp.get("STR_LABEL"),parseInt(mp.get("ID_PARENT"))));
    }

    /**
     * Type -1 removes the attribute entirely. Otherwise it is detached from the one type: dropped
     * from the type's list, its five per-type columns written as null, its tree entries removed,
     * its indexed and node data cleared; then, if no type lists it any more, it is removed
     * entirely.
     */
    @Override public boolean delAttr(Attr attr) {
        if (attr.type == -1) {
            delAttrConfig(attr.id);
        }
        else {
            List<Integer> attrs = toList(Integer.class, binScalar("types", "attrs", attr.type));
            if (attrs != null && attrs.contains(attr.id)) {
                // Removing by Integer value, not by index, so the attribute id is not taken as a
                // list position.
                attrs.remove(Integer.valueOf(attr.id));
                put("types", attr.type, "attrs", attrs);
            }
            put("attrs", PutCmd.of(attr.id)
                    .add("t"+attr.type+"options", null)
                    .add("t"+attr.type+"add_options",null)
                    .add("t"+attr.type+"child",null)
                    .add("t"+attr.type+"calc",null)
                    .add("t"+attr.type+"calcConds",null));
            List<Map<String,String>> lFolders = folderMaps(attr.type);
            lFolders.removeIf(item->parseInt(item.get("ID_ATTR")) == attr.id);
            putFolders(attr.type, lFolders);
            delAttrClearLucene(attr);
            // The type's list was rewritten above, so this search no longer finds the type being
            // detached and sees only the remaining types.
            List<Integer> aTypes = attrTypes(attr.id);
            if (isEmpty(aTypes)) {
                delAttrConfig(attr.id);
            }
        }
        return true;
    }

    @Override public boolean setTypeAllowSearch(int type, boolean search) {
        // The negative flag is written true to block search and null to allow it, matching the
        // check in allowSearch.
        return put("types", type, "b_not_search", search ? null : true);
    }

    @Override public boolean setFolderAllowSearch(Folder fld, boolean search) {
        // Writes "1" or ""; allowSearch compares the parsed value with 1.
        return putFolderField(fld.type, fld.id, "HAS_SEARCH", search ? "1" : "");
    }

    /**
     * Allocates an id when tp.id is -1, returning -1 on failure. The name is always written;
     * file_type only when fileMode is not -2, and childtypes only when the list is not null, so
     * those sentinels leave stored values untouched.
     */
    @Override public int setType(Type tp) {
        if (tp.id == -1) {
            tp.id = confSecId("types");
            if (tp.id == -1) {
                return -1;
            }
        }
        put("types", tp.id, "str_name", tp.name);
        if (tp.fileMode != -2) {
            put("types", tp.id, "file_type", tp.fileMode);
        }
        if (tp.childTypes != null) {
            put("types", tp.id, "childtypes", tp.childTypes);
        }
        return tp.id;
    }

    @Override public boolean setTypeIcon(int type, String icon, byte[] data) {
        // The column name is the icon name lower-cased, so names such as "icon" or "iconfile"
        // address the columns copyType copies.
        return put("types", type, lower(icon), data);
    }

    @Override public boolean setToolbar(Form frm, byte[] data) {
        // Writes where toolbar(Form) reads: the TOOLBAR_XML key of a view map, or toolbar_xml with
        // an optional "r<role>" prefix.
        if (frm.isView()) {
            return viewFieldSet(frm.view, frm.type, "TOOLBAR_XML", data);
        }
        String field = (frm.isRole() ? ("r"+frm.role) : "") + "toolbar_xml";
        return put("types", frm.type, field, data);
    }

    /**
     * fun starts at -1, so a row that is not read, or a funct of -1, gives null instead of
     * parameters.
     */
    @Override public CalcAttr buttonParams(int attr) {
        CalcAttr ca = new CalcAttr();
        ca.fun = -1;
        rowScalar("attrs", attr, row-> {
            ca.fun = row.ival(0);
            ca.expression = row.sval(1);
        }, "funct", "funct_param");
        return ca.fun == -1 ? null : ca;
    }

    /**
     * A new modal gets a fresh id; if allocation fails, -1 is returned and nothing is written.
     * Only name, modal flag and caption are written, so order, folder and icon keep their stored
     * values.
     */
    @Override public int setModal(Modal modal) {
        int id = modal.id;
        if (id == -1) {
            id = confSecId("forms");
        }
        if (id != -1) {
           put("forms", PutCmd.of(id)
                           .add("str_name", modal.name)
                           .add("is_modal", modal.isModal)
                           .add("str_caption", modal.caption));
        }
        return id;
    }

    /**
     * As setModal; the JSON body is stored as bytes in the data column, which rests() turns back
     * into a string.
     */
    @Override public int setRest(Rest rest) {
        int id = rest.id;
        if (id == -1) {
            id = confSecId("rest");
        }
        if (id != -1) {
            put("rest", PutCmd.of(id)
                           .add("str_name", rest.name)
                           .add("id_fun", rest.mode)
                           .add("str_path", rest.path)
                           .add("data", toBytes(rest.json)));
        }
        return id;
    }

    @Override public boolean delModal(int id) {
        return del("forms", id);
    }

    @Override public boolean delRest(int id) {
        return del("rest", id);
    }

    @Override public Modal modal(int id) {
        return scalar("forms", id, row->Modal.initRow(id, row), null, "str_name", "is_modal", "str_caption");
    }

    @Override public Rest rest(int id) {
        return scalar("rest", id, row->Rest.initRow(id, row), null,"str_name", "str_path", "id_fun", "data");
    }

    @Override public String restName(int id) {
        return sscalar("rest", "str_name", id);
    }

    @Override public void setModalIcon(int modal, byte[] data) {
        put("forms", modal, "b_icon", data);
    }

    @Override public boolean setModalForm(int modal, byte[] data) {
        return put("forms", modal, "web_xml", data);
    }

    @Override public String modalForm(int modal) {
        return unzipToStr(binScalar("forms", "web_xml", modal));
    }

    /**
     * Removes attributes whose tree entry sits under a folder not marked HAS_SEARCH "1".
     * Attributes at the root (parent -1) or in no folder stay, and only the direct parent folder
     * is checked.
     */
    @Override public List<Attr> attrsAllowSearch(int type) {
        List<Attr> atL = attrs(type);
        if (atL==null) {
            return null;
        }
        List<Map<String,String>> lFolders = folderMaps(type);

        Set<Integer> notAttrs = new HashSet<>();
        lFolders.forEach(mp-> {
            int parent = parseInt(mp.get("ID_PARENT"));
            int attr = parseInt(mp.get("ID_ATTR"));
            if (parent != -1 && attr != -1) {
                Map<String,String> mpParent= streamDM(lFolders)
                        .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == parent);
                if (mpParent == null || !mpParent.containsKey("HAS_SEARCH") || !"1".equals(mpParent.get("HAS_SEARCH"))) {
                    notAttrs.add(attr);
                }
            }
        });
        // Relies on attrs(type) returning a list that can be modified.
        atL.removeIf(ai->notAttrs.contains(ai.id));
        return atL;
    }

    /**
     * Rewrites the controls map without the control; conditions are removed only when asked and
     * only after that write succeeded.
     */
    @Override public boolean delCtrl(String ctrl, Form frm, boolean withConds) {
        Map<String,byte[]> mp = cardControls(frm);
        if (mp == null) {
            mp = new HashMap<>();
        }
        mp.remove(ctrl);
        String field = frm.hBaseFieldCtrls();
        boolean res = put("types", frm.type, field, mp);
        if (res && withConds) {
            return delCtrlConds(ctrl, frm);
        }
        return res;
    }

    /**
     * Checks both condition kinds and rewrites a map only when it held the control. Always reports
     * true. The write goes to the form's own visibility and enabled condition columns.
     */
    @Override public boolean delCtrlConds(String ctrl, Form frm) {
        List.of(true, false).forEach(fright-> {
            byte[] vis = ctrlCondBytes(frm, fright);
            Map<String, List<ProtoCond>> rdc =  isEmpty(vis) ? null : ProtoCond.map(vis);
            if (rdc!=null && rdc.containsKey(ctrl)) {
                rdc.remove(ctrl);
                put("types", frm.type, fright? frm.hBaseFieldVis() : frm.hBaseFieldEn(), rdc);
            }
        });
        return true;
    }

    /**
     * Renumbers N_ORDER of the attribute entries directly under the folder in name order, 0
     * upward. Entries under A, C and B attributes end as 0 for A, 1 for B and 2 for C; folder
     * entries keep their order.
     */
    @Override public boolean sortAttrs(Folder fld) {
        List<Map<String, String>> lFolders = folderMaps(fld.type);
        List<Attr> attrs = new ArrayList<>();
        streamDM(lFolders)
                .withAll(item-> parseInt(item.get("ID_PARENT")) == fld.id,
                        item-> {
                            int ida = parseInt(item.get("ID_ATTR"));
                            if (ida != -1) {
                                // The Attr's id field carries the tree entry id, not the attribute
                                // id, so the renumbering below can find the entry again.
                                attrs.add(Attr.of(parseInt(item.get("ID_FOLDER")), attrName(ida)));
                            }
                        });
        if (isNotEmpty(attrs)) {
            attrs.sort(Comparator.comparing(a -> a.name));
            intRange(0, attrs.size(), i-> {
                Map<String,String> mp = streamDM(lFolders)
                        .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == attrs.get(i).id);
                if (mp != null) {
                    mp.put("N_ORDER", assertNull(i));
                }
            });
            putFolders(fld.type, lFolders);
        }
        return true;
    }

    /**
     * Deletes the type's nodes first, then strips the type from every other type's childtypes
     * list, detaches each of its attributes through delAttr, deletes its scripts with keys up to
     * 10, and finally deletes the type row.
     */
    @Override public boolean delType(int type) {
        Type.of(type).delNodes(con);
        rows("types", row-> {
            int pType = row.ikey();
            if (pType != type) {
                List<Integer> children = toList(Integer.class, row.bytes(0));
                if (children != null && children.contains(type)) {
                    // Removal is by Integer value, not by index.
                    children.remove(Integer.valueOf(type));
                    put("types", pType, "childtypes", children);
                }
            }
        }, "childtypes");
        List<Integer> rlist = toList(Integer.class, binScalar("types", "attrs", type));
        // Each delAttr call also deletes the attribute entirely once no other type lists it.
        streamDM(rlist).forEach(a->delAttr(Attr.ofType(a, type)));
        Map<Integer, Script> scripts = con.imine().typeScripts(type);
        if (!isEmpty(scripts)) {
            streamMap(scripts).filterKey(k->k<=10).forEach((k,s)-> del("events", s.id));
        }
        return del("types", type);
    }

    /**
     * Collects what a panel-control editor needs: from the control's list, mode is element 0, view
     * element 1 and parent attribute element 2 (or -1 when missing), plus charts, file cells, link
     * attributes and all types.
     */
    @Override public PanelData ctrlPanelAttr(String ctrl, Form frm, int type) {
        PanelData data = new PanelData();
        Map<String, byte[]> mpCtrls = cardControls(frm);
        if (mpCtrls!=null && mpCtrls.containsKey(ctrl)) {
            List<Integer> lst = toList(Integer.class, mpCtrls.get(ctrl));
            data.mode = isEmpty(lst)? -1 : lst.get(0);
            data.view = isEmpty(lst)? 0 : lst.get(1);
            data.parentAttr = isEmpty(lst) || lst.size()<3 ? -1 : lst.get(2);
        }
        data.charts = charts();
        data.fileCells = fileCells(type);
        // File cell ids are replaced by their positions so an id can be passed back to fileCell as
        // pos.
        intRange(0, data.fileCells.size(), i-> data.fileCells.get(i).id = i);
        // Keeps attributes that AttrTypes.isLink accepts, plus attribute type 17.
        data.linkAttrs = streamDM(attrs(type)).filterList(ai->AttrTypes.isLink(ai.atp) || ai.atp == 17);
        data.types = types();
        return data;
    }

    @Override
    public int attrIdByName(String name) {
        AtomicInteger res = new AtomicInteger(-1);
        rowsFind("attrs",
                row-> {
                    if (row.sval0().equalsIgnoreCase(name)) {
                        res.set(row.ikey());
                        return false;
                    }
                    return true;
                },
                "str_name");
        return res.get();
    }

    /**
     * Finds the first type whose views list contains the view, then loads that view's form and
     * toolbar into the card node using role -1. If no type is found, -1 is returned and still used
     * for the loads.
     */
    @Override public int viewType(int view, CardNode cn) {
        AtomicInteger res = new AtomicInteger(-1);
        rowsFind("types",
                row->  {
                    List<Integer> lst = toList(Integer.class, row.bytes(0));
                    if (lst != null && lst.contains(view)) {
                        res.set(row.ikey());
                        return false;
                    }
                    return true;
                },
                "views");
        cn.form = form(Form.of(res.get(), -1L, view));
        cn.toolbar = toolbar(Form.of(res.get(), -1L, view));
        return res.get();
    }

    @Override public int typeIdByName(String name) {
        AtomicInteger res = new AtomicInteger(-1);
        rowsFind("types",
                row->  {
                    if (row.sval0().equalsIgnoreCase(name)) {
                        res.set(row.ikey());
                        return false;
                    }
                    return true;
                },
                "str_name");
        return res.get();
    }

    /**
     * Keeps the types whose roles list contains the role, sorted like types().
     */
    @Override public List<Type> roleTypes(long role) {
        List<Type> res = new ArrayList<>();
        rows("types",
                row->  {
                    List<Long> lRoles = toList(Long.class, row.bytes(2));
                    if (lRoles != null && lRoles.contains(role)) {
                        res.add(Type.of(row.ikey(), row.sval0(), row.ival(1, 0)));
                    }
                },
                "str_name", "n_order", "roles");
        return sortedTypes(res);
    }

    @Override public List<Role> typeRoles(int type) {
        byte[] bytes = binScalar("types", "roles", type);
        List<Long> lRoles = toList(Long.class, bytes);
        // Each role name costs one call to the admin client.
        return streamDM(lRoles).mapList(id-> Role.of(id, con.iadmin().roleName(id)));
    }

    @Override public boolean setMenu(long role, byte[] data, boolean admin) {
        // Admin menus go to shared options row 2 and other menus to row 3 when the role is -1;
        // this mirrors menu().
        return recordMenuToolbar(role, data, admin ? 2 : 3, "menu_xml");
    }

    @Override public boolean setToolbar(long role, byte[] data) {
        return recordMenuToolbar(role, data, 4, "panels_xml");
    }

    @Override public boolean setAttrName(Attr attr) {
        return put("attrs", attr.id, "str_name", attr.name);
    }

    @Override public boolean setFolderName(Folder fld) {
        return putFolderField(fld.type, fld.id, "STR_LABEL", fld.name);
    }

    @Override public boolean setTypeName(Type tp) {
        return put("types", tp.id, "str_name", tp.name);
    }

    @Override public boolean setFileCells(int type, List<Type> cells) {
        return put("types", type, "filecells", Type.listProto(cells));
    }

    @Override public boolean setButtonsParams(int attr, String param, int fun) {
        return put("attrs", PutCmd.of(attr).add("funct", fun).add("funct_param", param));
    }

    /**
     * With no attribute, sets the order of the folder entry itself; with one, sets the order of
     * that attribute's entry inside folder fld.id. Returns false when no entry matches.
     */
    @Override public boolean setFolderOrder(Folder fld, int index) {
        if (fld.attr == -1) {
            return putFolderField(fld.type, fld.id, "N_ORDER", assertNull(index));
        }
        List<Map<String, String>> lFolders = folderMaps(fld.type);
        Map<String,String> mp = streamDM(lFolders)
                .filterFirst(item -> parseInt(item.get("ID_ATTR")) == fld.attr && parseInt(item.get("ID_PARENT")) == fld.id);
        if (mp != null) {
            mp.put("N_ORDER", assertNull(index));
            return putFolders(fld.type, lFolders);
        }
        return false;
    }

    @Override
    public boolean setCalcTableConds(Table tbl) {
        // Table-level calc conditions are stored per type, in "t<type>calcConds" of the attribute
        // row, and read back by calcTableConds.
        return put("attrs", tbl.attr, "t"+tbl.type+"calcConds", Cond.condsToBytes(tbl.conds));
    }

    @Override
    public Map<Integer,byte[]> typeIcons() {
        // Reads the icon column of every type, so types without an icon map to whatever the row
        // gives for a missing column.
        Map<Integer,byte[]> mp = new HashMap<>();
        rows("types",
                row-> mp.put(row.ikey(), row.bytes(0)),
                "icon");
        return mp;
    }

    @Override
    public byte[] typeIcon(int type) {
        return binScalar("types", "icon", type);
    }

    @Override
    public byte[] typeIconExtra(int type, String field) {
        byte[] buf = binScalar("types", field, type);
        // Falls back to the type's main icon when the extra icon column is empty.
        return isEmpty(buf)? typeIcon(type) : buf;
    }

    /**
     * Allocates an id for a new task and returns -1 when that fails. Times and attribute of 0 or
     * less are written as null, and the last-run time is reset so the task counts as never run.
     */
    @Override
    public int setTask(Task task) {
        int id = task.id;
        if (id == -1) {
            id = confSecId("tasks");
        }
        if (id == -1) {
            return -1;
        }
        put("tasks", PutCmd.of(id)
                .add("str_name", task.name)
                .add("task_action", task.action)
                .add("is_enabled", task.enabled)
                .add("is_repeated", task.repeated)
                .add("time_start", task.timeStart>0? task.timeStart : null)
                .add("time_end", task.timeEnd>0? task.timeEnd : null)
                .add("time_interval",  task.timeInterval>0? task.timeInterval : null)
                .add("id_attr", task.attr>0? task.attr : null)
                .add("last_run_date_time", null));
        return id;
    }

    @Override
    public boolean delTask(int id) {
        return del("tasks", id);
    }

    /**
     * Stores the run's error text in the groups column, clears the in-progress time and records
     * now as the last run.
     */
    @Override
    public void setTaskLastTime(int task, String error) {
        put("tasks", PutCmd.of(task)
                .add("groups", error)
                .add("process_run_date_time", null)
                .add("last_run_date_time", timeWin(LocalDateTime.now())));
    }

    @Override
    public void setTaskProcessTime(int task) {
        // Marks the task as running now; setTaskLastTime clears this when the run ends.
        put("tasks", task, "process_run_date_time", timeWin(LocalDateTime.now()));
    }

    @Override public boolean setModalToolbar(byte[] data, int modal) {
        return put("forms", modal, "toolbar_xml", data);
    }

    @Override public String modalToolbar(int modal) {
        return unzipToStr(binScalar("forms", "toolbar_xml", modal));
    }

    /**
     * Takes a view id from seqConfInt and appends it to the type's views list. The view's own map,
     * in column "v<view>", starts with only ID_TYPE and STR_NAME; form and toolbar keys are added
     * later through viewFieldSet.
     */
    @Override public int addView(int type, String name) {
        int view = seqConfInt();
        if (view == -1) {
            return -1;
        }
        List<Integer> views = toList(Integer.class, binScalar("types", "views", type));
        if (views==null) {
            views = new ArrayList<>();
        }
        views.add(view);
        put("types", type, "views", views);
        Map<String,byte[]> mp = new HashMap<>() {{
            put("ID_TYPE", toBytes(assertNull(type)));
            put("STR_NAME", toBytes(name));
        }};
        put("types", type, "v"+view, mp);
        return view;
    }

    /**
     * Creates a view named name, then copies the form, form data and toolbar keys of copyView into
     * its map, along with the three control columns. Returns -1 when either view map cannot be
     * read.
     */
    @Override public int addViewCopy(int type, int copyView, String name) {
        int view = addView(type, name);
        Map<String,byte[]> mp = toMap(String.class, byte[].class, binScalar("types", "v"+view, type));
        Map<String,byte[]> mpCopy = toMap(String.class, byte[].class, binScalar("types", "v"+copyView, type));
        if (mp==null || mpCopy==null) {
            return -1;
        }
        mp.put("WEB_XML", mpCopy.get("WEB_XML"));
        mp.put("FORM_XML", mpCopy.get("FORM_XML"));
        mp.put("TOOLBAR_XML", mpCopy.get("TOOLBAR_XML"));
        put("types", type, "v"+view, mp);
        put("types", type, "v"+view+"ctrls", binScalar("types", "v"+copyView+"ctrls", type));
        put("types", type, "v"+view+"ctrlsCondsVis", binScalar("types", "v"+copyView+"ctrlsCondsVis", type));
        put("types", type, "v"+view+"ctrlsCondsEn", binScalar("types", "v"+copyView+"ctrlsCondsEn", type));
        return view;
    }

    @Override public boolean setViewName(int view, String name, int type) {
        return viewFieldSet(view, type, "STR_NAME", toBytes(name));
    }

    /**
     * Removes the view from the list, writing null once the list is empty, then writes null to the
     * view's map and its three control columns. Always reports true.
     */
    @Override public boolean delView(int view, int type) {
        List<Integer> views = toList(Integer.class, binScalar("types", "views", type));
        if (isNotEmpty(views)) {
            views.remove(Integer.valueOf(view));
            put("types", type, "views", isEmpty(views)? null : views);
        }
        put("types", type, "v"+view, null);
        put("types", type, "v"+view+"ctrls", null);
        put("types", type, "v"+view+"ctrlsCondsVis", null);
        put("types", type, "v"+view+"ctrlsCondsEn", null);
        return true;
    }

    /**
     * Returns the control parameter and parent attribute of the control, with 0 and -1 as defaults
     * when the control is missing or its list cannot be read.
     */
    @Override public List<Integer> panelParams(String ctrl, Form frm) {
        Map<String,byte[]> mpCtrls = cardControls(frm);
        if (mpCtrls != null && mpCtrls.containsKey(ctrl)) {
            List<Integer> ainfo = toList(Integer.class, mpCtrls.get(ctrl));
            if (ainfo == null) {
                return List.of(0, -1);
            }
            return Arrays.asList(ainfo.get(1), ainfo.size()>2 ? ainfo.get(2) : -1);
        }
        else {
            return List.of(0, -1);
        }
    }

    /**
     * Keeps controls whose parent attribute (list element 2, -1 when absent) equals attr and whose
     * bound attribute is not -97, each returned with name, attribute and parameter.
     */
    @Override public List<Control> subCardCtrl(int attr, Form frm) {
        Map<String, byte[]> mpCtrls = cardControls(frm);
        return streamMap(streamMap(mpCtrls)
                            .toMap(key-> key, val->toList(Integer.class, val)))
                .filterVal(lst-> {
                    if (isEmpty(lst)) {
                        return false;
                    }
                    int idpa = lst.size()>2 ? lst.get(2) : -1;
                    return idpa == attr && lst.get(0)!=-97;
                   })
                 .mapList((k,v)-> Control.of(k, v.get(0), v.get(1)));
    }

    @Override public boolean delModalFolder(int id) {
        // Modal folders form a separate tree stored on row -1 of the forms table.
        List<Map<String,String>> lFolders = modalsFolderMaps();
        lFolders.removeIf(mp->parseInt(mp.get("ID_FOLDER")) == id);
        return putModalFolders(lFolders);
    }

    @Override public boolean setModalFolderName(int id, String name) {
        List<Map<String,String>> folders = modalsFolderMaps();
        Map<String,String> mp = streamDM(folders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == id);
        if (mp == null) {
            return false;
        }
        mp.put("STR_LABEL", name);
        return putModalFolders(folders);
    }

    @Override public boolean delRestFolder(int id) {
        // REST folders form a tree stored on row -1 of the rest table.
        List<Map<String,String>> lFolders = restFolderMaps();
        lFolders.removeIf(mp->parseInt(mp.get("ID_FOLDER")) == id);
        return putRestFolders(lFolders);
    }

    @Override public boolean setRestFolderName(int id, String name) {
        List<Map<String,String>> folders = restFolderMaps();
        Map<String,String> mp = streamDM(folders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == id);
        if (mp == null) {
            return false;
        }
        mp.put("STR_LABEL", name);
        return putRestFolders(folders);
    }

    /**
     * The new folder is added to the loaded list by addModalRestFolder and written here; -1 means
     * no id could be allocated and nothing is written.
     */
    @Override public int addModalFolder(int parent, String name) {
        List<Map<String,String>> folders = modalsFolderMaps();
        int folder = addModalRestFolder(parent, name, folders);
        if (folder != -1) {
            putModalFolders(folders);
        }
        return folder;
    }

    @Override public int addRestFolder(int parent, String name) {
        List<Map<String,String>> folders = restFolderMaps();
        int folder = addModalRestFolder(parent, name, folders);
        if (folder != -1) {
            putRestFolders(folders);
        }
        return folder;
    }

    /**
     * Finds the calculated attributes of the type that have fun -1 and mention attr, wrapped by
     * wrapAngle, in their expression; each appears once. Returns null rather than an empty list
     * when there are none.
     */
    @Override public List<Integer> calcParentAttrs(int attr, int type) {
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
        List<Integer> al = new ArrayList<>();
        streamDM(typeAttrs).forEach(ida -> {
            ProtoCalcAttr vai = toClass(ProtoCalcAttr.class, binScalar("attrs", "t"+type+"calc", ida));
            if (vai!=null && vai.fun == -1 && assertNull(vai.expression).contains(wrapAngle(attr)) && !al.contains(vai.attr)) {
                al.add(vai.attr);
            }
        });
        return al.isEmpty() ? null : al;
    }

    @Override public boolean moveModalFolder(int id, int parent) {
        List<Map<String,String>> folders = modalsFolderMaps();
        Map<String,String> mp = streamDM(folders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == id);
        if (mp == null) {
            return false;
        }
        mp.put("ID_PARENT", assertNull(parent));
        return putModalFolders(folders);
    }

    @Override public boolean moveModal(int id, int parent) {
        // Folder -1 is written as null, which hasChildModals never matches.
        return put("forms", id, "id_folder", parent==-1 ? null : parent);
    }

    @Override public boolean moveRestFolder(int id, int parent) {
        List<Map<String,String>> folders = restFolderMaps();
        Map<String,String> mp = streamDM(folders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == id);
        if (mp == null) {
            return false;
        }
        mp.put("ID_PARENT", assertNull(parent));
        return putRestFolders(folders);
    }

    @Override public boolean moveRest(int id, int parent) {
        return put("rest", id, "id_folder", parent==-1 ? null : parent);
    }

    @Override public boolean hasChildModals(int folder) {
        return hasChildModalsRests("forms", folder);
    }

    @Override public boolean hasChildRests(int folder) {
        return hasChildModalsRests("rest", folder);
    }

    @Override public String formFolderName(int folder) {
        return folderName(folder, modalsFolderMaps());
    }

    @Override public String restFolderName(int folder) {
        return folderName(folder, restFolderMaps());
    }

    @Override public List<Folder> modalAllFolders() {
        List<Map<String, String>> folders = modalsFolderMaps();
        return streamDM(folders).mapList(mp ->
                Folder.of(parseInt(mp.get("ID_FOLDER")) ,mp.get("STR_LABEL"),parseInt(mp.get("ID_PARENT"))));
    }

    @Override public boolean hasModalFolders(int parent) {
        return streamDM(modalsFolderMaps()).anyMatch(mp -> parseInt(mp.get("ID_PARENT")) == parent);
    }

    @Override public boolean hasRestFolders(int parent) {
        return streamDM(restFolderMaps()).anyMatch(mp -> parseInt(mp.get("ID_PARENT")) == parent);
    }

    @Override public List<Folder> restAllFolders() {
        List<Map<String, String>> folders = restFolderMaps();
        return streamDM(folders).mapList(mp ->
                Folder.of(parseInt(mp.get("ID_FOLDER")) ,mp.get("STR_LABEL"),parseInt(mp.get("ID_PARENT"))));
    }

    /**
     * Packs the table config and the search table, in that order, as one serialized list of two
     * byte arrays; tableImport reads the same layout.
     */
    @Override public byte[] tableExport(int attr) {
        return toBytes(Arrays.asList(binScalar("attrs", "table", attr), binScalar("attrs", "st", attr)));
    }

    /**
     * Accepts only a two-element list, first the table config and then the search table; anything
     * else returns false without writing.
     */
    @Override public boolean tableImport(int attr, byte[] bValue) {
        List<byte[]> bList = toListBytes(bValue);
        if (bList!=null && bList.size()==2) {
            setTableConfig(attr, toClass(ProtoTable.class, bList.get(0)));
            return put("attrs", attr, "st", toClass(ProtoST.class, bList.get(1)));
        }
        return false;
    }

    /**
     * Face styles are stored inside the table config, so without a config nothing is written and
     * false is returned.
     */
    @Override public boolean setTableFace(int attr, List<FaceItem> styles) {
        ProtoTable rti = tableConfig(attr);
        if (rti!=null) {
            rti.faceData = FaceItem.toBytesList(styles);
            setTableConfig(attr, rti);
            return true;
        }
        return false;
    }

    @Override public int tableColsCount(int attr) {
        ProtoTable rti = tableConfig(attr);
        return rti == null? 0 : rti.cols.length;
    }

    /**
     * Returns null when there is no config. For modal use, fixed widths from the stored parameters
     * are applied to the parsed columns.
     */
    @Override public List<Table.Col> tableCols(int attr, boolean modal) {
        ProtoTable rti = tableConfig(attr);
        if (rti==null) {
            return null;
        }
        List<Table.Col> lRes = Table.Col.parseList(rti.cols);
        if (!modal) {
            return lRes;
        }
        Table.Col.initFixedWidthCols(lRes, unzipToStr(rti.bytesParam.length == 0 ? null : rti.bytesParam));
        return lRes;
    }

    @Override public int tableColtype(int attr, int col) {
        ProtoTable rti = tableConfig(attr);
        // -1 when there is no config or col is past the last column.
        return rti != null && rti.cols.length>col? rti.cols[col].coltype : -1;
    }

    @Override public String tableMenu(int attr) {
        ProtoTable rti = tableConfig(attr);
        return unzipToStr(rti == null || rti.menu.length == 0 ? null : rti.menu);
    }

    @Override public List<FaceItem> tableFace(int attr) {
        ProtoTable rti = tableConfig(attr);
        return rti==null || isEmpty(rti.faceData)? null : FaceItem.parse(rti.faceData);
    }

    /**
     * Copies a type under a new id and name: listed type columns are copied as they are, the given
     * form's layout, toolbar, controls and conditions become the new type's default-form columns,
     * and every per-type attribute column is written again under the new type's id. Attributes are
     * shared with the source type, not duplicated.
     */
    @Override public int copyType(Form frm, String name) {
        int resType = confSecId("types");
        if (resType==-1) {
            return -1;
        }
        Map<String,byte[]> mpt = getAll("types", frm.type);
        if (mpt == null) {
            return -1;
        }
        Map<String,byte[]> mpRes = new HashMap<>();
        mpRes.put("str_name", toBytes(name));
        // Copying "attrs" makes the new type list the same attribute ids as the source.
        List.of("file_type", "icon", "iconfile", "iconsel", "iconimage",
                    "iconfileimage", "n_order", "b_not_search", "biblio_type",
                    "childtypes", "faceconfig", "filecells", "catalog_label",
                    "catalog_type", "catalog_rules", "attrs"
                  ).forEach(field-> {
            if (mpt.containsKey(field)) {
                mpRes.put(field, mpt.get(field));
            }
        });
        mpRes.put("web_xml", form(frm));
        // toolbar returns unzipped text, so it is zipped again before being stored.
        mpRes.put("toolbar_xml", zip(toolbar(frm)));
        Map<String, byte[]> mpCtrls = cardControls(frm);
        if (!isEmpty(mpCtrls)) {
            mpRes.put("ctrls", toBytes(mpCtrls));
        }
        List.of("ctrlsCondsVis", "ctrlsCondsEn").forEach(s-> {
            // Conditions are read from the source form's own columns, which may be role or view
            // columns, but always written under the default column names.
            String fieldVis = "ctrlsCondsVis".equals(s) ? frm.hBaseFieldVis() : frm.hBaseFieldEn();
            byte[] vis = binScalar("types", fieldVis, frm.type);
            if (!isEmpty(vis)) {
                mpRes.put(s, vis);
            }
        });
        PutCmd cmd = PutCmd.of(resType);
        mpRes.forEach(cmd::add);
        if (!put("types", cmd)) {
            return -1;
        }
        List<Integer> typeAttrs = toList(Integer.class, mpt.get("attrs"));
        if (isNotEmpty(typeAttrs)) {
            // Columns 0 to 4 are the source type's options, add_options, calc, calcConds and
            // child, each copied only when non-empty.
            scanKeys("attrs", typeAttrs,
                    row-> {
                        int ida = row.ikey();
                        byte[] bv = row.bytes(0);
                        if (!isEmpty(bv)) {
                            put("attrs", ida, "t"+resType+"options", bv);
                        }
                        bv = row.bytes(1);
                        if (!isEmpty(bv)) {
                            put("attrs", ida, "t"+resType+"add_options", bv);
                        }
                        bv = row.bytes(2);
                        if (!isEmpty(bv)) {
                            put("attrs", ida, "t"+resType+"calc", bv);
                        }
                        bv = row.bytes(3);
                        if (!isEmpty(bv)) {
                            put("attrs", ida, "t"+resType+"calcConds", bv);
                        }
                        bv = row.bytes(4);
                        if (!isEmpty(bv)) {
                            put("attrs", ida, "t"+resType+"child", bv);
                        }
                    },
                    "t"+frm.type+"options", "t"+frm.type+"add_options",
                    "t"+frm.type+"calc", "t"+frm.type+"calcConds", "t"+frm.type+"child");
        }
        return resType;
    }

    /**
     * Adds a usage row ["1", type, role, view, "00" + control name] for each control in the map
     * whose bound attribute is attr.
     */
    private void checkUsingCtrls(byte[] data, int attr, String tpName, String roleName, String viewName, List<List<String>> resList) {
        Map<String, byte[]> mp = toMap(String.class, byte[].class, data);
        if (!isEmpty(mp)) {
            mp.forEach((k,v)-> {
                List<Integer> ainfo = toList(Integer.class, v);
                if (isNotEmpty(ainfo)) {
                    if (ainfo.get(0) == attr) {
                        resList.add(new ArrayList<>(List.of("1", tpName, roleName, viewName, "00"+k)));
                    }
                }
            });
        }
    }

    /**
     * Adds a usage row with mess prefixed to the control name for each condition whose operand or
     * value contains the wrapped attribute id.
     */
    private void checkUsingCtrlConds(byte[] data, String sAttrCond, String tpName, String roleName, String viewName, List<List<String>> resList, String mess) {
        Map<String, List<ProtoCond>> rdc = ProtoCond.map(data);
        if (rdc != null) {
            rdc.forEach((key,conds)-> {
                streamDM(conds).withAll(ci->ci.operand.contains(sAttrCond) || ci.value.contains(sAttrCond),
                                        ci-> resList.add(new ArrayList<>(List.of("1", tpName, roleName, viewName, mess+key))));
            });
        }
    }

    /**
     * Lists the places a modal is used. First the events whose scripts contain a MODAL object with
     * the modal as parent node; then type scripts and attribute events are scanned to learn who
     * owns each event. Each event array holds event id, attribute name, type name and script key.
     */
    @Override public List<List<String>> modalUsing(int modal) {
        List<List<String>> resList = new ArrayList<>();

        List<Object[]> lEvents = new ArrayList<>();
        rows("events",
                row-> {
                    int event = row.ikey();
                    Script sdata = Script.proto(unzip(row.bytes(0)));
                    if (sdata!=null && streamDM(sdata.objects)
                            .anyMatch(obj -> obj.MODAL() && obj.parentNode == modal)) {
                        lEvents.add(new Object[]{event, "", "", ""});
                    }
                },
                "data");

        Map<Integer, List<Integer>> mpTypesAttrs = new HashMap<>();

        // While scanning types, records each attribute's types so the attribute pass below can
        // name a type for an attribute event; this pass must run first.
        rows("types",
                row-> {
                    int type = row.ikey();
                    String tpName = row.sval(0);

                    Map<Integer, Script> scripts = con.imine().typeScripts(type);
                    streamMap(scripts).forEach((k, v)-> {
                        if (v.id != -1) {
                            // Only the first event with the script id is filled in.
                            streamDM(lEvents).withFirst(arr -> ((Integer) arr[0]) == v.id, arr -> {
                                arr[2] = tpName;
                                arr[3] = k;
                            });
                        }
                    });

                    List<Integer> attrs = toList(Integer.class, row.bytes(1));
                    streamDM(attrs).forEach(at-> {
                        mpTypesAttrs.computeIfAbsent(at, key -> new ArrayList<>());
                        mpTypesAttrs.get(at).add(type);
                    });
                },
                "str_name", "attrs");

        rows("attrs",
                row-> {
                    int ida = row.ikey();
                    List<Integer> types = mpTypesAttrs.get(ida);
                    String aName = row.sval(0);
                    int iEvent = row.ival(1);
                    if (iEvent != -1) {
                        streamDM(lEvents).withFirst(arr -> ((Integer) arr[0]) == iEvent, arr -> {
                            arr[1] = aName;
                            arr[2] = isNotEmpty(types) ? typeName(types.get(0)) : "";
                        });
                    }
                },
                "str_name", "event");

        // An event owned by a type script is reported with the script key after "09", one owned by
        // an attribute with "06", and any other with "08".
        lEvents.forEach(sEvent-> {
            if (isNotEmpty(assertNull(sEvent[3]))) {
                resList.add(List.of("3", "", sEvent[2].toString(), "09"+assertNull(sEvent[3])));
            }
            else
                if (isNotEmpty(assertNull(sEvent[1]))) {
                    resList.add(List.of("3", sEvent[1].toString(), sEvent[2].toString(), "06"));
                }
                else {
                    resList.add(List.of("3", "", "", "08"+assertNull(sEvent[0])));
                }
        });

        return resList;
    }

    /**
     * Reports every use of an attribute as rows of strings: "1" rows for controls and their
     * conditions in default, role and view forms, "2" rows for search tables, table columns, calc
     * formulas and child links of other attributes, "3" rows for events, plus whatever
     * Attr.mtUsing adds. Conditions and formulas are matched by the text wrapAngle builds from the
     * id.
     */
    @Override public List<List<String>> attrUsing(int attr) {
        List<List<String>> resList = new ArrayList<>();

        Map<Integer, List<Integer>> mpTypesAttrs = new HashMap<>();

        String sAttrCond = wrapAngle(attr);

        List<Object[]> lEvents = new ArrayList<>();
        rows("events",
                row-> {
                    int event = row.ikey();
                    Script sdata = Script.proto(unzip(row.bytes(0)));
                    if (sdata!=null) {
                        // An event is added once for every action whose conditions reference the
                        // attribute, so one event may be listed more than once.
                        streamDM(sdata.actions).withMap(act-> act.conds, conds-> {
                            if (streamDM(conds).anyMatch(cnd-> cnd.value.contains(sAttrCond) || cnd.attr==attr)) {
                                lEvents.add(new Object[]{event, "", "", ""});
                            }
                        });
                    }
                },
                "data");

        // Row columns are roles (0), views (1), str_name (2), ctrls (3), ctrlsCondsVis (4),
        // ctrlsCondsEn (5) and attrs (6).
        rows("types",
                row-> {
                    int type = row.ikey();
                    String tpName = row.sval(2);

                    checkUsingCtrls(row.bytes(3), attr, tpName, "", "", resList);
                    checkUsingCtrlConds(row.bytes(4), sAttrCond, tpName, "", "", resList, "01");
                    checkUsingCtrlConds(row.bytes(5), sAttrCond, tpName, "", "", resList, "02");

                    List<Long> lroles = toList(Long.class, row.bytes(0));
                    if (isNotEmpty(lroles)) {
                        // Three columns per role, so role i's controls, visibility and enabled
                        // conditions are at 3i, 3i+1 and 3i+2; roles [10, 20] read r20ctrls at
                        // index 3.
                        List<String> fields = new ArrayList<>();
                        lroles.forEach(l-> {
                            fields.add("r"+l+"ctrls");
                            fields.add("r"+l+"ctrlsCondsVis");
                            fields.add("r"+l+"ctrlsCondsEn");
                        });
                        String[] sFields = streamDM(fields).toArray(String[]::new);
                        rowScalar("types", type,
                                    tr-> intRange(0, lroles.size(), i-> {
                                        checkUsingCtrls(tr.bytes(3 * i), attr, tpName, assertNull(lroles.get(i)), "", resList);
                                        checkUsingCtrlConds(tr.bytes(3 * i + 1), sAttrCond, tpName, assertNull(lroles.get(i)), "", resList, "01");
                                        checkUsingCtrlConds(tr.bytes(3 * i + 2), sAttrCond, tpName, assertNull(lroles.get(i)), "", resList, "02");
                                    }),
                                sFields);
                    }

                    List<Integer> lviews = toList(Integer.class, row.bytes(1));
                    if (isNotEmpty(lviews)) {
                        List<String> fields = new ArrayList<>();
                        lviews.forEach(l-> {
                            fields.add("v"+l+"ctrls");
                            fields.add("v"+l+"ctrlsCondsVis");
                            fields.add("v"+l+"ctrlsCondsEn");
                        });
                        String[] sFields = streamDM(fields).toArray(String[]::new);
                        rowScalar("types", type,
                                    tr-> intRange(0, lviews.size(), i-> {
                                        // The view slot holds "view:type", such as "12:3", so the
                                        // view name can be looked up later from both ids.
                                        String vn = (lviews.get(i) + ":") + type;
                                        checkUsingCtrls(tr.bytes(3 * i), attr, tpName, "", vn, resList);
                                        checkUsingCtrlConds(tr.bytes(3 * i + 1), sAttrCond, tpName, "", vn, resList, "01");
                                        checkUsingCtrlConds(tr.bytes(3 * i + 2), sAttrCond, tpName, "", vn, resList, "02");
                                    }),
                                sFields);
                    }

                    // Fills the attribute-to-types map the attrs pass below depends on, so this
                    // scan must come first.
                    List<Integer> attrs = toList(Integer.class, row.bytes(6));
                    streamDM(attrs).forEach(at-> {
                        mpTypesAttrs.computeIfAbsent(at, key -> new ArrayList<>());
                        mpTypesAttrs.get(at).add(type);
                    });

                    Map<Integer, Script> scripts = con.imine().typeScripts(type);
                    streamMap(scripts).forEach((k, v)-> {
                        if (v.id != -1) {
                            streamDM(lEvents).withFirst(arr -> ((Integer) arr[0]) == v.id, arr -> {
                                arr[2] = tpName;
                                arr[3] = k;
                            });
                        }
                    });
                },
                "roles", "views", "str_name", "ctrls", "ctrlsCondsVis", "ctrlsCondsEn", "attrs");

        resList.forEach( lst-> {
            if (isNotEmpty(lst.get(2))) {
                long role = parseLong(lst.get(2));
                if (role != -1) {
                    lst.set(2, con.iadmin().roleName(role));
                }
            }
            else {
                if (isNotEmpty(lst.get(3))) {
                    String[] strs = lst.get(3).split("[:]");
                    if (strs.length == 2) {
                        lst.set(3, viewName(parseInt(strs[0]), parseInt(strs[1])));
                    }
                }
            }
        });

        // Row columns are st (0), table (1), str_name (2) and event (3). A row counts when its
        // search conditions name the attribute, or its table has a column of type 6 or 7 whose
        // intParam1 is the attribute; it is reported under the first type that lists it.
        rows("attrs",
                row-> {
                    int ida = row.ikey();
                    String aName = row.sval(2);

                    ProtoST rsti = toClass(ProtoST.class, row.bytes(0));
                    boolean hasAttr = rsti!=null && streamDM(rsti.query)
                            .anyMatch(csti -> csti.attr == attr || csti.value.contains(sAttrCond));
                    if (!hasAttr) {
                       ProtoTable rti = toClass(ProtoTable.class, row.bytes(1));
                        hasAttr =  rti!=null && streamDM(rti.cols)
                                .anyMatch(tci -> (tci.coltype == 6 || tci.coltype == 7) && tci.intParam1 == attr);

                    }
                    List<Integer> types1 =  mpTypesAttrs.get(ida);
                    if (hasAttr && isNotEmpty(types1)) {
                        resList.add(List.of("2", aName, typeName(types1.get(0)), "05"));
                    }

                    int iEvent = row.ival(3);
                    if (iEvent != -1) {
                        streamDM(lEvents).withFirst(arr -> ((Integer) arr[0]) == iEvent, arr -> {
                            arr[1] = aName;
                            arr[2] = isNotEmpty(types1) ? typeName(types1.get(0)) : "";
                        });
                    }

                    if (isNotEmpty(types1)) {
                        List<String> fields = new ArrayList<>();
                        types1.forEach(l-> {
                            fields.add("t"+l+"calc");
                            fields.add("t"+l+"child");
                        });
                        String[] sFields = streamDM(fields).toArray(String[]::new);
                        // Two columns per type, so type i's calc record is at 2i and its child
                        // record at 2i+1.
                        rowScalar("attrs", ida,
                                    ar -> intRange(0, types1.size(), i-> {
                                        ProtoCalcAttr vai = toClass(ProtoCalcAttr.class, ar.bytes(2*i));
                                        if (vai != null && (vai.funAttr == attr || vai.expression.contains(sAttrCond))) {
                                            resList.add(List.of("2", aName, typeName(types1.get(i)), "04"));
                                        }
                                        ProtoTypeAttr ta = toClass(ProtoTypeAttr.class, ar.bytes(2*i + 1));
                                        // An attribute's child link to itself is not reported.
                                        if (ta != null && ida != attr && (ta.linkAttr == attr || ta.parentAttr == attr)) {
                                            resList.add(List.of("2", aName, typeName(types1.get(i)), "03"));
                                        }
                                    }),
                                sFields);
                    }
                },
                "st", "table", "str_name", "event");

        lEvents.forEach(sEvent-> {
            if (isNotEmpty(assertNull(sEvent[3]))) {
                resList.add(List.of("3", "", sEvent[2].toString(), "09"+assertNull(sEvent[3])));
            }
            else
                if (isNotEmpty(assertNull(sEvent[1]))) {
                    resList.add(List.of("3", sEvent[1].toString(), sEvent[2].toString(), "06"));
                }
                else {
                    resList.add(List.of("3", "", "", "08"+assertNull(sEvent[0])));
                }
        });

        // Passes all non-negative role ids plus -1, and all non-negative type ids, to
        // Attr.mtUsing, which adds its own rows to the list.
        List<Long> roles = streamDM(con.iadmin().roles()).filter(r-> r.id >= 0).mapList(r-> r.id);
        roles.add(-1L);
        List<Integer> types = streamDM(types()).filter(r-> r.id >= 0).mapList(r-> r.id);
        Attr.of(attr).mtUsing(types, roles, resList, con);

        return resList;
    }

    @Override public byte[] conf(int format) {
        try {
            // Export runs over this store's namespace; any failure is logged with the format and
            // gives null.
            return ExportHbase.confBinary(this, ns, format);
        }
        catch (Exception ex) {
            con.log("TypeHbase.conf", ex, format);
            return null;
        }
    }

    @Override public boolean setConf(byte[] buf, int format, boolean[] params) {
        try {
            // After an import the cache is cleared so attribute types are read again from the new
            // data.
            ImportHbase.confBinary(this, ns, buf, format, params);
            con.cache().clear();
            return true;
        } catch (Exception ex) {
            con.log("TypeHbase.setConf", ex, format);
            // A failure whose message starts with "errorMessages:" still reports true; any other
            // failure reports false.
            return ex.getMessage() != null && ex.getMessage().startsWith("errorMessages:");
        }
    }

    /**
     * Form layouts are copied by Form.copyTypeViewForms; controls and both condition kinds are
     * then copied column by column from the source form to the target form.
     */
    @Override public void copyForm(Form from, Form to) {
        from.copyTypeViewForms(to, con);
        put("types", to.type, to.hBaseFieldCtrls(), binScalar("types", from.hBaseFieldCtrls(), from.type));
        put("types", to.type, to.hBaseFieldVis(), binScalar("types", from.hBaseFieldVis(), from.type));
        put("types", to.type, to.hBaseFieldEn(), binScalar("types", from.hBaseFieldEn(), from.type));
    }

    /**
     * Resolves the node's type, then keeps the calc records of its attributes that have a positive
     * column and attribute and were stored for that same type.
     */
    @Override public List<CalcAttr> calcAttrs(long node) {
        int itype = con.inode().type(node);
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", itype));
        List<CalcAttr> res = new ArrayList<>();
        streamDM(typeAttrs).forEach(ida -> {
            ProtoCalcAttr vai = toClass(ProtoCalcAttr.class, binScalar("attrs", "t"+itype+"calc", ida));
            if (vai!=null && vai.col > 0 && vai.type == itype && vai.attr > 0) {
                res.add(CalcAttr.of(vai));
            }
        });
        return res;
    }

    /**
     * Returns the type's attributes whose child link points at linkAttr; each Attr carries the
     * stored parent attribute as its atp.
     */
    @Override public List<Attr> childAttrs(int type, int linkAttr) {
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
        List<Attr> res = new ArrayList<>();
        streamDM(typeAttrs).forEach(ida -> {
            ProtoTypeAttr ta = toClass(ProtoTypeAttr.class, binScalar("attrs", "t"+type+"child", ida));
            if (ta!=null && ta.linkAttr == linkAttr) {
                res.add(Attr.of(ida, "", ta.parentAttr));
            }
        });
        return res;
    }

    /**
     * Ids of the type's attributes that have any child record, whatever its mode.
     */
    @Override public Set<Integer> childAttrs(int type) {
        List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
        Set<Integer> res = new HashSet<>();
        streamDM(typeAttrs).forEach(ida -> {
            ProtoTypeAttr ta = toClass(ProtoTypeAttr.class, binScalar("attrs", "t"+type+"child", ida));
            if (ta!=null) {
                res.add(ida);
            }
        });
        return res;
    }

    @Override
    public long taskLastRun(int task) {
        return lscalar("tasks", "last_run_date_time", task);
    }

    @Override
    public List<Attr> attrsByAttrType(int atp, int type) {
        // With a type, filters that type's ordered attributes; with type -1, scans every attribute
        // and sorts the matches by name.
        if (type != -1) {
            return streamDM(attrs(type)).filterList(a -> a.atp == atp);
        }
        List<Attr> lst = new ArrayList<>();
        rows("attrs", row->{
            if (row.ival(0) == atp) {
                lst.add(Attr.of(row.ikey(), row.sval(1), atp));
            }
        }, "id_attrtype", "str_name");
        return streamDM(lst).sorted(di->di.name).toList();
    }

    /**
     * Maps control name to a serialized integer list; the column depends on whether the form is
     * the default, a role or a view form.
     */
    private Map<String, byte[]> cardControls(Form form) {
        return toMap(String.class, byte[].class, binScalar("types", form.hBaseFieldCtrls(), form.type));
    }

    /**
     * Lists the children of one folder of the global type tree, sorted by order then label. At the
     * root, types that are in no folder are appended, sorted among themselves. A type item has
     * children when the type lists any attributes; a folder has children when any entry names it
     * as parent.
     */
    @Override public List<Folder> typeFolders(int parent) {
        List<Map<String,String>> lFolders = folderMaps(-1);
        List<Folder> res = new ArrayList<>();
        Set<Integer> itemTypes = new HashSet<>();
        streamDM(lFolders).forEach(mp-> {
            int idp = parseInt(mp.getOrDefault("ID_PARENT",""));
            if (idp == parent) {
                int id = parseInt(mp.getOrDefault("ID_FOLDER",""));
                int idt = parseInt(mp.getOrDefault("ID_ATTR",""));
                boolean isFolder = parseInt(mp.getOrDefault("IS_FOLDER","")) == 1;
                if (!isFolder) {
                    itemTypes.add(idt);
                }
                // Scans the whole tree again for each folder entry, so the cost grows with the
                // square of the tree size.
                boolean hasChild = isFolder && streamDM(lFolders).map(mpc -> parseInt(mpc.getOrDefault("ID_PARENT",""))).anyMatch(idpm-> idpm == id);
                String lbl = isFolder ? mp.getOrDefault("STR_LABEL", "") : typeName(idt);
                Folder fld = Folder.of(id, isFolder, -1, idt, -1, lbl, hasChild);
                fld.order = parseInt(mp.getOrDefault("N_ORDER",""));
                res.add(fld);
            }
        });
        res.sort((t1, t2) -> t1.order == t2.order ? t1.name.compareTo(t2.name) : Integer.compare(t1.order, t2.order));
        if (parent == -1) {
            List<Folder> res2 = new ArrayList<>();
            // Every type id that appears anywhere in the tree, used to find the types in no
            // folder.
            Set<Integer> typesSet = streamDM(lFolders).mapSet(mpc-> parseInt(mpc.getOrDefault("ID_ATTR", "")));
            rows("types",
                    row-> {
                        int idt = row.ikey();
                        if (!typesSet.contains(idt)) {
                            Folder fld = Folder.of(-1, false, -1, idt, -1, row.sval0(), false);
                            fld.order = row.ival(1);
                            res2.add(fld);
                            itemTypes.add(idt);
                        }
                    },
                    "str_name", "n_order");
            res2.sort((t1, t2) -> t1.order == t2.order ? t1.name.compareTo(t2.name) : Integer.compare(t1.order, t2.order));
            res.addAll(res2);
        }
        if (isNotEmpty(itemTypes)) {
            List<Integer> lst = streamDM(itemTypes).toList();
            Set<Integer> parents = new HashSet<>();
            // Only whether a type's attrs column is non-empty matters here.
            scanKeys("types", lst, row->{

                            if (!isEmpty(row.bytes(0))) {
                                parents.add(row.ikey());
                            }
                        },
                    "attrs");
            streamDM(res).withAll(fld->!fld.isFolder, fld-> fld.hasChild=parents.contains(fld.attr));
        }
        return res;
    }

    /**
     * Lists the children of one folder of the type's attribute tree, sorted by order then label.
     * At the root, attributes of the type that are in no folder are appended unsorted, in
     * type-list order, one read each.
     */
    @Override public List<Folder> attrFolders(int type, int parent) {
        List<Map<String,String>> lFolders = folderMaps(type);
        List<Folder> res = new ArrayList<>();
        streamDM(lFolders).forEach(mp-> {
            int idp = parseInt(mp.getOrDefault("ID_PARENT",""));
            if (idp == parent) {
                int id = parseInt(mp.getOrDefault("ID_FOLDER",""));
                int ida = parseInt(mp.getOrDefault("ID_ATTR",""));
                boolean isFolder = parseInt(mp.getOrDefault("IS_FOLDER","")) == 1;
                String lbl = isFolder ? mp.getOrDefault("STR_LABEL", "") : attrName(ida);
                boolean hasChild = isFolder && streamDM(lFolders).map(mpc -> parseInt(mpc.getOrDefault("ID_PARENT",""))).anyMatch(idpm-> idpm == id);
                // Folder entries get attribute type -1; attribute entries get their type through
                // attrType.
                Folder fld =Folder.of(id, isFolder, type, ida, isFolder? -1 : attrType(ida), lbl, hasChild);
                fld.order = parseInt(mp.getOrDefault("N_ORDER",""));
                res.add(fld);
            }
        });
        res.sort((t1, t2) -> t1.order == t2.order ? t1.name.compareTo(t2.name) : Integer.compare(t1.order, t2.order));
        if (parent == -1) {
            Set<Integer> attrsSet = streamDM(lFolders).mapSet(mpc-> parseInt(mpc.getOrDefault("ID_ATTR", "")));
            List<Integer> typeAttrs = toList(Integer.class, binScalar("types", "attrs", type));
            streamDM(typeAttrs).withAll(ida->!attrsSet.contains(ida),
                    ida-> res.add((Folder) scalar("attrs", ida, row-> Folder.of(-1, false, type, ida, row.ival(1), row.sval0(), false),
                                           null, "str_name", "id_attrtype")));
        }
        return res;
    }

    /**
     * Role -1 writes the shared options row opt, always in menu_xml; other roles write field on
     * their own row.
     */
    private boolean recordMenuToolbar(long role, byte[] bval, int opt, String field) {
        if (role == -1) {
            return put("options", opt, "menu_xml", bval);
        }
        return put("roles", role, field, bval);
    }

    /**
     * The table config is a ProtoTable serialized in the attribute's "table" column; null when
     * absent.
     */
    ProtoTable tableConfig(int attr) {
        return toClass(ProtoTable.class, binScalar("attrs", "table", attr));
    }

    /**
     * The search table is a ProtoST serialized in the attribute's "st" column; null when absent.
     */
    ProtoST searchTable(int attr) {
        return toClass(ProtoST.class, binScalar("attrs", "st", attr));
    }

    private void setTableConfig(int ida, ProtoTable ti) {
        put("attrs", ida, "table", ti);
    }

    /**
     * Draws from the counter in options row 3, shared by all tables, and keeps drawing until the
     * id is not already a key of the target table, so ids written by other means are skipped.
     */
    int confSecId(String table) {
        int id = seqId(3).intValue();
        for(;;) {
            if (id == -1) {
                break;
            }
            boolean exists = existsKey(table, id);
            if (!exists) {
                break;
            }
            id = seqId(3).intValue();
        }
        return id;
    }

    /**
     * Type trees live on the type's own row, and type -1 holds the global tree of types.
     */
    private List<Map<String,String>> folderMaps(int type) {
        return folderMaps("types", type);
    }

    private List<Map<String,String>> modalsFolderMaps() {
        return folderMaps("forms", -1);
    }

    private List<Map<String,String>> restFolderMaps() {
        return folderMaps("rest", -1);
    }

    /**
     * The tree is a list of serialized string maps in the "tree" column; an absent tree gives an
     * empty list that callers may modify and write back.
     */
    private List<Map<String,String>> folderMaps(String tbl, Object id) {
        List<byte[]> ldata = toListBytes(binScalar(tbl, "tree", id));
        List<Map<String,String>> lFolders = streamDM(ldata).mapList(d->toMap(String.class, String.class, d));
        if (lFolders == null) {
            lFolders = new ArrayList<>();
        }
        return lFolders;
    }

    private boolean putFolders(int type,List<Map<String,String>> lFolders) {
        return put("types", type, "tree", lFolders);
    }

    private boolean putModalFolders(List<Map<String,String>> lFolders) {
        return put("forms", -1, "tree", lFolders);
    }

    private boolean putRestFolders(List<Map<String,String>> lFolders) {
        return put("rest", -1, "tree", lFolders);
    }

    /**
     * Adds one entry to the type's tree and returns its new id from seqConfInt. fld.id is the
     * parent. A folder (attr -1) gets N_ORDER 0 and IS_FOLDER 1, and an attribute entry gets
     * ID_ATTR. The id is returned even if the write fails.
     */
    private int addFolderItem(Folder fld) {
        List<Map<String,String>> lFolders = folderMaps(fld.type);
        int idNode = seqConfInt();
        Map<String,String> dct = new HashMap<>();
        dct.put("ID_FOLDER", assertNull(idNode));
        dct.put("ID_PARENT", assertNull(fld.id));
        dct.put("ID_ITEMTYPE", assertNull(fld.type));
        if (fld.attr == -1) {
            dct.put("N_ORDER", "0");
            dct.put("IS_FOLDER", "1");
        }
        else {
            dct.put("ID_ATTR", assertNull(fld.attr));
        }
        dct.put("STR_LABEL", fld.name);
        lFolders.add(dct);
        putFolders(fld.type, lFolders);
        return idNode;
    }

    /**
     * Sets one field of the entry with that folder id and rewrites the tree; false when no such
     * entry exists.
     */
    private boolean putFolderField(int type, int folder, String field, String val) {
        List<Map<String,String>> lFolders = folderMaps(type);
        Map<String,String> mp = streamDM(lFolders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == folder);
        if (mp!=null) {
            mp.put(field, val);
            return putFolders(type, lFolders);
        }
        return false;
    }

    /**
     * Clears an attribute's indexed data and its stored node values. Types 501 and 18 are skipped.
     * Link attributes use the index key "R" plus the id, others KEYS.DB_KEY. Table attributes are
     * cleared column by column, with the nodes collected once each. The node columns are then
     * written null in one batch per column.
     */
    private void delAttrClearLucene(Attr attr) {
        int attrtype = attrType(attr.id);
        if (attrtype == 501 || attrtype == 18) {
            return;
        }
        String rprefix =KEYS.DB_KEY(attr.id, attrtype);
        String prefix = AttrTypes.isLink(attrtype)? ("R" + attr.id) : rprefix;
        List<Long> lNodes = null;
        if (AttrTypes.isTable(attrtype)) {
            List<Table.Col> al = tableCols(attr.id);
            if (al != null) {
                List<Long> nodes = new ArrayList<>();
                intRange(0, al.size())
                        .withMap(i ->con.solrAttr().delAttr(TBL_SOLR_BUILD(attr.id, i), attr.type), colnodes-> {
                            streamDM(colnodes).withAll(cn-> streamDM(nodes).noneMatch(n->n.equals(cn)),
                                                       nodes::add);
                        });
                lNodes = nodes;
            }
        } else {
            lNodes = con.solrAttr().delAttr(prefix, attr.type);
        }
        // With no affected nodes there is nothing to clear in the node table.
        if (isEmpty(lNodes)) {
            return;
        }
        if (attrtype == 8) {
            // Type 8 keeps data in two node columns, one built by LINK_ONE_BUILD and one by
            // LINK_USER_BUILD, and both are cleared.
            putBatch("node",LINK_ONE_BUILD(attr.id), lNodes, (byte[])null);
            putBatch("node",LINK_USER_BUILD(attr.id), lNodes, (byte[])null);
        }
        else
            if (attrtype == 9) {
                putBatch("node", LINK_MULTI_BUILD(attr.id),  lNodes, (byte[])null);
            }
            else
                if (AttrTypes.isTable(attrtype)) {
                    putBatch("node", TBL_DB_BUILD(attr.id),  lNodes, (byte[])null);
                }
                else {
                    putBatch("node", prefix,  lNodes, (byte[])null);
                }
    }

    /**
     * Removes an attribute completely. Its type is read before the cache entry is set to -1, so
     * the table check below still sees the real type. Its event script is deleted, and for table
     * attributes the per-user setting column "a<attr>" is written null for every user before the
     * row is deleted.
     */
    private void delAttrConfig(int attr) {
        int atp = attrType(attr);
        con.cache().setAttrType(attr, -1);
        int script = iscalar("attrs", "event", attr);
        if (script != -1) {
            del("events", script);
        }
        if (AttrTypes.isTable(atp)) {
            List<Long> lst = streamDM(allKeys("users")).mapList(DMUtils::toLong);
            if (isNotEmpty(lst)) {
                putBatch("users", "a"+attr, lst, (byte[])null);
            }
        }
        del("attrs", attr);
    }

    private List<Type> sortedTypes(List<Type> lstTypes) {
        // Sorts in place and returns the same list: by order, then by name.
        lstTypes.sort((t1, t2) -> t1.order == t2.order ? t1.name.compareTo(t2.name) : Integer.compare(t1.order, t2.order));
        return lstTypes;
    }

    private byte[] viewField(int view, int type, String field) {
        // A view's settings are one serialized map of byte arrays in the type's "v<view>" column;
        // null when the view or the key is missing.
        Map<String,byte[]> mp = toMap(String.class, byte[].class, binScalar("types", "v"+view, type));
        return mp == null ? null : mp.get(field);
    }

    /**
     * An empty value removes the key; a missing map is started fresh, so writing to an unknown
     * view creates its column.
     */
    private boolean viewFieldSet(int view, int type, String field, byte[] val) {
        Map<String,byte[]> mp = toMap(String.class, byte[].class,binScalar("types", "v"+view, type));
        if (mp == null) {
            mp = new HashMap<>();
        }
        if (isEmpty(val)) {
            mp.remove(field);
        }
        else {
            mp.put(field, val);
        }
        return put("types", type, "v"+view, mp);
    }

    /**
     * Builds the stored search table from a Table. Conditions with an empty operand are first
     * removed from tbl.conds itself; the rest keep their position as order and take the tree flag
     * from the table. The first condition's types become the table's types, and a file table
     * replaces them with {-5}.
     */
    private ProtoST collectSearchTable(Table tbl) {
        ProtoST sti = new ProtoST();
        List<ProtoSTCond> conds = new ArrayList<>();
        if (isNotEmpty(tbl.conds)) {
            tbl.conds.removeIf(uig-> uig.operand.isEmpty());
            intRange(0, tbl.conds.size(), i-> {
                ProtoSTCond rcsti = new ProtoSTCond();
                rcsti.operand = tbl.conds.get(i).operand;
                rcsti.value = tbl.conds.get(i).value;
                rcsti.op = tbl.conds.get(i).op;
                rcsti.isAnd = tbl.conds.get(i).isAnd;
                rcsti.statAttr = tbl.conds.get(i).statAttr;
                rcsti.order = i;
                rcsti.isTree = tbl.isTree;
                conds.add(rcsti);
            });
            sti.types = tbl.conds.isEmpty() || isEmpty(tbl.conds.get(0).types) ? new int[0] : streamDM(tbl.conds.get(0).types).mapToInt(i -> i).toArray();
            // Tree types are kept only for tree tables.
            if (tbl.isTree && isNotEmpty(tbl.exTree)) {
                sti.treeTypes = streamDM(tbl.exTree).mapToInt(iv -> iv).toArray();
            }
        }
        if (tbl.fileTable) {
            sti.types = new int[] {-5};
        }
        sti.query = conds.toArray(new ProtoSTCond[0]);
        return sti;
    }

    /**
     * Scans every attrs row and column, picking columns named "t<type>child": "t12child" gives
     * substring(1, 8 - 5), which is "12". Child records whose childParam is 1 are left out; the
     * rest are grouped by type and then by parent attribute.
     */
    @Override public Map<Integer, Map<Integer, List<Attr>>> mpChildParents() {
        Map<Integer, Map<Integer, List<Attr>>> mpRes = new HashMap<>();
        scanAll("attrs",
                (bkey, mp)-> {
                    int ida = toInt(bkey);
                    mp.forEach((skey, val)-> {
                        if (skey.startsWith("t") && skey.endsWith("child")) {
                            int type = parseInt(skey.substring(1, skey.length() - 5));
                            if (type != -1) {
                                // The type's map is created even when its record is left out, so
                                // types with only inheriting children appear with empty maps.
                                mpRes.computeIfAbsent(type, k -> new HashMap<>());
                                ProtoTypeAttr ta = toClass(ProtoTypeAttr.class, val);
                                if (ta != null && ta.childParam != 1) {
                                    mpRes.get(type).computeIfAbsent(ta.parentAttr, k-> new ArrayList<>());
                                    mpRes.get(type).get(ta.parentAttr).add(Attr.child(ida, ta.linkAttr, ta.parentAttr));
                                }
                            }
                        }
                    });
                });
        return mpRes;
    }

    @Override public List<String> allTypeNames() {
        return list("types", ISqlRow::sval0, "str_name");
    }

    /**
     * "" when no entry has the folder id.
     */
    private String folderName(int folder, List<Map<String,String>> folders) {
        Map<String,String> mp = streamDM(folders)
                .filterFirst(item-> parseInt(item.get("ID_FOLDER")) == folder);
        return mp == null ? "" : mp.get("STR_LABEL");
    }

    /**
     * Adds the entry to the caller's list without writing; the caller writes the list only when
     * the returned id is not -1.
     */
    private  int addModalRestFolder(int parent, String name, List<Map<String,String>> folders) {
        int folder = seqConfInt();
        if (folder == -1) {
            return -1;
        }
        Map<String,String> mp = new HashMap<>();
        mp.put("ID_FOLDER", assertNull(folder));
        mp.put("STR_LABEL", name);
        mp.put("ID_PARENT", assertNull(parent));
        folders.add(mp);
        return folder;
    }

    /**
     * Scans the table for any row whose id_folder equals the folder, stopping at the first.
     */
    private boolean hasChildModalsRests(String tbl, int folder) {
        AtomicBoolean res = new AtomicBoolean(false);
        rowsFind(tbl,
                 row-> {
                     if (row.ival(0) == folder) {
                         res.set(true);
                         return false;
                     }
                     return true;
                 },
                 "id_folder");
        return res.get();
    }

    @Override
    public boolean addCss(String name) {
        // An existing style name gives false; a new one is created with an empty stylesheet.
        if (existsKey("styles", name)) {
            return false;
        }
        return put("styles", name, "css","");
    }

    @Override
    public boolean delCss(String name) {
        return del("styles", name);
    }

    @Override
    public boolean setCss(String name, String css) {
        return put("styles", name, "css", css);
    }

    @Override public List<String> cssAll() {
        // Style names are the row keys of styles, returned sorted.
        return streamDM(allKeys("styles")).map(DMUtils::toStr).sortedList();
    }

    @Override public String css(String name) {
        return sscalar("styles", "css", name);
    }
}
