/*
 * Runs a script attribute: script holds the attribute id, and the script's return value is logged
 * (and kept as SYS_RETURN for the conditions of the outgoing flows).
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.utils.DMUtils;

public class ScriptTask extends FlowElement {
    public String scriptFormat;
    public String script;

    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        String res = rp.runScript(DMUtils.parseInt(script, -1));
        if ("ERROR".equals(res))
            toLog(rp, 1, thread, 19, name);
        else
            toLog(rp, 0, thread, 18, name, res);
        pass(rp, model, thread, 0);
    }
}
