/*
 * Holds the settings of one database configuration, read from DMConfig keys in the constructor,
 * and creates the client objects that work with it. DATA_SOURCE "hbase" selects data source 2 and
 * any other value 1; each getClient call builds a new client for that source and then narrows it
 * for logon, API, system use or a session. Sessions are found by guid through the system client,
 * and closing one logs out with its own client before the system client removes it. The class also
 * counts failed logins per login and keeps OAuth entries whose check exchanges a token at a remote
 * endpoint for a user id.
 */
package datamaster.db;

import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.hbase.ClientHbase;
import datamaster.db.clients.sql.ClientPostgre;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.DMConfig;
import datamaster.db.structs.LDAP;
import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;

import static datamaster.bpmnprocessor.JsonWorker.jsonSubVar;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

/**
 * Конфигурация работы с БД и настройки клиента
 */
public class DBData {

    /**
     * Static; set true the first time an HBase client is built, and read by
     * ClientsManager.closePools.
     */
    public static boolean hasHBase = false;
    /**
     * Lower-cased login to its current count of consecutive failed passwords.
     */
    private final Map<String, Integer> logErrorCounts = new ConcurrentHashMap<>();
    /**
     * Set by withEntered; until then the periodic clean does nothing for this configuration.
     */
    private boolean entered = false;
    /**
     * 1 for the PostgreSQL client, 2 for HBase.
     */
    public int dataSource;
    private final String dataServer, dataUser, dataPwd, dataDB, searchSrv;
    // Тип места хранения файлов: 0 - локальный диск (DIR), 1 - сервис файлов
    private final int fileSource;
    private final String fileServer, fileServerUser;
    private final List<String> fileStorage;
    private final boolean sso;
    private final int ssoRole;
    private final String linkMail, linkBpmn, smsUrl;
    private final LDAP ldap;
    private boolean onlyOAETH = false;
    /**
     * Stays null when OAETHTITLE is empty, so getOaeths may return null.
     */
    private List<OaethConfig> oaeths;
    private final String mapikey;
    private final boolean processTasks, processBpmn;
    private final int bpmnServerId;
    private final String role, defLogin, defPwd;
    /**
     * Stays null when Locale is empty.
     */
    private List<String> locales;
    private final boolean noCache;
    private DataCache dataCache;
    private final String comment, source;

    public static DBData of(DMConfig props) {
        return new DBData(props);
    }

    private DBData(DMConfig props) {
        source = props.str("DATA_SOURCE");
        dataSource = 1;
        // Any other value, including an empty one, keeps source 1.
        if ("hbase".equalsIgnoreCase(source))
            dataSource = 2;
        dataServer = props.str("DATA_SERVER");
        dataUser = props.str("DATA_USER");
        dataPwd = props.str("DATA_PWD");
        dataDB = props.str("DB");
        searchSrv = props.str("SEARCH_SERVER");
        String fs = props.str("FILE_SOURCE");
        // Only "DIR" in any case gives 0; empty or other values give 1.
        fileSource = "DIR".equalsIgnoreCase(fs) ? 0 : 1;
        fileServer = props.str("FILE_SERVER");
        fileServerUser = props.str("FILE_SERVER_USER");
        fileStorage = props.list("FILE_STORAGE");
        role = props.str("RoleStr");
        defLogin = props.str("DefaultLogin");
        defPwd = props.str("DefaultPassword");
        String localeStr = props.str("Locale");
        if (DMUtils.isNotEmpty(localeStr))
            locales = List.of(localeStr.split(";"));
        ldap = LDAP.of(props);
        linkMail = props.str("LINK_ADDRESS");
        linkBpmn = props.str("LINK_PROCESS");
        smsUrl = props.str("SMS_URL");
        sso = props.bool("SSO");
        // -1 when SSO_ROLE is not set.
        ssoRole = props.intVal("SSO_ROLE", -1);
        processTasks = props.bool("PROCESS_TASKS");
        processBpmn = props.bool("PROCESS_BPMN");
        bpmnServerId = props.intVal("BPMN_SERVER_ID", 0);
        mapikey = props.str("mapapikey");
        initOaeths(props);
        noCache = props.bool("noCache");
        comment = props.str("comment");
    }

    /**
     * Changes this shared instance and returns it for chaining; without SSO the Starter's IIS
     * logon is cleared.
     */
    DBData withEntered(Starter starter) {
        entered = true;
        if (!sso)
            starter.clearIisLogon();
        return this;
    }

    public boolean isProcessTasks() {
        return processTasks;
    }

