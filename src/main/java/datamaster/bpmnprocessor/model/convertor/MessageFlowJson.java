/*
 * Converts between MessageFlow model elements and shape nodes in a JSON diagram tree, in both
 * directions. init registers this class under the "MessageFlow" stencil name and under the
 * MessageFlow model class, so a caller can find the converter from either side. convert builds one
 * shape node for the flow and appends it to the caller's array. convertJsonToElem rebuilds a
 * MessageFlow from a shape: it finds the source by searching the model's child shapes and the
 * target through the shape map.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.FlowElementsContainer;
import datamaster.bpmnprocessor.model.bpmn.MessageFlow;

import java.util.Map;

public class MessageFlowJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("MessageFlow", MessageFlowJson.class);
        jsonConvMap.put(MessageFlow.class, MessageFlowJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "MessageFlow";
    }

    @Override
    public void convert(BaseElement baseElem, ActivityProcessor processor, BpmnModel model, FlowElementsContainer container,
                        ArrayNode shapesArrayNode, double subProcX, double subProcY) {
        // The model is recorded on this converter first, so it is already set when the helper
        // calls below run on the same instance.
        this.model = model;
        MessageFlow messageFlow = (MessageFlow) baseElem;

        // The bounds are fixed literals, so every message flow shape gets the same box whatever
        // its source and target are.
        ObjectNode flowNode = BpmnJsonConverterUtil.childShape(messageFlow.id, "MessageFlow", 172.0, 212.0, 128.0, 212.0);
        flowNode.set("dockers", dockersArrayNode(messageFlow.sourceRef, messageFlow.targetRef, messageFlow.id, true));
        flowNode.set("outgoing", outgoingNodes(messageFlow.targetRef));
        flowNode.set("target", BpmnJsonConverterUtil.resourceNode(messageFlow.targetRef));
        ObjectNode propNode = propNode(messageFlow.id);
        setPropVal("name", messageFlow.name, propNode);
        flowNode.set("properties", propNode);
        shapesArrayNode.add(flowNode);
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected BaseElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        MessageFlow flow = new MessageFlow();
        // The source is not read from the shape itself; it is found by searching the model's
        // childShapes for this shape's resourceId. If nothing is found, the flow is returned at
        // once with neither source nor target set.
        String sourceRef = BpmnJsonConverterUtil.lookForSourceRef(jsonNode.get("resourceId").asText(), modelNode.get("childShapes"));
        if (sourceRef != null) {
            flow.sourceRef = sourceRef;
        } else {
            return flow;
        }
        JsonNode targetNode = jsonNode.get("target");
        // The target is set only when the shape has a non-empty target whose resourceId is a key
        // in shapeMap; otherwise targetRef stays unset.
        if (JsonConverterUtil.notEmpty(targetNode) && shapeMap.get(targetNode.get("resourceId").asText()) != null) {
            flow.targetRef = BpmnJsonConverterUtil.elemId(shapeMap.get(targetNode.get("resourceId").asText()));
        }
        return flow;
    }
}
