/*
 * Stores and reads everything the node layer keeps in SQL: the node tree and its group rights,
 * file slots with their versions and per-file attribute rows, one-shot file tokens, and binary
 * attribute values with their inheritance links in default_values. Most queries are format strings
 * filled with %d ids and %s text passed through sqlStr, and writes go through the inherited
 * insert/update/del builders, which execute only on run(), set() or delInsert. Attribute changes
 * are mirrored into the search index through con.solrAttr() and pushed down the default_values
 * links to nodes that inherit them. Creating a node (add) first reads the ancestor chain with
 * parentsReq, then inserts the node and its group rights, then resolves inherited attributes
 * through calcInheritsCreateMove and finally indexes the node.
 */
package datamaster.db.clients.sql;

import datamaster.db.clients.INode;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.solr.FieldSolr;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.AttrType;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.sql.BatchCmd;
import datamaster.utils.sql.IInsertCmd;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.sql.IUpdateCmd;
import datamaster.utils.sql.JdbcClient;
import datamaster.utils.sql.UpdateJdbc;

import java.sql.Array;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends JdbcClient so that the query helpers (rows, list, scalar, exists, insert, update, del,
 * runSql) work on the connection taken from the ConnectItemSql given to the constructor.
 */
public class NodeSql extends JdbcClient implements INode {
    /**
     * Gives access to the login, the user id, the cache, the configuration, the id sequence and
     * the search-index client that many methods need besides plain SQL.
     */
    private final ConnectItemSql con;
    
    public NodeSql(ConnectItemSql ci) {
        super(ci.connection);
        
        con = ci;
    }
    
    @Override
    public Map<Integer, String> fileExtraAttrs(String file) {
        // Keys are powers of two, one per column: 1 original name, 2 comment, 4 origin date, 8
        // attach date, 16 author, 32 attaching user, 64 editor, 128 hash, 256 path, then 512,
        // 1024, 2048 and 4096 for image dpi, height, width and colour; setFileAttrs reads the same
        // keys back.
        Map<Integer, String> dct = new HashMap<>();
        
        // With no storage_attrs row for the file, the map stays empty and is still passed on to
        // User.parseAttach, which produces the returned map.
        rows("SELECT str_originname, str_comment, date_origin, date_attach, author_origin, user_attach, user_edit, file_hash,"
                + "file_path, image_dpi, image_height, image_width, image_color "
                + "FROM storage_attrs WHERE str_file = '%s'", row -> {
                    row.sval(0, s -> dct.put(1, s));
                    row.sval(1, s -> dct.put(2, s));
                    // Both dates are stored here as text from DMUtils.strDateFull; setFileAttrs
                    // turns keys 4 and 8 back into timestamps through tsFromStr.
                    row.dJava(2, ld -> dct.put(4, DMUtils.strDateFull(ld)));
                    row.dJava(3, ld -> dct.put(8, DMUtils.strDateFull(ld)));
                    row.sval(4, s -> dct.put(16, s));
                    row.sval(5, s -> dct.put(32, s));
                    row.sval(6, s -> dct.put(64, s));
                    row.sval(7, s -> dct.put(128, s));
                    row.sval(8, s -> dct.put(256, s));
                    // The image numbers are kept as strings, and setFileAttrs parses them back
                    // with DMUtils.parseInt.
                    row.ival(9, iv -> dct.put(512, DMUtils.assertNull(iv)));
                    row.ival(10, iv -> dct.put(1024, DMUtils.assertNull(iv)));
                    row.ival(11, iv -> dct.put(2048, DMUtils.assertNull(iv)));
                    row.ival(12, iv -> dct.put(4096, DMUtils.assertNull(iv)));
        }, sqlStr(file));
        return User.parseAttach(dct, con);
    }

    @Override
    public void setFileAttrs(String file, Map<Integer, String> vals) {
        // The row is created first because the update below touches only existing rows; without
        // the insert, the attributes of a file that has no row yet would be dropped.
        boolean hasRow = exists("str_file", "storage_attrs", "str_file = '%s'", sqlStr(file));
        
        if (!hasRow)
            insert("storage_attrs").col("str_file", file).run();
        
        // Every column is written on each call: a key missing from vals writes NULL, so callers
        // must pass the full set of values and not only the changed ones.
        IUpdateCmd cmd = update("storage_attrs", " str_file = '%s'", sqlStr(file))
                .col("str_originname", vals.getOrDefault(1, null))
                .col("str_comment", vals.getOrDefault(2, null))
                .col("date_origin", tsFromStr(vals, 4))
                .col("date_attach", tsFromStr(vals, 8))
                .col("author_origin", vals.getOrDefault(16, null))
                .col("user_attach", vals.getOrDefault(32, null))
                .col("user_edit", vals.getOrDefault(64, null))
                .col("file_hash", vals.getOrDefault(128, null))
                .col("file_path", vals.getOrDefault(256, null));
        
        // A parse result of -1 is written as NULL. For example, 512 -> "300" stores image_dpi 300,
        // while a missing 1024 stores a NULL image_height; a real value of -1 is stored as NULL
        // too.
        int ival = DMUtils.parseInt(vals.getOrDefault(512, null));
        cmd.col("image_dpi", ival == -1 ? null : ival);
        ival = DMUtils.parseInt(vals.getOrDefault(1024, null));
        cmd.col("image_height", ival == -1 ? null : ival);
        ival = DMUtils.parseInt(vals.getOrDefault(2048, null));
        cmd.col("image_width", ival == -1 ? null : ival);
        ival = DMUtils.parseInt(vals.getOrDefault(4096, null));
        cmd.col("image_color", ival == -1 ? null : ival);
        
        // Nothing is sent to the database until run() is called, so all col calls above and below
        // must come before it.
        cmd.run();
    }

    @Override
    public int versionCount(FileNode fn) {
        // A file slot is identified by the node id and its position n_order, so versions are
        // counted per slot and not per node.
        return iscalar0("SELECT count(*) FROM storage_version WHERE id_node = %d AND n_order = %d", fn.node, fn.pos);
    }

    @Override
    public List<String> workingVersion(FileNode fn) {
        // Only versions checked out by the current login are returned; the list may be empty or
        // hold several versions.
        String sql = "SELECT str_version FROM storage_version WHERE id_node = %d AND n_order = %d AND "
                + "is_checkout = TRUE AND str_user = '%s'";
        return list(sql, ISqlRow::sval0, fn.node, fn.pos, sqlStr(con.login()));
    }

    @Override
    public boolean hasVersions(FileNode fn) {
        return exists("str_version", "storage_version", "id_node = %d AND n_order = %d", fn.node, fn.pos);
    }

    @Override
    public String fileVersion(FileNode fn) {
        // Gives the stored file name of the version named in fn.version within the slot.
        return sscalar("SELECT str_file FROM storage_version WHERE id_node = %d AND n_order = %d AND str_version = '%s'", 
                fn.node, fn.pos, sqlStr(fn.version));
    }

    // Если версия не указана, генерируем новую, на базе либо актуальной версии, либо указанной, добавляем к ней вновь создаваемый индекс
    @Override
    public String addNextVersion(FileNode fn, String parentVersion) {
        // An explicit version that already exists in the slot returns "" and inserts nothing, so
        // callers can tell a duplicate from a created version by the empty result.
        if (!fn.version.isEmpty() && exists("str_version", "storage_version", "id_node = %d AND n_order = %d AND str_version ='%s'", fn.node, fn.pos, sqlStr(fn.version)))
            return "";
        String version = fn.version;
        // With no version given, a new one is derived: the base is parentVersion if set, else the
        // version flagged actual, else "1", and the result is the base plus one more than its
        // highest direct sub-number.
        if (DMUtils.isEmpty(version)) {
            String sql = "SELECT str_version, is_actual FROM storage_version WHERE id_node = %d AND n_order = %d";
            List<FileNode> versions = list(sql, row -> FileNode.version(row.sval0(), row.bool(1)), fn.node, fn.pos);
            String spVer;
            if (DMUtils.isEmpty(parentVersion)) {
                // filterFirst gives the first version with the actual flag, or null when none is
                // flagged, in which case the base falls back to "1".
                FileNode fa = StreamDM.streamDM(versions).filterFirst(v -> v.actual);
                spVer = fa == null ? "1" : fa.version;
            } else
                spVer = parentVersion;
            AtomicInteger nidx = new AtomicInteger(0);
            // Only versions that start with the base plus a dot and have something after the dot
            // are looked at. With base "1" and versions 1, 1.1, 1.2, 1.2.1, the candidates are
            // 1.1, 1.2 and 1.2.1.
            StreamDM.streamDM(versions).withAll(v -> v.version.startsWith(spVer + ".") && v.version.length() > spVer.length()+1, v -> {
                String sv = v.version.substring(spVer.length() + 1);
                // Deeper versions such as 1.2.1 contain a further dot and are skipped, so only
                // direct children count; a suffix that does not parse gives -1 and leaves the
                // maximum unchanged.
                if (!sv.contains(".")) {
                    int itemp = DMUtils.parseInt(sv);
                    if (itemp != -1 && itemp > nidx.get())
                        nidx.set(itemp);
                }
            });
            // The counter starts at 0, so a base with no children gets ".1". In the example above
            // the maximum is 2 and the new version is "1.3"; base "2" with no children gives
            // "2.1".
            version = spVer + "." + (nidx.get()+1);
        }
        // A first version (one that DMUtils.is1 accepts, or "0.1.0") takes over data from the file
        // already in the slot: its attach date (key 8) becomes the creation date, and its comment
        // moves onto the version.
        if (DMUtils.is1(version) || "0.1.0".equals(version)) {
            String fDoc = con.inode().file(fn);
            // An empty file name skips the comment query, so no comment is moved.
            String sComment = DMUtils.isEmpty(fDoc) ? "" : sscalar("SELECT str_comment FROM storage_attrs WHERE str_file ='%s'", sqlStr(fDoc));
            Map<Integer, String> dextra = fileExtraAttrs(fDoc);
            // When fileExtraAttrs returns null, the current time is used; a resulting time of 0
            // stores a NULL date_create below.
            long tl = DMUtils.time(dextra == null ? LocalDateTime.now() : DMUtils.parseLocalDateTime(dextra.getOrDefault(8, "")));
            insert("storage_version").col("id_node", fn.node)
                    .col("n_order", fn.pos)
                    .col("str_version", version)
                    .col("date_create", tl == 0 ? null : new Timestamp(tl))
                    .run();
            // The comment is copied onto the new version row and then cleared in storage_attrs, so
            // afterwards it is held only by the version.
            if (DMUtils.isNotEmpty(sComment)) {
                update("storage_version", "id_node = %d AND n_order = %d AND str_version = '%s'", fn.node, fn.pos, sqlStr(version))
                        .set("txt_comment", sComment);
                update("storage_attrs", "str_file = '%s'", sqlStr(fDoc)).set("str_comment", null);
            }
        } else {
            // Later versions always get the current time as their creation date.
            insert("storage_version").col("id_node", fn.node)
                    .col("n_order", fn.pos)
                    .col("str_version", version)
                    .colNow("date_create")
                    .run();
        }
        return version;
    }

