/*
 * Represents one caller identity against a database: a system caller, an API caller with its own
 * User, or a session-backed user loaded lazily by guid. Identity queries (user, isAdmin, role,
 * login, host) branch on these modes in the same order. Config getters pass through to DBData.
 * Extension objects are created once per client and cached. The run/admin/bpmn/conf/storage/node
 * helpers open a ConnectItem, apply a function and close it. Subclasses supply session storage and
 * connection creation.
 */
package datamaster.db.clients;

import datamaster.db.BPMNRunner;
import datamaster.db.ClientsManager;
import datamaster.db.DBData;
import datamaster.db.DataCache;
import datamaster.db.Session;
import datamaster.db.clients.ext.ExtAdmin;
import datamaster.db.clients.ext.ExtBpmn;
import datamaster.db.clients.ext.ExtConf;
import datamaster.db.clients.ext.ExtMine;
import datamaster.db.clients.ext.ExtNode;
import datamaster.db.clients.ext.ExtStorage;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FilePartial;
import datamaster.db.files.Storage;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.LDAP;
import datamaster.utils.DMUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.StreamMap.streamMap;

public abstract class Client {

  private final DBData dbData;
  private Session session;
  private String guid;

  protected Client(DBData dbData) {
    this.dbData = dbData;
  }

  private boolean isLogon = false;
  private boolean isSystem = false;
  private boolean isAPI = false;
  /**
   * Used by the identity getters only while isAPI is set and isSystem is cleared, which setApiUser
   * does.
   */
  private User apiUser = null;
  private FilePartial filePartial = null;

  private ExtAdmin extAdmin;
  private ExtBpmn extBpmn;
  private ExtNode extNode;
  private ExtMine extMine;
  private ExtConf extConf;
  private ExtStorage extStorage;

  protected final ClientsManager manager = ClientsManager.MAIN;

  // by API
  public Client forAPI() {
    // Also sets isSystem, so until setApiUser runs the client answers as the system identity: user
    // 1, admin, login "system".
    isAPI = true;
    isSystem = true;
    return this;
  }

  // by Logon
  public Client forLogon() {
    isLogon = true;
    return this;
  }

  // by system
  public Client forSystem() {
    isSystem = true;
    return this;
  }

  public Client withSession(String guid, Session session) {
    this.guid = guid;
    this.session = session;
    return this;
  }

  /**
   * Switching to a concrete API user clears isSystem, making identity calls return this user's
   * data.
   */
  public void setApiUser(User user) {
    apiUser = user;
    isSystem = false;
    isAPI = true;
  }

  public Client withApiUser(User usr, String host, ConnectItem con) {

    if (usr != null) {
      // User id 1 is always treated as admin; others are checked through the admin interface. The
      // host is kept in the user's unit field, which host() returns.
      usr.adUser = usr.id == 1 || con.iadmin().isAdminUser(usr.id);
      usr.unit = host;
      setApiUser(usr);
      return this;
    }
    else {
      // A null user yields null, not this client, so callers must check the result before
      // chaining.
      return null;
    }
  }

  public Client copy() {
    // Returns the client dbData gives as system client. It is a different object that does not
    // carry this client's mode, session or API user.
    return dbData.getSystemClient();
  }

  public boolean hasSession() {
    return session != null;
  }

  public FilePartial filePart() {
    return filePartial;
  }

  public void setFilePart(FilePartial fp) {
    filePartial = fp;
  }

  public Set<String> adGroups() {
    // Does not trigger initSession, so a client whose session is not yet loaded reports no groups.
    return session == null ? new HashSet<>() : session.getAdGroups();
  }

  public long user() {
    // Checks run in the same order in every identity getter. System wins, then an API user, then
    // the session. An API flag without a user falls through to the session.
    if (isSystem) {
      return 1;
    }
    else if (isAPI && apiUser != null) {
      return apiUser.id;
    }
    else {
      initSession();
      return session.getUser();
    }
  }

  public boolean isAdmin() {
    if (isSystem) {
      return true;
    }
    else if (isAPI && apiUser != null) {
      return apiUser.adUser;
    }
    else {
      initSession();
      return session.isAdmin();
    }
  }

  public long role() {
    if (isSystem || isAPI) {
      // API clients have no role, even once an API user is set; -1 is returned for both system and
      // API modes.
      return -1;
    }
    else {
      initSession();
      return session.getRole();
    }
  }

  public String login() {
    if (isSystem) {
      return "system";
    }
    else if (isAPI && apiUser != null) {
      return apiUser.login;
    }
    else {
      initSession();
      return session.getLogin();
    }
  }

