/*
 * Root of every model element: the id the modeller gave its shape (or the XML id) and its name.
 */
package datamaster.bpmnprocessor.model.bpmn;

public class BaseElement {
    public String id;
    public String name;
}
