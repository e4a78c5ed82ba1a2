/*
 * Forks into every outgoing flow, ignoring conditions, and joins: with several incoming flows the
 * token goes on only after as many arrivals as there are incoming flows. A parallel thread
 * reaching the gateway first joins the other threads.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;

public class ParallelGateway extends FlowElement {
    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        if (thread != -1) {
            if (!joinThread(rp, thread))
                return;
            thread = -1;
        }
        if (incomingFlows.size() > 1) {
            int arrived = rp.addInputs(id);
            if (arrived < incomingFlows.size()) {
                toLog(rp, 0, thread, 11, arrived + "/" + incomingFlows.size());
                return;
            }
            rp.clearInputs(id);
        }
        if (!walk(rp, model, thread, outgoingFlows)) {
            toLog(rp, 1, thread, 39);
            end(rp, model, thread);
        }
    }
}
