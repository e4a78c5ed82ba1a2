/*
 * Base of the converters between one kind of model element and the modeller's shape. A subclass
 * names its stencil, builds the element from a shape (convertJsonToElem) and writes the element's
 * own properties (convertElemToJson); this class adds what all shapes share: id, name, bounds,
 * outgoing links, and the property helpers.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.FieldExtension;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.FlowElementsContainer;
import datamaster.bpmnprocessor.model.bpmn.ServiceTask;
import datamaster.utils.DMUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseBpmnJson {
    protected BpmnModel model;

    protected abstract String stenId(BaseElement baseElem);

    protected abstract void convertElemToJson(ObjectNode propNode, BaseElement baseElem);

    protected abstract BaseElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap);

    /**
     * Reads one shape; the element takes the shape's id and name.
     */
    BaseElement toElem(JsonNode shape, JsonNode modelNode, Map<String, JsonNode> shapeMap, BpmnModel model) {
        this.model = model;
        BaseElement elem = convertJsonToElem(shape, modelNode, shapeMap);
        elem.id = BpmnJsonConverterUtil.elemId(shape);
        elem.name = JsonConverterUtil.strPropVal("name", shape);
        return elem;
    }

    /**
     * Appends the element's shape to shapesArrayNode. Bounds come from the shape the element was
     * read from, moved by the origin of an enclosing subprocess; the processor writes the inner
     * elements of a container.
     */
    public void convert(BaseElement baseElem, ActivityProcessor processor, BpmnModel model, FlowElementsContainer container,
                        ArrayNode shapesArrayNode, double subProcX, double subProcY) {
        this.model = model;
        double[] b = bounds(baseElem.id);
        ObjectNode shape = BpmnJsonConverterUtil.childShape(baseElem.id, stenId(baseElem), b[2] - subProcX, b[3] - subProcY,
                b[0] - subProcX, b[1] - subProcY);
        ObjectNode propNode = propNode(baseElem.id);
        setPropVal("name", baseElem.name, propNode);
        convertElemToJson(propNode, baseElem);
        shape.set("properties", propNode);
        if (baseElem instanceof FlowElement) {
            ArrayNode outgoing = JsonWorker.array();
            ((FlowElement) baseElem).outgoingFlows.forEach(flow -> outgoing.add(BpmnJsonConverterUtil.resourceNode(flow.id)));
            shape.set("outgoing", outgoing);
        }
        if (baseElem instanceof FlowElementsContainer && processor != null)
            processor.processFlowElements((FlowElementsContainer) baseElem, model, (ArrayNode) shape.get("childShapes"), b[0], b[1]);
        shapesArrayNode.add(shape);
    }

    /**
     * {upperLeft x, y, lowerRight x, y} of the element's shape; zeros when it has none.
     */
    private double[] bounds(String id) {
        JsonNode shape = model == null ? null : model.shapes.get(id);
        JsonNode b = shape == null ? MissingNode.getInstance() : shape.path("bounds");
        return new double[] {b.path("upperLeft").path("x").asDouble(), b.path("upperLeft").path("y").asDouble(),
                             b.path("lowerRight").path("x").asDouble(), b.path("lowerRight").path("y").asDouble()};
    }

    protected ObjectNode propNode(String id) {
        return JsonWorker.object("overrideid", id);
    }

    /**
     * A property of the shape; a text value holding a JSON object or array (as older modellers
     * save nested properties) is parsed.
     */
    protected JsonNode prop(String name, JsonNode shape) {
        JsonNode val = shape.path("properties").get(name);
        return val != null && val.isTextual() && JsonWorker.isJson(val.asText()) ? JsonWorker.jsonNode(val.asText()) : val;
    }

    /**
     * Puts a non-empty value. Returns true when nothing was written, so the caller can try another
     * value for the same key.
     */
    protected boolean setPropVal(String name, String value, ObjectNode propNode) {
        if (DMUtils.isEmpty(value))
            return true;
        propNode.put(name, value);
        return false;
    }

    /**
     * Adds the shape's property as field fieldName of the task, as an expression when it holds
     * "${", otherwise as a literal; an empty property adds nothing.
     */
    protected void addField(String fieldName, String propName, JsonNode shape, ServiceTask task) {
        String value = JsonConverterUtil.strPropVal(propName, shape);
        if (DMUtils.isEmpty(value))
            return;
        FieldExtension ext = new FieldExtension();
        ext.fieldName = fieldName;
        if (value.contains("${"))
            ext.expression = value;
        else
            ext.stringValue = value;
        task.fieldExtensions.add(ext);
    }

    /**
     * Items {name, stringValue (or string), expression}; a missing array gives an empty list.
     */
    protected List<FieldExtension> initFields(JsonNode fields) {
        List<FieldExtension> res = new ArrayList<>();
        if (fields != null)
            for (JsonNode item : fields) {
                FieldExtension ext = new FieldExtension();
                ext.fieldName = JsonWorker.strValue(item, "name");
                ext.stringValue = item.has("stringValue") ? JsonWorker.strValue(item, "stringValue") : JsonWorker.strValue(item, "string");
                ext.expression = JsonWorker.strValue(item, "expression");
                res.add(ext);
            }
        return res;
    }

    protected void addFieldExtensions(List<FieldExtension> exts, ObjectNode propNode) {
        writeFields("servicetaskfields", exts, propNode);
    }

    protected void addHeaderExtensions(List<FieldExtension> exts, ObjectNode propNode) {
        writeFields("servicetaskheaders", exts, propNode);
    }

    private void writeFields(String key, List<FieldExtension> exts, ObjectNode propNode) {
        if (DMUtils.isEmpty(exts))
            return;
        ArrayNode fields = JsonWorker.array();
        exts.forEach(ext -> fields.add(JsonWorker.object("name", ext.fieldName, "stringValue", ext.stringValue, "expression", ext.expression)));
        propNode.set(key, JsonWorker.object("fields", fields));
    }

    /**
     * The connection points of a flow: the centres of source and target (relative to their shapes,
     * as the modeller keeps them) and, with waypoints, the bends of the flow's own shape between
     * them.
     */
    protected ArrayNode dockersArrayNode(String sourceRef, String targetRef, String flowId, boolean waypoints) {
        ArrayNode dockers = JsonWorker.array();
        dockers.add(centre(sourceRef));
        JsonNode flow = waypoints ? model.shapes.get(flowId) : null;
        if (flow != null)
            for (int i = 1; i < flow.path("dockers").size() - 1; i++)
                dockers.add(flow.path("dockers").get(i));
        dockers.add(centre(targetRef));
        return dockers;
    }

    private ObjectNode centre(String id) {
        double[] b = bounds(id);
        return JsonWorker.object("x", (b[2] - b[0]) / 2, "y", (b[3] - b[1]) / 2);
    }

    protected ArrayNode outgoingNodes(String targetRef) {
        return JsonWorker.array().add(BpmnJsonConverterUtil.resourceNode(targetRef));
    }
}
