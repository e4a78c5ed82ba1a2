/*
 * Runs a three-tab dialog that turns an uploaded directory tree, or a loose set of uploaded files,
 * into nodes under a start node. Tab 0 loads the settings. Tab 1 offers a directory upload or a
 * multi-file upload, and either one finishing leads into tab 2, which starts a background worker.
 * The worker rebuilds each file's folder chain as folder nodes, cached by path in parentPaths,
 * then creates a node for every file that passes the extension filter. It uploads the file into
 * that node, fills attributes from settings, file properties or PDF metadata, and runs the type's
 * script. Progress and log lines go back through UI.access, and at the end the upload state is
 * reset.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.progressbar.ProgressBar;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.TabButtons;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.UploadCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.card.CardWorker;
import welvilio.common.FileWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Диалог импорта файлз из дир
 */

public class ImportDirDlg extends Dlg {
    // параметры импорта
    private final ImportDirSettings settings;
    // загрузка файлов директории
    private final UploadDirCtrl upload;
    // файлы через multiupload
    private List<UploadDirCtrl.FileInfo> multiFiles;
    // создание объекта
    private final Function<Node, Long> createObject;
    // протокол импорта
    private MemoCtrl notesArea;
    // основная обертка
    private LayoutVG panel;
    // кнопки панели
    private TabButtons tabButtons;
    // состояние импорта
    private ProgressBar progressBar;
    // типы атрибутов
    private Map<Integer, Integer> attrTypes = null;
    // связи путь - node_id
    private final Map<String, Long> parentPaths = new HashMap<>();
    // список аттрибутов по умолчанию
    private static final List<String> pdfDefaultAttrs = List.of("title", "author", "subject", "keywords", "creator", "producer", "created", "modified");

    // если загрузка без папок
    private boolean onlyFiles = false;
    // локализация
    private final Locale LC = Locale.OF();

    // главная static точка входа
    public static void show(long startNode, CardWorker cardWorker) {
        // Every created node goes through the card worker; the id it returns is treated as a
        // failure when it is -1 by createFolder and createNode.
        ImportDirDlg dlg = new ImportDirDlg(startNode, nd -> cardWorker.addNode(nd.id, nd.type, nd.label, false, false));
        dlg.addOpenedChangeListener(e ->
        {
            // When the dialog closes, the selected tree node is refreshed so the imported nodes
            // show; this is skipped when the card worker has no catalog tree.
            if (!e.isOpened() && (cardWorker.catalogTree() != null))
                cardWorker.catalogTree().refreshSelected();
        });
        dlg.open();
    }

    // конструктор
    private ImportDirDlg(long startNode, Function<Node, Long> createObject) {
        super("", 700, 450, true);
        setTitle(LC.importFileDir);
        this.createObject = createObject;
        settings = new ImportDirSettings(startNode);
        // When the directory upload finishes it calls importTabOpen, which jumps straight to the
        // import tab.
        upload = new UploadDirCtrl(this::importTabOpen);
        initTabs();
    }

    private void initTabs() {
        tabButtons = new TabButtons(this::openTab, LC.tabButtons);
        // At first only the settings and source tabs are enabled; tab 2 is enabled only after an
        // upload finishes.
        tabButtons.enableButtons(0, 1);
        panel = content.layoutVFull();
        content.add(tabButtons);
        openTab(0);
    }

    private void importTabOpen() {
        // Writes log event 311 for the start node, with its path as info item 1, before the import
        // starts.
        FDL.admin().writeLog(LogEvent.of(311).withId(settings.startNode).withInfo(1, FDL.node().path(settings.startNode)));
        tabButtons.enableButtons(0, 1, 2);
        tabButtons.click(2);
        openTab(2);
    }

