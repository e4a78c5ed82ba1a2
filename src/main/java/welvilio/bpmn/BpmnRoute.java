/*
 * A Vaadin page at "bpmn" with four tabs: the user's pending tasks, running processes, process
 * models that can be started, and archived processes. load builds the tab buttons and one content
 * panel. tab(idx) clears that panel and rebuilds one view, replacing the shared grid field tbl
 * and, for tasks, formPanel. Selecting a task opens its form, and submitting the form finishes the
 * task, resumes the runner and reloads the task tab. The archive tab pages lazily through
 * fetchLazy and lazyCount, and user names and photos are cached per view instance.
 */
package welvilio.bpmn;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Route;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.BPMNRunner;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.ProcessQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.TabButtons;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoBpmnLogEvent;

import welvilio.DmData;
import welvilio.DmMain;
import welvilio.IconsDM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

@Route(value = "bpmn", layout = DmMain.class)
public class BpmnRoute extends VerticalLayout implements ILazyGridProvider<RunProcess>, HasDynamicTitle {

    /**
     * Holds the labels for this page; load replaces LC with the instance from OF, so every text
     * shown comes from that object.
     */
    private static class Locale {
        public String[] tabs = {"Мои задачи", "Мои процессы", "Запустить процесс", "Архив процессов"};
        public String found = "Найдено: ";
        public String name = "Наименование";
        public String comment = "Комментарий";

        public String system = "Система";

        public String map = "Карта";
        public String log = "Журнал";
        public String abort = "Прервать";
        public String confirmStop = "Прервать процесс и удалить все активные задачи?";

        public String started = "Запущено: ";
        public String completed = "Завершено: ";

        public String bpmnLog = "Журнал процесса.";

        public String taskCanceled = "Задача была отменена. Обновите страницу";
        public String taskNoForm = "Задаче не сопоставлена форма. Обратитесь в службу поддержки";
        public String bpmnProc = "BPMN Процессор";

        private static Locale OF() {
            return DmData.LC("bpmn.route", Locale.class);
        }
    }

    /**
     * Wraps exactly one of task, process or model; each tab reads only the field its own factory
     * set, so the others stay null.
     */
    private static class ItemRow {
        private Bpmn.Task task;
        private RunProcess process;
        private Bpmn bpmn;

        private static ItemRow of(Bpmn.Task task) {
            ItemRow ir = new ItemRow();
            ir.task = task;
            return ir;
        }

        private static ItemRow of(RunProcess process) {
            ItemRow ir = new ItemRow();
            ir.process = process;
            return ir;
        }

        private static ItemRow of(Bpmn bpmn) {
            ItemRow ir = new ItemRow();
            ir.bpmn = bpmn;
            return ir;
        }

    }

    private LayoutVG panel;
    private GridFlow<ItemRow> tbl;
    private LayoutVG formPanel;

    /**
     * User id to display name, filled once by initUsers and read in both directions by userName
     * and userId.
     */
    private Map<Long, String> mpUserName;
    private Map<Long, byte[]> mpUserPhoto;
    /**
     * Total number of archived processes; loadArch sets it before the lazy grid asks lazyCount.
     */
    private int archCount;
    private Locale LC;
    /**
     * Stays empty until load runs.
     */
    private String pageTitle = "";

    /**
     * Builds the page right away only when DmData is already loaded; otherwise load runs later
     * through the callback set in onAttach.
     */
    public BpmnRoute() {
        super();
        setSizeFull();
        if (DmData.loaded()) load();
    }

    public String getPageTitle() {
        return pageTitle;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // The parent is cast to DmMain, so this route must sit inside that layout; the id given to
        // the callback is ignored and the whole page is rebuilt.
        getParent().ifPresent(pc -> ((DmMain) pc).setMainRoute(id -> load()));
    }

    private void load() {
        // If enterBpmn returns true nothing is built, LC stays null and no tab is shown.
        if (DmData.data().enterBpmn()) return;
        LC = Locale.OF();
        String title = DMUtils.assertNull(FDL.admin().option(3, 4));
        String prefix = DMUtils.isEmpty(title) ? "" : title + ". ";
        pageTitle = prefix + LC.bpmnProc;
        TabButtons tabButtons = new TabButtons(this::tab, LC.tabs);
        LayoutVG.of(this).add(tabButtons);
        panel = LayoutVG.of(this).layoutVFull().withMargin(null, 20).withHeightFull(-50);
        tab(0);
    }

    private void tab(int idx) {
        panel.removeAll();
        if (idx == 0) {
            loadActiveTasks();
        } else if (idx == 1) {
            loadActiveProcesses();
        } else if (idx == 2) {
            loadRunTable();
        } else if (idx == 3) {
            loadArch();
        }

    }

