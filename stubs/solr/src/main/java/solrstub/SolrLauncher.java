/*
 * Starts a real Solr 8.11 (solr-core from Maven Central, its own Jetty) on 127.0.0.1:8983/solr for
 * one database name: the cores <DB>_attr, <DB>_file, <DB>_bpmn and <DB>_log, all made from the
 * config set "dm" that ships in src/main/resources/solr. Data stay in the solr home.
 * Usage: SolrLauncher <DB> [solrHome] [port]; the program then takes SEARCH_SERVER=http://localhost:8983/solr
 */
package solrstub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

public class SolrLauncher {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SolrLauncher <DB> [solrHome] [port]");
            System.exit(2);
        }
        String db = args[0];
        Path home = Paths.get(args.length > 1 ? args[1] : "solr-home").toAbsolutePath();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8983;
        Path conf = Paths.get(System.getProperty("dm.solr.conf", "src/main/resources/solr"))
                .toAbsolutePath().normalize();
        if (!Files.isRegularFile(conf.resolve("dm/conf/schema.xml")))
            throw new IllegalStateException("no config set dm/conf in " + conf);

        Files.createDirectories(home);
        if (System.getProperty("solr.log.dir") == null)
            System.setProperty("solr.log.dir", home.resolve("logs").toString());
        Files.writeString(home.resolve("solr.xml"),
                "<solr><str name=\"configSetBaseDir\">" + conf + "</str></solr>\n");
        for (String suffix : new String[]{"attr", "file", "bpmn", "log"}) {
            Path core = home.resolve(db + "_" + suffix);
            Files.createDirectories(core);
            Files.writeString(core.resolve("core.properties"), "name=" + db + "_" + suffix + "\nconfigSet=dm\n");
        }

        JettySolrRunner solr = new JettySolrRunner(home.toString(),
                JettyConfig.builder().setHost("127.0.0.1").setPort(port).setContext("/solr").stopAtShutdown(true).build());
        solr.start();
        System.out.println("Solr on http://localhost:" + solr.getLocalPort() + "/solr, cores "
                + solr.getCoreContainer().getAllCoreNames() + ", home " + home);
        Thread.currentThread().join();
    }
}
