/*
 * Converts exclusive and inclusive gateways; they carry no properties, the conditions are on their
 * outgoing flows.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.ExclusiveGateway;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;

import java.util.Map;

public class GatewayJson extends BaseBpmnJson {

    /**
     * Both gateway stencils become ExclusiveGateway elements. Writing is registered for that one
     * class, and stenId picks the stencil back from the inclusive flag.
     */
    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("ExclusiveGateway", GatewayJson.class);
        bpmnConvMap.put("InclusiveGateway", GatewayJson.class);
        jsonConvMap.put(ExclusiveGateway.class, GatewayJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return ((ExclusiveGateway) baseElem).inclusive ? "InclusiveGateway" : "ExclusiveGateway";
    }

    /**
     * No gateway-specific properties exist; convert already writes the id, name, bounds and
     * outgoing links.
     */
    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        ExclusiveGateway gateway = new ExclusiveGateway();
        // Keeping the stencil in the flag lets a round trip restore it: an "InclusiveGateway"
        // shape gives inclusive true, and stenId writes "InclusiveGateway" again.
        gateway.inclusive = "InclusiveGateway".equals(jsonNode.path("stencil").path("id").asText());
        return gateway;
    }
}