    @Override
    public boolean delVersion(FileNode fn) {
        // The file name is read before the version row is deleted, because afterwards it could no
        // longer be found; its attribute and user-list rows go first.
        String sfile = fileVersion(fn);
        if (DMUtils.isNotEmpty(sfile)) {
            del("storage_attrs", "str_file = '%s'", sqlStr(sfile));
            del("storage_userlist", "str_file = '%s'", sqlStr(sfile));
        }
        // The result reports only whether the version row itself was deleted.
        return del("storage_version", "id_node = %d AND n_order = %d AND str_version = '%s'", fn.node, fn.pos, sqlStr(fn.version));
    }

    @Override
    public boolean setVersionFile(FileNode fn, String file, String login, String comment, boolean actual, boolean inWork) {
        // Making this version actual first clears is_actual on every version of the slot; the
        // order matters, because clearing afterwards would also reset the row that was just set.
        if (actual) {
            update("storage_version", "id_node = %d AND n_order = %d", fn.node, fn.pos).set("is_actual", false);
        }
        // Also records who holds the file (str_user), whether it is checked out (is_checkout) and
        // the current time as date_last; an empty comment is stored as NULL. The method returns
        // true whatever the updates did.
        update("storage_version", "id_node = %d AND n_order = %d AND str_version ='%s'", fn.node, fn.pos, sqlStr(fn.version))
                .col("str_file", file)
                .col("is_checkout", inWork)
                .col("str_user", login)
                .colNow("date_last")
                .col("txt_comment", DMUtils.isEmpty(comment) ? null : comment)
                .col("is_actual", actual).run();
        return true;
    }
    
    @Override
    public boolean setVersionNumber(FileNode fn, String newVersion) {
        // Only the key changes; the file name stored in str_file keeps its old value.
        return update("storage_version", "id_node = %d AND n_order = %d AND str_version = '%s'", fn.node, fn.pos, sqlStr(fn.version))
                .set("str_version", newVersion);
    }

    @Override
    public List<List<String>> versions(FileNode fn) {
        // The rows are sorted by str_version as text, so "1.10" comes before "1.2".
        String sql = "SELECT str_version, str_file, is_actual, is_checkout, is_official, str_user, txt_comment, date_create, date_last "
                + "FROM storage_version WHERE id_node = %d AND n_order = %d ORDER BY str_version";
        return list(sql, row -> {
            // The output order differs from the SELECT: version, actual, checkout, user, comment,
            // created, last changed, file, official. Flags become "1" or "", and dates are
            // formatted as dd.MM.yyyy HH:mm:ss.
            String[] vals = new String[] { row.sval0(), row.bool(2) ? "1" : "", row.bool(3) ? "1" : "", row.sval(5), row.sval(6),
                    row.strDate(7, "dd.MM.yyyy HH:mm:ss"), row.strDate(8, "dd.MM.yyyy HH:mm:ss"), row.sval(1),
                    row.bool(4) ? "1" : ""
            };
            return StreamDM.listDM(vals);
        }, fn.node, fn.pos);
    }
    
    @Override
    public List<List<String>> moveVersions(FileNode fn) {
        // Moves every version of slot fn.pos down to fn.pos - 1 and returns [old file, new file]
        // pairs so the caller can rename the stored files, or null when the slot had no versions.
        List<List<String>> res = new ArrayList<>();
        rows("SELECT str_version, str_file, is_actual, is_checkout, is_official, str_user, txt_comment, date_create, date_last "
                + "FROM storage_version WHERE id_node = %d AND n_order = %d", row -> {
            String skey = row.sval0();
            String sf = row.sval(1);
            // The slot number inside the file name is rewritten. For fn.pos = 3, "a_doc4v2"
            // becomes "a_doc3v2" and the row goes to n_order 2; a name without that pattern stays
            // unchanged but is still reported.
            String newFile = sf.replace("doc" + (fn.pos + 1) + "v", "doc" + fn.pos + "v");
            res.add(StreamDM.listDM(new String[] { sf, newFile }));
            // false flags are stored as NULL, the same way setVersionOfficial and the export and
            // access flags store false.
            IInsertCmd ins = insert("storage_version")
                    .col("id_node", fn.node)
                    .col("n_order", fn.pos - 1)
                    .col("str_version", skey)
                    .col("str_file", newFile)
                    .col("is_actual", row.bool(2) ? true : null)
                    .col("is_checkout", row.bool(3) ? true : null)
                    .col("is_official", row.bool(4) ? true : null)
                    .col("str_user", row.sval(5))
                    .col("txt_comment", row.sval(6))
                    .col("date_create", row.timestamp(7))
                    .col("date_last", row.timestamp(8));
            // The delete of the old row and the insert of the new one are passed to delInsert
            // together, once for each version.
            delInsert(
                delCmd("storage_version", "id_node = %d AND n_order = %d AND str_version = '%s'", fn.node, fn.pos, sqlStr(skey)),
                ins);
        }, fn.node, fn.pos);
        return res.isEmpty() ? null : res;
    }

    @Override
    public boolean setVersionComment(FileNode fn, String comment) {
        // With a version named, the comment goes onto that version row; otherwise it goes into
        // storage_attrs for the slot's current file, and a row is created when none exists.
        if (DMUtils.isNotEmpty(fn.version))
            return update("storage_version", "id_node = %d AND n_order = %d AND str_version = '%s'", fn.node, fn.pos, sqlStr(fn.version)).set("txt_comment", comment);
        // When the slot has no file, nothing is written and the method still returns true.
        String file = con.inode().file(fn);
        if (DMUtils.isNotEmpty(file)) {
            boolean bExists = exists("str_file", "storage_attrs", "str_file = '%s'", sqlStr(file));
            if (!bExists)
                insert("storage_attrs").col("str_file", file).col("str_comment", comment).run();
            else
                update("storage_attrs", "str_file = '%s'", sqlStr(file)).set("str_comment", comment);
        }
        return true;
    }
    
    @Override
    public boolean setFileComment(FileNode fn, String comment) {
        // When no version is flagged actual, keyVers is empty, and setVersionComment writes the
        // comment to the file's storage_attrs row instead.
        String keyVers = sscalar("SELECT str_version FROM storage_version WHERE id_node = %d AND n_order = %d AND is_actual = TRUE", fn.node, fn.pos);
        return setVersionComment(FileNode.of(fn.node, fn.pos, keyVers), comment);
    }

    @Override
    public boolean setVersionOfficial(FileNode fn, boolean official) {
        // false is stored as NULL, not FALSE.
        return update("storage_version", "id_node = %d AND n_order = %d AND str_version = '%s'", fn.node, fn.pos, sqlStr(fn.version))
                .set("is_official", official ? true : null);
    }

    @Override
    public String hasWorkingVersions(FileNode fn) {
        // When several versions are checked out, sscalar gives the holder of one of them; "" means
        // that none is checked out.
        String suser = sscalar("SELECT str_user FROM storage_version WHERE id_node = %d AND n_order = %d AND is_checkout = TRUE", fn.node, fn.pos);
        if (DMUtils.isEmpty(suser))
            return "";
        // The user's display title is preferred, and the raw login is used when the title is
        // empty.
        String sp = User.of(-1L, suser).fileTitle(con);
        return sp.isEmpty() ? suser : sp;
    }
    
    @Override
    public boolean exportFileFlag(String file) {
        return bscalar("SELECT is_export FROM storage_attrs WHERE str_file = '%s'", sqlStr(file));
    }
    
    @Override
    public boolean setExportFileFlag(String file, boolean val) {
        // Upsert by hand: the row is updated if it exists, otherwise it is created with only the
        // file name and the flag; false is stored as NULL.
        if (exists("str_file", "storage_attrs", "str_file = '%s'", sqlStr(file)))
            return update("storage_attrs", "str_file = '%s'", sqlStr(file)).col("is_export", val ? true : null).run();
        return insert("storage_attrs").col("str_file", file).col("is_export", val ? true : null).run();
    }
    
    @Override
    public boolean freeFileAccess(String file) {
        return bscalar("SELECT is_access FROM storage_attrs WHERE str_file = '%s'", sqlStr(file));
    }
    
    @Override
    public boolean setFreeFileAccess(String file, boolean val) {
        // Same upsert pattern as setExportFileFlag, but for the is_access column.
        if (exists("str_file", "storage_attrs", "str_file = '%s'", sqlStr(file)))
            return update("storage_attrs", "str_file = '%s'", sqlStr(file)).col("is_access", val ? true : null).run();
        return insert("storage_attrs").col("str_file", file).col("is_access", val ? true : null).run();
    }

