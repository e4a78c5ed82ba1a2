/*
 * Stores and reads the application's configuration in SQL tables: item types, attributes and their
 * links, forms and their controls, table columns and search conditions, folder trees, modals, REST
 * entries, tasks, views and styles. Each method turns one request into queries through the helpers
 * inherited from JdbcClient: `list`, `rows`, `scalar`, `exists`, the `update` and `insert`
 * builders, and `delInsert`, which clears a key's rows and writes the new set. New ids come from
 * `seqConfInt`, checked against the target table by `confSecId`. Attribute types are also kept in
 * the connection's cache, which `setAttrType`, `delAttrConfig` and `setConf` keep in step with the
 * tables. Larger deletes and copies are sent as statement lists through `runMultiSql`.
 */
package datamaster.db.clients.sql;

import datamaster.db.clients.IConf;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Control;
import datamaster.db.dataobjects.FaceCond;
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
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.PanelData;
import datamaster.db.structs.STCond;
import datamaster.db.structs.STQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.sql.ExportSql;
import datamaster.utils.sql.IDelCmd;
import datamaster.utils.sql.IInsertCmd;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.sql.ImportSqlDM3;
import datamaster.utils.sql.JdbcClient;
import datamaster.utils.structs.ProtoST;
import datamaster.utils.structs.ProtoSTCond;
import datamaster.utils.structs.ProtoTable;
import datamaster.utils.structs.ProtoTableCol;

import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the ConnectItemSql as well as the inherited connection. Some operations need more than
 * SQL: the cache, the current user, the logger, and the `solrAttr` and `imine` clients that are
 * updated alongside the tables.
 */
public class ConfSql extends JdbcClient implements IConf {

    /**
     * Connection item this client was built from. Its `connection` is handed to the superclass, so
     * both run on the same JDBC connection.
     */
    private final ConnectItemSql con;

    /**
     * The only column names `setTypeIcon` and `typeIconExtra` accept. Both methods place the field
     * name directly into the SQL text, so a name is checked against this set, in lower case,
     * before it reaches a query.
     */
    private static final Set<String> ICON_FIELDS = Set.of("icon", "iconfile", "iconsel",
            "iconimage", "iconfileimage");

    //--------------------- CONFIG UTILS ---------------------
    public ConfSql(ConnectItemSql ci) {
        // All inherited query helpers run on `ci.connection`. `seqId` also opens its own Statement
        // on `con.connection`, which is the same object.
        super(ci.connection);
        this.con = ci;
    }

    @Override
    public int attrType(int attr) {
        // The cache is given two loaders: one reads a single attribute's type, the other builds
        // the whole id-to-type map at once. The cache decides which one runs.
        return con.cache().attrType(attr,
                () -> iscalar("SELECT id_attrtype FROM attrs WHERE id_attr = %d", attr),
                () -> {
                    var mp = new HashMap<Integer, Integer>();
                    // Reads every attribute's type in one pass so the cache can be filled in full.
                    rows("SELECT id_attr, id_attrtype FROM attrs", db
                            -> mp.put(db.ival(0), db.ival(1)));
                    return mp;
                });
    }

    @Override
    public boolean setAttrType(Attr attr) {
        // The cache is changed before the table. It holds the new type even when the database
        // update returns false.
        con.cache().setAttrType(attr.id, attr.atp);
        return update("attrs", "id_attr = %d", attr.id).set("id_attrtype", attr.atp);
    }

    @Override
    public int extraFileParam() {
        // The extra file parameter lives in the storage_config row with id_param 0, the same row
        // `setExtraFileParam` writes.
        return iscalar0("SELECT int_param FROM storage_config WHERE id_param = 0");
    }

    @Override
    public void setExtraFileParam(int val) {
        // Writes int_param of row id_param 0, which `extraFileParam` reads back.
        updateInsert("storage_config", "id_param", 0, "int_param", val);
    }

    @Override
    public List<Chart> charts() {
        // Chart ids, names and types are mapped first, then sorted by name in memory; the SQL
        // itself has no ORDER BY.
        return StreamDM.streamDM(list("SELECT id_chart, str_name, chart_type FROM charts", row
                -> Chart.of(row.ival(0), row.sval(1), row.ival(2)))).sortedList(c -> c.name);
    }

    @Override
    public byte[] chartData(int id) {
        // Returns the raw form_xml bytes. Unlike toolbars and table menus, no unzip step is
        // applied here.
        return binscalar("SELECT form_xml FROM charts WHERE id_chart = %d", id);
    }

    @Override
    public boolean delChart(int id) {
        return del("charts", "id_chart = %d", id);
    }

    @Override
    public boolean setChartData(Chart chart) {
        // An empty data array is written as NULL rather than as zero bytes.
        return update("charts", "id_chart = %d", chart.id)
                .set("form_xml", DMUtils.isEmpty(chart.data) ? null : chart.data);
    }

    @Override
    public int addChart(String name) {
        // The id comes straight from `seqConfInt`, without the existence check that `confSecId`
        // adds. It is returned whatever the insert's outcome.
        int id = seqConfInt();
        insert("charts").col("id_chart", id)
                .col("str_name", name).run();
        return id;
    }

    @Override
    public boolean setChart(Chart chart) {
        // Name and type are written in one UPDATE: `col` adds a column and `set` adds the last one
        // and runs the statement.
        return update("charts", "id_chart = %d", chart.id).col("str_name", chart.name)
                .set("chart_type", chart.type);
    }

    @Override
    public Chart chart(int id) {
        // Passes null as the default, so a missing chart gives null rather than an empty Chart.
        return scalar("SELECT str_name, chart_type FROM charts WHERE id_chart = %d", row
                -> Chart.of(id, row.sval0(), row.ival(1)), null, id);
    }

    @Override
    public boolean isExistType(int type) {
        return exists("id", "itemtypes", "id = " + type);
    }

    @Override
    public String userTableProfile(int attr) {
        // The profile is keyed by both the attribute and the current user from `con.user()`, so
        // each user has their own table configuration.
        return sscalar("SELECT conf FROM user_stconf WHERE id_user = %d AND id_attr = %d",
                con.user(), attr);
    }

    @Override
    public List<String> tableFaceStyles(int attr) {
        // Returns one style string per stored style, in n_order. The string is built from color,
        // font and font color by `FaceItem.style`.
        return list("SELECT color, font, font_color FROM searchtable_vis WHERE id_attr = %d "
                + "ORDER BY n_order", db
                -> FaceItem.style(db.sval(0), db.sval(1), db.sval(2)), attr);
    }

    /**
     * Fills a search query with the settings of a table attribute. With no stored conditions it
     * only marks `fileST`. Otherwise settings come from `query.tableParams` when those carry
     * stypes, or else from the tableconfig row. A first search type of -6 marks `isUserLink` and
     * stops early. In every other case grouping is decided, conditions are matched through
     * `STCond.matchTableConds` and stored on the query.
     */
    @Override
    public void prepareSTQuery(STQuery query) {
        List<STCond> stConds = nativeTableConds(query.attr);
        // Empty or missing conditions end the method here. The later steps, which read
        // `stConds.get(0)`, therefore always see at least one condition.
        if (DMUtils.isEmpty(stConds)) {
            query.fileST = true;
            return;
        }
        // -1 means no statistic attribute. The `groupingST` test below compares against this
        // value.
        query.statattr = -1;
        // A fresh list is set first, so the -6 check below works on an empty list when no stypes
        // string is found.
        query.searchTypes = new ArrayList<>();
        // Caller-supplied table params override the database only when they include stypes.
        // Without stypes, tree flag, XML params and statistic attribute are all read from
        // tableconfig instead.
        if (query.tableParams != null && query.tableParams.stypes != null) {
            query.isTree = query.tableParams.isTree;
            query.xmlParams = query.tableParams.xmlParams;
            query.statattr = query.tableParams.statAttr;
            initSearchTypeST(query.tableParams.stypes, query, stConds);
        } else {
            // If tableconfig has no row for the attribute, the lambda never runs and the query
            // keeps the defaults set above.
            rows("SELECT stypes, id_statattr, is_tree, xml_params FROM tableconfig "
                    + "WHERE id_attr = %d", row -> {
                        row.sval(0, s -> initSearchTypeST(s, query, stConds));
                        row.ival(1, ival -> query.statattr = ival);
                        query.isTree = row.bool(2);
                        // xml_params is stored compressed and is unzipped to text here.
                        query.xmlParams = IOWorker.unzipToStr(row.bytes(3));
                    }, query.attr);
        }
        // When the first search type is -6, the method returns before `groupingST` and `stConds`
        // are set on the query.
        if (DMUtils.isNotEmpty(query.searchTypes) && query.searchTypes.get(0) == -6) {
            query.isUserLink = true;
            return;
        }
        // Grouping needs a statistic attribute and a non-tree table. For example, statattr 12 with
        // `isTree` false gives true; statattr 12 with `isTree` true gives false.
        query.groupingST = query.statattr != -1 && !query.isTree;
        // Conditions are matched against the connection before being attached, so the query
        // receives the matched list.
        STCond.matchTableConds(stConds, con);
        query.stConds = stConds;
    }

    /**
     * Parses an stypes string on colons or commas, so "3:5,7" gives [3, 5, 7]. The first value, 3,
     * also becomes the type of the first condition. The caller has already returned on an empty
     * condition list, so `stConds.get(0)` exists.
     */
    private void initSearchTypeST(String stypes, STQuery query, List<STCond> stConds) {
        if (DMUtils.isNotEmpty(stypes)) {
            String[] ssplit = stypes.split("[:,]");
            query.searchTypes = StreamDM.streamDM(ssplit).mapList(DMUtils::parseInt);
            if (DMUtils.isNotEmpty(query.searchTypes)) {
                stConds.get(0).type = query.searchTypes.get(0);
            }
        }
    }

    /**
     * Loads a table attribute's search conditions and copies the tableconfig settings onto the
     * first one: statistic attribute, tree flag and search types. For example, stypes "2,4" sets
     * `types` to [2, 4] and `type` to 2.
     */
    @Override
    public List<STCond> tableCondsInit(int attr) {
        var al = nativeTableConds(attr);
        // With no conditions, tableconfig is not read at all, but the empty list still goes
        // through `matchTableConds` below.
        if (!al.isEmpty()) {
            // Defaults to -1 so a missing id_statattr leaves no statistic attribute.
            al.get(0).statAttr = -1;
            rows("SELECT stypes, id_statattr, is_tree FROM tableconfig WHERE id_attr = %d", row -> {
                row.sval(0, s -> {
                    if (DMUtils.isNotEmpty(s)) {
                        String[] ssplit = s.split("[:,]");
                        al.get(0).types = StreamDM.streamDM(ssplit).mapToInt(DMUtils::parseInt).toArray();
                        if (al.get(0).types.length > 0) {
                            al.get(0).type = al.get(0).types[0];
                        }
                    }
                });
                row.ival(1, ival -> al.get(0).statAttr = ival);
                al.get(0).isTree = row.bool(2);
            }, attr);
        }
        STCond.matchTableConds(al, con);
        return al;
    }

    //--------------------- MENU UTILS ---------------------
    private String menuToolbar(long role, int key, String field) {
        // Role -1 reads the options row `key` and decodes its menu_xml bytes as text. This matches
        // `recordMenuToolbar`, which stores unzipped bytes there. Any other role reads the text
        // column named by `field` from that role's row.
        if (role == -1) {
            return DMUtils.toStr(binscalar("SELECT menu_xml FROM options WHERE id = " + key));
        }
        return sscalar("SELECT %s FROM roles WHERE id_role = %d", field, role);
    }

    @Override
    public String menu(long role, boolean admin) {
        // The global menu uses option row 2 for admins and row 3 otherwise. For a real role the
        // `admin` flag has no effect: roles.menu_xml is read either way.
        return menuToolbar(role, admin ? 2 : 3, "menu_xml");
    }

    @Override
    public String toolbar(long role) {
        // The toolbar uses option row 4 for role -1 and roles.panels_xml for other roles.
        return menuToolbar(role, 4, "panels_xml");
    }

    //--------------------- FORM UTILS ---------------------
    private byte[] formOrToolbar(Form form, String field) {
        // Picks the table by the kind of form, testing view first, then role, then plain type. A
        // form that is a view is looked up in type_views even if it also carries a role.
        if (form.isView()) {
            return binscalar("SELECT %s FROM type_views WHERE id_view = %d", field, form.view);
        } else if (form.isRole()) {
            return binscalar("SELECT %s FROM role_forms WHERE id_role = %d AND id_type = %d",
                    field, form.role, form.type);
        }
        return binscalar("SELECT %s FROM itemtypes WHERE id = %d", field, form.type);
    }

    @Override
    public void formLoad(Form form, CardNode cn) {
        // Loads form and toolbar in one query, using the same view, role, type precedence as
        // `formOrToolbar`. The form bytes go into `cn` as stored; the toolbar is unzipped to text.
        String field = "web_xml";
        String sql;
        if (form.isView()) {
            sql = "SELECT " + field + ", toolbar_xml FROM type_views WHERE id_view = "
                    + form.view;
        } else if (form.isRole()) {
            sql = "SELECT " + field + ", toolbar_xml FROM role_forms WHERE id_role = " + form.role
                    + " AND id_type = " + form.type;
        } else {
            sql = "SELECT " + field + ", toolbar_xml FROM itemtypes WHERE id = " + form.type;
        }
        // The row mapper returns null because only its side effects on `cn` matter; the scalar
        // result is discarded.
        scalar(sql, row -> {
            cn.form = row.bytes(0);
            cn.toolbar = IOWorker.unzipToStr(row.bytes(1));
            return null;
        }, null);
    }

    @Override
    public byte[] form(Form frm) {
        // Form bytes are returned as stored.
        return formOrToolbar(frm, "web_xml");
    }

    @Override
    public String toolbar(Form frm) {
        // Toolbars are stored compressed. This unzips them, which is why writers such as
        // `addViewCopy` zip before calling `setToolbar`.
        return IOWorker.unzipToStr(formOrToolbar(frm, "toolbar_xml"));
    }

    @Override
    public Control ctrl(String name, Form frm) {
        // Controls are keyed by type (from `typeByView`), view, role and name. The name is
        // quote-doubled because it is formatted into a SQL string literal.
        return scalar("SELECT id_attr, is_default FROM controls_xml WHERE id_type = %d "
                + "AND id_view = %d "
                + "AND id_role = %d AND str_name = '%s'", row -> {
                    int attr = row.ival(0);
                    // A negative attribute id gets type 0 without a cache lookup. Other ids go
                    // through `attrType` and so through the cache.
                    return Control.of(attr, attr >= 0 ? attrType(attr) : 0, row.ival(1));
                }, null, frm.typeByView(), frm.view, frm.role, replaceQuotes(name));
    }

//--------------------- CARD GETTERS ---------------------
    @Override
    public List<Integer> inheritAttrs(int type) {
        // Builds a set of attributes that are default on any control of the type. The second query
        // adds the type's attributes with options 2; the set keeps each id once. The list order
        // follows the set's iteration order.
        Set<Integer> defSet = set("SELECT DISTINCT id_attr FROM controls_xml WHERE id_type = "
                + "%d AND is_default = 1 AND id_attr >= 0", db
                -> db.ival(0), type);
        rows("SELECT id_attr FROM type_attr WHERE id_type = %d AND options = 2", db
                -> defSet.add(db.ival(0)), type);
        return StreamDM.streamDM(defSet).toList();
    }

    @Override
    public Set<Integer> inheritAttrs() {
        // Same union as the per-type version, over all types, returned as the set itself.
        Set<Integer> defSet = set("SELECT DISTINCT id_attr FROM controls_xml WHERE is_default = 1"
                + " AND id_attr >= 0", db -> db.ival(0));
        rows("SELECT id_attr FROM type_attr WHERE options = 2", db -> defSet.add(db.ival(0)));
        return defSet;
    }

