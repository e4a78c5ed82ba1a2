/*
 * Exercises ExtAdmin and the configuration calls of Client on dictionaries, type display rules,
 * task schedules, labels, value merging, file storage, reindexing and configuration backup. Before
 * each test, JobEnv.start and JobEnv.admin supply an administrator client. The setup then adds a
 * type and binds one new attribute to it, and most tests work on these two. Tests that touch nodes
 * call JobEnv.needSolr first. Several tests check results directly in the database or the storage
 * folder rather than through the client.
 */
package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Task;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.Catalog;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Administration of data and configuration: dictionaries, type display, task schedules, labels, value merging, storage, reindex, configuration backup. */
class AdminDataJobsTest {
    Client c;
    ExtAdmin a;
    int type, attr;

    @BeforeEach
    void start() throws Exception {
        JobEnv.start();
        c = JobEnv.admin();
        a = c.admin();
        // Id -1 asks setType and addAttr to create a new entry and return its id; the second
        // addAttr call binds the attribute to the type.
        type = c.conf().setType(Type.of(-1, "Org"));
        attr = c.conf().addAttr(Attr.of(-1, "City", 2));
        c.conf().addAttr(Attr.ofType(attr, type));
    }

    // dictionary values as DictWin edits them
    @Test
    void dictionaries() {
        Dict d = Dict.of(c.conf().addAttr(Attr.of(-1, "Color", 3)));
        // The attribute of kind 3 made just above is expected to be the only dictionary listed.
        assertThat(a.dicts()).extracting(x -> x.name).containsExactly("Color");
        // The first value of an empty dictionary gets id 1.
        assertThat(a.addDictVal(d, "red")).isEqualTo(1);
        a.addDictVal(d, "green");
        a.addDictVal(d, "red");
        // A repeated value is kept but shown with a counter, so the third entry reads red(1).
        assertThat(a.dictStrs(d)).containsExactly("red", "green", "red(1)");
        // Id 3 is the duplicate added last. Renaming it and moving it first gives blue, red,
        // green.
        assertThat(a.setDictVal(d, 3, "blue")).isTrue();
        assertThat(a.setDictOrder(d, List.of(3, 1, 2))).isTrue();
        assertThat(a.dictStrs(d)).containsExactly("blue", "red", "green");
        // Index 1 in the current order is red, so blue and green remain.
        assertThat(a.delDictVal(d, a.dictVals(d).get(1).id)).isTrue();
        assertThat(a.dictStrs(d)).containsExactly("blue", "green");
        // In mode 1 only values not yet present are added: green is skipped and white is appended.
        // Mode 0, below, replaces the whole list.
        a.importDict(d, List.of("green", "white"), 1);
        assertThat(a.dictStrs(d)).containsExactly("blue", "green", "white");
        a.importDict(d, List.of("x"), 0);
        assertThat(a.dictStrs(d)).containsExactly("x");
    }

    // display mode, label expression and folder levels of a type
    @Test
    void catalogRules() {
        // The label expression names the attribute by its id in angle brackets.
        assertThat(a.setCatalogMode(type, 2, "<" + attr + ">")).isTrue();
        assertThat(a.catalogMode(type)).matches(t -> t.id == 2 && t.name.equals("<" + attr + ">"));
        Type level = Type.of(0, "Folder");
        level.boolParam = true;
        // The level with id 0 keeps its boolParam, and saving an empty list clears every level.
        assertThat(a.setCatalogRules(type, List.of(level, Type.of(type, "")))).isTrue();
        assertThat(a.catalogRules(type)).extracting(t -> t.id).containsExactly(0, type);
        assertThat(a.catalogRules(type).get(0).boolParam).isTrue();
        assertThat(a.setCatalogRules(type, List.of())).isTrue();
        assertThat(a.catalogRules(type)).isEmpty();
    }

    // a task's schedule as TaskScheduleDlg saves it
    @Test
    void taskSchedule() {
        // The schedule save below must keep the name given here at creation.
        int id = c.conf().setTask(Task.of(-1, "nightly", attr, 0, ""));
        Task t = c.conf().task(id);
        t.enabled = true;
        t.repeated = 2;
        t.timeStart = 3600_000;
        t.attrStr = "1,3,5";
        assertThat(c.conf().setTaskSchedule(t)).isTrue();
        Task s = c.conf().task(id);
        assertThat(s.name).isEqualTo("nightly");
        assertThat(s.enabled).isTrue();
        assertThat(s.repeated).isEqualTo(2);
        assertThat(s.timeStart).isEqualTo(3600_000);
    }

    // label mode: labels recalculated from the type's label expression over its nodes
    @Test
    void recalcLabels() {
        JobEnv.needSolr();
        long n = c.node().addNode(Node.of(-1, type, "x"), 0);
        c.node().setCardValue(attr, n, "Tver");
        a.setCatalogMode(type, 0, "Org <" + attr + ">");
        // The node must already be listed under the type before its label is computed from the
        // expression.
        assertThat(c.node().typeIds(type)).containsExactly(n);
        // The expression is fetched through adminF and evaluated for the node, giving the type
        // word followed by the City value.
        String label = Catalog.of(n, -1).calcLabel(c.<String>adminF(adm -> adm.catalogLabel(type)), c);
        assertThat(c.node().setLabel(Node.of(n, label))).isTrue();
        assertThat(c.node().label(n)).isEqualTo("Org Tver");
    }

