/*
 * Holds the live state of one running BPMN process instance: its variables, open user tasks,
 * parallel threads, counters of arrivals on incoming flows, and a growing log of serialized
 * events. The whole object is serialized for storage and Solr indexing. Model elements call back
 * into it while they walk the flow graph, and it hands all outside work to an IScriptRunner:
 * creating tasks, timers, mail, REST calls, scripts, user lookup and saving. The runner is
 * transient, so after restore one of the resume methods must set it before anything else uses it.
 * Variable lookups go through threadVars: thread -1 means the process-wide vars map, and any other
 * number means a per-thread copy made when a parallel user task starts, which endThread merges
 * back.
 */
package datamaster.bpmnprocessor.runmodel;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.bpmnprocessor.model.bpmn.BoundaryEvent;
import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.ServiceTask;
import datamaster.bpmnprocessor.model.bpmn.SubProcess;
import datamaster.bpmnprocessor.model.bpmn.TimerEventDefinition;
import datamaster.bpmnprocessor.model.bpmn.UserTask;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoBpmnLogEvent;
import datamaster.utils.structs.ProtoBpmnVar;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.common.SolrInputDocument;

/**
 * Serializable with a fixed serialVersionUID so that bytes written by toByteArray can be read back
 * by restore. If a stored form can no longer be read as this class, restore returns null rather
 * than throwing.
 */
public class RunProcess implements Serializable{
    private static final long serialVersionUID = 1000L;

    /**
     * A fresh random id is made at start. It is also written into vars as SYS_PROCESS_ID, serves
     * as the Solr document id, and is the key passed on every runner call.
     */
    public final String guid;
    public LocalDateTime startTimeLD;
    /**
     * Read only by restore, which fills startTimeLD from it when the deserialized object has
     * startTimeLD null but startTime set. finishTime is used the same way for finishTimeLD.
     */
    public Date startTime;
    /**
     * A value of -1 is treated as absent when indexing, so no user field is written then.
     */
    public final long startUser;
    public String startUserName;
    public final int modelId;
    /**
     * Process-wide variables, used for thread -1. This is the caller's own map, not a copy, and it
     * is null in instances built by clip.
     */
    public final Map<String, Object> vars;

    @SuppressWarnings("unchecked")
    private RunProcess(long startUser, int modelId, Map<String, Object> vars){
        this.startUser = startUser;
        this.modelId = modelId;
        this.vars = vars;
        guid = DMUtils.randomUUID();
        startTimeLD = LocalDateTime.now();
        isDebug = false;
        if (vars != null){
            vars.put("SYS_AUTHOR", startUser);
            vars.put("SYS_PROCESS_ID", guid);
        }
    }

    /**
     * Only clip uses this constructor. It leaves vars null and all task and thread maps unset, so
     * the result carries identity and timing only.
     */
    private RunProcess(long startUser, int modelId, String guid, LocalDateTime startTimeLD){
        this.startUser = startUser;
        this.modelId = modelId;
        this.guid = guid;
        this.startTimeLD = startTimeLD;
        isDebug = false;
        vars = null;
    }
    
    /**
     * The number that the next parallel thread gets. It starts at 0 and only grows, so thread
     * numbers are never reused in one instance, and -1 stays free to mean the process level.
     */
    private int maxThread = 0;

    /**
     * Keyed by the runner's task id: mpTasks gives the BPMN element id of the open user task and
     * mpTaskUsers gives its assigned user. Both are created lazily in initTask, and entries are
     * removed from both together when a task completes or a cancelling timer fires.
     */
    private Map<Integer, String> mpTasks = null;
    private Map<Integer, Long> mpTaskUsers = null;

    public String processName = "";

    public LocalDateTime finishTimeLD;
    public Date finishTime;

    /**
     * Null after restore until a resume method assigns it. finish, errorTerminate, isStopped, and
     * varVal with a login or fullname field call it directly, so those calls need a prior resume.
     */
    private transient IScriptRunner scriptRunner;

    /**
     * mpTaskThreads maps a task id to the thread it runs on, mpThreadsUser maps a thread to the
     * user who owns it, and mpThreadVars maps a thread to that thread's own variable map.
     */
    private Map<Integer, Integer> mpTaskThreads;
    private Map<Integer, Long> mpThreadsUser;
    private Map<Integer, Map<String, Object>> mpThreadVars;

    /**
     * Per element id, the number of arrivals counted by addInputs since the last clearInputs.
     */
    private Map<String, Integer> incomeFlows;
    
    /**
     * Each entry is a ProtoBpmnLogEvent serialized to bytes by addLog and read back with
     * DMUtils.toClass.
     */
    public List<byte[]> processLog;

    public Map<String, String> infoMap;
    /**
     * Both constructors assign false and the field is final, so with the constructors shown the
     * mail step in initTask always runs.
     */
    public final boolean isDebug;
    
    public String responseCode = "";
    public String responseBody = "";
    public String responseContentType = "";
    public String responseHeader = "";
    /**
     * When non-empty, finish hands a copy of vars to the runner as output before clearing them.
     */
    public String parentGuid = "";
    public String parentSubProcessId = "";
    /**
     * The id of the subprocess element this instance is waiting on. resumeSubProcess clears it,
     * and startSubProcess clears it when the child cannot be started.
     */
    public String activeSubProcess = "";
    public int serverId = -1;
    public boolean finished = false;

    @SuppressWarnings("unchecked")
    public void addToSolr(ConnectItem con){
        SolrInputDocument doc = new SolrInputDocument("id", guid);
        if (startTimeLD != null)
            doc.addField("start", DMUtils.time(startTimeLD));
        if (finishTimeLD != null)
            doc.addField("finish", DMUtils.time(finishTimeLD));
        if (startUser != -1)
            doc.addField("user", DMUtils.assertNull(startUser));
        if (modelId != -1)
            doc.addField("model", DMUtils.assertNull(modelId));
        
        doc.addField("process", toByteArray());
        con.solrBpmn().saveDoc(doc);
    }

    /**
     * Without archive, null means no response code has been set yet. With archive, the four
     * strings are always returned in the order code, body, content type, header, even when they
     * are empty.
     */
    public List<String> response(boolean archive){
        if (!archive && responseCode.isEmpty())
            return null;

        return List.of(responseCode, responseBody, responseContentType, responseHeader);
    }
    
    /**
     * Splits on dots and keeps only the first two parts. "order.items.name" gives {"order",
     * "items"}. "a." and "a" both give {"a", ""} because String.split drops trailing empty
     * strings.
     */
    private static String[] parseVar(String varName){
        String[] ssplit = varName.split("[.]");
        return new String[]{ssplit[0], ssplit.length > 1 ? ssplit[1].trim() : ""};
    }

