/*
 * Reads the "properties" of a modeller shape (or of the canvas).
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonConverterUtil {
    private JsonConverterUtil() {
    }

    /**
     * The property's text (booleans and numbers too), or null when absent, JSON null or not a
     * single value.
     */
    public static String strPropVal(String name, JsonNode shape) {
        JsonNode val = shape == null ? null : shape.path("properties").get(name);
        return val == null || !val.isValueNode() || val.isNull() ? null : val.asText();
    }

    /**
     * False for null, JSON null, empty text and empty containers.
     */
    public static boolean notEmpty(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode())
            return false;
        return node.isContainerNode() ? node.size() > 0 : !node.asText().isEmpty();
    }
}
