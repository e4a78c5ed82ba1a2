/*
 * Gives one closeable unit of database work tied to a Client. Identity and configuration calls
 * delegate to that client. Each item builds its Solr helpers once, on the configured search server
 * and database. Subclasses supply the data interfaces and close(), so callers should use
 * try-with-resources as Client's helpers do.
 */
package datamaster.db.clients;

import datamaster.db.ClientsManager;
import datamaster.db.DataCache;
import datamaster.db.files.FilePartial;
import datamaster.db.files.Storage;
import datamaster.db.solr.AttrsSolrSearcher;
import datamaster.db.solr.BpmnSolrLink;
import datamaster.db.solr.FileSolrSearcher;
import datamaster.db.solr.SecSolrLink;
import datamaster.db.structs.LDAP;
import datamaster.utils.DMUtils;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

public abstract class ConnectItem implements AutoCloseable {

  protected final Client client;
  private AttrsSolrSearcher solrAttr;
  private FileSolrSearcher solrFile;
  private BpmnSolrLink solrBpmn;
  private SecSolrLink solrSec;

  public ConnectItem(Client client) {

    this.client = client;
  }

  public long user() {
    return client.user();
  }

  public boolean hasSession() {
    return client.hasSession();
  }

  public boolean isAdmin() {
    return client.isAdmin();
  }

  public long role() {
    return client.role();
  }

  public String login() {
    return client.login();
  }

  public String host() {
    return client.host();
  }

  public String guid() {
    return client.guid();
  }

  public String db() {
    return client.configDB();
  }

  public DataCache cache() {
    return client.cache();
  }

  private String solrSrv() {
    return client.configSearchSrv();
  }

  public LDAP ldap() {
    return client.ldap();
  }

  public String linkMail() {
    return client.configLinkMail();
  }

  public String linkBpmn() {
    return client.configLinkBpmn();
  }

  public int serverId() {
    return client.configBpmnServerId();
  }

  public int ssoRole() {
    return client.configSsoRole();
  }

  public String fileSrv() {
    return client.configFileSrv();
  }

  public String fileSrvUser() {
    return client.configFileSrvUser();
  }

  public List<String> fileStorage() {
    return client.configFileStorage();
  }

  public int fileSource() {
    return client.configFileSource();
  }

  /**
   * Passes this connection's database name with the message, exception and arguments to the shared
   * log.
   */
  public void log(String funct, Exception ex, Object... argc) {
    DMUtils.toLog(funct, ex, db(), argc);
  }

  public void lockSessions(long user) {
    ClientsManager.MAIN.lockSessions(client, user);
  }

  public Storage storage() {
    return Storage.of(this);
  }

  public FilePartial filePart() {
    return client.filePart();
  }

  public void setFilePart(FilePartial fp) {
    client.setFilePart(fp);
  }

  public Set<String> adGroups() {
    return client.adGroups();
  }

  /**
   * Opens a new connection from the client returned by client.copy(); the caller owns it and must
   * close it.
   */
  public ConnectItem copy() {
    return client.copy().connectItem();
  }

  /**
   * Created once per item and reused. The search server and database are read at first use only,
   * so later config changes do not reach an item that already holds a searcher.
   */
  public AttrsSolrSearcher solrAttr() {
    if (solrAttr == null) {
      solrAttr = new AttrsSolrSearcher(solrSrv(), db(), this);
    }
    return solrAttr;
  }

  /**
   * Always builds a new, uncached searcher for the given server and database, leaving the cached
   * one untouched.
   */
  public AttrsSolrSearcher solrAttr(String srv, String db) {
    return new AttrsSolrSearcher(srv, db, this);
  }

  public FileSolrSearcher solrFile() {
    if (solrFile == null) {
      solrFile = new FileSolrSearcher(solrSrv(), db());
    }
    return solrFile;
  }

  public BpmnSolrLink solrBpmn() {
    if (solrBpmn == null) {
      solrBpmn = new BpmnSolrLink(solrSrv(), db());
    }
    return solrBpmn;
  }

  public SecSolrLink solrLog() {
    if (solrSec == null) {
      solrSec = new SecSolrLink(solrSrv(), db());
    }
    return solrSec;
  }

  /**
   * Lets subclasses refresh the owning client's session activity.
   */
  protected void checkSession() {
    client.checkSession();
  }

  @Override
  public abstract void close();

  /**
   * Draws ids from sequence 4 until checkId returns false for one, so a predicate that accepts
   * every id keeps drawing. For example, if 10 is taken and 11 is free, the call returns 11.
   */
  public long nextSeq(Function<Long, Boolean> checkId) {
    long idu = iconf().seqId(4);
    while (checkId.apply(idu)) {
      idu = iconf().seqId(4);
    }
    return idu;
  }

  public abstract IAdmin iadmin();

  public abstract IConf iconf();

  public abstract IBpmn ibpmn();

  public abstract INode inode();

  public abstract IMine imine();

}
