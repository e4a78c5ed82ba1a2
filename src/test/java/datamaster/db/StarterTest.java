/*
 * Seeds a throwaway schema and two property configurations, then drives Starter's builder chain
 * through authorize and checks the error codes and session lookups it returns. The static setUp
 * must finish before any test runs. It fills the schema over a direct JDBC connection, writes the
 * configuration files to a temporary folder and hands that folder to ClientsManager.MAIN, which
 * the later Starter calls read. The direct connection stays open for the whole class so tests can
 * read counters outside the program. tearDown closes the program's pools before it drops the
 * schema.
 */
package datamaster.db;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import datamaster.db.clients.Client;
import datamaster.db.clients.ClientWrapper;
import datamaster.utils.DMUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Login through Starter.authorize against PostgreSQL, in a schema of its own; skipped without a server. */
class StarterTest {

    /**
     * The name is unique to each run, so the schema can be created and later dropped with CASCADE
     * without touching another run's tables.
     */
    private static final String SCHEMA = "login_test_" + System.nanoTime();
    private static Connection con;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dmtest?connectTimeout=5", "dm", "dm");
        } catch (Exception ex) {
            // A failed assumption marks every test of the class as skipped, not failed, and leaves
            // con null, which tearDown checks.
            assumeTrue(false, "no PostgreSQL: " + ex.getMessage());
        }
        try (Statement st = con.createStatement()) {
            st.execute("CREATE SCHEMA " + SCHEMA);
            // The search path is set first so the unqualified tables in the schema and seed
            // scripts land in the test schema.
            st.execute("SET search_path TO " + SCHEMA);
            st.execute(resource("/db/schema.sql"));
            st.execute(resource("/db/seed.sql"));
            // Users 10 and 12 are enabled and 11 is disabled. Only 10 and 11 join group 2, so user
            // 12 logs in without any group.
            st.execute("INSERT INTO users(id_user, str_login, b_disabled) VALUES (10, 'alice', NULL),"
                    + " (11, 'bob', true), (12, 'carl', NULL)");
            st.execute("INSERT INTO user_group VALUES (10, 2), (11, 2)");
        }
        try (PreparedStatement ps = con.prepareStatement("UPDATE users SET bin_password = ? WHERE id_user >= 10")) {
            // Every test user gets the same stored hash, built with DMUtils.md5Pwd.
            ps.setBytes(1, DMUtils.md5Pwd("secret"));
            ps.executeUpdate();
        }
        // the pool URL ends with DB, so the test schema rides along as a JDBC URL parameter
        Path dir = Files.createTempDirectory("dmconf");
        // Both configurations use the same database. Only logintest connects as the database user
        // of this class; otheruser uses a different one.
        Files.writeString(dir.resolve("DmFlow.properties"), "db=logintest, otheruser\n");
        for (String conf : new String[]{"logintest", "otheruser"})
            Files.writeString(dir.resolve(conf + ".properties"), "DATA_SERVER=localhost\nDATA_USER=" + (conf.equals("logintest") ? "dm" : "nobody")
                    + "\nDATA_PWD=dm\nDB=dmtest?currentSchema=" + SCHEMA + "\nSEARCH_SERVER=http://127.0.0.1:9/solr\nFILE_SOURCE=DIR\n");
        // The path function prefixes each requested name with the temporary folder, so the files
        // written above are the ones read.
        ClientsManager.MAIN.setConfigs("", false, p -> dir + p);
    }

    @AfterAll
    static void tearDown() throws Exception {
        if (con == null)
            return;
        // The pools are closed before the schema they connect to is dropped.
        ClientsManager.MAIN.closePools();
        try (Statement st = con.createStatement()) {
            st.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
        con.close();
    }

    private static String resource(String name) throws Exception {
        // A missing resource gives a null stream, and readAllBytes then throws
        // NullPointerException.
        try (var in = StarterTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static ClientWrapper login(String login, String pwd) {
        return login(1000, login, pwd);
    }

    private static ClientWrapper login(int app, String login, String pwd) {
        return Starter.of("logintest").withApp(app, "127.0.0.1").withAuth(login, pwd).authorize();
    }

    private static long logCounter() throws Exception {
        try (Statement st = con.createStatement()) {
            // The value grows when a login attempt is logged; loginAnswers reads it before and
            // after a refused password.
            var rs = st.executeQuery("SELECT dlong FROM " + SCHEMA + ".seq_params WHERE id = 2");
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void loginAnswers() throws Exception {
        // An unknown login and a wrong password for a known login both answer 1.
        assertEquals(1, login("nobody", "secret").errCode);
        long counter = logCounter();
        assertEquals(1, login("alice", "wrong").errCode);
        assertTrue(logCounter() > counter, "the refusal is logged");
        // The disabled user 11 gets 2, and user 12, who is in no group, gets 12.
        assertEquals(2, login("bob", "secret").errCode);
        assertEquals(12, login("carl", "secret").errCode);
        // the BPMN start and REST connect (app 3000) need the BPMN processor right, which group 2 lacks
        assertEquals(15, login(3000, "alice", "secret").errCode);
        // a good password passes every check up to the licence; none is installed
        ClientWrapper good = login("ALICE", "secret");
        // "ALICE" gets as far as the licence check, so the login match ignores case.
        assertFalse(good.active);
        assertTrue(good.errCode == 7 || good.errCode == 8, "licence answer " + good.errCode);
        // three wrong passwords in a row lock the account; a right one in between resets the count
        login("carl", "wrong");
        // Trace: two wrong attempts and then the right password still answer 12, so the count was
        // reset. Three more wrong attempts make the third answer 1, and after that even the right
        // password answers 2, the code of the disabled user.
        login("carl", "wrong");
        assertEquals(12, login("carl", "secret").errCode);
        login("carl", "wrong");
        login("carl", "wrong");
        assertEquals(1, login("carl", "wrong").errCode);
        assertEquals(2, login("carl", "secret").errCode);
        // a configuration of the same database with another user gets no connection of the first one's
        assertEquals(3, Starter.of("otheruser").withApp(1000, "127.0.0.1").withAuth("alice", "secret").authorize().errCode);
    }

    @Test
    void storedSessionGivesItsClient() {
        DBData dbData = Starter.of("logintest").dbData();
        // The session goes straight onto the system client under a guid, without authorize.
        Session session = new Session(10, "alice", "127.0.0.1", false, 1000, false);
        dbData.getSystemClient().addSession("g-1", session);
        Client client = Starter.of("logintest").getClient("g-1");
        assertNotNull(client);
        assertEquals(10, client.user());
        assertEquals("alice", client.login());
        assertEquals(1, client.connects());
        assertNull(Starter.of("logintest").getClient("g-2"));
        // After kill, the guid resolves to null, just like the unknown guid above.
        dbData.kill("g-1");
        assertNull(Starter.of("logintest").getClient("g-1"));
    }
}
