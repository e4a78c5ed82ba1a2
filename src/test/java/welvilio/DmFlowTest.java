/*
 * Checks how ClientsManager.setConfigs reads start-up property files, and what Starter, DBData and
 * ClientsManager report afterwards, without touching a database. setConfigs receives a prefix and
 * a function that maps each requested path to a real file. The tests point that function either at
 * the shipped sample under src/main/webapp or at a temporary tree written by conf. Both tests act
 * on the shared ClientsManager.MAIN, so each one calls setConfigs before reading anything.
 */
package welvilio;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.db.ClientsManager;
import datamaster.db.DBData;
import datamaster.db.Starter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Start-up configuration as DmFlow's init listener loads it (ClientsManager.setConfigs); no database needed. */
class DmFlowTest {

    /**
     * Takes alternating relative-path and content arguments, creates the needed folders under a
     * new temp directory, writes each file and returns the directory. An odd argument count fails
     * with an index error on the last pair.
     */
    static Path conf(String... files) throws Exception {
        Path dir = Files.createTempDirectory("dmconf");
        for (int i = 0; i < files.length; i += 2)
            Files.writeString(Files.createDirectories(dir.resolve(files[i]).getParent()).resolve(Path.of(files[i]).getFileName()), files[i + 1]);
        return dir;
    }

    // the sample configuration shipped in src/main/webapp, read as DmFlow reads it
    @Test
    void sampleConfigurationMakesItsDBData() {
        // The resolver prefixes every requested path with the sample folder.
        ClientsManager.MAIN.setConfigs("", false, p -> "src/main/webapp" + p);
        assertEquals("dm", ClientsManager.MAIN.defaultDB());
        DBData dbData = Starter.of("dm").dbData();
        assertEquals("dm", dbData.getDB());
        // The sample yields dataSource 1, while data_source=HBase in the next test yields 2.
        assertEquals(1, dbData.dataSource);
        assertEquals("localhost", dbData.getDataServer());
        assertEquals("dm", dbData.getDataUser());
        assertEquals("dm", dbData.getDataPwd());
        assertEquals("http://localhost:8983/solr", dbData.getSearchSrv());
        assertEquals(0, dbData.getFileSource());
        assertEquals(List.of("storage"), dbData.getFileStorage());
        // The first start-page row lists the database name, its description and kind, then two
        // further text columns; the fourth becomes "1" once testMode=1 is set, as the next test
        // shows.
        assertArrayEquals(new String[]{"dm", "Local sample database", "postgresql", "0", "0"},
                ClientsManager.MAIN.startPageRows().get(0));
    }

    // lookup folder, start page, test mode, languages
    @Test
    void configurationLookupAndStartChoice() throws Exception {
        // Two DmFlow.properties files exist; the one under conf/datamaster lists DB=one, two. Name
        // one resolves to app_one.properties (db=first), not one.properties (db=wrong). Name two
        // has no file under conf/datamaster and is found in the webapps/app folder. Keys are read
        // whether written as db or DB.
        Path dir = conf("webapps/app/DmFlow.properties", "db=root\n",
                "conf/datamaster/DmFlow.properties", "DB=one, two\ntestMode=1\nisAdmin=1\n",
                "conf/datamaster/app_one.properties", "db=first\ndata_source=HBase\nLocale=ru;en\n",
                "conf/datamaster/one.properties", "db=wrong\n",
                "webapps/app/two.properties", "DB=second\nLocale=en\n");
        // Only the webapps/app folder goes through the resolver, yet the conf/datamaster files are
        // still found, as the results below show.
        ClientsManager.MAIN.setConfigs("/app", false, p -> dir.resolve("webapps/app") + p);
        DBData one = Starter.of("one").dbData();
        assertEquals("first", one.getDB());
        assertEquals(2, one.dataSource);
        assertEquals("second", Starter.of("two").dbData().getDB());
        assertEquals("1", ClientsManager.MAIN.startPageRows().get(0)[3]);
        List<String> started = new ArrayList<>();
        // An empty name runs the start-page callback, while a known name is passed to the
        // consumer. checkTestMode with an empty name returns true and passes the first listed
        // database, which gives the order page, two, one.
        ClientsManager.MAIN.checkUrl("", () -> started.add("page"), started::add);
        ClientsManager.MAIN.checkUrl("two", () -> started.add("page"), started::add);
        assertTrue(ClientsManager.MAIN.checkTestMode("", started::add));
        assertEquals(List.of("page", "two", "one"), started);
        // an unknown name among several configurations gives no database
        assertEquals(14, Starter.of("three").withAuth("administrator", "admin").authorize().errCode);
        // With Locale=ru;en an empty request gets the first entry and a listed one is kept.
        // Database two lists only en, so a request for ru falls back to en.
        assertEquals("ru", one.currentLocale(""));
        assertEquals("en", one.currentLocale("en"));
        assertEquals("en", Starter.of("two").dbData().currentLocale("ru"));
    }
}
