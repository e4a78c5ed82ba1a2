/*
 * Runs the client against a live HBase, each run in its own namespace, and is skipped when nothing
 * answers on the ZooKeeper port. A system client built from DMConfig does the work under test. A
 * raw HBaseClient on the same namespace writes seed rows and reads stored cells directly, so each
 * test checks what the client really stored. The setup seeds the root node 0 carrying group 2's
 * rights. The tests cover adding and removing nodes, user expiry and provider lookup, and a
 * configuration export and import in both formats.
 */
package datamaster.db.clients.hbase;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import datamaster.db.DBData;
import datamaster.db.clients.Client;
import datamaster.db.clients.IAdmin;
import datamaster.db.clients.IConf;
import datamaster.db.clients.INode;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.DMConfig;
import datamaster.utils.DMUtils;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.PutCmd;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Nodes, user data and the configuration export through ClientHbase on a running HBase (stubs/hbase,
 * ZooKeeper on localhost:2181), each run in a namespace of its own; skipped when none answers.
 */
class ClientHbaseTest {

    /**
     * The nanoTime remainder gives a suffix of up to six digits, which keeps the rows of one run
     * apart from those of earlier runs.
     */
    private static final String NS = "dmtest" + System.nanoTime() % 1_000_000;
    private static Client client;
    private static HBaseClient db;

    @BeforeAll
    static void setUp() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("localhost", 2181), 2000);
        } catch (Exception ex) {
            // A failed assumption marks every test as skipped rather than failed.
            assumeTrue(false, "no HBase on localhost:2181: " + ex.getMessage());
        }
        // keys in lower case, as DMConfig reads them; Solr is not needed (its failures are logged)
        client = DBData.of(new DMConfig(Map.of("data_source", "hbase", "data_server", "localhost", "db", NS,
                "search_server", "http://127.0.0.1:9/solr", "file_source", "DIR"))).getSystemClient();
        db = new HBaseClient("localhost", NS);
        // start row of a database: the root node, with rights of group 2
        assertTrue(db.put("node", PutCmd.of(0L).add("SL", "Root").add("ST", 0).add("G2", 540672L)));
    }

    @AfterAll
    static void tearDown() {
        // Closes the shared connection pools left open by both clients.
        HBaseClient.closePools();
    }

    @Test
    void nodeAddedReadsBackAndIsListedUnderItsParent() {
        INode inode = client.connectItem().inode();
        long node = inode.add(0, Node.of(-1L, 1, "Child"), 1, true, null);
        assertTrue(node > 0);
        assertEquals("Child", inode.label(node));
        assertEquals(1, inode.type(node));
        assertEquals(0, inode.parent(node));
        // After one add, the counter equals the new id.
        assertEquals(node, client.seq(), "the node counter holds the last id");
        // The seeded root plus the new node.
        assertEquals(2, client.objects());
        Map<String, byte[]> row = db.getAll("node", node);
        assertEquals(540672L, DMUtils.toLong(row.get("G2")), "group rights are copied from the parent");
        List<Long> children = new ArrayList<>();
        // Scans the parent column "SP" of every row; the seeded root has no such cell, so only
        // added nodes are collected.
        db.scan("node", "SP", (key, parent) -> {
            if (DMUtils.toLong(parent) == 0)
                children.add(DMUtils.toLong(key));
        });
        assertEquals(List.of(node), children);
        // a null value deletes the cell, the family "d" is apart from the row's cells
        inode.putLabel(node, null);
        // A deleted label reads back as an empty string, not null.
        assertEquals("", inode.label(node));
        assertTrue(db.put("node", new PutCmd(DMUtils.toBytes(node), DMUtils.toBytes("d")).add("dp5", List.of(7L))));
        // The value can be read back only by naming family "d".
        assertEquals(List.of(7L), DMUtils.toList(Long.class, db.binScalar("node", "dp5", node, DMUtils.toBytes("d"))));
        // getAll returns the row's own cells without the family "d" column.
        assertFalse(db.getAll("node", node).containsKey("dp5"));
        assertTrue(db.del("node", node));
        assertFalse(inode.exists(node));
    }

    @Test
    void userDatesReadAsWrittenAndProviderUserFound() {
        IAdmin admin = client.connectItem().iadmin();
        // An empty group list and null as the third argument are enough to create the user.
        long id = admin.setUser(User.of(-1L, "ivan"), List.of(), null);
        User u = admin.user(id, true);
        u.personal.expires = DMUtils.time(LocalDateTime.now().plusDays(3));
        u.personal.source = -3; // made by the OAuth provider 1 (AdminSql.checkUser: sex = -source-2)
        u.personal.birthday = -1;
        assertTrue(admin.setPersonal(u));
        assertFalse(client.checkLocked(id), "the expiry is three days ahead");
        // The creation time starts with today's date string.
        assertTrue(admin.userCreated(id).startsWith(DMUtils.strDate(LocalDate.now())), admin.userCreated(id));
        // The lookup ignores case; provider 1 matches the source -3 set above.
        assertEquals(id, admin.checkUser("IVAN", 1));
        // Under provider 0 the same name is not found and yields -1.
        assertEquals(-1, admin.checkUser("ivan", 0));
        // The expiry moves two days into the past, so the account now counts as locked.
        u.personal.expires = DMUtils.time(LocalDateTime.now().minusDays(2));
        assertTrue(admin.setPersonal(u));
        assertTrue(client.checkLocked(id), "the expiry has passed");
    }

    @Test
    void configurationExportsAndImportsInBothFormats() {
        IConf conf = client.connectItem().iconf();
        db.put("types", PutCmd.of(3).add("str_name", "Doc").add("attrs", List.of(1, 2)));
        db.put("options", PutCmd.of(7).add("val", "info").add("str_val1", "x"));
        // The counter sits in the same row as the configuration cells; the loop later shows that
        // the import leaves it alone.
        db.putLong("options", 7, "dlong", 100);
        for (int format : new int[]{0, 1}) {
            // The export is taken before the changes below, so the import has to undo them.
            byte[] buf = conf.conf(format);
            assertNotNull(buf);
            // A null value deletes the attrs cell.
            db.put("types", PutCmd.of(3).add("str_name", "Changed").add("attrs", null));
            db.put("types", 9, "str_name", "New");
            db.put("options", PutCmd.of(7).add("val", "info2").add("str_val1", null));
            db.putLong("options", 7, "dlong", 200);
            // The three flags are all set, selecting every part of the import.
            assertTrue(conf.setConf(buf, format, new boolean[]{true, true, true}));
            assertEquals("Doc", db.sscalar("types", "str_name", 3));
            assertEquals(List.of(1, 2), DMUtils.toList(Integer.class, db.binScalar("types", "attrs", 3)));
            assertFalse(db.existsKey("types", 9), "rows missing in the file are removed");
            assertEquals("x", db.sscalar("options", "str_val1", 7));
            // counters and database info belong to the database, not to the configuration
            assertEquals("info2", db.sscalar("options", "val", 7));
            // The counter keeps 200, the value set after the export.
            assertEquals(200, db.lscalar("options", "dlong", 7));
        }
        // a file of another kind is refused as a whole
        assertFalse(conf.setConf(new byte[]{1, 2, 3}, 0, null));
    }
}