    @Override
    public String lastComment(FileNode fn) {
        // The comment of the actual version is preferred; when it is empty, the comment in
        // storage_attrs of the file currently stored in the slot is used, found through the
        // storage row of the same node and position.
        String sxml = sscalar("SELECT txt_comment FROM storage_version WHERE id_node = %d AND n_order = %d AND is_actual = TRUE", fn.node, fn.pos);
        if (DMUtils.isEmpty(sxml))
            sxml = sscalar("SELECT a.str_comment FROM storage_attrs a, storage s WHERE s.id_node = %d AND s.n_order = %d "
                    + "AND s.str_docfile = a.str_file", fn.node, fn.pos);
        return DMUtils.assertNull(sxml);
    }

    @Override
    public boolean hasFileToken(String token) {
        // A count above zero means the token exists; false is the default when the query gives no
        // row.
        return scalar("SELECT count(token) FROM filetokens WHERE token = '%s'", row -> row.lval(0) > 0, false, sqlStr(token));
    }

    @Override
    public String pathFileToken(String token, boolean del) {
        // The path is read before the optional delete, so a token used once can still be resolved
        // in that same call.
        String path = sscalar("SELECT fpath FROM filetokens WHERE token = '%s'", sqlStr(token));
        if (del)
            delFileToken(token);
        return path;
    }

    @Override
    public void delFileToken(String token) {
        del("filetokens", "token = '%s'", sqlStr(token));
    }

    @Override
    public void addFileToken(String token, String path) {
        insert("filetokens").col("token", token).col("fpath", path).run();
    }

    @Override
    public boolean exists(long node) {
        return exists("id_node", "node", "id_node = %d", node);
    }

    // Существуют ли ноды из списка если нет, возвращаем список несуществующих
    @Override
    public List<String> checkNodes(List<String> nodes) {
        // Each id becomes one VALUES row, e.g. ["12", "15"] gives "(12),(15)", and EXISTS tests
        // each against node; the ids are put into the SQL unquoted, so each must be numeric.
        String snodes = StreamDM.streamDM(nodes).map(nd -> "(" + nd + ")").join(",");
        String sql = "SELECT x.id_node, EXISTS (SELECT * FROM NODE t WHERE t.id_node = x.id_node) AS v FROM (VALUES " + snodes + ") AS x(id_node)";
        List<String> res = new ArrayList<>();
        // Only ids whose EXISTS is false are collected, so an empty result means every id exists.
        rows(sql, row -> {
            if (!row.bool(1))
                res.add(DMUtils.assertNull(row.lval(0)));
        });
        return res;
    }

    @Override
    public String file(FileNode fn) { // Если позиция больше 999 это поле из таблицы
        // Returns the file currently stored in the slot, read directly from storage.
        return sscalar("SELECT str_docfile FROM storage WHERE id_node = %d AND n_order = %d", fn.node, fn.pos);
    }

    @Override
    public List<String> pathNode(long node) {
        // The recursive query climbs from the node through id_parent, appending each ancestor's
        // label to alabels; DISTINCT ON keeps the longest array, which is the full path. For C
        // under B under A the result is [C, B, A], with the node first and the root last.
        String sql = " with recursive pl(id_node, id_parent, str_label, alabels) as (\n"
                + "                    select id_node, id_parent, str_label,  array[str_label || '']::varchar[] as alabels\n"
                + "                    from node where id_node = " + node
                + "                 union\n"
                + "                    select pl.id_node, node.id_parent, node.str_label,  (pl.alabels || node.str_label)::varchar[] as alabels\n"
                + "                    from pl\n"
                + "                    join node on pl.id_parent = node.id_node\n"
                + "                    )\n"
                + "                 select distinct on (id_node) alabels \n"
                + "                 from pl \n"
                + "                 order by id_node, array_length(alabels, 1) desc";
        return scalar(sql, row -> {
            Array array1 = row.array(0);
            String[] labels;
            // When the driver array cannot be read as String[], labels is set to null and passed
            // on to StreamDM as is.
            try {
                labels = (String[])array1.getArray();
            } catch (Exception ex) {
                labels = null;
            }
            return StreamDM.streamDM(labels).toList();
        }, null);
    }

    @Override
    public long parent(long node) {
        return lscalar("SELECT id_parent FROM node WHERE id_node = %d", node);
    }

    @Override
    public String nodeAuthor(long node) {
        // The creating user's id is read from node, and User.authorTitle turns it into the
        // returned text.
        return User.of(lscalar("SELECT id_user FROM node WHERE id_node = %d", node)).authorTitle(con);
    }

    @Override
    public List<String> serviceData(long node) {
        // Returns [last changed, created, login] in that order; a missing login gives
        // "Administrator", and a missing node gives three empty strings.
        return scalar("SELECT n.date_last, n.date_create, u.str_login FROM node n "
                + "LEFT OUTER JOIN users u ON u.id_user = n.id_user "
                    + "WHERE n.id_node = " + node, row -> {
                        return List.of(
                            row.strDate(0, "dd.MM.yyyy HH:mm:ss"),
                            row.strDate(1, "dd.MM.yyyy HH:mm:ss"),
                            row.sval(2, "Administrator"));
        }, List.of("", "", ""));
    }

    @Override
    public boolean parentVisible(long node, long group) {
        // A node without a parent (-1) counts as visible; otherwise the group's rights on the
        // parent decide.
        long parent = parent(node);
        if (parent == -1)
            return true;
        long nRight = lscalar0("SELECT n_rights FROM node_group ng WHERE id_group = %d AND id_node = %d", group, parent);
        // бит видимости узла для группы
        return (nRight & 0x80000L) == 0x80000L;
    }

    @Override
    public boolean putLabel(long node, String label) {
        return update("node", "id_node = %d", node).set("str_label", label);
    }

    @Override
    public List<Type> fileNodeCells(long node) {
        // The cast requires the configuration client to be ConfSql.
        return ((ConfSql)con.iconf()).typesDB("SELECT filetype, str_name FROM filesconfig_node WHERE id_node = %d ORDER BY n_order", node);
    }

    @Override
    public int mode(long node) {
        return iscalar("SELECT n_mode FROM node WHERE id_node = %d", node);
    }

    @Override
    public int type(long node) {
        return iscalar("SELECT id_itemtype FROM node WHERE id_node = %d", node);
    }

    @Override
    public String label(long node) {
        return sscalar("SELECT str_label FROM node WHERE id_node = %d", node);
    }

    @Override
    public void selectRights(long parent, List<Long[]> grights, List<String> groupSolr) {
        // The LEFT JOIN lists every group, including those with no rights row on the parent; such
        // groups get rights 0.
        String sql = "SELECT g.id_group, n.n_rights FROM groups g "
                + "LEFT OUTER JOIN node_group n ON n.id_group = g.id_group AND n.id_node = %d";
        rows(sql, row -> {
            long iGroup = row.lval(0);
            if (iGroup != 1) { // группу 1 пропускаем
                long nright = row.lval(1, 0L);
                // Both output lists belong to the caller: grights gets [group, rights] for each
                // group, and groupSolr gets the ids of groups with non-zero rights as strings.
                grights.add(new Long[]{iGroup, nright});
                if (nright != 0)
                    groupSolr.add(DMUtils.assertNull(iGroup));
            }
        }, parent);
    }

    @Override
    public void changeParent(long node, long newParent) {
        // In one UPDATE the right-hand sides see the row's old values, so id_oldparent receives
        // the previous parent before id_parent is replaced; oldParent and clearOldParent read and
        // reset that column.
        runSql("UPDATE node SET id_oldparent = id_parent, id_parent = " + newParent + " "
                + "WHERE id_node = " + node);
    }

    @Override
    public void clearOldParent(long node) {
        update("node", "id_node = %d", node).set("id_oldparent", null);
    }

    @Override
    public long oldParent(long node) {
        return lscalar("SELECT id_oldparent FROM node WHERE id_node = " + node);
    }

    @Override
    public boolean delCore(List<String> children) {
        List<String> query = new ArrayList<>();
        // A single node is removed directly; storage_attrs goes before storage because its
        // subquery finds the file names through the storage rows, and node goes last.
        if (children.size() == 1) {
            String sNode = children.get(0);
            query.add("DELETE FROM attrval WHERE id_node = " + sNode);
            query.add("DELETE FROM default_values WHERE id_node =" + sNode);
            query.add("DELETE FROM default_values WHERE id_parent =" + sNode);
            query.add("DELETE FROM filesconfig_node WHERE id_node =" + sNode);
            query.add("DELETE FROM node_group WHERE id_node =" + sNode);
            query.add("DELETE FROM storage_attrs WHERE str_file in(SELECT str_docfile FROM storage WHERE id_node = " + sNode + ")");
            query.add("DELETE FROM storage_version WHERE id_node =" + sNode);
            query.add("DELETE FROM storage WHERE id_node =" + sNode);
            query.add("DELETE FROM user_attrs WHERE id_node =" + sNode);
            query.add("DELETE FROM node WHERE id_node =" + sNode);
            return runMultiSql(query);
        }
        // Several nodes are handled in the chunks that AttrParser.processBy1000 hands over; their
        // dependent rows are deleted, but the node rows are only marked with n_mode 102 and
        // removed later.
        AttrParser.processBy1000(children, obj -> {
            String sObj = String.join(",", obj);
            query.add("DELETE FROM attrval WHERE id_node IN(" + sObj + ")");
            query.add("DELETE FROM default_values WHERE id_node IN(" + sObj + ")");
            query.add("DELETE FROM default_values WHERE id_parent IN(" + sObj + ")");
            query.add("DELETE FROM filesconfig_node WHERE id_node IN(" + sObj + ")");
            query.add("DELETE FROM node_group WHERE id_node IN(" + sObj + ")");
            query.add("DELETE FROM storage_attrs WHERE str_file in(SELECT str_docfile FROM storage WHERE id_node IN(" + sObj + "))");
            query.add("DELETE FROM storage_version WHERE id_node IN(" + sObj + ")");
            query.add("DELETE FROM storage WHERE id_node IN(" + sObj + ")");
            query.add("DELETE FROM user_attrs WHERE id_node IN(" + sObj + ")");
            query.add("UPDATE node SET n_mode = 102 WHERE id_node IN(" + sObj + ")");
        });
        boolean res = runMultiSql(query);
        // runCycle runs a delete that removes only marked nodes that have no child, so a parent
        // can go only after its children have been deleted.
        if (res)
            res = runCycle("DELETE FROM node n WHERE n.n_mode = 102 AND NOT EXISTS(SELECT n2.id_node "
                    + "FROM node n2 WHERE n2.id_parent = n.id_node)");
        // On failure every node with mode 102 is set back to 100, including marked nodes from
        // other calls.
        if (!res)
            runSql("UPDATE node SET n_mode = 100 WHERE n_mode = 102");
        return res;
    }

