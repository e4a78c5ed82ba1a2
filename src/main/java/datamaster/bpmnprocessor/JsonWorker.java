/*
 * The project's Jackson helper: parses text into nodes, builds objects from name/value pairs and
 * reads single values. Parsing never throws: unreadable or empty text gives null (jsonNode,
 * jsonSubVar, toObject), false (isJson) or an empty array (arrayNode).
 */
package datamaster.bpmnprocessor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonWorker {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonWorker() {
    }

    /**
     * Null for null, blank or unreadable text.
     */
    public static JsonNode jsonNode(String json) {
        if (json == null || json.isBlank())
            return null;
        try {
            return MAPPER.readTree(json);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True only for text that parses to an object or an array, so plain words and numbers are not
     * JSON here.
     */
    public static boolean isJson(String json) {
        JsonNode jn = jsonNode(json);
        return jn != null && jn.isContainerNode();
    }

    /**
     * Never null: text that is not a JSON array gives an empty array.
     */
    public static ArrayNode arrayNode(String json) {
        JsonNode jn = jsonNode(json);
        return jn instanceof ArrayNode ? (ArrayNode) jn : array();
    }

    public static ArrayNode array() {
        return MAPPER.createArrayNode();
    }

    /**
     * Builds an object from name/value pairs in order: object("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. Nodes are nested as they are, byte arrays become base64 text, and a
     * trailing name without a value is ignored.
     */
    public static ObjectNode object(Object... pairs) {
        ObjectNode on = MAPPER.createObjectNode();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            on.set(String.valueOf(pairs[i]), pairs[i + 1] instanceof JsonNode ? (JsonNode) pairs[i + 1] : MAPPER.valueToTree(pairs[i + 1]));
        return on;
    }

    /**
     * The text of the field, or null when the node or the field is missing or JSON null.
     * Containers give their JSON text.
     */
    public static String strValue(JsonNode node, String field) {
        JsonNode val = node == null ? null : node.get(field);
        if (val == null || val.isNull())
            return null;
        return val.isValueNode() ? val.asText() : val.toString();
    }

    /**
     * Reads one field of a JSON object given as text: {"id":7} and "id" give "7". Null when the text
     * is not JSON or has no such field.
     */
    public static Object jsonSubVar(String json, String field) {
        return strValue(jsonNode(json), field);
    }

    public static String print(JsonNode node) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (Exception ex) {
            return String.valueOf(node);
        }
    }

    /**
     * Fills a new instance of cl (its no-argument constructor may be private) from the JSON text.
     * Fields the text does not name keep their initial values, unknown names are skipped, and
     * unreadable text gives null.
     */
    public static Object toObject(String json, Class<?> cl) {
        try {
            return MAPPER.readValue(json, cl);
        } catch (Exception ex) {
            return null;
        }
    }
}