    /**
     * Reverse lookup by display name: returns the first matching id, or -1 when no user has that
     * name; with duplicate names the pick follows HashMap order.
     */
    private long userId(String name) {
        initUsers();
        return StreamMap.streamMap(mpUserName).filterVal(name::equals)
                .map((key, val) -> key).first(-1L);
    }

    /**
     * Loads the user list only once; if the call returns null, the map stays empty and is never
     * filled for this view.
     */
    private void initUsers() {
        if (mpUserName == null) {
            mpUserName = new HashMap<>();
            List<User> users = FDL.admin().users();
            if (users != null) mpUserName.putAll(StreamDM.streamDM(users)
                    .toMap(u -> u.id, u -> u.name.isEmpty() ? u.login : u.name));
        }
    }

    /**
     * An id of -1 gets the system icon, and a user without photo bytes gets the generic user icon.
     */
    private ImageCtrl userPhotoResource(long id) {
        if (id != -1) {
            byte[] buf = userPhoto(id);
            return buf == null ? IconsDM.bpmnUser() : ImageCtrl.of(buf);
        } else return IconsDM.bpmnSystem();
    }

    private byte[] userPhoto(long id) {
        if (mpUserPhoto == null) mpUserPhoto = new HashMap<>();
        // computeIfAbsent stores nothing when the loader returns null, so users without a photo
        // are queried again on every call.
        mpUserPhoto.computeIfAbsent(id, key -> FDL.admin().userPhoto(id));
        return mpUserPhoto.get(id);
    }

    private String userName(long id) {
        initUsers();
        return mpUserName.getOrDefault(id, "");
    }


    private void loadArch() {
        LayoutVG top = panel.layoutH(30);
        GridFlow<RunProcess> archLayout = GridFlow.lazy(this);
        archLayout.withColCtrl(p -> processLayout(p, false, p.serverId).ctrl());
        panel.add(archLayout);
        // Fetches a single row only to read resCount, which must be in archCount before refreshAll
        // makes the grid call lazyCount.
        archCount = loadArchProcessPage(0, 1).resCount;
        top.spanBold(LC.found + archCount);
        archLayout.refreshAll();
    }

    private ProcessQuery loadArchProcessPage(int start, int count) {
        ProcessQuery query = ProcessQuery.archive().withInterval(start, count);
        FDL.bpmn().processes(query);
        return query;
    }

    /**
     * Lists the models from all(true); each row's run icon opens TaskDlg with that model's id and
     * name.
     */
    private void loadRunTable() {
        tbl = panel.grid();
        tbl
                .withColCtrl("", 40, md -> ImageCtrl.of(bpmnIcon(md.bpmn.id)).withSize(20).withMargin(4, 2))
                .withColStrSorted("name", LC.name, 0, md -> md.bpmn.name)
                .withColStrSorted("comment", LC.comment, 0, md -> md.bpmn.notes)
                .withColCtrl("", 40, md -> IconsDM.bpmnRun().withCmd(() -> TaskDlg.show(md.bpmn.id, md.bpmn.name)))
                .withColsResizable().withMarginCells()
                .addAll(StreamDM.streamDM(FDL.bpmn().all(true)).mapList(bpmn -> ItemRow.of(bpmn)));

    }

    /**
     * Looks the model up again by id for every row; an unknown id yields null icon bytes.
     */
    private byte[] bpmnIcon(int id) {
        Bpmn bd = FDL.bpmn().item(id);
        return bd != null ? bd.icon : null;
    }

    /**
     * createTable(true) leaves the grid off the panel, because here it goes into the left part of
     * a split whose right part shows the selected task's form.
     */
    private void loadActiveTasks() {
        createTable(true);
        tbl.colCtrl(item -> {
            Bpmn.Task md = item.task;
            LayoutVG infoLayout = LayoutVG.hor(52);
            // The photo is found by matching startUser against display names, so an unmatched name
            // shows the system icon.
            long idu = userId(md.startUser);
            infoLayout.image(userPhotoResource(idu)).withMargin(16).withSize(48);
            LayoutVG ver = infoLayout.layoutVFull();
            // A task whose user is -1 is labelled with the system text instead of its starter's
            // name.
            String uName = md.user == -1 ? LC.system : md.startUser;
            ver.spanBold(uName).withMargin(16, 2);
            if (md.startDate > 0) ver.spanXS(DMUtils.strDateFull(md.startDate)).withMargin(16, 2);
            infoLayout.withClick(() -> tbl.select(item));
            return infoLayout.ctrl();
        });
        tbl.withColCtrl(item -> SpanCtrl.of(item.task.bpmnName + " / " + item.task.name));
        tbl.withColsResizable();

        formPanel = LayoutVG.verFull();
        LayoutVG tblPanel = LayoutVG.verFull();
        LayoutVG topPanel = tblPanel.layoutH(30);
        topPanel.image(IconsDM.refresh()).withMargin(16).withCmd(() -> tab(0));
        tblPanel.add(tbl);
        panel.splitVerPanel(tblPanel.ctrl(), formPanel.ctrl(), 25);
        tbl.clear();
        StreamDM.streamDM(FDL.bpmn().tasks()).withAll(Objects::nonNull, md -> tbl.add(ItemRow.of(md)));
        tbl.refreshAll();
        // The selector is set after rows are added, so selectFirst triggers it and opens the first
        // task's form; with no tasks the form panel is hidden.
        tbl.selector(item -> {
            formPanel.ctrl().setVisible(item != null);
            if (item != null) showTaskPanel(item.task);
        });
        tbl.selectFirst();
    }

