/*
 * Starts a JDK HttpServer on a free loopback port whose /echo handler answers with the method, raw
 * query, X-Token header and body it received. The answer also carries a Location header and status
 * 307 for PUT, 201 otherwise. callsAndAnswers checks how restCallCore, restCallBytes and
 * restCallPublic hand back status, body and headers. textContentTypes checks which content types
 * count as text.
 */
package datamaster.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RestCallerTest {

    @Test
    void callsAndAnswers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String seen = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = seen.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Location", "http://data/x");
            // PUT gets 307, so the client's handling of a redirect can be checked.
            ex.sendResponseHeaders(ex.getRequestMethod().equals("PUT") ? 307 : 201, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // The result is a list: status at 0, body at 1, headers as text at 3. The lowercase
            // method is sent as POST, and the space in the query is encoded as +.
            List<String> res = RestCaller.restCallCore(url, "post", Map.of("q", "a b"), Map.of("X-Token", "t1"), "{\"k\":1}");
            assertEquals("201", res.get(0));
            assertEquals("POST q=a+b t1 {\"k\":1}", res.get(1));
            assertTrue(res.get(3).contains("Location = http://data/x"));

            // a 307 is not followed; the headers come back as Base64 rows for DMUtils.toDList
            res = RestCaller.restCallBytes(url + "?op=CREATE", "PUT", new byte[]{'d'});
            assertEquals("307", res.get(0));
            // No token header was sent, so the handler prints "null".
            assertEquals("PUT op=CREATE null d", res.get(1));
            assertTrue(DMUtils.toDList(String.class, DMUtils.fromBase64(res.get(2))).contains(List.of("Location", "http://data/x")));

            // No context matches /none, so the server answers 404 and the call returns null.
            assertNull(RestCaller.restCallBytes(url.replace("/echo", "/none")));   // 404
            // A plain GET with no query, header or body.
            assertEquals("GET null null ", RestCaller.restCallPublic(url));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    void textContentTypes() {
        assertTrue(RestCaller.isTextContentType("application/json; charset=utf-8"));
        assertTrue(RestCaller.isTextContentType("application/soap+xml"));
        assertTrue(RestCaller.isTextContentType("text/plain"));
        // An empty content type counts as text.
        assertTrue(RestCaller.isTextContentType(""));
        assertFalse(RestCaller.isTextContentType("application/octet-stream"));
        assertFalse(RestCaller.isTextContentType("multipart/form-data; boundary=x"));
        assertFalse(RestCaller.isTextContentType("image/png"));
    }
}
