/*
 * Implements the IAdmin administration operations on HBase tables: users, groups, roles,
 * dictionaries, report templates, saved queries, options, catalog settings, file access lists and
 * per-node group rights. Every read and write goes through the inherited HBaseClient helpers
 * (rows, scan, scalar, put, scanKeys). Most values are stored as serialized lists or small strings
 * in named columns. Group and role membership is stored on both sides: the users row keeps the
 * list of groups or roles, and each group or role row keeps its users list. The set and delete
 * methods rewrite both sides so that the two lists stay consistent. Per-user settings are always
 * keyed by con.user(), the id of the session user.
 */
package datamaster.db.clients.hbase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.IAdmin;
import datamaster.db.clients.KEYS;
import datamaster.db.clients.sql.AdminSql;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.DictVal;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.solr.FieldSolr;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.MorphQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.PutCmd;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.structs.ProtoOption;
import datamaster.utils.structs.ProtoReport;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class AdminHbase extends HBaseClient implements IAdmin {
    /**
     * Connection item shared by all methods: it supplies the session user id, id sequences, admin
     * status, session locking, configuration access and the Solr attribute index.
     */
    private final ConnectItemHbase con;

    /**
     * The server and database name of the connection item go to HBaseClient, so every table name
     * used below resolves inside that database.
     */
    public AdminHbase(ConnectItemHbase ci) {
        super(ci.server, ci.db());
        con = ci;
    }

    /**
     * Scans every attrs row and keeps only rows whose id_attrtype (column 0) equals 3 and whose
     * key is non-negative, then sorts the dictionaries by name.
     */
    @Override
    public List<Dict> dicts() {
        List<Dict> lst = new ArrayList<>();
        rows("attrs", row -> {
            if (row.ival(0) == 3) {
                int ida = (int) row.ikey();
                if (ida >= 0) {
                    lst.add(Dict.of(ida, row.sval(1)));
                }
            }
        }, "id_attrtype", "str_name");
        return StreamDM.streamDM(lst).sorted(di -> di.name).toList();
    }

    /**
     * The values of a dictionary are one serialized string list in attrs row dct.attr. The column
     * is "dict" when col is -1, otherwise "dict" plus the col number, for example col 2 gives
     * "dict2". A value's position in the list serves as its id.
     */
    @Override
    public List<String> dictStrs(Dict dct) {
        return DMUtils.toListStr(binScalar("attrs",
                "dict" + (dct.col == -1 ? "" : DMUtils.assertNull(dct.col)), dct.attr));
    }

    /**
     * Ids are list positions, so ["a","b"] becomes (a,0),(b,1). An absent or empty list gives a
     * new empty list instead of null.
     */
    @Override
    public List<DictVal> dictVals(Dict dct) {
        List<String> lst = dictStrs(dct);
        if (DMUtils.isEmpty(lst)) return new ArrayList<>();
        return StreamDM.intRange(0, lst.size())
                .mapList(i -> DictVal.of(lst.get(i), i));
    }

    /**
     * Writes the whole list back into the same column that dictStrs reads. All the edit methods
     * below follow one pattern: read the list, change it, write it all back.
     */
    private boolean putDict(Dict dct, List<String> vals) {
        return put("attrs",
                dct.attr,
                "dict" + (dct.col == -1 ? "" : DMUtils.assertNull(dct.col)),
                vals);
    }

    /**
     * Dict.checkImport combines the imported values with the stored ones according to nmode, and
     * its result replaces the stored list entirely.
     */
    @Override
    public boolean importDict(Dict dct, List<String> dictList, int nmode) {
        return putDict(dct, dct.checkImport(nmode, dictList, con));
    }

    /**
     * Dict.calcLabel derives the stored label from the requested one and the existing values. The
     * new value's id is its index, so for a list of three values the result is 3.
     */
    @Override
    public int addDictVal(Dict dict, String label) {
        List<String> data = dictStrs(dict);
        if (data == null) data = new ArrayList<>();
        data.add(Dict.calcLabel(label, data));
        putDict(dict, data);
        return data.size() - 1;
    }

    /**
     * An id at or past the end of the list yields an empty string instead of an exception.
     */
    @Override
    public String dictVal(Dict dict, int id) {
        List<String> data = dictStrs(dict);
        return data.size() > id ? data.get(id) : "";
    }

    /**
     * List.remove(int) removes by index here. Every later value shifts down, so its id changes:
     * removing 1 from [a,b,c] leaves [a,c], and c becomes id 1. The list is written back even when
     * the id was out of range.
     */
    @Override
    public boolean delDictVal(Dict dct, int id) {
        List<String> data = dictStrs(dct);
        if (data.size() > id) data.remove(id);
        return putDict(dct, data);
    }

    /**
     * Builds the new list from the given ids in the given order. Ids outside the list are skipped,
     * ids left out are dropped, and repeated ids duplicate their value. Example: data [a,b,c] with
     * nodes [2,0] gives [c,a].
     */
    @Override
    public boolean setDictOrder(Dict dct, List<Integer> nodes ) {
        List<String> data = dictStrs(dct);
        return putDict(dct, StreamDM.streamDM(nodes)
                .filter(i -> data.size() > i && i >= 0)
                .mapList(data::get));
    }

    /**
     * Replaces only an existing position. For an id at or past the end the list is written back
     * unchanged.
     */
    @Override
    public boolean setDictVal(Dict dct, int id, String label) {
        List<String> data = dictStrs(dct);
        if (data.size() > id) data.set(id, label);
        return putDict(dct, data);
    }

    /**
     * The xml_import_config column holds either a plain legacy string, which is returned as is, or
     * a JSON object whose importConfig and navigator fields are shared with navigator() and
     * setNavigator().
     */
    @Override
    public String importConfig() {
        String json = sscalar("users", "xml_import_config", con.user());
        if (!JsonWorker.isJson(json)) return json;
        JsonNode jn = JsonWorker.jsonNode(json);
        if (jn != null) {
            return jn.get("importConfig").asText("");
        }
        return "";
    }

    /**
     * When the stored value is not JSON, a new object is built. Its default navigator depends on
     * b_list: nav 3 when it is true, 0 otherwise, so true gives {"tree":1,"nav":3}. Existing JSON
     * keeps its navigator and gets only importConfig replaced.
     */
    @Override
    public void setImportConfig(String xml) {
        String jsonAll = sscalar("users", "xml_import_config", con.user());
        JsonNode jn;
        if (!JsonWorker.isJson(jsonAll)) {
            boolean bNav = boolScalar("users", "b_list", con.user());
            jn = JsonWorker.object("importConfig", xml,
                    "navigator", "{\"tree\":1,\"nav\":"+ (bNav ? 3 : 0) +"}");
        } else {
            jn = JsonWorker.jsonNode(jsonAll);
            if (jn != null) {
                ((ObjectNode) jn).put("importConfig", xml);
            } else {
                boolean bNav = boolScalar("users", "b_list", con.user());
                jn = JsonWorker.object("importConfig", xml,
                        "navigator", "{\"tree\":1,\"nav\":"+ (bNav ? 3 : 0) +"}");
            }
        }
        put("users", con.user(), "xml_import_config", jn.toString());
    }

    @Override
    public String confUserCache() {
        return sscalar("users", "xml_mon", con.user());
    }

    @Override
    public void setConfUserCache(String xml) {
        put("users", con.user(), "xml_mon", xml);
    }

    /**
     * Sorting by text loses the position ids, so the result cannot be used to look values up by
     * id.
     */
    @Override
    public List<String> dictValsSort(int id) {
        return StreamDM.streamDM(dictStrs(Dict.of(id))).sortedList();
    }

    /**
     * Keeps only reports whose id_itemtype (column 2) equals type. A missing n_order or is_pdf
     * reads as 0. Reports are sorted by order, and by name when the orders are equal.
     */
    @Override
    public List<Report> reportsSorted(int type) {
        List<Report> res = new ArrayList<>();
        rows("reports", row -> {
            if (row.ival(2) == type) {
                Report rp = Report.of(row.ikey(), row.sval0(), row.ival(1, 0));
                rp.isPdf = row.ival(3, 0);
                res.add(rp);
            }
        },
                "str_label", "n_order", "id_itemtype", "is_pdf");
        res.sort((Report r1, Report r2) -> {
            if (r1.order == r2.order) {
                return r1.name.compareTo(r2.name);
            } else return Integer.compare(r1.order, r2.order);
        });
        return res;
    }

    /**
     * Saved queries are one serialized ProtoReport list in the session user's queries column.
     * Every entry with this id is removed, and the list is written back even when it was null.
     */
    @Override
    public boolean delQuery(int id) {
        List<ProtoReport> lst = DMUtils.toList(ProtoReport.class,
                binScalar("users", "queries", con.user()));
        if (lst != null)
            lst.removeIf(r -> r.id == id);
        return put("users", con.user(), "queries", lst);
    }

    /**
     * Only the first query with this id is renamed. The whole list is rewritten whether a match
     * was found or not.
     */
    @Override
    public boolean setQueryName(int id, String name) {
        List<ProtoReport> lst = DMUtils.toList(ProtoReport.class,
                binScalar("users", "queries", con.user()));
        ProtoReport rp = StreamDM.streamDM(lst).filterFirst(r -> r.id == id);
        if (rp != null)
            rp.name = name;
        return put("users", con.user(), "queries", lst);
    }

    @Override
    public boolean delTemplate(int id) {
        return del("reports", id);
    }

    /**
     * The order field of a ProtoReport holds the mode given to addQuery, so this checks for a
     * query with this exact, case-sensitive name in that mode.
     */
    @Override
    public boolean checkQuery(String name, int mode) {
        List<ProtoReport> lst = DMUtils.toList(ProtoReport.class,
                binScalar("users", "queries", con.user()));
        ProtoReport rp = StreamDM.streamDM(lst).filterFirst(r -> (r.order == mode) && r.name.equals(name));
        return rp != null;
    }

    /**
     * Returns the stored list, null or empty, without filtering. Otherwise it keeps only the
     * entries whose order field equals type.
     */
    @Override
    public List<ProtoReport> queries(int type) {
        List<ProtoReport> lst = DMUtils.toList(ProtoReport.class,
                binScalar("users", "queries", con.user()));
        if (DMUtils.isEmpty(lst)) return lst;
        lst.removeIf(ri -> ri.order != type);
        return lst;
    }

    /**
     * A negative value from iscalar is returned as 0, so callers only ever see 0 or a positive
     * format code.
     */
    @Override
    public int reportFormat(int id) {
        int ival = iscalar("reports", "is_pdf", id);
        return Math.max(ival, 0);
    }

    @Override
    public String reportName(int id) {
        return sscalar("reports", "str_label", id);
    }

    @Override
    public List<Report> reports(int type) {
        return reportsSorted(type);
    }

    /**
     * isNew chooses between the file_shablon_docx and file_shablon columns. The stored bytes are
     * unzipped before they are returned.
     */
    @Override
    public byte[] reportData(int id, boolean isNew) {
        return IOWorker.unzip(binScalar("reports", isNew ? "file_shablon_docx" : "file_shablon", id));
    }

    /**
     * Returns an empty string when no saved query has the id.
     */
    @Override
    public String queryData(int id) {
        List<ProtoReport> lst = DMUtils.toList(ProtoReport.class,
                binScalar("users", "queries", con.user()));
        ProtoReport rp = StreamDM.streamDM(lst).filterFirst(r -> r.id == id);
        return rp == null ? "" : rp.xml;
    }

    /**
     * The new id is one more than the largest existing id, and 0 for an empty list because maxInt
     * defaults to -1. Example: ids 0 and 3 give 4. When xml is empty the query text is stored in
     * the xml field, and mode goes into order.
     */
    @Override
    public boolean addQuery(String name, String xml, int mode, String query) {
        List<ProtoReport> lst =
                DMUtils.toList(ProtoReport.class, binScalar("users", "queries", con.user()));
        if (lst == null) lst = new ArrayList<>();
        ProtoReport rp = new ProtoReport();
        rp.id = StreamDM.streamDM(lst).maxInt(ri -> ri.id, -1) + 1;
        rp.name = name;
        rp.xml = DMUtils.isEmpty(xml) ? query : xml;
        rp.order = mode;
        lst.add(rp);
        return put("users", con.user(), "queries", lst);
    }

    /**
     * A report with id -1 gets a fresh id from con.iconf().seqInt(). If that returns -1 nothing is
     * written. id_itemtype is written only for new reports, so an existing report keeps its type.
     * Template bytes are written only when non-empty, so saving metadata alone keeps the stored
     * file.
     */
    @Override
    public void setTemplate(int type, int order, Report report, boolean isNew) {
        int id = report.id;
        if (id == -1) {
            id = con.iconf().seqInt();
            if (id == -1) return;
        }
        PutCmd cmd = PutCmd.of(id)
                .add("n_order", order)
                .add("is_pdf", report.isPdf)
                .add("str_label", report.name);
        if (report.id == -1)
            cmd.add("id_itemtype", type);
        if (!DMUtils.isEmpty(report.templateBytes)) {
            cmd.add(isNew ? "file_shablon_docx" : "file_shablon", report.templateBytes);
        }
        put("reports", cmd);
    }

    /**
     * The role ids are deduplicated before their roles rows are fetched.
     */
    @Override
    public List<Role> userRoles(long user) {
        byte[] broles = binScalar("users", "roles", user);
        List<Long> roles = StreamDM.streamDM(DMUtils.toList(Long.class, broles)).distinct().toList();
        if (DMUtils.isEmpty(roles)) return new ArrayList<>();
        List<Role> arr = new ArrayList<>();
        scanKeys("roles", roles, row -> arr.add(parseRole(row)), "str_name", "txt_description", "id_startnode", "role_mode");
        // Id -1 may be listed without a roles row behind it. Role.empty() then stands in for it.
        // The sort always puts id -1 first and orders the rest by name.
        if (roles.contains(-1L) && StreamDM.streamDM(arr).noneMatch(r -> r.id == -1L))
            arr.add(0, Role.empty());
        arr.sort((ri1, ri2) -> ri1.id == -1L ? -1 :
                ri2.id == -1L ? 1 : ri1.name.compareTo(ri2.name));
        return arr;
    }

    /**
     * Returns null, not an empty list, when the role has no users. The users found are sorted by
     * login.
     */
    @Override
    public List<User> roleUsers(long role) {
        List<Long> startSet = DMUtils.toList(Long.class, binScalar("roles", "users", role));
        if (DMUtils.isEmpty(startSet)) return null;
        List<User> res = new ArrayList<>();
        scanKeys("users", startSet, row ->
                        res.add(User.of(row.lkey(), row.sval0(), row.sval(1))),
                "str_login", "full_name");
        return StreamDM.streamDM(res).sorted(u -> u.login).toList();
    }

    /**
     * Row column 0 is catalog_label and column 1 is catalog_type, so the result is Type.of(mode,
     * label). Type.empty() is returned when the row has neither column.
     */
    @Override
    public Type catalogMode(int type) {
        return scalar("types", type, row -> Type.of(row.ival(1, 0), row.sval0()), Type.empty(),
                "catalog_label", "catalog_type");
    }

    @Override
    public String catalogLabel(int type) {
        return sscalar("types", "catalog_label", type);
    }

    /**
     * Each rule is stored as "id%flag%name". The regex "[%]" splits on every percent sign.
     * "5%1%Abc" gives id 5, flag true and name Abc. "5%0" gives an empty name. If the name
     * contains %, only the part before its first % is kept.
     */
    @Override
    public List<Type> catalogRules(int type) {
        List<String> lst = DMUtils.toListStr(binScalar("types", "catalog_rules", type));
        return (lst == null ? new ArrayList<>() : StreamDM.streamDM(lst)
                .map(s -> s.split("[" + "%" + "]"))
                .mapList(sp -> Type.catalogRule(DMUtils.parseInt(sp[0]), sp.length > 2 ? sp[2] : "", DMUtils.is1(sp[1]))));
    }

    /**
     * Only types whose catalog_type is positive are included, keyed by type id.
     */
    @Override
    public Map<Integer, Integer> catalogModes() {
        Map<Integer, Integer> mp = new HashMap<>();
        scan("types", "catalog_type", (bkey, bval) -> {
            int type = DMUtils.toInt(bval);
            if (type > 0)
                mp.put(DMUtils.toInt(bkey), type);
        });
        return mp;
    }

    @Override
    public boolean setCatalogMode(int type, int mode, String label) {
        return put("types", PutCmd.of(type)
                .add("catalog_label", label)
                .add("catalog_type", mode));
    }

    /**
     * Writes the same "id%flag%name" format that catalogRules parses, with 1 or 0 as the flag. An
     * empty rule list writes null.
     */
    @Override
    public boolean setCatalogRules(int type, List<Type> rules) {
        List<String> lst = DMUtils.isEmpty(rules) ? null :
                StreamDM.streamDM(rules).mapList(rule -> rule.id + "%" + (rule.boolParam ? "1" : "0") + "%" + rule.name);
        return put("types", type, "catalog_rules", lst);
    }

    @Override
    public long startNode(long user) {
        return lscalar("users", "id_start_node", user);
    }

    @Override
    public int userSideMenuParam(long user) {
        return iscalar("users", "b_navpanel", user);
    }

    @Override
    public long lastNode(long user) {
        return lscalar("users", "id_node", user);
    }

    /**
     * Id -1 returns null without reading. initUser also returns null when the row has no columns.
     */
    @Override
    public User user(long user, boolean full) {
        return user == -1 ? null : initUser(user, full, getAll("users", user));
    }

    @Override
    public ProtoOption options(int id) {
        // The column order is the same as in options() and setOptions, so collectOption reads
        // every row in the same layout.
        return scalar("options", id, this::collectOption, null, "b_options", "int_val1", "int_val2", "int_val3", "str_val1", "str_val2", "menu_xml");
    }

    @Override
    public Map<Integer, ProtoOption> options() {
        Map<Integer, ProtoOption> mp = new HashMap<>();
        rows("options", row ->
                mp.put(row.ikey(), collectOption(row)),
                "b_options", "int_val1", "int_val2", "int_val3", "str_val1", "str_val2", "menu_xml");
        return mp;
    }


    /**
     * Each ProtoOption field is written to the same column that options(int) and options() read
     * back.
     */
    @Override
    public void setOptions(int id, ProtoOption opt) {
        put("options", PutCmd.of(id)
                .add("b_options", opt.bytesParam1)
                .add("int_val1", opt.intParam1)
                .add("int_val2", opt.intParam2)
                .add("int_val3", opt.intParam3)
                .add("str_val1", opt.strParam1)
                .add("str_val2", opt.strParam2)
                .add("menu_xml", opt.bytesParam2));
    }

    /**
     * A node of -1 is written as null instead of a node id.
     */
    @Override
    public boolean setStartNode(long user, long node) {
        return put("users", user, "id_start_node", (node == -1 ? null : node));
    }

    @Override
    public boolean setUserAuthParams(long user, int mode, String address) {
        return put("users", PutCmd.of(user)
                .add("auth_mode", mode)
                .add("auth_address", address));
    }

    @Override
    public String secondAuthCode(long user) {
        return sscalar("users", "code", user);
    }

    @Override
    public void setSecondAuthCode(long user, String code) {
        put("users", user, "code", code);
    }

    @Override
    public void setUserSideMenu(int param) {
        put("users", con.user(), "b_navpanel", param);
    }

    @Override
    public int rolesCount() {
        return countKeys("roles");
    }

    /**
     * Reads int_val1 of options row 3, the same cell setAdminMax writes. Zero or a negative value
     * is reported as -1, so 0 becomes -1.
     */
    @Override
    public int adminMax() {
        int res = iscalar("options", "int_val1", 3);
        return res <= 0 ? -1 : res;
    }

    /**
     * Roles with a negative id are left out, including the -1 placeholder, and the rest are sorted
     * by name.
     */
    @Override
    public List<Role> roles() {
        List<Role> roles = list("roles", this::parseRole, "str_name", "txt_description", "id_startnode", "role_mode");
        return StreamDM.streamDM(roles).filter(r -> r.id >= 0).sorted(r -> r.name).toList();
    }

    /**
     * col 1 to 5 selects int_val1, int_val2, int_val3, str_val1 or str_val2. A col outside 1 to 5
     * makes List.get throw. The fetched row holds only that one column, so it is read at index 0.
     */
    @Override
    public String option(int id, int col) {
        return scalar("options", id, row -> {
            // Integer columns report -1 as null. Any other value is returned as text, so 7 in
            // int_val2 with col 2 gives "7".
            if (col <= 3) {
                int iVal = row.ival(0, -1);
                return iVal == -1 ? null : DMUtils.assertNull(iVal);
            }
            return row.sval(0, (String) null);
        }, null, List.of("int_val1", "int_val2", "int_val3", "str_val1", "str_val2").get(col - 1));
    }

    /**
     * Reads int_val1 of options row 8, which setDetailedLog sets to 1 or 0.
     */
    @Override
    public boolean isDetailedLog() {
        return iscalar("options", "int_val1", 8) == 1;
    }

    /**
     * Column 0 is str_name, column 1 is description and column 2 is n_right (0 when missing),
     * built in Group.of order: id, name, rights, notes.
     */
    @Override
    public List<Group> groups() {
        List<Group> res = new ArrayList<>();
        rows("groups", row ->
                        res.add(Group.of(row.lkey(), row.sval0(), row.lval(2, 0L), row.sval(1))),
                "str_name", "description", "n_right");
        res.sort(Comparator.comparing(g -> g.name));
        return res;
    }

    @Override
    public byte[] pwdHash(long user) {
        return binScalar("users", "bin_password", user);
    }

    /**
     * Fetches the groups listed in the user's groups column and sorts them by name.
     */
    @Override
    public List<Group> groups(long user) {
        List<Group> res = new ArrayList<>();
        List<Long> lgroups = DMUtils.toList(Long.class, binScalar("users", "groups", user));
        scanKeys("groups", lgroups, row ->
                        res.add(Group.of(row.lkey(), row.sval0(), row.lval(2, 0L), row.sval(1))),
                "str_name", "description", "n_right");
        res.sort(Comparator.comparing(g -> g.name));
        return res;
    }

    @Override
    public boolean hasGroup(long user, String name) {
        return StreamDM.streamDM(groups(user))
                .anyMatch(ui -> ui.name.equalsIgnoreCase(name));
    }

    /**
     * scanAll passes the whole row map for each key, and initUser turns it into a User with or
     * without personal data.
     */
    @Override
    public List<User> users(boolean full) {
        List<User> res = new ArrayList<>();
        scanAll("users", (bkey, bmap) -> res.add(initUser(DMUtils.toLong(bkey), full, bmap)));
        return res;
    }

    /**
     * mode 0 returns the login, mode 1 the full name, and any other value the unit. An unknown
     * user gives an empty string.
     */
    @Override
    public String userParam(long user, int mode) {
        User usr = user(user, false);
        if (usr == null) return "";
        return mode == 0 ? usr.login : mode == 1 ? usr.name : usr.unit;
    }

    @Override
    public Group group(long group) {
        return scalar("groups", group, row ->
                        Group.of(group, row.sval0(), row.lval(2, 0L), row.sval(1)),
                null, "str_name", "description", "n_right");
    }

    @Override
    public byte[] userPhoto(long user) {
        return binScalar("users", "image_user", user);
    }

    /**
     * Returns null when the group has no users. Users come back in scan order, unsorted.
     */
    @Override
    public List<User> groupUsers(long group, boolean full) {
        List<Long> startSet = DMUtils.toList(Long.class, binScalar("groups", "users", group));
        if (DMUtils.isEmpty(startSet)) return null;
        List<User> res = new ArrayList<>();
        scanAllKeys("users", startSet, (bkey, bmap) ->
                res.add(initUser(DMUtils.toLong(bkey), full, bmap)));
        return res;
    }

    /**
     * Lists every group. A group's rights on the node come from the node row column named by
     * KEYS.GROUP_BUILD, and 0 when that column is absent.
     */
    @Override
    public List<Group> nodeGroups(long node) {
        List<Group> res = new ArrayList<>();
        scan("groups", "str_name", (bkey, bval) ->
                res.add(Group.of(DMUtils.toLong(bkey), DMUtils.toStr(bval))));
        Map<String, byte[]> nVals = getAll("node", node);
        res.forEach(gr -> gr.rights = nVals.containsKey(KEYS.GROUP_BUILD(gr.id)) ?
                DMUtils.toLong(nVals.get(KEYS.GROUP_BUILD(gr.id))) : 0L);
        return StreamDM.streamDM(res).sorted(g -> g.name).toList();
    }

    /**
     * Inverts each user's groups column into a map from group id to members. Users without groups
     * appear in no list, and every list is sorted by full name.
     */
    @Override
    public Map<Long, List<User>> usersInGroups() {
        Map<Long, List<User>> mp = new HashMap<>();
        rows("users", row -> {
            List<Long> groups = DMUtils.toList(Long.class, row.bytes(2));
            StreamDM.streamDM(groups)
                    .forEach(gr -> {
                        mp.computeIfAbsent(gr, k -> new ArrayList<>());
                        mp.get(gr).add(User.of(row.lkey(), row.sval0(), row.sval(1)));
                    });
        }, "str_login", "full_name", "groups");
        mp.forEach((k, v) -> v.sort(Comparator.comparing(u -> u.name)));
        return mp;
    }

    /**
     * The fileattrs row is keyed by file name, with one column per right code: "r0", "r1", "r2".
     * User.hasFileRight evaluates the stored value for this user.
     */
    @Override
    public Boolean checkFileRight(String file, int right, long user) {
        return User.of(user).hasFileRight(sscalar("fileattrs",
                "r" + right, file), con);
    }

    /**
     * Each table profile lives in its own column of the session user's row, for example attr 15
     * gives column "a15".
     */
    @Override
    public void setTableProfile(int attr, String conf) {
        put("users", con.user(), "a" + attr, conf);
    }

    @Override
    public String login(long user) {
        return sscalar("users", "str_login", user);
    }

    /**
     * Reads the same bin_password column as pwdHash.
     */
    @Override
    public byte[] md5(long user) {
        return binScalar("users", "bin_password", user);
    }

    /**
     * Returns full_name, or the login when the full name is empty. Returns an empty string when
     * the row is absent.
     */
    @Override
    public String userTitle(long user) {
        return scalar("users", user, row -> {
            String res = row.sval(1);
            return DMUtils.isEmpty(res) ? row.sval0() : res;
        }, "", "str_login", "full_name");
    }

    /**
     * Returns {auth mode as text, address}, or null when the row is absent.
     */
    @Override
    public String[] userAuthParams(long user) {
        return scalar("users", user, row ->
                new String[]{DMUtils.assertNull(row.ival(0)), row.sval(1)}, null, "auth_mode", "auth_address");
    }

    @Override
    public String userMail(long user) {
        return sscalar("users", "mail", user);
    }

    /**
     * A value that is not JSON, including a legacy plain string, gives the default navigator built
     * from b_list, the same one setImportConfig uses.
     */
    @Override
    public String navigator() {
        String json = sscalar("users", "xml_import_config", con.user());
        if (!JsonWorker.isJson(json)) {
            boolean bNav = boolScalar("users", "b_list", con.user());
            return "{\"tree\":1,\"nav\":"+ (bNav ? 3 : 0)  +"}";
        }
        JsonNode jn = JsonWorker.jsonNode(json);
        if (jn != null) {
            return jn.get("navigator").asText("");
        }
        return "";
    }

    /**
     * A stored legacy non-JSON value is kept as the importConfig field when the new object is
     * built, so the import configuration survives the change to JSON.
     */
    @Override
    public void setNavigator(String json) {
        String jsonAll = sscalar("users", "xml_import_config", con.user());
        JsonNode jn;
        if (!JsonWorker.isJson(jsonAll)) {
            jn = JsonWorker.object("importConfig", DMUtils.assertNull(jsonAll), "navigator", json);
        } else {
            jn = JsonWorker.jsonNode(jsonAll);
            if (jn != null) {
                ((ObjectNode) jn).put("navigator", json);
            } else {
                jn = JsonWorker.object("importConfig", "", "navigator", json);
            }
        }
        put("users", con.user(), "xml_import_config", jn.toString());
    }

    /**
     * A new user gets an id from con.nextSeq, which is checked against existing users keys. The
     * first put runs only for new users and writes the login and both timestamps. An existing
     * user's login is left alone; renameUser changes it. Any failed put returns -1.
     */
    @Override
    public long setUser(User user, List<Group> groups, byte[] bdv) {
        boolean isNew = user.id == -1L;
        long id = isNew ? con.nextSeq(lid -> existsKey("users", lid)) : user.id;
        if (isNew && !(put("users", PutCmd.of(id)
                .add("str_login", user.login)
                .add("when_created", DMUtils.time(LocalDateTime.now()))
                .add("when_changed", DMUtils.time(LocalDateTime.now()))))) return -1;
        if (!(put("users", PutCmd.of(id)
                .add("b_disabled", user.locked)
                .add("is_messages", user.sendMails)
                .add("description", user.notes)
                .add("full_name", user.name)
                .add("folder", user.unit)
                .add("chief", user.chief)))) return -1;
        // Group membership is synced on both sides through setUserGroups.
        setUserGroups(id, groups);
        // Locking an existing user also calls con.lockSessions. A new user has no sessions to
        // lock.
        if (!isNew && user.locked) {
            con.lockSessions(id);
        }
        // The password is written only when bdv is non-empty, so an empty value keeps the current
        // password.
        if (!DMUtils.isEmpty(bdv)) {
            put("users", id, "bin_password", bdv);
        }
        return id;
    }

    /**
     * An expiry of 0 or less, a birthday of -1 and an empty photo are each written as null. After
     * the row is written, setChildAttrs is called for the user.
     */
    @Override
    public boolean setPersonal(User user) {
        if (user == null || user.id == -1)
            return false;
        User.Personal data = user.personal;
        if (!(put("users", PutCmd.of(user.id)
                .add("secondary_name", data.lastName)
                .add("given_name", data.firstName)
                .add("when_expires", data.expires <= 0 ? null : data.expires)
                .add("when_changed", DMUtils.time(LocalDateTime.now()))
                .add("mail", data.mail)
                .add("personal_phone", data.phone)
                .add("work_phone", data.workPhone)
                .add("job_title", data.post)
                .add("sex", data.source)
                .add("birth_day", data.birthday == -1 ? null : data.birthday)
                .add("administrator_note", data.notes)
                .add("patronymic_name", data.middleName)
                .add("image_user", DMUtils.isEmpty(data.photo) ? null : data.photo)))) return false;
        user.setChildAttrs(user.id, con);
        return true;
    }


    /**
     * Scans the whole str_login column and compares logins case-insensitively. The scan does not
     * stop early, so if several rows match, the last key scanned wins. No match gives -1.
     */
    @Override
    public long userIdByLogin(String login) {
        AtomicLong ares = new AtomicLong(-1);
        scan("users", "str_login", (bid, bval) -> {
            if (login.equalsIgnoreCase(DMUtils.toStr(bval)))
                ares.set(DMUtils.toLong(bid));
        });
        return ares.get();
    }


    /**
     * Columns are read by index in the order listed after the default: name, notes, start node,
     * mode. A missing mode reads as 0.
     */
    @Override
    public Role role(long role) {
        return scalar("roles", role, row -> {
            Role ui = Role.of(role, row.sval0());
            ui.notes = row.sval(1);
            ui.startNode = row.lval(2);
            ui.intParam = row.ival(3, 0);
            return ui;
        }, null, "str_name", "txt_description", "id_startnode", "role_mode");
    }

    @Override
    public boolean setPwd(long user, byte[] bdv) {
        return put("users", user, "bin_password", bdv);
    }

    /**
     * Three steps keep both sides consistent. Users dropped from the role lose it from their roles
     * column. The role's users column is overwritten, or set to null when empty. Each new user
     * gets the role added once.
     */
    @Override
    public boolean setRoleUsers(long role, List<User> users) {
        if (role == -1) return false;
        List<Long> oldUsers = DMUtils.toList(Long.class, binScalar("roles", "users", role));
        StreamDM.streamDM(oldUsers)
                .withAll(u -> StreamDM.streamDM(users).noneMatch(ug -> ug.id == u),
                        u -> {
                            List<Long> lRoles = DMUtils.toList(Long.class, binScalar("users", "roles", u));
                            if (lRoles == null || !lRoles.contains(role))
                                return;
                            // role is a long, so remove boxes it and calls List.remove(Object).
                            // This removes the value, not an index.
                            lRoles.remove(role);
                            put("users", u, "roles", lRoles);
                        });
        put("roles", role, "users",
                DMUtils.isEmpty(users) ? null : StreamDM.streamDM(users).mapList(u -> u.id));
        StreamDM.streamDM(users).forEach(ug -> {
            List<Long> lRoles = DMUtils.toList(Long.class, binScalar("users", "roles", ug.id));
            if (lRoles == null) lRoles = new ArrayList<>();
            if (lRoles.contains(role)) return;
            lRoles.add(role);
            put("users", ug.id, "roles", lRoles);
        });
        return true;
    }

    /**
     * A first scan collects every node's SP value into mpParents. The second pass needs the
     * complete map, because parentPath walks up through it to build each node's parent path.
     */
    @Override
    public void indexSearch(Consumer<Integer> step) {
        Map<Long, Long> mpParents = new HashMap<>();
        scan("node", "SP", (bk, bp)-> mpParents.put(DMUtils.toLong(bk), DMUtils.toLong(bp)));
        List<Map.Entry<Long, Map<String, Object>>> nodes = new ArrayList<>();
        scanAll("node", (key, mpCard) -> {
            long idn = DMUtils.toLong(key);
            Map<String, Object> mpL = new HashMap<>();
            // Each node's field map starts with its parent. Attribute type 4 values are decoded as
            // longs. Simple types go through AttrType.fromDB. Type 7 tables are flattened by
            // checkTableLucene. Any other key goes to checkLinksGroups.
            mpL.put("SP", mpParents.get(idn));
            mpCard.forEach((skey, bvalue) -> {
                int atp = KEYS.ATTRTYPE_BY_KEY(skey);
                if (atp == 4) mpL.put(skey, DMUtils.toLong(bvalue));
                else if (Attr.of(-1, atp).isSimple())
                        mpL.put(skey, AttrType.of(atp).fromDB(bvalue));
                else if (atp == 7)
                    checkTableLucene(skey, bvalue, mpL);
                else
                    checkLinksGroups(skey, bvalue, mpL);

            });
            nodes.add(DMUtils.entry(idn, mpL));
            // reindex in batches of 1000 nodes
            if (nodes.size() >= 1000) {
                con.solrAttr().reindexNodes(nodes, nd-> Node.of(nd).parentPath(mpParents));
                nodes.clear();
            }
        });
        // Sends the last batch, which holds fewer than 1000 nodes.
        if (!DMUtils.isEmpty(nodes)) {
            con.solrAttr().reindexNodes(nodes, nd-> Node.of(nd).parentPath(mpParents));
        }
    }

    /**
     * Mail, Kafka and auth settings are each kept in the val column of their own options row: 1, 2
     * and 5.
     */
    @Override
    public String mailParams() {
        return sscalar("options", "val", 1);
    }

    @Override
    public boolean setMailParams(String xml) {
        return put("options", 1, "val", xml);
    }

    @Override
    public ArrayNode kafkaParams() {
        // The stored text is parsed into a JSON array node.
        return JsonWorker.arrayNode(sscalar("options", "val", 2));
    }

    @Override
    public boolean setKafkaParams(String json) {
        return put("options", 2, "val", json);
    }

    @Override
    public String authParams() {
        return sscalar("options", "val", 5);
    }

    @Override
    public boolean setAuthParams(String json) {
        return put("options", 5, "val", json);
    }

    /**
     * rowsFind stops as soon as the callback returns false, so the first case-insensitive match
     * wins. No match gives -1.
     */
    @Override
    public long groupIdByName(String name) {
        AtomicLong ares = new AtomicLong(-1);
        rowsFind("groups", row -> {
            if (name.equalsIgnoreCase(row.sval0())) {
                ares.set(row.lkey());
                return false;
            } else return true;
        }, "str_name");
        return ares.get();
    }

    /**
     * str_name is written only for new groups, so renaming has to go through renameGroup and its
     * duplicate check. A failed put returns -1 before membership is touched.
     */
    @Override
    public long setGroup(Group group, List<User> users) {
        if (group == null)
            return -1;
        boolean isNew = group.id == -1L;
        long id = isNew ? con.nextSeq(lid -> existsKey("groups", lid)) : group.id;
        PutCmd cmd = PutCmd.of(id)
                .add("n_right", group.rights)
                .add("description", group.notes);
        if (isNew)
            cmd.add("str_name", group.name);
        if (!put("groups", cmd)) {
            return -1;
        }
        // Membership sync works as in setRoleUsers. Removed users lose this group id from their
        // groups column, the group's users column is replaced, and new members get the id added
        // once.
        List<Long> oldUsers = DMUtils.toList(Long.class, binScalar("groups", "users", id));
        StreamDM.streamDM(oldUsers)
                .withAll(rid -> StreamDM.streamDM(users).noneMatch(ug -> ug.id == rid),
                        rid -> {
                            List<Long> lGroups = DMUtils.toList(Long.class, binScalar("users", "groups", rid));
                            if (lGroups == null || !lGroups.contains(id))
                                return;
                            lGroups.remove(id);
                            put("users", rid, "groups", lGroups);
                        });
        put("groups", id, "users",
                DMUtils.isEmpty(users) ? null : StreamDM.streamDM(users).mapList(u -> u.id));
        StreamDM.streamDM(users).forEach(ug -> {
            List<Long> lGroups = DMUtils.toList(Long.class, binScalar("users", "groups", ug.id));
            if (lGroups == null) lGroups = new ArrayList<>();
            if (lGroups.contains(id)) return;
            lGroups.add(id);
            put("users", ug.id, "groups", lGroups);
        });
        return id;
    }

    /**
     * Works like setRoleUsers, seen from the user's side: roles this user leaves drop the user
     * from their users column, the user's roles column is replaced, and each new role gets the
     * user added once.
     */
    @Override
    public boolean setUserRoles(long user, List<Role> roles) {
        if (user == -1) return false;
        List<Long> oldRoles = DMUtils.toList(Long.class, binScalar("users", "roles", user));
        StreamDM.streamDM(oldRoles)
                .withAll(rid -> StreamDM.streamDM(roles).noneMatch(rn -> rn.id == rid),
                        rid -> {
                            List<Long> lUsers = DMUtils.toList(Long.class, binScalar("roles", "users", rid));
                            if (lUsers == null || !lUsers.contains(user))
                                return;
                            lUsers.remove(user);
                            put("roles", rid, "users", lUsers);
                        });
        put("users", user, "roles",
                DMUtils.isEmpty(roles) ? null : StreamDM.streamDM(roles).mapList(ri -> ri.id));
        StreamDM.streamDM(roles).forEach(rid -> {
            List<Long> lUsers = DMUtils.toList(Long.class, binScalar("roles", "users", rid.id));
            if (lUsers == null) lUsers = new ArrayList<>();
            if (lUsers.contains(user)) return;
            lUsers.add(user);
            put("roles", rid.id, "users", lUsers);
        });
        return true;
    }

    /**
     * Renames only when the new login is not taken by another user, using the same
     * case-insensitive lookup as userIdByLogin.
     */
    @Override
    public boolean renameUser(User user) {
        return renameCore(user.id, user.login, this::userIdByLogin, "users",
                () -> PutCmd.of(user.id).add("str_login", user.login));
    }

    @Override
    public boolean renameGroup(Group group) {
        return renameCore(group.id, group.name, this::groupIdByName, "groups",
                () -> PutCmd.of(group.id).add("str_name", group.name));
    }

    @Override
    public boolean isAD(long user) {
        return boolScalar("users", "active_directory", user);
    }

    /**
     * Before the row is deleted, the user is removed from every listed group's and role's users
     * column. The placeholder User.of(-1L, "") is used only to call setChildAttrs for this id.
     * Sessions are locked only when the delete succeeded.
     */
    @Override
    public boolean delUser(long user) {
        List<Long> oldGroups = DMUtils.toList(Long.class, binScalar("users", "groups", user));
        StreamDM.streamDM(oldGroups).forEach(rid -> {
            List<Long> lUsers = DMUtils.toList(Long.class, binScalar("groups", "users", rid));
            if (lUsers == null || !lUsers.contains(user))
                return;
            lUsers.remove(user);
            put("groups", rid, "users", lUsers);
        });
        List<Long> oldRoles = DMUtils.toList(Long.class, binScalar("users", "roles", user));
        StreamDM.streamDM(oldRoles).forEach(rid -> {
            List<Long> lUsers = DMUtils.toList(Long.class, binScalar("roles", "users", rid));
            if (lUsers == null || !lUsers.contains(user))
                return;
            lUsers.remove(user);
            put("roles", rid, "users", lUsers);
        });
        boolean res = del("users", user);
        if (res) {
            User.of(-1L, "").setChildAttrs(user, con);
            con.lockSessions(user);
        }
        return res;
    }

    /**
     * Removes the group from each member's groups column and from the right_run and right_build
     * lists of every bpmn row, then deletes the group row.
     */
    @Override
    public boolean delGroup(long group) {
        List<Long> oldUsers = DMUtils.toList(Long.class, binScalar("groups", "users", group));
        StreamDM.streamDM(oldUsers).forEach(rid -> {
            List<Long> lGroups = DMUtils.toList(Long.class, binScalar("users", "groups", rid));
            if (lGroups == null || !lGroups.contains(group))
                return;
            lGroups.remove(group);
            put("users", rid, "groups", lGroups);
        });
        rows("bpmn", row -> {
            int id = row.ikey();
            List<Long> lGroups = DMUtils.toList(Long.class, row.bytes(0));
            if (lGroups != null && lGroups.contains(group)) {
                lGroups.remove(group);
                put("bpmn", id, "right_run", lGroups);
            }
            lGroups = DMUtils.toList(Long.class, row.bytes(1));
            if (lGroups != null && lGroups.contains(group)) {
                lGroups.remove(group);
                put("bpmn", id, "right_build", lGroups);
            }

        }, "right_run", "right_build");
        return del("groups", group);
    }

    /**
     * For one type, the role is taken out of that type's roles list and its six per-role columns
     * are cleared. For role 7 these include "r7web_xml" and "r7ctrls". Always returns true.
     */
    @Override
    public boolean delRole(long role, int type) {
        if (type != -1) {
            List<Long> lRoles = DMUtils.toList(Long.class, binScalar("types", "roles", type));
            if (lRoles != null && lRoles.contains(role)) {
                lRoles.remove(role);
                put("types", type, "roles", lRoles);
            }
            put("types", PutCmd.of(type)
                    .add("r" + role + "web_xml", null)
                    .add("r" + role + "form_xml", null)
                    .add("r" + role + "toolbar_xml", null));
            put("types", type, "r" + role + "ctrls", null);
            put("types", type, "r" + role + "ctrlsCondsVis", null);
            put("types", type, "r" + role + "ctrlsCondsEn", null);
        } else {
            List<Integer> lTypes = new ArrayList<>();
            rows("types", row -> {
                List<Long> lRoles = DMUtils.toList(Long.class, row.bytes(0));
                if (lRoles != null && lRoles.contains(role)) {
                    lTypes.add(row.ikey());
                }
            }, "roles");
            lTypes.forEach(idt -> delRole(role, idt));
            List<Long> oldUsers = DMUtils.toList(Long.class, binScalar("roles", "users", role));
            StreamDM.streamDM(oldUsers).forEach(u -> {
                List<Long> lRoles = DMUtils.toList(Long.class, binScalar("users", "roles", u));
                if (lRoles == null || !lRoles.contains(role))
                    return;
                lRoles.remove(role);
                put("users", u, "roles", lRoles);
            });
            del("roles", role);
        }
        return true;
    }

    @Override
    public boolean setAdminMax(int val) {
        return put("options", 3, "int_val1", val);
    }

    /**
     * An intParam of 0 or less and a start node of -1 are stored as null. Unlike setGroup, the
     * name is written on every update.
     */
    @Override
    public long setRole(Role role) {
        boolean isNew = role.id == -1L;
        long id = isNew ? con.nextSeq(lid -> existsKey("roles", lid)) : role.id;
        if (id == -1) return -1;
        if (!put("roles", PutCmd.of(id)
                .add("str_name", role.name)
                .add("role_mode", role.intParam <= 0 ? null : role.intParam)
                .add("txt_description", role.notes)
                .add("id_startnode", role.startNode == -1 ? null : role.startNode))) return -1;
        return id;
    }

    /**
     * The role is added to the type's roles list at most once. The per-role layout columns are
     * then copied from roleFrom's columns, or from the base columns when roleFrom is -1. Example:
     * roleFrom 3 and role 7 copy r3web_xml into r7web_xml.
     */
    @Override
    public boolean addRoleType(long role, int type, long roleFrom) {
        List<Long> lRoles = DMUtils.toList(Long.class, binScalar("types", "roles", type));
        if (lRoles == null) lRoles = new ArrayList<>();
        if (!lRoles.contains(role))
            lRoles.add(role);
        put("types", type, "roles", lRoles);
        String prefix = roleFrom == -1 ? "" : ("r" + roleFrom);
        // The list starts with three nulls, so set(i) works. If the source row or columns are
        // missing, the copy writes nulls.
        List<byte[]> lst = new ArrayList<>();
        StreamDM.intRange(0, 3, i -> lst.add(null));
        rowScalar("types", type, row -> {
            lst.set(0, row.bytes(0));
            lst.set(1, row.bytes(1));
            lst.set(2, row.bytes(2));
        },
                prefix + "web_xml", prefix + "form_xml", prefix + "toolbar_xml");
        put("types", PutCmd.of(type)
                .add("r" + role + "web_xml", lst.get(0))
                .add("r" + role + "form_xml", lst.get(1))
                .add("r" + role + "toolbar_xml", lst.get(2)));
        // The ctrls, ctrlsCondsVis and ctrlsCondsEn columns are copied from the same source prefix
        // as the layout columns.
        byte[] bctrls = binScalar("types", roleFrom == -1 ? "ctrls" : "r" + roleFrom + "ctrls", type);
        put("types", type, "r" + role + "ctrls", bctrls);
        String fieldVis = roleFrom == -1 ? "ctrlsCondsVis" : "r" + roleFrom + "ctrlsCondsVis";
        put("types", type, "r" + role + "ctrlsCondsVis", binScalar("types", fieldVis, type));
        fieldVis = roleFrom == -1 ? "ctrlsCondsEn" : "r" + roleFrom + "ctrlsCondsEn";
        put("types", type, "r" + role + "ctrlsCondsEn", binScalar("types", fieldVis, type));
        return true;
    }


    @Override
    public List<String> storageFiles() {
        // The keys of fileattrs rows are file names, decoded here as strings.
        return StreamDM.streamDM(allKeys("fileattrs")).mapList(DMUtils::toStr);
    }

    @Override
    public String designParam() {
        return sscalar("users", "conf_design", con.user());
    }

    @Override
    public boolean setDesignParam(String val) {
        // An empty value is written as null instead of an empty string.
        return put("users", con.user(), "conf_design", DMUtils.isEmpty(val) ? null : val);
    }

    @Override
    public boolean locked(long user) {
        return boolScalar("users", "b_disabled", user);
    }

    /**
     * User 1 can never be locked this way, and an unknown user gives false. Unlocking writes null
     * instead of false.
     */
    @Override
    public boolean lockUser(long user, boolean locked) {
        if (user == 1 || !existsKey("users", user))
            return false;
        return put("users", user, "b_disabled", locked ? Boolean.TRUE : null);
    }

    /**
     * Returns the r0, r1 and r2 values of the file in that order.
     */
    @Override
    public List<String> fileUsers(String file) {
        return StreamDM.listDM(sscalar("fileattrs", "r0", file),
                sscalar("fileattrs", "r1", file),
                sscalar("fileattrs", "r2", file));
    }

    /**
     * Expects at least three params, written in order to r0, r1 and r2. Fewer make the array
     * access throw. Always returns true.
     */
    @Override
    public boolean setFileUsers(String file, String... params) {
        put("fileattrs", file, "r0", params[0]);
        put("fileattrs", file, "r1", params[1]);
        put("fileattrs", file, "r2", params[2]);
        return true;
    }

    /**
     * r2 holds user ids separated by ";". For example "4;9" looks up users 4 and 9. Only non-empty
     * mail addresses are returned.
     */
    @Override
    public List<String> fileSubscribes(String file) {
        List<String> res = new ArrayList<>();
        String slist = sscalar("fileattrs", "r2", file);
        if (DMUtils.isNotEmpty(slist)) {
            // the list holds user titles (SubscribeFile, FileRightsDlg), as User.hasFileRight reads it
            List<String> titles = StreamDM.streamDM(slist.split(";")).map(s -> DMUtils.lower(s.trim())).toList();
            rows("users", row -> {
                String sVal = row.sval0();
                String title = DMUtils.isEmpty(row.sval(2)) ? row.sval(1) : row.sval(2);
                if (DMUtils.isNotEmpty(sVal) && titles.contains(DMUtils.lower(title.trim())) && !res.contains(sVal))
                    res.add(sVal);
            }, "mail", "str_login", "full_name");
        }
        return res;
    }

    @Override
    public boolean setDetailedLog(boolean detailed) {
        return put("options", 8, "int_val1", detailed ? 1 : 0);
    }

    @Override
    public boolean noGroups(long user) {
        byte[] groups = binScalar("users", "groups", user);
        return DMUtils.isEmpty(DMUtils.toList(Long.class, groups));
    }

    /**
     * Every column of the node row whose name starts with 'G' is set to null in one put. The same
     * fields are cleared in the Solr index, so the table and the index stay in step.
     */
    @Override
    public void delNodeRights(long node) {
        Map<String, byte[]> rcard = getAll("node", node);
        List<FieldSolr> fields = new ArrayList<>();
        StreamDM.streamDM(rcard.keySet())
                .withAll(skey -> DMUtils.isNotEmpty(skey) && skey.charAt(0) == 'G',
                        skey -> fields.add(FieldSolr.of(skey, null)));
        if (DMUtils.isNotEmpty(fields)) {
            PutCmd cmd = PutCmd.of(node);
            fields.forEach(k -> cmd.add(k.code, null));
            put("node", cmd);
            con.solrAttr().setAttrs(fields, node);
        }
    }

    /**
     * Admins always get false. For others, the n_right values of all their groups are OR-ed, and
     * the result is true when bit 0x400 (1024) is set. Example: 0x401 | 0x002 = 0x403, so the bit
     * is set.
     */
    @Override
    public boolean notShowTree(long user, long role) {
        boolean treeUser = false;
        if (!con.isAdmin()) {
            byte[] groups = binScalar("users", "groups", user);
            List<Long> ugs = DMUtils.toList(Long.class, groups);
            AtomicLong nrights = new AtomicLong(0);
            scanKeys("groups", ugs, row ->
                    row.lval(0, right -> nrights.set(nrights.get() | right)), "n_right");
            treeUser = (nrights.get() & 0x400L) == 1024L;
        }
        // A group whose name matches the role's name overrides that result, but only when such a
        // group exists and its n_right is present.
        if (treeUser && role != -1) {
            long group = groupIdByName(sscalar("roles", "str_name", role));
            if (group != -1) {
                long nrights = lscalar("groups", "n_right", group);
                if (nrights != -1)
                    treeUser = (nrights & 0x400L) == 1024L;
            }
        }
        return treeUser;
    }

    @Override
    public void setEnterTime(long user) {
        put("users", user, "last_authorize", DMUtils.timeNow());
    }

    /**
     * Leaves out the given user. Includes users whose folder is empty or equals unit. Sorted by
     * full name.
     */
    @Override
    public List<User> unitUsers(long user, String unit) {
        List<User> res = new ArrayList<>();
        rows("users", row -> {
            long lu = row.lkey();
            String sfolder = row.sval(2);
            if (lu != user && (DMUtils.isEmpty(sfolder) || sfolder.equals(unit))) {
                res.add(User.of(lu, row.sval0(), row.sval(1)));
            }
        }, "str_login", "full_name", "folder");
        return StreamDM.streamDM(res).sorted(u -> u.name).toList();
    }

    @Override
    public List<String> units() {
        // Collects the folder of every user, drops duplicates and empty values, and sorts the
        // rest.
        return StreamDM.streamDM(list("users", ISqlRow::sval0, "folder"))
                .distinct()
                .filter(DMUtils::isNotEmpty)
                .sortedList();
    }

    /**
     * A missing full name falls back to the login, and the result is sorted by that name.
     */
    @Override
    public List<User> usersShort() {
        List<User> res = new ArrayList<>();
        rows("users", row -> {
            User ui = User.of(row.lkey(), row.sval0());
            String fn = row.sval(1);
            ui.name = DMUtils.isEmpty(fn) ? ui.login : fn;
            ui.chief = row.sval(2);
            res.add(ui);
        }, "str_login", "full_name", "chief");
        res.sort(Comparator.comparing(o -> o.name));
        return res;
    }

    @Override
    public long dbSize() {
        return sizeDB();
    }

    /**
     * True only when the user's groups list contains group 1.
     */
    @Override
    public boolean isAdminUser(long user) {
        byte[] groups = binScalar("users", "groups", user);
        List<Long> lgroups = DMUtils.toList(Long.class, groups);
        return lgroups != null && lgroups.contains(1L);
    }

    /**
     * Overwrites the personal columns with the directory values and sets active_directory to true,
     * which isAD reads.
     */
    @Override
    public void setUserADInfo(long user, User.AD uiad) {
        put("users", PutCmd.of(user)
                .add("secondary_name", uiad.lastName)
                .add("given_name", uiad.firstName)
                .add("mail", uiad.mail)
                .add("personal_phone", uiad.homePhone)
                .add("work_phone", uiad.phone)
                .add("job_title", uiad.post)
                .add("patronymic_name", uiad.middleName)
                .add("active_directory", true));
    }

    /**
     * Same three-step sync as setRoleUsers, between the user's groups column and each group's
     * users column.
     */
    @Override
    public void setUserGroups(long user, List<Group> groups) {
        List<Long> oldGroups = DMUtils.toList(Long.class, binScalar("users", "groups", user));
        StreamDM.streamDM(oldGroups)
                .withAll(rid -> StreamDM.streamDM(groups).noneMatch(gr -> gr.id == rid),
                        rid -> {
                            List<Long> lUsers = DMUtils.toList(Long.class, binScalar("groups", "users", rid));
                            if (lUsers == null || !lUsers.contains(user))
                                return;
                            lUsers.remove(user);
                            put("groups", rid, "users", lUsers);
                        });
        put("users", user, "groups",
                DMUtils.isEmpty(groups) ? null : StreamDM.streamDM(groups).mapList(gr -> gr.id));
        StreamDM.streamDM(groups).forEach(gr -> {
            List<Long> lUsers = DMUtils.toList(Long.class, binScalar("groups", "users", gr.id));
            if (lUsers == null) lUsers = new ArrayList<>();
            if (lUsers.contains(user)) return;
            lUsers.add(user);
            put("groups", gr.id, "users", lUsers);
        });
    }

    /**
     * The stored when_created bytes are converted to a date and formatted as text.
     */
    @Override
    public String userCreated(long user) {
        return DMUtils.strDate(DMUtils.toLocalDate(binScalar("users", "when_created", user)));
    }


    @Override
    public String roleName(long role) {
        return role == -1L ? "" : sscalar("roles", "str_name", role);
    }


    /**
     * The candidate ids come from the group's users, else the role's users, else every users key.
     * An empty start set returns null, not an empty list.
     */
    @Override
    public List<User> usersPageAll(User.Query query) {
        List<Long> startSet;
        if (query.group != -1) {
            startSet = DMUtils.toList(Long.class, binScalar("groups", "users", query.group));
        } else if (query.role != -1) {
            startSet = DMUtils.toList(Long.class, binScalar("roles", "users", query.role));
        } else startSet = StreamDM.streamDM(allKeys("users")).mapList(DMUtils::toLong);
        if (DMUtils.isEmpty(startSet))
            return null;
        // Sort code 0 is login, 2 mail, 3 notes, 4 unit, and any other code full name. sortDesc
        // negates the result, reversing the order.
        Comparator<User> cmpr = (ug1, ug2) -> {
            int res;
            if (query.sort == 0)
                res = DMUtils.assertNull(ug1.login).compareTo(ug2.login);
            else if (query.sort == 2) {
                String s1 = ug1.personal == null ? "" : DMUtils.assertNull(ug1.personal.mail);
                String s2 = ug2.personal == null ? "" : DMUtils.assertNull(ug2.personal.mail);
                res = s1.compareTo(s2);
            } else if (query.sort == 3)
                res = DMUtils.assertNull(ug1.notes).compareTo(ug2.notes);
            else if (query.sort == 4)
                res = DMUtils.assertNull(ug1.unit).compareTo(ug2.unit);
            else res = DMUtils.assertNull(ug1.name).compareTo(ug2.name);
            return query.sortDesc ? -res : res;
        };
        List<User> users = new ArrayList<>();
        // Only the columns listed are loaded. personal.source is filled from the sex column and
        // defaults to 0.
        scanKeys("users", startSet, row -> {
            String login = row.sval0();
            if (DMUtils.isNotEmpty(login)) {
                User user = User.of(row.lkey(), login, row.sval(1));
                user.notes = row.sval(2);
                user.unit = row.sval(3);
                user.locked = row.bool(4);
                user.adUser = row.bool(5);
                User.Personal pd = new User.Personal();
                pd.mail = row.sval(6);
                pd.source = row.ival(7, 0);
                user.personal = pd;
                users.add(user);
            }
        }, "str_login", "full_name", "description", "folder", "b_disabled", "active_directory", "mail", "sex");
        users.sort(cmpr);
        // drop keys whose rows have no login
        if (startSet.size() != users.size()) {
            // This deletes rows in the users table, even when the ids came from a group or role
            // list.
            StreamDM.streamDM(startSet)
                    .withAll(idu -> StreamDM.streamDM(users).noneMatch(ug -> ug.id == idu),
                            idu -> del("users", idu));
        }
        List<User> resUsers = users;
        // Source 0 keeps non-directory users and source 1 keeps directory users, both only when
        // personal.source is at least -1. Source 2 or more keeps users whose stored value equals
        // -source, so source 3 matches -3.
        if (query.source == 0 || query.source == 1) {
            resUsers = StreamDM.streamDM(users)
                    .filterList(ui -> (ui.personal == null || ui.personal.source >= -1) &&
                            ((query.source == 1) == ui.adUser));
        } else if (query.source > 1)
            resUsers = StreamDM.streamDM(users)
                    .filterList(ui -> ui.personal != null && ui.personal.source == -query.source);
        return resUsers;
    }

    @Override
    public void setLogCounter(long id) {
        // Stores the id as a long in the dlong column of options row 2.
        putLong("options", 2, "dlong", id);
    }

    /**
     * Each group the user belongs to has a node column "G" plus its id. Their values are OR-ed
     * together. Example: groups 2 and 5 holding 1 and 4 give 5. No groups or no node row gives 0.
     */
    @Override
    public long nodeRights(long node, long user) {
        byte[] groups = binScalar("users", "groups", user);
        List<Long> ugs = DMUtils.toList(Long.class, groups);
        if (DMUtils.isEmpty(ugs)) return 0;
        String[] fields = StreamDM.streamDM(ugs).map(l -> "G" + l).toArray(String[]::new);
        return scalar("node", node, row -> {
            AtomicLong result = new AtomicLong(0);
            StreamDM.intRange(0, fields.length, i ->
                    row.lval(i, rt -> result.set(result.get() | rt)));
            return result.get();
        }, 0L, fields);
    }

    @Override
    public long groupNodeRights(long node, long group) {
        // Group 1 always gets 0x7FFFFFFF without reading the node. A missing column (-1) gives 0.
        if (group == 1) return 0x7FFFFFFF;
        long rights = lscalar("node", "G" + group, node);
        return rights == -1L ? 0 : rights;
    }

    /**
     * Writes one column, named by KEYS.GROUP_BUILD, on every listed node in a single batch. Rights
     * of 0 write null instead of a zero value.
     */
    @Override
    public void setNodeGroupRightsArray(List<String> children, long group, long rights) {
        List<Long> nodes = StreamDM.streamDM(children).mapList(DMUtils::parseLong);
        putBatch("node", KEYS.GROUP_BUILD(group), nodes,
                rights == 0 ? null : DMUtils.toBytes(rights));
    }


    /**
     * Matches a login case-insensitively together with the stored sex value -source-2 of the users
     * a provider made (as AdminSql), so source 0 matches a stored -2. Stops at the first match and
     * returns -1 when there is none.
     */
    @Override
    public long checkUser(String login, int source) {
        AtomicLong al = new AtomicLong(-1);
        rowsFind("users", row -> {
            if (login.equalsIgnoreCase(row.sval0()) && row.ival(1) == -source - 2) {
                al.set(row.lkey());
                return false;
            } else return true;
        }, "str_login", "sex");
        return al.get();
    }

    /**
     * The non-admin result is the OR of all group rights, except for bit 0x400. Example: groups
     * with 0x401 and 0x001 give 0x401, then the bit is removed, giving 0x001. A listed group with
     * no row counts as 0 and also removes the bit. User -1 or an admin gets Long.MAX_VALUE.
     */
    @Override
    public long userRights(long user, boolean isAdmin) {
        if (user != -1 && !isAdmin) {
            byte[] groups = binScalar("users", "groups", user);
            List<Long> ugs = DMUtils.toList(Long.class, groups);
            AtomicLong iuserRights = new AtomicLong(0);
            Map<Long, Long> mpRights = new HashMap<>();
            scanKeys("groups", ugs, row -> {
                long lk = row.lkey();
                long ln = row.lval(0, 0L);
                mpRights.put(lk, ln);
                iuserRights.set(iuserRights.get() | ln);
            }, "n_right");
            // the 0x400 right is kept only when every group of the user grants it
            if ((iuserRights.get() & 0x400) == 1024) {
                if (StreamDM.streamDM(ugs).anyMatch(lg -> (mpRights.getOrDefault(lg, 0L) & 0x400) != 1024)) {
                    iuserRights.set(iuserRights.get() & ~0x400L);
                }
            }
            return iuserRights.get();
        } else return Long.MAX_VALUE;
    }

    /**
     * Returns null for admins, which is different from an empty set. For others it returns the
     * session user's group ids as strings.
     */
    @Override
    public Set<String> userGroups() {
        if (con.isAdmin()) return null;
        byte[] bgroups = binScalar("users", "groups", con.user());
        List<Long> lgroups = DMUtils.toList(Long.class, bgroups);
        return StreamDM.streamDM(lgroups).mapSet(Object::toString);
    }

    /**
     * Collects the stored data of every chart with type -4 and passes it to MorphQuery for
     * parsing.
     */
    @Override
    public List<Set<String>> imorphAttrs() {
        List<byte[]> chartData = new ArrayList<>();
        StreamDM.streamDM(con.iconf().charts()).forEach(ch -> {
            if (ch.type == -4) {
                chartData.add(con.iconf().chartData(ch.id));
            }
        });
        return MorphQuery.morphAttrsParse(chartData);
    }

    /**
     * Loads only the requested column of the user row and lets fun build the result. Returns null
     * when the row is absent.
     */
    @Override
    public Object userAttrDB(long user, String field, Function<ISqlRow, Object> fun) {
        return scalar("users", user, fun, null, field);
    }

    /**
     * A missing name gets a fixed default label. Notes and intParam are set only when their
     * columns are present, so missing ones keep the defaults from Role.of.
     */
    private Role parseRole(ISqlRow row) {
        Role ri = Role.of(row.lkey(), row.sval(0, "Без роли"));
        row.sval(1, val -> ri.notes = val);
        ri.startNode = row.lval(2);
        row.ival(3, val -> ri.intParam = val);
        return ri;
    }

    /**
     * A missing key passes null bytes to DMUtils.toStr.
     */
    private String userSField(String key, Map<String, byte[]> mpRow) {
        return DMUtils.toStr(mpRow.getOrDefault(key, null));
    }


    private boolean userBField(String key, Map<String, byte[]> mpRow) {
        return DMUtils.toBool(mpRow.getOrDefault(key, null));
    }

    /**
     * The consumer runs only when the column exists, so the target keeps its default value
     * otherwise.
     */
    public void userDField(String key, Map<String, byte[]> mpRow, Consumer<Long> postVal) {
        byte[] bval = mpRow.getOrDefault(key, null);
        if (bval != null) postVal.accept(DMUtils.toLong(bval));
    }

    private User initUserMain(long id, Map<String, byte[]> mpRow) {
        User user = User.of(id,
                userSField("str_login", mpRow),
                userSField("full_name", mpRow));
        user.notes = userSField("description", mpRow);
        user.unit = userSField("folder", mpRow);
        return user;
    }

    /**
     * An empty row map returns null. Base fields are always filled, and the Personal block only
     * when full is set.
     */
    private User initUser(long id, boolean full, Map<String, byte[]> mpRow) {
        if (DMUtils.isEmpty(mpRow))
            return null;
        User user = initUserMain(id, mpRow);
        user.sendMails = userBField("is_messages", mpRow);
        user.locked = userBField("b_disabled", mpRow);
        user.chief = userSField("chief", mpRow);
        user.adUser = userBField("active_directory", mpRow);
        if (full) {
            User.Personal pd = new User.Personal();
            pd.source = -1;
            pd.lastName = userSField("secondary_name", mpRow);
            pd.firstName = userSField("given_name", mpRow);
            userDField("when_created", mpRow, ld -> pd.created = ld);
            userDField("when_changed", mpRow, ld -> pd.changed = ld);
            userDField("when_expires", mpRow, ld -> pd.expires = ld);
            pd.mail = userSField("mail", mpRow);
            pd.phone = userSField("personal_phone", mpRow);
            pd.workPhone = userSField("work_phone", mpRow);
            pd.post = userSField("job_title", mpRow);
            // A negative sex/source value is stored as 0 here, unlike usersPageAll, which keeps
            // negative values for its source filter.
            pd.source = DMUtils.toInt(mpRow.getOrDefault("sex", null));
            if (pd.source < 0) pd.source = 0;
            pd.birthday = DMUtils.toLong(mpRow.getOrDefault("birth_day", null));
            pd.notes = userSField("administrator_note", mpRow);
            pd.middleName = userSField("patronymic_name", mpRow);
            userDField("last_authorize", mpRow, ld -> pd.lastEnter = ld);
            user.personal = pd;
        }
        return user;
    }

    /**
     * Fails when the name is empty. Succeeds when no row has the name, or when the row with it is
     * this same record; otherwise returns false without writing. The PutCmd is built only after
     * the check passes.
     */
    private boolean renameCore(long id, String name,
                               Function<String, Long> checkName,
                               String tbl, Supplier<PutCmd> cmd) {
        if (DMUtils.isEmpty(name)) return false;
        long old = checkName.apply(name);
        return ((old == -1) || (old == id)) && put(tbl, cmd.get());
    }

    /**
     * Keys starting with RS, RU or RM are indexed under "R" plus the rest of the key, keeping the
     * first element of each link entry. "RS12" becomes "R12". G keys with a positive value are
     * indexed as "1". Any other key is skipped.
     */
    private static void checkLinksGroups(String skey, byte[] bvalue, Map<String, Object> dct) {
        if (skey.startsWith("RS") || skey.startsWith("RU") || skey.startsWith("RM")) {
            List<List<String>> linkData = DMUtils.toDList(String.class, bvalue);
            if (linkData != null) {
                dct.put("R" + skey.substring(2), StreamDM.streamDM(linkData).mapList(lg -> lg.get(0)));
            }
        } else if (skey.startsWith("G")) {
            if (DMUtils.toInt(bvalue) > 0) dct.put(skey, "1");
        }
    }

    /**
     * The cell is unzipped into a table of strings, and AdminSql.luceneTable builds one text per
     * column. Each text is stored under a key made from the column index and skey without its
     * first character.
     */
    private static void checkTableLucene(String skey, byte[] bvalue, Map<String, Object> dct) {
        List<List<String>> sl = DMUtils.toDList(String.class, IOWorker.unzip(bvalue));
        List<String> sall = AdminSql.luceneTable(sl);
        StreamDM.intRange(0, sall.size(),
                idCol -> dct.put(KEYS.TBL_SOLR_BUILD(skey.substring(1), idCol),
                        sall.get(idCol)));
    }
}
