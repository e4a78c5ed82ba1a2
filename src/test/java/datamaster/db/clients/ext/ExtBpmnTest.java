/*
 * Runs BPMN processes end to end against a live job environment and checks what the task, monitor
 * and rights dialogs would see. start() runs once and sets the shared admin client, its bpmn
 * extension and the calculation script on attribute 5000. The string helpers assemble
 * modeller-style JSON, and model() saves and publishes it. Each test then starts a process and
 * polls with waitFor until a task appears or the run ends. It then asserts on task fields,
 * variables, process listings and the joined log text. Every helper reads the static admin and eb
 * fields, so start() must have run before any of them.
 */
package datamaster.db.clients.ext;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.BPMNRunner;
import datamaster.db.JobEnv;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Script;
import datamaster.db.logs.LogEvent;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.ProcessQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoBpmnLogEvent;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BPMN jobs through ExtBpmn and BPMNRunner as BpmnRoute, TaskDlg, MonitorBpmnDlg, RightsModelDlg and TasksManager call them. */
class ExtBpmnTest {
    /**
     * Shared by every test and helper; assigned only in start(), so tests create their own
     * uniquely named models instead of relying on a fresh database.
     */
    static Client admin;
    static ExtBpmn eb;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        admin = JobEnv.admin();
        eb = admin.bpmn();
        // the script of attribute 5000 (a script task's "scripttext"): {total} = {amount}*2, returns "sum {amount}"
        Script scr = admin.mine().attrScriptOrCreate(5000);
        // The script gets two objects and two actions, each with parent -1 and orders 0 and 1. Its
        // effect is checked later: with amount 5 the log shows total=10.0 and SYS_RETURN=sum 5.
        Script data = new Script();
        data.objects = new ArrayList<>(List.of(Script.Object.of(0, -1, 0, ""), Script.Object.of(0, -1, 1000, "{total}")));
        Script.Action set = action(2, 1, -1, 0, "");
        set.conds = List.of(cond(-1000, 0, 2, "{amount}*2"));
        data.actions = List.of(set, action(9, 2, -1, 1, "sum {amount}"));
        // Asserted so that a failed save stops the whole class here, not later as a confusing log
        // mismatch.
        assertTrue(admin.mine().setScriptData(scr.id, data, LogEvent.of(713)));
    }

    /**
     * Builds an action through Script.Action.create with empty text, then sets object to 0 and the
     * given parent, order and message.
     */
    static Script.Action action(int type, int id, int parent, int order, String mess) {
        Script.Action a = Script.Action.create(type, id, "");
        a.object = 0; a.parent = parent; a.order = order; a.mess = mess;
        return a;
    }

    static Script.Cond cond(int attr, int op, int mode, String value) {
        Script.Cond c = new Script.Cond();
        c.attr = attr; c.op = op; c.mode = mode; c.value = value;
        return c;
    }

    /**
     * Props are pasted in unescaped, so callers must pass already valid JSON members. For example,
     * shape("end", "EndNoneEvent", "") gives
     * {"resourceId":"end","stencil":{"id":"EndNoneEvent"},"properties":{},"outgoing":[]}.
     */
    static String shape(String id, String stencil, String props, String... out) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},\"outgoing\":["
                + Arrays.stream(out).map(o -> "{\"resourceId\":\"" + o + "\"}").collect(Collectors.joining(",")) + "]}";
    }

    /**
     * Only the literal "default" marks a default flow; any other string, including "", becomes
     * conditionsequenceflow, so flow("f0", "check", "") emits an empty condition.
     */
    static String flow(String id, String target, String cond) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{"
                + (cond.equals("default") ? "\"defaultflow\":\"true\"" : "\"conditionsequenceflow\":\"" + cond + "\"")
                + "},\"target\":{\"resourceId\":\"" + target + "\"}}";
    }

    /** A model as the modeller saves it: the row, its JSON, variables and forms, published. A null startForm: started by a message (a subprocess). */
    static int model(String name, String startForm, String... shapes) {
        // The start shape always leads out through "f0", so every caller must pass a flow with id
        // f0. The end shape is appended last, with the caller's shapes in between.
        int id = eb.add(name);
        assertTrue(eb.setJson(id, ("{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"name\":\"" + name
                + "\"},\"childShapes\":[" + shape("start", startForm == null ? "StartMessageEvent" : "StartNoneEvent",
                "\"formkeydefinition\":\"" + Objects.toString(startForm, "") + "\"", "f0")
                + "," + String.join(",", shapes) + "," + shape("end", "EndNoneEvent", "") + "]}").getBytes(StandardCharsets.UTF_8)));
        // The item is reloaded after setJson, then given the amount variable (start value "5") and
        // two forms, and saved with set before publishing.
        Bpmn b = eb.item(id);
        b.vars = List.of(Bpmn.Var.of("amount"));
        b.vars.get(0).startValue = "5";
        Bpmn.Form form = Bpmn.Form.of("checkForm");
        // The answer field is a two-choice dictionary; the test later expects readOnly() to be
        // true and parseNotes() to give "Choose". The order field is a link with a single card
        // view.
        Bpmn.Field answer = new Bpmn.Field(), order = new Bpmn.Field();
        answer.type = Bpmn.Fields.DICT; answer.var = "answer"; answer.dict = List.of("yes", "no"); answer.setNotes("Choose", true);
        order.type = Bpmn.Fields.LINK; order.cardField = new Bpmn.CardField(); order.cardField.views = List.of(Bpmn.CardLinkView.of(3, 4));
        form.fields = List.of(answer, order);
        // These names must match the formkeydefinition values used by approval() and by the start
        // shape.
        b.forms = List.of(form, Bpmn.Form.of("startForm"));
        assertTrue(eb.set(b));
        eb.publish(id, true);
        return id;
    }

    /** start -> Check (administrator's task, timer Late) -> [answer = yes] Calc (script 5000) -> end; by default -> end. */
    static int approval(String name, String startForm, String timer) {
        // Check has three ways out: f1 to Calc when answer is yes, default f2 to end, and the
        // boundary timer Late via f3. Tests pass "2D" so the timer cannot fire during the test,
        // and "1s" when it should.
        return model(name, startForm, flow("f0", "check", ""),
                shape("check", "UserTask", "\"name\":\"Check\",\"formkeydefinition\":\"checkForm\","
                        + "\"usertaskassignment\":{\"assignment\":{\"assignee\":\"administrator\"}}", "f1", "f2", "late"),
                shape("late", "BoundaryTimerEvent", "\"name\":\"Late\",\"timercycledefinition\":\"" + timer + "\"", "f3"),
                flow("f1", "calc", "$answer$ [=] yes"), flow("f2", "end", "default"), flow("f3", "end", ""),
                shape("calc", "ScriptTask", "\"name\":\"Calc\",\"scripttext\":\"5000\"", "f4"), flow("f4", "end", ""));
    }

    /**
     * Polls up to 100 times with a 100 ms sleep after each miss, so about 10 seconds in all. A
     * result counts only if it is non-null and not Boolean.FALSE, so this works both for lookups
     * that return an object and for boolean conditions.
     */
    static <T> T waitFor(Supplier<T> get) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            T val = get.get();
            if (val != null && !Boolean.FALSE.equals(val))
                return val;
        }
        // fail throws, so nothing is returned; the generic return only satisfies the compiler.
        return fail("timed out");
    }

    /** The model's task in the user's list, once the runner has parked the process (a stop before that is only a request). */
    static Bpmn.Task task(Client cl, int model) throws InterruptedException {
        // Two waits: first for a task of this model in the user's list, then for isResumed to
        // report false on its process.
        Bpmn.Task t = waitFor(() -> StreamDM.streamDM(cl.bpmn().tasks()).filterFirst(x -> x.model == model));
        waitFor(() -> !admin.bpmnF(ib -> ib.isResumed(t.bpmnGuid)));
        return t;
    }

    /** Waits until the process has ended and is archived in Solr; its log entries with their variables. */
    static String finished(String guid) throws InterruptedException {
        // The end is detected by comparing response(guid) with a fixed four-element list; it times
        // out through waitFor otherwise.
        waitFor(() -> List.of("", "", "", "").equals(eb.response(guid)));
        // Each log event becomes one line: its details, then " name=notes" for every variable. An
        // example line is "#18Calc^^sum 5==calc total=10.0 SYS_RETURN=sum 5". Lines are joined
        // with newlines, so tests can use contains and endsWith.
        return StreamDM.streamDM(eb.process(guid).processLog).map(b -> DMUtils.toClass(ProtoBpmnLogEvent.class, b))
                .map(e -> e.details + Arrays.stream(e.vars).map(v -> " " + v.name + "=" + v.notes).collect(Collectors.joining()))
                .join("\n");
    }

    /**
     * processes fills query.data in place, which is why the query is read back after the call.
     */
    static List<String> guids(ProcessQuery query) {
        eb.processes(query);
        return StreamDM.streamDM(query.data).map(p -> p.guid).toList();
    }

    @Test
    void modelStartsTaskIsDoneScriptRuns() throws Exception {
        int id = approval("Approval", "", "2D");
        assertTrue(StreamDM.streamDM(eb.all(true)).anyMatch(b -> b.id == id && b.name.equals("Approval")));
        // TaskDlg.show: no start form, so the process starts at once
        assertEquals("", BpmnModel.recover(eb.json(id)).startEvent().formKey);
        // Succeeds because the start form key is empty; startFormAndRunRights shows the refusal
        // when it is not.
        assertTrue(eb.startSilent(id, 0));
        Bpmn.Task t = task(admin, id);
        assertEquals(List.of("Check", "checkForm", "Approval"), List.of(t.name, t.form, t.bpmnName));
        assertTrue(guids(ProcessQuery.active().withInterval(-1, 0)).contains(t.bpmnGuid));

        // BpmnRoute.showTaskPanel and finishTasks
        Bpmn.Task bt = eb.task(t.id, t.bpmnGuid);
        // TaskLayout's fields as saved with the model
        List<Bpmn.Field> fields = StreamDM.streamDM(eb.item(bt.model).forms).filterFirst(f -> f.name.equals(bt.form)).fields;
        assertEquals(List.of("yes", "no"), fields.get(0).dict);
        assertTrue(fields.get(0).readOnly() && fields.get(0).parseNotes().equals("Choose") && fields.get(1).dict == null);
        assertEquals(4, fields.get(1).cardField.views.get(0).view);
        // The run is read, given a log entry by toLog, and written back with setRun before the
        // task is finished, so the entry belongs to the stored run.
        RunProcess rp = eb.process(bt.bpmnGuid);
        assertEquals("5", rp.vars.get("amount"));
        rp.toLog("UserTask", 3, bt.user, -1, bt.guid, 50);
        eb.setRun(bt.bpmnGuid, rp.toByteArray());
        // After finishing, the task leaves tasks() but eb.task still returns it with the stored
        // vars.
        assertTrue(eb.finishTask(bt.bpmnGuid, bt.id, Map.of("oAnswer", "yes")));
        assertEquals(Map.of("oAnswer", "yes"), eb.task(bt.id, bt.bpmnGuid).vars);
        assertNull(StreamDM.streamDM(eb.tasks()).filterFirst(x -> x.id == bt.id));
        // Resuming with answer=yes satisfies f1's condition, so Calc runs: amount 5 doubles to
        // total 10.0 and the script returns "sum 5".
        BPMNRunner.resume(admin.copy(), bt.bpmnGuid, bt.id, new HashMap<>(Map.of("answer", "yes")));

        String log = finished(bt.bpmnGuid);
        assertTrue(log.contains("#50==check") && log.contains("answer=yes"), log);
        assertTrue(log.contains("#18Calc^^sum 5==calc total=10.0"), log);
        assertTrue(log.endsWith("#26$answer$ [=] yes==check\n#18Calc^^sum 5==calc total=10.0 SYS_RETURN=sum 5\n#31==end"), log);
        // The task is already finished, so a second finish is refused.
        assertFalse(eb.finishTask(bt.bpmnGuid, bt.id, null));
        assertFalse(guids(ProcessQuery.active().withInterval(-1, 0)).contains(bt.bpmnGuid));
        assertTrue(guids(ProcessQuery.archive().withInterval(0, 10)).contains(bt.bpmnGuid));
    }

    @Test
    void startFormAndRunRights() throws Exception {
        int id = approval("Request", "startForm", "2D");
        // a start form needs TaskDlg's dialog: the silent start refuses
        assertFalse(eb.startSilent(id, 0));
        Client guest = JobEnv.login(2, "guest", false);
        assertTrue(guest.bpmn().all(true).isEmpty());
        // Before any group is allowed, the guest sees no models and cannot start one.
        assertFalse(guest.bpmn().start(RunProcess.start(2, id, new HashMap<>())));

        // RightsModelDlg: group 2 (guest's) may run it, none may change it (group 1 gets no rights from add)
        eb.setAllowGroup(0, id, 2, true);
        assertEquals(List.of("2"), eb.allowGroups(0, id));
        assertTrue(eb.allowGroups(1, id).isEmpty());
        assertEquals(List.of(id), StreamDM.streamDM(guest.bpmn().all(true)).map(b -> b.id).toList());
        assertTrue(guest.bpmn().all(false).isEmpty());

        // TaskDlg.startProcess: the form values and the start values of the other variables
        RunProcess p = RunProcess.start(2, id, new HashMap<>(Map.of("note", "urgent", "amount", "7")));
        p.infoMap = Map.of("Note", "urgent");
        assertTrue(guest.bpmn().start(p));
        Bpmn.Task t = task(admin, id);
        assertEquals(p.guid, t.bpmnGuid);
        assertEquals("Guest", t.startUser);
        assertEquals("7", eb.process(p.guid).vars.get("amount"));
        // The guest stops its own process; the final log line then carries the model name and
        // "guest".
        guest.bpmn().stop(p);
        assertTrue(finished(p.guid).contains("#47Request^^guest"));
    }

    @Test
    void monitorStopsProcessAndKeepsLog() throws Exception {
        int id = approval("Monitored", "", "2D");
        assertTrue(eb.startSilent(id, 0));
        Bpmn.Task t = task(admin, id);
        // MonitorBpmnDlg: all users' running processes, details, map highlight, stop
        assertTrue(guids(ProcessQuery.active().withAll()).contains(t.bpmnGuid));
        RunProcess rp = eb.process(t.bpmnGuid);
        // The only active element is the user task, identified by its shape resourceId "check".
        assertEquals(java.util.Set.of("check"), rp.activeTasksGuids());
        assertNull(JobEnv.login(2, "guest", false).bpmn().process(t.bpmnGuid).finishTimeLD);
        // Stopping ends the run: its task is gone and it leaves the active list, while its log
        // stays readable.
        eb.stop(rp);
        assertTrue(finished(t.bpmnGuid).contains("#47Monitored^^administrator"));
        assertNull(eb.task(t.id, t.bpmnGuid));
        assertFalse(guids(ProcessQuery.active().withAll()).contains(t.bpmnGuid));
        // the log export pages and erasing the log
        assertTrue(StreamDM.streamDM(eb.log(0, null)).anyMatch(p -> p.guid.equals(t.bpmnGuid)));
        // MonFilterDlg's filters (model, started from today) on the archived and the running processes
        ProcessQuery arch = ProcessQuery.archive().withAll().withInterval(0, 10).withSort(2, false);
        // Each test publishes a new model, so filtering by this model id and a start from today's
        // date matches exactly this one archived run; resCount confirms the single hit.
        arch.setFilter(List.of(LogFilter.of(0, "" + id), LogFilter.of(2, "" + DMUtils.time(LocalDate.now()), "")));
        assertEquals(List.of(t.bpmnGuid), guids(arch));
        assertEquals(1, arch.resCount);
        ProcessQuery act = ProcessQuery.active().withAll();
        act.setFilter(List.of(LogFilter.of(0, "" + id)));
        assertTrue(guids(act).isEmpty());
        assertTrue(eb.eraseLog());
        // Polled so the assertion waits until the log reads empty; it fails after the usual
        // waitFor limit.
        waitFor(() -> eb.log(0, null).isEmpty());
    }

    @Test
    void calledSubprocessReturnsVariables() throws Exception {
        // A null startForm gives Child a StartMessageEvent, and Child is published before Parent
        // refers to it by name.
        model("Child", null, flow("f0", "calc", ""), shape("calc", "ScriptTask", "\"scripttext\":\"5000\"", "f1"), flow("f1", "end", ""));
        // amount is passed into Child and its total comes back as result: 4 doubled by script 5000
        // gives result = 8.0.
        int id = model("Parent", "", flow("f0", "call", ""), flow("f1", "end", ""), shape("call", "CallActivity", "\"name\":\"Call\","
                + "\"callactivitycalledelement\":\"Child\",\"callactivityinparameters\":{\"inParameters\":[{\"source\":\"amount\",\"target\":\"amount\"}]},"
                + "\"callactivityoutparameters\":{\"outParameters\":[{\"source\":\"total\",\"target\":\"result\"}]}", "f1"));
        String log = finished(eb.startAPI(id, 0, Map.of("amount", "4")));
        assertTrue(log.contains("#48Child^^amount = 4==call") && log.contains("#43result = 8.0==call"), log);
    }

    @Test
    void timerClosesTask() throws Exception {
        // The short timer is passed here; the sleep waits past it, and checkBpmnTimers is called
        // directly instead of waiting for a scheduled run.
        int id = approval("Timed", "", "1s");
        assertTrue(eb.startSilent(id, 0));
        Bpmn.Task t = task(admin, id);
        Thread.sleep(1200);
        // TasksManager.runBpmnTasks on a node with PROCESS_BPMN=1
        Starter.of(JobEnv.DB).dbData().getSystemClient().checkBpmnTimers();
        String log = finished(t.bpmnGuid);
        assertTrue(log.contains("#20Late") && log.contains("#24Late==check") && log.contains("#22Check==check"), log);
        // No "#18" entry means Calc never ran: the timer path went straight to end.
        assertFalse(log.contains("#18"), log);
    }

    @Test
    void apiStartRestAndMailSteps() throws Exception {
        // Port 0 picks a free port. /echo replies 201 with "got " plus the query, so the service
        // field n=$amount$ with amount 9 yields "got n=9".
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/echo", ex -> {
            byte[] body = ("got " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(201, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        StringBuilder mail = new StringBuilder();
        // A minimal SMTP peer on a free port. It greets with 220 and answers 250 to each command,
        // 354 after DATA and 221 to QUIT. It records body lines until "." and stops when the
        // client closes the connection.
        ServerSocket smtp = new ServerSocket(0);
        Thread smtpThread = new Thread(() -> {
            try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                out.print("220 test\r\n"); out.flush();
                boolean data = false;
                for (String line; (line = in.readLine()) != null; out.flush()) {
                    if (data && !line.equals(".")) mail.append(line).append('\n');
                    else if (data || !line.toUpperCase().startsWith("DATA")) out.print(line.toUpperCase().startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                    else out.print("354 go\r\n");
                    // Enters data mode on a DATA line and leaves it on a line that is just ".".
                    data = data ? !line.equals(".") : line.toUpperCase().startsWith("DATA");
                }
            } catch (Exception ignored) {
            }
        });
        smtpThread.start();
        // Points the mail settings at the local SMTP port so the MailTask sends to it.
        assertTrue(admin.admin().setMailParams(DataTable.MAILCONFIG().toXml("localhost", "" + smtp.getLocalPort(), "dm@test", "DM", "", "")));
        // The servers are stopped in finally so a failed assertion does not leave the ports open.
        try {
            int id = model("Order", "", flow("f0", "rest", ""),
                    shape("rest", "ServiceTask", "\"name\":\"Rest\",\"servicetaskclass\":\"http://localhost:" + http.getAddress().getPort()
                            + "/echo\",\"servicetaskexpression\":\"{code}\",\"servicetaskresultvariable\":\"{body}\","
                            + "\"servicetaskfields\":{\"fields\":[{\"name\":\"n\",\"stringValue\":\"$amount$\"}]}", "f1"),
                    flow("f1", "mail", "$code$ [=] 201"),
                    shape("mail", "MailTask", "\"name\":\"Mail\",\"mailtaskto\":\"boss@test\",\"mailtasksubject\":\"Order $amount$\","
                            + "\"mailtasktext\":\"$body$\"", "f2"),
                    flow("f2", "end", ""));
            // BpmnStarter after its login (which the licence check answers here, see APIControllerTest): start, poll the reply;
            // variables the model does not declare are dropped
            String guid = eb.startAPI(id, 0, Map.of("amount", "9", "other", "x"));
            String log = finished(guid);
            assertTrue(log.contains("#17") && log.contains("code=201") && log.contains("body=got n=9"), log);
            assertTrue(log.contains("#45[boss@test]") && !log.contains("other="), log);
            // Waits up to 5 seconds for the SMTP thread to finish before the collected mail is
            // read.
            smtpThread.join(5000);
            assertTrue(mail.toString().contains("Subject: Order 9") && mail.toString().contains("got n=9"), mail.toString());
        } finally {
            http.stop(0);
            smtp.close();
        }
    }

    /** RunProcess's flow condition on a value holding "or": the word is not taken for the connective. */
    @Test
    void conditionOnWordHoldingOr() {
        // The expression must evaluate true even though both operands contain the letters "or".
        assertTrue(CalcAttr.calcIfExpresssion("ordered [=] ordered", new AtomicInteger(-1), new AtomicInteger(-1), null));
    }
}
