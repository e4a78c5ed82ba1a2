package datamaster.bpmnprocessor.model.bpmn;

/**
 * The timer of a boundary event. timeCycle is read by RunProcess as space-separated amounts such
 * as "1D 2h 30m".
 */
public class TimerEventDefinition extends BaseElement {
    public String timeCycle;
}
