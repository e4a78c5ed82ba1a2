/*
 * An id and name pair, which BpmnModel.addResource stores keyed by id.
 */
package datamaster.bpmnprocessor.model.bpmn;

public class Resource extends BaseElement {
    public Resource(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
