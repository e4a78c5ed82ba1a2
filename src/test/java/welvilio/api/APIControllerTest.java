/*
 * Tests APIController by building mock servlet requests and calling the controller method that the
 * path prefix selects: /rest to restConf, /api/ to apiGet, anything else to bpmnApiGet. Before
 * each test the job environment and Solr are started and an administrator client is taken. The
 * tests cover REST functions with script variables and their auth modes, connect and live checks,
 * the viewer's file-token commands, metadata and report template calls, and BPMN process start.
 * They assert status codes and reply bodies.
 */
package welvilio.api;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.db.ClientsManager;
import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Rest;
import datamaster.db.files.FileNode;
import datamaster.utils.IOWorker;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The HTTP API as Spring maps requests onto APIController. */
class APIControllerTest {

    private static final String DB = JobEnv.DB;
    /**
     * JUnit creates a new test instance per test method by default, so each test gets its own
     * controller.
     */
    private final APIController api = new APIController();
    private Client admin;

    @BeforeEach
    void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        admin = JobEnv.admin();
    }

    /** headers: name, value, ...; the request mapping of APIController picks the method. */
    private MockHttpServletResponse call(String method, String url, String body, String... headers) throws Exception {
        // Splits at the first '?' only; each query pair must contain '=', its value being the text
        // after the first '='.
        String[] pq = url.split("[?]", 2);
        MockHttpServletRequest rq = new MockHttpServletRequest(method, pq[0]);
        if (pq.length == 2) {
            rq.setQueryString(pq[1]);
            for (String p : pq[1].split("&"))
                rq.addParameter(p.split("=")[0], p.split("=")[1]);
        }
        // Headers come as name, value pairs, so their count must be even.
        for (int i = 0; i < headers.length; i += 2)
            rq.addHeader(headers[i], headers[i + 1]);
        if (body != null) {
            rq.setContent(body.getBytes());
            rq.setContentType("application/json");
        }
        MockHttpServletResponse rs = new MockHttpServletResponse();
        // The branch order matters: "/rest..." is tested before "/api/", and any other path goes
        // to the BPMN handler.
        if (pq[0].startsWith("/rest"))
            api.restConf(rq, rs);
        else if (pq[0].startsWith("/api/"))
            api.apiGet(rq, rs);
        else
            api.bpmnApiGet(rq, rs);
        return rs;
    }

    private static String basic(String lp) {
        // Builds an HTTP Basic header: "Basic " plus the Base64 of "login:password".
        return "Basic " + Base64.getEncoder().encodeToString(lp.getBytes());
    }

    // a REST function maps request values into its script's variables and the result onto the reply
    @Test
    void restFunction() throws Exception {
        // Creates or reuses the script for 5001; its attribute id is what a REST function refers
        // to as "fun".
        int fun = admin.mine().attrScriptOrCreate(5001).attr;
        // Shared mapping: the "{id}" path segment goes into script variable 1, "code" (default
        // 201) into variable 2; variable 1 becomes the reply body and 2 the status. So /open/42
        // returns 201 with "42", and ?code=202 returns 202.
        String io = ",\"fun\":" + fun + ",\"uri\":\"/{id}\",\"vars\":[{\"var\":\"code\",\"def\":\"201\"}],"
                + "\"inputFun\":[{\"var1\":\"1\",\"var2\":\"id\"},{\"var1\":\"2\",\"var2\":\"code\"}],"
                + "\"outputFun\":[{\"var1\":\"SYS_RESPONSE_BODY\",\"var2\":\"1\"},{\"var1\":\"SYS_RESPONSE_STATUS\",\"var2\":\"2\"}]";
        // The four functions differ in mode and auth: "open" and "bg" use auth 2 with user 1,
        // "tok" uses auth 1 with a session token, "bas" uses auth 0 with Basic, and "bg" also has
        // sync false.
        assertTrue(admin.conf().setRest(Rest.fromJson("{\"name\":\"open\",\"path\":\"/open\",\"mode\":0,\"auth\":2,\"user\":1" + io + "}")) > 0);
        assertTrue(admin.conf().setRest(Rest.fromJson("{\"name\":\"tok\",\"path\":\"/tok\",\"mode\":1,\"auth\":1" + io + "}")) > 0);
        assertTrue(admin.conf().setRest(Rest.fromJson("{\"name\":\"bas\",\"path\":\"/bas\",\"mode\":0,\"auth\":0" + io + "}")) > 0);
        assertTrue(admin.conf().setRest(Rest.fromJson("{\"name\":\"bg\",\"path\":\"/bg\",\"mode\":0,\"auth\":2,\"user\":1,\"sync\":false" + io + "}")) > 0);

        MockHttpServletResponse rs = call("GET", "/rest" + DB + "/open/42", null);
        assertEquals(201, rs.getStatus());
        assertEquals("42", rs.getContentAsString());
        rs = call("GET", "/rest/open/7?code=202", null);  // one configuration: plain /rest finds it
        assertEquals(202, rs.getStatus());
        assertEquals("7", rs.getContentAsString());
        // The admin's session guid in the token header passes, and the status is the default code
        // 201.
        assertEquals(201, call("POST", "/rest/tok/1", "{}", "token", admin.guid()).getStatus());
        assertEquals(401, call("POST", "/rest/tok/1", "{}", "token", "no-session").getStatus());
        // Basic passes the login checks and then the licence check, which answers without a licence
        assertEquals(401, call("GET", "/rest/bas/1", null, "Authorization", basic("administrator:admin")).getStatus());
        // With sync false the reply comes at once, before the script runs.
        rs = call("GET", "/rest/bg/1", null);
        assertEquals("function started", rs.getContentAsString());
        assertEquals(404, call("GET", "/rest/none", null).getStatus());
        // Commits the log core so the select below sees the entry for the unknown path.
        JobEnv.get("/" + DB + "_log/update?commit=true");
        assertTrue(JobEnv.get("/" + DB + "_log/select?q=EVENT_ID:318").body().contains("\"/rest/none\""), "logged");
    }

    @Test
    void connectAndLive() throws Exception {
        // Without an Authorization header the connect call is refused.
        assertEquals(401, call("GET", "/api/" + DB + "/connect", null).getStatus());
        // right password, then the licence check refuses: no token is handed out
        MockHttpServletResponse rs = call("GET", "/api/" + DB + "/connect", null, "Authorization", basic("administrator:admin"));
        assertEquals(401, rs.getStatus());
        assertNull(rs.getHeader("token"));
        assertEquals(200, call("GET", "/api/" + DB + "/live", null, "token", admin.guid()).getStatus());
        assertEquals(401, call("GET", "/api/" + DB + "/live", null).getStatus());
    }

    // the viewer's callback channel on a file token
    @Test
    void viewerFileToken() throws Exception {
        admin.confC(ic -> ic.setExtraFileParam(1));  // keep the original name, which a stamp is named after
        long node = admin.node().addNode(Node.of(-1, 0, "doc").withRecalc(), 0);
        admin.node().addFileCell("a.txt", 0, node);
        File f = File.createTempFile("upl", ".txt");
        Files.writeString(f.toPath(), "hello");
        admin.storage().setFile(FileNode.of(node, 1000).withOrigin("a.txt"), f);
        FileNode fn = FileNode.of(node, 1000);
        // The token is set on the file before preparing it and then bound to the admin session and
        // database, so the filetoken calls below need no database in their path.
        fn.token = "tok1";
        assertTrue(admin.storage().viewerPrepareFile(fn));
        ClientsManager.MAIN.putFileToken("tok1", admin.guid(), DB);

        File copy = new File(f.getParent(), "viewer-" + System.nanoTime());
        // Command 4 takes a file path as its body and writes the stored file there, so the copy
        // must hold "hello".
        MockHttpServletResponse rs = call("POST", "/api/none/filetoken", copy.getPath(), "token", "tok1", "cmd", "4");
        assertEquals(200, rs.getStatus());
        assertEquals("hello", Files.readString(copy.toPath()));
        rs = call("POST", "/api/none/filetoken", "RSA%%tok1", "token", "tok1", "cmd", "2");
        assertEquals(200, rs.getStatus());
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", rs.getContentAsString(), "SHA-1 of the file");
        // op 5: the stamped file comes back as the file's new version
        assertEquals(200, call("POST", "/api/none/filetoken", "stamped", "token", "tok1", "cmd", "5").getStatus());
        assertEquals("stamped", new String(admin.storage().fileBytes(FileNode.of(node, 1000))));
        rs = call("GET", "/api/none/filetoken", null, "token", "tok1", "cmd", "1");
        // Command 1 answers with a path under the test file store.
        assertTrue(rs.getContentAsString().startsWith(JobEnv.files.toString()), rs.getContentAsString());
        // op 1 used the token up; no token at all is refused the same way
        assertEquals(401, call("GET", "/api/none/filetoken", null, "cmd", "1").getStatus());
        assertEquals(401, call("GET", "/api/none/filetoken", null, "token", "tok1", "cmd", "1").getStatus());
    }

    /** An /api/<db>/ function with the administrator's session token. */
    private MockHttpServletResponse api(String fun, String body) throws Exception {
        // Sends GET when there is no body and POST with a JSON body otherwise, always with the
        // admin's session token.
        return call(body == null ? "GET" : "POST", "/api/" + DB + "/" + fun, body, "token", admin.guid());
    }

    // metadata and report templates
    @Test
    void metadataAndReportTemplates() throws Exception {
        MockHttpServletResponse rs = api("typeIcons", null);
        assertEquals("application/json", rs.getContentType());
        assertTrue(rs.getContentAsString().contains("\"Folder\""), rs.getContentAsString());
        // the template arrives zipped and is read back unzipped, as the report builders read it
        String tpl = Base64.getEncoder().encodeToString(IOWorker.zip("tpl".getBytes()));
        assertEquals(200, api("reportUpdateDocx?type=0&order=1", "{\"id\":-1,\"name\":\"Act\",\"isPdf\":1,\"bytes\":\"" + tpl + "\"}").getStatus());
        String list = api("reports?id=0", null).getContentAsString();
        assertTrue(list.contains("\"Act\""), list);
        // (?s) lets '.' cross line breaks, and the greedy prefix keeps the last "id" : number in
        // the list. With one report, that is the new template's id.
        String id = list.replaceAll("(?s).*\"id\" : (\\d+).*", "$1");
        assertEquals(Base64.getEncoder().encodeToString("tpl".getBytes()), api("reportDataDocx?id=" + id, null).getContentAsString());
        assertEquals("true", api("reportDel?id=" + id, null).getContentAsString());
        // After deletion the list is the pretty-printed empty array.
        assertEquals("[ ]", api("reports?id=0", null).getContentAsString());
        assertEquals("application/json", api("attrs?id=0", null).getContentType());
        assertEquals("[ ]", api("tableCols?id=5", null).getContentAsString());
        // An unknown function name gives 400; a token with no session gives 401 before any
        // function runs.
        assertEquals(400, api("other", null).getStatus());
        assertEquals(401, call("GET", "/api/" + DB + "/typeIcons", null, "token", "no-session").getStatus());
    }

    // process start; credentials reach the licence check, which refuses without a licence
    @Test
    void bpmnProcessStart() throws Exception {
        // Without credentials the call gets 401; with credentials but no sModel it gets 400. A
        // Base64 "token" query value or a wrong password both still end in 401.
        assertEquals(401, call("GET", "/bpmnproc/api/start?sModel=1", null).getStatus());
        assertEquals(400, call("GET", "/bpmnproc/api/start", null, "Authorization", basic("administrator:admin")).getStatus());
        String tok = Base64.getEncoder().encodeToString("administrator:admin".getBytes());
        assertEquals(401, call("GET", "/bpmnproc/api/start?sModel=1&token=" + tok, null).getStatus());
        assertEquals(401, call("GET", "/bpmnproc/api/start?sModel=1", null, "Authorization", basic("administrator:wrong")).getStatus());
    }
}