    @Override
    public List<Type> fileCells(int type) {
        // File cells are read in n_order. `ctrlPanelAttr` later replaces their ids with their
        // positions.
        return typesDB("SELECT filetype, str_name FROM filesconfig WHERE id_type = %d ORDER BY "
                + "n_order",
                type);
    }

    @Override
    public List<Type> types() {
        return typesDB("SELECT id, str_name FROM itemtypes ORDER BY n_order, str_name");
    }

    @Override
    public List<Type> typesWithFolders() {
        // Maps each type id to the folder it sits in. It reads root tree rows (id_itemtype -1),
        // where id_attr holds a type id, leaving out folder rows.
        var mp = new HashMap<Integer, Integer>();
        rows("SELECT id_parent, id_attr FROM itemtypes_tree WHERE id_itemtype = -1 "
                + "AND (is_folder = FALSE OR is_folder IS NULL)", db -> mp.put(db.ival(1), db.ival(0)));
        return list("SELECT id, str_name FROM itemtypes", db -> {
            Type tp = Type.of(db.ival(0, 0), db.sval(1));
            // `order` is reused to carry the parent folder id, or -1 for a type placed in no
            // folder; it is not the n_order column.
            tp.order = mp.getOrDefault(tp.id, -1);
            return tp;
        });
    }

    @Override
    public List<Type> typesAllowFiles() {
        return typesDB("SELECT id, str_name FROM itemtypes WHERE file_type >= 0 ORDER BY n_order, "
                + "str_name");
    }

    @Override
    public String typeName(int type) {
        return sscalar("SELECT str_name FROM itemtypes WHERE id = %d", type);
    }

    @Override
    public String comments() {
        // Comments live in options row 6, stored compressed, and are returned unzipped.
        return IOWorker.unzipToStr(binscalar("SELECT menu_xml FROM options WHERE id = 6"));
    }

    @Override
    public byte[] scriptFolders() {
        // Script folders live in options row 5 and are returned as raw bytes.
        return binscalar("SELECT menu_xml FROM options WHERE id = 5");
    }

    @Override
    public int typesCount() {
        return iscalar0("SELECT COUNT(id) FROM itemtypes");
    }

    @Override
    public boolean setComments(byte[] data) {
        // Empty data is stored as NULL in row 6.
        return updateInsert("options", "id", 6, "menu_xml",
                DMUtils.isEmpty(data) ? null : data);
    }

    @Override
    public boolean setScriptFolders(byte[] data) {
        // Empty data is stored as NULL in row 5.
        return updateInsert("options", "id", 5, "menu_xml",
                DMUtils.isEmpty(data) ? null : data);
    }

    @Override
    public List<Type> typesForRecalc(int mode) {
        List<Type> res;
        if (mode == 0) {
            res = typesDB("SELECT DISTINCT v.id_type, i.str_name FROM virtual_attrs v, itemtypes i "
                    + "WHERE v.id_type = i.id");
        } else if (mode == 1) {
            res = typesDB("SELECT DISTINCT t.id_type, i.str_name FROM type_attr t, itemtypes i "
                    + "WHERE t.id_type = i.id AND t.options = 4");
        } else if (mode == 2) {
            res = typesDB("SELECT DISTINCT id, str_name FROM itemtypes WHERE id IN("
                    + "SELECT id_type FROM type_attr WHERE options = 2 UNION SELECT id_type "
                    + "FROM controls_xml WHERE is_default = 1)");
        } else if (mode == 3) {
            res = typesDB("SELECT DISTINCT id, str_name FROM itemtypes WHERE (file_type = 1 "
                    + "OR file_type = 2)");
        } else {
            res = typesDB("SELECT DISTINCT c.id_type, i.str_name FROM catalog_types c, "
                    + "itemtypes i WHERE c.id_type = i.id AND c.label_name IS NOT NULL "
                    + "AND LENGTH(c.label_name) > 0");
        }
        return StreamDM.streamDM(res).sortedList(t -> t.name);
    }

//--------------------- TYPE GETTERS ---------------------
    @Override
    public List<Attr> attrs(int type) {
        // Type -1 lists every attribute and supplies constants -1 and 0 for the two option
        // columns, so `protoAttrs` sees the same five-column layout as the per-type query. Both
        // results are sorted by name.
        List<Attr> la = type == -1 ? protoAttrs("SELECT a.id_attr, a.str_name, "
                + "a.id_attrtype, -1, 0 FROM attrs a")
                : protoAttrs("SELECT a.id_attr, a.str_name, a.id_attrtype, ta.options, ta.add_options "
                        + "FROM type_attr ta, attrs a "
                        + "WHERE ta.id_type = %d AND ta.id_attr = a.id_attr", type);
        return StreamDM.streamDM(la).sortedList(a -> a.name);
    }

    @Override
    public List<Attr> attrsForCheckCtrl(int type, boolean isAttr) {
        String sql;
        // With `isAttr`, only attributes of attribute type 5, or with a virtual_attrs row for this
        // type, are returned. Otherwise only attribute types up to 7 and type 11 are returned.
        if (isAttr) {
            sql = "SELECT a.id_attr, a.str_name, a.id_attrtype, ta.options, ta.add_options "
                    + "FROM type_attr ta, attrs a "
                    + "WHERE ta.id_type = %d AND ta.id_attr = a.id_attr AND "
                    + "(a.id_attrtype = 5 or EXISTS(select id_attr from virtual_attrs "
                    + "where id_type = ta.id_type AND id_attr = a.id_attr))";
        } else {
            sql = "SELECT a.id_attr, a.str_name, "
                    + "a.id_attrtype, ta.options, ta.add_options "
                    + "FROM type_attr ta, attrs a "
                    + " WHERE ta.id_type = %d AND ta.id_attr = a.id_attr AND "
                    + "(a.id_attrtype <= 7 OR a.id_attrtype = 11)";
        }
        return StreamDM.streamDM(protoAttrs(sql, type, type)).sortedList(a -> a.name);
    }

    @Override
    public List<Attr> attrsWithFolders(int type) {
        // Maps attribute id to parent folder from the type's non-folder tree rows. Each
        // attribute's `intParam2` is then set to its folder, or -1 when it has no tree placement.
        Map<Integer, Integer> mp = new HashMap<>();
        rows("SELECT id_parent, id_attr FROM itemtypes_tree WHERE id_itemtype = %d "
                + "AND (is_folder = FALSE OR is_folder IS NULL)", db -> mp.put(db.ival(1), db.ival(0)),
                type);
        return StreamDM.streamDM(attrs(type)).peek(attr -> attr.intParam2 = mp.getOrDefault(attr.id, -1))
                .toList();
    }

    @Override
    public List<Map.Entry<Integer, String>> attrNamesIds(int type) {
        // Type -1 returns every attribute as id-name pairs; any other type returns only the
        // attributes linked to it through type_attr.
        if (type == -1) {
            return list("SELECT id_attr, str_name FROM attrs ", db
                    -> DMUtils.entry(db.ival(0), db.sval(1)));
        }
        return list("SELECT a.id_attr, a.str_name FROM attrs a, type_attr ta WHERE ta.id_attr = a.id_attr "
                + "AND ta.id_type = " + type, db
                -> DMUtils.entry(db.ival(0), db.sval(1)));
    }

    @Override
    public List<Attr> attrsWithTypeNames() {
        // Builds one Attr per attribute id, with the names of all types using it joined by "; ".
        // Rows come ordered by type name, so the joined names are alphabetical. `htType` maps the
        // id to [first type id, flag], and the flag becomes 1 once a second type is seen. For
        // example, attribute 7 in types "A" (id 3) and "B" (id 5) gives "A; B" and [3, 1].
        var ht = new HashMap<Attr, StringJoiner>();
        var htType = new HashMap<Integer, Integer[]>();

        String sql = "SELECT a.id_attr, a.str_name, a.id_attrtype, i.str_name, i.id "
                + "FROM attrs a, type_attr ta, itemtypes i "
                + " WHERE a.id_attr >= 0 AND a.id_attr = ta.id_attr AND  ta.id_type = i.id "
                + "ORDER BY i.str_name";
        rows(sql, db -> {
            int ida = db.ival(0);
            // The Attr key for an id is found by scanning the map's keys by id, so every row for
            // one attribute reaches the same Attr and the same joiner.
            var entry = StreamMap.streamMap(ht).filterKey(k -> k.id == ida).findFirst();
            Attr attr = entry == null ? null : entry.getKey();
            if (attr == null) {
                attr = Attr.of(ida, db.sval(1), db.ival(2));
            }
            ht.computeIfAbsent(attr, key -> new StringJoiner("; "));
            ht.get(attr).add(db.sval(3));
            // The first row fixes the type id. Every later row only raises the flag that marks use
            // by more than one type.
            if (!htType.containsKey(ida)) {
                htType.put(ida, new Integer[]{db.ival(4), 0});
            } else {
                htType.get(ida)[1] = 1;
            }
        });
        return Attr.fillMapAttrs(ht, htType);
    }

    @Override
    public boolean allowSearch(int type, int folder) {
        // Folders store a positive flag (has_search) and types a negative one (b_not_search), so
        // comparing the result with `isFolder` handles both. A folder with has_search true gives
        // true == true, allowed. A type with b_not_search true gives false == true, not allowed.
        boolean isFolder = folder != -1;
        boolean res = isFolder ? bscalar("SELECT has_search FROM itemtypes_tree "
                + "WHERE id_folder = %d", folder)
                : bscalar("SELECT b_not_search FROM itemtypes WHERE id = %d", type);
        return isFolder == res;
    }

    @Override
    public List<Modal> modals() {
        // Modals are ordered by n_order, then by name.
        String sql = "SELECT id_form, str_name, is_modal, str_caption, "
                + "id_folder, b_icon FROM forms "
                + "ORDER BY n_order, str_name";
        return list(sql, db -> {
            Modal fi = Modal.of(db.ival(0), db.sval(1));
            fi.isModal = db.bool(2);
            fi.caption = db.sval(3);
            fi.folder = db.ival(4);
            fi.icon = db.bytes(5);
            return fi;
        });
    }

    @Override
    public List<Task> tasks() {
        // The LEFT OUTER JOIN keeps tasks whose id_attr matches no attribute in the result.
        String sql = "SELECT t.id_task, t.str_name, t.id_attr, t.task_action, a.str_name "
                + "FROM tasks t "
                + " LEFT OUTER JOIN attrs a ON t.id_attr = a.id_attr ORDER BY t.str_name";
        return list(sql, db -> Task.of(db.ival(0), db.sval(1),
                db.ival(2), db.ival(3), db.sval(4)));
    }

    @Override
    public List<Task> tasksForRunner() {
        // The first eleven columns are in the same order as in `task(int)`, so `Task.init` can
        // read either row. The task id comes last, as column 11.
        String sql = "SELECT str_name, task_action, id_attr, is_enabled, is_repeated, time_start, "
                + "time_end, time_interval, process_run_date_time, last_run_date_time, groups, "
                + "id_task FROM tasks";
        return list(sql, db -> {
            Task tsk = Task.of(db.ival(11));
            tsk.init(db);
            return tsk;
        });
    }

    @Override
    public List<Rest> rests() {
        String sql = "SELECT id_rest, str_name, id_fun, str_path, data, id_folder "
                + "FROM rest ORDER BY str_name";
        // The data column holds the entry's bytes, turned into a string. `con` is passed so each
        // Rest has the connection item.
        return list(sql, db -> Rest.of(db.ival(0), db.sval(1), db.ival(2),
                db.sval(3), DMUtils.toStr(db.bytes(4)), db.ival(5), con));
    }

    @Override
    public List<Rest> methodRests(int method) {
        String sql = "SELECT id_rest, str_path FROM rest WHERE id_fun = " + method;
        return list(sql, db -> Rest.path(db.ival(0), db.sval(1)));
    }

    //--------------------- ATTR GETTERS ---------------------
    @Override
    public String viewName(int view, int type) {
        return sscalar("SELECT str_name FROM type_views WHERE id_type = " + type
                + " AND id_view = " + view);
    }

    @Override
    public List<List<String>> views(int type) {
        // Each entry is [view name, view id as a string].
        return list("SELECT id_view, str_name FROM type_views WHERE id_type = %d",
                db -> StreamDM.listDM(db.sval(1), DMUtils.assertNull(db.ival(0))),
                type);
    }

    @Override
    public List<Integer> attrTypes(int attr) {
        return list("SELECT id_type FROM type_attr WHERE id_attr = %d", db -> db.ival(0), attr);
    }

    @Override
    public int attrParam1(Attr attr) {
        return iscalar("SELECT options FROM type_attr WHERE id_attr = %d AND id_type = %d",
                attr.id, attr.type);
    }

    @Override
    public int attrParam2(Attr attr) {
        // A -1 result from the lookup is returned as 127.
        int res = iscalar("SELECT add_options FROM type_attr WHERE id_attr = %d AND id_type = %d",
                attr.id, attr.type);
        return res == -1 ? 127 : res;
    }

    @Override
    public String attrName(int attr) {
        // Ids of 0 or below return an empty string without a query.
        return attr <= 0 ? "" : sscalar("SELECT str_name FROM attrs WHERE id_attr = %d", attr);
    }

    @Override
    public Task task(int id) {
        // The Task starts with only its id. If no row matches, `init` never runs and the caller
        // gets this bare task.
        Task task = Task.of(id);
        rows("SELECT str_name, task_action, id_attr, is_enabled, is_repeated, time_start, time_end, "
                + "time_interval, process_run_date_time, last_run_date_time, groups  "
                + "FROM tasks WHERE id_task = %d", task::init, id);
        return task;
    }

    @Override
    public List<Control> attrCtrls(Attr attr) {
        // Only controls on the base form are returned: view -1 and role -1.
        return list("SELECT str_name, is_default FROM controls_xml WHERE id_type = %d AND "
                + "id_view = -1 AND id_role = -1 AND id_attr = %d", db
                -> Control.of(db.sval(0), db.ival(1)), attr.type, attr.id);
    }

    @Override
    public boolean isCalc(Attr attr) {
        return exists("id_attr", "virtual_attrs", "id_attr = %d AND id_type = %d",
                attr.id, attr.type);
    }

    @Override
    public CalcAttr calcFun(int attr, int type) {
        // Returns null when the attribute has no calculation for this type. Otherwise the type of
        // `attr` is attached through `withAttrType`.
        return scalar("SELECT id_fun, id_col, id_funattr, str_concat FROM virtual_attrs "
                + "WHERE id_attr = %d AND id_type = %d", row
                -> CalcAttr.of(attr, row.ival(0), row.ival(1),
                        row.ival(2), row.sval(3)).withAttrType(attr, type), null, attr, type);
    }

    @Override
    public int tableColsCount(int attr) {
        return iscalar0("SELECT COUNT(id_col) FROM table_cols WHERE id_attr = %d", attr);
    }

    @Override
    public List<Cond> calcTableConds(int attr, int type) {
        // id_col is read into `cond.type`. `setCalcTableConds` writes `cond.type` back into
        // id_col, so the two calls round-trip.
        return list("SELECT op_cond, id_col, is_and, str_value, str_cond FROM virtual_conds "
                + "WHERE id_attr = %d AND id_type = %d ORDER BY n_order", db -> {
                    Cond cond = Cond.of(db.sval(4), db.sval(3), db.ival(0, 0), db.bool(2));
                    cond.type = db.ival(1);
                    return cond;
                }, attr, type);
    }