    public boolean isProcessBpmn() {
        return processBpmn;
    }

    public String getDB() {
        return dataDB;
    }

    public List<String> getLocales() {
        return locales;
    }

    public String getRole() {
        return role;
    }

    public String getDefLogin() {
        return defLogin;
    }

    public String getDefPwd() {
        return defPwd;
    }

    public String getMapiKey() {
        return mapikey;
    }

    public List<OaethConfig> getOaeths() {
        return oaeths;
    }

    public DataCache cache() {
        // Created on first call with the noCache flag, then reused.
        if (dataCache == null)
            dataCache = new DataCache(noCache);
        return dataCache;
    }

    public boolean onlyOAETH() {
        return onlyOAETH;
    }

    public LDAP getLdap() {
        return ldap;
    }

    public String getSearchSrv() {
        return searchSrv;
    }

    public String getLinkMail() {
        return linkMail;
    }

    public String getLinkBpmn() {
        return linkBpmn;
    }

    public String getSmsUrl() {
        return smsUrl;
    }

    public int getBpmnServerId() {
        return bpmnServerId;
    }

    public int getSsoRole() {
        return ssoRole;
    }

    public int getFileSource() {
        return fileSource;
    }

    public String getFileSrv() {
        return fileServer;
    }

    public String getFileSrvUser() {
        return fileServerUser;
    }

    public List<String> getFileStorage() {
        return fileStorage;
    }

    public String getDataServer() {
        return dataServer;
    }

    public String getDataUser() {
        return dataUser;
    }

    public String getDataPwd() {
        return dataPwd;
    }

    public String getComment() {
        return comment;
    }

    public String getSource() {
        return source;
    }

    public String locale(String cookie) {
        return currentLocale(cookie);
    }

    void clean() {
        if (!entered)
            return;
        getSystemClient().clean();
    }

    // Неверные пароли подряд: true на третьем, верный пароль счётчик сбрасывает
    boolean moreTripleEnter(String login, boolean failed) {
        // Example: failures return false at counts 1 and 2; the third merge gives 3, so the count
        // is dropped and true returned. A success skips the merge, drops the count and returns
        // false.
        String key = DMUtils.lower(login);
        if (failed && logErrorCounts.merge(key, 1, Integer::sum) < 3)
            return false;
        logErrorCounts.remove(key);
        return failed;
    }

    public static class OaethConfig {
        private String link;
        private String code;
        private int id;
        private String method;
        private String url;
        private String contentType;
        private String clientId, clientSecret, body;

        private static OaethConfig of(String link, String code) {
            OaethConfig oaeth = new OaethConfig();
            oaeth.link = link;
            oaeth.code = code;
            return oaeth;
        }

        public String getCode() {
            return code;
        }

        public String getLink() {
            return link;
        }

        /**
         * Fills the check settings; until this runs check returns -1 because method and url are
         * empty.
         */
        public void init(DMConfig props) {
            id = props.intVal("id", 0);
            method = props.val("checkMethod");
            url = props.val("checkURL");
            contentType = props.val("contentType");
            clientId = props.val("client_id");
            clientSecret = props.val("client_secret");
            body = props.val("body");
        }

        /**
         * Returns the matched user id, or -1 when settings are incomplete, the response is empty,
         * id_token is not three parts, the payload is empty, or any exception occurs.
         */
        private long check(String token, ConnectItem con) {
            if (DMUtils.isEmpty(method) || DMUtils.isEmpty(url) || DMUtils.isEmpty(clientId) || DMUtils.isEmpty(clientSecret))
                return -1L;
            // Basic authorization from "clientId:clientSecret" in base64.
            String auth = "Basic " + DMUtils.toBase64(DMUtils.toBytes(clientId + ":" + clientSecret));
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", auth);
            headers.put("Content-Type", contentType);
            // The configured body template has its {token} placeholder replaced with the incoming
            // token.
            String rBody = body.replace("{token}", token);
            try {
                List<String> result = RestCaller.restCallCore(url, method, null, headers, rBody);
                if (!DMUtils.isNotEmpty(result))
                    return -1L;
                // Element 1 of the call result is read as JSON for id_token.
                String btoken = DMUtils.assertNull(jsonSubVar(result.get(1), "id_token"));
                // A JWT has three dot-separated parts; only the middle one is decoded.
                String[] stoken = btoken.split("[.]");
                if (stoken.length != 3)
                    return -1L;
                // полезная нагрузка JWT в base64url
                String jres = DMUtils.toStr(new Base64(true).decode(stoken[1]));
                if (DMUtils.isEmpty(jres))
                    return -1L;
                String tlogin = DMUtils.assertNull(jsonSubVar(jres, "sub"));
                String mail = DMUtils.assertNull(jsonSubVar(jres, "mail"));
                // Falls back to the "email" claim when "mail" is empty.
                if (DMUtils.isEmpty(mail))
                    mail = DMUtils.assertNull(jsonSubVar(jres, "email"));
                // Looks the user up by subject first; if only the mail matches, that user is
                // renamed to the subject so the next check finds it by subject.
                long idu = con.iadmin().checkUser(tlogin, id);
                if (idu == -1L) {
                    idu = con.iadmin().checkUser(mail, id);
                    if (idu != -1L)
                        con.iadmin().renameUser(User.of(idu, tlogin));
                }
                return idu;
            } catch (Exception ex) {
                DMUtils.toLog("Starter.checkToken", ex, con.db());
            }
            return -1L;
        }
    }

