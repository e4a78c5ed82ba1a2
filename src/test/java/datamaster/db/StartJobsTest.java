/*
 * Integration tests of the start, login, role, session and password jobs on the dmjobs database.
 * Before each test, JobEnv.start() resets the schema, the Solr cores and the configuration. A
 * login counts as passed when authorize() reaches the licence check (error code 7 or 8), and code
 * 1 marks a rejected login. Checks on the security log query Solr and are skipped when Solr does
 * not run.
 */
package datamaster.db;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Role;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, login and session jobs through ClientsManager, Starter and the session Client. */
class StartJobsTest {

    @BeforeEach
    void start() throws Exception {
        JobEnv.start();
    }

    private static boolean licence(Starter starter) {
        // Codes 7 and 8 come from the licence check, which the logins reach only with their user,
        // so either code means authentication itself passed.
        int code = starter.authorize().errCode;
        return code == 7 || code == 8;
    }

    private static void sql(String sql) throws Exception {
        // Runs raw SQL on its own connection to change rows directly, outside the data layer.
        try (var con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + JobEnv.DB, "dm", "dm")) {
            con.createStatement().execute(sql);
        }
    }

    private static Path conf(String... files) throws Exception {
        Path dir = Files.createTempDirectory("dmconf");
        // Arguments alternate between file name and file content, so an odd count fails on files[i
        // + 1].
        for (int i = 0; i < files.length; i += 2)
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        return dir;
    }
    /** Count of one event in the security log (Solr). */
    private static long events(int event) throws Exception {
        JobEnv.needSolr();
        // The commit makes entries written so far visible to the search below.
        JobEnv.get("/" + JobEnv.DB + "_log/update?commit=true");
        String body = JobEnv.get("/" + JobEnv.DB + "_log/select?rows=0&q=EVENT_ID:" + event).body();
        // Extracts numFound from the JSON response with a regex; (?s) lets .* match across line
        // breaks.
        return Long.parseLong(body.replaceAll("(?s).*\"numFound\":(\\d+).*", "$1"));
    }

    @Test
    void secondFactorCode() {
        Client client = JobEnv.admin();
        // Stores auth params with mode "2" and reads them back before the code is checked.
        client.admin().setAuthParams("{\"mode\":\"2\"}");
        assertTrue(client.admin().authParams().contains("\"2\""));
        client.setSecondAuthCode("0042");
        assertTrue(client.checkSecondAuthCode("0042"));
        assertNotNull(Starter.of(JobEnv.DB).getClient(client.guid()));
        // A wrong code both fails the check and removes the session, so getClient below finds
        // nothing.
        assertFalse(client.checkSecondAuthCode("1234"));
        assertNull(Starter.of(JobEnv.DB).getClient(client.guid()), "a wrong code ends the session");
    }

    // OAuth token, IIS logon, default login: each reaches the licence check with its user
    @Test
    void tokenSsoAndDefaultLogins() throws Exception {
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/token", ex -> {
            // The stub token endpoint reads the code only under Basic auth with client cid and
            // secret sec, the values set in prov.properties.
            boolean auth = ("Basic " + Base64.getEncoder().encodeToString("cid:sec".getBytes()))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"));
            String code = auth ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
            // The token's middle part carries these claims: code=good gives sub guest, code=mail
            // gives sub newname with email guest, and anything else gives sub nobody, which is
            // rejected.
            String claims = code.equals("code=good") ? "{\"sub\":\"guest\"}"
                    : code.equals("code=mail") ? "{\"sub\":\"newname\",\"email\":\"guest\"}" : "{\"sub\":\"nobody\"}";
            // Builds a three-part token whose middle part is the base64url claims, between a dummy
            // header and signature.
            byte[] out = ("{\"id_token\":\"h." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                    claims.getBytes()) + ".s\"}").getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        srv.start();
        try {
            // The OAETH*1 keys register provider code prov, whose own file points checkURL at the
            // stub server and sends the code in the body.
            Path dir = conf("DmFlow.properties", "db=" + JobEnv.DB, JobEnv.DB + ".properties",
                    "DATA_SERVER=localhost\nDATA_USER=dm\nDATA_PWD=dm\nDB=" + JobEnv.DB + "\nSEARCH_SERVER=" + JobEnv.SOLR
                    + "\nSSO=1\nDefaultLogin=administrator\nDefaultPassword=admin\nOAETHTITLE1=Id\nOAETHLINK1=http://id\n"
                    + "OAETHCODE1=prov\n", "prov.properties", "id=1\ncheckMethod=POST\ncheckURL=http://127.0.0.1:"
                    + srv.getAddress().getPort() + "/token\ncontentType=text/plain\nclient_id=cid\nclient_secret=sec\nbody=code={token}\n");
            ClientsManager.MAIN.setConfigs("", false, p -> dir + p);
            // sex = -3 ties user 2 to provider id 1, which the token login needs.
            sql("UPDATE users SET sex = -3 WHERE id_user = 2");  // guest is a user of provider id 1
            assertTrue(licence(Starter.of(JobEnv.DB).withToken("prov", "good")));
            // Token "other" yields sub nobody, and provider "none" is not configured; both give
            // code 1.
            assertEquals(1, Starter.of(JobEnv.DB).withToken("prov", "other").authorize().errCode);
            assertEquals(1, Starter.of(JobEnv.DB).withToken("none", "good").authorize().errCode);
            // found by mail, the user takes the token's login
            assertTrue(licence(Starter.of(JobEnv.DB).withToken("prov", "mail")));
            // Matched by the email "guest", user 2 now has the token's login "newname".
            assertEquals(2, Starter.of(JobEnv.DB).dbData().getSystemClient().admin().userIdByLogin("newname"));
            // The IIS logon is accepted because this configuration sets SSO=1.
            assertTrue(licence(Starter.of(JobEnv.DB).withIISLogon("administrator")));
            DBData dbData = Starter.of(JobEnv.DB).dbData();
            // The default login and password come from DefaultLogin and DefaultPassword in the
            // configuration above.
            assertTrue(licence(Starter.of(JobEnv.DB).withAuth(dbData.getDefLogin(), dbData.getDefPwd()).withoutTimeout()));
        } finally {
            srv.stop(0);
        }
        // without SSO=1 the IIS logon is dropped
        JobEnv.start();
        // JobEnv.start() wrote a configuration without SSO=1, so the same IIS logon now fails with
        // code 1.
        assertEquals(1, Starter.of(JobEnv.DB).withIISLogon("administrator").authorize().errCode);
    }

    @Test
    void workingRoleChoice() throws Exception {
        Client client = JobEnv.admin();
        // Role id -1 creates a new role, and setRole returns its new id.
        long clerk = client.admin().setRole(Role.of(-1, "Clerk"));
        long chief = client.admin().setRole(Role.of(-1, "Chief"));
        assertTrue(client.admin().setUserRoles(1, List.of(Role.of(clerk), Role.of(chief))));
        // With two roles and an empty name, initRoles returns both as choices.
        assertEquals(2, client.admin().initRoles("").size(), "two roles: the user chooses");
        // Naming an assigned role selects it and returns null; the next line checks that the
        // session keeps it.
        assertNull(client.admin().initRoles("chief"));
        assertEquals(chief, Starter.of(JobEnv.DB).getClient(client.guid()).role(), "the role is kept in the session");
        client.setRole(clerk);
        // Switching roles afterwards writes no second entry event 101.
        assertEquals(1, events(101), "one entry event per session");
        assertTrue(client.admin().setUserRoles(1, List.of(Role.of(clerk))));
        // With a single role whose name is not "chief", that role is offered.
        assertEquals(1, client.admin().initRoles("chief").size(), "a single role of another name is offered");
    }

    // keep-alive, session cleaner
    @Test
    void keepAliveAndSessionCleaner() throws Exception {
        Client sys = Starter.of(JobEnv.DB).dbData().getSystemClient();
        // actTime is private, so reflection backdates it by 30 minutes for every session but
        // "fresh".
        Field act = Session.class.getDeclaredField("actTime");
        act.setAccessible(true);
        for (String guid : List.of("idle", "alive", "fresh")) {
            Session s = new Session(1, "administrator", "h", true, 1000, false);
            if (!guid.equals("fresh"))
                act.set(s, LocalDateTime.now().minusMinutes(30));
            sys.addSession(guid, s);
        }
        // alive refreshes the "alive" session before clean() runs, so only "idle" keeps its
        // 30-minute-old activity.
        Starter.of(JobEnv.DB).alive("alive");
        Starter.of(JobEnv.DB).dbData().clean();
        assertEquals(java.util.Set.of("alive", "fresh"), sys.allSessions().keySet(), "the idle one timed out");
        // a lost session makes the UI starter reload the page and hand out a logon client
        int[] lost = {0};
        // The callback counts the page reloads the UI starter requests when a session is lost.
        Starter ui = Starter.of(() -> lost[0]++);
        ui.setDb(JobEnv.DB);
        // The idle session was removed, so getClient gives a logon client without a guid and
        // requests exactly one reload.
        assertNull(ui.getClient("idle").guid());
        assertEquals(1, lost[0]);
    }

    @Test
    void logOut() throws Exception {
        Client client = JobEnv.admin();
        client.setRole(-1);
        String guid = client.guid();
        client.exit();
        assertNull(Starter.of(JobEnv.DB).getClient(guid));
        // Exiting writes one event 103 to the security log.
        assertEquals(1, events(103));
    }

    @Test
    void changeOwnPassword() {
        Client client = JobEnv.admin();
        // setPwd takes the old, new and repeated password: -1 for a wrong old one, -2 for an empty
        // new one, -3 for a mismatch, 0 on success.
        assertEquals(-1, client.admin().setPwd(List.of("wrong", "n3w", "n3w")));
        assertEquals(-2, client.admin().setPwd(List.of("admin", "", "")));
        assertEquals(-3, client.admin().setPwd(List.of("admin", "n3w", "n3x")));
        assertEquals(0, client.admin().setPwd(List.of("admin", "n3w", "n3w")));
        assertTrue(licence(Starter.of(JobEnv.DB).withAuth("administrator", "n3w")));
        // After the change the old password is refused with code 1.
        assertEquals(1, Starter.of(JobEnv.DB).withAuth("administrator", "admin").authorize().errCode);
    }

    @Test
    void adminAndBpmnAreaRights() {
        Client admin = JobEnv.admin(), guest = JobEnv.login(2, "guest", false);
        // Rights 1 and 4096 are granted to the administrator and denied to guest user 2.
        assertTrue(admin.admin().hasRight(1L));
        assertTrue(admin.admin().hasRight(4096L));
        assertFalse(guest.admin().hasRight(1L));
        assertFalse(guest.admin().hasRight(4096L));
    }
}
