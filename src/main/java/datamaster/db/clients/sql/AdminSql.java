/*
 * Administrative data access over the JDBC helpers inherited from JdbcClient, covering dictionary
 * values, per-user settings, saved queries, report templates, users, groups, roles, options, file
 * access lists and search-index rebuilding. Each method formats SQL with %d/%s placeholders, runs
 * it, and maps result rows into data objects through small lambdas or the private row parsers near
 * the end. Many writes replace a whole row set by pairing a delete command with inserts through
 * delInsert; upserts check exists first and then insert or update. The ConnectItemSql kept from
 * the constructor supplies the current user, id sequences, type configuration, caches, session
 * locking and the search index. importConfig, setImportConfig, navigator and setNavigator share
 * one JSON column in user_config, and each writer keeps the other's key.
 */
package datamaster.db.clients.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.db.clients.IAdmin;
import datamaster.db.clients.KEYS;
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
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.sql.IDelCmd;
import datamaster.utils.sql.IInsertCmd;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.sql.IUpdateCmd;
import datamaster.utils.sql.JdbcClient;
import datamaster.utils.structs.ProtoOption;
import datamaster.utils.structs.ProtoReport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static datamaster.bpmnprocessor.JsonWorker.arrayNode;
import static datamaster.bpmnprocessor.JsonWorker.isJson;
import static datamaster.bpmnprocessor.JsonWorker.jsonNode;
import static datamaster.bpmnprocessor.JsonWorker.object;
import static datamaster.utils.AttrTypes.isTable;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.entry;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.toDList;
import static datamaster.utils.DMUtils.toLong;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

public class AdminSql extends JdbcClient implements IAdmin {
    /**
     * Per-connection context: con.user() scopes the user_config, query and profile methods,
     * iconf() and nextSeq allocate ids, and cache() and solrAttr() serve indexing.
     */
    private final ConnectItemSql con;

    /**
     * The JDBC connection goes to JdbcClient for all SQL helpers, while the whole item is kept for
     * user, sequence and index access.
     */
    public AdminSql(ConnectItemSql ci) {
        super(ci.connection);
        con = ci;
    }

    /**
     * Lists attributes whose id_attrtype is 3 as dictionaries, skipping negative attribute ids,
     * sorted by name.
     */
    @Override
    public List<Dict> dicts() {
        return list("SELECT id_attr, str_name FROM attrs WHERE id_attr >= 0 AND id_attrtype = %d ORDER BY str_name",
                row -> Dict.of(row.ival(0), row.sval(1)), 3);
    }

    /**
     * Returns the labels of one dictionary column ordered by n_order, then by name; addDictVal
     * passes this list to Dict.calcLabel.
     */
    @Override
    public List<String> dictStrs(Dict dct) {
        return list("SELECT str_name FROM dictionaries WHERE id_attr = %d AND id_col = %d ORDER BY n_order, str_name",
                ISqlRow::sval0, dct.attr, dct.col);
    }

    /**
     * Reads name and n_order for one column; n_order serves as the value id that dictVal,
     * delDictVal, setDictVal and setDictOrder address.
     */
    @Override
    public List<DictVal> dictVals(Dict dct) {
        return list("SELECT str_name, n_order FROM dictionaries WHERE id_attr = %d AND id_col = %d ORDER BY n_order",
                row -> DictVal.of(row.sval0(), row.ival(1)), dct.attr, dct.col);
    }

    @Override
    public boolean importDict(Dict dct, List<String> vals, int nmode) {
        // Dict.checkImport turns the raw values into the list to store for import mode nmode; a
        // null result adds no inserts, yet the delete of the column's rows is still handed to
        // delInsert.
        List<String> data = dct.checkImport(nmode, vals, con);
        List<IInsertCmd> ins = new ArrayList<>();
        // Values are stored with n_order equal to their list position, so an import renumbers the
        // column from 0: ["a","b"] becomes a with 0 and b with 1.
        if (data != null)
            intRange(0, data.size(), i -> ins.add(insert("dictionaries")
                    .cols("id_attr", "n_order", "id_col", "str_name")
                    .vals(dct.attr, i, dct.col, data.get(i))));
        return delInsert(delCmd("dictionaries", "id_attr = %d AND id_col = %d", dct.attr, dct.col), ins);
    }

    @Override
    public int addDictVal(Dict dct, String label) {
        // The new value id is the current highest n_order plus one; with orders 0 to 4 the new
        // value gets 5.
        int id = iscalar0("SELECT MAX(n_order) FROM dictionaries WHERE id_attr = %d AND id_col = %d", dct.attr, dct.col) + 1;
        // The stored label is the one Dict.calcLabel derives from the requested label and the
        // column's existing labels.
        insert("dictionaries").cols("id_attr", "n_order", "id_col", "str_name")
                .vals(dct.attr, id, dct.col, Dict.calcLabel(label, dictStrs(dct))).run();
        return id;
    }

    @Override
    public String dictVal(Dict dct, int id) {
        return sscalar("dictionaries", "str_name", "id_attr  = %d AND id_col = %d AND n_order = %d", dct.attr, dct.col, id);
    }

    @Override
    public boolean delDictVal(Dict dct, int id) {
        return del("dictionaries", "id_attr  = %d AND id_col = %d AND n_order = %d", dct.attr, dct.col, id);
    }

    /**
     * Rewrites the column so that each id in ids gets n_order equal to its position in that list.
     */
    @Override
    public boolean setDictOrder(Dict dct, List<Integer> ids) {
        List<DictVal> data = dictVals(dct);
        List<IInsertCmd> ins = new ArrayList<>();
        // With no current values nothing is inserted, though the delete still goes to delInsert.
        if (isNotEmpty(data)) {
            // Each position is matched to the current value with that id and reinserted under the
            // new order; with values a(0), b(1), c(2) and ids [2,0], c gets 0, a gets 1, and b,
            // absent from ids, is not reinserted after the delete.
            intRange(0, ids.size(),
                    i -> streamDM(data)
                            .withFirst(li -> li.id == ids.get(i),
                                    sdi -> ins.add(insert("dictionaries")
                                            .cols("id_attr", "n_order", "id_col", "str_name")
                                            .vals(dct.attr, i, dct.col, sdi.name)))
            );
        }
        return delInsert(delCmd("dictionaries", "id_attr  = %d AND id_col = %d", dct.attr, dct.col), ins);
    }

    @Override
    public boolean setDictVal(Dict dct, int id, String label) {
        // Renames one value, addressed by attribute, column and n_order.
        return update("dictionaries", "id_attr  = %d AND id_col = %d AND n_order = %d", dct.attr, dct.col, id).set("str_name", label);
    }

    /**
     * Reads the current user's xml_import_config, which holds either a plain value or a JSON
     * object with importConfig and navigator keys.
     */
    @Override
    public String importConfig() {
        String json = sscalar("user_config", "xml_import_config", "id_user = %d", con.user());
        // A value that isJson rejects is returned unchanged.
        if (!isJson(json))
            return json;
        JsonNode jn = jsonNode(json);
        if (jn != null)
            return jn.get("importConfig").asText("");
        return "";
    }

    @Override
    public void setImportConfig(String xml) {
        // The column is read first so the navigator part survives when only importConfig changes.
        String jsonAll = sscalar("SELECT xml_import_config FROM user_config WHERE id_user = %d", con.user());
        JsonNode jn;
        // For a non-JSON value a new object is built whose navigator defaults to tree 1 and nav 3
        // when b_list is true, else nav 0: b_list true gives {"tree":1,"nav":3}.
        if (!isJson(jsonAll))
            jn = object("importConfig", xml,
                    "navigator", "{\"tree\":1,\"nav\":" + (bscalar("SELECT b_list FROM user_config WHERE id_user = %d", con.user()) ? 3 : 0) + "}");
        else {
            // For a parsed object only the importConfig key is replaced; the cast requires the
            // stored JSON to be an object.
            jn = jsonNode(jsonAll);
            if (jn != null)
                ((ObjectNode) jn).put("importConfig", xml);
            else
                jn = object("importConfig", xml,
                        "navigator", "{\"tree\":1,\"nav\":" + (bscalar("SELECT b_list FROM user_config WHERE id_user = %d", con.user()) ? 3 : 0) + "}");
        }
        update("user_config", "id_user = %d", con.user()).set("xml_import_config", jn.toString());
    }

    /**
     * xml_mon of the current user's config row is read and written as an opaque string by this
     * pair of methods.
     */
    @Override
    public String confUserCache() {
        return sscalar("user_config", "xml_mon", "id_user = %d", con.user());
    }

    @Override
    public void setConfUserCache(String xml) {
        update("user_config", "id_user = %d", con.user()).set("xml_mon", xml);
    }

