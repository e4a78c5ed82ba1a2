/*
 * Holds every named database configuration of the application, built once by setConfigs, and
 * routes each request to one of them. checkUrl and checkTestMode choose a configuration name from
 * the start URL, the default name or the first listed name. dbData resolves a Starter to its
 * configuration and marks it entered. A scheduled task started in the constructor calls clean on
 * every configuration; it reads dbClients, which setConfigs fills. Session locking and killing go
 * through the chosen DBData. File tokens map one-shot download tokens to a session guid and a
 * configuration name.
 */
package datamaster.db;

import datamaster.db.clients.Client;
import datamaster.db.clients.sql.ClientPostgre;
import datamaster.db.dataobjects.User;
import datamaster.db.solr.SolrBase;
import datamaster.db.structs.DMConfig;
import datamaster.utils.DMUtils;
import datamaster.utils.hbase.HBaseClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

/**
 * Единственный экземпляр для работы с клиентами
 */
public class ClientsManager {
    /**
     * The constructor is private, so all callers share this instance and its single clean task.
     */
    public static final ClientsManager MAIN = new ClientsManager();
    private Map<String, DBData> dbClients;
    /**
     * Token to a two-element array {guid, configuration name}.
     */
    private final Map<String, String[]> openedFileTokens = new ConcurrentHashMap<>();
    private ScheduledExecutorService cleanService = scheduledService();
    private List<String> startNames;
    private String defDb;
    private boolean testMode;
    /**
     * One row per configuration: {name, comment, source, admin flag "1"/"0", bpmn flag "1"/"0"}.
     */
    private List<String[]> startPageConfigs;

    private ClientsManager() {
        // First clean after 90 seconds, then 120 seconds after each run ends.
        cleanService.scheduleWithFixedDelay(() -> streamDM(dbClients.values()).forEach(DBData::clean), 90L, 120L, TimeUnit.SECONDS);
    }

    public void setConfigs(String scPath, boolean isConf, Function<String, String> realPath) {
        // Strips a leading slash, so "/app" and "app" read the same configuration.
        String appName = scPath.startsWith("/") ? scPath.substring(1) : scPath;
        DMConfig props = DMConfig.of(appName, isConf ? "ConfFlow" : "DmFlow", realPath);
        // With no configuration the map is left empty, so emptyConfig reports true; startNames,
        // defDb and startPageConfigs are not set.
        if (props == null) {
            dbClients = new HashMap<>();
            return;
        }
        startNames = props.listDelim("db");
        String defConfig = props.str("default");
        boolean isadmin = props.bool("isadmin");
        boolean isbpmn = props.bool("isbpmn");
        testMode = props.bool("testMode");
        startPageConfigs = new ArrayList<>();
        // Each name from the "db" list reads its own configuration named appName_name; the
        // start-page row is added as a side effect while the map is built.
        dbClients = streamDM(startNames).toMap(nm -> nm, nm -> {
            DBData dbData = DBData.of(DMConfig.of(appName + "_" + nm, nm, realPath));
            startPageConfigs.add(new String[]{nm, dbData.getComment(), dbData.getSource(), isadmin ? "1" : "0", isbpmn ? "1" : "0"});
            return dbData;
        });
        // OAuth entries get their settings only in the non-ConfFlow mode; each entry reads a
        // configuration named by its code.
        if (!isConf) {
            streamDM(dbClients.values()).forEach(dbData -> streamDM(dbData.getOaeths()).forEach(oaeth -> {
                DMConfig dmConfigOaeth = DMConfig.of(oaeth.getCode(), "", realPath);
                oaeth.init(dmConfigOaeth);
            }));
        }
        // Example: "default" empty and db list ["main"] gives "main"; with ["a","b"] the default
        // is "".
        if (DMUtils.isNotEmpty(defConfig))
            defDb = defConfig;
        else if (DMUtils.isNotEmpty(startNames) && startNames.size() == 1)
            defDb = startNames.get(0);
        else
            defDb = "";
    }

    public boolean testMode() {
        return testMode;
    }

    public boolean emptyConfig() {
        return dbClients.isEmpty();
    }