    /**
     * Rows cannot be selected here; the three anchor columns open the map window, the log dialog,
     * or a confirmed abort.
     */
    private void loadActiveProcesses() {
        createTable(false);
        tbl.withColCtrl(item -> {
            LayoutVG processLayout = processLayout(item.process, true, -1);
            processLayout.add(MonitorBpmnDlg.initMapPanel(item.process.infoMap));
            return processLayout.ctrl();
        });
        tbl.withColCtrl("", 100, item -> AnchorCtrl.of(LC.map).withCmd(() -> MonitorBpmnDlg.createMapWin(item.process.guid)));
        tbl.withColCtrl("", 100, item -> AnchorCtrl.of(LC.log).withClick(e -> showLog(item.process.guid)));
        // After stopping, the tab is rebuilt so the aborted process drops out of the list.
        tbl.withColCtrl("", 100, item -> AnchorCtrl.of(LC.abort).withCmd(() -> FDL.confirm(LC.confirmStop, () -> {
            FDL.bpmn().stop(item.process);
            tab(1);
        })));
        tbl.withColsResizable();
        tbl.clear();
        ProcessQuery pq = ProcessQuery.active().withInterval(-1, 0);
        FDL.bpmn().processes(pq);
        StreamDM.streamDM(pq.data).forEach(p -> tbl.add(ItemRow.of(p)));
        tbl.refreshAll();
        tbl.selectFirst();
    }


    /**
     * The task view keeps selection enabled and places the grid itself; other callers get a grid
     * added straight to the panel.
     */
    private void createTable(boolean activeTasks) {
        tbl = new GridFlow();
        tbl.withMarginCells();
        if (!activeTasks) {
            tbl.setSelectionMode(Grid.SelectionMode.NONE);
            panel.add(tbl);
        }
    }

    /**
     * Active rows are 52 high with icon, name and start time; archived rows are 90 high and add
     * the counter prefix, a log link and the finish time, so counter is used only when active is
     * false.
     */
    private LayoutVG processLayout(RunProcess process, boolean active, int counter) {
        LayoutVG layout = LayoutVG.ver().withHeight(active ? 52 : 90).withWidthFull();
        LayoutVG hor = layout.layoutH(30);
        if (!active) hor.span(counter + ".").withMargin(16);
        hor.image(bpmnIcon(process.modelId)).withSize(24).withMargin(16);
        hor.spanBold(process.processName).withMargin(16).withWidthFull();
        hor = layout.layoutH(30);
        hor.spanXS(LC.started + DMUtils.strDateFullMin(process.startTimeLD)).withMargin(60);
        if (!active) {
            hor.anchor(LC.log, () -> showLog(process.guid)).withMargin(60);
        }
        if (!active) {
            layout.spanXS(LC.completed + DMUtils.strDateFullMin(process.finishTimeLD)).withWidthFull().withMargin(60);
        }
        return layout;
    }

    /**
     * Nothing opens if the process can no longer be found by guid.
     */
    private void showLog(String guid) {
        RunProcess rp = FDL.bpmn().process(guid);
        if (rp != null) {
            class LWin extends Dlg {
                protected LWin() {
                    super("", 400, 600, true);
                    content.add(logPanel(rp.processLog).withMargin(0, 4));
                }
            }
            new LWin().open();
        }
    }

    /**
     * Each entry in the process log is decoded by MonitorBpmnDlg.logEvent and handed to
     * createLogRowPanel.
     */
    private LayoutVG logPanel(List<byte[]> lData) {
        LayoutVG layout = LayoutVG.ver(true);
        layout.spanBold(LC.bpmnLog);
        StreamDM.streamDM(lData).forEach(bVal -> createLogRowPanel(layout, MonitorBpmnDlg.logEvent(bVal)));
        return layout;
    }