    private void openTab(int idx) {
        // The source tab needs valid start parameters; otherwise the user is sent back to settings
        // and the panel is not rebuilt.
        if ((idx == 1) && !settings.checkStartParams()) {
            tabButtons.click(0);
            return;
        }

        // Every tab rebuilds the shared panel from scratch.
        panel.removeAll();

        // настройки
        if (idx == 0) {
            settings.load(panel);
            tabButtons.enableButtons(0, 1);
        }

        // выбор источника
        else if (idx == 1) {
            panel.add(upload); // директория
            upload.setHeight("32px");
            upload.setDirectory();
            // A multi-file upload switches to onlyFiles mode: each FileInfo is built from the
            // uploaded file data, and every file goes directly under the start node.
            UploadCtrl uc = UploadCtrl.multiFile().withFinishedFiles(files -> {
                onlyFiles = true;
                multiFiles = StreamDM.streamDM(files).mapList(fd -> {
                    UploadDirCtrl.FileInfo fi = new UploadDirCtrl.FileInfo();
                    fi.name = fd.getFileName();
                    fi.path = fd.getFile().getPath();
                    fi.data = fd;
                    return fi;
                });
                importTabOpen();
            });
            panel.add(uc); // файлы
        }

        // ход импорта
        else
            startImport();
    }

    /**
     * Any tab index other than 0 or 1 reaches this method, so opening tab 2 again starts another
     * import run.
     */
    private void startImport() {
        progressBar = ExportImportConfig.progressBar();
        panel.add(progressBar);
        notesArea = panel.memo(LC.importLog, "", 100).withSizeFull().withReadOnly(true);
        progressBar.setValue(0);
        note(LC.startCreatingObjects);
        // createNodes runs through the worker built for the current UI, not inside this call.
        ImportDirSettings.worker(UI.getCurrent(), this::createNodes).start();
    }

    /**
     * Order matters: filter positions are initialised and the path cache is cleared before any
     * file is handled, and completion is reported only after all children are created.
     */
    private void createNodes() {
        settings.initFilePosDef();
        parentPaths.clear();
        createChildren();
        completeNodes();
    }

    /**
     * Returns the node for a file's folder path and creates any missing folders level by level.
     * Each prefix is cached, so path a/b/c fills the keys a, a/b and a/b/c; a later a/b/d reuses a
     * and a/b and creates only d.
     */
    private long parentNode(String path) {
        if (onlyFiles)
            return settings.startNode;

        if (!parentPaths.containsKey(path)) {
            // Each segment becomes a child of the previous segment's node, starting from the start
            // node.
            String[] split = path.split("/");
            AtomicLong parent = new AtomicLong(settings.startNode);
            AtomicReference<String> aFolder = new AtomicReference<>("");
            StreamDM.streamDM(split).forEach(folder -> {
                if (DMUtils.isEmpty(aFolder.get()))
                    aFolder.set(folder);
                else
                    aFolder.set(aFolder.get() + "/" + folder);
                if (!parentPaths.containsKey(aFolder.get())) {
                    int folderType = settings.folderType;
                    long node = createFolder(parent.get(), folderType, folder);
                    // The folder type's script runs in mode 1 only for folders that were actually
                    // created.
                    if (node != -1)
                        FDL.mine().runScript(ScriptRun.ofMode(node, folderType, 1));
                    parentPaths.put(aFolder.get(), node);
                }
                parent.set(parentPaths.get(aFolder.get()));
            });
            parentPaths.put(path, parent.get());
        }
        return parentPaths.get(path);
    }

    private void createChildren() {
        // The file count comes from the list that matches the mode. With zero files no node is
        // created, but createNodes still calls completeNodes.
        int filesCount = onlyFiles ? multiFiles.size() : upload.fileCount();
        if (filesCount == 0)
            return;
        // For directory uploads the directory control's list is placed in multiFiles, so one loop
        // handles both modes.
        if (!onlyFiles) multiFiles = upload.uploaded;
        AtomicInteger ai = new AtomicInteger(0);
        StreamDM.streamDM(multiFiles).forEach(fi -> {
            long parent = parentNode(fi.path);
            String ext = DMUtils.lower(fileAttr(2, fi));
            // The lowercase extension is mapped to a file position; -1 means the file is skipped
            // and gets no node.
            int filePos = settings.checkFilter(ext);
            if (filePos != -1) {
                String nameWithoutExt = fileAttr(0, fi);
                int fileType = settings.fileType;
                long node = createNode(parent, fileType, nameWithoutExt, filesCount, ai);
                if (node != -1) {
                    setNodeAttrs(fileType, node, fi);
                    // For position 1000, a file cell named after the file is added to the node
                    // before the upload.
                    if (filePos == 1000)
                        FileWorker.addFileCell(node, fi.name, 0);
                    // A failed upload is only logged; the node is kept and its type script still
                    // runs. PDF metadata is read only after a successful upload, because it comes
                    // from the stored file.
                    if (fi.data == null || !FileWorker.uploadFile(FileNode.of(node, filePos), fi.name, fi.data.getFile(), true))
                        note(LC.errorFile + nameWithoutExt + ".");
                    else if (hasExt(fi.name, "pdf"))
                        setPdfAttrs(fileType, node, filePos);
                    FDL.mine().runScript(ScriptRun.ofMode(node, fileType, 1));
                }
            }
        });
    }

