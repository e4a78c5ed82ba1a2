/*
 * Collects a login request through the of and with methods (database, application code,
 * credentials, token, IIS logon) and turns it into a client of that database. authorize and
 * authorizeAPI both run check, which picks the login method, validates the user and rights, and
 * ends with licence; authorize then stores a new Session under a random guid in the system client.
 * Other calls delegate to the DBData that ClientsManager.MAIN returns for this starter. Token
 * fields are cleared after each authorize call, whatever its outcome.
 */
package datamaster.db;

import datamaster.db.clients.Client;
import datamaster.db.clients.ClientWrapper;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IAdmin;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.Enums.ErrorCode;
import datamaster.db.structs.Enums.GroupRights;
import datamaster.db.structs.Enums.NodeRights;
import datamaster.db.structs.LDAP;
import datamaster.utils.DMUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Logger;

import selvavex.ReceptWork;

/**
 * Вход клиента: UI, REST API и стартовая страница BPMN получают через него клиента БД
 */
public class Starter {
    private static final Logger LOG = Logger.getLogger(Starter.class.getName());
    private static final String LIC_DATE = "yyyy.MM.dd HH:mm:ss";
    private static final String LIC_DATE_DOTTED = "dd.MM.yyyy HH:mm:ss";

    private String db = "";
    private Runnable onLost;
    /**
     * 3000 selects the BPMN processor rules in check and Session.logout.
     */
    private int app = 1000;
    private String host = "";
    private String login = "", pwd = "";
    private String iisLogon = "";
    private String oaeth = "", oaethCode = "";
    private boolean noTimeout = false;

    /**
     * This form leaves db empty until setDb; onLost is handed to DBData in getClient.
     */
    public static Starter of(Runnable onLost) {
        Starter starter = new Starter();
        starter.onLost = onLost;
        return starter;
    }

    public static Starter of(String db) {
        Starter starter = new Starter();
        starter.db = DMUtils.assertNull(db);
        return starter;
    }

    public Starter withApp(int app, String host) {
        this.app = app;
        this.host = DMUtils.assertNull(host);
        return this;
    }

    public Starter withAuth(String login, String pwd) {
        this.login = DMUtils.assertNull(login);
        this.pwd = DMUtils.assertNull(pwd);
        return this;
    }

    public Starter withIISLogon(String login) {
        iisLogon = DMUtils.assertNull(login);
        return this;
    }

    public Starter withToken(String oaeth, String code) {
        this.oaeth = DMUtils.assertNull(oaeth);
        oaethCode = DMUtils.assertNull(code);
        return this;
    }

    public Starter withoutTimeout() {
        noTimeout = true;
        return this;
    }

    void clearIisLogon() {
        iisLogon = "";
    }

    public void setDb(String db) {
        this.db = DMUtils.assertNull(db);
    }

    public String getDb() {
        return db;
    }

    /**
     * Looked up anew on every call rather than kept in a field.
     */
    public DBData dbData() {
        return ClientsManager.MAIN.dbData(this);
    }

    /**
     * Проверка входа; успех - сессия сохранена, код 0 или -дни до окончания лицензии
     */
    public ClientWrapper authorize() {
        try {
            DBData dbData = dbData();
            // An empty database name stops here with DB_NOT_FOUND.
            if (DMUtils.isEmpty(dbData.getDB()))
                return ClientWrapper.error(ErrorCode.DB_NOT_FOUND);
            Client sys = dbData.getSystemClient();
            if (sys.seq() == -1)
                return ClientWrapper.connectError();
            // One-element arrays let check hand back the user id and login besides its result
            // code.
            long[] user = {-1};
            String[] userLogin = {login};
            int code;
            try (ConnectItem con = sys.connectItem()) {
                code = check(dbData, sys, con, user, userLogin);
                // A positive code is an error; 0 or a negative day count is returned with the guid
                // as success.
                if (code > 0)
                    return ClientWrapper.error(code);
                Session session = new Session(user[0], userLogin[0], host, isAdmin(user[0], con.iadmin()),
                        app, noTimeout);
                LDAP ldap = con.ldap();
                // Directory groups are fetched only when LDAP is configured and the user is marked
                // as AD.
                if (ldap.isConfig() && con.iadmin().isAD(user[0]))
                    session.withAdGroups(ldap.setADGroups(userLogin[0]));
                String guid = DMUtils.randomUUID();
                sys.addSession(guid, session);
                return ClientWrapper.success(code, guid);
            } finally {
                oaeth = "";
                oaethCode = "";
            }
        } catch (Exception ex) {
            DMUtils.toLog("Starter.authorize", ex, db, login);
            return ClientWrapper.connectError();
        }
    }

