/*
 * A timer attached to a user task. RunProcess creates its timer with the task and, when it fires,
 * closes the task first if cancelActivity is set, then calls resume.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;

import java.util.ArrayList;
import java.util.List;

public class BoundaryEvent extends FlowElement {
    public String attachedToRef;
    public boolean cancelActivity = true;
    public final List<BaseElement> eventDefs = new ArrayList<>();

    /**
     * A log entry for a timer that is not (or no longer) on its task.
     */
    public static void sLog(RunProcess rp, int code, int thread, long user, String id, int num) {
        rp.toLog("BoundaryEvent", code, user, thread, id, num);
    }

    /**
     * Leaves by the timer's flows. Without one the timer path is logged as dead; when the task was
     * cancelled too, the branch ends.
     */
    public void resume(RunProcess rp, BpmnModel model, int thread) {
        if (!leave(rp, model, thread)) {
            toLog(rp, 1, thread, 23, name);
            if (cancelActivity)
                end(rp, model, thread);
        }
    }

    /**
     * Reached only through a flow drawn into the event, which has no meaning: the timer starts with
     * its task.
     */
    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        toLog(rp, 1, thread, 15);
    }
}
