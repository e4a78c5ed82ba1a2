/*
 * Holds per-UI session state for a Vaadin client and keeps it in step with the browser's
 * sessionStorage and cookies. A JavaScript probe sends the locale, stored guid, role, encoded
 * credentials, database and a 'logon' response header back to the server; readClientSession parses
 * them into fields, and setJSSessionGuid and setClientSession write them back. Login runs through
 * starter.withAuth(...).authorize(), and dataConfigClient later turns the stored guid into a
 * Client. Subclasses supply processClientSession, which runs once parsing ends, plus the path and
 * client hooks. It also runs an optional second authentication step: it resolves a mode and
 * address, mails a four-digit code on a background thread and checks it.
 */
package datamaster.uiflow.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.ReconnectDialogConfiguration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.server.WebBrowser;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.clients.ClientWrapper;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.Mail;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.utils.DMUtils;

import elemental.json.JsonArray;
import elemental.json.impl.JreJsonNull;

import java.io.FileInputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.codec.binary.Base64;

public abstract class UIData {

    protected Starter starter;
    protected static final String QUIT = "quit";	// Quit flag

    /**
     * Reads the UIData attached to the current UI through ComponentUtil, so it only works on a
     * thread where UI.getCurrent() is set.
     */
    public static UIData data() {return ComponentUtil.getData(UI.getCurrent(), UIData.class);}

    public abstract String realPath();

    protected String role = "";
    protected String defPwd;
    protected String iisLogon = "";
    protected String webGuid = "";
    protected String cookieLocale = "";
    public String defLogin;
    protected Client dataClient = null;
    public final Map<String, String> allStyles = new HashMap<>();
    protected String URL_PATH;
    private ConfirmDialog confirmDialog;

    protected void startUI() {
    }

    protected abstract void processClientSession();
    public abstract void exit();
    public abstract Client dataClient();
    public abstract String urlPath();

    /**
     * Fetches a client from the starter by webGuid only when none is cached or the cached one
     * reports no session; successStart and secondAuthCodeCheck null the field to force this
     * refetch.
     */
    protected void dataConfigClient() {
        if (dataClient == null || dataClient.noSession()) {
            dataClient = starter.getClient(webGuid);
        }
    }

    public Starter getStarter() {return starter;}