    /**
     * Joins values with commas, so [3, 5] gives "3,5". An empty or null collection gives null,
     * which callers store as NULL or use to skip a NOT IN clause.
     */
    private String joinList(Collection<?> list) {
        return DMUtils.isNotEmpty(list) ? StreamDM.streamDM(list).map(Object::toString).join(",") : null;
    }

    @Override
    public List<Table.Col> tableCols(int attr, boolean modal) {
        // Column indexes are given by position in id_col order, not copied from id_col. Stored ids
        // 0, 2, 5 would come back as 0, 1, 2. `setTableCols` writes id_col as the position, so the
        // two usually agree.
        AtomicInteger idx = new AtomicInteger(0);
        List<Table.Col> lRes = list("SELECT str_name, coltype, int_from, int_to, int_width, "
                + "str_formul, num_sort, is_add FROM "
                + "table_cols WHERE id_attr = %d ORDER BY id_col",
                db -> {
                    Table.Col tci = Table.Col.of(db.sval(0), idx.getAndIncrement(),
                            db.ival(4), db.ival(1), db.ival(2));
                    tci.strParam = db.sval(5);
                    tci.intParam2 = db.ival(3);
                    tci.sort = db.ival(6, 0);
                    tci.isExtra = db.bool(7);
                    return tci;
                }, attr);
        // Only the modal variant applies the fixed widths from the table's XML params.
        if (modal) {
            Table.Col.initFixedWidthCols(lRes, tableParams(attr));
        }
        return lRes;
    }

    @Override
    public boolean setAttrParam1(Attr attr, int val) {
        // -1 is written as NULL.
        return update("type_attr", "id_attr = %d AND id_type = %d", attr.id, attr.type)
                .set("options", val == -1 ? null : val);
    }

    @Override
    public boolean setAttrParam2(Attr attr, int val) {
        // -1 is written as NULL. `attrParam2` later returns 127 for this case.
        return update("type_attr", "id_attr = %d AND id_type = %d", attr.id, attr.type)
                .set("add_options", val == -1 ? null : val);
    }

    @Override
    public boolean setChildOptions(Attr attr, Attr opt, int mode) {
        // Replaces the child option of one attribute in one type. A null `opt` deletes it only.
        // `opt.atp` is stored as id_parentattr, and `isInherit` as is_noconnect 1 or NULL;
        // `childOpt` reads 1 back as `isInherit` true.
        return delInsert(delCmd("child_attrs", "id_type = %d AND id_attr = %d",
                attr.type, attr.id), opt == null ? null
                : insert("child_attrs").cols("id_type", "id_attr", "child_mode", "id_refattr",
                        "id_parentattr", "is_noconnect")
                        .vals(attr.type, attr.id, mode, opt.id, opt.atp,
                                opt.isInherit ? 1 : null));
    }

    @Override
    public boolean setCtrl(String name, int attr, int parentAttr, int ctrlParam, Form frm) {
        // Replaces one named control on a form. The name is quote-doubled for the delete condition
        // and passed as a plain value to the insert. A parent attribute of -1 is written as NULL.
        return delInsert(delCmd("controls_xml", "id_type = %d AND id_view = %d AND id_role = %d "
                + "AND str_name = '%s'", frm.typeByView(), frm.view, frm.role, replaceQuotes(name)), insert("controls_xml")
                .cols("id_type", "id_view", "id_role", "str_name", "id_attr", "is_default",
                        "id_parentattr")
                .vals(frm.typeByView(), frm.view, frm.role, name, attr, ctrlParam,
                        parentAttr == -1 ? null : parentAttr));
    }

//--------------------- CONFIG GETTERS ---------------------
    @Override
    public Type fileCell(long type, int pos) {
        // Finds the file cell at position `pos` of the type; null when there is none.
        return scalar("SELECT filetype, str_name FROM filesconfig WHERE id_type = %d AND "
                + "n_order = %d", row -> Type.of(row.ival(0, 0), row.sval(1)),
                null, type, pos);
    }

    @Override
    public boolean setForm(Form frm, byte[] data) {
        // Uses the same view, role, type precedence as `formOrToolbar`, so a form is written to
        // the same row it is read from.
        String field = "web_xml";
        if (frm.isView()) {
            return update("type_views", "id_view = %d", frm.view).set(field, data);
        } else if (frm.isRole()) {
            return update("role_forms", "id_role = %d AND id_type = %d", frm.role,
                    frm.type).set(field, data);
        }
        return update("itemtypes", "id = %d", frm.type).set(field, data);
    }

    @Override
    public int addAttr(Attr attr) {
        if (DMUtils.isNotEmpty(attr.name)) {
            // The duplicate test lower-cases both sides, so names differing only in case count as
            // equal.
            if (exists("id_attr", "attrs", "LOWER(str_name) = '%s'", replaceQuotes(DMUtils.lower(attr.name)))) {
                return -2;
            }
            // An id of -1 asks for a new free id from `confSecId`.
            int id = attr.id == -1 ? confSecId("attrs", "id_attr") : attr.id;
            if (id == -1) {
                return -1;
            }
            if (insert("attrs").col("id_attr", id).col("id_attrtype", attr.atp)
                    .col("str_name", attr.name).run()) {
                if (attr.type != -1) {
                    // The link insert's result is not checked. The new id is returned once the
                    // attrs row exists.
                    insert("type_attr").col("id_type", attr.type).col("id_attr", id).run();
                }
            } else {
                return -1;
            }
            return id;
        } else {
            // In link mode, an existing link of this attribute to this type gives -2.
            if (exists("id_attr", "type_attr", "id_type = %d AND id_attr = %d", attr.type, attr.id)) {
                return -2;
            }
            insert("type_attr").col("id_type", attr.type).col("id_attr", attr.id).run();
        }
        return attr.id;
    }

    @Override
    public List<String> ctrls(Form frm) {
        String sql = "SELECT str_name FROM controls_xml WHERE id_type = %d AND id_view = %d "
                + "AND id_role = %d";
        return list(sql, db -> db.sval(0), frm.typeByView(), frm.view, frm.role);
    }

    @Override
    public Map<String, Attr> ctrlAttrs(Form frm) {
        // Maps control name to an Attr holding the bound attribute id, with is_default in
        // `intParam1`. When two rows share a name, the later row replaces the earlier one.
        Map<String, Attr> mp = new HashMap<>();
        String sql = "SELECT str_name, id_attr, is_default FROM controls_xml WHERE id_type = %d "
                + "AND id_view = %d "
                + "AND id_role = %d";
        rows(sql, db -> {
            Attr attr = Attr.of(db.ival(1));
            attr.intParam1 = db.ival(2);
            mp.put(db.sval(0), attr);
        }, frm.typeByView(), frm.view, frm.role);
        return mp;
    }

    @Override
    public Map<String, String> attrNamesByCtrls(Form frm) {
        // The inner join leaves out controls whose id_attr has no row in attrs, such as negative
        // ids.
        String sql = "SELECT c.str_name, a.str_name FROM controls_xml c, attrs a "
                + "WHERE c.id_type = %d "
                + "AND c.id_view = %d AND c.id_role = %d AND c.id_attr = a.id_attr";
        return map(sql, db -> db.sval(0), db -> db.sval(1), frm.typeByView(), frm.view, frm.role);
    }

    @Override
    public List<String> ctrlsWithConds(Form frm) {
        // DISTINCT gives each control name once, however many conditions it has.
        String sql = "SELECT DISTINCT str_name FROM controls_condition WHERE id_type = %d AND "
                + "id_view = %d AND "
                + "id_role = %d";
        return list(sql, db -> db.sval(0), frm.typeByView(), frm.view, frm.role);
    }

    @Override
    public String tableMenu(int attr) {
        // Table menus are stored compressed.
        return IOWorker.unzipToStr(binscalar("SELECT xml_menu FROM tableconfig WHERE id_attr = %d",
                attr));
    }

    @Override
    public boolean isFileTable(int attr) {
        // True when the stored stypes text starts with "-5".
        return sscalar("SELECT stypes FROM tableconfig WHERE id_attr = %d", attr).startsWith("-5");
    }

    @Override
    public List<Cond> tableConds(int attr) {
        // Reads the tableconfig row into a temporary Cond, then one Cond per searchtables row.
        // Only the first condition receives the stat attribute, tree flag and types. With no
        // tableconfig row it gets -1 and false. Types are trimmed before parsing, so "3, 5" gives
        // [3, 5].
        var al = new ArrayList<Cond>();

        Cond first = scalar("SELECT stypes, is_tree, id_statattr FROM tableconfig "
                + "WHERE id_attr = %d", db -> {
                    Cond cnd = new Cond();
                    String stypes = db.sval(0);
                    cnd.types = StreamDM.streamDM(DMUtils.assertNull(stypes).split("[:,]"))
                            .mapList(s -> DMUtils.parseInt(s.trim()));
                    cnd.isTree = db.bool(1);
                    cnd.statAttr = db.ival(2);
                    return cnd;
                }, null, attr);

        rows("SELECT str_cond, str_value, op_cond, is_and FROM searchtables WHERE id_attr = "
                + attr
                + " ORDER BY n_order", db -> {
                    Cond ui = Cond.of(db.sval(0), db.sval(1), db.ival(2, 0), db.bool(3));
                    // The list is empty only while the first row is being handled, so the table
                    // settings attach to exactly one condition.
                    if (al.isEmpty()) {
                        ui.statAttr = first == null ? -1 : first.statAttr;
                        ui.isTree = first != null && first.isTree;
                        if (first != null) {
                            ui.types = first.types;
                        }
                    }
                    al.add(ui);
                });
        return al;
    }

    @Override
    public List<Integer> tableCondTypes(int attr) {
        // Splits on colons or commas and trims each part before parsing.
        String stypes = sscalar("SELECT stypes FROM tableconfig WHERE id_attr = %d", attr);
        return StreamDM.streamDM(DMUtils.assertNull(stypes).split("[:,]"))
                .mapList(s -> DMUtils.parseInt(s.trim()));
    }

    @Override
    public int typeFileMode(int type) {
        return iscalar("SELECT file_type FROM itemtypes WHERE id = %d", type);
    }

    @Override
    public String tableParams(int attr) {
        // xml_params is stored compressed.
        return IOWorker.unzipToStr(binscalar("SELECT xml_params FROM tableconfig WHERE id_attr = %d"
                + "", attr));
    }

    @Override
    public TableParams tableParamsInit(int attr) {
        // A missing row gives a TableParams with null XML and the tree flag off, never null.
        return scalar("SELECT xml_params, is_tree FROM tableconfig WHERE id_attr = %d", db
                -> new TableParams(attr, IOWorker.unzipToStr(db.bytes(0)), db.bool(1)),
                new TableParams(attr, null, false), attr);
    }

    @Override
    public List<Integer> treeTableTypes(int attr) {
        // Returns null when no tree types are stored; otherwise the colon- or comma-separated ids
        // are parsed.
        String treeTypes = sscalar("SELECT treetypes FROM tableconfig WHERE id_attr = %d", attr);
        return DMUtils.isEmpty(treeTypes) ? null
                : StreamDM.streamDM(treeTypes.split("[:,]")).mapList(DMUtils::parseInt);
    }

    @Override
    public List<FaceItem> tableFace(int attr) {
        // Joins each style with its conditions, ordered by style order and then condition order,
        // so rows for one style arrive together. Styles with no conditions drop out of this inner
        // join.
        String sql = "SELECT t1.n_order, t1.is_row, "
                + "t1.color, t1.font, t1.font_color, "
                + "t2.col_type, t2.id_col, t2.is_val, "
                + "t2.val, t2.is_and, t2.id_op "
                + "FROM searchtable_vis t1, searchtable_visconds t2 "
                + "WHERE t1.id_attr = t2.id_attr "
                + "AND t1.id_attr = %d AND t1.n_order = t2.vis_order "
                + "ORDER BY t2.vis_order, t2.n_order";
        List<FaceItem> htConf = new ArrayList<>();
        // Starts at -1 so the first row always opens a style. `setTableFace` numbers styles from
        // 0.
        AtomicInteger nOrder = new AtomicInteger(-1);
        rows(sql, db -> {
            int newOrder = db.ival(0);
            // A change of n_order starts a new FaceItem. Rows with orders (0, 0, 1) give two items
            // holding 2 and 1 conditions.
            if (newOrder != nOrder.get()) {
                FaceItem fi = FaceItem.of(db.sval(2), db.sval(3),
                        db.sval(4), db.bool(1));
                fi.conds = new ArrayList<>();
                htConf.add(fi);
                nOrder.set(newOrder);
            }
            // Each row's condition goes to the most recently opened style.
            htConf.get(htConf.size() - 1).conds
                    .add(FaceCond.of(db.ival(5), db.ival(6), db.bool(7),
                            db.sval(8), db.bool(9), db.ival(10, 0)));
        }, attr);
        // An empty result is returned as null.
        return DMUtils.isEmpty(htConf) ? null : htConf;
    }

    @Override
    public void beforeTableSet(int attr, List<Integer> delCols, Map<Integer, Integer> newCols) {
        boolean hasChanged = StreamMap.streamMap(newCols).anyMatch((key, val)
                -> !key.equals(val));
        if (DMUtils.isNotEmpty(delCols) || hasChanged) {
            //delete old data for table
            //change data structure for table
            StreamDM.streamDM(tableCols(attr)).forEach(tci
                    -> con.solrAttr().delAttr(KEYS.TBL_SOLR_BUILD(attr, tci.col), -1));
            rows("SELECT data, id_node FROM attrval WHERE id_attr = %d",
                    row -> {
                        long idn = row.lval(1);
                        // Each node stores its table as zipped, serialized rows of strings.
                        List<List<String>> table = DMUtils.toDList(String.class,
                                IOWorker.unzip(row.bytes(0)));
                        if (DMUtils.isNotEmpty(table)) {
                            Table.Col.exchangeCells(table, hasChanged, delCols, newCols);
                            update("attrval", "id_attr = %d AND id_node = %d", attr, idn)
                                    .set("data", IOWorker.zip(DMUtils.toBytes(table)));
                            // The search index receives the reshaped table right after the
                            // database row is updated.
                            con.solrAttr().setTableAttr(attr, idn, table);
                        }
                    }, attr);
        }
        // This delete runs even when nothing changed, so `setTableCols` can insert every column
        // without conflicts.
        del("table_cols", "id_attr = " + attr);
    }

    @Override
    public boolean setTableCols(Table tbl) {
        List<IInsertCmd> ins = new ArrayList<>();
        // Writes one table_cols row per column, with id_col equal to its position. It relies on
        // `beforeTableSet` having cleared the old rows, since `delInsert` gets no delete here.
        // Defaults apply: for coltype 2, int_from -1 becomes 1 and int_to -1 becomes 100; a width
        // of 0 or less becomes 100. Example: coltype 2, params -1/-1, width 0 is stored as 1, 100,
        // 100.
        StreamDM.intRange(0, tbl.cols.size(), i -> {
            Table.Col tc = tbl.cols.get(i);
            //STORING ATTRIBUTE TYPE TOO
            tc.intParam2 = (tc.coltype == 6 || tc.coltype == 7) && tc.intParam1 >= 0
                    ? attrType(tc.intParam1) : tc.intParam2;
            // For coltype 6 or 7 with a non-negative `intParam1`, `intParam2` on the caller's
            // column object is overwritten with that attribute's type.
            ins.add(insert("table_cols").col("id_attr", tbl.attr).col("id_col", i)
                    //CAPTION AND FORMULA CAN BE NULL FOR ATTR TYPE
                    .col("str_name", DMUtils.assertNull(tc.caption))
                    .col("coltype", tc.coltype)
                    .col("int_from", tc.intParam1 == -1 && tc.coltype == 2 ? 1 : tc.intParam1)
                    .col("int_to", tc.coltype == 2 && tc.intParam2 == -1 ? 100 : tc.intParam2)
                    .col("int_width", tc.width <= 0 ? 100 : tc.width)
                    .col("str_formul", DMUtils.assertNull(tc.strParam))
                    .col("num_sort", tc.sort).col("is_add", tc.isExtra ? true : null));
        });
        var res = delInsert(null, ins);
        // A tableconfig row is created when columns exist, because `setTableParams` and
        // `setTableMenu` only update and would find no row otherwise.
        if (DMUtils.isNotEmpty(tbl.cols) && !exists("id_attr", "tableconfig", "id_attr = %d", tbl.attr)) {
            insert("tableconfig").col("id_attr", tbl.attr).run();
        }
        return res;
    }