    private void createLogRowPanel(LayoutVG logPanel, ProtoBpmnLogEvent row) {
        // Only UserTask events are shown; other events and entries that decode to null are
        // skipped.
        if ((row != null) && "UserTask".equals(row.event)) {
            logPanel.hr();
            LayoutVG hor = logPanel.layoutH(60);
            String uName = row.user == -1 ? LC.system : userName(row.user);
            hor.image(userPhotoResource(row.user)).withSize(48);
            LayoutVG ver = hor.layoutVFull();
            ver.spanBold(uName).withMargin(16);
            ver.span(DMUtils.strDateFull(row.date)).withMargin(16, 4);
            logPanel.span(MonitorBpmnDlg.parseEventInfo(row.details)).withMargin(null, 4);
        }
    }

    /**
     * Checks run in order: a task that cannot be reloaded shows the cancelled notice, a missing or
     * unknown form name shows the no-form notice, and a missing process kills the task with no
     * message.
     */
    private void showTaskPanel(Bpmn.Task md) {
        formPanel.removeAll();
        int task = md.id;
        Bpmn.Task bpmnTask = FDL.bpmn().task(task, md.bpmnGuid);
        if (bpmnTask == null) {
            FDL.info(LC.taskCanceled);
            return;
        }
        Bpmn bi = FDL.bpmn().item(bpmnTask.model);
        if (bi == null || bpmnTask.form.isEmpty()) {
            FDL.info(LC.taskNoForm);
            return;
        }
        Bpmn.Form bpfi = StreamDM.streamDM(bi.forms).filterFirst(form -> bpmnTask.form.equals(form.name));
        if (bpfi == null) {
            FDL.info(LC.taskNoForm);
            return;
        }
        RunProcess process = FDL.bpmn().process(bpmnTask.bpmnGuid);
        if (process == null) {
            FDL.bpmn().killTask(md.guid, task);
            return;
        }
        // The process log gets a UserTask entry and the serialized process is saved before the
        // form is shown, so every selection of a task adds one entry.
        process.toLog("UserTask", 3, bpmnTask.user, -1, bpmnTask.guid, 50);
        FDL.bpmn().setRun(bpmnTask.bpmnGuid, process.toByteArray());
        // The form callback passes two maps in its list: index 0 holds the input parameters, index
        // 1 the output ones.
        formPanel.add(new TaskLayout(bpfi, null,
                (outVars, lInputOutput) -> finishTasks(bpmnTask, outVars, lInputOutput.get(0), lInputOutput.get(1)),
                process, bpmnTask));
    }

    /**
     * Builds the flat variable map sent with finishTask: input keys get the prefix 'i' and output
     * keys 'o', and entries with an empty key or value are dropped; for example params {amount=5,
     * note=""} and outParams {res=ok} give {iamount=5, ores=ok}.
     */
    private void finishTasks(Bpmn.Task task, Map<String, Object> vars, Map<String, String> params, Map<String, String> outParams) {
        Map<String, String> formVars = StreamDM.streamDM(params.keySet())
                .filter(sKey -> DMUtils.isNotEmpty(sKey) && DMUtils.isNotEmpty(params.get(sKey)))
                .toMap(sKey -> 'i' + sKey, params::get);
        // outParams may be null, in which case only input values are sent.
        if (outParams != null)
            StreamDM.streamDM(outParams.keySet())
                    .withAll(sKey -> DMUtils.isNotEmpty(sKey) && DMUtils.isNotEmpty(outParams.get(sKey)),
                            sKey -> formVars.put('o' + sKey, outParams.get(sKey)));
        boolean bRes = FDL.bpmn().finishTask(task.bpmnGuid, task.id, formVars);
        // The runner resumes on a copy of the client only when finishTask succeeds; a failed
        // finish still reloads the task tab.
        if (bRes) BPMNRunner.resume(FDL.client().copy(), task.bpmnGuid, task.id, vars);
        // Blocks the current request for half a second before the tab is rebuilt; an interrupt is
        // swallowed.
        try {
            Thread.sleep(500);
        } catch (Exception ignored) {
        }
        tab(0);
    }


    @Override
    public Stream<RunProcess> fetchLazy(int offset, int limit, String order, SortDirection direction) {
        // Sort column and direction are ignored and pages come back in query order; with offset 20
        // the rows are numbered 21, 22 and so on.
        List<RunProcess> lst = loadArchProcessPage(offset, limit).data;
        // running row number across pages, shown in the archive list
        StreamDM.intRange(0, lst.size(), i -> lst.get(i).serverId = offset + i + 1);
        return StreamDM.streamDM(lst);
    }

    /**
     * Returns the count read in loadArch, so processes archived after that point are not counted
     * until the tab is opened again.
     */
    @Override
    public int lazyCount() {
        return archCount;
    }
}
