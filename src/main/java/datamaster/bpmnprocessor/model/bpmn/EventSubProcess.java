/*
 * Adds no fields or methods of its own to SubProcess.
 */
package datamaster.bpmnprocessor.model.bpmn;

public class EventSubProcess extends SubProcess {
}