  public String host() {
    if (isSystem) {
      return "127.0.0.1";
    }
    else if (isAPI && apiUser != null) {
      return apiUser.unit;
    }
    else {
      initSession();
      return session.getHost();
    }
  }

  /**
   * Loads the session from guid on first need only; an already loaded or guid-less client is left
   * as is.
   */
  private void initSession() {
    if (session == null && isNotEmpty(guid)) {
      session = session(guid);
    }
  }

  public boolean noSession() {
    // A logon client never counts as session-less. This reads the field directly, so a client with
    // a guid but no loaded session reports true.
    return !isLogon && session == null;
  }

  public String guid() {
    return guid;
  }

  public String configDB() {
    return dbData.getDB();
  }

  public List<String> locales() {
    return dbData.getLocales();
  }

  public String configRole() {
    return dbData.getRole();
  }

  public String configLogin() {
    return dbData.getDefLogin();
  }

  public String configPwd() {
    return dbData.getDefPwd();
  }

  public String configMapiKey() {
    return dbData.getMapiKey();
  }

  public DataCache cache() {
    return dbData.cache();
  }

  public String locale(String cookie) {
    return dbData.locale(cookie);
  }

  public LDAP ldap() {
    return dbData.getLdap();
  }

  public String configSearchSrv() {
    return dbData.getSearchSrv();
  }

  public String configLinkMail() {
    return dbData.getLinkMail();
  }

  public String configLinkBpmn() {
    return dbData.getLinkBpmn();
  }

  public String configSmsUrl() {
    return dbData.getSmsUrl();
  }

  public int configBpmnServerId() {
    return dbData.getBpmnServerId();
  }

  public int configSsoRole() {
    return dbData.getSsoRole();
  }

  public int configFileSource() {
    return dbData.getFileSource();
  }

  public String configFileSrv() {
    return dbData.getFileSrv();
  }

  public String configFileSrvUser() {
    return dbData.getFileSrvUser();
  }

  public List<String> configFileStorage() {
    return dbData.getFileStorage();
  }

  public String configDataServer() {
    return dbData.getDataServer();
  }

  public String configDataUser() {
    return dbData.getDataUser();
  }

  public String configDataPwd() {
    return dbData.getDataPwd();
  }

  public void setRole(long role) {
    // The role change is written back through saveSession, so it persists beyond this instance. A
    // client without a session ignores the call.
    if (session != null) {
      session.setRole(role);
      session.act();
      // The success log entry is written once per session; setLogInit marks it so later role
      // changes skip it.
      if (!session.isLogInit() && user() != -1) {
        admin().writeLog(LogEvent.clientSuccess(connects()));
        session.setLogInit();
      }
      saveSession(guid, session);
    }
  }

  public int connects() {
    Map<String, Session> clients = allSessions();
    // Counts only non-null sessions with a user other than -1; for example, three stored entries
    // with users 5, -1 and null give 1.
    return (int) streamMap(clients).filterVal(sd -> sd != null && sd.getUser() != -1).count();
  }

  public List<Map.Entry<String, Session>> monitor() {
    try (ConnectItem ci = connectItem()) {
      // The rights check uses a connection closed before the listing. Non-admins without right 1
      // get an event 610 entry and a null result, not an empty list.
      if (!isAdmin() && !User.current(ci).hasRight(1L, ci)) {
        LogEvent.of(610).withInfoIllegal(610).write(ci);
        return null;
      }
    }
    // Drops null sessions and orders the rest by connect time.
    return streamMap(allSessions()).filterVal(Objects::nonNull).map(DMUtils::entry)
        .sorted(ent -> ent.getValue().getConnectTime()).toList();
  }

  protected void checkSession() {
    if (session != null) {
      // When the activity time must be persisted, the session goes through the system client's
      // setActTime, which saves it, and the reloaded copy replaces the local one. Otherwise only
      // the in-memory copy is touched.
      if (session.needSaveActTime()) {
        session = dbData.getSystemClient().setActTime(guid);
      }
      else {
        session.act();
      }
    }
  }

  public void notify(String guid) {
    // Works on any session by guid, not this client's own; missing sessions are ignored.
    Session sess = session(guid);
    if (sess != null) {
      sess.setNotify();
      saveSession(guid, sess);
    }
  }

  public Session setActTime(String guid) {
    Session sess = session(guid);
    if (sess != null) {
      sess.act();
      saveSession(guid, sess);
    }
    return sess;
  }

