package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;

/**
 * Ends the branch; the last branch finishes the process.
 */
public class EndEvent extends FlowElement {
    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        end(rp, model, thread);
    }
}
