/*
 * Converts send tasks between the model and JSON shapes, registered under the "SendTask" stencil
 * and model class. No send-specific properties are written or read. Reading always returns a new
 * SendTask with constructor defaults.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.SendTask;

import java.util.Map;

public class SendTaskJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("SendTask", SendTaskJson.class);
        jsonConvMap.put(SendTask.class, SendTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "SendTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        // No property of the shape is read here.
        return new SendTask();
    }
}
