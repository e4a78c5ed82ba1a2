/*
 * Reads a Mule task shape from JSON into a generic ServiceTask whose type is "mule". init
 * registers the class only by stencil name, so a lookup by element class never selects it. On the
 * way back to JSON, ServiceTaskJson's "mule" branch writes these tasks out.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.ServiceTask;

import java.util.Map;

public class MuleTaskJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap) {
        bpmnConvMap.put("MuleTask", MuleTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "MuleTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        ServiceTask task = new ServiceTask();
        task.type = "mule";
        // Each JSON property is copied into a field extension of the named field. These four pairs
        // are the ones ServiceTaskJson writes back for a "mule" task, so a rename on one side
        // breaks the round trip.
        addField("endpointUrl", "muletaskendpointurl", jsonNode, task);
        addField("language", "muletasklanguage", jsonNode, task);
        addField("payloadExpression", "muletaskpayloadexpression", jsonNode, task);
        addField("resultVariable", "muletaskresultvariable", jsonNode, task);
        return task;
    }

}
