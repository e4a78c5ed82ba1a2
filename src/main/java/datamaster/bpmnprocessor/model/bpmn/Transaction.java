/*
 * Inherits every field and behaviour of SubProcess and adds none of its own.
 */
package datamaster.bpmnprocessor.model.bpmn;

public class Transaction extends SubProcess {
}