    /**
     * Distinct labels across every column of the attribute, alphabetically.
     */
    @Override
    public List<String> dictValsSort(int id) {
        return list("SELECT DISTINCT str_name FROM dictionaries WHERE id_attr = %d ORDER BY str_name", ISqlRow::sval0, id);
    }

    @Override
    public List<Report> reportsSorted(int type) {
        // Reports of one item type ordered by n_order, then label, with the format flag from
        // is_pdf.
        return list("SELECT id_report, str_label, is_pdf FROM reports WHERE id_itemtype = %d ORDER BY n_order, str_label",
                row -> {
                    Report rp = Report.of(row.ival(0), row.sval(1));
                    rp.isPdf = row.ival(2, 0);
                    return rp;
                }, type);
    }

    @Override
    public boolean delQuery(int id) {
        return del("queries", "id_query = %d", id);
    }

    @Override
    public boolean setQueryName(int id, String name) {
        return update("queries", "id_query = %d", id).set("str_name", name);
    }

    /**
     * Deletes the whole report row, so both stored template columns go with it.
     */
    @Override
    public boolean delTemplate(int id) {
        return del("reports", "id_report = %d", id);
    }

    @Override
    public boolean checkQuery(String name, int mode) {
        // True when the current user already has a query of this mode with this name; a result of
        // -1 is read as no match, and sqlText doubles quotes inside the name literal.
        return iscalar("SELECT id_query FROM queries WHERE id_user = %d AND query_type = %d AND str_name = '%s'", con.user(), mode, sqlText(name)) != -1;
    }

    @Override
    public List<ProtoReport> queries(int type) {
        // Only the current user's queries of the given type are listed, by name.
        return list("SELECT id_query, str_name FROM queries WHERE id_user = %d AND query_type = %d ORDER BY str_name",
                row -> Report.proto(row.ival(0), row.sval(1)), con.user(), type);
    }

    @Override
    public String reportName(int id) {
        return sscalar("SELECT str_label FROM reports WHERE id_report = %d", id);
    }

    @Override
    public List<Report> reports(int type) {
        // Same selection as reportsSorted, but n_order is also passed into each Report.
        return list("SELECT id_report, n_order, str_label, is_pdf FROM reports WHERE id_itemtype = %d ORDER BY n_order, str_label",
                row -> {
                    Report rp = Report.of(row.ival(0), row.sval(2), row.ival(1, 0));
                    rp.isPdf = row.ival(3, 0);
                    return rp;
                }, type);
    }

    @Override
    public byte[] reportData(int id, boolean isNew) {
        // isNew picks the file_shablon_docx column, otherwise file_shablon; the bytes are read
        // through unzipScalar.
        String field = isNew ? "file_shablon_docx" : "file_shablon";
        return unzipScalar("SELECT " + field + " FROM reports WHERE id_report = %d", id);
    }

    @Override
    public int reportFormat(int id) {
        return iscalar0("SELECT is_pdf FROM reports WHERE id_report = %d", id);
    }

    @Override
    public String queryData(int id) {
        return sscalar("SELECT text_query FROM queries WHERE id_query = %d", id);
    }

    @Override
    public boolean addQuery(String name, String xml, int mode, String query) {
        // Saving under an existing name of the same user and mode reuses that id, so the old text
        // is overwritten rather than duplicated.
        int id = iscalar("SELECT id_query FROM queries WHERE id_user = %d AND query_type = %d AND str_name = '%s' ORDER BY str_name",
                con.user(), mode, sqlText(name));
        // Otherwise a fresh id comes from the configured sequence; -1 from the sequence makes the
        // method return false without touching the table.
        if (id == -1)
            id = con.iconf().seqInt();
        // When con.user() is -1, no insert is built and only the delete for this id is passed to
        // delInsert.
        return id != -1 && delInsert(delCmd("queries", "id_query = %d", id), con.user() == -1 ? null :
                insert("queries").
                        cols("id_query", "id_user", "str_name", "query_type", "text_query").
                        vals(id, con.user(), name, mode, xml)
        );
    }

    /**
     * Creates or updates a report entry, then stores template bytes when given.
     */
    @Override
    public void setTemplate(int type, int order, Report report, boolean isNew) {
        int id = report.id;
        // Report id -1 means a new report: it gets a sequence id and an insert, and a sequence
        // failure ends the method without writing.
        if (id == -1) {
            id = con.iconf().seqInt();
            if (id == -1)
                return;
            insert("reports").cols("id_report", "id_itemtype", "n_order", "str_label", "is_pdf")
                    .vals(id, type, order, report.name, report.isPdf).run();
        } else
            update("reports", "id_report = %d", id).col("n_order", order).col("is_pdf", report.isPdf).set("str_label", report.name);
        // Empty template bytes leave the stored template as it is, so metadata can change without
        // resending the file; isNew chooses the docx column.
        if (!isEmpty(report.templateBytes)) {
            update("reports", "id_report = %d", id).set(isNew ? "file_shablon_docx" : "file_shablon", report.templateBytes);
        }
    }

    @Override
    public List<Role> userRoles(long user) {
        // Roles linked to the user through user_role, ordered by id and name.
        String sql = "SELECT r.id_role, r.str_name, r.txt_description, r.id_startnode, r.role_mode " +
                "FROM roles r INNER JOIN user_role ur ON ur.id_role = r.id_role " +
                "WHERE ur.id_user = %d ORDER BY r.id_role, r.str_name";
        List<Role> arr = list(sql, this::parseRole, user);
        // A user_role row with id_role -1 adds Role.empty() at the front of the list.
        if (exists("id_role", "user_role", "id_user = %d AND id_role = -1", user))
            arr.add(0, Role.empty());
        return arr;
    }

    @Override
    public List<User> roleUsers(long role) {
        String sql = "SELECT u.id_user, u.str_login, u.full_name FROM users u " +
                "INNER JOIN user_role ur ON ur.id_user = u.id_user WHERE ur.id_role = %d ORDER BY u.str_login";
        return list(sql, row -> User.of(row.lval(0), row.skey(1), row.sval(2)), role);
    }

    /**
     * Reads bin_password, the same column md5 reads.
     */
    @Override
    public byte[] pwdHash(long user) {
        return binscalar("SELECT bin_password FROM users WHERE id_user = %d", user);
    }

    @Override
    public Type catalogMode(int type) {
        // Maps label_name and catalog_type into a Type, with Type.empty() as the result when the
        // type has no row.
        return scalar("SELECT label_name, catalog_type FROM catalog_types WHERE id_type = %d",
                row -> Type.of(row.ival(1, 0), row.sval0()), Type.empty(), type);
    }

    @Override
    public String catalogLabel(int type) {
        return sscalar("SELECT label_name FROM catalog_types WHERE id_type = %d", type);
    }

    @Override
    public List<Type> catalogRules(int type) {
        // Rules come back in n_order, which setCatalogRules fills from list positions, with is_alf
        // as the boolean flag.
        String sql = "SELECT folder_type, is_alf, folder_name FROM catalog_rules WHERE id_type = %d ORDER BY n_order";
        return list(sql, row -> Type.catalogRule(row.ival(0), row.sval(2), row.bool(1)), type);
    }

    @Override
    public Map<Integer, Integer> catalogModes() {
        // Only types with a positive catalog_type are mapped, type id to mode.
        return map("SELECT id_type, catalog_type FROM catalog_types WHERE catalog_type > 0", row -> row.ival(0), row -> row.ival(1));
    }

    @Override
    public boolean setCatalogMode(int type, int mode, String label) {
        // Replaces the single catalog_types row of the type.
        return delInsert(delCmd("catalog_types", "id_type = %d", type),
                insert("catalog_types").cols("id_type", "catalog_type", "label_name")
                        .vals(type, mode, label)
        );
    }

    @Override
    public boolean setCatalogRules(int type, List<Type> rules) {
        // Rules are stored with n_order equal to their index, so catalogRules returns them in the
        // saved order; null rules leave only the delete.
        List<IInsertCmd> ins = new ArrayList<>();
        if (rules != null)
            intRange(0, rules.size(), i -> ins.add(
                    insert("catalog_rules").cols("id_type", "n_order", "folder_type", "is_alf", "folder_name")
                            .vals(type, i, rules.get(i).id, rules.get(i).boolParam, rules.get(i).name)));
        return delInsert(delCmd("catalog_rules", "id_type = %d", type), ins);
    }

    @Override
    public long startNode(long user) {
        return lscalar("SELECT id_start_node FROM user_config WHERE id_user = %d", user);
    }

    @Override
    public int userSideMenuParam(long user) {
        return iscalar("SELECT b_navpanel FROM user_config WHERE id_user = %d", user);
    }