    @Override
    public boolean setOrder(List<Long> nodes) {
        // Each node gets its list index as n_order, e.g. [7, 3] gives node 7 order 0 and node 3
        // order 1, and the index gets the same order; the method always returns true.
        StreamDM.intRange(0, nodes.size(), i -> update("node", "id_node = %d", nodes.get(i)).set("n_order", i));
        con.solrAttr().setOrder(nodes);
        return true;
    }

    /**
     * The target's own values and inheritance rows are cleared, then the source's attribute
     * values, node file cells and storage rows are copied; the storage copies point to the same
     * str_docfile names, and no file versions or file attributes are copied.
     */
    private static List<String> copySQLs(long node, long newNode) {
        List<String> sjDel = new ArrayList<>();
        sjDel.add("DELETE FROM attrval WHERE id_node = " + newNode);
        sjDel.add("DELETE FROM default_values WHERE id_node = " + newNode);
        sjDel.add("INSERT INTO attrval(id_node, id_attr, data) "
                + "SELECT " + newNode + ", id_attr, data FROM attrval WHERE id_node = " + node);
        sjDel.add("INSERT INTO filesconfig_node(id_node, n_order, filetype, str_name) "
                + "SELECT " + newNode + ", n_order, filetype, str_name FROM filesconfig_node WHERE id_node = " + node);
        sjDel.add("INSERT INTO storage(id_node, n_order, str_docfile, edit_time, size) "
                + "SELECT " + newNode + ", n_order, str_docfile, edit_time, size FROM storage WHERE id_node = " + node);
        return sjDel;
    }

    @Override
    public long copy(long node, long newParent, int copychild, Set<Long> created) {
        // created holds the nodes made in this run; skipping them stops the recursion from copying
        // a fresh copy again when a node is copied into its own subtree.
        if (created.contains(node))
            return -1;
        Node nd = scalar("SELECT id_itemtype, str_label, n_order FROM node WHERE id_node = %d",
                db -> Node.of(node, db.ival(0), db.sval(1), db.ival(2)), null, node);
        // A missing node, a type of -1 or an empty label gives -1, and nothing is created.
        if (nd == null || nd.type == -1 || DMUtils.isEmpty(nd.label))
            return -1;
        List<Node> parents = new ArrayList<>();
        // isLight = true makes add skip inheritance and the label attribute; both are filled from
        // the source below.
        long newNode = add(newParent, nd, con.user(), true, parents);
        if (newNode == -1)
            return -1;
        runMultiSql(copySQLs(node, newNode));
        created.add(newNode);
        // The source's inherited attributes are resolved again against the new parent's ancestors
        // collected in parents.
        calcInheritsCreateMove(newNode, parents, inheritNodeAttrs(node), null);
        con.solrAttr().copyAttrs(node, newNode, attrValsDB(newNode));
        // copychild 1 or 2 also copies the direct children listed in the index, and each recursive
        // call handles its own children; other values copy only this node.
        if (copychild == 1 || copychild == 2)
            StreamDM.streamDM(con.solrAttr().children(node)) // Ищем детей в солр, непосредственных детей, дальше рекурсия разберется
                    .forEach(ln -> copy(ln, newNode, copychild, created));

        return newNode;
    }

    private void fillRecFiles(List<String> nodes, List<Node> recFiles) {
        // The ids are put into both IN lists, so each batch must hold numeric ids. Both halves
        // pick files from cells of filetype 0: the first from type-configured slots below 1000,
        // the second from node-configured slots above 999.
        String snodes = StreamDM.streamDM(nodes).join(",");
        String sql = "SELECT DISTINCT s.id_node, s.str_docfile "
                + "FROM node n "
                + "join storage s on n.id_node = s.id_node "
                + "join filesconfig f on f.id_type = n.id_itemtype "
                + "WHERE n.id_node IN (%s) and f.filetype = 0 "
                + "AND s.n_order < 1000 "
                + "union " 
                + " SELECT DISTINCT s.id_node, s.str_docfile "
                + "FROM storage s "
                + "join filesconfig_node fn on fn.id_node = s.id_node  "
                + "WHERE s.id_node IN (%s) AND s.n_order > 999 and fn.filetype = 0 "
                + "and fn.n_order = s.n_order ";
        rows(sql, row -> {
                Node nd = Node.of(row.lval(0), row.sval(1));
                // recFiles is shared across batches, so a file name seen before, ignoring case, is
                // kept only once in the whole run.
                if (StreamDM.streamDM(recFiles).noneMatch(rf -> rf.label.equalsIgnoreCase(nd.label)))
                    recFiles.add(nd);
        }, snodes, snodes);
    }

    @Override
    public List<FileNode[]> childFiles(long node) {
        List<String> children = con.solrAttr().allChildren(node);
        // The node itself is placed first, ahead of all its descendants from the index.
        children.add(0, DMUtils.assertNull(node));
        List<Node> recFiles = new ArrayList<>();
        AttrParser.processBy1000(children, obj -> fillRecFiles(obj, recFiles));
        if (DMUtils.isEmpty(recFiles))
            return new ArrayList<>();
        List<FileNode[]> lst = new ArrayList<>();
        List<String> queries = new ArrayList<>();
        recFiles.forEach(nd -> {
            // Names that FileNode.parseName rejects (null) are left alone; for the others, storage
            // is switched to the version string of the second returned FileNode.
            FileNode[] fn = FileNode.parseName(nd.label, nd.id);
            if (fn != null) {
                lst.add(fn);
                queries.add("UPDATE storage SET str_docfile = '" + sqlStr(fn[1].version) + "' WHERE id_node = " + nd.id + " AND str_docfile = '" + sqlStr(nd.label) +"'");
            }
        });
        if (DMUtils.isNotEmpty(queries))
            runMultiSql(queries);
        return lst;
    }

    @Override
    public void setFile(FileNode fn, String name, long size) {
        // The old file's attribute row and storage row are removed first, so the slot never holds
        // two rows.
        String fileold = file(fn);
        if (DMUtils.isNotEmpty(fileold)) {
            del("storage_attrs", "str_file ='%s'", sqlStr(fileold));
            del("storage", "id_node = %d AND n_order = %d", fn.node, fn.pos);
        }
        // An empty name also deletes all versions of the slot, while a new name keeps them.
        if (DMUtils.isNotEmpty(name)) {
            insert("storage").col("id_node", fn.node)
                    .col("n_order", fn.pos)
                    .col("str_docfile", name)
                    .colNow("edit_time")
                    .col("size", size)
                    .run();
        } else
            del("storage_version", "id_node = %d AND n_order = %d", fn.node, fn.pos);
    }

    @Override
    public boolean addFileCell(String cell, int cellType, long node) {
        // The new cell is appended after the highest n_order of the node's cells.
        int maxOrder = iscalar("SELECT max(n_order) FROM filesconfig_node WHERE id_node = %d", node) + 1;
        return insert("filesconfig_node").col("id_node", node)
                .col("n_order", maxOrder)
                .col("filetype", cellType)
                .col("str_name", cell)
                .run();
    }

    @Override
    public void setType(long node, int type) {
        // Only attribute values that the new type also defines are kept. If the new type has
        // attributes 5 and 7, values with other ids are deleted; a type with no attributes deletes
        // all values.
        List<Integer> newattrs = new ArrayList<>();
        rows("SELECT id_attr FROM type_attr WHERE id_type = %d", row -> newattrs.add(row.ival(0)), type);
        String sf = DMUtils.isEmpty(newattrs) ? "" : " AND id_attr NOT IN(" +
                StreamDM.streamDM(newattrs).map(Object::toString).join(",") +")";

        // date_last is written as a text literal from pgDateNow, and the index's Type field is
        // updated afterwards.
        runMultiSql(List.of("DELETE FROM attrval WHERE id_node = " + node + sf,
                "UPDATE node SET id_itemtype = " + type + ", date_last = '" + pgDateNow() + "' WHERE id_node = " + node)
        );
        con.solrAttr().setAttr("Type", node, DMUtils.assertNull(type));
    }

    // удаляем файл, из всех таблиц где он есть, всплываем старшие секции
    @Override
    public List<Integer> delFileCell(FileNode fn) {
        // fn.pos is the storage position, and its config row sits at pos - 1000; storage_attrs is
        // deleted before storage because its subquery reads the storage rows.
        runMultiSql(List.of("DELETE FROM filesconfig_node WHERE id_node = " + fn.node + " AND n_order = " + (fn.pos-1000),
                "DELETE FROM storage_version WHERE id_node = " + fn.node + " AND n_order = " + fn.pos,
                "DELETE FROM storage_attrs WHERE str_file in(SELECT str_docfile FROM storage WHERE id_node = "
                        + fn.node + " AND n_order = " + fn.pos + ")",
                "DELETE FROM storage WHERE id_node = " + fn.node + " AND n_order = " + fn.pos));
        
        String sql = "SELECT n_order FROM filesconfig_node WHERE id_node = %d AND n_order > %d";
        // Returns the storage positions of the cells after the deleted one. With cells 0, 1, 2 and
        // fn.pos = 1001, the result is [1002].
        List<Integer> res = list(sql, row -> 1000 + row.ival(0), fn.node, fn.pos-1000);
        List<Type> fAll = list("SELECT STR_NAME, FILETYPE FROM filesconfig_node WHERE id_node = %d ORDER BY N_ORDER",
                row -> Type.of(row.ival(1), row.sval(0)), fn.node);
        
        // The remaining cells are renumbered 0..k-1 in their old order by deleting all of the
        // node's config rows and reinserting them; in the example, cells 0 and 2 become 0 and 1.
        List<IInsertCmd> lins = StreamDM.intRange(0, fAll.size()).mapList(i -> insert("filesconfig_node")
                .cols("id_node", "n_order", "filetype", "str_name")
                .vals(fn.node, i, fAll.get(i).id, fAll.get(i).name));
        delInsert(delCmd("filesconfig_node", "id_node = %d", fn.node), lins);
        return res;
    }