    /**
     * Looks up the name before the dot in tempVars. Only when the trimmed text of that value is
     * wrapped in braces does it ask JsonWorker for the field after the dot. A missing map, missing
     * or empty value, or non-object text gives null.
     */
    public static Object jsonVar(String varName, Map<Object, Object> tempVars){
        String[] varSplit = parseVar(varName);

        Object res = tempVars == null ? null : tempVars.getOrDefault(varSplit[0], null);
        if (res == null || res.toString().isEmpty())
            return null;

        String json = res.toString().trim();
        if (DMUtils.wrapped(json, "{", "}"))
            return JsonWorker.jsonSubVar(json, varSplit[1]);
        else
            return null;
    }

    /**
     * The three SYS_ names are matched case-insensitively before any map lookup, so a stored entry
     * under those names is never returned here. Otherwise the value comes from the given thread's
     * map. The raw value is returned when it is empty by DMUtils.emptyObject or when the name has
     * no field part after a dot.
     */
    public Object varVal(String name, int thread){
        if ("SYS_AUTHOR".equalsIgnoreCase(name))
            return startUser;
        if ("SYS_PROCESS_ID".equalsIgnoreCase(name))
            return guid;
        if ("SYS_NEWLINE".equalsIgnoreCase(name))
            return "\n- ";

        String[] varSplit = parseVar(name);

        Map<String, Object> tempVars = threadVars(thread);
        Object res = tempVars == null ? null : tempVars.getOrDefault(varSplit[0], null);
        if (DMUtils.emptyObject(res) || varSplit[1].isEmpty())
            return res;

        // The fields login and fullname treat the value as a user id. With manager = 42,
        // "manager.login" calls userLogin(42). A list [7, 9] uses 7, an empty list uses -1, and
        // other values are parsed from their text. Any other field name is read as a JSON
        // sub-field.
        if (!"login".equalsIgnoreCase(varSplit[1]) && !"fullname".equalsIgnoreCase(varSplit[1])){
            return JsonWorker.jsonSubVar(res.toString(), varSplit[1]);
        } else{
            int iVal;
            if (res instanceof Integer)
                iVal = (int) res;
            else if (res instanceof List)
                iVal = ((List<Integer>) res).isEmpty() ? -1 : ((List<Integer>) res).get(0);
            else
                iVal = DMUtils.parseInt(res.toString());
            return "login".equalsIgnoreCase(varSplit[1]) ? scriptRunner.userLogin(iVal) : scriptRunner.userName(iVal);
        }
    }

    /**
     * Returns a copy of the open task ids, so callers cannot change mpTasks through it. The result
     * is null if no task was ever registered and empty once all have closed.
     */
    public List<Integer> activeTasks(){
        return mpTasks == null ? null : new ArrayList<>(mpTasks.keySet());
    }
    
    /**
     * Returns BPMN element ids, not runner task ids. When no user task is open, a waiting
     * subprocess id stands in as the only active element, and null means neither exists.
     */
    public Set<String> activeTasksGuids(){
        if (DMUtils.isEmpty(mpTasks)){
            if (DMUtils.isNotEmpty(activeSubProcess)){
                Set<String> hs = new HashSet<>();
                hs.add(activeSubProcess);
                return hs;
            } else
                return null;
        } else
            return new HashSet<>(mpTasks.values());
    }
    
/**
 * Marks the instance finished and logs the exception entry, but unlike errorTerminate it does not
 * ask the runner to kill the instance.
 */
public void userTerminate(int num, String... params){
        finished = true;
        finishTimeLD = LocalDateTime.now();

        addExceptionLog(num, params);
    }

    /**
     * The exception log is written, and so saved through the runner, before kill is called.
     * scriptRunner must already be set.
     */
    public void errorTerminate(int num, String... params){
        finished = true;
        finishTimeLD = LocalDateTime.now();

        addExceptionLog(num, params);
        
        scriptRunner.kill(this);
    }

    /**
     * Each call creates a new instance with a new guid and the current time as start.
     */
    public static RunProcess start(long user, int model, Map<String, Object> vars){
        return new RunProcess(user, model, vars);
    }

    /**
     * The copy shares guid, start and finish times, and names, but has no variables, tasks,
     * threads or log.
     */
    public RunProcess clip(){
        RunProcess rp = new RunProcess(startUser, modelId, guid, startTimeLD);
        rp.processName = processName;
        rp.startUserName = startUserName;
        rp.finishTimeLD = finishTimeLD;
        return rp;
    }

    /**
     * Java serialization of the whole object, including processLog and all task and thread maps.
     * The transient scriptRunner is left out.
     */
    public byte[] toByteArray(){
        return DMUtils.toBytes(this);
    }