    @Override
    public long lastNode(long user) {
        return lscalar("SELECT id_node FROM user_config WHERE id_user = %d", user);
    }

    /**
     * Returns the auth mode as text and the auth address, or null when there is no row.
     */
    @Override
    public String[] userAuthParams(long user) {
        try {
            String sql = "SELECT auth_mode, auth_address FROM user_auth WHERE id_user = %d";
            // assertNull turns the int mode into the first string of the pair.
            return scalar(sql, db -> {
                String mode = assertNull(db.ival(0));
                return new String[]{mode, db.sval(1)};
            }, null, user);
        } catch (Exception ex) {
            // Any exception while reading gives null, the same result as a missing row.
            return null;
        }
    }

    @Override
    public User user(long user, boolean full) {
        // Id -1 returns null without a query.
        if (user == -1)
            return null;
        // The column order must match the indexes initUser reads: 0 to 8 always, 9 to 22 only when
        // full is set.
        String sql = "SELECT id_user, str_login, full_name, description, folder, is_messages, b_disabled, " +
                "chief, active_directory, secondary_name, given_name, when_created,  when_changed, when_expires, " +
                "mail, personal_phone, work_phone, job_title, sex, birth_day, administrator_note, patronymic_name, " +
                "last_authorize FROM users WHERE id_user = %d";
        return scalar(sql, db -> initUser(full, db), null, user);
    }

    @Override
    public String userParam(long user, int mode) {
        // Mode 0 gives the login, 1 the full name, and any other mode the folder.
        if (mode == 0)
            return login(user);
        if (mode == 1)
            return sscalar("SELECT full_name FROM users WHERE id_user = %d", user);
        return sscalar("SELECT folder FROM users WHERE id_user = %d", user);
    }

    @Override
    public ProtoOption options(int id) {
        // The seven option columns are mapped by collectOption; options() adds id as an eighth
        // column so the same mapper can be reused.
        return scalar("SELECT b_options, int_val1, int_val2, int_val3, str_val1, str_val2, menu_xml " +
                "FROM options WHERE id = %d", this::collectOption, null, id);
    }

    @Override
    public Map<Integer, ProtoOption> options() {
        Map<Integer, ProtoOption> mp = new HashMap<>();
        // Each options row is keyed by its id.
        rows("SELECT b_options, int_val1, int_val2, int_val3, str_val1, str_val2, menu_xml, id FROM options", row -> {
            int id = row.ival(7);
            mp.put(id, collectOption(row));
        });
        return mp;
    }

    @Override
    public void setOptions(int id, ProtoOption opt) {
        // bytesParam1 goes to b_options and bytesParam2 to menu_xml; the row for this id is
        // replaced as a whole and the delInsert result is not returned.
        IInsertCmd ins = insert("options")
                .cols("id", "b_options", "int_val1", "int_val2", "int_val3", "str_val1", "str_val2", "menu_xml")
                .vals(id, opt.bytesParam1, opt.intParam1, opt.intParam2, opt.intParam3, opt.strParam1, opt.strParam2, opt.bytesParam2);
        delInsert(delCmd("options", "id = " + id), ins);
    }

    @Override
    public boolean setStartNode(long user, long node) {
        // When the user has no config row yet, a row holding only the id and the start node is
        // inserted; otherwise the column is updated.
        if (!exists("id_user", "user_config", "id_user = %d", user))
            return insert("user_config").cols("id_user", "id_start_node").
                    vals(user, node).run();
        return update("user_config", "id_user = %d", user).set("id_start_node", node);
    }

    @Override
    public boolean setUserAuthParams(long user, int mode, String address) {
        // Same upsert pattern on user_auth, writing mode and address together.
        if (!exists("id_user", "user_auth", "id_user = %d", user))
            return insert("user_auth").cols("id_user", "auth_mode", "auth_address").
                    vals(user, mode, address).run();
        return update("user_auth", "id_user = %d", user).col("auth_mode", mode).set("auth_address", address);
    }

    @Override
    public String secondAuthCode(long user) {
        return sscalar("SELECT code FROM user_auth WHERE id_user = %d", user);
    }

    @Override
    public void setSecondAuthCode(long user, String code) {
        // Upsert of the second-factor code; a new row gets only id and code.
        if (!exists("id_user", "user_auth", "id_user = %d", user))
            insert("user_auth").cols("id_user", "code").vals(user, code).run();
        else
            update("user_auth", "id_user = %d", user).set("code", code);
    }

    @Override
    public void setUserSideMenu(int param) {
        // Stores the side menu flag for the current user, creating the config row if missing.
        if (!exists("id_user", "user_config", "id_user = %d", con.user()))
            insert("user_config").cols("id_user", "b_navpanel")
                    .vals(con.user(), param).run();
        else
            update("user_config", "id_user = %d", con.user()).set("b_navpanel", param);
    }

    @Override
    public int rolesCount() {
        // Counts every role row, including the negative ids that roles() leaves out.
        return iscalar0("SELECT count(id_role) FROM roles");
    }

    @Override
    public int adminMax() {
        // The limit lives in int_val1 of option 3; zero or negative values come back as -1.
        int res = iscalar("SELECT int_val1 FROM options WHERE id = 3");
        return res <= 0 ? -1 : res;
    }

    @Override
    public List<Role> roles() {
        return list("SELECT id_role, str_name, txt_description, id_startnode, role_mode FROM roles " +
                "WHERE id_role >= 0 ORDER BY str_name", this::parseRole);
    }

    /**
     * col is 1-based over int_val1, int_val2, int_val3, str_val1, str_val2: col 2 reads int_val2,
     * col 4 reads str_val1.
     */
    @Override
    public String option(int id, int col) {
        String[] cols = {"int_val1", "int_val2", "int_val3", "str_val1", "str_val2"};
        return scalar("SELECT %s FROM options WHERE id = %d", row -> {
            // Columns 1 to 3 are integers; an int value of -1 returns null, any other is converted
            // by assertNull.
            if (col <= 3) {
                int iVal = row.ival(0);
                return iVal == -1 ? null : assertNull(iVal);
            }
            // Columns 4 and 5 are read as strings with null as the fallback.
            return row.sval(0, (String) null);
        }, null, cols[col - 1], id);
    }

    @Override
    public boolean isDetailedLog() {
        // Detailed logging is on only when int_val1 of option 8 is exactly 1; setDetailedLog
        // writes 1 or 0 there.
        return iscalar("SELECT int_val1 FROM options WHERE id = 8") == 1;
    }

    @Override
    public List<Group> groups() {
        return initGroups("SELECT id_group, str_name, description, n_right FROM groups ORDER BY str_name");
    }

    @Override
    public List<Group> groups(long user) {
        // Groups the user belongs to, by name; the user id is concatenated into the SQL.
        String sql = "SELECT g.id_group, g.str_name, g.description, g.n_right FROM groups g, user_group ug " +
                "WHERE g.id_group = ug.id_group AND ug.id_user = " + user + " ORDER BY g.str_name";
        return initGroups(sql);
    }

    @Override
    public boolean hasGroup(long user, String name) {
        // Name comparison is case-insensitive: both the column and the argument are lowercased.
        return exists("SELECT g.str_name FROM groups g, user_group ug " +
                "WHERE g.id_group = ug.id_group AND ug.id_user = " + user + " and lower(g.str_name) = '" + sqlText(lower(name)) + "'");
    }


    @Override
    public List<User> users(boolean full) {
        // Same 23-column layout as user(), for all users ordered by full name, then login.
        String sql = "SELECT id_user, str_login, full_name, description, folder, is_messages, b_disabled, " +
                "chief, active_directory, secondary_name, given_name, when_created,  when_changed, when_expires, " +
                "mail, personal_phone, work_phone, job_title, sex, birth_day, administrator_note, patronymic_name, " +
                "last_authorize FROM users ORDER BY full_name, str_login";
        return list(sql, row -> initUser(full, row));
    }

    @Override
    public Group group(long group) {
        // Group name, rights and description for one id, with rights 0 when n_right is null; null
        // when the group is missing.
        return scalar("SELECT str_name, description, n_right FROM groups WHERE id_group = %d",
                row -> Group.of(group, row.skey(0), row.lval(2, 0L), row.sval(1)), null, group);
    }

    @Override
    public byte[] userPhoto(long user) {
        return binscalar("SELECT image_user FROM users WHERE id_user = %d", user);
    }