    @Override
    public boolean sort(long node) {
        // Clearing n_order for all direct children removes any manual order, in the database and
        // in the index.
        boolean res = update("node", "id_parent = %d", node).set("n_order", null);
        con.solrAttr().clearOrder(node);
        return res;
    }

    @Override
    public Type fileCell(FileNode fn) {
        // Positions below 1000 come from the type's file configuration, using fn.nodeType when
        // known so that no type lookup is needed; higher positions come from the node's own cells
        // at pos - 1000, with null when there is none.
        if (fn.pos < 1000) {
            int type = fn.nodeType == -1 ? type(fn.node) : fn.nodeType;
            return con.iconf().fileCell(type, fn.pos);
        }
        return scalar("SELECT filetype, str_name FROM filesconfig_node WHERE id_node = %d AND n_order = %d",
                row -> Type.of(row.ival(0, 0), row.sval(1)), null, fn.node, fn.pos-1000);
    }

    @Override
    public void setFileSize(FileNode fn, long size) {
        update("storage", "id_node = %d AND n_order = %d", fn.node, fn.pos).set("size", size);
    }

    @Override
    public List<List<String>> files(long node) {
        // Each entry is [position, file, cell name]; the name is null when no config row matches,
        // and positions of node cells keep their 1000 offset.
        String sql = "(SELECT s.n_order, s.str_docfile, f.str_name FROM storage s "
                + "INNER JOIN node n ON s.id_node = n.id_node "
                + "LEFT OUTER JOIN filesconfig f ON f.id_type = n.id_itemtype AND f.n_order = s.n_order "
                    + "WHERE s.id_node = %d AND s.n_order < 1000 ORDER BY s.n_order) "
                + "UNION "
                + "(SELECT s.n_order, s.str_docfile, fn.str_name "
                + "FROM storage s "
                + "LEFT OUTER JOIN filesconfig_node fn ON fn.id_node = s.id_node AND fn.n_order = (s.n_order-1000) "
                    + "WHERE s.id_node = %d AND s.n_order >= 1000 ORDER BY s.n_order)";
        return list(sql, row -> StreamDM.listDM(new String[]{DMUtils.assertNull(row.ival(0)), row.sval(1), row.sval(2)}), node, node);
    }

    @Override
    public long fileSize(FileNode fn) {
        return lscalar0("SELECT size FROM storage WHERE id_node = %d AND n_order = %d", fn.node, fn.pos);
    }

    @Override
    public LocalDateTime fileEdited(FileNode fn) {
        return scalar("SELECT edit_time FROM storage WHERE id_node = %d AND n_order = %d", row -> row.localDate(0), null, fn.node, fn.pos);
    }

    @Override
    public boolean setFileCell(FileNode fn, String cell) {
        return update("filesconfig_node", "id_node = %d AND n_order = %d", fn.node, fn.pos - 1000)
                .set("str_name", cell);
    }

    @Override
    public boolean canAdd(int parentType, int childType) {
        return exists("id_itemtype2", "itemtype_ref", "id_itemtype1 = %d AND id_itemtype2 = %d", parentType, childType);
    }

    @Override
    public LocalDateTime created(long node) {
        return scalar("SELECT date_create FROM node WHERE id_node = %d", row -> row.localDate(0), null, node);
    }
    
    @Override
    public LocalDateTime changed(long node) {
        return scalar("SELECT date_last FROM node WHERE id_node = %d", row -> row.localDate(0), null, node);
    }

    @Override
    public Node parentNode(long lnode) {
        return scalar("SELECT n2.id_node, n2.id_itemtype, n2.str_label FROM node n1, node n2 "
                + "WHERE n1.id_node = %d AND n2.id_node = n1.id_parent",
                db -> Node.of(db.lval(0), db.ival(1), db.sval(2)), Node.of(-1L), lnode);
    }

    @Override
    public String nodeLabelByFile(long node, String file, AtomicInteger type) {
        // The label is returned and the type is written into the caller's AtomicInteger; nodes
        // with n_mode 100 are excluded, and when no row matches the result is "" and type is left
        // unchanged.
        return scalar("SELECT n.id_itemtype, n.str_label FROM node n, storage s "
                + "WHERE n.id_node = s.id_node AND n.id_node = %d AND s.str_docfile = '%s' "
                + "AND (n.n_mode IS NULL OR n.n_mode<>100)", 
                row -> {
                    type.set(row.ival(0));
                    return row.sval(1);
                }, "", node, sqlStr(file));
    }

    @Override
    public boolean setFileNodeCells(long node, List<Type> cells) {
        // Replaces the whole cell list with entries numbered 0..n-1; a null or empty list only
        // deletes.
        List<IInsertCmd> ins = DMUtils.isEmpty(cells) ? new ArrayList<>() : 
                StreamDM.intRange(0, cells.size()).mapList(i -> insert("filesconfig_node")
                    .cols("id_node", "n_order", "filetype", "str_name")
                    .vals(node, i, cells.get(i).id, cells.get(i).name));
        return delInsert(delCmd("filesconfig_node", "id_node = " + node), ins);
    }

    @Override
    public void exportFileNames(long node, Map<String, String> res) {
        // Keys are "F" plus position + 1: slot 0 becomes "F1" and node cell 1000 becomes "F1001".
        rows("SELECT n_order, str_docfile FROM storage WHERE id_node = %d", row -> 
                    res.put("F" + (row.ival(0) + 1), row.sval(1)), node);
    }

    @Override
    public String userCard(long node, long user) {
        // A negative node gives "" without a query.
        return node < 0 ? "" : sscalar("SELECT xml_card FROM user_attrs WHERE id_user = %d AND id_node = %d", user, node);
    }

    @Override
    public void setUserCard(long node, String xml) {
        // The card belongs to the current user; an empty xml passes null as the insert, so only
        // the existing card is deleted.
        delInsert(delCmd("user_attrs", "id_node = %d AND id_user = %d", node, con.user()),
                (DMUtils.isEmpty(xml) ? null : 
                    insert("user_attrs")
                            .col("id_node", node)
                            .col("id_user", con.user())
                            .col("xml_card", xml)));
    }

    @Override
    public CardNode card(long node, int view, List<Long> nav) {
        return new CardHelpSql(con, node, view, nav).build();
    }
    
    @Override
    public List<String> attrSVals(long node, List<Integer> attrs) {
        // node -1 or no attributes gives null, not an empty list.
        if (node == -1 || DMUtils.isEmpty(attrs))
            return null;
        // An id found in users is read as a user, even when a node with the same id exists.
        if (exists("id_user", "users", "id_user = %d", node)) { // Если спрашивают по пользователю специально запрашиваем в базе
            return StreamDM.streamDM(attrs).mapList(ida -> DMUtils.assertNull(User.of(node).attrDB(ida, con)));
        }
        Map<Integer, String> mp = attrSValsDB(node, null);
        // The values follow the order of attrs, and a missing value is "".
        return StreamDM.streamDM(attrs).mapList(ida -> mp.getOrDefault(ida, ""));
    }
    
    @Override
    public Map<Integer, String> attrSVals(long node) {
        // Negative keys add node data to the attribute values: -1 label, -2 type, -3 created, -4
        // last changed, -5 parent, -6 grandparent (one more query through parent).
        Map<Integer, String> mp = attrSValsDB(node, null);
        rows("SELECT str_label, id_parent, id_itemtype, date_last, date_create FROM node WHERE id_node = %d", row -> {
            mp.put(-1, row.sval0());
            mp.put(-2, DMUtils.assertNull(row.ival(2)));
            mp.put(-3, row.strDate(4, "dd.MM.yyyy HH:mm:ss"));
            mp.put(-4, row.strDate(3, "dd.MM.yyyy HH:mm:ss"));
            long idp = row.lval(1);
            mp.put(-5, DMUtils.assertNull(idp));
            mp.put(-6, DMUtils.assertNull(parent(idp)));
            
        }, node);
        return mp;
    }

    @Override
    public boolean inherit(int attr, long node) {
        return exists("id_parent", "default_values", "id_node = %d AND id_attr = %d", node, attr);
    }
    
    @Override
    public boolean hasNodeAttr(int attr, long node) {
        return exists("SELECT a.id_attr FROM type_attr a, node n WHERE a.id_attr = " + attr + " AND a.id_type = n.id_itemtype AND n.id_node = " + node);
    }

