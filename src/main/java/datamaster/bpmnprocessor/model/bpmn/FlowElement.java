/*
 * An element the process token walks through. execute is called when the token arrives; the
 * subclasses do their work and then leave by the outgoing flows, or park the token (user task,
 * called subprocess) until RunProcess resumes them. thread is -1 on the process level, or the
 * number of the parallel thread whose variables are used. Log entries carry the element id after
 * "==", so the monitor can highlight the element, and their numbers index the monitor's
 * logMessages.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.utils.DMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlowElement extends BaseElement {
    /**
     * Id of the outgoing flow taken only when no other flow qualifies.
     */
    public String defaultFlow;
    public final List<SequenceFlow> incomingFlows = new ArrayList<>();
    public final List<SequenceFlow> outgoingFlows = new ArrayList<>();

    /**
     * Elements the runner has no work for log "not supported" and pass the token on.
     */
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        toLog(rp, 1, thread, 15);
        pass(rp, model, thread, 39);
    }

    /**
     * The event name of log entries; it picks the monitor's icon.
     */
    protected String logEvent() {
        return getClass().getSimpleName();
    }

    public void toLog(RunProcess rp, int code, int thread, long user, String id, int num, String... params) {
        rp.toLog(logEvent(), code, user, thread, id == null ? "" : id, num, params);
    }

    public void toLog(RunProcess rp, int code, int thread, int num, String... params) {
        toLog(rp, code, thread, -1L, id, num, params);
    }

    /**
     * Takes the chosen outgoing flows one after another; false when none qualifies.
     */
    public boolean leave(RunProcess rp, BpmnModel model, int thread) {
        return walk(rp, model, thread, flows(rp, thread, false));
    }

    /**
     * Leaves, or logs num (a "no outgoing flow" message) and ends this branch.
     */
    protected void pass(RunProcess rp, BpmnModel model, int thread, int num) {
        if (!leave(rp, model, thread)) {
            toLog(rp, 1, thread, num, name);
            end(rp, model, thread);
        }
    }

    /**
     * Flows without a condition and flows whose condition holds, in model order; with first only
     * the first of them. The default flow is taken when nothing else qualifies.
     */
    protected List<SequenceFlow> flows(RunProcess rp, int thread, boolean first) {
        List<SequenceFlow> res = new ArrayList<>();
        SequenceFlow def = null;
        for (SequenceFlow flow : outgoingFlows) {
            if (flow.id != null && flow.id.equals(defaultFlow)) {
                def = flow;
                continue;
            }
            if (DMUtils.isNotEmpty(flow.condition)) {
                boolean ok = rp.checkCond(flow.condition, thread);
                toLog(rp, 0, thread, ok ? 26 : 27, flow.condition);
                if (!ok)
                    continue;
            }
            res.add(flow);
            if (first)
                break;
        }
        if (res.isEmpty() && def != null) {
            toLog(rp, 0, thread, 12);
            res.add(def);
        }
        return res;
    }

    /**
     * model.pending counts the flows still to be walked in this call, so an end event reached on
     * one branch of a fork does not finish the process while the next branch waits its turn. The
     * walk stops once the process is finished or stopped.
     */
    protected boolean walk(RunProcess rp, BpmnModel model, int thread, List<SequenceFlow> flows) {
        model.pending += flows.size();
        for (SequenceFlow flow : flows) {
            model.pending--;
            if (rp.finished || rp.isStopped())
                return true;
            FlowElement target = model.flowElement(flow.targetRef);
            if (target != null)
                target.execute(rp, model, thread);
            else {
                toLog(rp, 1, thread, 15);
                end(rp, model, thread);
            }
        }
        return !flows.isEmpty();
    }

    /**
     * A branch ends. A thread first joins the others; the process finishes only when no task,
     * called subprocess or pending branch is left, otherwise only the branch is logged as done.
     */
    protected void end(RunProcess rp, BpmnModel model, int thread) {
        if (thread != -1 && !joinThread(rp, thread))
            return;
        if (rp.hasActiveTasks() || DMUtils.isNotEmpty(rp.activeSubProcess) || model.pending > 0) {
            toLog(rp, 0, -1, 2);
            return;
        }
        toLog(rp, 0, -1, 31);
        rp.finish();
    }

    /**
     * Ends the thread and merges its variables; true when it was the last one, so the token goes
     * on at the process level.
     */
    protected boolean joinThread(RunProcess rp, int thread) {
        rp.endThread(thread);
        boolean last = !rp.hasActiveThreads();
        toLog(rp, 0, -1, last ? 32 : 3, String.valueOf(thread));
        return last;
    }

    /**
     * A variable value or a literal as a list: collections are flattened, text is split on commas
     * and trimmed, and digit-only text becomes a Long (a user id).
     */
    protected static List<Object> values(Object val) {
        List<Object> res = new ArrayList<>();
        if (val instanceof Collection)
            ((Collection<?>) val).forEach(item -> res.addAll(values(item)));
        else if (val instanceof Number)
            res.add(val);
        else if (val != null)
            for (String s : val.toString().split(","))
                if (!s.isBlank())
                    res.add(s.trim().matches("\\d+") ? Long.valueOf(s.trim()) : s.trim());
        return res;
    }

    /**
     * The value of a "$name$" or "{name}" reference, or the text itself.
     */
    protected static Object ref(RunProcess rp, String text, int thread) {
        return RunProcess.isVarName(text) ? rp.varVal(RunProcess.parseVarName(text), thread) : text;
    }
}