    @Override
    public List<User> groupUsers(long group, boolean full) {
        // Same column layout as users(), prefixed with u., so initUser reads the same indexes.
        String sql = "SELECT u.id_user, u.str_login, u.full_name, u.description, u.folder, u.is_messages, " +
                "u.b_disabled, u.chief, u.active_directory, u.secondary_name, u.given_name, " +
                " u.when_created, u.when_changed, u.when_expires, " +
                "u.mail, u.personal_phone, u.work_phone, u.job_title, u.sex, u.birth_day, u.administrator_note," +
                " u.patronymic_name, u.last_authorize FROM users u INNER JOIN user_group ug ON ug.id_user = u.id_user " +
                "WHERE ug.id_group = %d ORDER BY u.full_name, u.str_login";
        return list(sql, row -> initUser(full, row), group);
    }

    @Override
    public List<Group> nodeGroups(long node) {
        // The first part lists groups with explicit rights on the node; the second adds every
        // other group except group 1 with rights 0.
        String sql = "SELECT g.id_group, g.str_name, ng.n_rights FROM groups g, node_group ng " +
                "WHERE ng.id_group = g.id_group  AND ng.id_node = %d UNION " +
                "SELECT id_group, str_name, 0 FROM groups " +
                "WHERE id_group <> 1 AND id_group NOT IN(SELECT id_group FROM node_group WHERE id_node = %d)";
        // UNION gives no order, so the merged list is sorted by group name in Java.
        return streamDM(list(sql, row -> Group.of(row.lval(0), row.skey(1), row.ival(2, 0), ""), node, node))
                .sorted(o -> o.name).toList();
    }

    @Override
    public Map<Long, List<User>> usersInGroups() {
        // Builds one list per group id, with users in full-name order because rows arrive sorted;
        // a user in two groups appears in both lists.
        Map<Long, List<User>> mp = new HashMap<>();
        rows("SELECT u.id_user, u.str_login, u.full_name, ug.id_group FROM users u, user_group ug " +
                        "WHERE ug.id_user = u.id_user ORDER BY full_name",
                row -> {
                    long gr = row.lval(3);
                    mp.computeIfAbsent(gr, k -> new ArrayList<>());
                    mp.get(gr).add(User.of(row.lval(0), row.skey(1), row.sval(2)));
                });
        return mp;
    }

    @Override
    public Boolean checkFileRight(String file, int right, long user) {
        // The semicolon-style user list for this file and right is read here, and
        // User.hasFileRight makes the decision.
        String slist = sscalar("SELECT user_list FROM storage_userlist WHERE n_right = %d AND str_file = '%s'", right, sqlText(file));
        return User.of(user).hasFileRight(slist, con);
    }

    @Override
    public void setTableProfile(int attr, String conf) {
        // An empty profile deletes the current user's entry for the attribute; a non-empty one
        // replaces it.
        if (isEmpty(conf))
            del("user_stconf", "id_user = %d AND id_attr = %d", con.user(), attr);
        else
            delInsert(delCmd("user_stconf", "id_user = %d AND id_attr = %d", con.user(), attr),
                    insert("user_stconf").cols("id_user", "id_attr", "conf").vals(con.user(), attr, conf));
    }

    @Override
    public String login(long user) {
        return sscalar("SELECT str_login FROM users WHERE id_user = %d", user);
    }

    @Override
    public byte[] md5(long user) {
        return binscalar("SELECT bin_password FROM users WHERE id_user = %d", user);
    }

    @Override
    public String userTitle(long user) {
        // Returns the full name, falling back to the login when it is empty, and "" when the user
        // has no row.
        return scalar("SELECT str_login, full_name FROM users WHERE id_user = %d", row -> {
            String res = row.sval(1);
            return isEmpty(res) ? row.sval0() : res;
        }, "", user);
    }

    @Override
    public String userMail(long user) {
        return sscalar("SELECT mail FROM users WHERE id_user = %d", user);
    }

    @Override
    public String navigator() {
        // The navigator lives inside the JSON of xml_import_config.
        String json = sscalar("SELECT xml_import_config FROM user_config WHERE id_user = %d", con.user());
        // For a non-JSON value the default is derived from b_list exactly as setImportConfig
        // builds it.
        if (!isJson(json))
            return "{\"tree\":1,\"nav\":" + (bscalar("SELECT b_list FROM user_config WHERE id_user = %d", con.user()) ? 3 : 0) + "}";
        JsonNode jn = jsonNode(json);
        if (jn != null)
            return jn.get("navigator").asText("");
        return "";
    }

    @Override
    public void setNavigator(String json) {
        // The stored value is read first so the import configuration is kept alongside the new
        // navigator.
        String jsonAll = sscalar("SELECT xml_import_config FROM user_config WHERE id_user = %d", con.user());
        JsonNode jn;
        // A non-JSON value is kept as importConfig, so an older plain import config survives the
        // first navigator save.
        if (!isJson(jsonAll))
            jn = object("importConfig", assertNull(jsonAll),
                    "navigator", json);
        else {
            jn = jsonNode(jsonAll);
            // For a parsed object only the navigator key is replaced.
            if (jn != null)
                ((ObjectNode) jn).put("navigator", json);
            else
                jn = object("importConfig", "",
                        "navigator", json);
        }

        update("user_config", "id_user = %d", con.user()).set("xml_import_config", jn.toString());
    }

    @Override
    public long setUser(User user, List<Group> groups, byte[] bdv) {
        // User id -1 means a new user; its id comes from con.nextSeq, which uses isExistUser to
        // check candidates.
        boolean isNew = user.id == -1;
        long id = isNew ? con.nextSeq(this::isExistUser) : user.id;
        // New users get only id, login and creation/change timestamps here; the remaining fields
        // follow in the shared update.
        if (isNew && !insert("users").col("id_user", id).col("str_login", user.login).colNow("when_created").colNow("when_changed").run())
            return -1;
        // Both new and existing users go through this update; a failed insert or update returns
        // -1, and the login of an existing user is changed only by renameUser.
        if (!update("users", "id_user = %d", id).col("b_disabled", user.locked).col("is_messages", user.sendMails).
                col("description", user.notes).col("full_name", user.name).col("folder", user.unit).set("chief", user.chief))
            return -1;
        // Group membership is replaced with the given list on every save.
        setUserGroups(id, groups);
        // Locking an existing user also calls con.lockSessions for that id.
        if (!isNew && user.locked) {
            con.lockSessions(id);
        }
        // An empty hash keeps the stored password, so saving profile fields alone never clears it.
        if (!isEmpty(bdv))
            update("users", "id_user = %d", id).set("bin_password", bdv);
        return id;
    }

    @Override
    public boolean setPersonal(User user) {
        // Only stored users (id not -1) can get personal data.
        if (user == null || user.id == -1)
            return false;
        User.Personal pd = user.personal;
        // Expiry of 0 or less, birthday of -1 and an empty photo are written as NULL; when_changed
        // is set to the current time.
        if (!update("users", "id_user = " + user.id).col("secondary_name", pd.lastName).col("given_name", pd.firstName).
                col("when_expires", pd.expires <= 0 ? null : new Timestamp(pd.expires)).colNow("when_changed").
                col("mail", pd.mail).col("personal_phone", pd.phone).col("work_phone", pd.workPhone).
                col("job_title", pd.post).col("sex", pd.source).col("birth_day", pd.birthday == -1 ? null : new Timestamp(pd.birthday)).
                col("administrator_note", pd.notes).col("patronymic_name", pd.middleName).
                col("image_user", isEmpty(pd.photo) ? null : pd.photo).run())
            return false;
        // After the row is written, User.setChildAttrs runs for the user.
        user.setChildAttrs(user.id, con);
        return true;
    }

    @Override
    public long userIdByLogin(String login) {
        // Login lookup is case-insensitive on both sides.
        return lscalar("SELECT id_user FROM users WHERE LOWER(str_login) = '%s'", sqlText(lower(login)));
    }

    @Override
    public Role role(long role) {
        // Builds a Role from name, description, start node and mode, with mode 0 when null; null
        // when the role is missing.
        return scalar("SELECT str_name, txt_description, id_startnode, role_mode FROM roles WHERE id_role = %d", row -> {
                    Role ui = Role.of(role, row.sval0());
                    ui.notes = row.sval(1);
                    ui.startNode = row.ival(2);
                    ui.intParam = row.ival(3, 0);
                    return ui;
                },
                null, role);
    }

    /**
     * Overwrites the stored password hash without checks.
     */
    @Override
    public boolean setPwd(long user, byte[] bdv) {
        return update("users", "id_user = %d", user).set("bin_password", bdv);
    }


    @Override
    public boolean setRoleUsers(long role, List<User> users) {
        // Role -1 is rejected; otherwise the member list of the role is replaced with the given
        // users.
        if (role == -1)
            return false;
        List<IInsertCmd> lst = streamDM(users).mapList(ui -> insert("user_role").col("id_user", ui.id).col("id_role", role));
        return delInsert(delCmd("user_role", "id_role = %d", role), lst);
    }

