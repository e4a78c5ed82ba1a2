/*
 * Runs a stored script as a tree of actions for a node, a function call, a task, a REST request, a
 * BPMN process or a form fill, and can pause and later resume it. Factory methods build the run
 * from ScriptData and the with* methods set its inputs. execute loads the script through a cache,
 * initialises the context and walks the actions recursively through act, which follows child and
 * next links and hands loops to cycle. When an action leaves a returning result, act saves that
 * action in the context, so resumeUI can run it again and climb back up through the enclosing
 * loops. Nested runs share the caller's connection and script cache, and the nested Current class
 * records the tasks, REST requests and UI runs active for each database.
 */
package datamaster.db.script;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Task;
import datamaster.db.script.actions.Action;
import datamaster.db.structs.ExcelSheets;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ScriptRun {

    private final ScriptData data;
    private final ScriptContext context;

    /**
     * Replaced with a fresh Result at the start of execute, resumeUI and fullCopy. stoppedProcess
     * and startAttrScript write to it, so it must exist before any action runs, and callers read
     * it after the run.
     */
    public Script.Result result;
    /**
     * Set only by runProcess. While it is null, addLog does nothing and stoppedProcess never
     * reports a stopped process.
     */
    private RunProcess process;

    private ScriptRun(ScriptData sd) {
        data = sd;
        context = new ScriptContext();
    }


    public static ScriptRun of(long node, int script, int attr) {
        return new ScriptRun(ScriptData.of(script, attr).withNode(node));
    }

    public static ScriptRun of(long node, int script, int attr, int type) {
        return new ScriptRun(ScriptData.of(script, attr).withNode(node, type));
    }

    public static ScriptRun ofMode(long node, int type, int mode) {
        return new ScriptRun(ScriptData.type(type, mode).withNode(node));
    }


    public static ScriptRun fun(int eventId, int attr) {
        return new ScriptRun(ScriptData.fun(eventId, attr));
    }


    public ScriptRun withParent(long node) {
        data.parent = node;
        return this;
    }

    public ScriptRun withVars(Map<Integer, Object> vars) {
        // Caller keys are stored shifted, so key k becomes -k-1000 and key 2 lands at -1002.
        // resVarValue and resVarValueNode read with an offset of -1000.
        vars.forEach((key, val) -> context.vars.put(-key - 1000, val));
        return this;
    }

    public ScriptRun withCard(Map<Object, Object> card) {
        data.card = card;
        return this;
    }

    public ScriptRun withInfoLog(String infoLog) {
        data.infoLog = infoLog;
        return this;
    }

    public ScriptRun withResumeReply(boolean reply) {
        context.reply = reply;
        return this;
    }

    public ScriptRun withResumeModal(boolean isOk, Map<String, Object> mp) {
        context.setModalData(isOk, mp);
        return this;
    }

    public ScriptRun withExcelData(ExcelSheets excelData) {
        context.setExcelData(excelData);
        return this;
    }


    /**
     * Points this run at the given connection and, when a caller run is passed, takes over that
     * run's cache map object, so scripts loaded by nested runs stay in the caller's cache.
     */
    public ScriptRun asCopy(ConnectItem con, ScriptRun sc) {
        data.asCopy(con);
        if (sc != null)
            cacheScripts = sc.cacheScripts;
        return this;
    }


    /**
     * Loaded scripts by cache key. computeIfAbsent in execute stores nothing when load returns
     * null, so a missing script is looked up again on every run.
     */
    private Map<String, Script> cacheScripts = new HashMap<>();
    /**
     * Records for each object type whether a script of mode 1 exists. It is created lazily by
     * typeAddScript.
     */
    private Map<Integer, Boolean> typeAddScripts = null;

    /**
     * Set by addScriptUI, runUI and resumeUI, and used to list and sort the active UI runs.
     */
    public LocalDateTime runTime = null;
    public String user = "";


    public String logData() {
        return data == null ? "" : data.logData();
    }


    public boolean stoppedProcess() {
        var res = process != null && data.con.ibpmn().isStopped(process.guid);

        // Code 21 marks a stop request for the running BPMN process.
        if (res)
            result.resMode = 21;

        // Also returns true when an earlier action has already interrupted the run, so loops stop
        // on either cause.
        return result.returned();
    }


    public void addLog(String mess) {

        if (process != null)
            process.addScriptLog(mess);
    }


    /**
     * Runs function script attr as a nested run with the given variables and returns its result
     * message.
     */
    public String runFunScript(int attr, Map<Integer, Object> mVars) {

        var sr = ScriptRun.fun(-1, attr)
                .withVars(mVars)
                .asCopy(data.con, this);

        sr.execute();

        return sr.result.message;
    }


    public Map<Integer, Object> runFunScriptMap(int attr, Map<Integer, Object> mVars) {

        var sr = ScriptRun.fun(-1, attr)
                .withVars(mVars)
                .asCopy(data.con, this);

        sr.execute();

        // Null values become empty strings, and the run's message is added under key -2.
        Map<Integer, Object> outVars = StreamMap.streamMap(sr.context.vars)
                .toMap(k -> k, v -> v == null ? "" : v);

        outVars.put(-2, sr.result.message);

        return outVars;
    }


    /**
     * Without a UI the attribute script runs nested at once. Otherwise it does not run here: mode
     * 4 and the values attr, node and eventId are left in the result.
     */
    public void startAttrScript(int eventId, int attr, long node) {

        if (data.noUI())
            of(node, eventId, attr).asCopy(data.con, this).execute();
        else {
            result.resMode = 4;
            result.extra = new Object[]{attr, node, eventId};
        }
    }


    /**
     * Runs the mode-1 script of the type after a node is added, but only when typeAddScript
     * reports one, with the parent set on the nested run.
     */
    public void startAfterAddScript(long node, int type, long parent) {

        if (!typeAddScript(type))
            return;

        ScriptRun.ofMode(node, type, 1)
                .withParent(parent)
                .asCopy(data.con, this)
                .execute();
    }


    private boolean typeAddScript(int tp) {

        if (typeAddScripts == null)
            typeAddScripts = new HashMap<>();

        // A hasTypeScript answer of 0 or more counts as having a script. The answer is cached, so
        // later adds of the same type skip the lookup.
        typeAddScripts.computeIfAbsent(tp, key -> data.con.imine().hasTypeScript(tp, 1) >= 0);

        return typeAddScripts.get(tp);
    }


    //----------------------------------------------------------------------------------------------------

    //ВЫПОЛНЕНИЕ ЗАМЕТОК
    public void runTask(Task task, ConnectItem con) {
        // Lists the task as running for its database while the script executes. execute catches
        // exceptions, so delTask is still reached after ordinary failures.
        Current.addTask(con.db(), task);
        runTaskRest(con);
        Current.delTask(con.db(), task);
    }

    //ВЫПОЛНЕНИЕ REST
    public void runRest(Rest rest, ConnectItem con) {
        Current.addRest(con.db(), rest);
        runTaskRest(con);
        Current.delRest(con.db(), rest);
    }

    public void runTaskRest(ConnectItem con) {
        data.con = con;
        execute();
    }

    //BPMN
    public void runProcess(RunProcess process, ConnectItem con) {
        this.process = process;
        runTaskRest(con);
    }

    //ЗАПОЛНЕНИЕ ФОРМЫ
    public Script.Result runUI(ConnectItem con) {
        //нет скрипта
        data.con = con;
        // When the node has no UI script, this returns null without listing the run.
        if (!data.loadUI(data.node()))
            return null;

        data.parent = -1;
        user = con.login();
        Current.addScriptUI(con.db(), this);
        execute();
        Current.delScriptUI(con.db(), this);

        return result;
    }

    //ВОЗОБНОВЛЕНИЕ ЗАПОЛНЕНИЯ ФОРМЫ
    public Script.Result resumeUI(ConnectItem con) {
        user = con.login();
        Current.addScriptUI(con.db(), this);
        try {
            data.con = con;
            // A fresh result clears the interruption that paused the run.
            result = new Script.Result(this);

            // With repeat set, act clears the saved action, runs it with its following siblings and
            // then climbs through the enclosing loops.
            act(context.actionToResume, true);
        } finally {
            Current.delScriptUI(con.db(), this);
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------------


    public void execute() {

        try {

            result = new Script.Result(this);

            var cacheKey = data.cacheKey();
            cacheScripts.computeIfAbsent(cacheKey, key -> data.load());

            var scriptDb = cacheScripts.get(cacheKey);

            if (scriptDb != null) {
                data.setScript(scriptDb);

                // An empty script leaves the fresh result with no action run.
                if (!data.empty()) {
                    context.initObjects(data);
                    act(data.firstAction);
                }
            }

        } catch (Exception ex) {  //вывод и запись сообщения
            // Any failure is logged and swallowed, and the result keeps whatever the actions had
            // set.
            DMUtils.toLog("ScriptRun.execute", ex);
        }
    }

    private void act(Script.Action aai) {
        act(aai, false);
    }

    /**
     * Runs one action, then its child or chosen branch, then its next sibling, recursively, and
     * stops as soon as the result returns. With repeat set, after resuming, it also climbs the
     * parents. Each enclosing loop continues where it stopped, then each parent's next sibling
     * runs, which rebuilds the path the normal recursion would have taken.
     */
    private void act(Script.Action aai, boolean repeat) {

        if (aai == null)
            return;

        var res = runAction(aai);

        if (repeat)
            context.actionToResume = null;

        //прерывание!
        if (result.returned()) {
            // The interrupted action is saved so resumeUI can run it again.
            context.actionToResume = aai;
            return;
        }

        //цикл
        if (aai.CYCLE())
            cycle(res, aai, data.level(aai), false, true);
            //если
        else if (aai.IF()) {
            var aThen = aai.tChild != null && aai.tChild.THEN() ? aai.tChild : null;
            // The ELSE branch is either the first child of the IF or, when that child is THEN, the
            // sibling after it.
            var aElse = aai.tChild != null && aai.tChild.ELSE() ? aai.tChild : aThen != null && aThen.tNext != null && aThen.tNext.ELSE() ? aThen.tNext : null;

            // A result of 1 runs THEN, 0 runs ELSE, and any other code runs neither.
            if (res == 1)
                act(aThen);

            if (res == 0)
                act(aElse);
        } else
            act(aai.tChild);

        //прерывание!
        if (result.returned())
            return;

        // THEN and ELSE actions do not chain to their siblings here, because the IF has already
        // chosen between them.
        if (!aai.THEN() && !aai.ELSE())
            act(aai.tNext);

        //прерывание!
        if (result.returned())
            return;

        if (repeat) {
            for (var sa = aai.tParent; sa != null; sa = sa.tParent) {
                // A loop without a set runs its action again to test the condition. A loop over a
                // set resumes with size 0, and its bounds come from the context through
                // resumeCycle.
                if (sa.CYCLE()) {
                    //цикл без множества
                    if (sa.object <= 0)
                        cycle(runAction(sa), sa, data.level(sa), false, true);
                        //цикл со множеством
                    else
                        cycle(0, sa, data.level(sa), true, true);

                    //прерывание!
                    if (result.returned())
                        return;
                }

                if (!sa.THEN() && !sa.ELSE())
                    act(sa.tNext);

                //прерывание!
                if (result.returned())
                    return;
            }
        }
    }


    private int runAction(Script.Action aai) {

        var action = Action.of(aai, this, data, context);
        // An action that Action.of cannot build counts as 0, which selects ELSE and ends a
        // conditional loop.
        return action == null ? 0 : action.run();
    }


    /**
     * Loops over the items of set action.object, or for as long as the action returns 1. level
     * holds the loop body, and its first action is run on each pass. An interrupting return leaves
     * before stopCycle, so the loop state is kept for resuming.
     */
    private void cycle(int size, Script.Action action, List<Script.Action> level, boolean resume, boolean checkParallel) {

        //параллельность!?
        if (checkParallel && action.object > 0) {

            var pLevel = DMUtils.parseInt(action.parallelCycleVal());

            // Only values from 2 to 8 split the loop across threads; any other value runs it
            // serially.
            if (pLevel > 1 && pLevel <= 8) {
                cycleParallel(pLevel, size, action, level, resume);
                return;
            }
        }

        //сброс цикла или номера шага
        if (!resume)
            context.startCycle(action);

        //цикл со множеством
        if (action.object > 0) {
            // Holds start and end, which default to 0 and size; resumeCycle may overwrite both
            // with the saved position.
            int[] mCycle = {0, size};

            //параметры цикла из модального окна
            if (resume)
                context.resumeCycle(action.object, mCycle);

            for (int i = mCycle[0]; i < mCycle[1]; i++) {
                context.stepCycle(action, i);

                // A true answer from checkCycleMultiRef ends the loop early.
                if (context.checkCycleMultiRef(action.object, level, data.con))
                    break;

                //прерывание и возврат?
                if (actCycleLevelBreak(level))
                    return;
            }
        }
        //цикл без множества
        else {
            // size holds the condition result: the body runs while it is 1, and the action is run
            // again after each pass.
            for (; size == 1; size = runAction(action)) {
                //прерывание и возврат?
                if (actCycleLevelBreak(level))
                    return;
            }
        }

        context.stopCycle(action);
    }


    //прерывание и возврат?
    private boolean actCycleLevelBreak(List<Script.Action> level) {
        //подуровень цикла
        if (DMUtils.isNotEmpty(level)) {
            // Runs the first action of the body, and act walks the rest of the body through next
            // links.
            act(level.get(0));

            //прерывание!
            if (result.returned())
                return true;
        }

        return stoppedProcess();
    }


    //--------------------------------------------------------------------------------------

    public String resVarValue(String vn) {
        // Variable number n is read at key n-1000.
        return DMUtils.assertNull(context.vars.get(DMUtils.parseInt(vn) - 1000));
    }


    public long resVarValueNode(int var) {
        return DMUtils.parseLong(DMUtils.assertNull(context.vars.getOrDefault(var - 1000, "-1")), -1L);
    }


    public Map<Integer, Object> scriptVars() {
        return context.vars;
    }


    public int scriptId() {
        return data.scriptId();
    }
    //--------------------------------------------------------------------------------------

    private void cycleParallel(int pLevel, int size, Script.Action action, List<Script.Action> level, boolean resume) {

        // Splits the indices 0 to size-1 into pLevel ranges of size/pLevel each, with the last
        // range taking the remainder. For example, size 10 and pLevel 3 give [0,2], [3,5] and
        // [6,9]. With size 2 and pLevel 3, vol is 0, so the first two ranges are [0,-1] with a
        // count of 0 and the last is [0,1].
        var vol = size / pLevel;
        List<int[]> parts = new ArrayList<>();

        StreamDM.intRange(0, pLevel, i -> parts.add(new int[]{(i * vol), vol + i * vol - 1}));
        parts.get(parts.size() - 1)[1] = size - 1;

        var es = Executors.newCachedThreadPool();

        for (int i = 0; i < pLevel; i++) {
            var part = parts.get(i);

            // Each worker runs on its own full copy with its own connection, which is closed in
            // finally. checkParallel is false so that the copy does not split again.
            es.execute(() -> {
                ScriptRun sr = null;
                try {
                    sr = fullCopy(action.object, part);
                    var cnt = part[1] - part[0] + 1;
                    sr.cycle(cnt, action, level, resume, false);
                } finally {
                    if (sr != null)
                        sr.data.con.close();
                }
            });
        }

        es.shutdown();

        try {
            // Waits at most one hour for all workers; an interruption is logged and the method
            // returns.
            es.awaitTermination(1, TimeUnit.HOURS);
        } catch (Exception ex) {
            DMUtils.toLog("ScriptRun.cycleParallel", ex);
        }
    }


    /**
     * Builds an independent run with a copied connection and data and a fresh result. Its context
     * is copied from this one for set nObject and the index range part.
     */
    private ScriptRun fullCopy(int nObject, int[] part) {

        var con = data.con().copy();
        var sd = data.copy(con);
        var sr = new ScriptRun(sd);

        sr.result = new Script.Result(sr);
        sr.context.copy(context, nObject, part);

        return sr;
    }

    //--------------------------------------------------------------------------------------

    public static class Current {
        /**
         * Static registries keyed by database name and shared by all runs. Each accessor first
         * creates an empty set for a database it has not seen.
         */
        private static final Map<String, Set<Task>> TASKS = new HashMap<>();
        private static final Map<String, Set<ScriptRun>> SCRIPTS_UI = new HashMap<>();
        private static final Map<String, Set<Rest>> RESTS = new HashMap<>();
        private static final Map<String, Boolean> UPDATE_MODE = new HashMap<>();

        //режим записи в журнал
        public static synchronized boolean updateMode(String db) {
            // A database that has never been set defaults to false.
            UPDATE_MODE.putIfAbsent(db, false);
            return UPDATE_MODE.get(db);
        }

        public static synchronized void setUpdateMode(String db, boolean val) {
            UPDATE_MODE.put(db, val);
        }


        //текущие задачи
        private static synchronized void addTask(String db, Task task) {
            task.runTime = DMUtils.timeWinNow();
            TASKS.computeIfAbsent(db, k -> new HashSet<>());
            TASKS.get(db).add(task);
        }

        private static synchronized void delTask(String db, Task task) {
            TASKS.computeIfAbsent(db, k -> new HashSet<>());
            TASKS.get(db).remove(task);
        }

        public static synchronized List<Task> tasks(String db) {
            TASKS.computeIfAbsent(db, k -> new HashSet<>());
            // Tasks are sorted by negated runTime, so the latest started comes first. UI runs and
            // REST requests are sorted by ascending start time.
            return StreamDM.streamDM(TASKS.get(db)).sorted(t -> -t.runTime).toList();
        }


        //текущие скрипты
        private static synchronized void addScriptUI(String db, ScriptRun scriptRun) {
            SCRIPTS_UI.computeIfAbsent(db, k -> new HashSet<>());
            scriptRun.runTime = LocalDateTime.now();
            SCRIPTS_UI.get(db).add(scriptRun);
        }

        private static synchronized void delScriptUI(String db, ScriptRun scriptRun) {
            SCRIPTS_UI.computeIfAbsent(db, k -> new HashSet<>());
            SCRIPTS_UI.get(db).remove(scriptRun);
        }

        public static synchronized List<ScriptRun> scriptsUI(String db) {
            SCRIPTS_UI.computeIfAbsent(db, k -> new HashSet<>());
            return StreamDM.streamDM(SCRIPTS_UI.get(db)).sorted(t -> t.runTime).toList();
        }


        //текущие REST-запросы
        private static synchronized void addRest(String db, Rest rest) {
            RESTS.computeIfAbsent(db, k -> new HashSet<>());
            rest.runTime = LocalDateTime.now();
            RESTS.get(db).add(rest);
        }

        private static synchronized void delRest(String db, Rest rest) {
            RESTS.computeIfAbsent(db, k -> new HashSet<>());
            RESTS.get(db).remove(rest);
        }

        public static synchronized List<Rest> rests(String db) {
            RESTS.computeIfAbsent(db, k -> new HashSet<>());
            return StreamDM.streamDM(RESTS.get(db)).sorted(t -> t.runTime).toList();
        }
    }
}