    /**
     * Basic-авторизация записи REST: те же проверки, пользователь привязывается к API-клиенту
     */
    public boolean authorizeAPI(Client apiClient) {
        try (ConnectItem con = apiClient.connectItem()) {
            long[] user = {-1};
            String[] userLogin = {login};
            // Same rule as authorize: only a positive code rejects.
            if (check(dbData(), apiClient, con, user, userLogin) > 0)
                return false;
            // Success means withApiUser returned a client.
            return apiClient.withApiUser(User.of(user[0], userLogin[0]), host, con) != null;
        } catch (Exception ex) {
            DMUtils.toLog("Starter.authorizeAPI", ex, db, login);
            return false;
        }
    }

    public Client getClient(String guid) {
        return onLost == null ? dbData().getClient(guid) : dbData().getClient(guid, onLost);
    }

    /**
     * API-клиент от имени пользователя сессии token; null, если сессии нет
     */
    public Client getClientAPI(String token) {
        DBData dbData = dbData();
        // The token is a session guid of the system client; that session's user and login are
        // bound to the API client.
        Session session = dbData.getSystemClient().session(token);
        if (session == null)
            return null;
        Client client = dbData.getClientForApi();
        try (ConnectItem con = client.connectItem()) {
            return client.withApiUser(User.of(session.getUser(), session.getLogin()), host, con);
        }
    }

    public void alive(String guid) {
        dbData().notify(guid);
    }

    // Код ответа: 0 или -дни лицензии при успехе, иначе код ошибки
    private int check(DBData dbData, Client client, ConnectItem con, long[] user, String[] userLogin) {
        IAdmin admin = con.iadmin();
        boolean withPwd = false;
        // Priority is token, then IIS logon, then login and password; withPwd is set only in the
        // last branch, so password checks and failure counting apply only to it.
        if (DMUtils.isNotEmpty(oaeth)) {
            user[0] = dbData.checkOaeth(oaeth, oaethCode, con);
            userLogin[0] = user[0] == -1 ? oaeth : admin.login(user[0]);
        } else if (DMUtils.isNotEmpty(iisLogon)) {
            userLogin[0] = iisLogon;
            user[0] = admin.userIdByLogin(iisLogon);
            // An unknown IIS login creates an SSO user when LDAP is configured; otherwise it stays
            // unrecognized.
            if (user[0] == -1 && con.ldap().isConfig())
                user[0] = con.ldap().createSSOUser(iisLogon, con.ssoRole(), admin);
        } else {
            withPwd = true;
            user[0] = DMUtils.isEmpty(login) ? -1 : admin.userIdByLogin(login);
        }
        String lgn = userLogin[0];
        // Checks run in a fixed order: unrecognized, locked, wrong password, no group, no root
        // rights, no BPMN rights, then licence; the first failure decides the code.
        if (user[0] == -1) {
            LogEvent.logonError(app, con, 0, lgn);
            return ErrorCode.NOT_RECOGNIZED;
        }
        if (client.checkLocked(user[0])) {
            LogEvent.logonError(app, con, 1, lgn);
            return ErrorCode.LOCKED;
        }
        if (withPwd && !checkPwd(user[0], admin, con.ldap())) {
            LogEvent.logonError(app, con, 3, lgn);
            // The failure is recorded by moreTripleEnter with true; when that returns true and
            // lockUser succeeds, the lock is also written as event 602.
            if (dbData.moreTripleEnter(lgn, true) && admin.lockUser(user[0], true))
                LogEvent.of(602).withId(user[0]).withInfo(11, lgn).write(con);
            return ErrorCode.NOT_RECOGNIZED;
        }
        // A correct password calls moreTripleEnter with false.
        if (withPwd)
            dbData.moreTripleEnter(lgn, false);
        if (admin.noGroups(user[0]))
            return ErrorCode.NO_GROUP;
        // Administrators skip the root and application rights checks.
        if (!isAdmin(user[0], admin)) {
            if (!DMUtils.checkRight(admin.nodeRights(0, user[0]), NodeRights.VISIBLE)) {
                LogEvent.logonError(app, con, 2, lgn);
                return ErrorCode.NO_ROOT_RIGHTS;
            }
            // BPMN-процессор и API (app 3000) требуют права группы на работу в процессоре BPMN
            if (app == 3000 && !DMUtils.checkRight(admin.userRights(user[0], false), GroupRights.BPMN_PROCESSOR)) {
                LogEvent.logonError(app, con, 4, lgn);
                return ErrorCode.NO_APP_RIGHTS;
            }
        }
        // Any exception in licence becomes LICENSE_CHECK rather than a connect error.
        try {
            return licence(client, admin);
        } catch (Exception ex) {
            DMUtils.toLog("Starter.licence", ex, db);
            return ErrorCode.LICENSE_CHECK;
        }
    }

    private boolean checkPwd(long user, IAdmin admin, LDAP ldap) {
        // AD users are checked by LDAP with the entered login and password; others by comparing
        // the stored hash with md5Pwd of the password, and an empty stored hash always fails.
        if (ldap.isConfig() && admin.isAD(user))
            return ldap.check(login, pwd);
        byte[] hash = admin.pwdHash(user);
        return !DMUtils.isEmpty(hash) && Arrays.equals(hash, DMUtils.md5Pwd(pwd));
    }