    @Override
    public void indexSearch(Consumer<Integer> step) {
        // Every node's parent is loaded first so parent paths can be built for each batch; a null
        // parent is stored as -1.
        Map<Long, Long> mpParents = new HashMap<>();
        rows("SELECT id_node, id_parent FROM node", row -> mpParents.put(row.lval(0), row.lval(1, -1L)));
        List<Map.Entry<Long, Map<String, Object>>> nodes = new ArrayList<>();
        AtomicInteger stepIdx = new AtomicInteger(0);
        // Nodes are read in id order and sent to indexNodes in batches of 1000.
        rows("SELECT id_node, str_label, id_itemtype, date_last, date_create, n_mode, n_order, id_user" +
                        " FROM node ORDER BY id_node",
                row -> {
                    long idn = row.lval(0);
                    int type = row.ival(2);
                    // Nodes with a negative id or a negative item type are not indexed.
                    if (idn >= 0 && type >= 0) {
                        Map<String, Object> mpL = new HashMap<>();
                        // Field keys: SP parent, SL label, ST item type, SM n_mode, SD last change
                        // date, SC creation date, SN order, SU user; optional values are added
                        // only when present.
                        mpL.put("SP", mpParents.get(idn));
                        mpL.put("SL", row.sval(1));
                        mpL.put("ST", row.ival(2));
                        row.ival(5, iVal -> mpL.put("SM", iVal));
                        row.dWin(3, lTime -> mpL.put("SD", lTime));
                        row.dWin(4, lTime -> mpL.put("SC", lTime));
                        row.ival(6, iVal -> mpL.put("SN", iVal));
                        row.lval(7, lVal -> mpL.put("SU", lVal));
                        nodes.add(entry(idn, mpL));
                        // A full batch is indexed and cleared before more rows are gathered.
                        if (nodes.size() >= 1000) {
                            int sv = stepIdx.getAndIncrement();
                            // Progress is reported on every tenth batch as the number of nodes
                            // indexed before it: batch indexes 0, 10, 20 report 0, 10000, 20000.
                            if (step != null && sv % 10 == 0) {
                                step.accept(sv * 1000);
                            }
                            indexNodes(nodes, mpParents);
                            nodes.clear();
                        }
                    }
                });
        // The last partial batch is indexed after the scan.
        if (!isEmpty(nodes))
            indexNodes(nodes, mpParents);
    }

    @Override
    public String mailParams() {
        // asconf row 1 holds the mail settings, row 2 the Kafka settings as a JSON array, row 5
        // the auth settings.
        return sscalar("SELECT val FROM asconf WHERE id = 1");
    }

    @Override
    public boolean setMailParams(String xml) {
        IDelCmd dc = delCmd("asconf", "id = 1");
        // An empty value only deletes the row, so the getter then finds nothing.
        return isEmpty(xml) ? dc.run() : delInsert(dc, insert("asconf").col("id", 1).col("val", xml));
    }

    @Override
    public ArrayNode kafkaParams() {
        return arrayNode(sscalar("SELECT val FROM asconf WHERE id = 2"));
    }

    @Override
    public boolean setKafkaParams(String json) {
        IDelCmd dc = delCmd("asconf", "id = 2");
        return isEmpty(json) ? dc.run() : delInsert(dc, insert("asconf").col("id", 2).col("val", json));
    }

    @Override
    public String authParams() {
        return sscalar("SELECT val FROM asconf WHERE id = 5");
    }

    @Override
    public boolean setAuthParams(String json) {
        IDelCmd dc = delCmd("asconf", "id = 5");
        return isEmpty(json) ? dc.run() : delInsert(dc, insert("asconf").col("id", 5).col("val", json));
    }

    @Override
    public long groupIdByName(String name) {
        // Group name lookup is case-insensitive on both sides.
        return lscalar("SELECT id_group FROM groups WHERE LOWER(str_name) = '%s'", sqlText(lower(name)));
    }

    @Override
    public long setGroup(Group group, List<User> users) {
        // Null group gives -1; id -1 means a new group whose id comes from nextSeq with
        // isExistGroup.
        if (group == null)
            return -1;
        boolean isNew = group.id == -1;
        long id = isNew ? con.nextSeq(this::isExistGroup) : group.id;
        if (isNew) {
            if (!insert("groups").cols("id_group", "str_name", "n_right", "description").
                    vals(id, group.name, group.rights, group.notes).run())
                return -1;
        } else {
            // For an existing group only rights and description change; the name is changed by
            // renameGroup.
            if (!update("groups", "id_group = " + id).col("n_right", group.rights).set("description", group.notes))
                return -1;
        }
        IDelCmd dc = delCmd("user_group", "id_group = %d", id);
        // The delete runs right away, so an empty or null user list clears the membership.
        dc.run();
        if (isNotEmpty(users)) {
            // Duplicate user ids are dropped; delInsert repeats the same delete before inserting,
            // and its result is ignored.
            List<IInsertCmd> lst = streamDM(users).map(uil -> uil.id).distinct().mapList(idu -> insert("user_group").col("id_user", idu).col("id_group", id));
            delInsert(dc, lst);
        }
        return id;
    }

    @Override
    public boolean setUserRoles(long user, List<Role> roles) {
        // User -1 is rejected; an empty role list only removes the user's roles.
        if (user == -1)
            return false;
        IDelCmd dc = delCmd("user_role", "id_user = %d", user);
        if (isEmpty(roles))
            return dc.run();
        List<IInsertCmd> lst = streamDM(roles).mapList(ri -> insert("user_role").col("id_user", user).col("id_role", ri.id));
        return delInsert(dc, lst);
    }

    /**
     * Login change through renameCore, which blocks a login held by another user, compared
     * case-insensitively.
     */
    @Override
    public boolean renameUser(User user) {
        return renameCore(user.id, user.login, this::userIdByLogin, () -> update("users", "id_user = %d", user.id).col("str_login", user.login));
    }

    /**
     * Group rename with the same rule, checked through groupIdByName.
     */
    @Override
    public boolean renameGroup(Group group) {
        return renameCore(group.id, group.name, this::groupIdByName, () -> update("groups", "id_group = %d", group.id).col("str_name", group.name));
    }

    @Override
    public boolean isAD(long user) {
        return bscalar("SELECT active_directory FROM users WHERE id_user = %d", user);
    }


    @Override
    public boolean delUser(long user) {
        // Rows that refer to the user are removed first, the users row last.
        del("user_attrs", "id_user = %d", user);
        del("user_config", "id_user = %d", user);
        del("user_auth", "id_user = %d", user);
        del("user_group", "id_user = %d", user);
        del("user_role", "id_user = %d", user);
        del("user_stconf", "id_user = %d", user);
        del("queries", "id_user =%d", user);
        // The result reflects only the users delete; the dependent deletes are not checked.
        boolean res = del("users", "id_user = %d", user);
        // Only after the user row is gone are child attributes cleared through
        // User.of(-1L).setChildAttrs and the sessions locked.
        if (res) {
            User.of(-1L).setChildAttrs(user, con);
            con.lockSessions(user);
        }
        return res;
    }

    @Override
    public boolean delGroup(long group) {
        // Node rights, memberships and bpmn_rights of the group are removed before the group; only
        // the last delete decides the result.
        del("node_group", "id_group = %d", group);
        del("user_group", "id_group = %d", group);
        del("bpmn_rights", "id_group = %d", group);
        return del("groups", "id_group = %d", group);
    }

    @Override
    public boolean delRole(long role, int type) {
        // With a type, only that type's forms and controls for the role are removed and the role
        // itself stays; the result is that of the controls_condition delete.
        if (type != -1) {
            del("role_forms", "id_role = %d AND id_type = %d", role, type);
            del("controls_xml", "id_role = %d AND id_type = %d", role, type);
            return del("controls_condition", "id_role = %d AND id_type = %d", role, type);
        }
        // With type -1 everything of the role goes, including memberships, and the result is that
        // of the roles delete.
        del("role_forms", "id_role = %d", role);
        del("controls_xml", "id_role = %d", role);
        del("controls_condition", "id_role = %d", role);
        del("user_role", "id_role = %d", role);
        return del("roles", "id_role = %d", role);
    }


    @Override
    public boolean setAdminMax(int val) {
        // int_val1 of option 3 is updated, or the option row is created with only that value.
        if (exists("id", "options", "id = 3")) {
            return update("options", "id = 3").set("int_val1", val);
        }
        return insert("options").
                col("id", 3).
                col("int_val1", val).run();
    }

