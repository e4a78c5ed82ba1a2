package datamaster.bpmnprocessor.model.bpmn;

/**
 * A named field of a service task: a literal stringValue or an expression such as "${x}".
 */
public class FieldExtension {
    public String fieldName;
    public String stringValue;
    public String expression;

    /**
     * The literal when there is one, otherwise the expression.
     */
    public String value() {
        return stringValue != null && !stringValue.isEmpty() ? stringValue : expression;
    }
}
