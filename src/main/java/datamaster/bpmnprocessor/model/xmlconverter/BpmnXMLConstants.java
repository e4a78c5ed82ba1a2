package datamaster.bpmnprocessor.model.xmlconverter;

/**
 * Marks the readers of BPMN XML elements (the parser package).
 */
public interface BpmnXMLConstants {
}
