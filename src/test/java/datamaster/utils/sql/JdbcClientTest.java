/*
 * Tests JdbcClient's builders and row readers against PostgreSQL in a fresh schema per test. open
 * creates the schema and a table t with one column per value type the readers cover; close drops
 * it. The first test follows one evolving table state from step to step, so its steps depend on
 * their order. The second checks the defaults returned for NULL columns, for missing rows and for
 * failing queries.
 */
package datamaster.utils.sql;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the PostgreSQL test database in a schema of its own; skipped when none answers. */
class JdbcClientTest {

    private Connection con;
    private JdbcClient db;
    private final String schema = "jdbc_test_" + System.nanoTime();

    /**
     * Shared with ExportSqlTest. When no connection is made, assumeTrue throws and the test is
     * skipped, so the return is never reached.
     */
    static Connection connect() {
        try {
            return DriverManager.getConnection("jdbc:postgresql://localhost:5432/dmtest?connectTimeout=5", "dm", "dm");
        } catch (SQLException ex) {
            assumeTrue(false, "no PostgreSQL: " + ex.getMessage());
            return null;
        }
    }

    @BeforeEach
    void open() throws SQLException {
        con = connect();
        try (Statement st = con.createStatement()) {
            st.execute("CREATE SCHEMA " + schema);
            st.execute("SET search_path TO " + schema);
            st.execute("CREATE TABLE t (id int PRIMARY KEY, n bigint, s varchar(20), b boolean, d bytea, ts timestamp)");
        }
        db = new JdbcClient(con);
    }

    @AfterEach
    void close() throws SQLException {
        if (con != null) {
            try (Statement st = con.createStatement()) {
                st.execute("DROP SCHEMA " + schema + " CASCADE");
            }
            con.close();
        }
    }

    @Test
    void buildersBindValuesAndKeepTransactions() {
        assertTrue(db.insert("t").cols("id", "s", "d").vals(1, "O'Neil", new byte[]{1, 2}).run());
        assertTrue(db.insert("t").col("id", 2).col("n", 5L).colNow("ts").run());
        // A duplicate key makes run return false rather than throw.
        assertFalse(db.insert("t").col("id", 1).run(), "duplicate key");
        // ON CONFLICT: the clause's ? is bound after the values
        assertTrue(db.insert("t").col("id", 2).col("s", "x")
                .onConflict("(id) DO UPDATE SET s = EXCLUDED.s WHERE t.id = ?", 2).run());
        assertEquals("x", db.sscalar("SELECT s FROM t WHERE id = %d", 2));
        // where as %-template and as ? placeholder; resCount of the update
        UpdateJdbc up = (UpdateJdbc) db.update("t", "id >= %d", 1);
        assertTrue(up.col("b", true).set("n", 7L));
        // Ids 1 and 2 both match id >= 1.
        assertEquals(2, up.resCount);
        // The ? placeholder carries the apostrophe in "O'Neil" with no quoting.
        assertTrue(db.update("t", "s = ?", "O'Neil").set("s", "y"));
        assertEquals(List.of("y"), db.list("SELECT s FROM t WHERE s LIKE '%y%'", ISqlRow::sval0));
        // delInsert: a failing insert rolls the delete back
        assertFalse(db.delInsert(db.delCmd("t", "id = %d", 1), List.of(db.insert("t").col("id", 2))));
        assertTrue(db.exists("SELECT id FROM t WHERE id = 1"));
        // This time the delete of 1 and the insert of 3 both succeed, leaving ids 2 and 3.
        assertTrue(db.delInsert(db.delCmd("t", "id = %d", 1), db.insert("t").col("id", 3)));
        assertEquals(List.of(2, 3), db.list("SELECT id FROM t ORDER BY id", r -> r.ival(0)));
        // batch: rows changed per command (0: conflict without change); one failure rolls all back
        BatchCmd batch = new BatchCmd().add(db.insert("t").col("id", 4))
                .add(db.insert("t").col("id", 3).onConflict("(id) DO UPDATE SET s = 'z' WHERE t.s IS NOT NULL"));
        // Id 4 inserts one row. Id 3 conflicts, but its s is NULL, so the DO UPDATE's condition
        // fails and 0 rows change.
        assertArrayEquals(new int[]{1, 0}, batch.execute());
        // The second insert of 5 fails, execute returns null, and the first insert is undone.
        assertNull(new BatchCmd().add(db.insert("t").col("id", 5)).add(db.insert("t").col("id", 5)).execute());
        assertFalse(db.exists("id", "t", "id = 5"));
        // The NULL id breaks the primary key, so the DELETE is rolled back too; ids 2, 3 and 4
        // remain.
        assertFalse(db.transact("DELETE FROM t", "INSERT INTO t(id) VALUES(NULL)"));
        assertEquals(3, db.iscalar0("SELECT count(*) FROM t"));
        assertTrue(db.runSqlParams("UPDATE t SET d = ? WHERE id > 2", new byte[]{9}));
        // Ids 3 and 4 match id > 2.
        assertEquals(2, db.resCount);
        // The first call inserts id 6; the second finds it and updates s.
        assertTrue(db.updateInsert("t", "id", 6, "s", "new") && db.updateInsert("t", "id", 6, "s", "set"));
        assertEquals("set", db.sscalar("t", "s", "id = %d", 6));
        // Removes 3, 4 and 6, leaving only 2.
        assertTrue(db.del("t", "id > ?", 2));
        assertEquals(List.of(2), db.list("SELECT id FROM t", r -> r.ival(0)));
    }

