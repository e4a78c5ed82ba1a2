/*
 * Builds a full-screen admin dialog with five side-by-side grids: live sessions, tasks, Kafka
 * consumers, REST calls and scripts. It also offers a switch between work mode and update mode.
 * The constructor lays out the grids with Lit renderers and fills them once through load. It then
 * runs load every five seconds on a scheduled executor and sets a one-second browser poll, so that
 * changes made from that thread reach the client. Closing the dialog stops the schedule and turns
 * polling off.
 */
package welvilio.admin;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.data.renderer.LitRenderer;
import com.vaadin.flow.server.Command;

import datamaster.db.ClientsManager;
import datamaster.db.Session;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Task;
import datamaster.db.script.ScriptRun;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;

import welvilio.DmData;
import welvilio.TasksManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MonitorUsersDlg extends Dlg {
  //region create
  private final GridFlow<Map.Entry<String, Session>> tbl;
  private final GridFlow<Task> tblTasks;
  private final GridFlow<ScriptRun> tblScripts;
  /**
   * Each Kafka row is a String array read by index: 0 is the name, 1 the topic, 2 the queue size
   * and 3 the running count.
   */
  private final GridFlow<String[]> tblKafka;
  private final GridFlow<Rest> tblRest;

  private final SpanCtrl spanMode;
  private final AnchorCtrl anchorMode;

  /**
   * Maps a role id to its display name for the users grid. load rebuilds it only when the session
   * list is non-empty, so an empty fetch leaves the old names in place.
   */
  private final Map<Long, String> roleNames = new HashMap<>();

  /**
   * Captions come from the nested Locale, fetched once per dialog instance.
   */
  private final Locale LC = Locale.OF();
  /**
   * Set in the constructor, then shut down and cleared on close; the null check makes a repeated
   * close event harmless.
   */
  private ScheduledExecutorService scheduled;
  /**
   * Captured here because load also runs on the executor thread, where UI.getCurrent() would
   * otherwise return nothing.
   */
  private final UI currentUI;

  /**
   * Any exception from building or opening the dialog is logged and not rethrown, so callers get
   * no signal of failure.
   */
  public static void show() { try {new MonitorUsersDlg().open();} catch (Exception ex) {
    DMUtils.toLog("MonitorUsersDlg.show", ex);}}

  private MonitorUsersDlg() {
    super("", 0, 0, true);
    this.setTitle(LC.usersMon);
    this.setSizeFull();

    currentUI = UI.getCurrent();
    // Every second the browser fetches changes that the background reload made to the grids.
    currentUI.setPollInterval(1000);

    //update mode
    LayoutVG top = content.layoutH(true).withHeight(30);
    // True means update mode, shown in red with a link offering work mode; false is the reverse,
    // in green.
    boolean mode = ScriptRun.Current.updateMode(FDL.db());
    String smText = mode?LC.modeUpdate:LC.modeWork;
    String amText = mode?LC.switchWorkMode:LC.switchUpdateMode;
    this.spanMode = top.span(smText).withMargin(4,4);
    Styles.setColor(spanMode, mode?"red":"green");
    this.anchorMode = top.anchor(amText).withMargin(30,4);
    anchorMode.withCmd(() -> {
      // The handler rereads the stored mode at click time instead of using the value captured
      // above, so the prompt and labels follow the current database state.
      boolean m = ScriptRun.Current.updateMode(FDL.db());
      FDL.confirm(m?LC.switchWorkMode+"?":LC.switchUpdateMode+"?", () -> {
        ScriptRun.Current.setUpdateMode(FDL.db(), !m);
        // Kafka consumers are paused only when entering update mode, that is when m was false.
        if (!m) TasksManager.MAIN.pauseKafkaConsumers(FDL.db());
        // Labels are set from the old value, e.g. m=true (update) now shows the work caption in
        // green and offers update mode.
        spanMode.setCaption(m?LC.modeWork:LC.modeUpdate);
        anchorMode.setText(m?LC.switchUpdateMode:LC.switchWorkMode);
        Styles.setColor(spanMode, m?"green":"red");
          });
    });

    // The five bordered columns share the row's width, each with a minimum width.
    LayoutVG horFull = content.layoutHFull();

    LayoutVG lvUsers = horFull.layoutVBorder(LC.users)
        .withWidthFull().withMinWidth(230).withHeightFull();

    LayoutVG lvTasks = horFull.layoutVBorder(LC.tasks)
        .withWidthFull().withMinWidth(200).withHeightFull();

    LayoutVG lvKafka = horFull.layoutVBorder("KAFKA")
        .withWidthFull().withMinWidth(200).withHeightFull();

    LayoutVG lvRest = horFull.layoutVBorder("REST")
        .withWidthFull().withMinWidth(200).withHeightFull();

    LayoutVG lvEvents = horFull.layoutVBorder(LC.scripts)
        .withWidthFull().withMinWidth(200).withHeightFull();

    //tbl users
    tbl = new GridFlow<>();
    lvUsers.add(tbl);
    // Style for the grey, extra-small, single-line secondary text. It is reassigned identically
    // before each grid, and the REST grid reuses the last value.
    String defStyle = "width: 100%px; dispaly:inline-block; color:grey; font-size: var(--lumo-font-size-xs);"
        + "overflow:hidden;white-space:nowrap;text-overflow:ellipsis;";
    // The entry key is the session guid and the value the Session. The info line adds the role
    // name only for role ids above zero. The delete icon is hidden on the row whose key equals
    // FDL.guid(), so the admin's own session cannot be ended here. Clicking the icon passes the
    // key to kill.
    tbl.addColumn(LitRenderer.<Map.Entry<String, Session>>of("""
    <div style='height:60px; display:grid; gap: 0px 16px;'>\
    <div><span style='width: 100%; dispaly:inline-block; color:black; font-size: var(--lumo-font-size-m);"""
        +"overflow:hidden;white-space:nowrap;text-overflow:ellipsis;'>${item.name}</span> <img style='width:16px;"
        +"opacity: 0.5; cursor:pointer;visibility:${item.vis}; float: right' title='"
        + LC.disconnectUser +"' @click='${delClick}' src='${item.delIcon}'/></div>"
        +"<span style='"+defStyle+"'>${item.info}</span> "
        +"<span style='"+defStyle+"'>${item.time}</span>  "
        +"</div>")
        .withProperty("name", item -> item.getValue().getLogin())
        .withProperty("info", item -> item.getValue().getHost()+
            (item.getValue().getRole()>0? ", "+roleNames.get(item.getValue().getRole()) : ""))
        .withProperty("time", item -> DMUtils.strDateFull(item.getValue().getConnectTime()) +
            " - " + DMUtils.strDateFull(item.getValue().getActTime()))
        .withProperty("delIcon", item -> Icons.delSrc())
        .withProperty("vis", item -> FDL.guid().equals(item.getKey())?"hidden":"visible")
        .withFunction("delClick", item -> kill(item.getKey())));

    //tblTasks
    tblTasks = new GridFlow<>();
    lvTasks.add(tblTasks);
    defStyle = "width: 100%px; dispaly:inline-block; color:grey; font-size: var(--lumo-font-size-xs);"
        + "overflow:hidden;white-space:nowrap;text-overflow:ellipsis;";
    // The task time passes runTime through DMUtils.localDateWin before formatting, unlike the
    // scripts and REST grids, which format runTime directly.
    tblTasks.addColumn(LitRenderer.<Task>of("""
    <div style='height:40px; display:grid; gap: 0px 16px;'>\
    <span style='width: 100%; dispaly:inline-block; color:black; font-size: var(--lumo-font-size-m);"""
        +"overflow:hidden;white-space:nowrap;text-overflow:ellipsis;'>${item.name}</span> "
        +"<span style='"+defStyle+"'>${item.time}</span>  "
        +"</div>")
        .withProperty("name", item -> item.name)
        .withProperty("time", item -> DMUtils.strDateFull(DMUtils.localDateWin(item.runTime))));

    //tblScripts
    tblScripts = new GridFlow<>();
    lvEvents.add(tblScripts);
    defStyle = "width: 100%px; dispaly:inline-block; color:grey; font-size: var(--lumo-font-size-xs);"
        + "overflow:hidden;white-space:nowrap;text-overflow:ellipsis;";
    // Each script shows logData as its title and, below it, its run time and user.
    tblScripts.addColumn(LitRenderer.<ScriptRun>of("""
    <div style='height:40px; display:grid; gap: 0px 16px;'>\
    <span style='width: 100%; dispaly:inline-block; color:black; font-size: var(--lumo-font-size-m);"""
        +"overflow:hidden;white-space:nowrap;text-overflow:ellipsis;'>${item.name}</span> "
        +"<span style='"+defStyle+"'>${item.time}</span>  "
        +"</div>")
        .withProperty("name", item -> item.logData())
        .withProperty("time", item -> DMUtils.strDateFull(item.runTime)+" - "+item.user));

    //kafka
    tblKafka = new GridFlow<>();
    lvKafka.add(tblKafka);
    defStyle = "width: 100%px; dispaly:inline-block; color:grey; font-size: var(--lumo-font-size-xs);"
        + "overflow:hidden;white-space:nowrap;text-overflow:ellipsis;";
    // Example: item[3]="2" and item[2]="5" render as the running caption followed by 2, then the
    // queue caption followed by 5.
    tblKafka.addColumn(LitRenderer.<String[]>of("""
    <div style='height:60px; display:grid; gap: 0px 16px;'>\
    <span style='width: 100%; dispaly:inline-block; color:black; font-size: var(--lumo-font-size-m);"""
        +"overflow:hidden;white-space:nowrap;text-overflow:ellipsis;'>${item.name}</span> "
        +"<span style='"+defStyle+"'>${item.topic}</span> "
        +"<span style='"+defStyle+"'>${item.info}</span>  "
        +"</div>")
        .withProperty("name", item -> item[0])
        .withProperty("topic", item -> item[1])
        .withProperty("info", item -> LC.running+item[3]+", "+LC.queue+item[2]));

    //rest
    tblRest = new GridFlow<>();
    lvRest.add(tblRest);
    tblRest.addColumn(LitRenderer.<Rest>of("""
    <div style='height:40px; display:grid; gap: 0px 16px;'>\
    <span style='width: 100%; dispaly:inline-block; color:black; font-size: var(--lumo-font-size-m);"""
        +"overflow:hidden;white-space:nowrap;text-overflow:ellipsis;'>${item.name}</span> "
        +"<span style='"+defStyle+"'>${item.time}</span>  "
        +"</div>")
        .withProperty("name", item -> item.name)
        .withProperty("time", item -> DMUtils.strDateFull(item.runTime)));

    // The first fill happens here, because the scheduled run waits its initial five-second delay.
    load();

    scheduled = ClientsManager.scheduledService();
    // With a fixed delay, each run starts five seconds after the previous one finishes, so slow
    // loads never overlap.
    scheduled.scheduleWithFixedDelay(() -> currentUI.access((Command & Serializable) this::load),
        5, 5, TimeUnit.SECONDS);

    this.addOpenedChangeListener(e -> {
      // Only the closing transition matters; a poll interval of -1 disables polling for this UI.
      if (!e.isOpened()) {
        if (scheduled!=null) {
          scheduled.shutdown();
          scheduled = null;
        }
        currentUI.setPollInterval(-1);
      }});
  }

  private void load() {
    // Restores the thread-local UI, which is empty on the executor thread; UI.getCurrent() at the
    // end of load depends on it.
    UI.setCurrent(currentUI);
    // The grid is cleared before fetching, so a null or empty result leaves the users grid empty.
    try {
    tbl.clear();
    List<Map.Entry<String, Session>> sessions = FDL.client().monitor();
    if (DMUtils.isNotEmpty(sessions)) {
      roleNames.clear();

      // Reverses the fetched list in place, e.g. sessions a, b, c display as c, b, a; the list
      // returned by monitor must therefore be mutable.
      Collections.reverse(sessions);
      sessions.forEach(s -> {
        long role = s.getValue().getRole();
        // Each distinct role is queried once per reload. Role ids of zero or below, and roles that
        // are not found, both store an empty name.
        roleNames.computeIfAbsent(role, k -> {
          Role rl = role>0? FDL.admin().role(role) : null;
          return rl==null?"":rl.name;
        });
      });
      tbl.addAll(sessions);
    }
    } catch (Exception ex) {DMUtils.toLog("MonitorUsersDlg.users", ex);}

    //tasks
    try {
      tblTasks.clear();
      tblTasks.withItems(ScriptRun.Current.tasks(FDL.db()));
    } catch (Exception ex) {DMUtils.toLog("MonitorUsersDlg.tasks", ex);}

    //scripts
    try {
    tblScripts.clear();
    tblScripts.withItems(ScriptRun.Current.scriptsUI(FDL.db()));
    } catch (Exception ex) {DMUtils.toLog("MonitorUsersDlg.scripts", ex);}

    //kafka
    try {
      tblKafka.clear();
      tblKafka.withItems(TasksManager.MAIN.kafkaInfo(FDL.db()));
    } catch (Exception ex) {DMUtils.toLog("MonitorUsersDlg.kafka", ex);}

    //rest
    try {
    tblRest.clear();
    tblRest.withItems(ScriptRun.Current.rests(FDL.db()));
    } catch (Exception ex) {DMUtils.toLog("MonitorUsersDlg.rest", ex);}

    // The repaint runs inside access, which holds the session lock while the background thread
    // updates the components; errors are logged.
    UI.getCurrent().access((Command & Serializable) () -> {
      try {
        tbl.refreshAll();
        tblTasks.refreshAll();
        tblScripts.refreshAll();
        tblKafka.refreshAll();
        tblRest.refreshAll();
      } catch (Exception ex) {DMUtils.toLog("MonitorUsersDlg.access", ex);}
      });
  }

  private void kill(String guid) {
    // A false result from killProcess reports a database error. On success the grids reload at
    // once, so the ended session disappears without waiting for the next scheduled run.
    FDL.confirm(LC.disconnectUser+"?", () -> {
      if (!FDL.admin().killProcess(guid))
        FDL.errorDb();
      else
        load();
    });
  }

  //endregion
  //region Locale
  private static class Locale {
    public String usersMon = "Мониторинг системы";
    public String user = "Пользователь";
    public String host = "Компьютер";
    public String role = "Роль";
    public String disconnectUser = "Завершить сеанс";
    public String modeUpdate = "Режим: обновления";
    public String modeWork = "Режим: рабочий";
    public String switchWorkMode = "Переключиться в рабочий режим";
    public String switchUpdateMode = "Переключиться в режим обновления";
    public String users = "Пользователи";
    public String tasks = "Задания";
    public String scripts = "Пользовательские и системные события";
    public String running = "Выполняется: ";
    public String queue = "очередь: ";
    /**
     * Returns the caption set that DmData.LC provides under the key "admin.mon"; the field
     * initialisers above hold the default captions.
     */
    private static Locale OF() {return DmData.LC("admin.mon", Locale.class);}
  }
  //endregion
}