    @Override
    public long setRole(Role role) {
        boolean isNew = role.id == -1;
        // Role -1 is new and gets a sequence id; a -1 from the sequence returns -1.
        long id = isNew ? con.nextSeq(this::isExistRole) : role.id;
        if (id == -1)
            return -1;
        // A mode of 0 or less is stored as NULL.
        Object mode = role.intParam <= 0 ? null : role.intParam;
        if (isNew) {
            if (!insert("roles").cols("id_role", "str_name", "role_mode", "txt_description")
                    .vals(id, role.name, mode, role.notes).run())
                return -1;
        } else {
            if (!update("roles", "id_role = %d", id).col("str_name", role.name).col("txt_description", role.notes).set("role_mode", mode))
                return -1;
        }
        // The start node is written in a separate update for new and existing roles, with -1
        // stored as NULL.
        update("roles", "id_role = %d", id).col("id_startnode", role.startNode == -1 ? null : role.startNode).run();
        return id;
    }

    @Override
    public boolean addRoleType(long role, int type, long roleFrom) {
        // The role's existing forms and controls for this type are cleared first, so copying twice
        // does not duplicate rows.
        delRole(role, type);
        // roleFrom -1 copies the forms from the itemtypes row of the type; otherwise from
        // roleFrom's forms for that type.
        String suffix = roleFrom == -1 ? " itemtypes WHERE id = " + type : " role_forms WHERE id_role = " + roleFrom + " AND id_type = " + type;
        runSql("INSERT INTO role_forms(id_role, id_type, form_xml, web_xml, toolbar_xml) " +
                "SELECT %d, %d, form_xml, web_xml, toolbar_xml FROM " + suffix, role, type);
        // Controls of view -1 are copied from rows with id_role equal to roleFrom; for roleFrom -1
        // these are the rows stored under role -1.
        runSql("INSERT INTO controls_xml(id_type, id_view, id_role, str_name, id_attr, is_default, id_parentattr) " +
                "SELECT %d, -1, %d, str_name, id_attr, is_default, id_parentattr FROM controls_xml " +
                "WHERE id_type = %d AND id_view = -1 AND id_role = %d", type, role, type, roleFrom);
        // Only this last copy decides the result: addRoleType(5, 12, -1) copies the forms of item
        // type 12 and the role -1 controls of type 12 into role 5.
        return runSql("INSERT INTO controls_condition(id_type, id_view, id_role, str_name, id_fun, n_order, str_cond, str_value, op_cond) " +
                "SELECT %d, -1, %d, str_name, id_fun, n_order, str_cond, str_value, op_cond FROM controls_condition " +
                "WHERE id_type = %d AND id_view = -1 AND id_role = %d", type, role, type, roleFrom);
    }

    @Override
    public List<String> storageFiles() {
        // Names from both tables are concatenated, so a file in both storage and storage_version
        // appears twice.
        List<String> list = new ArrayList<>();
        rows("SELECT DISTINCT str_docfile FROM storage", row -> list.add(row.sval0()));
        rows("SELECT DISTINCT str_file FROM storage_version", row -> list.add(row.sval0()));
        return list;
    }

    @Override
    public String designParam() {
        return sscalar("SELECT conf_design FROM user_config WHERE id_user = %d", con.user());
    }

    @Override
    public boolean setDesignParam(String val) {
        // Upsert of the current user's design setting; an empty value is stored as NULL.
        if (exists("id_user", "user_config", "id_user = %d", con.user()))
            return update("user_config", "id_user = %d", con.user()).set("conf_design", isEmpty(val) ? null : val);
        return insert("user_config").col("id_user", con.user()).
                col("conf_design", isEmpty(val) ? null : val).run();
    }

    @Override
    public boolean locked(long user) {
        return bscalar("SELECT b_disabled FROM users WHERE id_user = %d", user);
    }

    @Override
    public boolean lockUser(long user, boolean locked) {
        // User 1 can never be locked or unlocked, and unknown users give false.
        if (user == 1 || !isExistUser(user))
            return false;
        // Unlocking writes NULL rather than false.
        return update("users", "id_user = " + user).col("b_disabled", locked ? true : null).run();
    }

    @Override
    public List<String> fileUsers(String file) {
        // The result always has three slots, indexed by n_right 0 to 2, each "" when no row
        // exists; rows with n_right above 2 are ignored.
        List<String> res = new ArrayList<>(List.of("", "", ""));
        rows("SELECT n_right, user_list FROM storage_userlist WHERE str_file = '%s'", row -> {
            int idx = row.ival(0);
            if (idx <= 2)
                res.set(idx, row.sval(1));
        }, sqlText(file));
        return res;
    }

    @Override
    public boolean setFileUsers(String file, String... params) {
        List<IInsertCmd> ins = new ArrayList<>();
        // params[0] to params[2] are read, so at least three values are required; an empty entry
        // stores no row and reads back as "".
        intRange(0, 3, idx -> setFileUsersItem(file, params[idx], idx, ins));
        return delInsert(delCmd("storage_userlist", "str_file = '%s'", sqlText(file)), ins);
    }

    /**
     * Adds an insert for one right only when its user list is not empty.
     */
    private void setFileUsersItem(String file, String item, int right, List<IInsertCmd> ins) {
        if (isNotEmpty(item)) {
            ins.add(insert("storage_userlist").cols("n_right", "str_file", "user_list").vals(right, file, item));
        }
    }

    @Override
    public List<String> fileSubscribes(String file) {
        List<String> res = new ArrayList<>();
        // Subscribers are the user list stored for right 2.
        String slist = sscalar("SELECT user_list FROM storage_userlist WHERE n_right = 2 AND str_file = '%s'", sqlText(file));
        if (isNotEmpty(slist)) {
            // the list holds user titles (SubscribeFile, FileRightsDlg), as User.hasFileRight reads it
            List<String> titles = streamDM(slist.split(";")).map(s -> lower(s.trim())).toList();
            // Every user is checked; a user's title is the full name, or the login when the name
            // is empty.
            rows("SELECT mail, str_login, full_name FROM users", row -> {
                String sVal = row.sval0();
                String title = isEmpty(row.sval(2)) ? row.sval(1) : row.sval(2);
                // Only non-empty mails are collected, each once: the list "Ann Lee; bob" matches a
                // user whose login is Bob and who has no full name.
                if (isNotEmpty(sVal) && titles.contains(lower(title.trim())) && !res.contains(sVal))
                    res.add(sVal);
            });
        }
        return res;
    }

    @Override
    public boolean setDetailedLog(boolean detailed) {
        if (exists("id", "options", "id = 8")) {
            return update("options", "id = 8").col("int_val1", detailed ? 1 : 0).run();
        }
        return insert("options").col("id", 8).col("int_val1", detailed ? 1 : 0).run();
    }

    @Override
    public boolean noGroups(long user) {
        return !exists("id_group", "user_group", "id_user = %d", user);
    }

    /**
     * Removes all group rights of a node from the database and from its indexed fields.
     */
    @Override
    public void delNodeRights(long node) {
        // Builds a G<group id> field with a null value for every group holding rights, the same
        // keys indexNodes writes.
        List<FieldSolr> fields = list("SELECT id_group FROM node_group WHERE id_node = %d",
                row -> FieldSolr.of("G" + row.ival(0), null), node);
        // The delete and the index update happen only when the node had group rows.
        if (isNotEmpty(fields)) {
            del("node_group", "id_node = %d", node);
            con.solrAttr().setAttrs(fields, node);
        }
    }

    @Override
    public void setEnterTime(long user) {
        update("users", "id_user = %d", user).colNow("last_authorize").run();
    }

    @Override
    public List<User> unitUsers(long user, String unit) {
        // Other users whose folder is empty, null or equal to the given unit, ordered by full
        // name.
        String sql = "SELECT id_user, str_login, full_name FROM users " +
                "WHERE id_user <> %d AND (folder IS NULL OR LENGTH(folder) = 0 OR folder='%s') ORDER BY full_name";
        return list(sql, row -> User.of(row.ival(0), row.sval(1), row.sval(2)), user, sqlText(unit));
    }

    @Override
    public List<String> units() {
        // Distinct folders with empty and null values dropped.
        return streamDM(list("SELECT DISTINCT folder FROM users ORDER BY folder", ISqlRow::sval0)).filterList(DMUtils::isNotEmpty);
    }

    @Override
    public List<User> usersShort() {
        // Id, login, full name and chief only, without the other user fields.
        return list("SELECT id_user, str_login, full_name, chief FROM users ORDER BY full_name, str_login", row -> {
            User user = User.of(row.ival(0), row.sval(1), row.sval(2));
            user.chief = row.sval(3);
            return user;
        });
    }