    // distinct values merged into one, then the attribute turned into an integer
    @Test
    void normalize() {
        JobEnv.needSolr();
        long n1 = c.node().addNode(Node.of(-1, type, "a"), 0);
        long n2 = c.node().addNode(Node.of(-1, type, "b"), 0);
        c.node().setCardValue(attr, n1, "Moscow ");
        c.node().setCardValue(attr, n2, "moscow");
        // A trailing space and a change of case make two distinct keys.
        assertThat(c.node().distinctValues(attr, 0, "", type)).containsOnlyKeys("Moscow ", "moscow");
        // Writing one spelling into every node of every key merges them into a single value.
        c.node().distinctValues(attr, 0, "", type).forEach((v, nodes) -> nodes.forEach(nd -> c.node().setCardValue(attr, nd, "Moscow")));
        assertThat(c.node().distinctValues(attr, 0, "", type)).containsOnlyKeys("Moscow");
        // Before the attribute kind changes to 1, n1 is given a value made only of digits.
        c.node().setCardValue(attr, n1, "12");
        assertThat(c.conf().setAttrType(Attr.of(attr, "", 1), i -> "t" + i)).isTrue();
        assertThat(c.conf().attrType(attr)).isEqualTo(1);
    }

    // storage clean-up keeps attached files and drops orphans; storage and database size
    @Test
    void storageMaintenance() throws Exception {
        JobEnv.needSolr();
        long n = c.node().addNode(Node.of(-1, type, "a"), 0);
        c.node().addFileCell("a.txt", 0, n);
        File f = File.createTempFile("doc", ".txt");
        Files.writeString(f.toPath(), "hello");
        // The file is stored for the node under the origin name of the file cell added above, and
        // setFile answers "OK".
        assertThat(c.storage().setFile(FileNode.of(n, 1000).withOrigin("a.txt"), f)).isEqualTo("OK");
        // A file that no node refers to, written straight into the storage folder.
        Files.writeString(JobEnv.files.resolve("orphan.txt"), "x");
        c.storage().cleanStorage();
        try (var files = Files.list(JobEnv.files)) {
            // After the clean-up, exactly one file remains, and it matches the list that the
            // administration side reports.
            assertThat(files.map(p -> p.getFileName().toString()).toList()).hasSize(1).containsExactlyElementsOf(c.<List<String>>adminF(adm -> adm.storageFiles()));
        }
        // The info string starts with the storage path followed by =0=.
        assertThat(c.storage().storageInfo()).startsWith(JobEnv.files + "=0=");
        // A guest gets an empty storage info.
        assertThat(JobEnv.login(2, "guest", false).storage().storageInfo()).isEmpty();
        assertThat(a.dbSize()).isPositive();
    }

    static void sql(String sql) throws Exception {
        // Each call opens its own connection, so rows are written outside the program and its
        // index.
        try (var con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + JobEnv.DB, "dm", "dm")) {
            con.createStatement().execute(sql);
        }
    }

    // full and background reindex bring rows written past the index (e.g. by SQL) into the tree
    @Test
    void reindex() throws Exception {
        JobEnv.needSolr();
        String ins = "INSERT INTO node(id_node, str_label, id_parent, id_itemtype, date_create, date_last, id_user) VALUES ";
        // The node written by SQL has parent 0, yet the tree, read through the index, doesn't show
        // it yet.
        sql(ins + "(5000, 'Imported', 0, 0, now(), now(), 1)");
        assertThat(c.node().childrenTop(0, 10)).isEmpty();
        // indexSearch returns only when the row is visible, so the next check needs no waiting.
        assertThat(a.indexSearch()).isTrue();
        assertThat(c.node().childrenTop(0, 10)).extracting(nd -> nd.label).containsExactly("Imported");
        sql("DELETE FROM node WHERE id_node = 5000; " + ins + "(5001, 'Second', 0, 0, now(), now(), 1)");
        // lazyIndexSearch returns before the work is done, so the loop polls up to 50 times at 100
        // ms, about five seconds, until the tree holds one row.
        a.lazyIndexSearch();
        for (int i = 0; i < 50 && c.node().childrenTop(0, 10).size() != 1; i++)
            Thread.sleep(100);
        assertThat(c.node().childrenTop(0, 10)).extracting(nd -> nd.label).containsExactly("Second");
    }

    // back up the configuration, change it, apply the backup; a broken file is refused
    @Test
    void updateConfiguration() {
        // The backup is taken before the rename and the extra type.
        byte[] backup = c.conf().conf(0);
        assertThat(backup).isNotEmpty();
        c.conf().setTypeName(Type.of(type, "Org2"));
        c.conf().setType(Type.of(-1, "Extra"));
        // Applying the backup undoes the rename and drops Extra; kind 2 is the kind City got in
        // the setup.
        assertThat(c.conf().setConf(backup, 0, new boolean[]{true, true, true})).isTrue();
        assertThat(c.conf().types()).extracting(t -> t.name).containsExactly("Folder", "Org");
        assertThat(c.conf().attrType(attr)).isEqualTo(2);
        // Three arbitrary bytes are not a configuration, so setConf answers false.
        assertThat(c.conf().setConf(new byte[]{1, 2, 3}, 0, new boolean[3])).isFalse();
    }
}