    /**
     * Any failure while reading, including bytes of another class, yields null instead of an
     * exception. The LocalDateTime fields are filled from the Date fields when only those were
     * present, and both names are passed through DMUtils.assertNull.
     */
    public static RunProcess restore(byte[] buf){
        if (buf == null)
            return null;
 
        RunProcess res;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(buf)) {
            ObjectInputStream oin = new ObjectInputStream(bis);
            res = (RunProcess) oin.readObject();
            if (res.finishTimeLD == null && res.finishTime != null)
                res.finishTimeLD = DMUtils.localDate(res.finishTime.getTime());
            if (res.startTimeLD == null && res.startTime != null)
                res.startTimeLD = DMUtils.localDate(res.startTime.getTime());
            res.startUserName = DMUtils.assertNull(res.startUserName);
            res.processName = DMUtils.assertNull(res.processName);
        } catch(Exception ex){
            res = null;
        }
        return res;
    }
    
    /**
     * Used for a fresh run. It sets the runner, rebuilds the model from its JSON, and fills
     * startUserName and processName, preferring the stored ProtoBpmn name over the main process
     * name. It then walks from the start event at process level. Any exception ends the instance
     * with errorTerminate(36) and returns false.
     */
    public boolean resume(IScriptRunner scripter){
        scriptRunner = scripter;
        BpmnModel bpmnModel = BpmnModel.recover(scripter.json(modelId));
        if (bpmnModel == null)
            return false;
        
        startUserName = scripter.userName(startUser);
        ProtoBpmn bi = scripter.bpmn(modelId);
        processName = bi == null ? bpmnModel.mainProcess().name : bi.name;              
        
        try{
            bpmnModel.startEvent().resume(this, bpmnModel, -1);
            return true;
        } catch(Exception ex){
            errorTerminate(36);
            scripter.log("RunProcess.resume", ex, guid);
            return false;
        }
    }
    
    /**
     * The runner is set before the checks, so callers can still use it after a null return. Null
     * means the task id is not open in this instance or the model cannot be rebuilt.
     */
    private BpmnModel resumeInit(IScriptRunner scripter, int task){
        scriptRunner = scripter;
        if (mpTasks == null || !mpTasks.containsKey(task))
            return null;
        
        return BpmnModel.recover(scripter.json(modelId));
    }
    
    /**
     * Called when a child process returns, with its output variables. activeSubProcess is cleared
     * before the subprocess element continues at process level. A missing element or a false
     * result from resumeProcess ends this instance with errorTerminate(36).
     */
    public boolean resumeSubProcess(IScriptRunner scripter, String subProcessId, Map<String, Object> outVars){
        scriptRunner = scripter;
        BpmnModel bpmnModel = BpmnModel.recover(scripter.json(modelId));
        if (bpmnModel == null)
            return false;

        activeSubProcess = "";
        
        SubProcess subProcess = (SubProcess) bpmnModel.flowElement(subProcessId); 
        if (subProcess == null || !subProcess.resumeProcess(this, bpmnModel, -1, outVars)){
              errorTerminate(36);
              return false;
        }
        return true;
    }
    
    /**
     * Steps in order: delete the task's timers, drop the task from mpTasks, mpTaskUsers and
     * mpTaskThreads, merge the submitted values into the task's thread map (or into vars for -1),
     * log, then continue the flow. Because the task is removed first, hasActiveTasks and
     * activeTasks no longer count it while the flow runs on.
     */
    public boolean resume(IScriptRunner scripter, int taskId, Map<String, Object> taskVar){
        BpmnModel bpmnModel = resumeInit(scripter, taskId);
        if (bpmnModel == null)
            return false;
        
        try{
            scripter.delTimers(guid, taskId);
            
            UserTask task = (UserTask) bpmnModel.flowElement(mpTasks.get(taskId));
            mpTasks.remove(taskId);
            long uTask = mpTaskUsers.get(taskId);
            mpTaskUsers.remove(taskId);
            
            int taskThread = mpTaskThreads == null 
                    ? -1 
                    : mpTaskThreads.getOrDefault(taskId, -1);
            if (mpTaskThreads != null)
                mpTaskThreads.remove(taskId);
            
            mergeVars(taskVar, taskThread);
            
            // A task "T1" whose first outgoing flow is "F3" gives "T1==F3", the same "==" joiner
            // that addLog uses for ids. A task with no outgoing flows gives just "T1".
            String logGuid = task.id + (DMUtils.isEmpty(task.outgoingFlows) ? "" : "==" + task.outgoingFlows.get(0).id);
            task.toLog(this, 2, taskThread, uTask, logGuid, 21, task.name);
            
            if (task.resumeTask(this, bpmnModel, taskThread))
                return true;
            
            errorTerminate(37, DMUtils.assertNull(taskId));
            return false;
        } catch(Exception ex){
            errorTerminate(36);            
            scripter.log("RunProcess.resume", ex, guid);
            return false;
        }        
    }
    
    /**
     * Returns true when the task element is gone from the model, and also when no boundary event
     * on the task has the timer's id, after logging that case. Otherwise the timer event is logged
     * and its outgoing flow continues on the task's thread.
     */
    public boolean resumeTimer(IScriptRunner scripter, String timerGuid, int taskId){
        BpmnModel bpmnModel = resumeInit(scripter, taskId);
        if (bpmnModel == null)
            return false;
        
        try{
            UserTask task = (UserTask) bpmnModel.flowElement(mpTasks.get(taskId));
            if (task == null) 
                return true;

            BoundaryEvent beTimer = StreamDM
                    .streamDM(task.boundaryEvents)
                    .filterFirst(be -> timerGuid.equals(be.id));
            
            int thread = mpTaskThreads == null 
                    ? -1 
                    : mpTaskThreads.getOrDefault(taskId, -1);
            
            if (beTimer == null){
                BoundaryEvent.sLog(this, 1, thread, mpTaskUsers.get(taskId), mpTasks.get(taskId), 16);
                return true;
            } 
            beTimer.toLog(this, 2, thread, mpTaskUsers.get(taskId), mpTasks.get(taskId), 24, beTimer.name);
            
             
            // A cancelling timer closes the task: it is removed from the maps, its other timers
            // are deleted, and the runner kills it. A non-cancelling timer leaves the task open
            // alongside the timer's path.
            if (beTimer.cancelActivity){
                //killing task  
                task.toLog(this, 2, thread, mpTaskUsers.get(taskId), mpTasks.get(taskId), 22, task.name);

                mpTasks.remove(taskId);
                if (thread != -1)
                    mpTaskThreads.remove(taskId);
                scripter.delTimers(guid, taskId);
                
                // killTask must run before the mpTaskUsers entry is removed, because it reads the
                // assigned user from that map.
                scripter.killTask(guid, mpTaskUsers.get(taskId), taskId);
                mpTaskUsers.remove(taskId);
            }
            
            beTimer.resume(this, bpmnModel, thread);
            
            return true;
        } catch(Exception ex){
            errorTerminate(36);
            scripter.log("RunProcess.resumeTimer", ex, guid);
            return false;
        }     
    }
    
    /**
     * Returns -1 both for tasks on the process level and for ids that are not recorded.
     */
    public int taskThread(int task){
        return mpTaskThreads == null 
                    ? -1 
                    : mpTaskThreads.getOrDefault(task, -1);
    }

    /**
     * The task is parallel unless loopParams marks it sequential. The due date comes only from a
     * wrapped variable holding a date. A wrapped priority such as "$prio$" uses the variable when
     * it is an Integer and 1 otherwise; a literal priority is parsed with DMUtils.parseInt. users
     * must not be empty.
     */
    public void createUserTask (List<Long> users, UserTask task, int thread, List<BoundaryEvent> events){
        boolean parallel = task.loopParams == null || !task.loopParams.sequential;
        Date dVal = processDateVar(task.dueDate, thread);

        int ipriority = 1;
        if (task.priority != null && task.priority.length() > 2 && isVarName(task.priority)){
            Object varValue = varVal(task.priority.substring(1, task.priority.length() - 1), thread);
            if (varValue instanceof Integer)
                ipriority = (int) varValue;
            else
                ipriority = 1;
        } else
            ipriority = DMUtils.parseInt(task.priority);

        final int priority = ipriority;
        // New threads are made only from the process level. Three users on thread -1 give three
        // tasks on threads maxThread, maxThread+1 and maxThread+2, each with its own copy of vars.
        // Inside a thread, or with one user, a single task is created.
        if (parallel && users.size() > 1 && thread == -1){
             users.forEach(taskUser -> {
                 int id = scriptRunner.initTask(taskUser, modelId, task.id, task.name, task.formKey, dVal, startUser, guid, processName, priority);
                 initTask(id, task, taskUser, thread, true, priority, events);
             });
        } else{
            // Inside a thread, the task goes back to the user who owns that thread when that user
            // is among the candidates; otherwise it goes to the first candidate.
            long userCreate = users.get(0);
            if (thread != -1)
                if (mpThreadsUser.containsKey(thread) && users.contains(mpThreadsUser.get(thread)))
                    userCreate = mpThreadsUser.get(thread);    
            int id = scriptRunner.initTask(userCreate, modelId, task.id, task.name, task.formKey, dVal, startUser, guid, processName, priority);
            initTask(id, task, userCreate, thread, false, priority, events);
        }
    }
    
    /**
     * A taskId of -1 means the runner could not create the task, so only a log entry is written
     * and nothing is registered. Otherwise the task is recorded, logged, mailed to its user, and
     * given its timer boundary events.
     */
    private void initTask(int taskId, UserTask task, long user, int thread, boolean parallel, int priority, List<BoundaryEvent> events){
        if (taskId == -1){
            //add to log
            task.toLog(this, 1, thread, user, task.id, 6, task.name);
        } else{
            if (mpTasks == null)
                mpTasks = new HashMap<>();
            mpTasks.put(taskId, task.id);
            if (mpTaskUsers == null)
                mpTaskUsers = new HashMap<>();
            mpTaskUsers.put(taskId, user);

            
            // A parallel task gets a new thread number, an owner, and a map holding the current
            // process variables. The map entries are copied, but the value objects themselves are
            // shared.
            if (parallel){
                if (mpTaskThreads == null)
                    mpTaskThreads = new HashMap<>();
                mpTaskThreads.put(taskId, maxThread);

                if (mpThreadsUser == null)
                    mpThreadsUser = new HashMap<>();
                mpThreadsUser.put(maxThread, user);

                if (mpThreadVars == null)
                    mpThreadVars = new HashMap<>();
                mpThreadVars.put(maxThread, new HashMap<>());
                
                // The lambda reads maxThread on each call, and the increment comes only
                // afterwards, so every entry lands in the new thread's map.
                if (vars != null)
                    vars.forEach((key, obj) -> mpThreadVars.get(maxThread).put(key, obj));
                
                maxThread++;
            } else if (thread != -1)
                mpTaskThreads.put(taskId, thread);

            //add to log
            task.toLog(this, 0, thread, user, task.id, 4, task.name);
            
            // The subject is the process name and the task name joined by " / ".
            if (!isDebug)
                scriptRunner.mail(user, startUserName, processName + " / " + task.name, mailTaskBody(task.name, priority));
            
            //timers
            createTaskTimers(taskId, events, thread);
        }
    }
        
    /**
     * Builds the HTML mail body. The link comes from the runner's configuration and falls back to
     * a built-in default when null or empty. Task name, process name, initiator name, the current
     * time and the priority are inserted as plain text.
     */
    private String mailTaskBody(String taskName, int priority){
        String link = scriptRunner.configLink();
        if (link == null || link.isEmpty()) link = "http://localhost:8084/asprocess";
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"> \n" +
"    <head> \n" +
"        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /> \n" +
"        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\" /> <base href=\"" + link+"\" /> \n" +
"        <title>Message Title</title> \n" +
"    </head> \n" +
"    <body style=\"color: #333; font-family: Arial, sans-serif; font-size: 14px; line-height: 1.429\"> \n" +
"        <table id=\"background-table\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt; background-color: #f5f5f5; border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt\"> \n" +
"            <!-- header here --> \n" +
"            <tr> \n" +
"                <td id=\"header-pattern-container\" style=\"padding: 0px; border-collapse: collapse; padding: 10px 20px\"> \n" +
"                    <table id=\"header-pattern\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt\"> \n" +
"                        <tr> \n" +
"                            <td colspan = 2 id=\"header-text-container\" valign=\"middle\" style=\"padding: 0px; border-collapse: collapse; vertical-align: middle; font-family: Arial, sans-serif; font-size: 14px; line-height: 20px; mso-line-height-rule: exactly; mso-text-raise: 1px\"> <a class=\"user-hover\" href=\"" + link+"\" style=\"color:#3b73af;; color: #3b73af; text-decoration: none\">BPMN Processor.</a> <strong>NEW TASK</strong> \n" +
"                            </td> \n" +
"                        </tr> \n" +
"                    </table> \n" +
"                </td> \n" +
"            </tr> \n" +
"            <tr> \n" +
"                <td id=\"email-content-container\" style=\"padding: 0px; border-collapse: collapse; padding: 0 20px\"> \n" +
"                    <table id=\"email-content-table\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt; border-spacing: 0; border-collapse: separate\"> \n" +
"                        <tr> \n" +
"                            <!-- there needs to be content in the cell for it to render in some clients --> \n" +
"                            <td class=\"email-content-rounded-top mobile-expand\" style=\"padding: 0px; border-collapse: collapse; color: #fff; padding: 0 15px 0 16px; height: 15px; background-color: #fff; border-left: 1px solid #ccc; border-top: 1px solid #ccc; border-right: 1px solid #ccc; border-bottom: 0; border-top-right-radius: 5px; border-top-left-radius: 5px; height: 10px; line-height: 10px; padding: 0 15px 0 16px; mso-line-height-rule: exactly\">\n" +
"                                &nbsp;\n" +
"                            </td> \n" +
"                        </tr> \n" +
"                        <tr> \n" +
"                            <td class=\"email-content-main mobile-expand \" style=\"padding: 0px; border-collapse: collapse; border-left: 1px solid #ccc; border-right: 1px solid #ccc; border-top: 0; border-bottom: 0; padding: 0 15px 0 16px; background-color: #fff\"> \n" +
"                                <table class=\"page-title-pattern\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt\"> \n" +
"                                    <tr> \n" +
"                                        <td style=\"vertical-align: top;; padding: 0px; border-collapse: collapse; padding-right: 5px; font-size: 20px; line-height: 30px; mso-line-height-rule: exactly\" class=\"page-title-pattern-header-container\"> <span class=\"page-title-pattern-header\" style=\"font-family: Arial, sans-serif; padding: 0; font-size: 20px; line-height: 30px; mso-text-raise: 2px; mso-line-height-rule: exactly; vertical-align: middle\"> <a href=\"" + link+"\" style=\"color: #3b73af; text-decoration: none\">" + taskName+"</a> </span> \n" +
"                                        </td> \n" +
"                                    </tr> \n" +
"                                </table> \n" +
"                            </td> \n" +
"                        </tr> \n" +
"                        <tr> \n" +
"                            <td class=\"email-content-main mobile-expand  wrapper-special-margin\" style=\"padding: 0px; border-collapse: collapse; border-left: 1px solid #ccc; border-right: 1px solid #ccc; border-top: 0; border-bottom: 0; padding: 0 15px 0 16px; background-color: #fff; padding-top: 10px; padding-bottom: 5px\"> \n" +
"                                <table class=\"keyvalue-table\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt\"> \n" +
"                                    <tr> \n" +
"                                        <th style=\"color: #707070; font: normal 14px/20px Arial, sans-serif; text-align: left; vertical-align: top; padding: 2px 0\">\n" +
"                                            Process:\n" +
"                                        </th> \n" +
"                                        <td style=\"padding: 0px; border-collapse: collapse; font: normal 14px/20px Arial, sans-serif; padding: 2px 0 2px 5px; vertical-align: top\">  " + processName+ " \n" +
"                                        </td> \n" +
"                                    </tr> \n" +
"                                    <tr> \n" +
"                                        <th style=\"color: #707070; font: normal 14px/20px Arial, sans-serif; text-align: left; vertical-align: top; padding: 2px 0\">\n" +
"                                            Initiator:\n" +
"                                        </th> \n" +
"                                        <td style=\"padding: 0px; border-collapse: collapse; font: normal 14px/20px Arial, sans-serif; padding: 2px 0 2px 5px; vertical-align: top\"> <a class=\"user-hover\" href=\"" + link+"\" style=\"color:#3b73af;; color: #3b73af; text-decoration: none\">" + startUserName+"</a> \n" +
"                                        </td> \n" +
"                                    </tr> \n" +
"                                    <tr> \n" +
"                                        <th style=\"color: #707070; font: normal 14px/20px Arial, sans-serif; text-align: left; vertical-align: top; padding: 2px 0\">\n" +
"                                            Creation time:\n" +                                                
"                                        </th> \n" +
"                                        <td style=\"padding: 0px; border-collapse: collapse; font: normal 14px/20px Arial, sans-serif; padding: 2px 0 2px 5px; vertical-align: top\">\n" +
"                                             " + DMUtils.strDateFullMin(LocalDateTime.now()) +" \n" +
"                                        </td> \n" +
"                                    </tr> \n" +
"                                    <tr> \n" +
"                                        <th style=\"color: #707070; font: normal 14px/20px Arial, sans-serif; text-align: left; vertical-align: top; padding: 2px 0\">\n" +
"                                            Priority:\n" +
"                                        </th> \n" +
"                                        <td style=\"padding: 0px; border-collapse: collapse; font: normal 14px/20px Arial, sans-serif; padding: 2px 0 2px 5px; vertical-align: top\"> " + priority + " \n" +
"                                        </td> \n" +
"                                    </tr> \n" +
"                                </table> \n" +
"                            </td> \n" +
"                        </tr> \n" +
"                        <tr> \n" +
"                            <td class=\"email-content-rounded-bottom mobile-expand\" style=\"padding: 0px; border-collapse: collapse; color: #fff; padding: 0 15px 0 16px; height: 5px; line-height: 5px; background-color: #fff; border-top: 0; border-left: 1px solid #ccc; border-bottom: 1px solid #ccc; border-right: 1px solid #ccc; border-bottom-right-radius: 5px; border-bottom-left-radius: 5px; mso-line-height-rule: exactly\"> \n" +
"                                &nbsp; \n" +
"                            </td> \n" +
"                        </tr> \n" +
"                    </table> \n" +
"                </td> \n" +
"            </tr> \n" +
"        </table>\n" +
"    </body>\n" +
"</html>";
    }

    /**
     * Only boundary events whose first definition is a TimerEventDefinition get a timer; others
     * are skipped. Failures are logged per event and do not stop the rest. A null cycle is logged
     * with 9 and then with 10, since parsing returns null. An empty cycle parses to the current
     * time, so a timer is still added.
     */
    @SuppressWarnings("unchecked")
    private void createTaskTimers(int task, List<BoundaryEvent> events, int thread){
        if (events == null) return;
        StreamDM
                .streamDM(events)
                .withAll(be -> !DMUtils.isEmpty(be.eventDefs) && be.eventDefs.get(0) instanceof TimerEventDefinition,
                        be -> {
                    TimerEventDefinition ted = (TimerEventDefinition) be.eventDefs.get(0);
                    if (DMUtils.isEmpty(ted.timeCycle))
                        be.toLog(this, 1, thread, 9);
                    
                    LocalDateTime dTimer = parseTimerCycle(ted.timeCycle);
                    if (dTimer == null)
                        be.toLog(this, 1, thread, 10);
                    else if (!scriptRunner.addTaskTimer(task, DMUtils.time(dTimer), be.id, guid))
                        be.toLog(this, 1, thread, 8);
                    else
                        be.toLog(this, 0, thread, 20, 
                                DMUtils.assertNull(be.name),
                                DMUtils.strDateFullMin(dTimer));
                });
    }
    
    /**
     * Due time is now plus space-separated tokens, each a number followed by a unit letter: Y/y
     * years, M months, D/d days, H/h hours, m minutes, S/s seconds. Case matters for M and m. "1D
     * 2h 30m" gives now plus 1 day, 2 hours and 30 minutes. Single-character tokens are dropped,
     * unparsable numbers count as 0, and any exception gives null.
     */
    private LocalDateTime parseTimerCycle(String cycle){
        try{
            LocalDateTime ldt = LocalDateTime.now();
            String[] ssplit = cycle.split("[ ]");
            Map<Character, Integer> mp = StreamDM
                    .streamDM(ssplit)
                    .filter(s -> s.length() > 1)
                    .toMap(s -> s.charAt(s.length() - 1),
                            s ->  DMUtils.parseInt(s.substring(0, s.length() - 1), 0));
            return ldt
                    .plusYears(mp.getOrDefault('Y', 0) + mp.getOrDefault('y', 0))
                    .plusMonths(mp.getOrDefault('M', 0))
                    .plusDays(mp.getOrDefault('D', 0) + mp.getOrDefault('d', 0))
                    .plusHours(mp.getOrDefault('H', 0) + mp.getOrDefault('h', 0))
                    .plusMinutes(mp.getOrDefault('m', 0))
                    .plusSeconds(mp.getOrDefault('S', 0) + mp.getOrDefault('s', 0));
        } catch(Exception ex){
            return null;
        }
    }

    /**
     * Two passes run, first $name$ then {name}. A placeholder is replaced only when its name is a
     * key of the thread map, starts with SYS_, or has a dot and resolves to non-null; other
     * placeholders stay as written. Dates become dd.MM.yyyy HH:mm and booleans become 1 or 0. With
     * amount = 250, "$amount$ > 100" becomes "250 > 100".
     */
    public String processStringVars(String term, int taskThread) {
        Map<String, Object> tempVars = threadVars(taskThread);
        List<String> commaListStart = List.of("$", "{");
        List<String> commaListEnd = List.of("$", "}");
        for (int i = 0; i < commaListStart.size(); i++) {
            int idx1 = term.indexOf(commaListStart.get(i));
            while (idx1 >= 0) {
                int idx2 = term.indexOf(commaListEnd.get(i), idx1 + 1);
                if (idx2 == -1) {
                    break;
                }
                String sVar = term.substring(idx1 + 1, idx2);
                Object oVarValue = varVal(sVar, taskThread);
                if (oVarValue instanceof Date || oVarValue instanceof LocalDateTime) {
                    oVarValue = DMUtils.strDate(oVarValue, "dd.MM.yyyy HH:mm");
                } else if (oVarValue instanceof Boolean) {
                    oVarValue = (boolean) oVarValue ? "1" : "0";
                }

                // A key present with a null value still counts and is replaced by empty text.
                if (tempVars.containsKey(sVar) || sVar.startsWith("SYS_")
                        || (oVarValue != null && sVar.contains("."))) {
                    term = term.substring(0, idx1) + (oVarValue != null ? oVarValue.toString() : "")
                            + term.substring(idx2 + 1);
                    // After a replacement the scan starts again from the beginning, so
                    // placeholders inside an inserted value are expanded too. A skipped
                    // placeholder resumes the scan after its closing mark.
                    idx1 = term.indexOf(commaListStart.get(i));
                } else {
                    idx1 = term.indexOf(commaListStart.get(i), idx2 + 1);
                }
            }
        }
        return term;
    }

    /**
     * Thread -1 returns vars, which may be null. Any other number returns that thread's map and
     * creates an empty one if it is missing, so an unknown thread never falls back to the process
     * variables.
     */
    private Map<String, Object> threadVars(int thread){
        if (thread != -1){
            if (mpThreadVars == null)
                mpThreadVars = new HashMap<>();
            mpThreadVars.computeIfAbsent(thread, key -> new HashMap<>());
            return mpThreadVars.get(thread);
        } else
            return vars;
    }

    /**
     * The scan is driven by known names: each key of the thread map, plus the prefix "SYS_", is
     * searched as "{name" first and "$name" second. The match is by prefix, so key "a" also
     * catches "{abc}" and replaces the whole placeholder with the value of abc. Unlike
     * processStringVars, every match is replaced and unresolved ones become empty text.
     */
    public String processStringVarsService(String term, int thread) {
        Map<String, Object> tempVars = threadVars(thread);
        Set<String> vars = new HashSet<>(tempVars.keySet());
        vars.add("SYS_");

        for (String sv : vars){
            int idx1 = term.indexOf("{" + sv);            
            // True when the $ form matched, so the closing mark searched for is $ instead of }.
            boolean bus = idx1 == -1;
            idx1 = idx1 == -1 ? term.indexOf("$" + sv) : idx1;
            while (idx1 != -1) {
                int idx2 = term.indexOf(bus ? "$" : "}", idx1 + 1);
                if (idx2 == -1) {
                    break;
                }
                String sVar = term.substring(idx1 + 1, idx2);
                Object oVarValue = varVal(sVar, thread);
                if (oVarValue instanceof Date || oVarValue instanceof LocalDateTime) {
                    oVarValue = DMUtils.strDate(oVarValue, "dd.MM.yyyy HH:mm");
                } else if (oVarValue instanceof ArrayList) {
                    List<Integer> lst = (List<Integer>) oVarValue;
                    oVarValue = StreamDM
                            .streamDM(lst)
                            .map(ival -> scriptRunner.userName(ival))
                            .join(", ");
                } else if ("SYS_AUTHOR".equals(sVar))
                    oVarValue = scriptRunner.userName(startUser);
                else if ("SYS_PROCESS_ID".equals(sVar))
                    oVarValue = guid;

                term = term.substring(0, idx1) + (oVarValue != null ? oVarValue.toString() : "")
                        + term.substring(idx2 + 1);
                idx1 = term.indexOf("{" + sv);
                bus = idx1 == -1;
                idx1 = idx1 == -1 ? term.indexOf("$" + sv) : idx1;
            }
        }
        return term;
    }
    
    /**
     * Returns a date only for a wrapped variable name whose value is a Date or a LocalDateTime.
     * Literal date text and any other value give null.
     */
    public Date processDateVar(String term, int thread) {
        Date dVal = null;
        if (term != null && term.length() > 2 && isVarName(term)) {
            String varTemp = term.substring(1, term.length() - 1);
            Object varValue = varVal(varTemp, thread);
            if (varValue instanceof Date) {
                dVal = (Date) varValue;
            } else if (varValue instanceof LocalDateTime) {
                dVal = new Date(DMUtils.time((LocalDateTime) varValue));
            }
        }
        return dVal;
    }
    
    /**
     * Submitted values overwrite existing ones in the task's thread map, or in vars for -1.
     * Strings are trimmed and any trailing "\n-" removed repeatedly, so "done\n-\n-" becomes
     * "done". LocalDateTime values are stored as Date.
     */
    private void mergeVars(Map<String, Object> taskVars, int thread){
        if (taskVars == null || taskVars.isEmpty()) return;
        
        Map<String, Object> tempVars = threadVars(thread);
            
        taskVars.forEach((sKey, oVal) -> {
            if (oVal instanceof String){
                String sTemp = oVal.toString().trim();
                while (sTemp.endsWith("\n-"))
                    sTemp = sTemp.substring(0, sTemp.length() - 2);      
                tempVars.put(sKey, sTemp);
            } else if (oVal instanceof LocalDateTime)
                tempVars.put(sKey, new Date(DMUtils.time((LocalDateTime) oVal)));
            else
                tempVars.put(sKey, oVal);
        });
    }

    /**
     * A leading "!" inverts the result, and the comparison with != acts as exclusive or.
     * Placeholders are expanded with processStringVars before evaluation.
     */
    public boolean checkCond(String cond, int thread){
        boolean isNegative = cond.startsWith("!");
        cond = isNegative ? cond.substring(1) : cond;
        return isNegative != calcExpression(processStringVars(cond, thread));
    }

    /**
     * The code reads CalcAttr's result as the truth of the first clause, and iAND or iOR as the
     * position of the connective that follows it, -1 when there is none. Evaluation runs left to
     * right with no precedence: "1 = 1 AND 2 = 3 OR 4 = 4" drops past AND, finds "2 = 3" false,
     * drops past OR, and returns the truth of "4 = 4". When CalcAttr returns null, only "1" or
     * "true" count as true.
     */
    private boolean calcExpression(String sIF){
        while (true) {                        
            AtomicInteger iAND = new AtomicInteger(-1);
            AtomicInteger iOR = new AtomicInteger(-1);
            Boolean bResult = CalcAttr.calcIfExpresssion(sIF, iAND, iOR, null);
            if (bResult == null){
                return sIF.trim().equals("1") || sIF.trim().equalsIgnoreCase("true");
            } 

            if (bResult){
                if (iAND.get() != -1){
                    StringBuilder sb = new StringBuilder(sIF);                    
                    sb.delete(0, iAND.get() + 4);
                    sIF = sb.toString().trim();
                } else
                    return true;
            } else {
                if (iOR.get() == -1)
                    return false;
                StringBuilder sb = new StringBuilder(sIF);                    
                sb.delete(0, iOR.get() + 3);
                sIF = sb.toString().trim();
            }
        }        
    }

    public boolean hasActiveTasks(){
        return !DMUtils.isEmpty(mpTasks);
    }

    /**
     * When a parent waits (parentGuid set), the variables are copied out first; top-level
     * instances pass an empty map. vars is cleared before serializing, so the saved bytes hold no
     * variables.
     */
    public void finish(){
        finishTimeLD = LocalDateTime.now();
        finished = true;
        
        Map<String, Object> outVars = new HashMap<>();
        if (DMUtils.isNotEmpty(parentGuid))
            StreamMap.streamMap(vars).forEach(outVars::put);
        
        if (vars != null)
            vars.clear();
        scriptRunner.finish(guid, toByteArray(), this, outVars);
    }

    /**
     * Returns the new arrival count for the id: the third call with the same id returns 3 until
     * clearInputs resets it.
     */
    public int addInputs(String id){
        if (incomeFlows == null)
            incomeFlows = new HashMap<>();
        incomeFlows.put(id, incomeFlows.getOrDefault(id, 0) + 1);
        return incomeFlows.get(id);
    }

    public void clearInputs(String id){
        if (incomeFlows != null)
            incomeFlows.remove(id);
    }

    public boolean hasActiveThreads(){
        return !DMUtils.isEmpty(mpTaskThreads);
    }

    @SuppressWarnings("unchecked")
    public void endThread(int thread){
        Map<String, Object> threadVars = threadVars(thread);
        if (threadVars != null && !threadVars.isEmpty()){
            long userThread = mpThreadsUser == null 
                    ? -1 
                    : mpThreadsUser.getOrDefault(thread, -1L);
            String userName = userThread == -1 ? "" : scriptRunner.userName(userThread);
            StreamMap
                    .streamMap(threadVars)
                    .filterVal(val -> val instanceof String)
                    .forEach((key, mval) -> {
                        String threadValue = mval.toString();
                        String val = "";
                        if (vars.containsKey(key) && vars.get(key) != null && vars.get(key) instanceof String)
                            val = vars.get(key).toString();
                        if (!threadValue.equals(val))
                            val = val + "\n" + userName + ":\n" + threadValue;
                        vars.put(key, val);
                    });
        }
        
        if (mpThreadsUser != null)
            mpThreadsUser.remove(thread);
        // The thread's owner and variable map are forgotten here, while mpTaskThreads entries are
        // removed when their tasks close.
        mpThreadVars.remove(thread);
    }

    /**
     * The script runs against the process variables, not thread ones, and everything it returns is
     * merged into vars. The result is its SYS_RETURN value, "" when absent, or "ERROR" for -1 or a
     * null result.
     */
    public String runScript(int attr){
        if (attr == -1) return "ERROR";
        
        Map<String, Object> resVars = scriptRunner.runScript(attr, vars, this);
        if (resVars == null) return "ERROR";
        
        vars.putAll(resVars);
        
        return StreamMap
                .streamMap(resVars)
                .filterKey(key -> "SYS_RETURN".equals(key))
                .map((key, val)  -> DMUtils.assertNull(val))
                .first("");
    }
    
    /**
     * These pass straight through to the runner, which must already be set.
     */
    public void sendMessage(Object to, String from, String subject, String body){
        scriptRunner.mail(to, from, subject, body);
    }
    
    public long userWork(long param){
        return scriptRunner.userWork(param);
    }
    
    public String userName(long user){
        return scriptRunner.userName(user);
    }
    
    public long userId(String name){
        return scriptRunner.userId(name);
    }
    
    /**
     * Walks the log from newest to oldest with putIfAbsent, so each name keeps its most recently
     * logged value. Unreadable entries and entries without variables are skipped.
     */
    private Map<String, String> collectExistsVars(){
        Map<String, String> mp = new HashMap<>();
        if (processLog == null) return mp;
        
        for (int i = processLog.size() - 1; i >= 0; i--){
            ProtoBpmnLogEvent blg = DMUtils.toClass(ProtoBpmnLogEvent.class, processLog.get(i));
            if (blg == null || blg.vars == null) continue;
            StreamDM
                    .cycleDM(blg.vars, 
                                bvi -> mp.putIfAbsent(bvi.name, bvi.notes));
        }
        return mp;
    }
    
    public void addScriptLog(String mess){
        // Written at process level with user -1, so the entry carries the process variables.
        addLog("ScriptTask", 0, mess, -1, -1, "");
    }
    
     public void addExceptionLog(int num, String... params){
        toLog("Exception", 1, -1L, -1, "", num, params);
    }
        
    public void toLog(String event, int code, long idUser, int thread, String id, int num, String... params){
        // num is padded to two digits and params follow with no separator, joined by "^^", with
        // empty params written as "-". num 7 with ("a", "", "b") gives "#07a^^-^^b".
        String details = "#" + (num < 10 ? "0" : "") + num + StreamDM
                                                            .streamDM(params)
                                                            .map(s -> DMUtils.isEmpty(s) ? "-" : s)
                                                            .join("^^");
        addLog(event, code, details, idUser, thread, id);
    }
    
    private void addLog(String event, int code, String details, long idUser, int thread, String id){
        try{
            if (processLog == null)
                processLog = new ArrayList<>();
            
            // Code 3 entries are dropped when any earlier UserTask entry for the same user has
            // exactly these details.
            if (code == 3){
                for (int i = processLog.size() - 1; i >= 0; i--){
                    ProtoBpmnLogEvent blg = DMUtils.toClass(ProtoBpmnLogEvent.class, processLog.get(i));
                    if (blg != null && "UserTask".equals(blg.event) && blg.user == idUser && (details + (id.isEmpty() ? "" : "==" + id)).equals(blg.details))
                        return;
                }
            }                

            // Only variables whose text differs from the last logged value are stored, so each
            // entry records changes since earlier entries.
            Map<String, String> mVarsExists = collectExistsVars();

            ProtoBpmnLogEvent row = new ProtoBpmnLogEvent();
            row.event = event;
            row.code = code;
            row.details = details + (id.isEmpty() ? "" : "==" + id);
            row.date = DMUtils.time(LocalDateTime.now());
            row.user = idUser;
            // The variables come from the given thread, so threaded entries show that thread's
            // copy.
            Map<String, Object> tVars = threadVars(thread);
            if (!DMUtils.isEmpty(tVars)) {
                List<ProtoBpmnVar> bVars = new ArrayList<>();
                for (String skey : tVars.keySet()) {
                    String sValue;
                    if (tVars.get(skey) == null)
                        sValue = "<null>";
                    else if (tVars.get(skey) instanceof Date || tVars.get(skey) instanceof LocalDateTime)
                        sValue = DMUtils.strDate(tVars.get(skey), "dd.MM.yyyy HH:mm");
                    else
                        sValue = tVars.get(skey).toString();

                    if (mVarsExists.containsKey(skey) && mVarsExists.get(skey).equals(sValue))
                        continue;
                    ProtoBpmnVar bvi = new ProtoBpmnVar();
                    bvi.name = skey;
                    bvi.notes = sValue;
                    bVars.add(bvi);
                }
                row.vars = bVars.toArray(new ProtoBpmnVar[0]);
            }
            processLog.add(DMUtils.toBytes(row));
            // Every appended entry saves the whole instance, log included, through the runner.
            // Without a runner the entry is still appended, the save throws, and the catch ignores
            // it.
            scriptRunner.save(guid, toByteArray());
        } catch(Exception ex){
            if (scriptRunner != null)
                scriptRunner.log("RunProcess.addLog", ex, guid);
        }
    }
    
    /**
     * Expands placeholders in every non-empty value in place, so the map passed in must allow
     * updates.
     */
    private void processMP(Map<String, String> mpVars, int thread){
        if (mpVars == null) return;
        StreamDM
                .streamDM(mpVars.keySet())
                .withAll(skey -> DMUtils.isNotEmpty(mpVars.get(skey)),
                            skey -> mpVars.put(skey, processStringVarsService(mpVars.get(skey), thread)));
    }

    /**
     * Does nothing without a runner. Parameter and header values are always expanded, the URL only
     * when it contains both braces, and the body never. The runner's result is read as [status
     * code, body] and stored in the process variables under wrapped names such as "{code}".
     * Unwrapped target names are ignored, and an empty result is logged as a failure.
     */
    public void restCall(String url, String restType, String varResult, String varCode, Map<String, String> mpVars, int thread, Map<String, String> mpHeader, String body, ServiceTask task){
        if (scriptRunner == null) return;
        
        try{
            processMP(mpVars, thread);
            processMP(mpHeader, thread);
            
            if (url.contains("{") && url.contains("}"))
                url = processStringVarsService(url, thread);
            
            List<String> resCall = scriptRunner.callRest(url, restType, mpVars, mpHeader, body);
            if (DMUtils.isEmpty(resCall)){
                task.toLog(this, 1, thread, 7, url, restType, DMUtils.assertNull(mpVars));
                return;
            }
            
            if (DMUtils.isNotEmpty(varCode) && isVarName(varCode))
                vars.put(varCode.substring(1, varCode.length() - 1), resCall.get(0));
            if (DMUtils.isNotEmpty(varResult) && isVarName(varResult))
                vars.put(varResult.substring(1, varResult.length() - 1), resCall.get(1));
            
            task.toLog(this, 0, thread, 17, url, restType, DMUtils.assertNull(mpVars));
        } catch(Exception ex){
            if (scriptRunner != null)
                scriptRunner.log("RunProcess.restCall", ex, guid, url, restType, varResult, varCode, mpVars);
            task.toLog(this, 1, thread, 7, url, restType, DMUtils.assertNull(mpVars));
        }
    }
    
    /**
     * True for text wrapped as $name$ or {name}.
     */
    public static boolean isVarName(String str){
        return DMUtils.wrapped(str, "$", "$") || DMUtils.wrapped(str, "{", "}");
    }
    
    public static String parseVarName(String str){
        // Strips exactly one character from each end: "{x}" gives "x", and an unwrapped name is
        // returned unchanged.
        return isVarName(str) ? str.substring(1, str.length() - 1) : str;
    }
    
    
    /**
     * Each input pair is [child name, parent expression], resolved with varVal on the current
     * thread. The text "k = v; ..." is built only for the log. activeSubProcess is set before the
     * runner is asked, and if the start fails it is cleared and the parent subprocess resumes at
     * once with no output variables.
     */
    public void startSubProcess(String processName, List<String[]> inputVars, int thread, String id, SubProcess parentSub, BpmnModel model) {
        if (scriptRunner == null) return;
        
        activeSubProcess = id;
        Map<String, Object> mpInput = StreamDM
                .streamDM(inputVars)
                .toMap(pair -> pair[0],
                            pair -> varVal(pair[1], thread));
        
        String vars = StreamMap.streamMap(mpInput).map((k, v) -> k + " = " + v).join("; ");
        
        if (scriptRunner.startSubProcess(processName, mpInput, startUser, guid, id))
            parentSub.toLog(this, 0, thread, 48, processName, vars);
        else{
            activeSubProcess = "";
            parentSub.toLog(this, 1, thread, 49, processName, vars);
            parentSub.resumeProcess(this, model, thread, null);
        }
    }

    /**
     * The caller is expected to poll this while walking. When the runner reports a stop, it
     * finishes the instance like errorTerminate, logging exception 1 with the process name, and
     * returns true so the walk can end.
     */
    public boolean isStopped(){
        if (scriptRunner.isStopped()){
            finished = true;
            finishTimeLD = LocalDateTime.now();
            addExceptionLog(1, processName);
            scriptRunner.kill(this);
            return true;
        } else
            return false;
    }
    
    
}