    @Override
    public long dbSize() {
        // PostgreSQL's pg_database_size for the database named by con.db(), in bytes.
        return lscalar("SELECT pg_database_size('" + "%s" + "')", con.db());
    }

    @Override
    public boolean isAdminUser(long user) {
        // Membership in group 1 makes a user an admin; the lookup returns the user id only when
        // such a row exists.
        return user != -1 && user == lscalar("SELECT id_user FROM user_group WHERE id_user = %d AND id_group = 1", user);
    }

    @Override
    public void setUserADInfo(long user, User.AD uiad) {
        // Overwrites the personal fields with directory values and marks the user as an active
        // directory account.
        update("users", "id_user = %d", user).col("secondary_name", uiad.lastName).col("given_name", uiad.firstName).
                col("mail", uiad.mail).col("personal_phone", uiad.homePhone).col("work_phone", uiad.phone).
                col("job_title", uiad.post).col("patronymic_name", uiad.middleName).set("active_directory", true);
    }

    @Override
    public void setUserGroups(long user, List<Group> groups) {
        // Replaces all group memberships of the user with the given list.
        List<IInsertCmd> lst = streamDM(groups).mapList(uig ->
                insert("user_group").col("id_user", user).col("id_group", uig.id));

        delInsert(
                delCmd("user_group", "id_user = %d", user), lst);
    }

    @Override
    public String userCreated(long user) {
        // Creation time formatted as dd.MM.yyyy HH:mm:ss, or "" when the user is missing.
        return scalar("SELECT when_created FROM users WHERE id_user = %d", row -> row.strDate(0, "dd.MM.yyyy HH:mm:ss"), "", user);
    }

    @Override
    public String roleName(long role) {
        return role == -1 ? "" : sscalar("SELECT str_name FROM roles WHERE id_role = %d", role);
    }

    @Override
    public List<User> usersPageAll(User.Query query) {
        // Only nine columns are read: initUserMain covers 0 to 4, the row mapper below covers 5 to
        // 8.
        String sql = "SELECT u.id_user, u.str_login, u.full_name, u.description, u.folder, u.b_disabled, " +
                "u.active_directory, u.mail, u.sex FROM users u ";
        // Filters apply by precedence: a group id first, then a role id, then the source code.
        if (query.group != -1)
            sql += "INNER JOIN user_group ug ON ug.id_user = u.id_user WHERE ug.id_group = " + query.group;
        else if (query.role != -1)
            sql += "INNER JOIN user_role ur ON ur.id_user = u.id_user WHERE ur.id_role = " + query.role;
        else if (query.source == 0 || query.source == 1) {
            // Source 0 selects non-directory users and source 1 directory users, both with sex
            // null or at least -1; source above 1 selects sex equal to -source, so source 3 gives
            // u.sex = -3.
            sql += "WHERE  (u.sex IS NULL OR u.sex >= -1) AND (" +
                    (query.source == 1 ? "u.active_directory = TRUE)" : "u.active_directory = FALSE OR u.active_directory IS NULL)");
        } else if (query.source > 1)
            sql += "WHERE  u.sex = -" + query.source;
        sql += " ORDER BY ";
        // Sort codes 0 to 4 pick login, full name, mail, description or folder; any other code
        // sorts by full name, then login.
        if (query.sort == 0)
            sql += "u.str_login";
        else if (query.sort == 1)
            sql += "u.full_name";
        else if (query.sort == 2)
            sql += "u.mail";
        else if (query.sort == 3)
            sql += "u.description";
        else if (query.sort == 4)
            sql += "u.folder";
        else
            sql += "u.full_name, u.str_login";
        // DESC is appended after the last sort column unless sort is -1; with the fallback sort it
        // applies to str_login only.
        if (query.sort != -1 && query.sortDesc)
            sql += " DESC";

        return list(sql, row -> {
            User user = initUserMain(row);
            user.locked = row.bool(5);
            user.adUser = row.bool(6);
            User.Personal pd = new User.Personal();
            pd.mail = row.sval(7);
            // The sex column is reused as the account source, 0 when null.
            pd.source = row.ival(8, 0);
            user.personal = pd;
            return user;
        });
    }

    @Override
    public void setLogCounter(long id) {
        // Stores the log counter in dlong of seq_params row 2.
        update("seq_params", "id = 2").set("dlong", id);
    }

    @Override
    public long nodeRights(long node, long user) {
        // The user's rights on a node are the bitwise OR over all their groups: groups with 1 and
        // 4 give 5; with no rows the result is 0.
        AtomicLong result = new AtomicLong(0);
        String sql = "SELECT ng.n_rights FROM node_group ng, user_group ug " +
                "WHERE ng.id_group = ug.id_group AND ug.id_user = %d AND ng.id_node = %d";
        rows(sql, db -> result.set(result.get() | db.lval(0, 0L)), user, node);
        return result.get();
    }

    @Override
    public long groupNodeRights(long node, long group) {
        // Group 1 always gets Integer.MAX_VALUE; other groups read their stored rights, 0 when
        // none.
        return group == 1 ? Integer.MAX_VALUE :
                lscalar0("SELECT n_rights FROM node_group WHERE id_group = %d AND id_node = %d", group, node);
    }

    @Override
    public long userRights(long user, boolean isAdmin) {
        // User -1 and admins get every bit.
        if (user == -1 || isAdmin)
            return Long.MAX_VALUE;
        // All group rights are ORed and each distinct value is kept for the 0x400 check below.
        AtomicLong iuserRights = new AtomicLong(0l);
        String sql = "SELECT g.n_right FROM groups g INNER JOIN user_group ug ON ug.id_group = g.id_group WHERE ug.id_user = %d";
        Set<Long> sRights = new HashSet<>();
        rows(sql, db -> {
            long right = db.lval(0, 0L);
            iuserRights.set(iuserRights.get() | right);
            sRights.add(right);
        }, user);
        // the 0x400 right stays only if every group of the user grants it
        if ((iuserRights.get() & 0x400L) == 1024L) {
            // With groups 0x401 and 0x001 the OR is 0x401, but the second lacks 0x400, so the
            // result becomes 0x001.
            if (streamDM(sRights).anyMatch(right -> (right & 0x400L) != 1024L))
                iuserRights.set(iuserRights.get() & ~0x400L);
        }
        return iuserRights.get();
    }

    @Override
    public void setNodeGroupRightsArray(List<String> children, long group, long rights) {
        // children are node ids as strings, joined into one IN list.
        List<String> queries = new ArrayList<>();
        // Existing rights of the group on these nodes are always deleted first.
        queries.add("DELETE FROM node_group WHERE id_node in(" + String.join(",", children) + ") AND id_group = " + group);
        // Rights 0 only deletes; otherwise each node gets one insert with the new rights value.
        if (rights != 0)
            children.forEach(sn ->
                    queries.add("INSERT INTO node_group(id_node, id_group, n_rights) VALUES(" +
                            sn + "," + group + "," + rights + ")"));
        // The delete and the inserts go to runMultiSql as one list, in that order.
        runMultiSql(queries);
    }

    @Override
    public long checkUser(String login, int source) {
        // The source is stored negated in SEX as -source - 2: source 1 matches SEX = -3, the value
        // usersPageAll selects with source 3; -1 when no user matches.
        return scalar("SELECT id_user FROM users WHERE LOWER(str_login) = '%s' AND SEX = %d", row -> row.lval(0), -1L, sqlText(lower(login)), -source - 2);
    }

    @Override
    public List<Set<String>> imorphAttrs() {
        // form_xml of charts with chart_type -4 is parsed by MorphQuery.morphAttrsParse.
        List<byte[]> chartData = list("SELECT form_xml FROM charts WHERE chart_type = %d", db -> db.bytes(0), -4);
        return MorphQuery.morphAttrsParse(chartData);
    }

    @Override
    public boolean notShowTree(long user, long role) {
        // Admins always get false.
        boolean treeUser = false;
        if (!con.isAdmin()) {
            AtomicLong nrights = new AtomicLong(0l);
            String sql = "SELECT g.n_right FROM groups g INNER JOIN user_group ug ON ug.id_group = g.id_group WHERE ug.id_user = %d";
            rows(sql, row -> row.lval(0, right -> nrights.set(nrights.get() | right)), user);
            // Any group with the 0x400 bit is enough here, unlike userRights, which requires it in
            // every group.
            treeUser = (nrights.get() & 0x400L) == 1024L;
        }
        // With a role given, a group named exactly like the role overrides the result when found.
        if (treeUser && role != -1) {
            long right = lscalar("SELECT g.n_right FROM groups g INNER JOIN roles r on r.str_name = g.str_name WHERE r.id_role = %d", role);
            if (right != -1)
                treeUser = (right & 0x400L) == 1024L;
        }
        return treeUser;
    }

