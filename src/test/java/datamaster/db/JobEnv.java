package datamaster.db;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import datamaster.db.clients.Client;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;

/**
 * The program's data layer on the database dmjobs (PostgreSQL, localhost:5432, role dm) with the shipped schema and
 * start rows, and the Solr cores dmjobs_* on localhost:8983 when Solr runs. Tests of what follows login make the
 * session directly, behind the licence check, as Starter stores it after a login.
 */
public final class JobEnv {

    public static final String DB = System.getProperty("dm.jobs.db", "dmjobs");
    public static final String SOLR = "http://localhost:8983/solr";
    public static Path files;

    private JobEnv() {
    }

    /** Resets the database to schema and start rows, empties the Solr cores, loads the configuration. */
    public static DBData start() throws Exception {
        Connection con;
        try {
            con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + DB + "?connectTimeout=5", "dm", "dm");
        } catch (Exception ex) {
            assumeTrue(false, "no PostgreSQL database " + DB + ": " + ex.getMessage());
            return null;
        }
        ClientsManager.MAIN.closePools();
        try (Connection c = con; Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
            st.execute(resource("/db/schema.sql"));
            st.execute(resource("/db/seed.sql"));
        }
        if (solr())
            for (String core : new String[]{"attr", "file", "bpmn", "log"})
                post("/" + DB + "_" + core + "/update?commit=true", "{\"delete\":{\"query\":\"*:*\"}}");
        Path dir = Files.createTempDirectory("dmconf");
        files = Files.createDirectories(dir.resolve("storage"));
        Files.writeString(dir.resolve("DmFlow.properties"), "db=" + DB + "\n");
        Files.writeString(dir.resolve(DB + ".properties"), "DATA_SERVER=localhost\nDATA_USER=dm\nDATA_PWD=dm\nDB=" + DB
                + "\nSEARCH_SERVER=" + SOLR + "\nFILE_SOURCE=DIR\nFILE_STORAGE=" + files + "\n");
        ClientsManager.MAIN.setConfigs("", false, p -> dir + p);
        return Starter.of(DB).dbData();
    }

    /** The client of a logged-in user, as the UI gets it after login. */
    public static Client login(long user, String login, boolean admin) {
        String guid = "job-" + user + "-" + System.nanoTime();
        Starter.of(DB).dbData().getSystemClient().addSession(guid, new Session(user, login, "127.0.0.1", admin, 1000, true));
        return Starter.of(DB).getClient(guid);
    }

    /** The administrator (user 1 of the start rows). */
    public static Client admin() {
        return login(1, "administrator", true);
    }

    public static boolean solr() {
        try {
            return get("/" + DB + "_attr/select?q=*:*&rows=0").statusCode() == 200;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Skips the test when Solr does not run. */
    public static void needSolr() {
        assumeTrue(solr(), "no Solr with the cores " + DB + "_*");
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(SOLR + path)).timeout(Duration.ofSeconds(5))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void post(String path, String json) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(SOLR + path)).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String resource(String name) throws Exception {
        try (var in = JobEnv.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
