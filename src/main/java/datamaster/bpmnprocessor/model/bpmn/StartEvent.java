/*
 * Where the walk begins. formKey names the process's start form (empty: no start form).
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;

public class StartEvent extends FlowElement {
    public String formKey;
    /**
     * Started by a message: such models are the ones offered as called subprocesses.
     */
    public boolean message;

    /**
     * Logs the start and leaves; a start without a usable flow ends the instance as an error.
     */
    public void resume(RunProcess rp, BpmnModel model, int thread) {
        toLog(rp, 0, thread, 28);
        if (!leave(rp, model, thread))
            rp.errorTerminate(29);
    }

    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        resume(rp, model, thread);
    }
}
