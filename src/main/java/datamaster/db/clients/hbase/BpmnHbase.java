/*
 * Stores BPMN process models and their running instances in two HBase tables, using the calls
 * inherited from HBaseClient. Rows in "bpmn" are keyed by an int model id and hold the name, the
 * serialized model, JSON, PNG and SVG images, a publish flag and the group lists for run and build
 * rights. Rows in "bpmn_run" are keyed by a process guid and hold the owner, the runtime state,
 * lists of active and finished tasks, timers and pause flags. Each task or timer list is one
 * serialized cell, so every change reads the whole list, edits it in memory and writes it back.
 * Access checks compare the user's groups, read from the "users" table, with a model's group
 * lists.
 */
package datamaster.db.clients.hbase;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IBpmn;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.Group;
import datamaster.db.structs.ProcessQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.PutCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BpmnHbase extends HBaseClient implements IBpmn {
    /**
     * Connection item from the constructor; also supplies the config sequences, the current user
     * and the server id.
     */
    private final ConnectItemHbase con;

    public BpmnHbase(ConnectItemHbase ci) {
        super(ci.server, ci.db());
        con = ci;
    }

    @Override
    public int add(String name) {
        // The new model id comes from the "bpmn" config section, so the connection's config must
        // be a ConfHbase or the cast fails.
        int id = ((ConfHbase) con.iconf()).confSecId("bpmn");
        List<Long> lGroups = Group.userBpmnGroups(con);
        // The stored model starts with only its id and name; JSON and images are written later by
        // setJson, setPng and setSvg.
        PutCmd cmd = PutCmd.of(id).add("str_name", name).add("bdata", Bpmn.of(id, name).bytes());
        // The creator's groups get both run and build rights. If the user has no groups, both
        // lists stay unset, and denyProcessRight then denies every non-admin.
        if (DMUtils.isNotEmpty(lGroups)) {
            cmd.add("right_run", lGroups);
            cmd.add("right_build", lGroups);
        }
        put("bpmn", cmd);
        return id;
    }

    @Override
    public boolean del(int key) {
        return del("bpmn", key);
    }

    @Override
    public boolean set(int key, byte[] val) {
        return put("bpmn", key, "bdata", val);
    }

    /**
     * Получить список моделей бизнес-процессов
     **/
    @Override
    public List<Bpmn> all(boolean active, long user, boolean admin) {
        List<Bpmn> res = new ArrayList<>();
        // Admins skip the group lookup, and the null list is never read on their path.
        List<Long> groups = admin ? null : DMUtils.toList(Long.class, binScalar("users", "groups", user));
        // Column indexes follow the array below: 0 is_active, 1 bdata, 2 the right list. With
        // active=true only published models are listed and run rights are checked; with
        // active=false every model is listed and build rights are checked.
        rows("bpmn", row -> {
            if (!active || row.bool(0)) {
                if (admin) {
                    Bpmn md = Bpmn.of(row.bytes(1));
                    if (md != null)
                        res.add(md);
                } else {
                    List<Long> rGroups = DMUtils.toList(Long.class, row.bytes(2));
                    // A model is shown when at least one of its right groups is among the user's
                    // groups; a row without a right list, or a user without groups, gives no
                    // match.
                    if (rGroups != null && groups != null && StreamDM.streamDM(rGroups).anyMatch(groups::contains)) {
                        Bpmn md = Bpmn.of(row.bytes(1));
                        if (md != null)
                            res.add(md);
                    }
                }
            }
        }, new String[]{"is_active", "bdata", active ? "right_run" : "right_build"});
        return res;
    }

    /**
     * Получить список активных подпроцессов, имеющих страртовое событие типа сообщение
     **/
    @Override
    public List<Bpmn> subProcesses() {
        List<Bpmn> res = new ArrayList<>();
        rows("bpmn", row -> {
            // Index 0 is bdata and index 1 is json. Bpmn.startMessageEvent alone decides whether a
            // row qualifies; rows for which it returns null are skipped.
            Bpmn md = Bpmn.startMessageEvent(row.sval(1), row.ikey(), row.bytes(0));
            if (md != null)
                res.add(md);
        }, new String[]{"bdata", "json"});
        return res;
    }

    /**
     * Получить модель бизнес-процесса свойствами и целиком
     **/
    @Override
    public Bpmn item(int key) {
        return Bpmn.of(binScalar("bpmn", "bdata", key));
    }

    /**
     * Получить наименование модели бизнес-процесса
     **/
    @Override
    public String name(int key) {
        return sscalar("bpmn", "str_name", key);

    }

    /**
     * Получить JSON данные модели в формате DataMaster
     **/
    @Override
    public byte[] json(int key) {
        return binScalar("bpmn", "json", key);
    }

    /**
     * Получить изображение модели бизнес-процесса в формате PNG
     **/
    @Override
    public byte[] png(int key) {
        return binScalar("bpmn", "png", key);
    }

    /**
     * Получить изображение модели бизнес-процесса в формате SVG
     **/
    @Override
    public byte[] svg(int key) {
        return binScalar("bpmn", "svg", key);
    }

    /**
     * Задать данные модели бизнес-процесса
     *
     * @param key id модели бизнес-процесса
     * @param val данные модели в формате DataMaster
     **/
    @Override
    public boolean setJson(int key, byte[] val) {
        return put("bpmn", key, "json", val);
    }

    /**
     * Задать изображение модели бизнес-процесса в формате PNG
     *
     * @param key id модели бизнес-процесса
     * @param val изображение модели в формате PNG
     **/
    @Override
    public void setPng(int key, byte[] val) {
        put("bpmn", key, "png", val);
    }

    /**
     * Задать изображение модели бизнес-процесса в формате SVG
     *
     * @param key id модели бизнес-процесса
     * @param val изображение модели в формате SVG
     **/
    @Override
    public boolean setSvg(int key, byte[] val) {
        return put("bpmn", key, "svg", val);
    }

    /**
     * Опубликовать модель бизнес-процесса (true) или скрыть (false)
     *
     * @param key id модели бизнес-процесса
     * @param val true/false
     **/
    @Override
    public boolean publish(int key, boolean val) {
        // The model object's active state is updated through setActive before the is_active cell
        // is written, and all(true, ...) filters on that cell.
        Bpmn.of(key).setActive(val, con);
        return put("bpmn", key, "is_active", val);
    }

    /**
     * Запуск нового процесса по модели идентификатор которой задается
     *
     * @param user  id пользователя
     * @param guid  guid запущенного процесса
     * @param model данные запущенного процесса
     **/
    @Override
    public void start(long user, String guid, byte[] model) {
        // The row key is the process guid; processes() later filters on the id_user cell written
        // here.
        put("bpmn_run", PutCmd.of(guid).add("id_user", user).add("bdata", model));
    }

    /**
     * Получить данные процесса по его guid
     **/
    @Override
    public byte[] processData(String guid) {
        return binScalar("bpmn_run", "bdata", guid);
    }

    /**
     * Отменить процесс по его guid
     **/
    @Override
    public void stop(String guid) {
        // Deleting the row also discards its task lists, timers and flags.
        del("bpmn_run", guid);
    }

    /**
     * Обновить данные процесса
     **/
    @Override
    public void setRun(String guid, byte[] val) {
        put("bpmn_run", guid, "bdata", val);
    }

    /**
     * Получить список активных задач пользователя
     **/
    @Override
    public List<Bpmn.Task> tasks() {
        List<Bpmn.Task> resTasks = new ArrayList<>();
        // Scans every running process, but keeps only tasks assigned to the connection's current
        // user.
        rows("bpmn_run", row -> {
            List<byte[]> lTasks = DMUtils.toList(byte[].class, row.bytes(0));
            StreamDM.streamDM(lTasks).forEach(data -> {
                Bpmn.Task bti = Bpmn.Task.of(data);
                if (bti != null && bti.user == con.user())
                    resTasks.add(bti);
            });
        }, new String[]{"active_tasks"});

        // The negated comparison sorts by endDate descending, so the task with the latest endDate
        // comes first.
        resTasks.sort((o1, o2) -> -Long.compare(o1.endDate, o2.endDate));
        return resTasks;
    }

    /**
     * Получить данные задачи по идентификатору задачи и guid процесса
     **/
    @Override
    public Bpmn.Task task(int task, String guid) {
        List<byte[]> lTasks = DMUtils.toList(byte[].class, binScalar("bpmn_run", "active_tasks", guid));
        // Returns the first decodable active task of that process whose id matches; undecodable
        // entries are passed over.
        return StreamDM.streamDM(lTasks).map(Bpmn.Task::of).filterFirst(bti -> bti != null && bti.id == task);
    }

    /**
     * Создание новой активной задачи
     **/
    @Override
    public int createTask(Bpmn.Task task) {
        // Task ids come from the shared config sequence; -1 means none was issued, so nothing is
        // written and -1 is returned.
        int idTask = con.iconf().seqInt();
        if (idTask == -1) return -1;
        task.id = idTask;
        List<byte[]> lTasks = DMUtils.toList(byte[].class, binScalar("bpmn_run", "active_tasks", task.bpmnGuid));
        // A process with no active_tasks cell yet starts a fresh list.
        if (lTasks == null) lTasks = new ArrayList<>();
        lTasks.add(task.bytes());
        put("bpmn_run", task.bpmnGuid, "active_tasks", lTasks);
        return idTask;
    }

    /**
     * Создание нового таймера для процесса
     **/
    @Override
    public boolean addTaskTimer(int task, long timerDate, String timerGuid, String processGuid) {
        // A timer is stored as a string map with the keys TIME, GUID and TASK; delTimers matches
        // entries by the TASK value.
        Map<String, String> mpTimer = new HashMap<>();
        mpTimer.put("TIME", DMUtils.assertNull(timerDate));
        mpTimer.put("GUID", timerGuid);
        mpTimer.put("TASK", DMUtils.assertNull(task));

        List<byte[]> lTimers = DMUtils.toList(byte[].class, binScalar("bpmn_run", "timers", processGuid));
        if (lTimers == null) lTimers = new ArrayList<>();
        lTimers.add(DMUtils.toBytes(mpTimer));
        return put("bpmn_run", processGuid, "timers", lTimers);
    }

    /**
     * Удаление таймеров задачи
     **/
    @Override
    public void delTimers(String guid, int task) {
        List<byte[]> lTimers = DMUtils.toList(byte[].class, binScalar("bpmn_run", "timers", guid));
        if (DMUtils.isNotEmpty(lTimers)) {
            lTimers.removeIf(bytes -> {
                Map<String, String> mp = DMUtils.toMap(String.class, String.class, bytes);
                // An entry that cannot be decoded gets -1, so it is kept unless the requested task
                // is itself -1.
                int tt = mp == null ? -1 : DMUtils.parseInt(mp.get("TASK"));
                return tt == task;
            });
            // The filtered list is written back even when nothing was removed.
            put("bpmn_run", guid, "timers", lTimers);
        }
    }

    /**
     * Удаление задач и таймеров
     **/
    @Override
    public void killTask(String guid, int task) {
        // Removes the task's timers first, then the task from both the active and the finished
        // lists.
        delTimers(guid, task);
        bpmnKillTaskField(guid, task, "active_tasks");
        bpmnKillTaskField(guid, task, "tasks");
    }

    /**
     * Removes every entry with the given task id from one list column. Undecodable entries are
     * kept, and nothing is written when the list is missing or empty.
     */
    private void bpmnKillTaskField(String guid, int task, String field) {
        List<byte[]> lTasks = DMUtils.toList(byte[].class, binScalar("bpmn_run", field, guid));
        if (DMUtils.isNotEmpty(lTasks)) {
            lTasks.removeIf(bytes -> {
                Bpmn.Task bti = Bpmn.Task.of(bytes);
                return bti != null && bti.id == task;
            });
            put("bpmn_run", guid, field, lTasks);
        }
    }

    /**
     * проверка прав доступа к модели бизнес процесса
     *
     * @param user      id пользователя для проверки его доступа или -1 для любого пользователя (актуально для задач)
     * @param admin     признак администратора предприятия
     * @param operation 0 - запуск, 1 - редактирование
     * @param model     id модели пизнес процесса
     **/
    @Override
    public boolean denyProcessRight(long user, boolean admin, int operation, int model) {
        // A user of -1 or an admin is never denied. Example: a user in groups [3,5] and a model
        // whose right_run is [5] match on 5, so noneMatch is false and running is allowed.
        if (user == -1 || admin)
            return false;

        List<Long> groups = DMUtils.toList(Long.class, binScalar("users", "groups", user));
        if (DMUtils.isEmpty(groups))
            return true;
        List<Long> lst = DMUtils.toList(Long.class, binScalar("bpmn", operation == 0 ? "right_run" : "right_build", model));
        return lst == null || StreamDM.streamDM(lst).noneMatch(groups::contains);
    }

    /**
     * Завершить задачу; удалить её из списка активных задач и сделать запись в списке завершенных задач процесса
     *
     * @param guid   guid процесса
     * @param task   id задачи
     * @param vars   переменные процесса на момент завершения процесса
     * @param btRead структура завершенной задачи
     **/
    @Override
    public boolean finishTask(String guid, int task, Map<String, String> vars, Bpmn.Task btRead) {
        // Moves the task: it leaves active_tasks and btRead is appended to the finished "tasks"
        // list. The result is always true.
        bpmnKillTaskField(guid, task, "active_tasks");
        List<byte[]> lTasks = DMUtils.toList(byte[].class, binScalar("bpmn_run", "tasks", guid));
        if (lTasks == null) lTasks = new ArrayList<>();
        lTasks.add(btRead.bytes());
        put("bpmn_run", guid, "tasks", lTasks);
        return true;
    }


    /**
     * Получить список выполняемых процессов
     **/
    @Override
    public void processes(ProcessQuery query) {
        List<String> guids = new ArrayList<>();
        // First pass: collect the guids owned by query.user, or every guid when the user is -1.
        this.rows("bpmn_run", row -> {
            if (query.user == -1 || row.lval(0) == query.user)
                guids.add(row.skey());
        }, new String[]{"id_user"});
        if (DMUtils.isEmpty(guids)) {
            // With no matching processes only resCount is set, and query.data is left as it was.
            query.resCount = 0;
            return;
        }
        query.data = new ArrayList<>();
        // Second pass loads the runtime state of the collected guids. Finished processes have
        // their row deleted, and rows whose state cannot be restored are deleted by key.
        this.scanKeys("bpmn_run", guids, row -> {
            String guid = row.skey();
            RunProcess rp = RunProcess.restore(row.bytes(0));
            if (rp != null) {
                if (!rp.finished)
                    query.data.add(rp);
                else
                    this.del("bpmn_run", rp.guid);
            } else if (DMUtils.isNotEmpty(guid)) {
                del("bpmn_run", guid);
            }
        }, new String[]{"bdata"});

        query.prepareActive();
    }

    @Override
    public List<String> allowGroups(int operation, int model) {
        List<Long> lst = DMUtils.toList(Long.class, binScalar("bpmn", operation == 0 ? "right_run" : "right_build", model));
        // Group ids are returned as decimal strings.
        return StreamDM.streamDM(lst).mapList(Object::toString);
    }

    @Override
    public boolean setAllowGroup(int operation, int model, long group, boolean allow) {
        // operation 0 edits run rights and any other value edits build rights. Adding skips a
        // group that is already listed.
        String field = operation == 0 ? "right_run" : "right_build";
        List<Long> lst = DMUtils.toList(Long.class, binScalar("bpmn", field, model));
        if (lst == null)
            lst = new ArrayList<>();
        if (allow && !lst.contains(group))
            lst.add(group);
        else if (!allow)
            lst.remove(group);
        return put("bpmn", model, field, lst);
    }

    /**
     * Проверка запущен ли процесс
     *
     * @param guid guid процесса
     **/
    @Override
    public boolean isResumed(String guid) {
        // In bpmn_run, is_active is the run/pause flag set by resume; it is not the model's
        // publish flag.
        return boolScalar("bpmn_run", "is_active", guid);
    }

    /**
     * Запрос на приостановку процесса
     *
     * @param guid guid процесса
     **/
    @Override
    public void stopRequest(String guid) {
        // is_debug marks a stop requested by a user, and isStopped reads it back.
        put("bpmn_run", guid, "is_debug", true);
    }

    /**
     * Возобновление или приостановка выполнения процесса
     *
     * @param guid   guid процесса
     * @param active true для возобновления процесса, false для приостановки
     **/
    @Override
    public void resume(String guid, boolean active) {
        put("bpmn_run", guid, "is_active", active);
    }

    /**
     * Проверка останавливался ли процесс пользованелем
     *
     * @param guid guid процесса
     **/
    @Override
    public boolean isStopped(String guid) {
        return boolScalar("bpmn_run", "is_debug", guid);
    }

    /**
     * Список зависших процессов с учетом проверки на работу процесса на всех серверах
     **/
    @Override
    public List<RunProcess> freezed(Set<String> running) {
        List<RunProcess> data = new ArrayList<>();
        List<String> guids = new ArrayList<>();
        // Collects running processes, then keeps those whose state names this server and whose
        // guid is not in the set running here.
        this.rows("bpmn_run", row -> {
            if (row.bool(0))
                guids.add(row.skey());
        }, new String[]{"is_active"});
        this.scanKeys("bpmn_run", guids, row -> {
            RunProcess rp = RunProcess.restore(row.bytes(0));
            if (rp != null && rp.serverId == con.serverId() && !running.contains(rp.guid)) {
                data.add(rp);
            }
        }, new String[]{"bdata"});
        return data;
    }

    /**
     * Данные соединения с БД
     **/
    @Override
    public ConnectItem iconn() {
        return con;
    }
}
