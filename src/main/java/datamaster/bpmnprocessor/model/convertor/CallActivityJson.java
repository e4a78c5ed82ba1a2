/*
 * Converts call activities into subprocesses that start another model: the model's name is
 * "callactivitycalledelement"; "callactivityinparameters" items {source: parent expression,
 * target: child variable} and "callactivityoutparameters" items {source: child variable, target:
 * parent variable} become the {target, source} pairs of inputVars and outputVars.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.SubProcess;

import java.util.List;
import java.util.Map;

public class CallActivityJson extends BaseBpmnJson {

    /**
     * Registers reading for the "CallActivity" stencil and writing for the SubProcess class. Every
     * SubProcess is therefore written as a call activity. One without processKey gets no
     * callactivitycalledelement, because setPropVal skips empty values.
     */
    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("CallActivity", CallActivityJson.class);
        jsonConvMap.put(SubProcess.class, CallActivityJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "CallActivity";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
        SubProcess sub = (SubProcess) baseElem;
        setPropVal("callactivitycalledelement", sub.processKey, propNode);
        // Both parameter properties are always written, so a subprocess with no mappings gets
        // {"inParameters": []} and {"outParameters": []}.
        propNode.set("callactivityinparameters", JsonWorker.object("inParameters", params(sub.inputVars)));
        propNode.set("callactivityoutparameters", JsonWorker.object("outParameters", params(sub.outputVars)));
    }

    private static ArrayNode params(List<String[]> pairs) {
        ArrayNode an = JsonWorker.array();
        // A stored pair is {target, source}. For example, the input pair {"childVar",
        // "parentExpr"} becomes {source: "parentExpr", target: "childVar"}. readParams rebuilds
        // the same order, so the pairs survive a round trip unchanged.
        pairs.forEach(pair -> an.add(JsonWorker.object("source", pair[1], "target", pair[0])));
        return an;
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        SubProcess sub = new SubProcess();
        sub.processKey = JsonConverterUtil.strPropVal("callactivitycalledelement", jsonNode);
        // prop also accepts these properties when they are saved as JSON text, parsing them into
        // objects first.
        readParams(prop("callactivityinparameters", jsonNode), "inParameters", sub.inputVars);
        readParams(prop("callactivityoutparameters", jsonNode), "outParameters", sub.outputVars);
        return sub;
    }

    private static void readParams(JsonNode node, String key, List<String[]> pairs) {
        // An absent property, or a node without the expected key, adds no pairs: path on a missing
        // key gives a node with nothing to iterate.
        if (node != null)
            node.path(key).forEach(item -> pairs.add(new String[] {JsonWorker.strValue(item, "target"), JsonWorker.strValue(item, "source")}));
    }
}
