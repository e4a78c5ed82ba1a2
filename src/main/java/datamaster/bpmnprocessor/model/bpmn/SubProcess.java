/*
 * Calls the process model named processKey as a child instance. inputVars pairs are {child
 * variable, parent expression}; outputVars pairs are {parent variable, child variable}. The token
 * waits until the child returns (resumeProcess). Nested elements from XML are kept as a container;
 * a subprocess without processKey is not run and is passed through.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.utils.DMUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubProcess extends FlowElement implements FlowElementsContainer {
    public String processKey;
    public List<String[]> inputVars = new ArrayList<>();
    public List<String[]> outputVars = new ArrayList<>();
    public boolean asynchronous;
    public boolean notExclusive;
    public boolean forCompensation;
    private final List<FlowElement> elements = new ArrayList<>();

    @Override
    public List<FlowElement> elements() {
        return elements;
    }

    @Override
    protected String logEvent() {
        return "SubProcess";
    }

    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        if (DMUtils.isEmpty(processKey))
            super.execute(rp, model, thread);
        else
            rp.startSubProcess(processKey, inputVars, thread, id, this, model);
    }

    /**
     * The child returned (outVars null: it failed or was killed). Mapped outputs go into the
     * process variables, then the token leaves; false (after logging) when no flow leads on.
     */
    public boolean resumeProcess(RunProcess rp, BpmnModel model, int thread, Map<String, Object> outVars) {
        List<String> set = new ArrayList<>();
        if (outVars != null)
            outputVars.forEach(pair -> {
                if (outVars.containsKey(pair[1])) {
                    rp.vars.put(pair[0], outVars.get(pair[1]));
                    set.add(pair[0] + " = " + outVars.get(pair[1]));
                }
            });
        if (set.isEmpty())
            toLog(rp, 0, thread, 42);
        else
            toLog(rp, 0, thread, 43, String.join("; ", set));
        if (leave(rp, model, thread))
            return true;
        toLog(rp, 1, thread, 41, name);
        return false;
    }
}
