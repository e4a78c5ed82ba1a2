/*
 * Turns the modeller's JSON into a BpmnModel, and holds the shape helpers the converters share.
 * Every shape, including those inside pools and lanes, is read by the converter registered for its
 * stencil id (shapes of other stencils are skipped) into one process. Flows and boundary events
 * are then linked: the source of a flow and the task of a boundary event are the shapes that list
 * them under "outgoing", the target of a flow is its "target" shape.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.BoundaryEvent;
import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.MessageFlow;
import datamaster.bpmnprocessor.model.bpmn.Process;
import datamaster.bpmnprocessor.model.bpmn.SequenceFlow;
import datamaster.bpmnprocessor.model.bpmn.UserTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BpmnJsonConverterUtil {
    /**
     * Stencil id to converter for reading; element class to converter for writing.
     */
    private static final Map<String, Class<? extends BaseBpmnJson>> BPMN_CONV = new HashMap<>();
    private static final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> JSON_CONV = new HashMap<>();

    static {
        EventJson.init(BPMN_CONV, JSON_CONV);
        SequenceFlowJson.init(BPMN_CONV, JSON_CONV);
        MessageFlowJson.init(BPMN_CONV, JSON_CONV);
        UserTaskJson.init(BPMN_CONV, JSON_CONV);
        ScriptTaskJson.init(BPMN_CONV, JSON_CONV);
        ServiceTaskJson.init(BPMN_CONV, JSON_CONV);
        MailTaskJson.init(BPMN_CONV);
        MuleTaskJson.init(BPMN_CONV);
        SendTaskJson.init(BPMN_CONV, JSON_CONV);
        ReceiveTaskJson.init(BPMN_CONV, JSON_CONV);
        ParallelGatewayJson.init(BPMN_CONV, JSON_CONV);
        GatewayJson.init(BPMN_CONV, JSON_CONV);
        CallActivityJson.init(BPMN_CONV, JSON_CONV);
    }

    private BpmnJsonConverterUtil() {
    }

    /**
     * The process takes its id and name from the canvas properties process_id and name.
     */
    public static BpmnModel toModel(JsonNode modelNode) throws ReflectiveOperationException {
        BpmnModel model = new BpmnModel();
        Process process = new Process();
        process.id = JsonConverterUtil.strPropVal("process_id", modelNode);
        process.name = JsonConverterUtil.strPropVal("name", modelNode);
        model.processes.add(process);

        Map<String, JsonNode> shapeMap = new LinkedHashMap<>();
        collect(modelNode, shapeMap);
        List<BaseElement> elems = new ArrayList<>();
        for (JsonNode shape : shapeMap.values()) {
            Class<? extends BaseBpmnJson> conv = BPMN_CONV.get(shape.path("stencil").path("id").asText());
            if (conv == null)
                continue;
            BaseElement elem = conv.getDeclaredConstructor().newInstance().toElem(shape, modelNode, shapeMap, model);
            model.shapes.put(elem.id, shape);
            elems.add(elem);
            if (elem instanceof FlowElement)
                process.addElement((FlowElement) elem);
            else if (elem instanceof MessageFlow)
                model.messageFlows.add((MessageFlow) elem);
        }
        elems.forEach(elem -> link(elem, process, model));
        return model;
    }

    private static void collect(JsonNode node, Map<String, JsonNode> shapeMap) {
        for (JsonNode shape : node.path("childShapes")) {
            shapeMap.put(shape.path("resourceId").asText(), shape);
            collect(shape, shapeMap);
        }
    }

    private static void link(BaseElement elem, Process process, BpmnModel model) {
        if (elem instanceof SequenceFlow) {
            SequenceFlow flow = (SequenceFlow) elem;
            FlowElement source = process.flowElement(flow.sourceRef);
            FlowElement target = process.flowElement(flow.targetRef);
            if (source != null) {
                source.outgoingFlows.add(flow);
                if ("true".equalsIgnoreCase(JsonConverterUtil.strPropVal("defaultflow", model.shapes.get(flow.id))))
                    source.defaultFlow = flow.id;
            }
            if (target != null)
                target.incomingFlows.add(flow);
        } else if (elem instanceof BoundaryEvent) {
            FlowElement task = process.flowElement(((BoundaryEvent) elem).attachedToRef);
            if (task instanceof UserTask)
                ((UserTask) task).boundaryEvents.add((BoundaryEvent) elem);
        }
    }

    /**
     * The element id of a shape is its resourceId, the id the modeller's SVG uses ("svg-" + id),
     * so the monitor can highlight logged elements.
     */
    public static String elemId(JsonNode shape) {
        return shape.path("resourceId").asText();
    }

    /**
     * The id of the shape (searched through all nesting) that lists resourceId among its
     * "outgoing", or null.
     */
    public static String lookForSourceRef(String resourceId, JsonNode childShapes) {
        if (childShapes == null)
            return null;
        for (JsonNode shape : childShapes) {
            for (JsonNode out : shape.path("outgoing"))
                if (resourceId.equals(out.path("resourceId").asText()))
                    return elemId(shape);
            String ref = lookForSourceRef(resourceId, shape.get("childShapes"));
            if (ref != null)
                return ref;
        }
        return null;
    }

    public static ObjectNode childShape(String id, String stencil, double lowerRightX, double lowerRightY,
                                        double upperLeftX, double upperLeftY) {
        return JsonWorker.object("resourceId", id,
                "stencil", JsonWorker.object("id", stencil),
                "bounds", JsonWorker.object("lowerRight", JsonWorker.object("x", lowerRightX, "y", lowerRightY),
                        "upperLeft", JsonWorker.object("x", upperLeftX, "y", upperLeftY)),
                "childShapes", JsonWorker.array());
    }

    public static ObjectNode resourceNode(String id) {
        return JsonWorker.object("resourceId", id);
    }

    /**
     * Writes the implementation under keys[0] for "class", keys[1] for "expression" and keys[2]
     * for "delegateExpression"; other types write nothing.
     */
    public static void putListenerType(String implementationType, String implementation, ObjectNode propNode, String[] keys) {
        int idx = Arrays.asList("class", "expression", "delegateExpression").indexOf(implementationType);
        if (idx >= 0 && implementation != null && !implementation.isEmpty())
            propNode.put(keys[idx], implementation);
    }
}
