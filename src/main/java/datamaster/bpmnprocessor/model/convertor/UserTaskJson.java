/*
 * Converts user tasks: "formkeydefinition", "duedatedefinition", "prioritydefinition", the
 * assignee and the candidate users and groups of "usertaskassignment", and "multiinstance_type"
 * ("Sequential" gives one task at a time; otherwise several users work in parallel).
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.UserTask;

import java.util.List;
import java.util.Map;

/**
 * Converter for user tasks; the same property keys are used in both directions, so a task written
 * by convertElemToJson reads back to the same fields.
 */
public class UserTaskJson extends BaseBpmnJson {

    /**
     * Registers this converter by stencil id for reading and by element class for writing, using
     * the id that stenId returns.
     */
    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("UserTask", UserTaskJson.class);
        jsonConvMap.put(UserTask.class, UserTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "UserTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
        UserTask task = (UserTask) baseElem;
        // Candidate lists become arrays of {"value": ...} objects, so candidateUsers [a, b] is
        // written as [{"value":"a"},{"value":"b"}]; convertJsonToElem reads them back by the same
        // "value" key.
        propNode.set("usertaskassignment", JsonWorker.object("assignment", JsonWorker.object("assignee", task.assignee,
                "candidateUsers", values(task.candidateUsers), "candidateGroups", values(task.candidateGroups))));
        setPropVal("formkeydefinition", task.formKey, propNode);
        setPropVal("duedatedefinition", task.dueDate, propNode);
        setPropVal("prioritydefinition", task.priority, propNode);
        // Without loopParams no "multiinstance_type" is written, so reading the JSON back leaves
        // loopParams null again.
        if (task.loopParams != null)
            propNode.put("multiinstance_type", task.loopParams.sequential ? "Sequential" : "Parallel");
    }

    /**
     * Wraps each string as an object under "value"; the list is iterated directly, so it must not
     * be null.
     */
    private static ArrayNode values(List<String> list) {
        ArrayNode an = JsonWorker.array();
        list.forEach(val -> an.add(JsonWorker.object("value", val)));
        return an;
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        UserTask task = new UserTask();
        task.formKey = JsonConverterUtil.strPropVal("formkeydefinition", jsonNode);
        task.dueDate = JsonConverterUtil.strPropVal("duedatedefinition", jsonNode);
        task.priority = JsonConverterUtil.strPropVal("prioritydefinition", jsonNode);
        JsonNode assignment = prop("usertaskassignment", jsonNode);
        // A missing property is replaced by Jackson's MissingNode, whose path and forEach calls
        // below yield nothing instead of failing; a present property is narrowed to its
        // "assignment" child.
        assignment = assignment == null ? MissingNode.getInstance() : assignment.path("assignment");
        task.assignee = JsonWorker.strValue(assignment, "assignee");
        assignment.path("candidateUsers").forEach(user -> task.candidateUsers.add(user.path("value").asText()));
        assignment.path("candidateGroups").forEach(group -> task.candidateGroups.add(group.path("value").asText()));
        String loop = JsonConverterUtil.strPropVal("multiinstance_type", jsonNode);
        // Matching ignores case, so "SEQUENTIAL" gives sequential true and "parallel" gives false;
        // any other value, or none, leaves loopParams null.
        if ("Sequential".equalsIgnoreCase(loop) || "Parallel".equalsIgnoreCase(loop)) {
            task.loopParams = new UserTask.LoopParams();
            task.loopParams.sequential = "Sequential".equalsIgnoreCase(loop);
        }
        return task;
    }
}
