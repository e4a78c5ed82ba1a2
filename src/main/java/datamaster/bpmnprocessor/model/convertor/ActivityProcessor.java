package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.FlowElementsContainer;

/**
 * Writes the elements of a container into a JSON shape array; the converters hand it the inner
 * elements of a subprocess, whose bounds are the origin (subProcX, subProcY) of their children.
 */
public interface ActivityProcessor {
    void processFlowElements(FlowElementsContainer container, BpmnModel model, ArrayNode shapesArrayNode,
                             double subProcX, double subProcY);
}
