/*
 * Keeps BPMN process models, their group access rights, running process instances, user tasks and
 * task timers in SQL tables, using the JDBC helpers of the base client. Models sit in bpmn as
 * serialized bdata next to json, png and svg blobs, and bpmn_rights gives each group run and build
 * flags per model. Running processes live in bpmn_run under their guid, with is_active and
 * is_debug used for pause and stop requests, while bpmn_tasks and bpmn_timers refer back to a
 * process guid. Model, task and timer ids all come from nextSeqInt, guided by the matching isExist
 * check.
 */
package datamaster.db.clients.sql;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IBpmn;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.Group;
import datamaster.db.structs.ProcessQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.sql.JdbcClient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class BpmnSql extends JdbcClient implements IBpmn {

  /**
   * Supplies the current user, the server id, the sequence configuration and the group lookups
   * used below.
   */
  private final ConnectItemSql con;

  public BpmnSql(ConnectItemSql ci) {
    super(ci.connection);
    con = ci;
  }

  @Override
  public int add(String name) {
    // The stored bdata is built from the same id and name as the columns, so blob and row agree
    // from the start.
    int id = nextSeqInt(this::isExistModel);
    insert("bpmn").cols("id_model", "str_name", "bdata").vals(id, name, Bpmn.of(id, name).bytes()).run();
    // Every group returned by Group.userBpmnGroups gets both run and build rights on the new
    // model; with no groups the batch is skipped.
    List<String> query = StreamDM.streamDM(Group.userBpmnGroups(con))
        .mapList(gr ->
          "INSERT INTO bpmn_rights(id_model, id_group, is_run, is_build) VALUES(" + id + "," + gr +
    ",TRUE, TRUE);");
    if (DMUtils.isNotEmpty(query)) {
      runMultiSql(query);
    }
    return id;
  }
  @Override
  public boolean del(int key) {
    // Rights rows go first, and the short-circuit means the model row is deleted only when the
    // rights delete reports success.
    return del("bpmn_rights", "id_model = %d", key) && del("bpmn", "id_model = %d", key);
  }
  @Override
  public boolean set(int key, byte[] val) {
    return update("bpmn", "id_model = %d", key).set("bdata", val);
  }
  @Override
  public List<Bpmn> all(boolean active, long user, boolean admin) {
    StringBuilder sql = new StringBuilder("SELECT b.bdata FROM bpmn b ");
    // Active listings show only published models and check the run right; full listings check the
    // build right instead.
    if (active) {
      sql.append(" WHERE is_active = TRUE ");
    }
    // Admins skip the rights filter. Example: active false, user 7 gives WHERE (EXISTS ...
    // UG.id_user = 7 ... br1.is_build = TRUE), so a model shows only if one of user 7's groups may
    // build it.
    if (!admin) {
      sql.append(active ? " AND " : " WHERE ")
      .append("(EXISTS (SELECT G.id_group FROM groups G, user_group UG, bpmn_rights br1 WHERE UG.id_group=G.id_group AND ").append(" UG.id_user = ").append(user)
      .append(" AND G.id_group=br1.id_group AND br1.id_model=b.id_model AND br1.").append(active ? "is_run" : "is_build").append(" = TRUE))");
    }
    sql.append(" ORDER BY b.str_name");
    return list(sql.toString(), row -> Bpmn.of(row.bytes(0)));
  }
  @Override
  public List<Bpmn> subProcesses() {
    // Rows for which Bpmn.startMessageEvent returns null are dropped, so only models that method
    // accepts from their json come back.
    return StreamDM.streamDM(list("SELECT id_model, bdata, json FROM bpmn", row -> Bpmn.startMessageEvent(row.sval(2), row.ival(0), row.bytes(1)))).filter(Objects::nonNull).toList();
  }
  @Override
  public Bpmn item(int key) {
    // The null argument is the result when no model has this id.
    return (Bpmn) scalar("SELECT bdata FROM bpmn WHERE id_model = %d", row -> Bpmn.of(row.bytes(0)), null, key);
  }
  @Override
  public String name(int key) {
    return sscalar("SELECT str_name FROM bpmn WHERE id_model = %d", key);
  }
  @Override
  public byte[] json(int key) {
    return binscalar("SELECT json FROM bpmn WHERE id_model = %d", key);
  }
  @Override
  public byte[] png(int key) {
    return binscalar("SELECT png FROM bpmn WHERE id_model = %d", key);
  }
  @Override
  public byte[] svg(int key) {
    return binscalar("SELECT svg FROM bpmn WHERE id_model = %d", key);
  }
  @Override
  public boolean setJson(int key, byte[] val) {
    return update("bpmn", "id_model = %d", key).set("json", val);
  }
  @Override
  public void setPng(int key, byte[] val) {
    update("bpmn", "id_model = %d", key).set("png", val);
  }
  @Override
  public boolean setSvg(int key, byte[] val) {
    return update("bpmn", "id_model = %d", key).set("svg", val);
  }
  @Override
  public boolean publish(int key, boolean val) {
    // The model object is told about the new state through the connection before the is_active
    // column is written.
    Bpmn.of(key).setActive(val, con);
    return update("bpmn", "id_model = %d", key).set("is_active", val);
  }
  @Override
  public void start(long user, String guid, byte[] val) {
    insert("bpmn_run").cols("guid", "id_user", "bdata").vals(guid, user, val).run();
  }
  @Override
  public byte[] processData(final String guid) {
    return binscalar("SELECT bdata FROM bpmn_run WHERE guid = '%s'", quoteLiteral(guid));
  }
  @Override
  public void stop(final String guid) {
    final String safeGuid = quoteLiteral(guid);
    // Timers are found through the tasks of the process, so they must go before the tasks; the run
    // row goes last, all in one transaction.
    transact("DELETE FROM bpmn_timers WHERE id_task IN(SELECT id_task FROM bpmn_tasks WHERE process_guid = '" + safeGuid + "')",
      "DELETE FROM bpmn_tasks WHERE process_guid = '" + safeGuid + "'",
      "DELETE FROM bpmn_run WHERE guid = '" + safeGuid + "'");
  }
  @Override
  public void setRun(String guid, byte[] val) {
    update("bpmn_run", "guid = '%s'", quoteLiteral(guid)).set("bdata", val);
  }
  @Override
  public List<Bpmn.Task> tasks() {
    final String sql = "SELECT id_task, process_guid, id_model, priority, due_date, finish_date, start_date, " +
      "form_key, process_name, start_user, task_guid, task_name, vars FROM bpmn_tasks " +
          "WHERE id_user = %d AND is_active = TRUE ORDER BY finish_date desc";
    List<Bpmn.Task> res = new ArrayList<>();
    // Lists only the active tasks of the connection's user, most recently finished first. Column 0
    // is id_task here but id_user in task(); initBpmnTaskInfo reads only columns 1 to 12, so both
    // queries can share it.
    rows(sql, row -> {
      Bpmn.Task bti = new Bpmn.Task();
      bti.user = con.user();
      bti.id = row.ival(0);
      initBpmnTaskInfo(bti, row);
      res.add(bti);
    }, con.user());
    return res;
  }
  @Override
  public Bpmn.Task task(final int task, final String guid) {
    final String sql = "SELECT id_user, process_guid, id_model, priority, due_date, finish_date, start_date, " +
      "form_key, process_name, start_user, task_guid, task_name, vars FROM bpmn_tasks " +
        "WHERE id_task = %d";
    return (Bpmn.Task) scalar(sql, row -> {
      Bpmn.Task bti = new Bpmn.Task();
      bti.id = task;
      bti.user = row.ival(0);
      initBpmnTaskInfo(bti, row);
      return bti;
    }, null, task);
  }
  @Override
  public int createTask(Bpmn.Task task) {
    // A dueDate of 0 is stored as NULL, start_date takes the database's current time, and -1 is
    // returned when the insert fails.
    int id = nextSeqInt(this::isExistTask);
    return insert("bpmn_tasks")
      .col("id_task", id)
      .col("id_user", task.user)
      .col("process_guid", task.bpmnGuid)
      .col("is_active", true)
      .col("id_model", task.model)
      .col("priority", task.priority)
      .col("due_date", task.dueDate == 0 ? null : new Timestamp(task.dueDate))
      .colNow("start_date")
      .col("form_key", task.form)
      .col("process_name", task.bpmnName)
      .col("start_user", task.startUser)
      .col("task_guid", task.guid)
      .col("task_name", task.name).run() ? id : -1;
  }
  @Override
  public boolean addTaskTimer(final int task, final long timerDate, final String timerGuid, final String processGuid) {
    int id = nextSeqInt(this::isExistTimer);
    return insert("bpmn_timers")
      .col("id_timer", id)
      .col("id_task", task)
      .col("process_guid", processGuid)
      .col("timedata", timerDate)
      .col("timer_guid", timerGuid).run();
  }
  @Override
  public void delTimers(final String guid, final int task) {
    del("bpmn_timers", "id_task = %d", task);
  }
  @Override
  public void killTask(final String guid, final int task) {
    // Timers of the task are removed before the task row they refer to.
    delTimers(guid, task);
    del("bpmn_tasks", "id_task = %d", task);
  }
  @Override
  public boolean denyProcessRight(long user, boolean admin, int operation, int model) {
    // A user id of -1 and admins are never denied. Otherwise operation 0 checks is_run and any
    // other value is_build; for operation 1 on model 12 the right is denied unless one of the
    // user's groups has is_build TRUE for model 12.
    if (user == -1 || admin) {
      return false;
    }
    return !exists("SELECT G.id_group FROM groups G, user_group UG, bpmn_rights br1 WHERE UG.id_group=G.id_group AND \n" +
                " UG.id_user = " + user + " AND G.id_group=br1.id_group AND br1.id_model=" + model + " AND br1." + (operation == 0 ? "is_run" : "is_build") + " = TRUE");
  }
  @Override
  public boolean finishTask(final String guid, final int task, Map<String, String> vars, final Bpmn.Task bti) {
    // The task row is kept but marked inactive with a finish time and the serialized variables, so
    // tasks() stops listing it.
    return update("bpmn_tasks", "id_task = %d", task).colNow("finish_date").col("is_active", false).set("vars", DMUtils.toBytes(vars));
  }

  @Override
  public void processes(ProcessQuery query) {
    // A user of -1 lists the processes of all users.
    final String sql = "SELECT guid, bdata FROM bpmn_run " + (query.user != -1 ? (" WHERE id_user = " + query.user) : "");
    query.data = new ArrayList<>();
    rows(sql, row -> row.bytes(1, bd -> {
      String guid = row.sval(0);
      RunProcess rp = RunProcess.restore(bd);
      // A stored run that RunProcess.restore cannot rebuild is purged, with its tasks and run row
      // deleted by guid, so later listings no longer meet it.
      if (rp != null) {
        query.data.add(rp);
      } else if (DMUtils.isNotEmpty(guid)) {
        del("bpmn_tasks", "process_guid = '%s'", quoteLiteral(guid));
        del("bpmn_run", "guid = '%s'", quoteLiteral(guid));
      }
    }));
    // Runs only after query.data has been filled.
    query.prepareActive();
  }
  @Override
  public List<String> allowGroups(int operation, int model) {
    String sql = "SELECT id_group FROM bpmn_rights WHERE id_model = %d AND %s = TRUE";
    // Operation 0 selects groups holding the run right, any other value groups holding the build
    // right.
    return list(sql, db -> DMUtils.assertNull(db.lval(0)), model, operation == 0 ? "is_run" : "is_build");
  }
  @Override
  public boolean setAllowGroup(int operation, int model, long group, boolean allow) {
    // The update below needs a row to change, so a bare model and group row is inserted first; the
    // other flag keeps its column default.
    boolean hasRow = exists("id_model", "bpmn_rights", "id_model = %d AND id_group = %d", model, group);
    if (!hasRow){
      insert("bpmn_rights").col("id_model", model).col("id_group", group).run();
    }
    return update("bpmn_rights", "id_model = %d AND id_group = %d", model, group)
        .set(operation == 0 ? "is_run" : "is_build", allow);
  }
  @Override
  public boolean isResumed(String guid) {
    // Reads the is_active flag that resume writes.
    return bscalar("SELECT is_active FROM bpmn_run WHERE guid = '%s'", quoteLiteral(guid));
  }
  @Override
  public void stopRequest(String guid) {
    // Marks a stop request in is_debug, the column that isStopped reads.
    update("bpmn_run", "guid = '%s'", quoteLiteral(guid)).set("is_debug", true);
  }
  @Override
  public void resume(String guid, boolean active) {
    update("bpmn_run", "guid = '%s'", quoteLiteral(guid)).set("is_active", active);
  }
  @Override
  public boolean isStopped(String guid) {
    return bscalar("SELECT is_debug FROM bpmn_run WHERE guid = '%s'", quoteLiteral(guid));
  }
  @Override
  public List<RunProcess> freezed(Set<String> running) {
    List<RunProcess> data = new ArrayList<>();
    String sql = "SELECT bdata FROM bpmn_run WHERE is_active = TRUE";
    // Collects active runs owned by this server that are not in the running set; rows that fail to
    // restore are skipped here, not deleted.
    rows(sql, row -> row.bytes(0, bd -> {
      RunProcess rp = RunProcess.restore(bd);
      if (rp != null && rp.serverId == con.serverId() && !running.contains(rp.guid)) {
        data.add(rp);
      }
    }));
    return data;
  }
  @Override
  public ConnectItem iconn() {
    return con;
  }

  private boolean isExistModel(int model) {
    return exists("id_model", "bpmn", "id_model = %d", model);
  }
  private boolean isExistTask(int task) {
    return exists("id_task", "bpmn_tasks", "id_task = %d", task);
  }
  private boolean isExistTimer(int timer) {
    return exists("id_timer", "bpmn_timers", "id_timer = %d", timer);
  }
  private void initBpmnTaskInfo(Bpmn.Task bti, ISqlRow row) {
    bti.bpmnGuid = row.sval(1);
    bti.model = row.ival(2);
    // Priority falls back to 0.
    bti.priority = row.ival(3, 0);
    row.dJava(4, ld -> bti.dueDate = ld);
    row.dJava(5, ld -> bti.endDate = ld);
    row.dJava(6, ld -> bti.startDate = ld);
    bti.form = row.sval(7);
    bti.bpmnName = row.sval(8);
    bti.startUser = row.sval(9);
    bti.guid = row.sval(10);
    bti.name = row.sval(11);
    // Turns the bytes written by DMUtils.toBytes in finishTask back into a String map.
    row.bytes(12, bvars -> bti.vars = DMUtils.toMap(String.class, String.class, bvars));
  }
  // draws sequence values until one is not taken yet
  private int nextSeqInt(Function<Integer, Boolean> checkId) {
    int id = con.iconf().seqId(4).intValue();
    // The loop ends only when the check reports the id as free, so it depends on the sequence
    // yielding an unused value.
    while (checkId.apply(id)) {
      id = con.iconf().seqId(4).intValue();
    }
    return id;
  }
  // escapes single quotes for use inside a SQL string literal
  private static String quoteLiteral(String value) {
    // Null stays null, and each quote is doubled, so O'Brien becomes O''Brien.
    return value == null ? null : value.replace("'", "''");
  }
}
