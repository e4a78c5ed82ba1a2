/*
 * A task for people. On arrival the assignee and candidate users are resolved to user ids and
 * RunProcess creates the task (one per user on parallel threads when loopParams is not
 * sequential), with the timers of boundaryEvents; the token waits until resumeTask.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;

import java.util.ArrayList;
import java.util.List;

public class UserTask extends FlowElement {
    public String assignee;
    public List<String> candidateUsers = new ArrayList<>();
    public List<String> candidateGroups = new ArrayList<>();
    public String formKey;
    /**
     * A variable reference such as "$deadline$" holding a date.
     */
    public String dueDate;
    /**
     * A number, or a variable reference holding an Integer.
     */
    public String priority;
    public final List<BoundaryEvent> boundaryEvents = new ArrayList<>();
    /**
     * Null for a single-instance task.
     */
    public LoopParams loopParams;

    public static class LoopParams {
        public boolean sequential;
    }

    /**
     * With nobody to do the task the instance ends as an error.
     */
    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        List<Long> users = users(rp, thread);
        if (users.isEmpty())
            rp.errorTerminate(30, name);
        else
            rp.createUserTask(users, this, thread, boundaryEvents);
    }

    /**
     * Continues after the task was done; false (after logging) when no flow leads on.
     */
    public boolean resumeTask(RunProcess rp, BpmnModel model, int thread) {
        if (leave(rp, model, thread))
            return true;
        toLog(rp, 1, thread, 41, name);
        return false;
    }

    /**
     * Each entry is a login, a user id, or a variable holding either (or a list of them); only
     * users with a login count. An entry that yields nobody is logged.
     */
    private List<Long> users(RunProcess rp, int thread) {
        List<String> refs = new ArrayList<>(candidateUsers);
        if (assignee != null && !assignee.isBlank())
            refs.add(0, assignee);
        List<Long> users = new ArrayList<>();
        for (String ref : refs) {
            boolean found = false;
            for (Object val : values(ref(rp, ref, thread))) {
                long user = val instanceof Number ? ((Number) val).longValue() : rp.userId(val.toString());
                user = user == -1 ? -1 : rp.userWork(user);
                if (user != -1) {
                    found = true;
                    if (!users.contains(user))
                        users.add(user);
                }
            }
            if (!found)
                toLog(rp, 1, thread, 44, name, ref);
        }
        return users;
    }
}
