/*
 * A process or subprocess that holds flow elements.
 */
package datamaster.bpmnprocessor.model.bpmn;

import java.util.List;

public interface FlowElementsContainer {
    List<FlowElement> elements();

    default void addElement(FlowElement element) {
        elements().add(element);
    }

    /**
     * Searches this container and, depth first, every subprocess inside it.
     */
    default FlowElement flowElement(String id) {
        for (FlowElement fe : elements()) {
            if (id != null && id.equals(fe.id))
                return fe;
            FlowElement inner = fe instanceof FlowElementsContainer ? ((FlowElementsContainer) fe).flowElement(id) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }
}