    @Override
    public boolean setTableParams(int attr, byte[] data) {
        return update("tableconfig", "id_attr = %d", attr).set("xml_params", data);
    }

    @Override
    public boolean setTableMenu(int attr, byte[] data) {
        return update("tableconfig", "id_attr = %d", attr).set("xml_menu", data);
    }

    @Override
    public boolean setTableConds(Table tbl) {
        IDelCmd del = delCmd("searchtables", "id_attr = " + tbl.attr);
        List<IInsertCmd> ins = new ArrayList<>();

        // The statistic attribute and condition types are read before the empty conditions are
        // removed below.
        int statAttr = tbl.statAttr();
        List<Integer> condTypes = tbl.condTypes();

        if (tbl.conds != null) {
            tbl.conds.removeIf(uig -> DMUtils.isEmpty(uig.operand));
            StreamDM.intRange(0, tbl.conds.size(), i
                    -> sqlAddTableCond(tbl.attr, i, STCond.of(tbl.conds.get(i)), ins));
        }
        if (!delInsert(del, ins)) {
            return false;
        }
        if (!exists("id_attr", "tableconfig", "id_attr = %d", tbl.attr)) {
            insert("tableconfig").col("id_attr", tbl.attr).run();
        }
        // stypes is saved comma-joined, for example [3, 5] as "3,5", or NULL when empty. A stat
        // attribute of -1 becomes NULL, and the tree flag is stored as true or NULL.
        return update("tableconfig", "id_attr = %d", tbl.attr)
                .col("stypes", joinList(condTypes))
                .col("treetypes", joinList(tbl.exTree))
                .col("id_statattr", statAttr == -1 ? null : statAttr)
                .col("is_tree", tbl.isTree ? true : null)
                .run();
    }

    @Override
    public Attr childOpt(int attr, int type, int mode) {
        // Reverses `setChildOptions`: id_refattr becomes the id, id_parentattr the type, and
        // is_noconnect 1 becomes `isInherit`. `mode` is kept in `intParam1`.
        return scalar("SELECT DISTINCT id_refattr, id_parentattr, is_noconnect FROM child_attrs "
                + "WHERE id_attr = %d AND id_type = %d AND child_mode = %d", row -> {
                    Attr ai = Attr.of(row.ival(0), "", row.ival(1));
                    ai.isInherit = row.ival(2) == 1;
                    ai.intParam1 = mode;
                    return ai;
                }, null, attr, type, mode);
    }

    @Override
    public List<Cond> ctrlConds(String ctrl, int right, Form frm) {
        // `right` selects rows by id_fun. Conditions come back in their stored n_order.
        String sql = "SELECT str_cond, str_value, op_cond FROM controls_condition "
                + "WHERE id_type = %d AND id_view = %d AND id_role = %d AND id_fun = %d AND str_name = '%s' "
                + "ORDER BY n_order";
        return list(sql, db -> Cond.of(db.sval(0), db.sval(1), db.ival(2, 0), false),
                frm.typeByView(), frm.view, frm.role, right, replaceQuotes(ctrl));
    }

    @Override
    public Map<String, List<Cond>> visConds(Form frm) {
        Map<String, List<Cond>> mpVis = new HashMap<>();
        String sql = "SELECT str_name, str_cond, str_value, op_cond FROM controls_condition "
                + "WHERE id_view = %d AND id_role = %d "
                + "AND id_type = %d AND id_fun = 0 ORDER BY n_order";
        rows(sql, row -> {
            String ctrl = row.sval0();
            // Creates the list on the first condition seen for a control.
            mpVis.computeIfAbsent(ctrl, key -> new ArrayList<>());
            Cond bld = new Cond();
            bld.op = row.ival(3);
            row.sval(1, s -> bld.operand = s);
            row.sval(2, s -> bld.value = s);
            mpVis.get(ctrl).add(bld);
        }, frm.view, frm.role, frm.typeByView());
        return mpVis;
    }

    @Override
    public List<Integer> allowAddTypeIds(int type) {
        return list("SELECT id_itemtype2 FROM itemtype_ref WHERE id_itemtype1 = %d", db -> db.ival(0),
                type);
    }

    @Override
    public List<Type> allowAddTypes(int type) {
        return typesDB("SELECT r.id_itemtype2, i.str_name FROM itemtype_ref r, itemtypes i "
                + "WHERE r.id_itemtype2 = i.id "
                + "AND r.id_itemtype1 = %d", type);
    }

//--------------------- CARD SETTERS ---------------------
    @Override
    public boolean setCtrlConds(int right, String ctrl, List<Cond> conds, Form frm) {
        // Rewrites the conditions of one control for one function. Each condition's list index
        // becomes its n_order. An empty or null list deletes and inserts nothing. The name is
        // quote-doubled in the delete condition and passed as a plain value to the inserts.
        List<IInsertCmd> ins = new ArrayList<>();
        if (DMUtils.isNotEmpty(conds)) {
            StreamDM.intRange(0, conds.size(), i -> ins.add(insert("controls_condition")
                    .cols("id_type", "id_view", "id_role", "id_fun", "n_order",
                            "str_name", "op_cond", "str_cond", "str_value")
                    .vals(frm.typeByView(), frm.view, frm.role, right, i, ctrl,
                            conds.get(i).op, conds.get(i).operand, conds.get(i).value)));
        }
        return delInsert(delCmd("controls_condition", "id_type = %d AND id_view = %d "
                + "AND id_role = %d AND id_fun = %d AND str_name = '%s'",
                frm.typeByView(), frm.view, frm.role, right, replaceQuotes(ctrl)), ins);
    }

    @Override
    public boolean setCalcFun(Attr attr, CalcAttr fun) {
        // Returns false without any query when the attribute has no type (-1). A null `fun`
        // removes the calculation only.
        return attr.type != -1 && delInsert(delCmd("virtual_attrs", "id_attr = %d "
                + "AND id_type = %d", attr.id, attr.type),
                fun != null ? insert("virtual_attrs").cols("id_attr", "id_type", "id_funattr",
                        "id_col", "id_fun", "str_concat").vals(attr.id, attr.type, fun.funAttr,
                        fun.col, fun.fun, fun.expression) : null);
    }

//--------------------- FOLDER SETTERS ---------------------
    @Override
    public int addFolder(Folder fld) {
        // Creates a folder row under the parent `fld.id` in type `fld.type`, with n_order 0.
        // Returns the new id, or -1 when no id was obtained; the insert's outcome is not checked.
        int id = confSecId("itemtypes_tree", "id_folder");
        if (id != -1) {
            insert("itemtypes_tree").cols("id_folder", "id_parent", "id_itemtype",
                    "n_order", "is_folder", "str_label").vals(id, fld.id, fld.type, 0, true, fld.name).run();
        }
        return id;
    }

    @Override
    public String folderLog(Folder fld) {
        // Only folder rows match, so the label of an attribute's tree row is not returned here.
        return sscalar("SELECT str_label FROM itemtypes_tree WHERE is_folder = TRUE "
                + "AND id_folder = %d", fld.id);
    }

    @Override
    public boolean delFolder(Folder fld) {
        // Deletes only this row; tree rows whose id_parent is this folder are not touched here.
        return del("itemtypes_tree", "id_folder = %d", fld.id);
    }

    @Override
    public void delFolderTypeAttr(int type, int id) {
        // Removes the itemtypes_tree rows of type `type` whose id_attr equals `id`.
        del("itemtypes_tree", "id_itemtype = %d AND id_attr = %d", type, id);
    }

    @Override
    public boolean moveFolder(Folder fld, int parent) {
        // Returns false without an update when a folder would become its own parent.
        return fld.id != parent && update("itemtypes_tree", "id_folder = %d", fld.id)
                .set("id_parent", parent);
    }

    @Override
    public boolean moveFolderAttr(Folder fld) {
        if (fld.id == -1) {
            return del("itemtypes_tree", "id_itemtype = %d AND id_attr = %d", fld.type, fld.attr);
        }
        int folder = iscalar("SELECT id_folder FROM itemtypes_tree WHERE id_itemtype = %d "
                + "AND id_attr = %d",
                fld.type, fld.attr);
        if (folder != -1) {
            // The existing placement row is wrapped in a Folder so `moveFolder` can re-parent it.
            return moveFolder(Folder.of(folder, fld.type, -1), fld.id);
        }
        return addFolderTypeAttr(fld) != -1;
    }

    @Override
    public int addFolderTypeAttr(Folder fld) {
        // Adds a tree row placing `fld.attr` of `fld.type` under parent `fld.id`, labelled
        // `fld.name`. Returns the key, or -1 when no id was obtained.
        int key = confSecId("itemtypes_tree", "id_folder");
        if (key != -1) {
            insert("itemtypes_tree").cols("id_folder", "id_parent", "id_itemtype", "id_attr",
                    "n_order", "str_label")
                    .vals(key, fld.id, fld.type, fld.attr, 0, fld.name).run();
        }
        return key;
    }

    @Override
    public List<Folder> typeAllFolders(int type) {
        // Only folder rows of the type are returned, sorted by label.
        return list("SELECT id_folder, id_parent, str_label FROM itemtypes_tree "
                + "WHERE id_itemtype = %d AND is_folder = TRUE ORDER BY str_label", db
                -> Folder.of(db.ival(0), db.sval(2), db.ival(1)), type);
    }

    @Override
    public boolean delAttr(Attr attr) {
        boolean res;
        if (attr.type == -1) {
            res = delAttrConfig(attr.id);
        } else {
            List<String> query = new ArrayList<>();
            query.add("DELETE FROM type_attr WHERE id_type = " + attr.type
                    + " AND id_attr = " + attr.id);
            query.add("DELETE FROM itemtypes_tree WHERE id_itemtype = " + attr.type
                    + " AND id_attr = " + attr.id);
            // Node values are deleted before the link rows go, while the type's nodes are still
            // known.
            delAttrNodes(attr);
            res = runMultiSql(query);
            // Checked after the unlink, so the link just removed does not count as a use.
            boolean existType = exists("id_type", "type_attr", "id_attr = %d", attr.id);
            if (!existType) {
                delAttrConfig(attr.id);
            }
        }
        return res;
    }

//--------------------- CONFIG SETTERS ---------------------
    @Override
    public boolean setTypeAllowSearch(int type, boolean search) {
        // The flag is stored negated: search allowed is NULL, not allowed is true. `allowSearch`
        // reverses this.
        return update("itemtypes", "id = %d", type).set("b_not_search", search ? null : true);
    }

    @Override
    public boolean setFolderAllowSearch(Folder fld, boolean search) {
        // Folders store a positive flag: allowed is true, otherwise NULL.
        return update("itemtypes_tree", "id_folder = %d", fld.id)
                .set("has_search", search ? true : null);
    }

    @Override
    public int setType(Type tp) {
        int res;
        if (tp.id == -1) {
            res = confSecId("itemtypes", "id");
            if (res == -1) {
                return -1;
            }
            insert("itemtypes")
                    .col("id", res).col("str_name", tp.name).run();
        } else {
            res = tp.id;
            update("itemtypes", "id = %d", res).set("str_name", tp.name);
        }
        if (tp.fileMode != -2) {
            update("itemtypes", "id = %d", res).set("file_type", tp.fileMode);
        }
        if (tp.childTypes != null) {
            var query = StreamDM.streamDM(tp.childTypes)
                    .mapList(idt -> insert("itemtype_ref")
                            .col("id_itemtype1", res).col("id_itemtype2", idt));
            delInsert(delCmd("itemtype_ref", "id_itemtype1 = %d", res), query);
        }
        return res;
    }

    @Override
    public boolean setTypeIcon(int type, String icon, byte[] data) {
        // Rejects any name outside `ICON_FIELDS` before it is used as a column name in the UPDATE.
        if (!isIconField(icon)) {
            return false;
        }
        return update("itemtypes", "id = %d", type).set(DMUtils.lower(icon), data);
    }

    @Override
    public boolean setToolbar(Form frm, byte[] data) {
        if (frm.isView()) {
            return update("type_views", "id_view = %d", frm.view).set("toolbar_xml", data);
        } else if (frm.isRole()) {
            return update("role_forms", "id_role = %d AND id_type = %d", frm.role,
                    frm.type).set("toolbar_xml", data);
        }
        return update("itemtypes", "id = %d", frm.type).set("toolbar_xml", data);
    }

    @Override
    public CalcAttr buttonParams(int attr) {
        // Returns null when the attribute has no button function stored.
        return scalar("SELECT id_function, funct_param FROM attr_functions WHERE id_attr = %d",
                row -> {
                    CalcAttr ca = new CalcAttr();
                    ca.fun = row.ival(0);
                    ca.expression = row.sval(1);
                    return ca;
                }, null, attr);
    }

    @Override
    public int setModal(Modal modal) {
        int id = modal.id;
        if (id == -1) {
            id = confSecId("forms", "id_form");
            if (id == -1 || !insert("forms").cols("id_form", "str_name",
                    "is_modal", "str_caption")
                    .vals(id, modal.name, modal.isModal, modal.caption).run()) {
                return -1;
            }
        } else {
            update("forms", "id_form = %d", id).col("str_name", modal.name)
                    .col("is_modal", modal.isModal)
                    .set("str_caption", modal.caption);
        }
        return id;
    }

    @Override
    public int setRest(Rest rest) {
        int id = rest.id;
        if (id == -1) {
            id = confSecId("rest", "id_rest");
            if (id == -1 || !insert("rest").cols("id_rest", "str_name",
                    "id_fun", "data", "str_path")
                    .vals(id, rest.name, rest.mode, DMUtils.toBytes(rest.json), rest.path).run()) {
                return -1;
            }
        } else {
            update("rest", "id_rest = %d", id).col("str_name", rest.name)
                    .col("str_path", rest.path)
                    .col("data", DMUtils.toBytes(rest.json))
                    .set("id_fun", rest.mode);
        }
        return id;
    }

    @Override
    public boolean delModal(int id) {
        return del("forms", "id_form = %d", id);
    }

    @Override
    public boolean delRest(int id) {
        return del("rest", "id_rest = %d", id);
    }

    @Override
    public Modal modal(int id) {
        // Row mapping is left to `Modal.initRow`; a missing modal gives null.
        return scalar("SELECT str_name, is_modal, str_caption FROM forms WHERE id_form = %d",
                db -> Modal.initRow(id, db), null, id);
    }

    @Override
    public Rest rest(int id) {
        // Row mapping is left to `Rest.initRow`; a missing entry gives null.
        return scalar("SELECT str_name, str_path, id_fun, data FROM rest WHERE id_rest = %d",
                db -> Rest.initRow(id, db), null, id);
    }

    @Override
    public String restName(int id) {
        return sscalar("SELECT str_name FROM rest WHERE id_rest = %d", id);
    }

    @Override
    public void setModalIcon(int modal, byte[] data) {
        update("forms", "id_form = %d", modal).set("b_icon", data);
    }

    @Override
    public boolean setModalForm(int modal, byte[] data) {
        return update("forms", "id_form = %d", modal).set("web_xml", data);
    }

