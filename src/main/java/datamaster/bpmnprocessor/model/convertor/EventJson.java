/*
 * Converts start, end and boundary timer events. A start event keeps its form key
 * ("formkeydefinition"); a boundary timer keeps the task it sits on (the shape listing it under
 * "outgoing"), "cancelactivity" (true unless "false") and its time from "timercycledefinition",
 * or "timerdurationdefinition" when the cycle is empty.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.BoundaryEvent;
import datamaster.bpmnprocessor.model.bpmn.EndEvent;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.StartEvent;
import datamaster.bpmnprocessor.model.bpmn.TimerEventDefinition;
import datamaster.utils.DMUtils;

import java.util.Map;

public class EventJson extends BaseBpmnJson {

    /**
     * Four stencils are read by this class, and three element classes are written by it.
     */
    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        for (String stencil : new String[] {"StartNoneEvent", "StartMessageEvent", "EndNoneEvent", "BoundaryTimerEvent"})
            bpmnConvMap.put(stencil, EventJson.class);
        jsonConvMap.put(StartEvent.class, EventJson.class);
        jsonConvMap.put(EndEvent.class, EventJson.class);
        jsonConvMap.put(BoundaryEvent.class, EventJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        // Start events pick their stencil from the message flag. Any element that is neither a
        // start nor an end event is written as "BoundaryTimerEvent".
        if (baseElem instanceof StartEvent)
            return ((StartEvent) baseElem).message ? "StartMessageEvent" : "StartNoneEvent";
        return baseElem instanceof EndEvent ? "EndNoneEvent" : "BoundaryTimerEvent";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
        // A start event writes only a non-empty form key. End events add nothing beyond the shared
        // id, name, bounds and outgoing links.
        if (baseElem instanceof StartEvent)
            setPropVal("formkeydefinition", ((StartEvent) baseElem).formKey, propNode);
        else if (baseElem instanceof BoundaryEvent) {
            BoundaryEvent be = (BoundaryEvent) baseElem;
            // Written as a JSON boolean. Reading takes anything except "false" (in any case) as
            // true, so a missing property also means the event cancels the task.
            propNode.put("cancelactivity", be.cancelActivity);
            // Only the first event definition is written, and only when it is a timer. A time read
            // from timerdurationdefinition is written back under timercycledefinition.
            if (!be.eventDefs.isEmpty() && be.eventDefs.get(0) instanceof TimerEventDefinition)
                setPropVal("timercycledefinition", ((TimerEventDefinition) be.eventDefs.get(0)).timeCycle, propNode);
        }
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        String stencil = jsonNode.path("stencil").path("id").asText();
        // Dispatch goes by stencil prefix: "StartNoneEvent" and "StartMessageEvent" give start
        // events, "EndNoneEvent" gives an end event. The remaining registered stencil,
        // "BoundaryTimerEvent", falls through to the boundary branch.
        if (stencil.startsWith("Start")) {
            StartEvent start = new StartEvent();
            start.formKey = JsonConverterUtil.strPropVal("formkeydefinition", jsonNode);
            start.message = "StartMessageEvent".equals(stencil);
            return start;
        }
        if (stencil.startsWith("End"))
            return new EndEvent();
        BoundaryEvent be = new BoundaryEvent();
        // The search starts from the canvas and covers all nesting. When no shape lists this event
        // under "outgoing", attachedToRef is null and linking attaches the event to no task.
        be.attachedToRef = BpmnJsonConverterUtil.lookForSourceRef(BpmnJsonConverterUtil.elemId(jsonNode), modelNode.get("childShapes"));
        be.cancelActivity = !"false".equalsIgnoreCase(JsonConverterUtil.strPropVal("cancelactivity", jsonNode));
        TimerEventDefinition timer = new TimerEventDefinition();
        String cycle = JsonConverterUtil.strPropVal("timercycledefinition", jsonNode);
        // An empty cycle falls back to the duration. When both are absent, timeCycle stays null.
        timer.timeCycle = DMUtils.isNotEmpty(cycle) ? cycle : JsonConverterUtil.strPropVal("timerdurationdefinition", jsonNode);
        be.eventDefs.add(timer);
        return be;
    }
}
