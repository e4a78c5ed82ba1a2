/*
 * Tests how BpmnModel reads modeller JSON and how RunProcess walks the resulting model. The JSON
 * constant describes a start event, a user task Check with a cancelling boundary timer Late, a
 * script task Calc and an end event. The Runner stub records each engine callback in lists, so the
 * tests assert what the engine asked for. Each runner scenario starts a new process and a new
 * runner, so the recorded calls never mix between cases.
 */
package datamaster.bpmnprocessor.model.bpmn;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.bpmnprocessor.runmodel.IScriptRunner;
import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.utils.structs.ProtoBpmn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class BpmnModelTest {

    /** Modeller JSON as the bpmn table stores it: start -> Check (timer Late) -> Calc -> end. */
    private static final byte[] JSON = """
        {"resourceId":"canvas","stencil":{"id":"BPMNDiagram"},
         "properties":{"process_id":"approval","name":"Approval","terminatescript":"77"},
         "childShapes":[{"resourceId":"lane","stencil":{"id":"Lane"},"childShapes":[
          {"resourceId":"start","stencil":{"id":"StartNoneEvent"},"properties":{"formkeydefinition":"startForm"},
           "outgoing":[{"resourceId":"f1"}]},
          {"resourceId":"f1","stencil":{"id":"SequenceFlow"},"target":{"resourceId":"check"}},
          {"resourceId":"check","stencil":{"id":"UserTask"},
           "properties":{"name":"Check","usertaskassignment":"{\\"assignment\\":{\\"assignee\\":\\"$manager$\\"}}"},
           "outgoing":[{"resourceId":"f2"},{"resourceId":"late"}]},
          {"resourceId":"late","stencil":{"id":"BoundaryTimerEvent"},
           "properties":{"name":"Late","timercycledefinition":"2D","cancelactivity":true},"outgoing":[{"resourceId":"f4"}]},
          {"resourceId":"f2","stencil":{"id":"SequenceFlow"},"target":{"resourceId":"calc"}},
          {"resourceId":"calc","stencil":{"id":"ScriptTask"},"properties":{"name":"Calc","scripttext":"12"},
           "outgoing":[{"resourceId":"f3"}]},
          {"resourceId":"f3","stencil":{"id":"SequenceFlow"},"target":{"resourceId":"end"}},
          {"resourceId":"f4","stencil":{"id":"SequenceFlow"},"target":{"resourceId":"end"}},
          {"resourceId":"end","stencil":{"id":"EndNoneEvent"}}]}]}
        """.getBytes(StandardCharsets.UTF_8);

    @Test
    void storedJsonBecomesLinkedModel() {
        // recover links elements through resourceId: the flows f1 to f4 reach their targets, and
        // the timer Late ends up in Check's boundary events.
        BpmnModel model = BpmnModel.recover(JSON);
        assertEquals("Approval", model.mainProcess().name);
        assertEquals("startForm", model.startEvent().formKey);
        UserTask check = (UserTask) model.flowElement("check");
        assertEquals("$manager$", check.assignee);
        // Late is listed among Check's outgoing entries in the JSON but is not a flow, so only f2
        // remains.
        assertEquals(List.of("f2"), check.outgoingFlows.stream().map(f -> f.id).toList());
        BoundaryEvent late = check.boundaryEvents.get(0);
        assertTrue(late.cancelActivity);
        assertEquals("2D", ((TimerEventDefinition) late.eventDefs.get(0)).timeCycle);
        assertEquals("f4", late.outgoingFlows.get(0).id);
        assertEquals("12", ((ScriptTask) model.flowElement("calc")).script);
        // The end event collects both incoming flows, f3 from Calc and f4 from the timer.
        assertEquals(List.of("f3", "f4"), model.flowElement("end").incomingFlows.stream().map(f -> f.id).toList());
        assertTrue(BpmnModel.hasStartForm(JSON));
        // The terminatescript property is read as a number, so "77" gives 77; -1 below means the
        // property is absent.
        assertEquals(77, BpmnModel.terminateScript(JSON));

        assertNull(BpmnModel.recover(null));
        assertNull(BpmnModel.recover("not json".getBytes()));
        // JSON that parses but has no start event gives no model.
        assertNull(BpmnModel.recover("{\"childShapes\":[]}".getBytes()));   // nothing to start
        assertFalse(BpmnModel.hasStartForm(null));
        assertEquals(-1, BpmnModel.terminateScript("{\"childShapes\":[]}".getBytes()));
    }

    @Test
    void runnerWalksTheModel() {
        // task done: the script runs and the process finishes
        Runner runner = new Runner();
        // The assignee "$manager$" resolves from this variable to user 42.
        RunProcess rp = RunProcess.start(1L, 5, new HashMap<>(Map.of("manager", 42)));
        assertTrue(rp.resume(runner));
        // The task is recorded as user:taskGuid, so "42:check" shows that the assignee was
        // resolved.
        assertEquals(List.of("42:check"), runner.tasks);
        // Entering Check registers its boundary timer with the runner.
        assertEquals(List.of("late"), runner.timers);
        assertEquals(Set.of("check"), rp.activeTasksGuids());
        // Completing task 7, the id initTask returned, lets the flow run Calc with script
        // attribute 12 and reach the end.
        assertTrue(rp.resume(runner, 7, Map.of("answer", "yes")));
        assertEquals(List.of(12), runner.scripts);
        assertTrue(rp.finished && runner.finished);

        // the cancelling timer fires: the task is killed and the timer's flow ends the process
        runner = new Runner();
        rp = RunProcess.start(1L, 5, new HashMap<>(Map.of("manager", 42)));
        rp.resume(runner);
        // Because cancelactivity is true, firing the timer kills task 7 and follows f4 to the end,
        // so script 12 never runs.
        assertTrue(rp.resumeTimer(runner, "late", 7));
        assertEquals(List.of(7), runner.killedTasks);
        assertTrue(runner.scripts.isEmpty() && runner.finished);

        // nobody to do the task: the instance is killed
        runner = new Runner();
        // Without a manager variable the assignee cannot resolve, so no task is created and the
        // whole instance is killed.
        rp = RunProcess.start(1L, 5, new HashMap<>());
        rp.resume(runner);
        assertTrue(runner.tasks.isEmpty() && runner.killed && rp.finished);
    }

    /** A mail step's "to" takes logins as UserTask does: the login goes on as that user's id, an address as it is. */
    @Test
    void mailStepResolvesLogins() {
        Runner runner = new Runner();
        // This model has no user task (start, a mail step, end), so a single resume runs it to the
        // end.
        runner.json = """
            {"childShapes":[{"resourceId":"start","stencil":{"id":"StartNoneEvent"},"outgoing":[{"resourceId":"f1"}]},
             {"resourceId":"f1","stencil":{"id":"SequenceFlow"},"target":{"resourceId":"mail"}},
             {"resourceId":"mail","stencil":{"id":"MailTask"},"properties":{"mailtaskto":"boss, x@test","mailtasksubject":"Hi"},
              "outgoing":[{"resourceId":"f2"}]},
             {"resourceId":"f2","stencil":{"id":"SequenceFlow"},"target":{"resourceId":"end"}},
             {"resourceId":"end","stencil":{"id":"EndNoneEvent"}}]}
            """.getBytes(StandardCharsets.UTF_8);
        RunProcess rp = RunProcess.start(1L, 5, new HashMap<>());
        assertTrue(rp.resume(runner));
        // "boss" resolves through userId to 42 and is passed on as a long, while "x@test" stays a
        // string.
        assertEquals(List.of(42L, "x@test"), runner.mails);
    }

    /** Answers the runner callbacks from memory: user 42 exists, every task gets id 7. */
    private static class Runner implements IScriptRunner {
        final List<String> tasks = new ArrayList<>();
        final List<String> timers = new ArrayList<>();
        final List<Integer> scripts = new ArrayList<>();
        final List<Integer> killedTasks = new ArrayList<>();
        final List<Object> mails = new ArrayList<>();
        /**
         * json() returns this model for any id; mailStepResolvesLogins replaces it with its own
         * model.
         */
        byte[] json = JSON;
        boolean finished, killed;

        public Map<String, Object> runScript(int attr, Map<String, Object> vars, RunProcess process) {
            scripts.add(attr);
            return new HashMap<>(Map.of("SYS_RETURN", "done"));
        }
        public byte[] json(int id) { return json; }
        public ProtoBpmn bpmn(int id) { return null; }
        public void kill(RunProcess process) { killed = true; }
        public void killTask(String guid, long startUser, int task) { killedTasks.add(task); }
        public void mail(Object to, String from, String subject, String body) { mails.add(to); }
        public int initTask(long user, int model, String taskGuid, String name, String form, Date due, long startUser,
                            String guid, String processName, int priority) {
            tasks.add(user + ":" + taskGuid);
            // Every task gets id 7, which the tests then pass back as the completed or killed
            // task.
            return 7;
        }
        public String userName(long id) { return "user" + id; }
        /**
         * Only the login "boss" resolves, to 42; every other name gives -1.
         */
        public long userId(String user) { return "boss".equals(user) ? 42 : -1; }
        public String userLogin(long id) { return "login" + id; }
        public long userWork(long id) { return id == 42 ? 42 : -1; }
        public void finish(String guid, byte[] json, RunProcess process, Map<String, Object> mpRet) { finished = true; }
        /**
         * Returns whether the guid was added, so every timer is both recorded and reported as set.
         */
        public boolean addTaskTimer(int taskId, long date, String timerGuid, String bpmnGuid) { return timers.add(timerGuid); }
        public void delTimers(String guid, int task) { }
        /**
         * Any error the engine logs fails the test at once.
         */
        public void log(String data, Exception ex, Object... args) { fail(ex); }
        public void save(String guid, byte[] data) { }
        public String configLink() { return ""; }
        public List<String> callRest(String url, String command, Map<String, String> vars, Map<String, String> headers, String body) { return null; }
        public boolean startSubProcess(String subProcessId, Map<String, Object> vars, long user, String parentGuid, String parentSubProcessId) { return false; }
        public boolean isStopped() { return false; }
    }
}
