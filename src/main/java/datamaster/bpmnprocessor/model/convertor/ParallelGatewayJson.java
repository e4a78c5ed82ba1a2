/*
 * Converts parallel gateways between the model and JSON shapes, registered under the
 * "ParallelGateway" stencil and model class. The gateway carries no properties of its own. Writing
 * adds nothing to the property node, and reading returns a new ParallelGateway without looking at
 * the JSON.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.ParallelGateway;

import java.util.Map;

public class ParallelGatewayJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("ParallelGateway", ParallelGatewayJson.class);
        jsonConvMap.put(ParallelGateway.class, ParallelGatewayJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "ParallelGateway";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        // No property of the shape is read here, so the returned gateway holds only what its
        // constructor sets.
        return new ParallelGateway();
    }
}