    @Override
    public String modalForm(int modal) {
        // Modal forms are stored compressed, so they are unzipped on read.
        return IOWorker.unzipToStr(binscalar("SELECT web_xml FROM forms WHERE id_form = %d", modal));
    }

    @Override
    public List<Attr> attrsAllowSearch(int type) {
        return StreamDM.streamDM(protoAttrs("SELECT ta.id_attr, a.str_name, a.id_attrtype, "
                + "ta.options, ta.add_options "
                + "FROM type_attr ta, attrs a "
                + " WHERE ta.id_attr = a.id_attr AND ta.id_type = %d AND "
                + "ta.id_attr NOT IN(SELECT i1.id_attr FROM itemtypes_tree i1, itemtypes_tree i2 "
                + " WHERE i1.id_itemtype = %d AND i1.id_parent = i2.id_folder AND "
                + "(i2.has_search IS NULL OR i2.has_search = FALSE) AND i1.id_attr IS NOT NULL)",
                type, type)).sortedList(a -> a.name);
    }

    @Override
    public boolean delCtrl(String ctrl, Form frm, boolean withConds) {
        boolean res = del("controls_xml", "id_type = %d AND id_view = %d AND "
                + "id_role = %d AND str_name = '%s'", frm.typeByView(), frm.view, frm.role, replaceQuotes(ctrl));
        if (res && withConds) {
            return delCtrlConds(ctrl, frm);
        }
        return res;
    }

    @Override
    public boolean delCtrlConds(String ctrl, Form frm) {
        return del("controls_condition", "id_type = %d AND id_view = %d AND id_role = %d "
            + "AND str_name = '%s'", frm.typeByView(), frm.view, frm.role, replaceQuotes(ctrl));
    }

    @Override
    public boolean sortAttrs(Folder fld) {
        String sql = "SELECT i.id_folder FROM itemtypes_tree i, attrs a "
                + "WHERE i.id_parent = %d AND i.id_attr = a.id_attr ORDER BY a.str_name";
        List<Integer> attrs = list(sql, db -> db.ival(0), fld.id);
        if (DMUtils.isNotEmpty(attrs)) {
            List<String> query = StreamDM.intRange(0, attrs.size()).mapList(i
                    -> "UPDATE itemtypes_tree SET n_order = " + i + " WHERE id_folder = " + attrs.get(i));
            return runMultiSql(query);
        }
        return true;
    }

    @Override
    public boolean delType(int type) {
        Type.of(type).delNodes(con);

        List<Integer> attrs = list("SELECT id_attr FROM type_attr WHERE id_type = %d",
                db -> db.ival(0), type);
        attrs.forEach(iattr -> delAttr(Attr.ofType(iattr, type)));

        StringJoiner events = new StringJoiner(",");
        rows("SELECT id_event FROM events_types WHERE id_type = " + type, db
                -> events.add(DMUtils.assertNull(db.ival(0))));

        List<String> query = new ArrayList<>();
        query.add("DELETE FROM itemtype_ref WHERE id_itemtype1 = " + type
                + " OR id_itemtype2 = " + type);
        query.add("DELETE FROM type_attr WHERE id_type = " + type);
        query.add("DELETE FROM child_attrs WHERE id_type = " + type);
        query.add("DELETE FROM catalog_rules WHERE id_type = " + type);
        query.add("DELETE FROM catalog_types WHERE id_type = " + type);
        query.add("DELETE FROM controls_condition WHERE id_type = " + type);
        query.add("DELETE FROM controls_xml WHERE id_type = " + type);
        // Both event deletes are added only when events were found, so no empty IN () list is
        // sent.
        if (events.length() > 0) {
            query.add("DELETE FROM events_types WHERE id_type = " + type);
            query.add("DELETE FROM events WHERE id_event IN(" + events + ")");
        }
        query.add("DELETE FROM faceconfig WHERE id_type = " + type);
        query.add("DELETE FROM filesconfig WHERE id_type = " + type);
        query.add("DELETE FROM itemtypes_tree WHERE id_itemtype = " + type);
        // Removes the root tree row that places the type itself in the type folders.
        query.add("DELETE FROM itemtypes_tree WHERE (id_itemtype = -1 OR id_itemtype IS NULL) "
                + "AND id_attr = " + type);
        query.add("DELETE FROM reports WHERE id_itemtype = " + type);
        query.add("DELETE FROM role_forms WHERE id_type = " + type);
        query.add("DELETE FROM type_views WHERE id_type = " + type);
        query.add("DELETE FROM virtual_conds WHERE id_type = " + type);
        query.add("DELETE FROM virtual_attrs WHERE id_type = " + type);
        query.add("DELETE FROM itemtypes WHERE id = " + type);
        return runMultiSql(query);
    }

//--------------------- BASIC SETTINGS GETTERS ---------------------
    @Override
    public PanelData ctrlPanelAttr(String ctrl, Form frm, int type) {
        // Gathers everything a panel control's editor needs: the control's attribute, is_default
        // (0 when NULL) and parent attribute; all charts; the type's file cells; its attributes of
        // types 8, 9 and 17; and all types. The role filter uses `frm.role` only for a non-view
        // form, else -1.
        PanelData data = new PanelData();
        rows("SELECT id_attr, is_default, id_parentattr FROM controls_xml WHERE id_type = %d "
                + "AND id_view = %d "
                + "AND id_role = %d AND str_name = '%s'", row -> {
                    data.mode = row.ival(0);
                    data.view = row.ival(1, 0);
                    data.parentAttr = row.ival(2);
                }, frm.typeByView(), frm.view, frm.view == -1 ? frm.role : -1, replaceQuotes(ctrl));
        data.charts = charts();
        data.fileCells = fileCells(type);
        // File cell ids are replaced with their positions 0..n-1.
        StreamDM.intRange(0, data.fileCells.size(), i -> data.fileCells.get(i).id = i);
        data.linkAttrs = list("SELECT a.id_attr, a.str_name FROM attrs a, type_attr ta "
                + "WHERE ta.id_attr = a.id_attr AND a.id_attrtype IN(%s) AND ta.id_type = " + type,
                db -> Attr.of(db.ival(0), db.sval(1)), "8,9,17");
        data.types = types();
        return data;
    }

    @Override
    public int attrIdByName(String name) {
        // The match ignores case: the name is lower-cased and quote-doubled, and compared with
        // LOWER(str_name).
        return iscalar("SELECT id_attr FROM attrs WHERE LOWER(str_name) = '%s'", replaceQuotes(DMUtils.lower(
                name)));
    }

    @Override
    public int viewType(int view, CardNode cn) {
        // Fills `cn` with the view's form and unzipped toolbar and returns its type id, or -1 when
        // the view has no row.
        return scalar("SELECT web_xml, toolbar_xml, id_type FROM type_views WHERE id_view = %d",
                row -> {
                    int idt = row.ival(2);
                    cn.form = row.bytes(0);
                    cn.toolbar = IOWorker.unzipToStr(row.bytes(1));
                    return idt;
                }, -1, view);
    }

    @Override
    public int typeIdByName(String name) {
        // Case-insensitive lookup on the lower-cased, quote-doubled name.
        return iscalar("SELECT id FROM itemtypes WHERE LOWER(str_name) = '%s'",
                replaceQuotes(DMUtils.lower(name)));
    }

    @Override
    public List<Type> roleTypes(long role) {
        // Role -1 gives null. Other roles list the types with a role-specific form, where web_xml
        // or form_xml is set, ordered by type order and then name.
        return role == -1 ? null : typesDB("SELECT r.id_type, i.str_name FROM role_forms r, "
                + "itemtypes i "
                + "WHERE r.id_role = %d AND i.id = r.id_type AND (r.web_xml IS NOT NULL OR "
                + "r.form_xml IS NOT NULL) "
                + "ORDER BY i.n_order, i.str_name", role);
    }

    @Override
    public List<Role> typeRoles(int type) {
        // Lists the roles that have their own form for the type, with web_xml or form_xml set.
        return list("SELECT rf.id_role, r.str_name FROM role_forms rf, roles r "
                + "WHERE rf.id_type = %d AND "
                + "r.id_role = rf.id_role AND (rf.web_xml IS NOT NULL OR rf.form_xml IS NOT NULL)", db
                -> Role.of(db.lval(0), db.sval(1)), type);
    }

    @Override
    public boolean setMenu(long role, byte[] data, boolean admin) {
        // Writes to options row 2 or 3, matching the rows `menu` reads.
        return recordMenuToolbar(role, data, admin ? 2 : 3, "menu_xml");
    }

    @Override
    public boolean setToolbar(long role, byte[] data) {
        // Writes to options row 4 or roles.panels_xml, matching `toolbar(long)`.
        return recordMenuToolbar(role, data, 4, "panels_xml");
    }

//--------------------- SETTINGS ---------------------
    @Override
    public boolean setAttrName(Attr attr) {
        return update("attrs", "id_attr = %d", attr.id).set("str_name", attr.name);
    }

    @Override
    public boolean setFolderName(Folder fld) {
        return update("itemtypes_tree", "id_folder = %d", fld.id).set("str_label", fld.name);
    }

    @Override
    public boolean setTypeName(Type tp) {
        return update("itemtypes", "id =%d", tp.id).set("str_name", tp.name);
    }

    @Override
    public boolean setFileCells(int type, List<Type> cells) {
        // Replaces all file cells of the type. Each cell's list position becomes its n_order and
        // its id goes to filetype; an empty list only deletes.
        List<IInsertCmd> ins = DMUtils.isEmpty(cells) ? null
                : StreamDM.intRange(0, cells.size()).mapList(i -> insert("filesconfig")
                        .cols("id_type", "n_order", "filetype", "str_name")
                        .vals(type, i, cells.get(i).id, cells.get(i).name));
        return delInsert(delCmd("filesconfig", "id_type = %d", type), ins);
    }

    @Override
    public boolean setTableFace(int attr, List<FaceItem> styles) {
        // Conditions and styles are deleted in one transaction, conditions first. The inserts
        // afterwards each run separately, outside it, and the method returns true whatever they
        // do.
        transact("DELETE FROM searchtable_visconds WHERE id_attr = " + attr,
                "DELETE FROM searchtable_vis WHERE id_attr = " + attr);
        if (DMUtils.isNotEmpty(styles)) {
            StreamDM.intRange(0, styles.size(), idx -> {
                FaceItem item = styles.get(idx);
                // Each style's list index becomes its n_order. Its conditions use the same index
                // as vis_order, which is how `tableFace` joins them back.
                insert("searchtable_vis").cols("id_attr", "n_order", "is_row",
                        "color", "font", "font_color")
                        .vals(attr, idx, item.isRow, item.collectColor(),
                                item.collectFont(), item.collectFontColor()).run();
                if (DMUtils.isNotEmpty(item.conds)) {
                    StreamDM.intRange(0, item.conds.size(), i -> {
                        FaceCond cnd = item.conds.get(i);
                        insert("searchtable_visconds").cols("id_attr", "n_order",
                                "vis_order", "id_col", "col_type", "is_val",
                                "id_op", "val", "is_and")
                                .vals(attr, i, idx, cnd.col, cnd.colType, cnd.isVal,
                                        cnd.op, cnd.val, cnd.isAnd).run();
                    });
                }
            });
        }
        return true;
    }

    @Override
    public boolean setButtonsParams(int attr, String param, int fun) {
        // The old row is always deleted. No new row is written when `fun` is -1 and `param` is
        // empty.
        return delInsert(delCmd("attr_functions", "id_attr = %d", attr),
                (fun == -1 && DMUtils.isEmpty(param)) ? null : insert("attr_functions")
                        .col("id_attr", attr).col("id_function", fun)
                        .col("funct_param", param));
    }

    @Override
    public boolean setFolderOrder(Folder fld, int index) {
        if (fld.attr == -1) {
            return update("itemtypes_tree", "id_folder = %d", fld.id).set("n_order", index);
        }
        return update("itemtypes_tree", "id_folder IN(SELECT id_folder FROM itemtypes_tree "
                + "WHERE id_parent = %d AND id_attr = %d)", fld.id, fld.attr).set("n_order", index);
    }

    @Override
    public boolean setCalcTableConds(Table tbl) {
        // Each condition's list position becomes its n_order and `cond.type` goes to id_col, the
        // mapping `calcTableConds` reads back. An empty list only deletes.
        List<IInsertCmd> query = DMUtils.isEmpty(tbl.conds) ? null : StreamDM.intRange(0,
                tbl.conds.size()).mapList(i -> insert("virtual_conds")
                        .cols("id_attr", "id_type", "n_order", "op_cond",
                                "id_col", "is_and", "str_value", "str_cond")
                        .vals(tbl.attr, tbl.type, i, tbl.conds.get(i).op, tbl.conds.get(i).type,
                                tbl.conds.get(i).isAnd, tbl.conds.get(i).value, tbl.conds.get(i).operand));
        return delInsert(delCmd("virtual_conds", "id_attr = %d AND "
                + "id_type = %d", tbl.attr, tbl.type), query);
    }

    @Override
    public Map<Integer, byte[]> typeIcons() {
        Map<Integer, byte[]> mp = new HashMap<>();
        // Maps every type id to its main icon bytes in one query.
        rows("SELECT id, icon FROM itemtypes", db -> mp.put(db.ival(0), db.bytes(1)));
        return mp;
    }

    @Override
    public byte[] typeIcon(int type) {
        return binscalar("SELECT icon FROM itemtypes WHERE id = %d", type);
    }

    @Override
    public byte[] typeIconExtra(int type, String field) {
        // An unknown field or an empty result falls back to the main icon column.
        byte[] buf = isIconField(field)
                ? binscalar("SELECT %s FROM itemtypes WHERE id = %d", field.toLowerCase(Locale.ROOT), type)
                : null;
        return DMUtils.isEmpty(buf) ? typeIcon(type) : buf;
    }