    private long createFolder(long parent, int type, String label) {
        long node = createObject.apply(Node.of(parent, type, label));
        // The log note is posted through UI.access because this code runs on the import worker.
        UI.getCurrent().access(() -> note(node == -1 ? LC.errorObject + label : LC.objectCreated + label));
        return node;
    }

    private long createNode(long parent, int type, String label, int total, AtomicInteger index) {
        long node = createObject.apply(Node.of(parent, type, label));
        UI.getCurrent().access(() -> {
            // The bar uses the index before it is incremented, so with 4 files it shows 0, 0.25,
            // 0.5 and 0.75; it reaches 1.0 only in completeNodes.
            progressBar.setValue((float) index.getAndIncrement() / total);
            if (node == -1)
                note(LC.errorObject + label);
            else
                note(LC.objectCreated + label);
        });
        return node;
    }

    /**
     * Applies the type's configured attributes in three passes. Fixed values (source 2) come
     * first, with TODAY replaced by today's short date. File properties (source 0) come next,
     * where val is a fileAttr code. Recalc entries come last and are computed by calcAttr after
     * the other values are on the card.
     */
    private void setNodeAttrs(int type, long node, UploadDirCtrl.FileInfo file) {
        List<ImportAttrRow> attrs = settings.xmlTypeAttrs(type);
        if (DMUtils.isEmpty(attrs))
            return;
        // не пересчитываемые
        StreamDM.streamDM(attrs).withAll(
                item -> ((item.source == 2) && !isRecalc(item.val)),
                item -> {
                    if ("TODAY".equalsIgnoreCase(item.val))
                        item.val = DMUtils.strDateShort();
                    setAttr(node, item.attr, item.val);
                });
        // из файлов
        StreamDM.streamDM(attrs).withAll(
                item -> (item.source == 0),
                item -> setAttr(node, item.attr, fileAttr(DMUtils.parseInt(item.val), file)));
        // пересчитываемые
        StreamDM.streamDM(attrs).withAll(
                item -> ((item.source == 2) && isRecalc(item.val)),
                item -> {
                    Object val = FDL.mine().calcAttr(Attr.ofType(item.attr, type), node, null);
                    if (val != null)
                        FDL.node().setCardValue(item.attr, node, val);
                });
    }

    /**
     * For source 1 rows, val is either an index into pdfDefaultAttrs (0 gives title, 7 gives
     * modified) or, when it is not such an index, a raw metadata key. A missing key or missing
     * metadata gives an empty string, which setAttr skips.
     */
    private void setPdfAttrs(int type, long node, int pos) {
        List<ImportAttrRow> attrs = settings.xmlTypeAttrs(type);
        if (DMUtils.isEmpty(attrs))
            return;
        List<ImportAttrRow> pdfAttrs = StreamDM.streamDM(attrs).filterList(a -> a.source == 1);
        if (DMUtils.isNotEmpty(pdfAttrs)) {
            // The metadata is read once per node and shared by all PDF rows.
            Map<String, String> mpMeta = FileWorker.fileMeta(FileNode.of(node, pos));
            pdfAttrs.forEach(item -> {
                int nAttr = DMUtils.parseInt(item.val);
                String metaAttr;
                if ((nAttr == -1) || (nAttr >= pdfDefaultAttrs.size()))
                    metaAttr = item.val;
                else
                    metaAttr = pdfDefaultAttrs.get(nAttr);
                setAttr(node, item.attr, DMUtils.isEmpty(mpMeta) ? "" : mpMeta.getOrDefault(metaAttr, ""));
            });
        }
    }