    public List<String[]> startPageRows() {
        return startPageConfigs;
    }

    public List<DBData> taskConfigs() {
        return streamDM(dbClients.values()).filterList(DBData::isProcessTasks);
    }

    public List<DBData> bpmnConfigs() {
        return streamDM(dbClients.values()).filterList(DBData::isProcessBpmn);
    }

    public String defaultDB() {
        return defDb;
    }

    private boolean hasConf(String urlStart) {
        return DMUtils.isNotEmpty(urlStart) && startNames.contains(urlStart);
    }

    public void checkUrl(String urlStart, Runnable runStartPage, Consumer<String> runConf) {
        // Example: URL "x" not in the list, defDb "" and names ["a","b"] shows the start page;
        // with a single name the configuration is started instead.
        String defParam = hasConf(urlStart) ? urlStart : defDb;
        if (DMUtils.isEmpty(defParam) && startNames.size() > 1) {
            runStartPage.run();
        } else
            runStartConf(urlStart, runConf);
    }

    public boolean checkTestMode(String urlStart, Consumer<String> runConf) {
        if (testMode)
            runStartConf(urlStart, runConf);
        return testMode;
    }

    private void runStartConf(String urlStart, Consumer<String> runConf) {
        String defParam = hasConf(urlStart) ? urlStart : defDb;
        // Falls back to the first listed name when neither the URL nor the default gives one.
        String startDB = DMUtils.isEmpty(defParam) ? startNames.get(0) : defParam;
        runConf.accept(startDB);
    }

    /**
     * An unknown name resolves to the only configuration when there is exactly one; otherwise an
     * empty configuration is built and not stored in dbClients.
     */
    public DBData dbData(Starter starter) {
        if (!dbClients.containsKey(starter.getDb())) {
            if (dbClients.size() == 1)
                return streamDM(dbClients.values()).first(null).withEntered(starter);
            return DBData.of(new DMConfig(new HashMap<>()));
        }
        return dbData(starter.getDb()).withEntered(starter);
    }

    private DBData dbData(String db) {
        return dbClients.get(db);
    }

    public static boolean isAdminLogin(String login) {
        return "administrator".equalsIgnoreCase(login);
    }

    public static ScheduledExecutorService scheduledService() {
        // Core size 0; threads are non-daemon.
        return Executors.newScheduledThreadPool(0, r -> {
            Thread t = new Thread(r);
            t.setDaemon(false);
            return t;
        });
    }

    /**
     * Closes every session of this client that belongs to the given user id; null session entries
     * are skipped.
     */
    public void lockSessions(Client client, long user) {
        Map<String, Session> clients = client.allSessions();
        DBData dbData = dbData(client.configDB());
        streamMap(clients)
                .filterVal(cd -> cd != null && cd.getUser() == user)
                .forEach(dbData::closeSession);
    }

    public User killConnect(String guid, String db) {
        return dbData(db).kill(guid);
    }

    public void closePools() {
        try {
            ClientPostgre.closePools();
            if (cleanService != null)
                cleanService.shutdown();
            // Cleared so a later call skips the shutdown; an exception in any step is logged and
            // the remaining steps are skipped.
            cleanService = null;
            SolrBase.closeAll();
            if (DBData.hasHBase)
                HBaseClient.closePools();
        } catch (Exception ex) {
            DMUtils.toLog("ClientsManager.closePools", ex);
        }
    }

    public void putFileToken(String token, String guid, String sConfig) {
        openedFileTokens.put(token, new String[]{guid, sConfig});
    }

    /**
     * Reading the guid removes the token, so fileTokenConfig must be called before this to still
     * find the configuration.
     */
    public String fileTokenGuid(String token) {
        String[] val = fileTokenData(token);
        if (val != null)
            openedFileTokens.remove(token);
        return val == null ? "" : val[0];
    }

    public String fileTokenConfig(String token) {
        String[] val = fileTokenData(token);
        return val == null ? "" : val[1];
    }

    public String[] fileTokenData(String token) {
        // a request without the token header gives null, which the map refuses as a key
        return token == null ? null : openedFileTokens.get(token);
    }
}