    /**
     * Builds URL-safe Base64 of "#<urlPath>==<name>" and returns an empty string if encoding
     * throws.
     */
    public String viewerParams(String name) {
        try {
            return new Base64(true).encodeToString(DMUtils.toBytes("#"+urlPath()+"=="+name));
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The guid goes into sessionStorage under 'guid', which the probe script in
     * readClientSession(boolean) reads back as element 1 on the next load.
     */
    protected void setJSSessionGuid(String guid) {
        webGuid = guid;
        executeJs("window.sessionStorage.setItem('guid', '" + guid + "');");
    }

    protected void executeJs(String js) {
        UI.getCurrent().getElement().executeJs(js, new Serializable[0]);
    }

    protected String host(WebBrowser browser) {
        String host;
        try {
            host = browser.getAddress();
            if ("0:0:0:0:0:0:0:1".equals(host)) host = "127.0.0.1";
        } catch (Exception ex) {
            host = "-";
        }
        return host;
    }

    public abstract String icon(String name);

    /**
     * Array layout matches the probe script: 0 locale, 1 guid, 2 role (config0), 3 credentials
     * (config1), 4 config2, 5 start database, 6 'logon' header. Any exception clears webGuid,
     * logs, and skips processClientSession.
     */
    public void readClientSession(JsonArray argc) {
        try {
            cookieLocale = argc.getString(0);
            BundleDM.initUI(cookieLocale);
            // A null guid or fewer than four elements counts as no stored session, and role and
            // credentials are left as they are.
            if (argc.get(1) instanceof JreJsonNull || argc.length() < 4) {
                webGuid = null;
            } else {
                this.webGuid = argc.getString(1);
                role = decodeArg(2, argc);
                try {
                    // config1: 4-char padded Base64 of UTF-16BE "is<pwd>br()())am<login>kr"
                    String cData = decodeArg(3, argc);
                    // Strips the four-character prefix and suffix that setClientSession wraps
                    // around the Base64 text.
                    cData = cData.substring(4, cData.length() - 4);
                    byte[] bData = DMUtils.fromBase64(cData);
                    String tData = new String(bData, StandardCharsets.UTF_16BE);
                    int idx = tData.indexOf("br()())");
                    // Skips the leading two-character marker; idx+9 steps over the seven-character
                    // separator plus the two-character marker before the login, and length()-2
                    // drops the trailing marker.
                    defPwd = tData.substring(2, idx);
                    defLogin = tData.substring(idx+9, tData.length()-2);
                } catch (Exception ignored) {}
                if (argc.length() >= 6 && !(argc.get(5) instanceof JreJsonNull)) {
                    starter.setDb(argc.getString(5));
                }
            }
            // Role "*NS" discards the guid and both stored credentials whatever was parsed above.
            if ("*NS".equals(role)) {
                webGuid = null;
                defPwd = "";
                defLogin = "";
            }
            if (argc.length() > 6 && !(argc.get(6) instanceof JreJsonNull)) {
                iisLogon = argc.getString(6);
            }
            processClientSession();
        } catch (Exception ex) {
            webGuid = null;
            DMUtils.toLog("UIData.readClientSession", ex);
        }
    }

    public void readClientSession(boolean testMode) {
        if (testMode) {
            processClientSession();
        } else {
            // Reads the locale cookie, then requests an image with a timestamp query so the
            // request reaches the server; at readyState 2 the response headers are available, so
            // the 'logon' header is read and readProcessSession is called on the 'mainView'
            // element with the seven values.
            String scommand = "var r = document.cookie.match('(^|;) ?locale=([^;]*)(;|$)'); var arg1 = ''; if (r) arg1 = r[2]; var request = new XMLHttpRequest();\n" +
                    "    request.onreadystatechange = function () {\n" +
                    "    if (this.readyState == 2){\n" +
                    "           var winlogon = request.getResponseHeader('logon');  document.getElementById('mainView').$server.readProcessSession([arg1, window.sessionStorage.getItem('guid'), window.sessionStorage.getItem('config0'), window.sessionStorage.getItem('config1'), window.sessionStorage.getItem('config2'), window.sessionStorage.getItem('start'), winlogon]); }};\n" +
                    "    request.open('GET', 'img/add.png?_=' + new Date().getTime());\n" +
                    "    request.send();";
            executeJs(scommand);
        }
    }

    private String decodeArg(int idx, JsonArray argc) {
        String s = argc.length() > idx ? argc.getString(idx) : "";
        return urlDecode(s);
    }

    private String urlDecode(String s) {
        return DMUtils.isEmpty(s) ? s : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * The database name is captured first, session storage is cleared before sessionCmd runs, and
     * the final reload keeps the same database via the conf query parameter.
     */
    public void exit(Runnable sessionCmd) {
        String db = FDL.db();
        if (dataClient != null) dataClient.exit();
        executeJs("window.sessionStorage.clear();");
        sessionCmd.run();
        executeJs("window.location.search = '?conf=" + db + "'");
    }

    public void alive() {
        Client client = dataClient();
        if (client != null) starter.alive(client.guid());
    }

    /**
     * An inactive result clears dataClient, so a failed login never leaves an earlier client in
     * place.
     */
    public ClientWrapper checkLogin(String login, String pwd) {
        ClientWrapper res = starter.withAuth(login, pwd).authorize();
        if (res.active) {
            dataClient = starter.getClient(res.guid);
        } else dataClient = null;
        return res;
    }

    /**
     * Login is written to session storage only when non-empty; dataClient is reset so the next
     * dataConfigClient call fetches the client for the new guid.
     */
    public void successStart(String guid, String login, String pwd) {
        setJSSessionGuid(guid);
        if (DMUtils.isNotEmpty(login)) setLogin(login, pwd);
        dataClient = null;
        startUI();
    }

    private void setLogin(String login, String pwd) {
        defLogin = login;
        defPwd = pwd;
        setClientSession();
    }

    /**
     * Packs password and login between fixed markers, encodes as UTF-16BE Base64 with the same
     * four-character padding that readClientSession strips, and stores it with the role and a
     * fresh random UUID.
     */
    protected void setClientSession() {
        String dataBase = DMUtils.urlEncode("AbgB" +
                DMUtils.toBase64(("is" + defPwd + "br()())am" + defLogin + "kr").getBytes(StandardCharsets.UTF_16BE))
                + "awBy");
        String scommand = "window.sessionStorage.setItem('config0', '" + DMUtils.urlEncode(role) +
                "');window.sessionStorage.setItem('config1', '" + dataBase +
                "');window.sessionStorage.setItem('config2', '" + DMUtils.randomUUID() + "');";
        executeJs(scommand);
    }

    /**
     * True only when both a guid and a default login exist; it primes the starter with the stored
     * credentials but does not authorize.
     */
    protected boolean resumeSession() {
        if (DMUtils.isNotEmpty(webGuid)) {
            if (DMUtils.isEmpty(defLogin)) return false;
            starter.withAuth(defLogin, defPwd);
            return true;
        } else return false;
    }

    public void setUserLocale(String sLocale) {
        // The locale cookie gets a fixed far expiry, and the reload makes the next
        // readClientSession pick it up.
        executeJs("document.cookie = 'locale=" + sLocale + ";expires=Tue, 19 Jan 2038 03:14:07 UTC';");
        executeJs("window.location.reload();");
    }

    protected void setConfigData() {
        if (DMUtils.isEmpty(webGuid)) return;
        // A missing client leaves role, credentials and dataClient unchanged.
        Client apl = starter.getClient(webGuid);
        if (apl != null) {
            role = apl.configRole();
            defLogin = apl.configLogin();
            defPwd = apl.configPwd();
            dataClient = apl;
        }
    }

    protected void reconnectConfig() {
        UtilConsts.Locale LC = UtilConsts.Locale.OF();
        ReconnectDialogConfiguration rdc = UI.getCurrent().getReconnectDialogConfiguration();
        rdc.setDialogText(LC.connectionLost);
        rdc.setDialogTextGaveUp(LC.reconnectError);
    }

    protected boolean checkOAeth() {return false;}

    /**
     * Returns false when OAuth applies or automatic login with the stored credentials or 'logon'
     * header succeeds; successStart is then given an empty login, so session storage is not
     * rewritten.
     */
    protected boolean noDefLogin() {
        if (checkOAeth()) return false;
        else if ((DMUtils.isNotEmpty(defLogin) && DMUtils.isNotEmpty(defPwd)) || DMUtils.isNotEmpty(iisLogon)) {
            ClientWrapper res = starter.withAuth(defLogin, defPwd).withIISLogon(iisLogon).withoutTimeout().authorize();
            if (res.active) {
                successStart(res.guid, "", defPwd);
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a locale-specific instance of cl for the current UI's cookie locale, falling back
     * to BundleDM's default instance; the caller picks T, so a mismatched type fails at the call
     * site.
     */
    @SuppressWarnings("unchecked")
    public static<T> T LC(String key, Class<?> cl) {return (T) data().lcObject(key, cl, () -> BundleDM.defClassInstance(cl));}
    @SuppressWarnings("SameParameterValue")
    private Object lcObject(String key, Class<?> cl, Supplier<Object> def) {return BundleDM.keyClassUI(cookieLocale, key, cl, def);}

    public String logTemplateContent() {
        return RES.readFileText(realPath()+"img/logTemplate.xml");
    }

    public String matrixTemplateContent() {
        return RES.readFileText(realPath()+"img/matrix.xml");
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public byte[] logSaveContent() {
        try {
            return RES.readAllBytes(new FileInputStream(realPath()+"img/logSave.xlsx"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns true when a code step applies (mode 1 or 2). With an empty address it returns true
     * without creating or sending a code.
     */
    public Boolean secondAuthCodeRequired() {
        dataConfigClient();
        if (dataClient == null) return false;
        String[] codeInfo = currentAuthParams();
        if (codeInfo == null) return false;
        int mode = DMUtils.parseInt(codeInfo[0]);
        if (mode != 1 && mode != 2) return false;
        String address = codeInfo[1];
        if (DMUtils.isEmpty(address)) return true;
        // nextInt(9999) gives 0 to 9998, zero-padded to four digits, for example 42 becomes
        // "0042".
        String code = String.format("%04d", new SecureRandom().nextInt(9999));
        FDL.client().setSecondAuthCode(code);
        UI current = UI.getCurrent();
        // The worker thread gets the captured UI so FDL.client() and Mail resolve against the same
        // session.
        DMUtils.thread(() -> {
            UI.setCurrent(current);
            Mail.sendAuthCode(code, codeInfo, FDL.client());
        });
        return true;
    }

    /**
     * Returns eight strings: mode, address, sender, provider (default "0"), SMS login, SMS
     * password, mail subject, mail body; null if anything outside the JSON parsing throws.
     */
    public String[] currentAuthParams() {
        try {
            String commonParams = FDL.admin().authParams();
            int authMode = 0;
            String address = "";
            String mailSender = "";
            String provider = "";
            String smsLogin = "";
            String smsPwd = "";
            String mailSubject = "";
            String mailBody = "";
            if (DMUtils.isNotEmpty(commonParams)) {
                try {
                    JsonNode jn = JsonWorker.jsonNode(commonParams);
                    if (jn != null) {
                        authMode = DMUtils.parseInt(JsonWorker.strValue(jn, "mode"), 0);
                        mailSender = JsonWorker.strValue(jn, "sender");
                        provider = JsonWorker.strValue(jn, "provider");
                        if (DMUtils.isEmpty(provider)) provider = "0";
                        smsLogin = JsonWorker.strValue(jn, "smsLogin");
                        smsPwd = JsonWorker.strValue(jn, "smsPwd");
                        mailSubject = JsonWorker.strValue(jn, "mailSubject");
                        mailBody = JsonWorker.strValue(jn, "mailBody");
                    }
                } catch (Exception ex) {
                    DMUtils.toLog("UIData.currentAuthParams", ex);
                }
                // Mode 1 takes mode and address from the user's own settings (0 if none); global
                // modes 2 and 3 shift to 1 and 2, so 3 becomes 2.
                if (authMode == 1) {
                    String[] userParams = FDL.admin().userAuthParams(FDL.user());
                    authMode = userParams == null ? 0 : DMUtils.parseInt(userParams[0]);
                    address = userParams == null ? "" : userParams[1];
                } else if (authMode == 2 || authMode == 3) authMode--;
                // With no address, mode 1 falls back to the user's mail and mode 2 to the phone.
                if (DMUtils.isEmpty(address) && (authMode == 1 || authMode == 2)) {
                    User user = FDL.admin().user(true);
                    if (user != null) {
                        if (authMode == 1) address = user.personal.mail;
                        else address = user.personal.phone;
                    }
                }
            }
            return new String[] {DMUtils.assertNull(authMode), address, mailSender, provider, smsLogin, smsPwd, mailSubject, mailBody};
        } catch (Exception ex) {
            DMUtils.toLog("UIData.currentAuthParams", ex);
            return null;
        }
    }

    /**
     * A wrong code drops dataClient so the next dataConfigClient call fetches the client again.
     */
    public boolean secondAuthCodeCheck(String code) {
        boolean res = FDL.client().checkSecondAuthCode(code);
        if (!res) dataClient = null;
        return res;
    }

    public void setConfirmDlg(ConfirmDialog dlg) {confirmDialog = dlg;}

    /**
     * True only while a registered dialog is open; a closed or unset dialog gives false.
     */
    public boolean hasConfirmDlg() {return confirmDialog != null && confirmDialog.isOpened();}

}