    // Тут по каким полям изменились записи (перечисляем конктерные поля, перечисляя сразу их id) 
    private boolean setAttrsBatch(long node, List<Node.AttrVal> vals, boolean withChilds, boolean isAdd) {
        // calcBytes fills each value's prefix and bytes, and only values with a prefix are
        // written.
        StreamDM.streamDM(vals).forEach(Node.AttrVal::calcBytes);
        BatchCmd batchInsert = new BatchCmd();
        List<Node.AttrVal> realVals = StreamDM.streamDM(vals).filterList(av -> DMUtils.isNotEmpty(av.prefix));
        // The conflict clause updates only when the stored data really differs, so a count of 0
        // means unchanged; the ? in it is bound to av.attr.
        StreamDM.streamDM(realVals).forEach(av -> batchInsert.add(
            insert("attrval")
                    .col("id_node", node)
                    .col("id_attr", av.attr)
                    .col("data", av.bval)
                    .onConflict("(id_node, id_attr) DO UPDATE SET data=EXCLUDED.data WHERE attrval.id_node = " + node 
                            + " AND attrval.id_attr = ? AND ((attrval.data is NULL AND EXCLUDED.data IS NOT NULL) "
                            + "OR (EXCLUDED.data IS NOT NULL AND attrval.data != EXCLUDED.data) OR (attrval.data is NOT NULL AND EXCLUDED.data IS NULL))",
                    av.attr)));
        
        // A null result means the batch failed, and nothing after it runs.
        int[] res = batchInsert.execute();
        if (res == null)
            return false;
        
        if (StreamDM.streamDM(res).anyMatch(r -> r > 0))
            update("node", "id_node = %d", node).set("date_last", new Timestamp(DMUtils.time(LocalDateTime.now())));
        
        // Counts are matched to realVals by index, which relies on the batch keeping the order in
        // which commands were added.
        List<Node.AttrVal> changed = StreamDM.intRange(0, realVals.size()).filter(i -> res[i] > 0).mapList(realVals::get);
        // Теперь все действительно измененное пишем в солр
        if (!isAdd)
            con.solrAttr().setAttrs(StreamDM.streamDM(changed).mapList(av -> FieldSolr.of(av.prefix, av.val)), node);    
        
        if (withChilds) {
            // When noDefChilds is false, every changed value is passed on; when it is true, only
            // attributes for which noChildParentAttr is false are.
            boolean noDefChilds = con.cache().noDefChilds(con);
            Map<Integer, Boolean> mpNoChild = StreamDM.streamDM(changed).toMap(av -> av.attr, av -> con.cache().noChildParentAttr(av.attr, con));
            List<Node.AttrVal> needChange = StreamDM.streamDM(changed).filterList(av -> !noDefChilds || !mpNoChild.get(av.attr));
            if (DMUtils.isNotEmpty(needChange)) {
                Map<Integer, List<Long>> mpDef = new HashMap<>();
                String sAttrs = String.join(",", StreamDM.streamDM(needChange).mapList(av -> DMUtils.assertNull(av.attr)));
                // The nodes that inherit this node's changed attributes are grouped by attribute
                // from default_values.
                rows("SELECT id_node, id_attr FROM default_values WHERE id_parent = %d AND id_attr IN(%s)", row -> {
                    int ida = row.ival(1);
                    mpDef.computeIfAbsent(ida, key -> new ArrayList<>());
                    mpDef.get(ida).add(row.lval(0));
                }, node, sAttrs);
                
                StreamDM.streamDM(needChange).forEach(av -> 
                {
                    List<Long> defNodes =  mpDef.get(av.attr);
                    if (DMUtils.isNotEmpty(defNodes)) {
                        con.solrAttr().setAttrNodes(av.prefix, defNodes, av.val);
                        // Each inheriting node gets the new bytes and index value directly, and
                        // setAttrBytesDb does not pass the change on any further.
                        defNodes.forEach(ln -> setAttrBytesDb(av.attr, av.prefix, ln, av.bval));
                    }
                    if (!mpNoChild.get(av.attr)) {
                        // When defNodes exists, it is reused and this node is appended to it, so
                        // mpDef's list changes too; with isAdd the node itself is left out.
                        List<Long> children = defNodes == null ? new ArrayList<>() : defNodes; // В список тех узлов, которые есть в таблице также и этот
                        if (!isAdd)
                            children.add(node);
                        children.forEach(iChild -> 
                        {
                            Attr.of(av.attr).setChildAttrs(iChild, av.val, con);
                        });
                    }
                });
            }
        }
        return true;
    }
    
    @Override
    public boolean setAttrsBatch(long node, List<Node.AttrVal> vals) {
        // The public form neither passes changes to inheriting nodes nor skips the index.
        return setAttrsBatch(node, vals, false, false); 
    }

    @Override
    public void setInherit(int attr, long node, boolean inherit) {
        // Switching inheritance on drops the node's own link, asks Attr.inheritParent for the
        // ancestor that supplies the value, links to it and copies its value; when none is found
        // (-1), the node is left without a link.
        if (inherit) {
            del("default_values", "id_node =  %d AND id_attr =  %d", node, attr);
            long idp = (Attr.of(attr)).inheritParent(node, con);
            if (idp != -1) {
                insert("default_values").col("id_node", node).col("id_attr", attr).col("id_parent", idp).run();
                Attr atr = Attr.of(attr);
                atr.setVal(node, atr.val(idp, con), con);
            }
        } else {
            // Switching inheritance off makes this node the source for every descendant that has a
            // link for this attribute, before the node's own link is removed.
            List<String> children = con.solrAttr().allChildren(node);
            if (DMUtils.isNotEmpty(children)) {
                update("default_values", "id_node IN(%s) AND id_attr = %d", String.join(",", children), attr).set("id_parent", node);
            }
            del("default_values", "id_node = %d AND id_attr = %d", node, attr);
        }
    }

    // Дочерние атрибуты с child_mode = 2 для типа узла
    @Override
    public List<Attr> fileChildParams(long node) {
        String sql = "SELECT id_attr, id_refattr, id_parentattr FROM child_attrs "
                + "WHERE id_type = %d AND child_mode = 2";
        return list(sql, row -> Attr.child(row.ival(0), row.ival(1), row.ival(2)), type(node));
    }

    // Первое число из stypes конфигурации таблицы; значения меньше -1000 переводятся в -aorder - 1001
    @Override
    public int fileRefOrder(int refAttr) {
        // Only the first number of stypes counts; -1005 gives 1005 - 1001 = 4, while -1000 and
        // above stay as they are; no config gives 0.
        String sTypes = sscalar("SELECT stypes FROM tableconfig WHERE id_attr = %d", refAttr);
        if (DMUtils.isNotEmpty(sTypes)) {
            int aorder = DMUtils.parseInt(sTypes.split("[:,]")[0]); // 9:345,-1 в данном случае возьмем 9
            return aorder < -1000 ? (-aorder - 1001) : aorder;
        }
        return 0;
    }

    @Override
    public void setNodesMode(List<String> children, int mode) {
        // mode -1 stores NULL; an empty list does nothing.
        if (DMUtils.isNotEmpty(children))
            update("node", "id_node in(%s)", String.join(",", children)).set("n_mode", (mode == -1 ? null : mode));
    }

    /**
     * One query is run for each source node, and the result is keyed by attribute only;
     * calcInheritsCreateMove gives each attribute a single source, so the keys do not collide.
     */
    private Map<Integer, byte[]> attrBytes(Map<Long, List<Integer>> mpValNodes) {
        Map<Integer, byte[]> mpVals = new HashMap<>();
        mpValNodes.forEach((rn , attrs) -> {
            String sAttrs = String.join(",", StreamDM.streamDM(attrs).mapList(DMUtils::assertNull));
            rows("SELECT id_attr, data FROM attrval WHERE id_attr IN(%s) AND id_node = %d", row -> {
                mpVals.put(row.ival(0), row.bytes(1));
            }, sAttrs, rn);
        });
        return mpVals;
    }
    
    @Override
    public Map<Integer, byte[]> attrBytes(long node, List<Integer> attrs) {
        Map<Integer, byte[]> mpVals = new HashMap<>();
        String sAttrs = String.join(",", StreamDM.streamDM(attrs).mapList(DMUtils::assertNull));
        rows("SELECT id_attr, data FROM attrval WHERE id_attr IN(%s) AND id_node = %d", 
                row -> mpVals.put(row.ival(0), row.bytes(1)), sAttrs, node);
        return mpVals;
    }

    // Значения атрибутов по узлам: id_attr -> (id_node -> значение)
    @Override
    public Map<Integer, Map<Long, Object>> attrVals(List<Long> nodes, List<Integer> attrs) {
        // Values are decoded with the attribute's type through AttrType.fromDB; pairs without a
        // row are left out of the inner maps.
        String sAttrs = String.join(",", StreamDM.streamDM(attrs).mapList(DMUtils::assertNull));
        String sNodes = String.join(",", StreamDM.streamDM(nodes).mapList(DMUtils::assertNull));
        
        Map<Integer, Map<Long, Object>> mp = new HashMap<>();
        rows("SELECT id_attr, id_node, data FROM attrval WHERE id_attr IN(%s) AND id_node IN(%s)", row -> {
                int ida = row.ival(0);
                long idn = row.lval(1);
                byte[] bytes = row.bytes(2);
                Object oval = AttrType.of(con.iconf().attrType(ida)).fromDB(bytes);
                mp.computeIfAbsent(ida, key -> new HashMap<>());
                mp.get(ida).put(idn, oval);
        }, sAttrs, sNodes);
        return mp;
    }

