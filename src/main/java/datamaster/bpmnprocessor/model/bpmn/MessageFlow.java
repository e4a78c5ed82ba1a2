/*
 * A message connection between pools; it is kept in the model and not walked by the runner.
 */
package datamaster.bpmnprocessor.model.bpmn;

public class MessageFlow extends BaseElement {
    public String sourceRef;
    public String targetRef;
}
