/*
 * A named signal element whose scope starts as "global".
 */
package datamaster.bpmnprocessor.model.bpmn;

public class Signal extends BaseElement {
    public String scope = "global";

    public Signal(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