    /**
     * attrs is emptied as attributes are resolved, so the caller's set must be mutable and is
     * changed by this call.
     */
    private void calcInheritsCreateMove(long node, List<Node> parents, Set<Integer> attrs, Map<String, Object> lMap, boolean isAdd) {
        if (DMUtils.isEmpty(attrs)) // Для запрошенных атрибутов вычисляем их наследования
            return;
        // parents runs from the nearest ancestor towards the root, so each attribute is taken from
        // the closest ancestor whose type defines it.
        for (Node nip: parents) {
            List<Integer> typeattrs = attrIds(nip.type);// Смотрим, какие атрибуты типа узлы у этого узла
            if (typeattrs == null)
                continue;
            List<Integer> exattrs = new ArrayList<>(attrs);
            exattrs.retainAll(typeattrs);
            if (DMUtils.isNotEmpty(exattrs)) {
                String sAttrs = String.join(",", StreamDM.streamDM(exattrs).mapList(DMUtils::assertNull));
                // Ответственные для узлов изменяемых атрибутов, может быть не этот узел
                Map<Integer, Long> mpRealNodes = inheritParentDef(sAttrs, nip.id);
                // Удаляем старые наследования, если есть
                delCmd("default_values", "id_node = %d AND id_attr IN(%s)", node, sAttrs).run();

                Map<Integer, Long> mp = StreamDM.streamDM(exattrs).toMap(at -> at, at -> {
                    long realNode = mpRealNodes.getOrDefault(at, -1L);
                    return realNode == -1 ? nip.id : realNode;
                });

                // Тут вычисляем в какой ноде взять атрибуты, которые до сего времени наследовались (в этой же ноде, в родительской или выше)
                BatchCmd batchInsert = new BatchCmd();
                mp.forEach((exa, realNode) -> // Цикл по возможным атрибутам-кандидатам на наследование
                {  
                    // The new links are written before values are copied, so setAttrsBatch below
                    // already sees the node as inheriting.
                    batchInsert.add(insert("default_values").col("id_node", node).col("id_attr", exa).col("id_parent", realNode));
                });
                batchInsert.execute();
                Map<Long, List<Integer>> mpValNodes = new HashMap<>();
                mp.forEach((exa, realNode) -> {
                    mpValNodes.computeIfAbsent(realNode, key -> new ArrayList<>());
                    mpValNodes.get(realNode).add(exa);
                });
                Map<Integer, byte[]> mpVals = attrBytes(mpValNodes);
                List<Node.AttrVal> nAttrs = new ArrayList<>();
                exattrs.forEach(exa -> {
                    int atp = con.iconf().attrType(exa);
                    Object oval = Attr.of(exa, atp).val(mpVals);
                    nAttrs.add(Node.AttrVal.of(exa, atp, oval));
                });
                // The values are written with passing-on enabled; isAdd keeps them out of the
                // index during creation.
                setAttrsBatch(node, nAttrs, true, isAdd);
                
                nAttrs.forEach(av -> {
                    String prefix = "";
                    if (Attr.of(av.attr, av.atp).isSimple())
                        prefix = KEYS.DB_KEY(av.attr, av.atp);

                    // Simple attributes are also put into lMap as text, so add can send them to
                    // the index with the new node.
                    if (DMUtils.isNotEmpty(prefix) && lMap != null)
                        lMap.put(prefix, AttrType.of(av.atp).strValue(av.val));
                    
                    attrs.remove(av.attr);
                });
            }
            // Once every requested attribute has been resolved, the walk stops without visiting
            // further ancestors.
            if (attrs.isEmpty()) // Все атрибуты только в одном ближайшем ответственном, суммирования нет
                break;
        }        
    }

    @Override
    public void calcInheritsCreateMove(long node, List<Node> parents, Set<Integer> attrs, Map<String, Object> lMap) {
        calcInheritsCreateMove(node, parents, attrs, lMap, false);
    }

    private List<Integer> attrIds(int type) {
        // Attribute ids per type are loaded from type_attr only when the cache has none for that
        // type.
        return con.cache().typeAttrs(type, () -> 
            list("SELECT id_attr FROM type_attr WHERE id_type = %d", row -> row.ival(0), type)
        );
    }

    private Map<Integer, Long> inheritParentDef(String sAttrs, long node) {
        Map<Integer, Long> mp = new HashMap<>(); 
        rows("SELECT id_attr, id_parent FROM default_values WHERE id_node = %d AND id_attr IN(%s)", 
                row -> mp.put(row.ival(0), row.lval(1)), node, sAttrs);
        return mp;
    }

    // Получаем последовательность предков
    private List<Node> parentsReq(long id) {
        // The recursive query climbs from id, collecting parent ids and item types; the longest
        // array holds the whole chain. Entry 0 is id with its own type, and entry i is
        // parents[i-1] with types[i]. For 30 under 20 under 10 the result is (30, t30), (20, t20),
        // (10, t10); the last parents element is never used.
        String sql = "with recursive pl(id_node, id_parent, id_itemtype, parents, atypes) as ("
                + "    select id_node, id_parent, id_itemtype, array[id_parent], array[id_itemtype]"
                + "    from node where id_node = " + id
                    + " union"
                + "    select pl.id_node, node.id_parent, node.id_itemtype, "
                    + " pl.parents || node.id_parent, "
                    + " pl.atypes || node.id_itemtype"
                + "    from pl"
                + "    join node on pl.id_parent = node.id_node"
                + "    )"
                + " select distinct on (id_node) parents, atypes "
                + " from pl "
                + " order by id_node, array_length(parents, 1) desc ";
        List<Node> parents = new ArrayList<>();
        scalar(sql, row -> {
            Array array1 = row.array(0);
            Array array2 = row.array(1);
            Long[] lIds;
            Long[] iTypes;
            try {
                lIds = (Long[])  array1.getArray();
                iTypes = (Long[])  array2.getArray();
            } catch (Exception ex) {
                lIds = null;
                iTypes = null;
            }
            if (lIds != null && iTypes != null) {
                for (int i = 0; i < iTypes.length; i++) {
                    if (i == 0)
                        parents.add(Node.of(id, iTypes[0].intValue(), ""));
                    else
                        parents.add(Node.of(lIds[i-1], iTypes[i].intValue(), ""));
                }
            } else {
                // Разбираем текстовое представление массивов вида {1,2,3}
                String sa1 = row.sval(0);
                String sa2 = row.sval(1);
                if (!sa1.startsWith("{") || !sa2.startsWith("{"))
                    return null;
                String[] ids = sa1.substring(1, sa1.length()-1).split("[,]");
                String[] types = sa2.substring(1, sa2.length()-1).split("[,]");
                StreamDM.intRange(0, types.length, i -> {
                    if (i == 0)
                        parents.add(Node.of(id, DMUtils.parseInt(types[0]), ""));
                    else
                        parents.add(Node.of(DMUtils.parseInt(ids[i-1]), DMUtils.parseInt(types[i]), ""));
                });
            }
            return null;
        }, null);

        return parents;
    }

    @Override
    public long add(long parent, Node nd, long user, boolean isLight, List<Node> setParents) {
        // The sequence gives the next free id, checked with exists; -1 stops the creation before
        // anything is written.
        long node = con.nextSeq(this::exists);
        if (node == -1)
            return -1;

        // The ancestors are read before the insert; the list starts with parent itself and is also
        // what setParents receives.
        List<Node> parents = parentsReq(parent);

        insert("node").col("id_node", node)
                    .col("str_label", nd.label)
                    .col("id_parent", parent)
                    .col("id_itemtype", nd.type)
                    .colNow("date_last")
                    .colNow("date_create")
                    .col("id_user", user).run();
        // Group rights are copied from the parent, and only for groups that have a rights row
        // there; the query at 1170 later reads them for the index.
        runSql("INSERT INTO node_group(id_node,id_group,n_rights) "
                + "SELECT " + node + ",g.id_group, ng1.n_rights "
                + "FROM groups g "
                + "INNER JOIN node_group ng1 ON ng1.id_group=g.id_group AND ng1.ID_NODE=" + parent);
        
        // Параметры нового узла для SOLR
        Object labelObject = null;
        int idal = -1;
        int atp = -1;
        long dcreate = DMUtils.timeWinNow();
        // The index fields for type, order, parent, both dates and user; both dates share one
        // timestamp.
        Map<String, Object> lMap = new HashMap<>(Map.of("ST", DMUtils.assertNull(nd.type),
                "SN", DMUtils.assertNull(nd.order),
                "SP", DMUtils.assertNull(parent),
                "SD", DMUtils.assertNull(dcreate),
                "SC", DMUtils.assertNull(dcreate),
                "SU", DMUtils.assertNull(user))); 
        if (!isLight) {
            List<Integer> dAttrs = con.cache().inheritAttrs(nd.type, con);
            // Inherited attributes are resolved with isAdd = true, so their values go into lMap
            // instead of being sent to the index separately.
            calcInheritsCreateMove(node, parents, dAttrs == null ? null : new HashSet(dAttrs), lMap, true);
        
            // Значение атрибута-метки типа берем из label узла
            idal = labelAttr(nd.type);
            if (idal != -1) {
                atp = con.iconf().attrType(idal);
                String prefix = KEYS.DB_KEY(idal, atp);
                if (AttrTypes.isTextual(atp)) {
                    labelObject = nd.label;
                    lMap.put(prefix, nd.label);
                } else if (AttrTypes.isIntFlag(atp)) {
                    // Integer.MIN_VALUE marks a failed parse, so a label such as "abc" leaves the
                    // attribute unset.
                    int iv = DMUtils.parseInt(nd.label, Integer.MIN_VALUE);
                    if (iv == Integer.MIN_VALUE)
                        idal = -1;
                    else {
                        labelObject = iv;
                        lMap.put(prefix, nd.label);
                    }
                } else if (atp == 11) { // дробное число
                    double db = DMUtils.parseDouble(nd.label, Double.MIN_VALUE);
                    if (db == Double.MIN_VALUE)
                        idal = -1;
                    else {
                        labelObject = db;
                        lMap.put(prefix, DMUtils.trimZeros(String.format("%f", db)));
                    }
                } else if (atp == 4) { // дата
                    LocalDateTime d1 = DMUtils.parseLocalDateTime(nd.label);
                    if (d1 != null) {
                        labelObject = d1;
                        lMap.put(prefix, DMUtils.strDateFull(d1));
                    } else
                        idal = -1;
                } else
                    idal = -1;
            }
        }
        
        String sql = "SELECT id_group FROM node_group WHERE id_node = " + node + " AND n_rights > 0 ";
        rows(sql, row -> lMap.put("G" + row.lval(0), "1"));
        // The node is indexed with all collected fields and the set of ancestor ids.
        con.solrAttr().addNode(node, nd.label, lMap, StreamDM.streamDM(parents).mapSet(ni -> ni.id));
        
        // Rows 0 and 1 of seq_params get the creation time.
        update("seq_params", "id = 0 OR id = 1").set("dlong", dcreate);
        // The label value is written only after the node exists in the index.
        if (idal != -1)
            Attr.of(idal, atp).setVal(node, labelObject, con);
        
        if (setParents != null)
            setParents.addAll(parents);
        
        return node;
    }

    private int labelAttr(int type) {
        // The label attribute is the type's attribute with options = 1, and the lookup is cached
        // per type.
        return con.cache().labelAttr(type, () -> iscalar("SELECT id_attr FROM type_attr WHERE id_type = %d AND options = 1", type));
    }

