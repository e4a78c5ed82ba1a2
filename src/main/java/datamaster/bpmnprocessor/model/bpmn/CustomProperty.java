package datamaster.bpmnprocessor.model.bpmn;

/**
 * A named value of a service task that has no field of its own (resCode, restType).
 */
public class CustomProperty {
    public String name;
    public String simpleValue;
}
