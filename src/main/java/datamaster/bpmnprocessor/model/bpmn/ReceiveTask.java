package datamaster.bpmnprocessor.model.bpmn;

/**
 * Kept in the model; the runner logs it as not supported and goes on.
 */
public class ReceiveTask extends FlowElement {
}
