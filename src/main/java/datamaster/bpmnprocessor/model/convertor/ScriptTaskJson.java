/*
 * Converts script tasks between the model and JSON shapes, registered under the "ScriptTask"
 * stencil and model class. Only two values travel: the script format and the script text. They are
 * written to and read from the property keys "scriptformat" and "scripttext".
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.ScriptTask;

import java.util.Map;

public class ScriptTaskJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("ScriptTask", ScriptTaskJson.class);
        jsonConvMap.put(ScriptTask.class, ScriptTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "ScriptTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
        ScriptTask scriptTask = (ScriptTask) baseElem;
        // Jackson's put with a null String stores a JSON null, so a task with no format or script
        // still gets both keys.
        propNode.put("scriptformat", scriptTask.scriptFormat);
        propNode.put("scripttext", scriptTask.script);
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        ScriptTask task = new ScriptTask();
        // These keys match the ones written in convertElemToJson, so both values survive a round
        // trip; renaming a key on one side only would lose the value.
        task.scriptFormat = JsonConverterUtil.strPropVal("scriptformat", jsonNode);
        task.script = JsonConverterUtil.strPropVal("scripttext", jsonNode);
        return task;
    }

}