    // установка аттрибута с контролем на тип
    private void setAttr(long node, int attr, String sval) {
        // Values that start with PDF. are skipped. Any other value is converted to the attribute's
        // type and written only when the conversion gives a non-null result.
        if (DMUtils.assertNull(sval).startsWith("PDF."))
            return;
        int atp = attrType(attr);
        Object val = realAttrValue(atp, sval);
        if (val != null)
            FDL.node().setCardValue(attr, node, val);
    }

    /**
     * Reports completion on the UI, then resets upload, multiFiles and onlyFiles so a later run
     * starts in directory mode with no leftover files.
     */
    private void completeNodes() {
        UI.getCurrent().access(() -> {
            note(LC.completed);
            FDL.info(LC.completed);
            progressBar.setValue(1.0);
        });
        upload.clear();
        multiFiles = null;
        onlyFiles = false;
    }

    /**
     * Each attribute's type is looked up once and cached for the dialog's lifetime; the map is
     * created on first use.
     */
    private int attrType(int attr) {
        if (attrTypes == null)
            attrTypes = new HashMap<>();
        attrTypes.computeIfAbsent(attr, key -> FDL.conf().attrType(attr));
        return attrTypes.get(attr);
    }

    /**
     * Converts text by attribute type: type 1 becomes an Integer, 4 a LocalDate in dd.MM.yyyy, 5
     * the value 1 when is1 holds and null otherwise, and 11 a Double. Any other type keeps the
     * string. Empty text and failed parses give null, so for example '12a' on a type 1 attribute
     * leaves it unset.
     */
    private Object realAttrValue(int atp, String val) {
        if (DMUtils.isEmpty(val))
            return null;
        switch (atp) {
            case 1:
                return realInt(val);
            case 4:
                return DMUtils.parseLocalDate(val, "dd.MM.yyyy");
            case 5:
                return DMUtils.is1(val) ? 1 : null;
            case 11:
                return realDbl(val);
        }
        // String default
        return val;
    }

    private Integer realInt(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception ex) {
            return null;
        }
    }

    private Double realDbl(String val) {
        try {
            return Double.parseDouble(val);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For a file named report.pdf, code 0 gives the name used as the node label and code 2 the
     * extension used by the filter. Codes 4 and 5 read the underlying file, and any other code
     * returns an empty string.
     */
    private String fileAttr(int cmd, UploadDirCtrl.FileInfo file) {
        if (cmd == 0)      // файл название
            return FileNode.baseName(file.name);
        if (cmd == 1)      // файл полное
            return file.name;
        if (cmd == 2)      // расширение
            return FileNode.ext(file.name);
        if (cmd == 3)      // путь
            return file.path;
        if ((cmd == 4 || cmd == 5) && file.data == null)
            return "";
        if (cmd == 4)      // дата модификации
            return DMUtils.strDateShort(file.data.getFile().lastModified());
        if (cmd == 5)      // размер файла
            return DMUtils.assertNull(file.data.getFile().length());
        return "";
    }

    private void note(String val) {
        ExportImportConfig.note(notesArea, val);
    }

    /**
     * Matches 'recalc' in any letter case, which splits source 2 rows into fixed and recalculated
     * ones.
     */
    private boolean isRecalc(Object val) {
        return (val != null) && "recalc".equalsIgnoreCase(val.toString());
    }

    // ==============  PUBLIC

    // проверка расширения файла
    public static boolean hasExt(String fileName, String ext) {
        // A case-insensitive suffix test on a dot plus ext: 'A.PDF' matches 'pdf', but a file
        // named just 'pdf' does not.
        return DMUtils.lower(fileName).endsWith("." + DMUtils.lower(ext));
    }

    // ============== LOCALE

    private static class Locale {
        /**
         * The field initialisers hold the default texts; OF loads the instance through DmData.LC
         * under the key import.dir.
         */
        public String importFileDir = "Импорт файловой директории",
                tabButtons[] = new String[]{"1. Настройки", "2. Выбор источника", "3. Ход импорта"},
                importLog = "Журнал импорта",
                startCreatingObjects = "Начало создания объектов",
                errorFile = "Ошибка подключения файла: ",
                errorObject = "Ошибка создания объекта: ",
                objectCreated = "Создан объект: ",
                completed = "Импорт файлов завершён";

        private static Locale OF() {
            return (Locale) DmData.LC("import.dir", Locale.class);
        }
    }
}
