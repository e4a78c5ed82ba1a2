/*
 * A connection between two flow elements. A non-empty condition is checked with
 * RunProcess.checkCond when the token leaves the source.
 */
package datamaster.bpmnprocessor.model.bpmn;

public class SequenceFlow extends BaseElement {
    public String sourceRef;
    public String targetRef;
    public String condition;
}