    /**
     * Example: locales ["en"] always gives "en"; with ["ru","en"] an empty cookie gives "ru" and
     * cookie "en" gives "en"; no locales and no cookie gives "ru".
     */
    public String currentLocale(String cookieLocale) {
        if (locales != null && locales.size() == 1)
            return locales.get(0);
        return DMUtils.isEmpty(cookieLocale) ? DMUtils.isEmpty(locales) ? "ru" : locales.get(0) : cookieLocale;
    }

    /**
     * Titles only set the count; entry i is built only when both a link and a code exist at i.
     * Example: 3 titles, 2 links, 3 codes give 2 entries.
     */
    private void initOaeths(DMConfig props) {
        List<String> lst = props.list("OAETHTITLE");
        if (DMUtils.isNotEmpty(lst)) {
            oaeths = new ArrayList<>();
            List<String> lstLinks = props.list("OAETHLINK");
            List<String> lstCodes = props.list("OAETHCODE");
            if (DMUtils.isNotEmpty(lstLinks) && DMUtils.isNotEmpty(lstCodes)) {
                intRange(0, lst.size(), i -> {
                    if (lstLinks.size() > i && lstCodes.size() > i)
                        oaeths.add(OaethConfig.of(lstLinks.get(i), lstCodes.get(i)));
                });
            }
            onlyOAETH = props.bool("OAETH");
        }
    }

    private Client getClient() {
        if (dataSource == 1)
            return ClientPostgre.of(this);
        // Building an HBase client marks hasHBase for pool shutdown.
        hasHBase = true;
        return ClientHbase.of(this);
    }

    public Client getClient(String guid, Runnable refresher) {
        // Empty guid means no session yet, so a logon client is returned.
        if (DMUtils.isEmpty(guid))
            return getClientForLogon();
        Session sd = getSession(guid);
        if (sd == null) {
            // An unknown or expired guid runs the refresher and then falls back to a logon client.
            refresher.run();
            return getClientForLogon();
        }
        return getClient().withSession(guid, sd);
    }

    public Client getClient(String guid) {
        Session sd = getSession(guid);
        return sd == null ? null : getClient().withSession(guid, sd);
    }

    public Client getClientForLogon() {
        return getClient().forLogon();
    }

    public Client getClientForApi() {
        return getClient().forAPI();
    }

    public Client getSystemClient() {
        return getClient().forSystem();
    }

    void notify(String guid) {
        if (DMUtils.isNotEmpty(guid))
            getSystemClient().notify(guid);
    }

    private Session getSession(String guid) {
        return getSystemClient().session(guid);
    }

    public void closeSession(String guid, Session sd) {
        if (DMUtils.isEmpty(guid))
            return;
        // Logout runs only for a session whose log was initialised; the system client removes the
        // guid in every case with a non-empty guid.
        if (sd != null && sd.isLogInit())
            getClient().withSession(guid, sd).logout();
        getSystemClient().closeSession(guid);
    }

    public User kill(String guid) {
        Session session = getSession(guid);
        if (session != null)
            closeSession(guid, session);
        // Returns the killed session's user id and login, or null when the guid had no session.
        return session == null ? null : User.of(session.getUser(), session.getLogin());
    }

    public long checkOaeth(String oaethParam, String token, ConnectItem con) {
        // Picks the first entry whose code equals the request parameter; -1 when none matches.
        OaethConfig oaethConfig = streamDM(oaeths).filterFirst(oaeth -> oaeth.code.equals(oaethParam));
        if (oaethConfig == null)
            return -1L;
        return oaethConfig.check(token, con);
    }
}