    private boolean isIconField(String name) {
        // Null is rejected. Lower-casing with Locale.ROOT keeps the check independent of the
        // default locale's case rules.
        return name != null && ICON_FIELDS.contains(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public int setTask(Task task) {
        int id = task.id;
        if (id == -1) {
            id = confSecId("tasks", "id_task");
            if (id == -1 || !insert("tasks").col("id_task", id)
                    .col("task_action", task.action).run()) {
                return -1;
            }
        }
        update("tasks", "id_task = %d", id).col("str_name", task.name)
                .col("task_action", task.action)
                .col("is_enabled", task.enabled)
                .col("is_repeated", task.repeated)
                .col("time_start", task.timeStart > 0 ? task.timeStart : null)
                .col("time_end", task.timeEnd > 0 ? task.timeEnd : null)
                .col("time_interval", task.timeInterval > 0 ? task.timeInterval : null)
                .col("id_attr", task.attr > 0 ? task.attr : null)
                .col("last_run_date_time", null).run();
        return id;
    }

    @Override
    public boolean delTask(int id) {
        return del("tasks", "id_task = %d", id);
    }

    @Override
    public void setTaskLastTime(int task, String error) {
        // The error text is stored in the groups column. The in-process time is cleared and the
        // last run is set to now, formatted by `DMUtils.timeWin`.
        update("tasks", "id_task = %d", task)
                .col("groups", error)
                .col("process_run_date_time", null)
                .col("last_run_date_time", DMUtils.timeWin(LocalDateTime.now()))
                .run();
    }

    @Override
    public void setTaskProcessTime(int task) {
        // Marks the task as running by stamping the current time.
        update("tasks", "id_task = %d", task)
                .set("process_run_date_time", DMUtils.timeWin(LocalDateTime.now()));
    }

    @Override
    public boolean setModalToolbar(byte[] data, int modal) {
        return update("forms", "id_form = %d", modal).set("toolbar_xml", data);
    }

    @Override
    public String modalToolbar(int modal) {
        return IOWorker.unzipToStr(binscalar("SELECT toolbar_xml FROM forms WHERE id_form = %d", modal));
    }

    @Override
    public int addView(int type, String name) {
        // Returns the id from `confSecId` without checking it or the insert's outcome.
        int view = confSecId("type_views", "id_view");
        insert("type_views").col("id_view", view).col("id_type", type)
                .col("str_name", name).run();
        return view;
    }

    @Override
    public int addViewCopy(int type, int copyView, String name) {
        int view = confSecId("type_views", "id_view");
        if (view == -1) {
            return -1;
        }
        insert("type_views").col("id_view", view).col("id_type", type)
                .col("str_name", name).run();
        //COPY FORM
        Form from = Form.of(type, -1L, copyView);
        Form to = Form.of(type, -1L, view);
        setForm(to, form(from));
        setToolbar(to, IOWorker.zip(toolbar(from)));
        //COPY CONTROLS
        runSql("INSERT INTO controls_xml(id_type, id_view, id_role, str_name, id_attr, "
                + "is_default, id_parentattr) SELECT -1, "
                + view + ", "
                + "id_role, str_name, id_attr, is_default, id_parentattr FROM "
                + "controls_xml WHERE id_view = " + copyView);
        //COPY CONTROL COND
        runSql("INSERT INTO controls_condition(id_type, id_view, id_role, str_name, id_fun, "
                + "n_order, str_cond, str_value, op_cond) SELECT id_type, "
                + view + ", id_role, "
                + "str_name, id_fun, n_order, str_cond, str_value, op_cond FROM "
                + "controls_condition WHERE id_view = " + copyView);
        return view;
    }

    @Override
    public boolean setViewName(int view, String name, int type) {
        return update("type_views", "id_view = %d", view).set("str_name", name);
    }

    @Override
    public boolean delView(int view, int type) {
        // A view id of -1 is refused. Conditions, then controls, then the view row are deleted in
        // one transaction.
        return view != -1 && transact("DELETE FROM controls_condition WHERE id_view = " + view,
                "DELETE FROM controls_xml WHERE id_view = " + view,
                "DELETE FROM type_views WHERE id_view = " + view);
    }

    @Override
    public List<Integer> panelParams(String ctrl, Form frm) {
        // Returns [is_default, id_parentattr], with NULL is_default read as 0. When the control
        // has no row the result is [0, -1]. View forms match role -1.
        return scalar("SELECT is_default, id_parentattr FROM controls_xml WHERE id_type = %d "
                + "AND id_view = %d AND id_role = %d AND str_name = '%s'", row -> StreamDM.listDM(
                        row.ival(0, 0), row.ival(1)), StreamDM.listDM(0, -1), frm.typeByView(),
                frm.view, frm.isView() ? -1 : frm.role, replaceQuotes(ctrl));
    }

    @Override
    public List<Control> subCardCtrl(int attr, Form frm) {
        // Lists the controls whose parent attribute is `attr`, leaving out id_attr -97. A row with
        // an empty name maps to null.
        return list("SELECT str_name, id_attr, is_default FROM controls_xml WHERE id_type = %d "
                + "AND id_view = %d AND id_role = %d AND id_parentattr = %d AND id_attr <> -97",
                row -> {
                    String sn = row.sval0();
                    return DMUtils.isEmpty(sn) ? null : Control.of(sn, row.ival(1), row.ival(2));
                }, frm.typeByView(), frm.view, frm.isView() ? -1 : frm.role, attr);
    }

    @Override
    public boolean delModalFolder(int id) {
        return del("forms_folder", "id_folder = %d", id);
    }

    @Override
    public boolean setModalFolderName(int id, String name) {
        return update("forms_folder", "id_folder = %d", id).set("str_label", name);
    }

    @Override
    public boolean delRestFolder(int id) {
        return del("rest_folder", "id_folder = %d", id);
    }

    @Override
    public boolean setRestFolderName(int id, String name) {
        return update("rest_folder", "id_folder = %d", id).set("str_label", name);
    }

    @Override
    public int addModalFolder(int parent, String name) {
        return addModalRestFolder(parent, name, "forms_folder");
    }

    @Override
    public int addRestFolder(int parent, String name) {
        return addModalRestFolder(parent, name, "rest_folder");
    }

    /**
     * Shared by modal and REST folders; `tbl` names the folder table. Returns -1 when no id is
     * found or the insert fails.
     */
    private int addModalRestFolder(int parent, String name, String tbl) {
        int id = confSecId(tbl, "id_folder");
        return (id != -1 && insert(tbl)
                .col("id_folder", id).col("id_parent", parent)
                .col("str_label", name)
                .run()) ? id : -1;
    }

//--------------------- CALCULATED ATTRS ---------------------
    @Override
    public List<Integer> calcParentAttrs(int attr, int type) {
        // Finds the type's attributes whose concat expression contains `attr`'s reference string
        // from `DMUtils.wrapAngle` and that have no function. Each id appears once, and the result
        // is null when there are none.
        List<Integer> al = new ArrayList<>();
        String sql = "SELECT id_attr, str_concat FROM virtual_attrs WHERE id_type = %d AND "
                + "str_concat IS NOT NULL "
                + "AND (id_fun IS NULL OR id_fun = -1)";
        rows(sql, db -> {
            int ida = db.ival(0);
            if (!al.contains(ida) && db.sval(1).contains(DMUtils.wrapAngle(attr))) {
                al.add(ida);
            }
        }, type);
        return al.isEmpty() ? null : al;
    }

    @Override
    public boolean moveModalFolder(int id, int parent) {
        // A parent of -1 is stored as NULL, putting the folder at the root.
        return update("forms_folder", "id_folder = %d", id).set("id_parent",
                parent == -1 ? null : parent);
    }

    @Override
    public boolean moveModal(int id, int parent) {
        // A parent of -1 is stored as NULL, leaving the modal in no folder.
        return update("forms", "id_form = %d", id).set("id_folder", parent == -1 ? null
                : parent);
    }

    @Override
    public boolean moveRestFolder(int id, int parent) {
        // A parent of -1 is stored as NULL.
        return update("rest_folder", "id_folder = %d", id).set("id_parent",
                parent == -1 ? null : parent);
    }

    @Override
    public boolean moveRest(int id, int parent) {
        // A parent of -1 is stored as NULL.
        return update("rest", "id_rest = %d", id).set("id_folder", parent == -1 ? null
                : parent);
    }

    @Override
    public boolean hasChildModals(int folder) {
        return exists("id_form", "forms", "id_folder = %d", folder);
    }

    @Override
    public boolean hasChildRests(int folder) {
        return exists("id_rest", "rest", "id_folder = %d", folder);
    }

    @Override
    public String formFolderName(int folder) {
        return sscalar("SELECT str_label FROM forms_folder WHERE id_folder = %d", folder);
    }

    @Override
    public String restFolderName(int folder) {
        return sscalar("SELECT str_label FROM rest_folder WHERE id_folder = %d", folder);
    }

    @Override
    public boolean hasModalFolders(int parent) {
        return exists("id_folder", "forms_folder", "id_parent = %d", parent);
    }

    @Override
    public List<Folder> modalAllFolders() {
        return list("SELECT id_folder, id_parent, str_label FROM forms_folder "
                + "ORDER BY str_label", db
                -> Folder.of(db.ival(0), db.sval(2), db.ival(1)));
    }

    @Override
    public boolean hasRestFolders(int parent) {
        return exists("id_folder", "rest_folder", "id_parent = %d", parent);
    }

    @Override
    public List<Folder> restAllFolders() {
        return list("SELECT id_folder, id_parent, str_label FROM rest_folder "
                + "ORDER BY str_label", db
                -> Folder.of(db.ival(0), db.sval(2), db.ival(1)));
    }

//--------------------- TABLE EXPORT IMPORT ---------------------
    @Override
    public byte[] tableExport(int attr) {
        // Packs a table attribute's whole configuration into two serialized objects. ProtoTable
        // holds menu, params, op_val1, columns, sort pairs and face styles; ProtoST holds
        // conditions, search types and tree types. They are returned as a serialized two-element
        // byte list, the shape `tableImport` expects.
        var bList = new ArrayList<byte[]>();
        ProtoTable rti = new ProtoTable();
        ProtoST rsti = new ProtoST();
        // Holds stat attribute, tree flag, stypes and treetypes from tableconfig. The defaults -1,
        // false, "" and "" remain when the attribute has no row.
        Object[] tParams = new Object[]{-1, false, "", ""};

        rows("SELECT xml_menu, xml_params, op_val1, stypes, treetypes, id_statattr, is_tree FROM "
                + "tableconfig "
                + "WHERE id_attr = %d", db -> {
                    db.bytes(0, b -> rti.menu = b);
                    db.bytes(1, b -> rti.bytesParam = b);
                    rti.intParam = db.ival(2);
                    tParams[2] = db.sval(3);
                    tParams[3] = db.sval(4);
                    tParams[0] = db.ival(5);
                    tParams[1] = db.bool(6);
                }, attr);

        List<Table.Col> cols = tableCols(attr);
        if (DMUtils.isNotEmpty(cols)) {
            rti.cols = Table.Col.protoList(cols).toArray(new ProtoTableCol[0]);
            // Only columns with a non-zero sort are exported, as [index, sort] pairs; a column at
            // index 2 with sort 1 gives [[2, 1]].
            rti.sorts = DMUtils.toBytes(StreamDM.intRange(0, cols.size()).filter(i -> cols.get(i).sort != 0)
                    .mapList(i -> StreamDM.listDM(i, cols.get(i).sort)));
        }

        List<FaceItem> vconf = tableFace(attr);
        if (vconf != null) {
            rti.faceData = FaceItem.toBytesList(vconf);
        }

        // The table settings ride on the first condition, which is why they are set only when a
        // condition exists.
        var al = nativeTableConds(attr);
        if (!al.isEmpty()) {
            STCond ci = al.get(0);
            ci.isTree = (boolean) tParams[1];
            ci.statAttr = (int) tParams[0];

            if (!tParams[2].toString().isEmpty()) {
                // Splits stypes on colons or commas. "3:5" gives types [3, 5], and the first
                // condition's type becomes 3. `tableImport` joins with colons.
                String[] ssplit = tParams[2].toString().split("[:,]");
                List<Integer> tls = StreamDM.streamDM(ssplit).mapList(DMUtils::parseInt);
                ci.type = tls.get(0);
                rsti.types = StreamDM.streamDM(tls).mapToInt(iv -> iv).toArray();
            }
        }
        rsti.query = STCond.protoList(al).toArray(new ProtoSTCond[0]);

        // Tree types are likewise split on colons or commas and stored as an int array.
        if (!tParams[3].toString().isEmpty()) {
            String[] ssplit = tParams[3].toString().split("[:,]");
            rsti.treeTypes = StreamDM.streamDM(ssplit).mapToInt(DMUtils::parseInt).toArray();
        }
        bList.add(DMUtils.toBytes(rti));
        bList.add(DMUtils.toBytes(rsti));
        return DMUtils.toBytes(bList);
    }

    @Override
    public boolean tableImport(int attr, byte[] bValue) {
        var bList = DMUtils.toListBytes(bValue);
        if (bList != null && bList.size() == 2) {
            ProtoTable rti = (ProtoTable) DMUtils.toClass(ProtoTable.class, bList.get(0));
            ProtoST rsti = (ProtoST) DMUtils.toClass(ProtoST.class, bList.get(1));
            List<String> dels = new ArrayList<>();
            dels.add("DELETE FROM table_cols WHERE id_attr = " + attr);
            dels.add("DELETE FROM tableconfig WHERE id_attr = " + attr);
            dels.add("DELETE FROM searchtable_visconds WHERE id_attr = " + attr);
            dels.add("DELETE FROM searchtable_vis WHERE id_attr = " + attr);
            dels.add("DELETE FROM searchtables WHERE id_attr = " + attr);
            runMultiSql(dels);

            int statAttr = -1;
            boolean isTree = false;
            String sTypes = "";
            String treeTypes = "";

            if (rsti != null) {
                if (rsti.query.length > 0) {
                    // Stat attribute and tree flag are read from the first condition, where
                    // `tableExport` placed them.
                    statAttr = rsti.query[0].statAttr;
                    isTree = rsti.query[0].isTree;
                    List<ProtoSTCond> lConds = StreamDM.arrayToList(rsti.query);
                    List<IInsertCmd> inses = new ArrayList<>();
                    StreamDM.intRange(0, lConds.size(), i -> sqlAddTableCond(attr, i,
                            STCond.of(lConds.get(i)), inses));
                    delInsert(null, inses);
                }
                if (rsti.types.length > 0) {
                    sTypes = String.join(":", StreamDM.streamDM(rsti.types).mapSet(Object::toString));
                }
                if (rsti.treeTypes.length > 0) {
                    treeTypes = String.join(":", StreamDM.streamDM(rsti.treeTypes)
                            .mapSet(Object::toString));
                }
            }

            byte[] bMenu = null;
            byte[] bParams = null;
            if (rti != null) {
                // tableconfig is written only when the ProtoTable is present. op_val1 -1 and stat
                // attribute -1 are stored as NULL.
                insert("tableconfig").cols("id_attr", "op_val1", "stypes", "treetypes",
                        "id_statattr", "is_tree")
                        .vals(attr, rti.intParam == -1 ? null : rti.intParam,
                                sTypes, treeTypes, statAttr == -1 ? null : statAttr, isTree).run();
                bMenu = rti.menu;
                bParams = rti.bytesParam;
                if (rti.cols.length > 0) {
                    StreamDM.intRange(0, rti.cols.length, i
                            -> insert("table_cols").cols("id_attr", "id_col", "str_name",
                                    "coltype", "int_from", "int_to", "int_width", "str_formul",
                                    "num_sort", "is_add")
                                    .vals(attr, i, rti.cols[i].caption, rti.cols[i].coltype,
                                            rti.cols[i].intParam1, rti.cols[i].intParam2,
                                            rti.cols[i].width, rti.cols[i].strParam, rti.cols[i].sort,
                                            rti.cols[i].isExtra).run());
                }
                // Face styles are replaced through `setTableFace`, which clears them again before
                // inserting.
                setTableFace(attr, FaceItem.parse(rti.faceData));
            }
            // Menu and params are applied last. `setTableMenu` and `setTableParams` only update,
            // so they need the tableconfig row inserted above.
            if (!DMUtils.isEmpty(bMenu)) {
                setTableMenu(attr, bMenu);
            }
            if (!DMUtils.isEmpty(bParams)) {
                setTableParams(attr, bParams);
            }
            return true;
        }
        return false;
    }

//--------------------- TYPE COPY ---------------------
    @Override
    public int copyType(Form frm, String name) {
        // Copies a type under a new id: first the itemtypes row with the quote-doubled new name,
        // then `frm`'s form and toolbar onto the new type's base form, then its configuration
        // tables. Controls and conditions come from `frm`'s exact type, view and role and land on
        // view -1 and role -1. The other tables copy all rows of `frm.type`. The new id is
        // returned whatever the copy statements do.
        int resType = confSecId("itemtypes", "id");
        if (resType == -1) {
            return -1;
        }
        runSql("INSERT INTO itemtypes(id, str_name, file_type, icon, iconfile, iconsel, iconimage, "
                + "iconfileimage, "
                + "n_order, b_not_search, biblio_type) SELECT " + resType + ",'" + replaceQuotes(name)
                + "', file_type, "
                + "icon, iconfile, iconsel, iconimage, iconfileimage, n_order, b_not_search, "
                + "biblio_type FROM "
                + "itemtypes WHERE id = " + frm.type);

        // The target is the new type's base form, so the form and toolbar are written to its
        // itemtypes row.
        Form to = Form.of(resType);

        //COPY FORM
        setForm(to, form(frm));
        //COPY TOOLBAR
        setToolbar(to, IOWorker.zip(toolbar(frm)));

        var ins = new ArrayList<String>();

        //COPY ITEMTYPE_REF
        ins.add("INSERT INTO itemtype_ref(id_itemtype1, id_itemtype2) SELECT " + resType + ", "
                + "id_itemtype2 FROM "
                + "itemtype_ref WHERE id_itemtype1 = " + frm.type);
        //COPY TYPE_ATTR
        ins.add("INSERT INTO type_attr(id_type, id_attr, n_order, options, add_options) SELECT "
                + resType
                + ", id_attr, n_order, options, add_options FROM type_attr WHERE id_type = "
                + frm.type);
        //COPY CONTROLS
        ins.add("INSERT INTO controls_xml(id_type, id_view, id_role, str_name, id_attr, "
                + "is_default, id_parentattr) SELECT "
                + resType + ", -1, -1,  "
                + "str_name, id_attr, is_default, id_parentattr FROM "
                + "controls_xml WHERE id_type = " + frm.type + " AND id_view = "
                + frm.view + " AND id_role = " + frm.role);
        //COPY CONTROL COND
        ins.add("INSERT INTO controls_condition(id_type, id_view, id_role, str_name, id_fun, "
                + "n_order, str_cond, str_value, op_cond) SELECT " + resType + ", -1, -1, "
                + "str_name, id_fun, n_order, str_cond, str_value, op_cond FROM "
                + "controls_condition WHERE "
                + "id_type = " + frm.type + " AND id_view = " + frm.view + " AND id_role = "
                + frm.role);
        //COPY FACECONFIG
        ins.add("INSERT INTO faceconfig(id_type, n_order, id_attr, int_width, file_order) SELECT "
                + resType + ", n_order, id_attr, int_width, file_order FROM faceconfig WHERE id_type = "
                + frm.type);
        //COPY FILESCONFIG
        ins.add("INSERT INTO filesconfig(id_type, n_order, filetype, str_name) SELECT "
                + resType + ", n_order, filetype, str_name FROM filesconfig WHERE id_type = "
                + frm.type);
        //COPY CALCULATED ATTRS
        ins.add("INSERT INTO virtual_attrs(id_type, id_attr, id_fun, id_col, id_funattr, "
                + "str_concat) SELECT "
                + resType + ", id_attr, id_fun, id_col, id_funattr, str_concat FROM "
                + "virtual_attrs WHERE id_type = " + frm.type);
        //COPY CALCULATED ATTR CONDITIONS
        ins.add("INSERT INTO virtual_conds(id_type, id_attr, n_order, op_cond, id_col, is_and, "
                + "str_value, str_cond) SELECT " + resType + ", id_attr, n_order, "
                + "op_cond, id_col, is_and, "
                + "str_value, str_cond FROM virtual_conds WHERE id_type = " + frm.type);
        //COPY CATALOG_TYPES
        ins.add("INSERT INTO catalog_types(id_type, label_name, catalog_type) SELECT "
                + resType + ", label_name, catalog_type FROM catalog_types "
                + "WHERE id_type = " + frm.type);
        //COPY CATALOG_RULES
        ins.add("INSERT INTO catalog_rules(id_type, n_order, folder_type, is_alf, folder_name) "
                + "SELECT " + resType + ", n_order, folder_type, is_alf, folder_name FROM "
                + "catalog_rules WHERE id_type = " + frm.type);
        runMultiSql(ins);
        return resType;
    }

    @Override
    public List<List<String>> modalUsing(int modal) {
        var resList = new ArrayList<List<String>>();
        StringJoiner sjEvents = new StringJoiner(",");
        //[EVENT][MODAL]
        rows("SELECT ID_EVENT, DATA FROM EVENTS", row -> {
            int event = row.ival(0);
            Script sdata = Script.proto(IOWorker.unzip(row.bytes(1)));
            if (sdata != null && StreamDM.streamDM(sdata.objects).anyMatch(obj
                    -> obj.MODAL() && obj.parentNode == modal)) {
                sjEvents.add(DMUtils.assertNull(event));
            }
        });
        fillEventsInfo(sjEvents, resList);
        return resList;
    }

    private void fillEventsInfo(StringJoiner sjEvents, List<List<String>> resList) {
        // Turns a comma-joined list of event ids into usage rows starting with "3". An attribute
        // name gives code "06"; a type name with a non-negative event mode gives "09" plus the
        // mode; otherwise "08" plus the event id. Example: event 12 with neither gives ["3", "",
        // "", "0812"].
        if (sjEvents.length() > 0) {
            String sql = "SELECT DISTINCT e.id_event, a.str_name, i.str_name, et.event_mode "
                    + "FROM events e "
                    + "  LEFT OUTER JOIN events_attrs ea ON ea.id_event = e.id_event "
                    + " LEFT OUTER JOIN attrs a ON a.id_attr = ea.id_attr "
                    + "LEFT OUTER JOIN events_types et ON et.id_event = e.id_event "
                    + " LEFT OUTER JOIN itemtypes i ON i.id = et.id_type WHERE e.id_event IN(%s)";
            rows(sql, db -> {
                String aName = db.sval(1);
                String tName = db.sval(2);
                int eventMode = db.ival(3);
                if (!aName.isEmpty()) {
                    resList.add(StreamDM.listDM("3", aName, tName, "06"));
                } else if (!tName.isEmpty() && eventMode >= 0) {
                    resList.add(StreamDM.listDM("3", "", tName, "09" + eventMode));
                } else {
                    resList.add(StreamDM.listDM("3", "", "", "08"
                            + DMUtils.assertNull(db.ival(0))));
                }
            }, sjEvents.toString());
        }
    }

    @Override
    public List<List<String>> attrUsing(int attr) {
        var resList = new ArrayList<List<String>>();

        //[TYPE][VIEW][ROLE][CONTROL]
        String sql = "SELECT i.str_name, v.str_name, r.str_name, c.str_name, v.id_type "
                + "FROM controls_xml c "
                + " LEFT OUTER JOIN itemtypes i ON i.id = c.id_type "
                + " LEFT OUTER JOIN type_views v ON v.id_view = c.id_view "
                + "LEFT OUTER JOIN roles r ON r.id_role = c.id_role "
                + "WHERE c.id_attr = %d";
        rows(sql, db -> {
            String ctrl = db.sval(3);
            String view = db.sval(1);
            // Controls without a view name are on a base or role form and are reported with type
            // and role names. View controls report the view and look up the view's type name
            // instead.
            if (DMUtils.isEmpty(view)) {
                resList.add(StreamDM.listDM("1", db.sval(0), db.sval(2), "", "00" + ctrl));
            } else {
                resList.add(StreamDM.listDM("1", typeName(db.ival(4)), "", view, "00" + ctrl));
            }
        }, attr);
        //[TYPE][VIEW][ROLE][CONTROL].FUNCTION
        String sAttrCond = DMUtils.wrapAngle(attr);
        sql = "SELECT DISTINCT i.str_name, v.str_name, r.str_name, c.str_name, v.id_type, c.id_fun "
                + "FROM controls_condition c "
                + " LEFT OUTER JOIN itemtypes i ON i.id = c.id_type "
                + " LEFT OUTER JOIN type_views v ON v.id_view = c.id_view "
                + " LEFT OUTER JOIN roles r ON r.id_role = c.id_role "
                + "WHERE c.str_cond LIKE '%" + sAttrCond + "%' OR c.str_value LIKE '%" + sAttrCond + "%'";
        rows(sql, db -> {
            String ctrl = db.sval(3);
            String view = db.sval(1);
            // Conditions of function 0 are tagged "01", all others "02".
            int fun = db.ival(5, 0);
            String typeName = DMUtils.isEmpty(view) ? db.sval(0) : typeName(db.ival(4));
            String roleName = DMUtils.isEmpty(view) ? db.sval(2) : "";
            String viewName = DMUtils.isEmpty(view) ? "" : view;
            resList.add(StreamDM.listDM("1", typeName, roleName, viewName,
                    (fun == 0 ? "01" : "02") + ctrl));
        });
        //[ATTR][CONTROL]
        addTableUsing("SELECT DISTINCT c.id_attr, a.str_name, i.str_name FROM searchtables c "
                + "LEFT OUTER JOIN attrs a ON a.id_attr = c.id_attr "
                + " LEFT OUTER JOIN type_attr ta ON ta.id_attr = c.id_attr "
                + "LEFT OUTER JOIN itemtypes i ON i.id = ta.id_type "
                + " WHERE c.str_cond LIKE '%" + sAttrCond + "%' OR c.str_value LIKE '%" + sAttrCond + "%'", resList);
        // Table columns of coltype 6 or higher whose int_from equals `attr` count as uses.
        addTableUsing("SELECT DISTINCT a.id_attr, a.str_name, i.str_name FROM table_cols c "
                + " LEFT OUTER JOIN attrs a ON a.id_attr = c.id_attr "
                + " LEFT OUTER JOIN type_attr ta ON ta.id_attr = c.id_attr "
                + " LEFT OUTER JOIN itemtypes i ON i.id = ta.id_type "
                + "WHERE c.coltype >= 6 AND c.int_from = " + attr, resList);
        //[ATTR][PARENT_TYPE]
        sql = "SELECT DISTINCT a.str_name, i.str_name "
                + "FROM child_attrs c "
                + " LEFT OUTER JOIN attrs a ON a.id_attr = c.id_attr "
                + " LEFT OUTER JOIN itemtypes i ON i.id = c.id_type "
                + "WHERE c.id_refattr = %d OR c.id_parentattr = %d";
        rows(sql, db
                -> resList.add(StreamDM.listDM("2", db.sval(0), db.sval(1), "03")),
                attr, attr);
        //[ATTR][TYPE].FUNCTION
        sql = "SELECT DISTINCT a.str_name, i.str_name "
                + "FROM virtual_attrs v "
                + " LEFT OUTER JOIN attrs a ON a.id_attr = v.id_attr "
                + " LEFT OUTER JOIN itemtypes i ON i.id = v.id_type "
                + " WHERE v.id_funattr = " + attr + " OR v.str_concat LIKE '%" + sAttrCond + "%'";
        rows(sql, db -> resList.add(StreamDM.listDM("2", db.sval(0), db.sval(1), "04")));
        //[EVENT][ATTR]
        addScriptUsing(attr, sAttrCond, resList);

        // Role -1 is added to the ids read from the table so the base forms are checked too.
        List<Long> roles = list("SELECT id_role FROM roles WHERE id_role >= 0", db -> db.lval(0));
        roles.add((long) -1);
        List<Integer> types = list("SELECT id FROM itemtypes", db -> db.ival(0));
        Attr.of(attr).mtUsing(types, roles, resList, con);
        return resList;
    }

//--------------------- CONFIG ---------------------
    @Override
    public byte[] conf(int format) {
        try {
            // Any export failure is logged with the format and gives null.
            return ExportSql.confBinary(connection, format);
        } catch (Exception ex) {
            con.log("ConfSql.conf", ex, format);
            return null;
        }
    }

    @Override
    public boolean setConf(byte[] buf, int format, boolean[] params) {
        try {
            // After a successful import the cache is cleared, so attribute types are reloaded from
            // the new configuration.
            ImportSqlDM3.confBinary(connection, "PostgreSQL",
                    buf, format, params);
            con.cache().clear();
            return true;
        } catch (Exception ex) {
            con.log("ConfSql.setConfCore", ex, format);
            // A failed import still returns true when its message starts with "errorMessages:".
            return ex.getMessage() != null && ex.getMessage().startsWith("errorMessages:");
        }
    }

    @Override
    public void copyForm(Form from, Form to) {
        if (to.isView()) {
            del("controls_condition", "id_view = %d", to.view);
            del("controls_xml", "id_view = %d", to.view);

        } else {
            del("role_forms", "id_role = %d AND id_type = %d", to.role, to.type);
            del("controls_condition", "id_role = %d AND id_type = %d", to.role, to.type);
            del("controls_xml", "id_role = %d AND id_type = %d", to.role, to.type);
            insert("role_forms").col("id_role", to.role).col("id_type", to.type).run();
        }
        from.copyTypeViewForms(to, con);

        //COPY CONTROLS
        runSql("INSERT INTO controls_xml(id_type, id_view, id_role, str_name, id_attr, "
                + "is_default, id_parentattr) SELECT "
                + to.typeByView() + ", " + to.view + ", "
                + to.role + ",  "
                + "str_name, id_attr, is_default, id_parentattr FROM "
                + "controls_xml WHERE id_type = " + from.typeByView()
                + " AND id_view = " + from.view + " AND id_role = " + from.role);
        //COPY CONTROL COND
        runSql("INSERT INTO controls_condition(id_type, id_view, id_role, str_name, id_fun, "
                + "n_order, str_cond, str_value, op_cond) SELECT " + to.typeByView() + ", " + to.view + ", "
                + to.role + ", "
                + "str_name, id_fun, n_order, str_cond, str_value, op_cond FROM "
                + "controls_condition WHERE "
                + "id_type = " + from.typeByView() + " AND id_view = "
                + from.view + " AND id_role = " + from.role);
    }

    @Override
    public int tableColtype(int attr, int col) {
        return iscalar("SELECT coltype FROM table_cols WHERE id_attr = %d AND id_col = %d",
                attr, col);
    }

    @Override
    public List<CalcAttr> calcAttrs(long node) {
        // Returns the calculated attributes of the node's type, keeping only rows with positive
        // id_attr and id_col. A NULL id_fun is read as 0.
        String sql = "SELECT v.id_attr, v.id_fun, v.id_col, v.id_funattr, v.str_concat "
                + "FROM virtual_attrs v, node n "
                + "WHERE n.id_itemtype = v.id_type AND "
                + "v.id_attr > 0 AND v.id_col > 0 AND n.id_node = %d";
        return list(sql, db
                -> CalcAttr.of(db.ival(0), db.ival(1, 0), db.ival(2), db.ival(3), db.sval(4)),
                node);
    }

    @Override
    public List<Attr> childAttrs(int type, int linkAttr) {
        String sql = "SELECT id_attr, id_parentattr FROM child_attrs "
                + "WHERE id_type = %d "
                + "AND id_refattr = %d";
        // Each Attr holds the child attribute id and its id_parentattr as the type argument.
        return list(sql, db -> Attr.of(db.ival(0), "", db.ival(1)), type, linkAttr);
    }

    @Override
    public Set<Integer> childAttrs(int type) {
        return set("SELECT DISTINCT id_attr FROM child_attrs WHERE id_type = %d",
                db -> db.ival(0), type);
    }

    @Override
    public long taskLastRun(int task) {
        return lscalar("SELECT last_run_date_time FROM tasks WHERE id_task = %d", task);
    }

//--------------------- ATTR PROCESS ---------------------
    @Override
    public List<Attr> attrsByAttrType(int atp, int type) {
        if (type == -1) {
            // With type -1, lists every attribute whose attribute type is `atp`, ordered by name.
            String sql = "SELECT id_attr, str_name FROM attrs WHERE id_attrtype = %d "
                    + "ORDER BY str_name";
            return list(sql, db -> Attr.of(db.ival(0), db.sval(1), atp), atp);
        }
        return StreamDM.streamDM(attrs(type)).filterList(a -> a.atp == atp);
    }

    @Override
    public List<Folder> typeFolders(int parent) {
        String sql = "SELECT DISTINCT t.id_folder, t.str_label, t.is_folder, "
                + "t.id_attr, i.str_name, t.n_order FROM itemtypes_tree t "
                + "LEFT OUTER JOIN itemtypes i ON i.id = t.id_attr "
                + "WHERE " + (parent == -1 ? "(t.id_parent IS NULL OR t.id_parent =-1)"
                        : "t.id_parent =" + parent)
                + " AND (t.id_itemtype IS NULL OR t.id_itemtype = -1) ORDER BY t.n_order, "
                + "t.str_label ";
        List<Folder> res = new ArrayList<>();
        Set<Integer> folders = new HashSet<>();
        Set<Integer> itemTypes = new HashSet<>();
        rows(sql, db -> {
            int id = db.ival(0);
            int idt = db.ival(3);
            boolean isFolder = db.bool(2);
            if (isFolder) {
                folders.add(id);
            } else {
                itemTypes.add(idt);
            }
            // Folder rows take their label from column 1, type rows their type name from column 4.
            res.add(Folder.of(id, isFolder, -1, idt, -1, db.sval(isFolder ? 1 : 4), false));
        });
        setFolderChilds(res, folders);
        if (parent == -1) {
            //types that are not placed in any folder are added at the root
            sql = "SELECT ID_ATTR FROM itemtypes_tree "
                    + "WHERE (id_itemtype IS NULL OR id_itemtype = -1) AND "
                    + "(is_folder = FALSE OR is_folder IS NULL)";
            var typesSet = set(sql, row -> row.ival(0));
            String sTypes = joinList(typesSet);
            // When no type is placed, no NOT IN filter is added, so every type is appended. The
            // clause fills the %s placeholder.
            String stWhere = DMUtils.isEmpty(sTypes) ? "" : " WHERE id NOT IN(" + sTypes + ")";
            rows("SELECT DISTINCT id, str_name, n_order FROM itemtypes %s "
                    + "ORDER BY n_order, str_name", db -> {
                        int idt = db.ival(0);
                        res.add(Folder.of(-1, false, -1, idt, -1, db.sval(1), false));
                        itemTypes.add(idt);
                    }, stWhere);
        }
        if (DMUtils.isNotEmpty(itemTypes)) {
            Set<Integer> parents = set("SELECT DISTINCT ID_TYPE FROM type_attr WHERE ID_TYPE IN(%s)",
                    row -> row.ival(0), joinList(itemTypes));
            // A type has children when it has at least one linked attribute.
            StreamDM.streamDM(res).withAll(fld -> !fld.isFolder,
                    fld -> fld.hasChild = parents.contains(fld.attr));
        }
        return res;
    }

    @Override
    public List<Folder> attrFolders(int type, int parent) {
        String sql = "SELECT DISTINCT t.id_folder, t.str_label, t.is_folder, "
                + "t.id_attr, a.str_name, a.id_attrtype, t.n_order FROM itemtypes_tree t "
                + "LEFT OUTER JOIN attrs a ON a.id_attr = t.id_attr "
                + "WHERE " + (parent == -1 ? "(t.id_parent IS NULL OR t.id_parent =-1)"
                        : "t.id_parent =" + parent) + " AND t.id_itemtype = " + type
                + " ORDER BY t.n_order, t.str_label ";
        List<Folder> res = new ArrayList<>();
        Set<Integer> folders = new HashSet<>();
        rows(sql, db -> {
            int id = db.ival(0);
            boolean isFolder = db.bool(2);
            if (isFolder) {
                folders.add(id);
            }
            res.add(Folder.of(id, isFolder, type, db.ival(3),
                    isFolder ? -1 : db.ival(5), db.sval(isFolder ? 1 : 4), false));
        });
        setFolderChilds(res, folders);
        if (parent == -1) {
            //attributes that are not placed in any folder are added at the root
            sql = "SELECT ID_ATTR FROM itemtypes_tree WHERE id_itemtype = %d AND "
                    + "(is_folder = FALSE OR is_folder IS NULL)";
            var attrsSet = set(sql, row -> row.ival(0), type);
            String sTypes = joinList(attrsSet);
            // When no attribute is placed, the filter is left out and every linked attribute is
            // appended.
            String stWhere = DMUtils.isEmpty(sTypes) ? "" : " AND ta.id_attr NOT IN(" + sTypes + ")";
            sql = "SELECT ta.id_attr, a.str_name, a.id_attrtype FROM type_attr ta, attrs a WHERE "
                    + "ta.id_type = " + type + stWhere + " AND ta.id_attr = a.id_attr ORDER BY a.str_name ";
            rows(sql, db -> res.add(Folder.of(-1, false, type, db.ival(0),
                    db.ival(2), db.sval(1), false)));
        }
        return res;
    }

//--------------------- PRIVATE UTILS ---------------------
    private void delAttrNodes(Attr attr) {
        // Type -1 deletes every stored value of the attribute. Otherwise only values on nodes of
        // that type are deleted. The node ids are handed to `AttrParser.processBy1000`, whose
        // callback receives a group of ids and issues one DELETE with them in an IN list.
        if (attr.type == -1) {
            del("attrval", "id_attr = %d", attr.id);
        } else {
            List<String> nodes = list("SELECT id_node FROM node WHERE id_itemtype = %d",
                    row -> DMUtils.assertNull(row.lval(0)), attr.type);
            if (DMUtils.isNotEmpty(nodes)) {
                AttrParser.processBy1000(nodes, obj
                        -> del("attrval", "id_attr = %d AND id_node IN(%s)", attr.id,
                                String.join(",", obj)));
            }
        }
    }

    private void addScriptUsing(int attr, String sAttrCond, List<List<String>> resList) {
        // Marks an event when any action condition contains the attribute's reference string or
        // names the attribute id. It is also marked when a FUNCTION action's message parses to the
        // attribute id. An event may be added more than once, and the SELECT DISTINCT in
        // `fillEventsInfo` collapses repeats. REST entries whose fun or funCatch equals the id add
        // ["3", name, "REST", "07"].
        StringJoiner sjEvents = new StringJoiner(",");
        rows("SELECT ID_EVENT, DATA FROM EVENTS", row -> {
            int event = row.ival(0);
            Script sdata = Script.proto(IOWorker.unzip(row.bytes(1)));
            if (sdata != null) {
                StreamDM.streamDM(sdata.actions).withMap(act -> act.conds, conds -> {
                    if (StreamDM.streamDM(conds).anyMatch(cnd
                            -> cnd.value.contains(sAttrCond) || cnd.attr == attr)) {
                        sjEvents.add(DMUtils.assertNull(event));
                    }
                });
                StreamDM.streamDM(sdata.actions).withAll(Script.Action::FUNCTION, act -> {
                    int fun = DMUtils.parseInt(act.mess);
                    if (fun == attr) {
                        sjEvents.add(DMUtils.assertNull(event));
                    }
                });
            }
        });
        fillEventsInfo(sjEvents, resList);

        rows("SELECT str_name, data FROM rest", row -> {
            Rest rd = Rest.fromJson(DMUtils.toStr(row.bytes(1)));
            if (rd != null && (rd.fun == attr || rd.funCatch == attr)) {
                resList.add(StreamDM.listDM("3", row.sval(0), "REST", "07"));
            }
        });
    }

    private List<STCond> nativeTableConds(int attr) {
        // Reads the search conditions in n_order. A NULL op_cond is read as 0.
        String sql = "SELECT str_cond, str_value, op_cond, is_and FROM searchtables "
                + "WHERE id_attr = %d ORDER BY n_order";
        return list(sql, db -> STCond.of(db.sval(0), db.sval(1), db.ival(2, 0), db.bool(3)),
                attr);
    }

    private List<Attr> protoAttrs(String sql, Object... args) {
        // Expects five columns: id, name, attribute type, options and add_options. An options
        // value of 4 sets `isChild`, and its text is kept in `strParam`. add_options goes to
        // `intParam1`, with NULL read as 0.
        return list(sql, db -> {
            Attr ai = Attr.of(db.ival(0), db.sval(1), db.ival(2));
            int opt = db.ival(3);
            ai.isChild = opt == 4;
            ai.strParam = DMUtils.assertNull(opt);
            ai.intParam1 = db.ival(4, 0);
            return ai;
        }, args);
    }

    private int confSecId(String table, String field) {
        // Draws sequence values until one is not already in `table`.`field`. If the sequence
        // yields 41 and 41 exists, it draws again and returns 42 when that is free.
        int id = seqConfInt();
        while (true) {
            boolean exists = exists(field, table, field + " = " + id);
            if (!exists) {
                return id;
            }
            id = seqConfInt();
        }
    }

    private void sqlAddTableCond(int attr, int idx, STCond cnd, List<IInsertCmd> lst) {
        // The condition's list index becomes its n_order, so conditions are read back in saved
        // order.
        lst.add(insert("searchtables").cols("id_attr", "n_order", "str_cond", "str_value",
                "op_cond", "is_and").vals(attr, idx, cnd.operand, cnd.value, cnd.op, cnd.isAnd));
    }

    private boolean delAttrConfig(int attr) {
        // The cache is set to -1 first. The script id is fetched before events_attrs is cleared,
        // because the events delete needs it. All values of the attribute are removed, then every
        // configuration table keyed by it, ending with the attrs row.
        con.cache().setAttrType(attr, -1);
        int script = con.imine().attrScriptId(attr);

        delAttrNodes(Attr.of(attr));

        List<String> query = new ArrayList<>();
        query.add("DELETE FROM attr_functions WHERE id_attr = " + attr);
        query.add("DELETE FROM biblio_attrcard WHERE id_attr = " + attr);
        query.add("DELETE FROM child_attrs WHERE id_attr = " + attr);
        query.add("DELETE FROM child_attrs WHERE id_refattr = " + attr);
        query.add("DELETE FROM child_attrs WHERE id_parentattr = " + attr);
        query.add("DELETE FROM controls_xml WHERE id_attr = " + attr);
        query.add("DELETE FROM default_values WHERE id_attr = " + attr);
        query.add("DELETE FROM dictionaries WHERE id_attr = " + attr);
        if (script != -1) {
            query.add("DELETE FROM events_attrs WHERE id_attr = " + attr);
            query.add("DELETE FROM events WHERE id_event =" + script);
        }
        query.add("DELETE FROM searchtable_vis WHERE id_attr = " + attr);
        query.add("DELETE FROM searchtable_visconds WHERE id_attr = " + attr);
        query.add("DELETE FROM searchtables WHERE id_attr = " + attr);
        query.add("DELETE FROM table_cols WHERE id_attr = " + attr);
        query.add("DELETE FROM tableconfig WHERE id_attr = " + attr);
        query.add("DELETE FROM virtual_conds WHERE id_attr = " + attr);
        query.add("DELETE FROM virtual_attrs WHERE id_attr = " + attr);
        query.add("DELETE FROM attrs WHERE id_attr = " + attr);
        return runMultiSql(query);
    }

    @Override
    public Long seqId(int id) {
        // Increments the sequence row with compare-and-set. The current value is read, and the
        // UPDATE succeeds only if dlong still equals it. If another writer moved it first, 0 rows
        // change and the loop reads again. Example: dlong 100 returns 100 and leaves 101. -1 is
        // returned when no value is read or on an exception.
        try (Statement stm = con.connection.createStatement()) {
            //retry until the sequence value is taken without a concurrent change
            while (true) {
                long seq = lscalar("SELECT dlong FROM seq_params WHERE id = " + id);
                if (seq == -1) {
                    return -1L;
                }
                if (stm.executeUpdate(String.format("UPDATE seq_params SET dlong = dlong + 1 "
                        + "WHERE id = %d AND dlong = %d", id, seq)) > 0) {
                    return seq;
                }
            }
        } catch (Exception ex) {
            con.log("BaseSql.seqId", ex);
            return -1L;
        }
    }

    @Override
    public Map<Integer, Map<Integer, List<Attr>>> mpChildParents() {
        // Builds type → parent attribute → child attributes from the connected child links only,
        // where is_noconnect is NULL or 0.
        Map<Integer, Map<Integer, List<Attr>>> mp = new HashMap<>();
        String sql = "SELECT id_attr, id_refattr, id_type, id_parentattr FROM child_attrs "
                + "WHERE is_noconnect IS NULL OR is_noconnect = 0";
        rows(sql, row -> {
            int ida = row.ival(0);
            int idl = row.ival(1);
            int idt = row.ival(2);
            int idpa = row.ival(3);

            // The inner map and list are created on first use, so each type and parent pair
            // collects all its children.
            mp.computeIfAbsent(idt, k -> new HashMap<>());
            mp.get(idt).computeIfAbsent(idpa, k -> new ArrayList<>());
            mp.get(idt).get(idpa).add(Attr.child(ida, idl, idpa));
        });
        return mp;
    }

    @Override
    public List<String> allTypeNames() {
        return list("SELECT str_name FROM itemtypes", ISqlRow::sval0);
    }

    @Override
    public boolean addCss(String name) {
        // Duplicate names are detected regardless of case, and a duplicate gives false without
        // inserting.
        if (exists("name", "styles", "LOWER(name) = '%s'", replaceQuotes(DMUtils.lower(name)))) {
            return false;
        }
        return insert("styles").col("name", name).run();
    }

    @Override
    public boolean delCss(String name) {
        // The name is quote-doubled because it sits inside a SQL string literal.
        return del("styles", "name = '%s'", replaceQuotes(name));
    }

    @Override
    public boolean setCss(String name, String css) {
        return update("styles", "name = '%s'", replaceQuotes(name)).set("css", css);
    }

    @Override
    public List<String> cssAll() {
        return list("SELECT name FROM styles ORDER BY name", ISqlRow::sval0);
    }

    @Override
    public String css(String name) {
        return sscalar("SELECT css FROM styles WHERE name = '%s'", replaceQuotes(name));
    }

//--------------------- PRIVATE UTILS ---------------------    
    private boolean recordMenuToolbar(long role, byte[] bval, int opt, String field) {
        // Role -1 stores the unzipped bytes in options row `opt`, where `menuToolbar` reads them
        // as text. Roles store the unzipped text in `field`, with empty input stored as NULL.
        if (role == -1) {
            return update("options", "id = %d", opt).set("menu_xml", IOWorker.unzip(bval));
        }
        return update("roles", "id_role = %d", role)
                .set(field, DMUtils.isEmpty(bval) ? null : DMUtils.toStr(IOWorker.unzip(bval)));
    }

    private void addTableUsing(String query, List<List<String>> resList) {
        // Adds one "05" row per attribute id. The joins can return the same attribute once per
        // type, and only the first such row is kept.
        Set<Integer> tAttrs = new HashSet<>();
        rows(query, db -> {
            int ida = db.ival(0);
            if (!tAttrs.contains(ida)) {
                tAttrs.add(ida);
                resList.add(StreamDM.listDM("2", db.sval(1), db.sval(2), "05"));
            }
        });
    }

    private void setFolderChilds(List<Folder> res, Set<Integer> folders) {
        // A folder has children when any tree row names it as its parent. Only the listed folder
        // ids are queried.
        if (DMUtils.isNotEmpty(folders)) {
            Set<Integer> parents = set("SELECT DISTINCT ID_PARENT FROM itemtypes_tree "
                    + "WHERE ID_PARENT IN(%s)",
                    row -> row.ival(0), joinList(folders));
            StreamDM.streamDM(res).withAll(fld -> fld.isFolder,
                    fld -> fld.hasChild = parents.contains(fld.id));
        }
    }

    List<Type> typesDB(String sql, Object... args) {
        // Maps two-column rows of id and name into types, with a NULL id read as 0.
        return list(sql, db -> Type.of(db.ival(0, 0), db.sval(1)), args);
    }

    String replaceQuotes(String val) {
        // Doubles single quotes for use inside SQL string literals: O'Neil becomes O''Neil. Null
        // stays null.
        return val == null ? null : val.replace("'", "''");
    }
}
