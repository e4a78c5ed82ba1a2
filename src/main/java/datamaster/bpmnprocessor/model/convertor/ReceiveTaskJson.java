/*
 * Converts receive tasks between the model and JSON shapes, registered under the "ReceiveTask"
 * stencil and model class. Neither direction carries any task-specific data. Writing leaves the
 * property node untouched, and reading returns a new ReceiveTask.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.ReceiveTask;

import java.util.Map;

public class ReceiveTaskJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("ReceiveTask", ReceiveTaskJson.class);
        jsonConvMap.put(ReceiveTask.class, ReceiveTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "ReceiveTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        // No property of the shape is read here; the task holds only constructor defaults.
        return new ReceiveTask();
    }
}
