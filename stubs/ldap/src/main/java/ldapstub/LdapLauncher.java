/*
 * Starts UnboundID's in-memory LDAP directory server (unboundid-ldapsdk from Maven Central) on
 * 127.0.0.1 as a stand-in for Active Directory: the entries of corp.ldif (or of a given LDIF file),
 * no schema checks (AD's classes user/group and sAMAccountName, memberOf are kept as written), paged
 * results as the server offers them. A simple bind with an AD logon name DOMAIN\login (DOMAIN as given,
 * any case) binds as the entry whose sAMAccountName is login; an unknown one is refused as wrong
 * credentials. As AD does, a bind ignores a paged-results control sent with it (JNDI sends a context's
 * connection controls with the bind). Usage: LdapLauncher [port] [DOMAIN] [ldif]; defaults 10389, CORP, corp.ldif.
 */
package ldapstub;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LdapLauncher {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String domain = args.length > 1 ? args[1] : "CORP";
        List<Entry> entries = new ArrayList<>();
        try (InputStream in = args.length > 2 ? Files.newInputStream(Paths.get(args[2]))
                : LdapLauncher.class.getResourceAsStream("/corp.ldif");
             LDIFReader reader = new LDIFReader(in)) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry())
                entries.add(entry);
        }
        String base = entries.get(0).getDN();
        InMemoryDirectoryServer[] ds = new InMemoryDirectoryServer[1];
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                Control[] controls = Arrays.stream(bind.getControls()).filter(c -> !c.getOID().equals(SimplePagedResultsControl.PAGED_RESULTS_OID))
                        .toArray(Control[]::new);
                String name = bind.getBindDN();
                int idx = name.indexOf('\\');
                if (idx < 0) {
                    request.setRequest(new SimpleBindRequest(name, bind.getPassword().getValue(), controls));
                    return;
                }
                SearchResultEntry entry = !domain.equalsIgnoreCase(name.substring(0, idx)) ? null
                        : ds[0].searchForEntry(base, SearchScope.SUB, Filter.createEqualityFilter("sAMAccountName", name.substring(idx + 1)));
                System.out.println("bind " + name + " as " + (entry == null ? "(unknown)" : entry.getDN()));
                if (entry == null)
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "unknown logon name " + name);
                request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), controls));
            }
        });
        ds[0] = new InMemoryDirectoryServer(config);
        ds[0].addEntries(entries);
        ds[0].startListening();
        System.out.println("LDAP on ldap://localhost:" + ds[0].getListenPort() + ", base " + base + ", domain " + domain
                + ", " + ds[0].countEntries() + " entries");
        Thread.currentThread().join();
    }
}