    @Override
    public Set<String> userGroups() {
        // Admins get null instead of a set; others get their group ids as strings.
        return this.con.isAdmin() ? null : set("SELECT id_group FROM user_group WHERE id_user = %d", db -> assertNull(db.lval(0)), con.user());
    }

    @Override
    public Object userAttrDB(long user, String field, Function<ISqlRow, Object> fun) {
        // field is put into the SQL as the column name, and fun maps the row; null when no row
        // exists.
        return scalar("SELECT %s FROM users WHERE id_user = %d", fun, null, field, user);
    }


    /////////////////////////ИНДЕКСАЦИЯ/////////////////////////
    private void indexNodes(List<Map.Entry<Long, Map<String, Object>>> nodes, Map<Long, Long> mpParents) {
        // The batch's node ids become one IN list for both queries below.
        String sNodes = streamDM(nodes).map(ni -> assertNull(ni.getKey())).join(",");
        // Each attribute value is attached to the batch entry with the same node id, found by a
        // linear search of the batch.
        rows("SELECT id_node, id_attr, data FROM attrval " +
                        "WHERE id_node in(" + sNodes + ")",
                row -> {
                    long node = row.lval(0);
                    int attr = row.ival(1);
                    // The attribute's type comes from the configuration and decides how the stored
                    // bytes are converted.
                    int atp = con.iconf().attrType(attr);
                    // String and text attributes that the cache marks as not indexed are skipped.
                    boolean skip = AttrTypes.isStrTxt(atp) && con.cache().notIndexedAttr(KEYS.DB_KEY(attr, atp), con);
                    if (!skip)
                        row.bytes(2, val -> streamDM(nodes).
                                withFirst(ind -> ind.getKey() == node, ni -> {
                                    String prefix = KEYS.DB_KEY(attr, atp);
                                    // Values of type 4 are converted with toLong from the raw
                                    // bytes.
                                    if (atp == 4) {
                                        ni.getValue().put(prefix, toLong(val));
                                    } else if (atp == 9) {
                                        List<List<String>> linkData = toDList(String.class, val);
                                        if (linkData != null)
                                            ni.getValue().put("R" + attr, streamDM(linkData).mapList(lg -> lg.get(0)));
                                    } else if (isTable(atp)) {
                                        // Table data larger than 10240 bytes is indexed as empty;
                                        // smaller data is unzipped and parsed into rows.
                                        List<List<String>> sl = val != null && val.length > 10240 ? new ArrayList<>() : toDList(String.class, IOWorker.unzip(val));
                                        // Table rows become one text per column, stored under
                                        // TBL_SOLR_BUILD(attr, column index).
                                        List<String> sall = luceneTable(sl);
                                        intRange(0, sall.size(), idCol -> ni.getValue().put(KEYS.TBL_SOLR_BUILD(attr, idCol), sall.get(idCol)));
                                    } else {
                                        Object oVal = AttrType.of(atp).fromDB(val);
                                        if (oVal != null) {
                                            // A type 8 value of -1 adds nothing; any other becomes
                                            // a one-element list under R<attr>.
                                            if (atp == 8) {
                                                if ((long) oVal != -1L)
                                                    ni.getValue().put("R" + attr, List.of(assertNull(oVal)));
                                            } else if (atp != 16) {
                                                ni.getValue().put(prefix, oVal);
                                            }
                                        }
                                    }
                                })
                        );
                });
        // Groups with positive rights on a node are added as G<group id> = "1"; rights of 0 or
        // NULL add no field.
        rows("SELECT id_node, id_group FROM node_group " +
                        "WHERE id_node in(" + sNodes + ") AND (n_rights IS NOT NULL AND n_rights > 0)",
                row -> streamDM(nodes).
                        withFirst(ind -> ind.getKey() == row.lval(0), ni -> ni.getValue().put("G" + row.ival(1), "1"))
        );
        // The filled maps are sent to the index, with each node's parent path computed from the
        // parent map.
        con.solrAttr().reindexNodes(nodes, idn -> Node.of(idn).parentPath(mpParents));
    }

    ////////////////////////PRIVATE//////////////////////////////////
    private Role parseRole(ISqlRow row) {
        // Reads id, name, description, start node and mode; a missing name becomes a fixed default
        // label.
        Role ri = Role.of(row.lval(0), row.sval(1, "Без роли"));
        row.sval(2, val -> ri.notes = val);
        ri.startNode = row.lval(3);
        row.ival(4, val -> ri.intParam = val);
        return ri;
    }

    private List<Group> initGroups(String sql) {
        // Expects columns id, name, description, n_right in that order; n_right null gives rights
        // 0.
        return list(sql, row -> Group.of(row.ival(0), row.sval(1), row.lval(3, 0L), row.sval(2)));
    }

    private User initUserMain(ISqlRow row) {
        // Reads columns 0 to 4 (id, login, full name, description, folder), the layout shared by
        // every user query.
        User user = User.of(row.lval(0), row.sval(1), row.sval(2));
        user.notes = row.sval(3);
        user.unit = row.sval(4);
        return user;
    }

    private User initUser(boolean full, ISqlRow row) {
        // A null row gives null; columns 5 to 8 are the message, disabled, chief and directory
        // fields.
        if (row == null)
            return null;
        User user = initUserMain(row);
        user.sendMails = row.bool(5);
        user.locked = row.bool(6);
        user.chief = row.sval(7);
        user.adUser = row.bool(8);
        if (full) {
            User.Personal pd = new User.Personal();
            pd.source = -1;
            pd.lastName = row.sval(9);
            pd.firstName = row.sval(10);
            row.dJava(11, ld -> pd.created = ld);
            row.dJava(12, ld -> pd.changed = ld);
            row.dJava(13, ld -> pd.expires = ld);
            pd.mail = row.sval(14);
            pd.phone = row.sval(15);
            pd.workPhone = row.sval(16);
            pd.post = row.sval(17);
            pd.source = row.ival(18, 0);
            // A missing birthday reads as -1, the value setPersonal writes back as NULL.
            pd.birthday = row.dJava(19, -1L);
            pd.notes = row.sval(20);
            pd.middleName = row.sval(21);
            row.dJava(22, ld -> pd.lastEnter = ld);
            user.personal = pd;
        }
        return user;
    }

    /**
     * Existence check that con.nextSeq uses to skip ids already taken by users; the two helpers
     * below do the same for groups and roles.
     */
    private boolean isExistUser(long user) {
        return exists("id_user", "users", "id_user = %d", user);
    }

    private static String sqlText(String val) {
        // Doubles single quotes so the value fits inside a quoted SQL literal: O'Brien becomes
        // O''Brien; null passes through.
        return val == null ? null : val.replace("'", "''");
    }

    private boolean isExistGroup(long group) {
        return exists("id_group", "groups", "id_group = %d", group);
    }

    private boolean isExistRole(long role) {
        return exists("id_role", "roles", "id_role = %d", role);
    }

    /**
     * Blank names are refused outright.
     */
    private boolean renameCore(long id, String name, Function<String, Long> checkName, Supplier<IUpdateCmd> sql) {
        if (isEmpty(name))
            return false;
        // The lookup returns -1 for a free name, or the id of the record that already holds it.
        long old = checkName.apply(name);
        // The update runs only when the name is free or held by the same record, so a case-only
        // rename passes: renaming user 7 to "Admin" while user 3 has "admin" returns false.
        return (old == -1 || old == id) && sql.get().run();
    }

    /**
     * Transposes table rows into per-column text: for [["A","x"],["a","y"]] column 0 keeps "A"
     * (the "a" matches it ignoring case) and column 1 becomes "x y".
     */
    public static List<String> luceneTable(List<List<String>> sl) {
        List<List<String>> sall = new ArrayList<>();
        // Null rows and empty cells are skipped; every other cell is trimmed before it is added.
        streamDM(sl).withAll(Objects::nonNull,
                aSl -> intRange(0, aSl.size()).withAll(j -> !DMUtils.isEmpty(aSl.get(j)),
                        j -> {
                            // Column lists are created up to index j, so a column with only empty
                            // cells still holds its position and joins to "".
                            while (sall.size() <= j)
                                sall.add(new ArrayList<>());
                            String sn = aSl.get(j).trim();
                            // A value is added only when no value already in that column equals it
                            // ignoring case.
                            if (isNotEmpty(sn) &&
                                    streamDM(sall.get(j)).noneMatch(s -> s.equalsIgnoreCase(sn)))
                                sall.get(j).add(sn);
                        })
        );
        // Each column's distinct values are joined with single spaces, one string per column
        // index.
        return streamDM(sall).mapList(lst -> streamDM(lst).join(" "));
    }
}
