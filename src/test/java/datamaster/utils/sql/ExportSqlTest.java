/*
 * Round-trips a configuration through ExportSql and ImportSqlDM3 in a fresh PostgreSQL schema per
 * test. open creates the schema and one table for each name in ExportSql.TABLES, all with the same
 * four columns, and seeds attrs, dictionaries and tasks. close drops the schema. The test changes
 * the data between export and import, then checks which tables the import mask restores. It also
 * checks how a missing column and input that is no export are reported.
 */
package datamaster.utils.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Export -> import of a small configuration, in a schema of its own; skipped without PostgreSQL. */
class ExportSqlTest {

    private Connection con;
    private JdbcClient db;
    /**
     * nanoTime gives each run its own schema, so runs do not meet each other's tables.
     */
    private final String schema = "conf_test_" + System.nanoTime();

    @BeforeEach
    void open() throws SQLException {
        // Skips the test when no PostgreSQL answers; con then stays null, which close checks for.
        con = JdbcClientTest.connect();
        try (Statement st = con.createStatement()) {
            st.execute("CREATE SCHEMA " + schema);
            // Unqualified table names in the statements below then resolve to this schema.
            st.execute("SET search_path TO " + schema);
            for (String table : ExportSql.TABLES) {
                // Giving every table the same columns lets one row format and one reader fit all
                // tables.
                st.execute("CREATE TABLE " + table + " (id int, name varchar(50), flag boolean, data bytea)");
            }
        }
        db = new JdbcClient(con);
        // A non-ASCII letter, an apostrophe and a zero byte check quoting and encoding through the
        // round trip.
        db.insert("attrs").cols("id", "name", "flag", "data").vals(1, "Ünit's", true, new byte[]{0, 7}).run();
        // A row whose other columns are NULL.
        db.insert("attrs").col("id", 2).run();
        db.insert("dictionaries").cols("id", "name").vals(1, "red").run();
        db.insert("tasks").cols("id", "name").vals(1, "nightly").run();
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

    /**
     * Renders each row as id|name|flag|bytes, so whole tables compare as lists of text.
     */
    private List<String> rows(String table) {
        return db.list("SELECT id, name, flag, data FROM " + table + " ORDER BY id",
                r -> r.ival(0) + "|" + r.sval(1) + "|" + r.bool(2) + "|" + java.util.Arrays.toString(r.bytes(3)));
    }

    @Test
    void importReadsBackWhatExportWrote() throws Exception {
        List<String> attrs = rows("attrs");
        for (int format : new int[]{0, 1}) {
            // Each format is exported from the seeded state, then attrs, dictionaries and tasks
            // are all changed before the import.
            byte[] conf = ExportSql.confBinary(con, format);
            db.runMultiSql(List.of("DELETE FROM attrs", "INSERT INTO attrs(id) VALUES(9)",
                    "UPDATE dictionaries SET name = 'blue'", "DELETE FROM tasks"));
            // dictionaries unchecked: kept as they are; tasks checked: restored
            ImportSqlDM3.confBinary(con, "PostgreSQL", conf, format, new boolean[]{false, true, true});
            assertEquals(attrs, rows("attrs"), "format " + format);
            assertEquals(List.of("1|blue|false|null"), rows("dictionaries"));
            assertEquals(List.of("1|nightly|false|null"), rows("tasks"));
            // Resets the name so the next format starts from the seeded state.
            db.runSql("UPDATE dictionaries SET name = 'red'");
        }
        // a column this database lacks: the rest is imported, then reported as errorMessages
        byte[] conf = ExportSql.confBinary(con, 0);
        // The export still has the flag column, which this table no longer has.
        db.runMultiSql(List.of("ALTER TABLE attrs DROP COLUMN flag", "DELETE FROM attrs"));
        SQLException ex = assertThrows(SQLException.class,
                () -> ImportSqlDM3.confBinary(con, "PostgreSQL", conf, 0, new boolean[]{true, true, true}));
        assertTrue(ex.getMessage().startsWith("errorMessages:") && ex.getMessage().contains("attrs.flag"));
        // Both attrs rows were still imported despite the error.
        assertEquals(2, db.iscalar0("SELECT count(*) FROM attrs"));
        // data that is no export changes nothing
        assertThrows(Exception.class, () -> ImportSqlDM3.confBinary(con, "PostgreSQL", new byte[]{1, 2, 3}, 0, null));
        // The row count is unchanged from before.
        assertEquals(2, db.iscalar0("SELECT count(*) FROM attrs"));
    }
}
