/*
 * Shows running and finished BPMN processes in two lazily paged grids, each driven by a Records
 * provider that builds a ProcessQuery from its own paging, sort and filter state and lets the bpmn
 * service fill it. Buttons on each row open the process details, its event log or an image of its
 * scheme. The log grid decodes each stored byte entry into an event and turns its details text
 * into a localized message through numbered templates. It can also rebuild the variables in effect
 * at any log step by walking the log backward. Scheme images come from the model SVG, with the
 * shapes of active tasks recolored and thickened, converted to PNG. User photos and names are
 * cached per dialog instance in maps that are created on first use.
 */
package welvilio.bpmn;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.ValueProvider;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.ProcessQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.logs.LogSave;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoBpmnLogEvent;

import welvilio.DmData;
import welvilio.IconsDM;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class MonitorBpmnDlg extends Dlg {

  /**
   * Opening the dialog does not call load(); each grid pulls its rows through its lazy provider.
   */
  public static void show() {
    (new MonitorBpmnDlg()).open();
  }

  /**
   * Provider for the grid of running processes; it also owns that panel's toolbar.
   */
  private final Records activeMon;
  /**
   * Provider for the grid of finished processes.
   */
  private final Records archiveMon;
  /**
   * Photo cache keyed by user id, created on first request. computeIfAbsent records no mapping
   * when the loader returns null, so a user without a photo is asked for again on every call.
   */
  private Map<Long, byte[]> mpUserPhoto;
  /**
   * Name cache filled from the full user list on the first userName call.
   */
  private Map<Long, String> mpUserName;
  final Locale LC = Locale.OF();

  private MonitorBpmnDlg() {
    super("", 0, 0, true);

    setTitle(LC.processMon);

    final LayoutVG laActive = LayoutVG.verFull();
    final LayoutVG laArchive = LayoutVG.verFull();

    // Both layouts are created empty; each Records constructor adds its toolbar and grid to the
    // layout it receives.
    content.splitVerPanel(laActive.ctrl(), laArchive.ctrl(), 25);

    activeMon = new Records(laActive, true);
    archiveMon = new Records(laArchive, false);
  }

  /**
   * Reloads both grids. It is wired only to the refresh icon on the active panel's toolbar.
   */
  private void load() {
    activeMon.refresh();
    archiveMon.refresh();
  }

  /**
   * Id -1 marks the system as the actor and gets the system icon. Any other id gets its photo at
   * 20 px, or the generic user icon when there is no photo.
   */
  public ImageCtrl userPhotoResource(long id) {
    if (id != -1) {
      final byte[] buf = userPhoto(id);
      return buf == null ? IconsDM.bpmnUser() : ImageCtrl.of(buf).withSize(20);
    } else
      return IconsDM.bpmnSystem();
  }

  private byte[] userPhoto(long id) {
    if (mpUserPhoto == null) {
      mpUserPhoto = new HashMap<>();
    }
    mpUserPhoto.computeIfAbsent(id, key -> FDL.admin().userPhoto(id));
    return mpUserPhoto.get(id);
  }

  /**
   * The user list is fetched only once. If it comes back null the map stays empty but non-null, so
   * it is not fetched again, and every id then maps to "".
   */
  public String userName(long id) {
    if (mpUserName == null) {
      mpUserName = new HashMap<>();
      final List<User> users = FDL.admin().users();
      if (users != null)
        mpUserName.putAll(
            StreamDM.streamDM(users).toMap(u -> u.id, User::toString));
    }
    return mpUserName.getOrDefault(id, "");
  }

  public static ProtoBpmnLogEvent logEvent(byte[] buf) {
    return DMUtils.toClass(ProtoBpmnLogEvent.class, buf);
  }

  /**
   * Anything from the first "==" on is dropped. A leading "#" marks a template entry: the two
   * characters after it give the template index, and the rest, split on the literal "^^", gives
   * the arguments. For example, "#04Order^^x" gives index 4 and arguments ["Order", "x"], which
   * produces "Создана задача 'Order'"; the extra argument is ignored by String.format. Text
   * without "#" is returned as is.
   */
  public static String parseEventInfo(String info) {
    if (DMUtils.isEmpty(info)) return "";
    // text before ==
    info = info.split("==")[0];

    if (info.startsWith("#")) {
      // log parse
      final int num = DMUtils.parseInt(info.substring(1, 3));
      final Object[] data = info.substring(3).split(Pattern.quote("^^"));
      return logMsg(num, data, info);
    } else return info;
  }

  /**
   * Uses a local dialog class so the scheme for the given guid is built inside the dialog's
   * constructor.
   */
  public static void createMapWin(String guid) {
    class MWin extends Dlg {
      protected MWin() {
        super("", 0, 0, true);
        content.add(createScheme(guid).withMargin(null, 20));
      }
    }
    (new MWin()).open();
  }

  /**
   * When the process is not found, the SVG is requested for model id -1 and the set of elements to
   * highlight is null, so the scheme is drawn without highlighting.
   */
  private static LayoutVG createScheme(String guid) {

    final LayoutVG pnl = LayoutVG.verFull();
    final RunProcess rp = FDL.bpmn().process(guid);
    final int model = rp == null ? -1 : rp.modelId;

    final String svgModel = DMUtils.toStr(FDL.bpmn().svg(model));
    // Guids of the tasks currently active in the run; selectSvgElems highlights these.
    final Set<String> elems = rp == null ? null : rp.activeTasksGuids();

    addSchemePng(pnl, svgModel, elems);

    return pnl;
  }

  /**
   * If the SVG to PNG conversion throws, the error is logged and nothing is added. A null PNG also
   * adds nothing. Width and height are cleared instead of set to fixed values.
   */
  static void addSchemePng(LayoutVG pnl, String svgModel, Set<String> elems) {
    byte[] png;
    try {
      png = RES.svgToPng(DMUtils.toBytes(selectSvgElems(svgModel, elems)));
    } catch (Exception ex) {
      DMUtils.toLog("MonitorBpmnDlg.addSchemePng", ex);
      return;
    }
    if (png != null) {
      final ImageCtrl im = ImageCtrl.of(png);
      im.setWidth(null);
      im.setHeight(null);
      pnl.add(im);
    }
  }

  /**
   * For each guid, this looks for the group `<g id="svg-GUID">` and takes the first tag at or
   * after it that carries bg_frame, or failing that the first `<path`; idx2 is the end of that
   * self-closing tag. Inside that tag the stroke colour becomes #007200 and the stroke width
   * becomes 4. An empty set returns the input unchanged, and any exception logs and returns the
   * original SVG.
   */
  private static String selectSvgElems(String svg, Set<String> elems) {
    try {
      if (!DMUtils.isNotEmpty(elems)) return svg;
      final StringBuilder sb = new StringBuilder(svg);
      elems.forEach(
          sTask -> {
            // The bounds used in the stroke step are taken from this snapshot, made at the start
            // of each guid's pass, while the edits go into sb; the width step reads sb again.
            final String txt = sb.toString();
            if (!txt.contains(sTask)) return;
            final int idxRoot = txt.indexOf("<g id=\"svg-" + sTask + "\">");
            int idx1 = txt.indexOf("bg_frame\"", idxRoot);
            if (idx1 == -1) idx1 = txt.indexOf("<path", idxRoot);
            final int idx2 = txt.indexOf("/>", idx1);
            // Skips the guid when the group or shape is missing, or when the tag end does not come
            // after the shape start.
            if (idxRoot == -1 || idx1 == -1 || idx1 >= idx2) return;
            // Stroke
            int idx3 = txt.indexOf("stroke=\"", idx1);
            // Only a stroke attribute inside the shape tag is changed. The text from `stroke="` up
            // to the quote that is followed by a space is replaced, so the closing quote remains:
            // `stroke="#000" ` becomes `stroke="#007200" `.
            if (idx3 != -1 && idx3 < idx2) {
              int iTempIdx = txt.indexOf("\" ", idx3);
              if (iTempIdx != -1 && iTempIdx < idx2) {
                sb.delete(idx3, iTempIdx);
                sb.insert(idx3, "stroke=\"#007200");
              }
            }
            // Stroke width
            boolean bStyle = false;
            // A stroke-width attribute inside the tag is preferred. Otherwise a CSS
            // `stroke-width:` declaration is searched for, and bStyle records which form was found
            // so the replacement keeps that form.
            final String cur = sb.toString();
            final int idx2w = cur.indexOf("/>", idx1);
            int idx4 = cur.indexOf("stroke-width=\"", idx1);
            if (idx4 == -1 || idx4 >= idx2w) {
              idx4 = cur.indexOf("stroke-width:", idx1);
              bStyle = true;
            }
            if (idx4 != -1 && idx4 < idx2w) {
              int iTempIdx = cur.indexOf("\" ", idx4);
              // The value ends at the next quote followed by a space, or else at the quote that
              // closes the tag. In the CSS form, everything from the declaration to the closing
              // quote is replaced: `style="fill:#fff;stroke-width:1.5"/>` becomes
              // `style="fill:#fff;stroke-width:4"/>`.
              if (iTempIdx == -1 || iTempIdx >= idx2w) iTempIdx = cur.indexOf("\"/", idx4);
              if (iTempIdx != -1 && iTempIdx < idx2w) {
                sb.delete(idx4, iTempIdx);
                if (bStyle) sb.insert(idx4, "stroke-width:4"); else
                sb.insert(idx4, "stroke-width=\"4");
              }
            }
          });
      return sb.toString();
    } catch (Exception ex) {
      DMUtils.toLog("MonitorBpmnDlg.selectSvgElems", ex);
      return svg;
    }
  }

  /**
   * Shows the map as one small-font line in the form "k1 = v1, k2 = v2". An empty map gives an
   * empty layout.
   */
  public static LayoutVG initMapPanel(Map<String, String> mp) {
    final LayoutVG layout = LayoutVG.ver(true);
    if (!DMUtils.isEmpty(mp))
      layout.add(
              SpanCtrl.of(
                  StreamMap.streamMap(mp)
                      .map((key, val) -> key + " = " + val)
                      .join(", "))
          .withFontXS());
    return layout;
  }

  /**
   * Lazy data source and toolbar for one grid. The active flag decides which query is used,
   * whether a finish column and an erase button appear, and how the scheme is shown.
   */
  private class Records implements ILazyGridProvider<RunProcess> {

    private GridFlow<RunProcess> tbl;
    private final SpanCtrl lblInfo;

    /**
     * total is the unfiltered count and is updated only while no filter is set. allCount is the
     * count for the current query, filter included.
     */
    private int total = 0;
    private int allCount = 0;
    /**
     * Uses the same index scale as the column key list in fetchLazy, where 3 is "finish". It
     * changes only when the grid reports a sort order.
     */
    private int sortColIdx = 3;
    private boolean sortAsc = true;

    /**
     * Null means no filter. The filter dialog sets it; the clear-filter icon and erasing the log
     * reset it.
     */
    private List<LogFilter> filter = null;

    private final boolean active;

    private Records(LayoutVG parent, boolean active) {
      this.active = active;
      // Top
      final LayoutVG top = parent.layoutH(30).withMargin(null, 4, null, 4);
      top.spanBold(active ? LC.active : LC.finished).withMargin(16);
      // The first save icon exports with the current filter (allCount rows); the second ignores
      // the filter (total rows).
      top.image(IconsDM.bpmnLogSave()).withMargin(40).withCmd(() -> saveFile(false));
      top.image(IconsDM.bpmnLogSaveAll()).withMargin(8).withCmd(() -> saveFile(true));
      top.image(Icons.filter()).withMargin(40, 2).withCmd(this::setFilter);
      top.image(Icons.filterDel()).withMargin(8, 2).withCmd(() -> {
        filter = null;
        tbl.refreshAll();
      });
      // Erasing the log is offered only on the finished panel.
      if (!active) {
        top.imageDel20(this::eraseLog, true).withMargin(40).withPaddingTop(0)
            .withHint(LC.eraseLog);
      }
      lblInfo = top.spanBold(LC.totalRecords + "0").withMargin(100).withWidth(200);
      if (active) {
        top.fillRatio();
        top.image(IconsDM.refresh()).withCmd(MonitorBpmnDlg.this::load);
      }
      // Table
      tbl = GridFlow.lazy(this);
      parent.add(tbl);
      // Cell components are custom layouts, so each one selects its row on click by hand.
      tbl.withColCtrlSorted("process", LC.process, 0, (ValueProvider<RunProcess, Component> & Serializable) item -> {
            final LayoutVG ly = LayoutVG.hor(24).withClick(() -> tbl.select(item));
            // The model icon is looked up on every render. A missing model passes a null byte
            // array to ImageCtrl.of.
            final Bpmn bd = FDL.bpmn().item(item.modelId);
            final byte[] bytes = bd != null ? bd.icon : null;
            ly.image(ImageCtrl.of(bytes).withSize(20));
            ly.span(item.processName).withMargin(16);
            return ly.ctrl();
          });
      tbl.withColCtrlSorted("user", LC.user, 0, (ValueProvider<RunProcess, Component> & Serializable) item -> {
            final LayoutVG ly = LayoutVG.hor(24).withClick(() -> tbl.select(item));
            ly.image(MonitorBpmnDlg.this.userPhotoResource(item.startUser));
            ly.span(item.startUserName).withMargin(16);
            return ly.ctrl();
          });
      tbl.withColStrSorted("start", LC.started, 150, (ValueProvider<RunProcess, String> & Serializable) item ->
              DMUtils.strDateFullMin(item.startTimeLD));
      if (!active) {
        tbl.withColStrSorted("finish", LC.completed, 150, (ValueProvider<RunProcess, String> & Serializable) item ->
                DMUtils.strDateFullMin(item.finishTimeLD));
      }

      tbl.withColCtrl("", 40, (ValueProvider<RunProcess, Component> & Serializable) item ->
              IconsDM.bpmnInfo().withCmd(() -> showInfo(item.guid)));
      tbl.withColCtrl("", 40, (ValueProvider<RunProcess, Component> & Serializable) item ->
              IconsDM.bpmnTasks().withCmd(() -> showLog(item.guid)));
      tbl.withColCtrl("", 40, (ValueProvider<RunProcess, Component> & Serializable) item ->
              IconsDM.bpmnMap().withCmd(() -> showMap(item.guid)));
      if (active) {
        // Stop column, active grid only. After confirmation it stops the process and then reloads
        // only this grid.
        tbl.withColCtrl("", 40, (ValueProvider<RunProcess, Component> & Serializable) item ->
                IconsDM.bpmnStop().withCmd(() -> FDL.confirm(
                    LC.confirmStop, () -> {
                      FDL.bpmn().stop(item);
                      refresh();
                    })));
      }
      tbl.withColsResizable();
    }

    /**
     * The service fills the query in place with the rows in data and the count in resCount.
     * lazyCount calls this with offset 0 and limit 0 and reads only resCount.
     */
    private ProcessQuery processes(int offset, int limit) {
      final ProcessQuery query = active
          ? ProcessQuery.active() : ProcessQuery.archive();
      query.withAll().withInterval(offset, limit).withSort(sortColIdx, sortAsc).setFilter(filter);
      FDL.bpmn().processes(query);
      return query;
    }

    private void refresh() {
      tbl.refreshAll();
    }

    /**
     * The callback replaces the filter with whatever the dialog collects and reloads the grid.
     */
    private void setFilter() {
      MonFilterDlg.show(filter, win -> {
        filter = win.collectFilter();
        tbl.refreshAll();
      });
    }

    /**
     * When the filter is ignored the total count is used, otherwise the filtered count. Rows are
     * exported in pages of 50: 120 rows gives 2 full pages plus 20 rows, so 3 pages. Each page
     * index is passed to the log call, with a null filter when filters are ignored.
     */
    private void saveFile(boolean ignoreFilters) {
      if ((ignoreFilters && total == 0) || (!ignoreFilters && allCount == 0)) {
        FDL.error(LC.noDataToSave);
        return;
      }

      int all = ignoreFilters ? total : allCount;
      int iPageCount = all / 50;
      if (all % 50 != 0) iPageCount++;
      final List<String> cols = List.of(LC.process, LC.user, LC.started, LC.completed, LC.log);
      LogSave.show(iPageCount, idx -> FDL.bpmn().log(idx, ignoreFilters ? null : filter), cols);
    }

    /**
     * The reset runs even when erasing fails, after the database error is shown: total goes to
     * zero, the filter is cleared and the grid reloads.
     */
    private void eraseLog() {
      FDL.confirm(LC.eraseLog + "?", () -> {
        if (!FDL.bpmn().eraseLog())
          FDL.errorDb();
        // refresh
        total = 0;
        filter = null;
        tbl.refreshAll();
      });
    }

    /**
     * The process is fetched fresh by guid, not taken from the grid row. The details dialog shows
     * the model icon and name, a 48 px user photo, the start time, the finish time for finished
     * runs, and the info map. A run the service no longer returns opens nothing.
     */
    private void showInfo(String guid) {
      final RunProcess process = FDL.bpmn().process(guid);
      if (process == null)
        return;
      class IWin extends Dlg {

        protected IWin() {
          super("", 400, 270, true);

          LayoutVG hor = content.layoutH(30).withMargin(null, 8);
          final Bpmn bd = FDL.bpmn().item(process.modelId);
          final byte[] bytes = bd != null ? bd.icon : null;
          hor.image(bytes).withMargin(4).withSize(20);
          hor.spanBold(process.processName).withMargin(8);

          hor = content.layoutH(70);
          hor.image(userPhotoResource(process.startUser)).withSize(48);
          final LayoutVG ver = hor.layoutVFull().withMargin(16);
          ver.spanBold(process.startUserName);
          ver.span(LC.started + ": " + DMUtils.strDateFullMin(process.startTimeLD))
              .withMargin(null, 8);
          if (!active)
            ver.span(LC.completed + ": " + DMUtils.strDateFullMin(process.finishTimeLD));

          content.add(initMapPanel(process.infoMap));
        }
      }
      (new IWin()).open();
    }

    /**
     * Each element of processLog is one encoded event, decoded row by row in logTable. A run the
     * service no longer returns opens nothing, as in BpmnRoute.
     */
    private void showLog(String guid) {
      final RunProcess process = FDL.bpmn().process(guid);
      if (process == null)
        return;
      class LWin extends Dlg {
        protected LWin() {
          super(LC.bpmnLog, 0, 0, true);
          content.add(logTable(process.processLog)
              .withMargin(0, 4));
        }
      }
      (new LWin()).open();
    }

    /**
     * Finished runs open MapWinDlg, which gets this dialog. Active runs open the static scheme
     * window with their active tasks highlighted.
     */
    private void showMap(String guid) {
      if (!active)
        MapWinDlg.show(guid, MonitorBpmnDlg.this); else
        MonitorBpmnDlg.createMapWin(guid);
    }

    /**
     * Columns are: event icon, date, user, decoded details and a variables button. User id -1 is
     * shown as the system label instead of being looked up.
     */
    private GridFlow<ProtoBpmnLogEvent> logTable(List<byte[]> data) {
      final GridFlow<ProtoBpmnLogEvent> tblLog = new GridFlow<>();
      tblLog
          .withColCtrl((ValueProvider<ProtoBpmnLogEvent, Component> & Serializable) item ->
              IconsDM.bpmnEventIcon(item.event, 40))
          .withColStr((ValueProvider<ProtoBpmnLogEvent, String> & Serializable) item ->
              DMUtils.strDateFull(item.date))
          .withColCtrl((ValueProvider<ProtoBpmnLogEvent, Component> & Serializable) item -> {
            final LayoutVG hor = LayoutVG.hor(40);
            hor.image(userPhotoResource(item.user));
            hor.span(item.user == -1 ? LC.system : userName(item.user))
                .withMargin(8);
            return hor.ctrl();
          })
          .withColStr((ValueProvider<ProtoBpmnLogEvent, String> & Serializable) item ->
              parseEventInfo(item.details));

      tblLog.withColCtrl((ValueProvider<ProtoBpmnLogEvent, Component> & Serializable) item -> {
        // The row index is read when the cell renders. collectVars uses it as a position in data,
        // which works because rows are added in log order by the addAll below.
        int idx = tblLog.index(item);
        return IconsDM.bpmnVars().withCmd(() -> VarsMonDlg.show(collectVars(data, idx)));
      });

      tblLog.addAll(StreamDM.streamDM(data).mapList(MonitorBpmnDlg::logEvent));
      tblLog.withColumns();
      return tblLog;
    }

    /**
     * Walks entries from idx down to 0, and putIfAbsent keeps the first value seen per name, so
     * the latest value at or before the step wins. If entry 0 sets x=1 and entry 2 sets x=5, idx 3
     * yields x=5 and idx 1 yields x=1. Entries that decode to null or carry no vars are skipped.
     */
    private Bpmn.Var[] collectVars(List<byte[]> data, int idx) {
      // collect vars from log
      final Map<String, Bpmn.Var> vars = new HashMap<>();
      StreamDM.intRange(0, idx + 1)
          .sorted(Collections.reverseOrder())
          .map(i -> logEvent(data.get(i)))
          .withAll(il -> il != null && il.vars != null && il.vars.length > 0, il ->
              StreamDM.cycleDM(il.vars, vr -> vars.putIfAbsent(vr.name, Bpmn.Var.of(vr))));
      return vars.values().toArray(new Bpmn.Var[0]);
    }

    /**
     * The stored sort changes only when an order key arrives; otherwise the previous sort stays. A
     * key missing from the list gives index -1 through indexOf.
     */
    @Override
    public Stream<RunProcess> fetchLazy(int offset, int limit, String order, SortDirection direction) {
      if (DMUtils.isNotEmpty(order)) {
        sortColIdx = DMUtils.emptyObject(order) ? -1
            : List.of("process", "user", "start", "finish").indexOf(order);
        sortAsc = direction == SortDirection.ASCENDING;
      }
      return StreamDM.streamDM(processes(offset, limit).data);
    }

    /**
     * The grid's count also refreshes the label. With no filter, total is updated from allCount.
     * With a filter, the label shows the last known total followed by the filtered count:
     * totalRecords + "120, " + shown + "7".
     */
    @Override
    public int lazyCount() {
      allCount = processes(0, 0).resCount;
      if (DMUtils.isEmpty(filter)) {
        total = allCount;
        lblInfo.setText(LC.totalRecords + total);
      } else
        lblInfo.setText(LC.totalRecords + total + ", " + LC.shown + allCount);
      return allCount;
    }
  }

  /**
   * def is the details text with everything from "==" removed. An index outside the template
   * array, or a String.format failure such as a missing argument, returns def; extra arguments are
   * ignored.
   */
  private static String logMsg(int num, Object[] data, String def) {
    String[] mess = Locale.OF().logMessages;
    if (num >= 0 && num < mess.length) {
      try {
        return String.format(mess[num], data);
      } catch (Exception ex) {
        return def;
      }
    } else
      return def;
  }

  /**
   * Default strings; instances are obtained from DmData.LC with the key "bpmn.mon".
   */
  static class Locale {
    public String processMon = "Мониторинг процессов";
    public String active     = "Активные";
    public String finished   = "Завершенные";
    public String eraseLog   = "Очистить журнал";

    public String totalRecords = "Всего записей: ";

    public String process   = "Процесс";
    public String user      = "Пользователь";
    public String started   = "Запущено";
    public String completed = "Завершено";

    public String confirmStop  = "Прервать процесс и удалить все активные задачи?";
    public String noDataToSave = "Не выбраны данные для сохранения";

    public String log      = "Журнал";
    public String bpmnLog  = "Журнал процесса";
    public String system   = "Система";
    public String shown    = "показано: ";
    public String map = "Карта";

    /**
     * Position is the contract here: the two-digit "#NN" index in event details selects entries by
     * order, so inserting or reordering entries shifts every later message, and only indexes 0–99
     * can be addressed. The number of %s placeholders must not exceed the arguments supplied, or
     * logMsg falls back to the raw text.
     */
    public String[] logMessages = new String[] {
        // logNoFlow
        "Скрипт '%s' - не найдена ни одна исходящая связь"  //
        // logStopProcess
        ,"Процесс '%s' прерван пользователем"  //
        // logCompleteFork
        ,"Завершена ветка процесса"  //
        // logWaitFork
        ,"Завершен поток %s. Ожидание завершения оставшихся потоков" //
        // logTaskCreate
        ,"Создана задача '%s'"   //
        // logTaskEmptyTo
        ,"Поле 'кому'(to) не заполнено. Сообщение не отправлено" //
        // logCantCreateTask
        ,"Ошибка создания задачи '%s'"                        //
        // logFailedSubmitRestTask
        ,"Ошибка отправки REST-запроса (%s - %s, vars = %s)"  //
        // logEmptyLoopTimer
        ,"Ошибка запуска граничного таймера задачи. Дополнительная информация доступна в журнале сервиса приложений"    //
        // logZeroLoopTimer
        ,"Ошибка запуска граничного таймера задачи. Не определен цикл таймера"   //
        // logWrongLoopTimer
        ,"Ошибка запуска граничного таймера задачи. Проверьте формат цикла таймера" //
        // logProcessEvent
        ,"Обработана входящая связь %s. Ожидание оставшихся входящих связей"    //
        // logDefaultFlow
        ,"Переход по ветке 'по умолчанию'"  //
        // logCantFindUsers
        ,"Не удалось извлечь пользователей из поля 'кому'(to) = '%s'. Сообщение не отправлено"  //
        // logNoFlows
        ,"Не найдена ни одна входящая связь"  //
        // logUnSupportedElem
        ,"Элемент bpmn не поддерживается"  //
        // logNoBoundTimer
        ,"Сработавший таймер не найден"  //
        // logSubmitRestTask
        ,"REST-запрос отправлен (%s - %s, vars = %s)" //
        // logInvokeScript
        ,"Скрипт '%s' выполнен. Результат выполнения: '%s'"       //
        // logNoScript
        ,"Скрипт '%s' не найден" //
        // logStartTimer
        ,"Запущен таймер '%s' на задачу. Время срабатывания: %s" //
        // logTaskComplete
        ,"Задача '%s' завершена" //
        // logTaskCompleteInterruptByTimer
        ,"Задача '%s' завершена прерывающим таймером" //
        // logTimerNoFlow
        ,"Таймер '%s'. Не найдена ни одна исходящая связь" //
        // logTimerInvoke
        ,"Таймер '%s' сработал" //
        // logNotImplemented
        ,"Функционал не реализован" //
        // logCheckTrue
        , "Проверка условия: '%s' = Истина"
        // logCheckFalse
        , "Проверка условия: '%s' = Ложь"
        // logProcessStarted
        ,"Процесс запущен"
        // logStartNoFlow
        ,"Не найдена ни одна исходящая связь"
        // logNoExecuter
        ,"Задача '%s'. Исполнитель не найден, процесс прерван"
        // logProcessCompleted
        ,"Процесс завершен"    // обычное завершение
        // logCompleteThread
        , "Завершен поток процесса: %s"  // завершение параллельного потока
        // logCompleteTreads
        , "Завершены все потоки. Переход по исходящим связям"
        // logNoMoreThreads
        , "Завершены все потоки. Не найдена ни одна исходящая связь"
        // logFailTask
        , "Ошибка выполнения: Задача '%s'. Исполнитель не найден"  // пользователя не осталось
        // logThrowFail
        , "Ошибка выполнения: Обратитесь в службу поддержки. Информация записана в системных журналах"
        // logNoExecuterException
        , "Ошибка выполнения: Ошибка при выполнении задачи %s. Обратитесь в службу поддержки"
        // logErrorFlow
        , "Переход по исходящим связям"
        // logErrorNoFlow
        , "Не найдена ни одна исходящая связь"
        // logTimerUnsupported
        , "Таймер на данный момент не реализован. Процесс продолжен"
        // logNoMappingFlow
        , "Задача '%s'. Не найдена ни одна исходящая связь"
        // logSubProcessCompleted
        , "Подпроцесс завершен. Выходные переменные не определены"
        // logSubProcessCompletedVars
        , "Подпроцесс завершен. Выходные переменные: %s"
        // logNoUserNameTask
        , "Задача '%s'. Исполнитель не найден (%s)"
        // logMailSent
        , "Отправлено сообщение (кому: '%s', от: '%s', тема: '%s', текст: '%s')"
        // logFailProcess
        , "Процесс '%s' остановлен из-за системной ошибки на сервере"
        // logProcessStopByUser
        , "Процесс '%s' прерван пользователем '%s'"
        // logSubProcessStarted
        , "Подпроцесс запущен ('%s', входные переменные: '%s')"
        // logSubProcessFailedStart
        , "Ошибка при запуске подпроцесса ('%s', входные переменные: '%s')"
        // logTaskRunState
        ,   "Задача в работе (просмотрена исполнителем)"
    };

    private static Locale OF() {
      return (Locale) DmData.LC("bpmn.mon", Locale.class);
    }
  }
}
