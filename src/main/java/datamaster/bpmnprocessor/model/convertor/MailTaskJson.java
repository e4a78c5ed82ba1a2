/*
 * Reads a mail task shape into a ServiceTask of type "mail" whose fields come from the
 * "mailtask..." properties. Registered only by stencil name: ServiceTaskJson's "mail" branch writes
 * these tasks back under the same keys.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.ServiceTask;

import java.util.Map;

public class MailTaskJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap) {
        bpmnConvMap.put("MailTask", MailTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "MailTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        ServiceTask task = new ServiceTask();
        task.type = "mail";
        for (String field : new String[] {"to", "from", "subject", "cc", "bcc", "text", "html", "charset"})
            addField(field, "mailtask" + field, jsonNode, task);
        return task;
    }
}