    private static boolean isAdmin(long user, IAdmin admin) {
        // User 1 counts as administrator whatever the admin flag says.
        return user == 1 || admin.isAdminUser(user);
    }

    /**
     * Лицензия БД (webMethod4/5) и лицензия приложения (webMethod9/10) проверяются ReceptWork по
     * данным клиента. Ответы: 7 - проверить не удалось, 8 - нет лицензии, 10 - нет лицензии
     * приложения, 9/11 - превышены подключения/пользователи, иначе 0 или -дни до окончания.
     */
    private int licence(Client client, IAdmin admin) {
        List<byte[]> info = client.dbInfo();
        List<String> dates = client.changeDates();
        String granted = client.created();
        LocalDateTime grantedDate = DMUtils.parseLocalDateTime(granted, LIC_DATE);
        // Needs at least three change dates and a creation date in LIC_DATE form.
        if (dates == null || dates.size() < 3 || grantedDate == null)
            return ErrorCode.LICENSE_CHECK;
        ReceptWork rw = ReceptWork.of(LOG);
        String server = client.configDataServer();
        String owner = DMUtils.assertNull(admin.option(3, 4));
        LocalDateTime now = LocalDateTime.now();
        int res = resultCode(rw.webMethod4(new Object[]{info, server, client.configDB(), owner, granted,
                DMUtils.strDate(now, LIC_DATE), dates.get(0), dates.get(1), dates.get(2)}));
        // A positive first answer is returned as the error code itself.
        if (res > 0)
            return res;
        Object[] state = rw.webMethod5(new Object[]{owner, client.configDB(), server, granted, info});
        if (state == null)
            return ErrorCode.NO_LICENSE;
        // state[4] is the connection limit compared with current connects.
        if (overLimit(state[4], client.connects()))
            return ErrorCode.MAXIMUM_CONNECTS;

        String station = hostName(), url = client.configLinkMail(), mac = macAddress();
        String grantedDotted = DMUtils.strDate(grantedDate, LIC_DATE_DOTTED);
        LocalDateTime lastChange = DMUtils.parseLocalDateTime(dates.get(0), LIC_DATE);
        LocalDateTime lastLog = DMUtils.parseLocalDateTime(dates.get(2), LIC_DATE);
        // The first and third change dates must also parse, since the application check takes them
        // as times.
        if (lastChange == null || lastLog == null)
            return ErrorCode.LICENSE_CHECK;
        int appRes = resultCode(rw.webMethod9(new Object[]{info, station, url, mac, grantedDotted,
                DMUtils.strDate(now, LIC_DATE_DOTTED), DMUtils.time(lastChange), DMUtils.time(lastLog)}));
        // A failed application check passes through as LICENSE_CHECK; any other positive answer
        // becomes NO_APP_LICENSE.
        if (appRes == ErrorCode.LICENSE_CHECK)
            return appRes;
        if (appRes > 0)
            return ErrorCode.NO_APP_LICENSE;
        Object[] values = rw.webMethod10(new Object[]{mac, url, station, grantedDotted, info});
        if (values == null)
            return ErrorCode.NO_APP_LICENSE;
        // values[1] limits connects and values[2] limits accounts.
        if (overLimit(values[1], client.connects()))
            return ErrorCode.MAXIMUM_CONNECTS;
        if (overLimit(values[2], client.accounts()))
            return ErrorCode.MAXIMUM_USERS;
        // Both results are 0 or negative here; a 0 yields the other, and two negatives give the
        // nearer expiry, for example -30 and -10 give -10.
        return res == 0 ? appRes : appRes == 0 ? res : Math.max(res, appRes);
    }

    // ответ ReceptWork: int32 little endian; нет ответа - проверить не удалось
    private static int resultCode(byte[] res) {
        // Anything but exactly four bytes counts as a failed check; bytes FD FF FF FF read little
        // endian give -3.
        if (res == null || res.length != 4)
            return ErrorCode.LICENSE_CHECK;
        return ByteBuffer.wrap(res).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    // лимит <= 0 - без ограничения
    private static boolean overLimit(Object limit, long count) {
        // A non-number limit becomes -1, meaning no limit; a limit of 50 rejects 51 but allows 50.
        long max = limit instanceof Number ? ((Number) limit).longValue() : -1;
        return max > 0 && count > max;
    }

    private static String hostName() {
        try {
            // A lookup failure gives an empty name instead of an exception.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "";
        }
    }

    // первый аппаратный адрес не-loopback интерфейса в виде XX-XX-XX-XX-XX-XX
    private static String macAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback interfaces and those without an address are skipped; the enumeration
                // order decides which one is first, and bytes 0A 1B ... give "0A-1B-...".
                byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringJoiner sj = new StringJoiner("-");
                    for (byte b : mac)
                        sj.add(String.format("%02X", b));
                    return sj.toString();
                }
            }
        } catch (Exception ex) {
            DMUtils.toLog("Starter.macAddress", ex);
        }
        // Reached when no interface qualifies or listing them fails.
        return "";
    }
}
