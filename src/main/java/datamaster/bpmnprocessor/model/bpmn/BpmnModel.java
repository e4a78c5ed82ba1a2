/*
 * A process model. The bpmn table stores the modeller's JSON text as it was saved (column json);
 * recover reads it back into processes of linked flow elements for one walk, and the static
 * helpers read single facts of that text.
 */
package datamaster.bpmnprocessor.model.bpmn;

import com.fasterxml.jackson.databind.JsonNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.convertor.BpmnJsonConverterUtil;
import datamaster.bpmnprocessor.model.convertor.JsonConverterUtil;
import datamaster.utils.DMUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BpmnModel {
    public final List<Process> processes = new ArrayList<>();
    public final List<MessageFlow> messageFlows = new ArrayList<>();
    /**
     * The modeller's shape of each element by id, for bounds and dockers when writing JSON back.
     */
    public final Map<String, JsonNode> shapes = new HashMap<>();
    private final Map<String, Resource> resources = new HashMap<>();
    private final List<Signal> signals = new ArrayList<>();
    /**
     * Outgoing flows not yet walked in the current call (see FlowElement.walk).
     */
    int pending;

    /**
     * Null for missing or unreadable JSON and for a model without a start event, as it cannot run.
     */
    public static BpmnModel recover(byte[] json) {
        JsonNode root = root(json);
        if (root == null)
            return null;
        try {
            BpmnModel model = BpmnJsonConverterUtil.toModel(root);
            return model.startEvent() == null ? null : model;
        } catch (Exception ex) {
            DMUtils.toLog("BpmnModel.recover", ex);
            return null;
        }
    }

    /**
     * The script attribute run when an instance is terminated (canvas property terminatescript), or
     * -1.
     */
    public static int terminateScript(byte[] json) {
        JsonNode root = root(json);
        return root == null ? -1 : DMUtils.parseInt(JsonConverterUtil.strPropVal("terminatescript", root), -1);
    }

    public static boolean hasStartForm(byte[] json) {
        BpmnModel model = recover(json);
        return model != null && DMUtils.isNotEmpty(model.startEvent().formKey);
    }

    private static JsonNode root(byte[] json) {
        JsonNode root = json == null ? null : JsonWorker.jsonNode(new String(json, StandardCharsets.UTF_8));
        return root != null && root.has("childShapes") ? root : null;
    }

    public Process mainProcess() {
        return processes.isEmpty() ? null : processes.get(0);
    }

    public StartEvent startEvent() {
        Process process = mainProcess();
        if (process != null)
            for (FlowElement fe : process.elements())
                if (fe instanceof StartEvent)
                    return (StartEvent) fe;
        return null;
    }

    public FlowElement flowElement(String id) {
        for (Process process : processes) {
            FlowElement fe = process.flowElement(id);
            if (fe != null)
                return fe;
        }
        return null;
    }

    public void addResource(Resource resource) {
        resources.put(resource.id, resource);
    }

    public boolean hasResource(String id) {
        return resources.containsKey(id);
    }

    public Resource getResource(String id) {
        return resources.get(id);
    }

    public void addSignal(Signal signal) {
        signals.add(signal);
    }
}
