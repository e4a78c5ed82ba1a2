/*
 * Tests JsonWorker's static helpers. Parsing returns null or empty results instead of throwing,
 * fields are read as strings, object nodes are built from alternating keys and values, and a
 * class's fields are filled from JSON.
 */
package datamaster.bpmnprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

class JsonWorkerTest {

    /**
     * The private constructor and the field defaults let fillsLocaleObjects check that toObject
     * can still build the class and keeps fields the JSON leaves out.
     */
    private static class Texts {
        public String title = "default";
        public String[] items = {"a"};
        private Texts() {
        }
    }

    @Test
    void parsingNeverThrows() {
        assertNull(JsonWorker.jsonNode(""));
        assertNull(JsonWorker.jsonNode("{broken"));
        assertTrue(JsonWorker.isJson("{\"a\":1}"));
        assertTrue(JsonWorker.isJson("[1]"));
        assertFalse(JsonWorker.isJson("menu text"));
        // A bare number is valid JSON but neither an object nor an array, so isJson rejects it.
        assertFalse(JsonWorker.isJson("42"));
        // An object is not an array, so arrayNode gives an empty result rather than null.
        assertEquals(0, JsonWorker.arrayNode("{\"a\":1}").size());
        assertEquals(2, JsonWorker.arrayNode("[{},{}]").size());
    }

    @Test
    void readsValues() {
        JsonNode jn = JsonWorker.jsonNode("{\"mode\":2,\"name\":\"x\",\"on\":true,\"none\":null,\"sub\":{\"k\":1}}");
        assertEquals("2", JsonWorker.strValue(jn, "mode"));
        assertEquals("x", JsonWorker.strValue(jn, "name"));
        assertEquals("true", JsonWorker.strValue(jn, "on"));
        assertNull(JsonWorker.strValue(jn, "none"));
        assertNull(JsonWorker.strValue(jn, "missing"));
        assertNull(JsonWorker.strValue(null, "mode"));
        // A nested object comes back as its compact JSON text.
        assertEquals("{\"k\":1}", JsonWorker.strValue(jn, "sub"));
        assertEquals("abc", JsonWorker.jsonSubVar("{\"id_token\":\"abc\"}", "id_token"));
        assertNull(JsonWorker.jsonSubVar("not json", "id_token"));
    }

    @Test
    void buildsObjects() {
        assertEquals("{\"tree\":5,\"nav\":0,\"ok\":true,\"name\":null}", JsonWorker.object("tree", 5, "nav", 0L, "ok", true, "name", null).toString());
        // A byte array is written as Base64 text, so bytes 1, 2 become "AQI=".
        assertEquals("{\"icon\":\"AQI=\",\"sub\":{\"a\":\"b\"}}", JsonWorker.object("icon", new byte[] {1, 2}, "sub", JsonWorker.object("a", "b")).toString());
        // A string that holds JSON stays a string and is escaped, not embedded as an object.
        assertEquals("{\"data\":\"{\\\"x\\\":1}\"}", JsonWorker.object("data", "{\"x\":1}").toString());
        assertTrue(JsonWorker.print(JsonWorker.object("a", 1)).contains("\"a\" : 1"));
    }

    @Test
    void fillsLocaleObjects() {
        // The unknown key must not make toObject fail.
        Texts t = (Texts) JsonWorker.toObject("{\"items\":[\"x\",\"y\"],\"unknown\":1}", Texts.class);
        assertEquals("default", t.title);
        assertArrayEquals(new String[] {"x", "y"}, t.items);
        assertNull(JsonWorker.toObject("no json", Texts.class));
    }
}
