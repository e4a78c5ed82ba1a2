/*
 * Wraps LDAP / Active Directory access configured from DMConfig: it checks a login by binding with
 * that login's own credentials, and uses the stored service account to list users and groups, read
 * a user's group names and create a local user from a directory entry. Each search builds a JNDI
 * environment with hashADParams and runs through adCore, which opens the context, pages results in
 * blocks of 1000 and passes each entry's attributes to a callback. realADParams, calcLdap and
 * domainParam rewrite the server address, search base and domain when a login or search base names
 * a domain other than the configured one. Bind and search failures are logged or swallowed, so
 * callers see false, empty results or -1.
 */
package datamaster.db.structs;

import datamaster.db.clients.IAdmin;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.User;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class LDAP {
  private String server;
  private String domain;
  /**
   * Default search base; users() and groups() use it, and realADParams rewrites it per login
   * domain.
   */
  public String searchString;
  /**
   * Service account name and password used by every search; check() binds with the caller's
   * credentials instead.
   */
  private String user;
  private String pwd;

  /**
   * Copies the five settings as they are; nothing is validated here, so isConfig is the guard
   * before use.
   */
  public static LDAP of(DMConfig props) {
    LDAP ldap = new LDAP();
    ldap.server = props.str("LDAP");
    ldap.domain = props.str("LDAPDOMAIN");
    ldap.searchString = props.str("LDAPSEARCH");
    ldap.user = props.str("LDAPUSER");
    ldap.pwd = props.str("LDAPUSERPWD");
    return ldap;
  }

  public boolean isConfig() {
    return DMUtils.isNotEmpty(server);
  }

  public boolean check(String login, String pwd) {
    // an empty password would turn into an anonymous bind
    if (DMUtils.isEmpty(pwd)) return false;
    try {
      // The bind happens while the context is being built, so getting a context means the password
      // was accepted; it is closed at once because only the bind matters.
      new InitialLdapContext(hashADParams(server, login, pwd, ""), null).close();
      return true;
    } catch (Exception e) {
      DMUtils.toLog("LDAP.check", e, new Object[] { login });
    }
    return false;
  }

  public Set<String> setADGroups(String login) {
    Set<String> adGroups = new HashSet<>();
    // params holds server, search base, bare account name and domain, in that order.
    String[] params = realADParams(login);
    Hashtable<String, String> env = hashADParams(params[0], user, pwd, "");
    // multi is false, so only the first matching entry is handled and no further pages are
    // fetched.
    adCore(
      env, new String[] { "memberOf" }, params[1], "(&(sAMAccountName=" + escapeFilter(params[2]) + ")(objectClass=user))", false,
      (attrs, ctx) -> {
        Attribute memberOf = attrs.get("memberOf");
        if (memberOf != null) {
          for (int i = 0; i < memberOf.size(); i++) {
            try {
              // Each memberOf value is a group DN, read back through the same context to get its
              // CN; a group that cannot be read is skipped without failing the rest.
              Attributes atts = ctx.getAttributes(memberOf.get(i).toString(), new String[] { "CN" });
              adGroups.add(atts.get("CN").get().toString());
            } catch (Exception ign) {}
          }
        }
      });
    return adGroups;
  }

  public long createSSOUser(String login, long role, IAdmin admin) {
    String[] params = realADParams(login);
    // "follow" makes JNDI chase referrals, so a user held in another domain can still be found.
    Hashtable<String, String> env = hashADParams(params[0], user, pwd, "follow");
    String[] fields = (String[]) StreamDM.arrayDM(new String[] { "cn", "sAMAccountName", "sn", "givenName", "initials", "mail", "mobile", "homePhone", "title" });
    List<User.AD> users = new ArrayList<>();
    adCore(
      env, fields, params[1], "(&(sAMAccountName=" + escapeFilter(params[2]) + ")(objectClass=user))",
      false, (attrs, ctx) -> users.add(initADUser(attrs, params[3])));
    User.AD usrAD = DMUtils.isEmpty(users) ? null : users.get(0);
    // Returns -1 when the directory has no such account; the local user table is not touched.
    if (usrAD == null) return -1;
    // An account already known locally by its DOMAIN\name login is returned without changes.
    long idu = admin.userIdByLogin(usrAD.login);
    if (idu == -1) {
      User usr = User.of(-1, usrAD.login, usrAD.name);
      // A new user gets group 2; AD info and the role are only written when setUser returns a real
      // id, and role -1 means no role.
      usr.id = admin.setUser(usr, StreamDM.singleList(Group.of(2L)), null);
      if (usr.id != -1) {
        admin.setUserADInfo(usr.id, usrAD);
        if (role != -1)
          admin.setUserRoles(usr.id, StreamDM.singleList(Role.of(role)));
      }
      return usr.id;
    } else return idu;
  }

  public List<User.AD> users() {
    return users(searchString);
  }

  public List<User.AD> users(String param) {
    List<User.AD> users = new ArrayList<>();
    searchAD(
      "", "person", (String[]) StreamDM.arrayDM(new String[] { "cn", "sAMAccountName", "sn", "givenName", "initials", "mail", "mobile", "homePhone", "title" }),
      attrs -> users.add(initADUser(attrs, domainParam(param))), param
    );
    return users;
  }

  public List<User.AD> groups() {
    return groups(searchString);
  }

  public List<User.AD> groups(String param) {
    List<User.AD> users = new ArrayList<>();
    // The "ignore" referral mode skips referrals, so only entries on the queried server are
    // listed.
    searchAD(
      "ignore", "group", (String[]) StreamDM.arrayDM(new String[] { "cn", "sAMAccountName" }),
      attrs -> {
        User.AD uiad = new User.AD();
        uiad.name = attrAD(attrs, "cn");
        // Logins are built as configured domain, a backslash, then sAMAccountName.
        uiad.login = domain + "\\" + attrAD(attrs, "sAMAccountName");
        users.add(uiad);
      }, param
    );
    return users;
  }

  public List<User.AD> usersADByGroup(String sGroup, String param) {
    List<User.AD> users = new ArrayList<>();
    // Null fields asks for every attribute, which checkADGroup needs to see memberOf.
    searchAD(
      "ignore", "person", null,
      attrs -> {
        if (checkADGroup(sGroup, attrs))
          users.add(initADUser(attrs, domainParam(param)));
      }, param
    );
    return users;
  }

  private Hashtable<String, String> hashADParams(String url, String login, String pwd, String referal) {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, url);
    // With no login, no principal is set and the bind is anonymous; that is why check() rejects an
    // empty password.
    if (DMUtils.isNotEmpty(login)) {
      env.put(Context.SECURITY_PRINCIPAL, login);
      env.put(Context.SECURITY_CREDENTIALS, pwd);
    }
    if (DMUtils.isNotEmpty(referal))
      env.put(Context.REFERRAL, referal);
    // For ldaps URLs the socket class is handed to JNDI by name; JNDI calls its static getDefault
    // to get a factory.
    if (url.startsWith("ldaps")) {
      env.put(Context.SECURITY_PROTOCOL, "ssl");
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put("java.naming.ldap.factory.socket", NonVerifyingSSLSocketFactory.class.getName());
    }
    return env;
  }

  private String[] realADParams(String login) {
    String ldapServer = server;
    String realDomain = domain;
    String pn;
    if (login.contains("\\")) {
      // The regex splits on a single backslash; a login with more than one keeps only the first
      // two parts.
      String[] ssplit = login.split("[\\\\]");
      realDomain = ssplit[0];
      if(!domain.equalsIgnoreCase(realDomain))
        ldapServer = ldapServer.replace(domain + ".", realDomain + ".");
      pn = ssplit[1];
    } else pn = login;
    String param = searchString;
    if (param.contains(domain) && !domain.equalsIgnoreCase(realDomain))
      param = param.replace(domain, realDomain);
    return new String[] { ldapServer, param, pn, realDomain };
  }

  // escapes the special characters of a value put into an LDAP search filter
  private static String escapeFilter(String value) {
    if (value == null) return null;
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * multi=true walks all pages; multi=false stops after the first entry of the first page.
   */
  private void adCore(
    Hashtable<String, String> env, String[] fields, String path, String filter, boolean multi,
    BiConsumer<Attributes, DirContext> worker
  ) {
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      if (fields != null)
        controls.setReturningAttributes(fields);
      LdapContext ctx;
      try {
        // The paged control is marked critical, so a server that does not support paging rejects
        // the request instead of returning unpaged data.
        ctx = new InitialLdapContext(env, new Control[] { new PagedResultsControl(1000, Control.CRITICAL) });
      } catch (Exception ex) {
        String url = env.get(Context.PROVIDER_URL);
        // Only an ldaps URL gets a retry; for any other URL the failure is logged and the search
        // yields nothing.
        if (!url.startsWith("ldaps")) {
          DMUtils.toLog("User.AD.adCore", null, new Object[] { ex.toString() });
          return;
        }
        // The retry switches to plain ldap, maps port 636 to 389 and removes the SSL entries so
        // the second context is built without them; env is changed in place.
        url = url.replace("ldaps", "ldap").replace(":636", ":389");
        env.put(Context.PROVIDER_URL, url);
        env.remove(Context.SECURITY_PROTOCOL);
        env.remove(Context.SECURITY_AUTHENTICATION);
        env.remove("java.naming.ldap.factory.socket");
        ctx = new InitialLdapContext(env, new Control[] { new PagedResultsControl(1000, Control.CRITICAL) });
      }
      try {
      ctx.setRequestControls(new Control[] { new PagedResultsControl(1000, Control.CRITICAL) });
      byte[] cookie;
      do {
        NamingEnumeration<?> results = ctx.search(path, filter, controls);

        try {
          // An error partway through the enumeration drops the rest of that page but still lets
          // paging go on.
          while (results != null && results.hasMore()) {
            SearchResult searchResult = (SearchResult) results.next(); // Handle the entry
            worker.accept(searchResult.getAttributes(), ctx);
            if (!multi) break;
          }
        } catch (Exception ignored) {}

        if (!multi) break;

        // The server returns a cookie with each page; a null or missing cookie ends the loop, and
        // passing it back requests the next 1000 entries.
        PagedResultsResponseControl pc = (PagedResultsResponseControl) StreamDM.streamDM(ctx.getResponseControls()).filterFirst(ct -> ct instanceof PagedResultsResponseControl);
        cookie = pc == null ? null : pc.getCookie();
        ctx.setRequestControls(new Control[] { new PagedResultsControl(1000, cookie, Control.CRITICAL) });
      } while (cookie != null); // Continue if more pages
      } finally {
        // Closed in finally so the connection is released even when a search or the worker throws.
        ctx.close();
      }
    } catch (Exception ex) {
      DMUtils.toLog("LDAP.adCore", null, new Object[] { ex.toString() });
    }
  }

  private User.AD initADUser(Attributes attrs, String domain) {
    User.AD uiad = new User.AD();
    uiad.name = attrAD(attrs, "cn");
    uiad.lastName = attrAD(attrs, "sn");
    // The domain comes from the caller, so the login's domain part follows the login or search
    // base rather than always the configured one.
    uiad.login = domain + "\\" + attrAD(attrs, "sAMAccountName");
    uiad.firstName = attrAD(attrs, "givenName");
    uiad.middleName = attrAD(attrs, "initials");
    uiad.mail = attrAD(attrs, "mail");
    uiad.phone = attrAD(attrs, "mobile");
    uiad.homePhone = attrAD(attrs, "homePhone");
    uiad.post = attrAD(attrs, "title");
    return uiad;
  }

  private boolean checkADGroup(String group, Attributes attrs) {
    try {
      // Attribute names are matched case-insensitively by JNDI, so "memberof" finds memberOf.
      if (attrs.get("memberof") == null) return false;
      NamingEnumeration<?> enums = attrs.get("memberof").getAll();
      List<String> memberofs = new ArrayList<>();
      while (enums.hasMore())
        memberofs.add(DMUtils.lower(enums.next().toString()));
      // Compares lower-cased text, so "Staff" matches "CN=staff,OU=..."; the trailing comma keeps
      // "Staff" from matching "CN=Staff2,".
      return StreamDM.streamDM(memberofs).anyMatch(nm -> nm.contains(DMUtils.lower("CN=" + group + ",")));
    } catch (Exception ex) {
      return false;
    }
  }

  private void searchAD(
    String referal, String oClass, String[] fields, Consumer<Attributes> processAttrs, String param
  ) {
    Hashtable<String, String> env = hashADParams(calcLdap(param), user, pwd, referal);
    adCore(env, fields, param, "(objectclass=" + oClass + ")", true, (attrs, ctx) -> {
      // Entries without a cn or sAMAccountName are skipped before reaching the caller.
      if (attrsADCheck(attrs))
        processAttrs.accept(attrs);
    });
  }

  private String calcLdap(String param) {
    String res = server;
    // When the server address does not contain the configured domain followed by a dot, there is
    // nothing to rewrite and it is used unchanged.
    if (!res.contains(domain + ".")) return res;
    String realDomain = domainParam(param);
    if (domain.equalsIgnoreCase(realDomain)) return res;
    return res.replace(domain + ".", realDomain + ".");
  }

  private boolean attrsADCheck(Attributes attrs) {
    return DMUtils.isNotEmpty(attrAD(attrs, "cn")) && DMUtils.isNotEmpty(attrAD(attrs, "sAMAccountName"));
  }

  /**
   * Returns "" when the attribute is missing or cannot be read, so callers can test emptiness
   * instead of null.
   */
  private String attrAD(Attributes attrs, String key) {
    try {
      return attrs.get(key) == null ? "" : DMUtils.assertNull(attrs.get(key).get());
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Example: "OU=Staff,DC=Dom2,DC=Local" lower-cases to "...dc=dom2,dc=local"; splitting from the
   * first "dc=" gives ["", "dom2,", "local"], and the trailing comma is cut to return "dom2". With
   * no "dc=" the configured domain is returned, and the result is always lower case otherwise.
   */
  private String domainParam(String param) {
    String dmn = domain;
    String lparam = DMUtils.lower(param);
    if (lparam.contains("dc=")) {
      int idx = lparam.indexOf("dc=");
      String[] ssplit = lparam.substring(idx).split("dc=");
      dmn = ssplit.length > 1 ? ssplit[1] : domain;
      if (dmn.endsWith(","))
        dmn = dmn.substring(0, dmn.length() - 1).trim();
    }
    return dmn;
  }

  /**
   * A SocketFactory that hands out sockets from one SSLContext built once in the static block;
   * JNDI calls getDefault for each connection, and every instance shares that context.
   */
  private static class NonVerifyingSSLSocketFactory extends SocketFactory {
    private static final SocketFactory nonVerifyingSSLSochetFactory;

    static {
      // The trust manager methods have empty bodies, so no certificate chain is rejected.
      TrustManager[] distrustManager = new TrustManager[] { new X509ExtendedTrustManager() {
          public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
          }

          public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
          }

          public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
          }

          public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
          }

          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          public void checkClientTrusted(X509Certificate[] chain, String authType) {
          }

          public void checkServerTrusted(X509Certificate[] chain, String authType) {
          }
        } };

      try {
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, distrustManager, new SecureRandom());
        nonVerifyingSSLSochetFactory = sc.getSocketFactory();
      } catch (GeneralSecurityException e) {
        // A setup failure here becomes an error when the class loads, on the first ldaps
        // connection.
        throw new RuntimeException(e);
      }
    }

    public static SocketFactory getDefault() {
      return new NonVerifyingSSLSocketFactory();
    }

    public Socket createSocket(String host, int port) throws IOException {
      return nonVerifyingSSLSochetFactory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
      return nonVerifyingSSLSochetFactory.createSocket(address, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
      return nonVerifyingSSLSochetFactory.createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return nonVerifyingSSLSochetFactory.createSocket(address, port, localAddress, localPort);
    }
  }
}
