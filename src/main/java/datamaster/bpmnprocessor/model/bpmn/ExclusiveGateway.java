/*
 * Takes the first outgoing flow whose condition holds (inclusive: every such flow), or the default
 * flow when none does.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;

public class ExclusiveGateway extends FlowElement {
    public boolean inclusive;

    @Override
    protected String logEvent() {
        return inclusive ? "InclusiveGateway" : "ExclusiveGateway";
    }

    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        if (!walk(rp, model, thread, flows(rp, thread, !inclusive))) {
            toLog(rp, 1, thread, 39);
            end(rp, model, thread);
        }
    }
}