    // Исходные имена файлов в позиции 0 для узлов
    @Override
    public List<Node> scans(List<Node> nodes) {
        nodes.forEach(ni -> {
            // Each node costs one or two queries; the nodes in the list are changed in place and
            // the same list is returned.
            String file = sscalar("SELECT STR_DOCFILE FROM STORAGE WHERE ID_NODE = %d AND N_ORDER = 0", ni.id);
            ni.file = DMUtils.isEmpty(file) ? "" : sscalar("SELECT STR_ORIGINNAME FROM STORAGE_ATTRS WHERE STR_FILE = '%s'", sqlStr(file));
        });
        return nodes;
    }
    
    @Override
    public Set<Long> nodesWithFiles(List<Node> res) {
        String sNodes = StreamDM.streamDM(res).map(ni -> DMUtils.assertNull(ni.id)).join(",");
        // Returns those of the given ids that have at least one storage row.
        return set("SELECT ID_NODE FROM STORAGE WHERE ID_NODE IN(%s)", row -> row.lval(0), sNodes);
    }

    @Override
    public List<Long> links(int attr, long node, boolean withCheck) {
        // The stored value is decoded as a list of string lists, and the first item of each entry
        // is read as a linked id.
        List<Long> res = StreamDM.streamDM(DMUtils.toDList(String.class, attrBytes(attr, node, null)))
                .mapList(sl -> DMUtils.parseLong(sl.get(0)));
        if (withCheck) {
            // With a check, only ids that are existing nodes or users with a login are kept, and
            // then the index removes the ones the current user's groups may not see.
            res = StreamDM.streamDM(res).filterList(idn -> exists(idn) || DMUtils.isNotEmpty(con.iadmin().login(idn)));
            res = con.solrAttr().checkRights(res, con.iadmin().userGroups());
        }
        
        return res;
    }

    @Override
    public List<Long> setDefaultBytes(int attr, long node, byte[] bval, Object val, String prefix, boolean solr, List<Long> defChildren) {
        // A null defChildren loads the nodes that inherit this attribute from node; an empty list
        // returns without writes.
        List<Long> lst = defChildren == null ? 
                list("SELECT id_node FROM default_values WHERE id_parent = %d AND id_attr = %d", 
                    row -> row.lval(0), node, attr):defChildren;
        if (DMUtils.isNotEmpty(lst)) {
            if (solr)
                con.solrAttr().setAttrNodes(prefix, lst, val);
            lst.forEach(ln -> setAttrBytesDb(attr, prefix, ln, bval));
        }
        return lst;
    }

    @Override
    public Map<Integer, List<Long>> defaultAttrsNodes(long node, List<Integer> attrs) {
        // The attribute ids are joined into the IN list as text.
        String sattrs = StreamDM.intRange(0, attrs.size()).map(i -> attrs.get(i).toString()).join(",");
        Map<Integer, List<Long>> mRes = new HashMap<>();
        rows("SELECT id_node, id_attr FROM default_values WHERE id_parent = %d AND id_attr in(%s)", row -> {
            int ida = row.ival(1);
            mRes.computeIfAbsent(ida, key -> new ArrayList<>());
            mRes.get(ida).add(row.lval(0));
        }, node, sattrs);
        return mRes;
    }

    // Здесь вместо текста передаём бинарные данные
    @Override
    public boolean setAttrBytesDb(int attr, String prefix, long node, byte[] bval) {
        if (bval == null) {
            // A null value only clears data that is not already NULL.
            UpdateJdbc uc =  ((UpdateJdbc)update("attrval", "id_node = %d AND id_attr = %d AND data IS NOT NULL", node, attr));
            uc.set("data", null);
            // resCount 0 means no row changed, so true signals that nothing was written.
            return uc.resCount == 0;
        }
        // The bytes are bound as the single parameter, and the conflict clause updates only when
        // the data differs, so an equal value leaves resCount at 0 and returns true.
        String sql = "INSERT INTO attrval(id_node, id_attr, data) VALUES(" + node + "," + attr 
                + ",?) ON CONFLICT (id_node, id_attr) DO UPDATE SET data=EXCLUDED.data WHERE attrval.id_node = " + node 
                + " AND attrval.id_attr = " + attr + " AND (attrval.data is NULL OR attrval.data != EXCLUDED.data)";
        runSqlParams(sql, bval);
        return resCount == 0;
    }

    @Override
    public boolean hasDefChilds() {
        // Any row in default_values or child_attrs counts as having inherited or child attributes.
        boolean ex = exists("SELECT id_attr FROM default_values");
        if (!ex)
            ex = exists("SELECT id_attr FROM child_attrs");
        return ex;
    }

    @Override
    public byte[] attrBytes(int attr, long node, String prefix) {
        // A negative node gives null without a query.
        return node < 0 ? null : binscalar("SELECT data FROM attrval WHERE id_attr = %d AND id_node = %d", attr, node);
    }

    private Map<String, Object> attrValsDB(long node) {
        Map<String, Object> mp = new HashMap<>();
        rows("SELECT id_attr, data FROM attrval WHERE id_node = %d", row -> {
            int ida = row.ival(0);
            int atp = con.iconf().attrType(ida);
            Attr attr = Attr.of(ida, atp);
            // Only simple attributes are collected, keyed by KEYS.DB_KEY; copy sends this map to
            // the index for the new node.
            if (attr.isSimple()) {
                byte[] val = row.bytes(1);
                Object oVal = AttrType.of(atp).fromDB(val);
                if (oVal != null) {
                    // Dates are converted with DMUtils.timeWin, in the same form that add uses for
                    // its date fields.
                    if (atp == 4) // дата
                        oVal = DMUtils.timeWin((LocalDateTime) oVal);
                    mp.put(KEYS.DB_KEY(attr.id, attr.atp), oVal);
                }
            }
        }, node);
        return mp;
    }

    @Override
    public Map<Integer, String> attrSValsDB(long node, Map<Integer, List<List<String>>> mTables) {
        Map<Integer, String> mp = new HashMap<>();
        rows("SELECT id_attr, data FROM attrval WHERE id_node = %d", row -> {
            int ida = row.ival(0);
            int atp = con.iconf().attrType(ida);
            byte[] val = row.bytes(1);
            // Rows with empty data are skipped, so such an attribute is absent from the map.
            if (DMUtils.isEmpty(val))
                return;
            if (atp == 16) { // бинарные данные в base64
                mp.put(ida, DMUtils.toBase64(val));
            } else if (atp == 2) { // сжатый текст
                mp.put(ida, IOWorker.unzipToStr(val));
            } else if (AttrTypes.isStringable(atp)) {
                mp.put(ida, DMUtils.toStr(val));
            } else if (atp == 8 || atp == 9) { // ссылки
                List<List<String>> refs = DMUtils.toDList(String.class, val);
                if (refs != null)
                    mp.put(ida, StreamDM.streamDM(refs).map(lg -> lg.get(0)).join(","));
            } else if (AttrTypes.isIntFlag(atp)) {
                mp.put(ida, DMUtils.assertNull(DMUtils.toInt(val)));
            } else if (atp == 11) { // дробное число
                mp.put(ida, DMUtils.trimZeros(String.format("%f", DMUtils.toDouble(val))));
            } else if (atp == 4) { // дата
                mp.put(ida, DMUtils.strDate(DMUtils.toLocalDate(val)));
            } else if (atp == 7) { // сжатая таблица
                if (mTables != null)
                    mTables.put(ida, DMUtils.toDList(String.class, IOWorker.unzip(val)));
            }
        }, node);
        return mp;
    }

    @Override
    public Set<Integer> inheritNodeAttrs(long node) {
        return set("SELECT id_attr FROM default_values WHERE id_node = %d", row -> row.ival(0), node);
    }

    @Override
    public void setNodeTime(long node) {
        update("node", "id_node = %d", node).set("date_last", new Timestamp(DMUtils.time(LocalDateTime.now())));
    }

    private String pgDateNow() {
        // Gives the current time as yyyy-MM-dd HH:mm:ss for SQL text, used in setType.
        return DMUtils.strDate(LocalDateTime.now(), "yyyy-MM-dd HH:mm:ss");
    }

    // Значение для подстановки внутрь строкового литерала SQL
    private static String sqlStr(String s) {
        // Each single quote is doubled, so "it's" becomes "it''s"; null stays null.
        return s == null ? null : s.replace("'", "''");
    }
    
    private Timestamp tsFromStr(Map<Integer, String> vals, int key) {
        // A missing or unparsable date gives NULL for the column.
        LocalDateTime ldt = DMUtils.parseLocalDateTime(vals.getOrDefault(key, null));
        return ldt == null ? null : new Timestamp(DMUtils.time(ldt));
    }
    
    // Переносит значение атрибута 3024 с последнего узла, перенесенного из 652309, на одноименный узел в 652309
    @Override
    public void service() {
        Map<String, Long[]> mp1 = new HashMap<>();
        // Maps each label under the target parent to [its node, the chosen moved node]; when
        // labels repeat, the later row replaces the earlier one.
        rows("SELECT str_label, id_node FROM node WHERE id_parent = 652309", row -> {
            mp1.put(row.sval(0), new Long[] { row.lval(1), -1L });
        });
        rows("SELECT str_label, id_node FROM node WHERE id_oldparent = 652309", row -> {
            String sl = row.sval(0);
            long lv = row.lval(1);
            // Among moved nodes with the same label, the one with the highest id is kept.
            if (mp1.containsKey(sl) && (mp1.get(sl)[1] == -1 || mp1.get(sl)[1] < lv))
                mp1.get(sl)[1] = lv;
        });
        
        mp1.forEach((k, v) -> {
            if (v[1] != -1) {
                String pan = DMUtils.assertNull(Attr.of(3024).val(v[1], con));
                // Only non-empty values are copied, so an empty source value keeps the target's
                // value.
                if (DMUtils.isNotEmpty(pan))
                    Attr.of(3024).setVal(v[0], pan, con);
            }
        });
    }
}