    @Test
    void rowsFollowNullConventions() {
        // Every column but id is NULL in this row.
        db.insert("t").col("id", 1).run();
        LocalDateTime when = LocalDateTime.of(2024, 3, 5, 10, 30);
        db.insert("t").cols("id", "n", "s", "b", "d", "ts").vals(2, 8L, "a", true, new byte[]{3}, when).run();
        List<Object> seen = new ArrayList<>();
        db.rows("SELECT id, n, s, b, d, ts FROM t ORDER BY id", r -> {
            // The consumer forms are skipped on NULL. So row 1 adds only its list at index 0, and
            // row 2 adds 8, 8L, "a", the bytes and the millis at 1 to 5, then its list at 6.
            r.ival(1, seen::add);
            r.lval(1, seen::add);
            r.sval(2, seen::add);
            r.bytes(4, seen::add);
            r.dJava(5, seen::add);
            seen.add(List.of(r.ival(1), r.lval(1), r.sval(2), r.bool(3), r.ival(1, 0), r.sval(2, "-"),
                    r.strDate(5, "dd.MM.yyyy HH:mm"), r.dJava(5, -1L)));
        });
        // Timestamp.valueOf reads the value in the local zone, as the reader must.
        long ms = java.sql.Timestamp.valueOf(when).getTime();
        // NULL defaults: -1 and -1L for numbers, "" for text, false, the explicit defaults 0 and
        // "-", "" for the date text and -1 for the millis.
        assertEquals(List.of(-1, -1L, "", false, 0, "-", "", -1L), seen.get(0), "NULL row");
        assertEquals(List.of(8, 8L, "a"), seen.subList(1, 4));
        assertArrayEquals(new byte[]{3}, (byte[]) seen.get(4));
        assertEquals(List.of(ms, List.of(8, 8L, "a", true, 8, "a", "05.03.2024 10:30", ms)), seen.subList(5, 7));
        // no row, or a failing query: the defaults
        String none = "SELECT n FROM t WHERE id = 0";
        // No row gives the same defaults as NULL, with 0 and 0L from the 0 variants.
        assertEquals(List.of(-1, 0, -1L, 0L, "", false), List.of(db.iscalar(none), db.iscalar0(none),
                db.lscalar(none), db.lscalar0(none), db.sscalar(none), db.bscalar(none)));
        assertNull(db.binscalar(none));
        // A failing query returns the default instead of throwing.
        assertEquals(-1, db.iscalar("SELECT nope FROM t"));
        assertTrue(db.list("SELECT nope FROM t", r -> 1).isEmpty());
    }
}
