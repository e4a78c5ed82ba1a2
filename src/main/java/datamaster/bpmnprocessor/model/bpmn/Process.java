/*
 * One process of the model: its flow elements, starter lists and the XML attributes that have no
 * field of their own.
 */
package datamaster.bpmnprocessor.model.bpmn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Process extends BaseElement implements FlowElementsContainer {
    public boolean executable = true;
    public List<String> candidateStarterUsers = new ArrayList<>();
    public List<String> candidateStarterGroups = new ArrayList<>();
    public final Map<String, String> attributes = new HashMap<>();
    private final List<FlowElement> elements = new ArrayList<>();

    @Override
    public List<FlowElement> elements() {
        return elements;
    }
}