  public void setSecondAuthCode(String code) {
    try (ConnectItem ci = connectItem()) {
      ci.iadmin().setSecondAuthCode(user(), code);
    }
  }

  public boolean checkSecondAuthCode(String code) {
    // Any failure, whether an empty code or a mismatch with the stored code, closes this client's
    // session, so a wrong second-factor code ends the login.
    if (isEmpty(code)) {
      closeSession(guid);
      return false;
    }
    else {
      try (ConnectItem ci = connectItem()) {
        String dbCode = ci.iadmin().secondAuthCode(user());
        if (assertNull(dbCode).equals(code)) {
          return true;
        }
        else {
          closeSession(guid);
        }
      }
    }
    return false;
  }

  public void clean() {
    Map<String, Session> clients = allSessions();
    // Closes every session that is null or reports a timeout, then runs the BPMN cleanup in its
    // own connection.
    streamMap(clients).filterVal(session -> session == null || session.throwTimeout())
        .forEach(dbData::closeSession);
    runC(BPMNRunner::clean);
  }

  public void exit() {
    // Closes by this client's guid and session object, then clears the guid.
    dbData.closeSession(guid, session);
    guid = "";
  }

  public void logout() {
    session.logout(this::connectItem);
  }

  public abstract boolean checkLocked(long userId);

  public abstract void checkBpmnTimers();

  public abstract String created();

  public abstract long seq();

  public abstract long confSeq();

  public abstract int accounts();

  public abstract long objects();

  public abstract List<String> changeDates();

  public abstract List<byte[]> dbInfo();

  public abstract void setDbInfo(List<byte[]> info);

  public abstract void addSession(String guid, Session session);

  public abstract void closeSession(String guid);

  public abstract Session session(String guid);

  public abstract void saveSession(String guid, Session session);

  public abstract Map<String, Session> allSessions();

  public abstract ConnectItem connectItem();

  public ExtStorage storage() {
    if (extStorage == null) {
      extStorage = new ExtStorage(this);
    }
    return extStorage;
  }

  public ExtAdmin admin() {
    if (extAdmin == null) {
      extAdmin = new ExtAdmin(this);
    }
    return extAdmin;
  }

  public ExtBpmn bpmn() {
    if (extBpmn == null) {
      extBpmn = new ExtBpmn(this);
    }
    return extBpmn;
  }

  public ExtNode node() {
    if (extNode == null) {
      extNode = new ExtNode(this);
    }
    return extNode;
  }

  public ExtMine mine() {
    if (extMine == null) {
      extMine = new ExtMine(this);
    }
    return extMine;
  }

  public ExtConf conf() {
    if (extConf == null) {
      extConf = new ExtConf(this);
    }
    return extConf;
  }

  /**
   * Every helper below opens a fresh ConnectItem and closes it when the function returns or
   * throws. The function must not keep the connection or interfaces taken from it.
   */
  public <T> T run(Function<ConnectItem, T> fun) {
    try (ConnectItem con = connectItem()) {
      return fun.apply(con);
    }
  }

  public void runC(Consumer<ConnectItem> fun) {
    try (ConnectItem con = connectItem()) {
      fun.accept(con);
    }
  }

  public <T> T adminF(Function<IAdmin, T> fun) {
    try (ConnectItem con = connectItem()) {
      return fun.apply(con.iadmin());
    }
  }

  public void adminC(Consumer<IAdmin> fun) {
    try (ConnectItem con = connectItem()) {
      fun.accept(con.iadmin());
    }
  }

  public <T> T bpmnF(Function<IBpmn, T> fun) {
    try (ConnectItem con = connectItem()) {
      return fun.apply(con.ibpmn());
    }
  }

  public void bpmnC(Consumer<IBpmn> fun) {
    try (ConnectItem con = connectItem()) {
      fun.accept(con.ibpmn());
    }
  }

  public <T> T confF(Function<IConf, T> fun) {
    try (ConnectItem con = connectItem()) {
      return fun.apply(con.iconf());
    }
  }

  public void confC(Consumer<IConf> fun) {
    try (ConnectItem con = connectItem()) {
      fun.accept(con.iconf());
    }
  }

  public <T> T storageF(Function<Storage, T> fun) {
    try (ConnectItem con = connectItem()) {
      return fun.apply(con.storage());
    }
  }

  public void storageC(Consumer<Storage> fun) {
    try (ConnectItem con = connectItem()) {
      fun.accept(con.storage());
    }
  }

  public <T> T nodeF(Function<INode, T> fun) {
    try (ConnectItem con = connectItem()) {
      return fun.apply(con.inode());
    }
  }

}
