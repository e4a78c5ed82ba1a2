/*
 * Converts sequence flows. The source is the shape listing the flow under "outgoing", the target
 * the flow's "target" shape, and the condition "conditionsequenceflow" (plain text, or the
 * staticValue of an expression object). A "defaultflow" flow is marked on its source when the
 * model is linked.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElementsContainer;
import datamaster.bpmnprocessor.model.bpmn.SequenceFlow;

import java.util.Map;

/**
 * Converter for sequence flows between the BPMN model and the shape JSON; it adds the edge-only
 * keys ("dockers", "outgoing", "target") on top of what the base converter writes for any shape.
 */
public class SequenceFlowJson extends BaseBpmnJson {

    /**
     * Registers this converter in both lookup maps: by stencil id for reading JSON into elements
     * and by element class for writing elements out; the id used is the same one stenId returns.
     */
    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("SequenceFlow", SequenceFlowJson.class);
        jsonConvMap.put(SequenceFlow.class, SequenceFlowJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "SequenceFlow";
    }

    @Override
    public void convert(BaseElement baseElem, ActivityProcessor processor, BpmnModel model, FlowElementsContainer container,
                        ArrayNode shapesArrayNode, double subProcX, double subProcY) {
        // The flow's shape is taken as the last entry of shapesArrayNode, so this lookup only
        // works after super.convert, which the code expects to have appended that shape.
        super.convert(baseElem, processor, model, container, shapesArrayNode, subProcX, subProcY);
        SequenceFlow flow = (SequenceFlow) baseElem;
        ObjectNode shape = (ObjectNode) shapesArrayNode.get(shapesArrayNode.size() - 1);
        shape.set("dockers", dockersArrayNode(flow.sourceRef, flow.targetRef, flow.id, true));
        // Both "outgoing" and "target" point at the flow's target element, and reading back
        // resolves the target from "target".resourceId.
        shape.set("outgoing", outgoingNodes(flow.targetRef));
        shape.set("target", BpmnJsonConverterUtil.resourceNode(flow.targetRef));
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
        SequenceFlow flow = (SequenceFlow) baseElem;
        setPropVal("conditionsequenceflow", flow.condition, propNode);
        // A missing source element yields no flag; otherwise "defaultflow" is set only when the
        // source's defaultFlow names this flow's id.
        FlowElement source = model.flowElement(flow.sourceRef);
        if (source != null && flow.id.equals(source.defaultFlow))
            propNode.put("defaultflow", "true");
    }

    @Override
    protected BaseElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        SequenceFlow flow = new SequenceFlow();
        // The source is found by searching the top-level childShapes of modelNode for this flow's
        // element id, not from any key on the flow's own shape.
        flow.sourceRef = BpmnJsonConverterUtil.lookForSourceRef(BpmnJsonConverterUtil.elemId(jsonNode), modelNode.get("childShapes"));
        // When the target is absent or its resource id is not in shapeMap, targetRef stays unset.
        JsonNode target = shapeMap.get(jsonNode.path("target").path("resourceId").asText());
        if (target != null)
            flow.targetRef = BpmnJsonConverterUtil.elemId(target);
        JsonNode cond = prop("conditionsequenceflow", jsonNode);
        // An object condition yields its expression.staticValue, so
        // {"expression":{"staticValue":"${ok}"}} gives "${ok}"; any other form is read as a plain
        // string property.
        flow.condition = cond != null && cond.isObject() ? JsonWorker.strValue(cond.path("expression"), "staticValue")
                                                         : JsonConverterUtil.strPropVal("conditionsequenceflow", jsonNode);
        return flow;
    }
}
