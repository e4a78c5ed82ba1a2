/*
 * Imports an uploaded folder as a numbered series of scan objects under startNode. show wires in a
 * callback that creates each object through the card worker. The constructor displays
 * UploadDirCtrl, whose completion calls initImportPanel. That panel lists the files and, when
 * scans already exist, shows a grid where one row can be marked "after" or "before" to choose
 * where the new numbering starts. The import button validates labels with checkNumbers and then
 * runs createNodes in a worker. createNodes creates one object per file and attaches each file
 * through UI.access. In the grid, Node.hasChild holds the "after" mark and Node.mode == 1 holds
 * the "before" mark.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Node;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.card.CardWorker;
import welvilio.common.FileWorker;

import java.util.List;
import java.util.function.Function;

/**
 * Диалог импорта сканов документов
 */
public class ImportScansDlg extends Dlg {

    private final long startNode;
    private final int scanType;
    private MemoCtrl notesArea;
    private ProgressBar progressBar;
    private GridFlow<Node> tbl;
    private final Function<Node, Long> createObject;
    private final UploadDirCtrl upload;
    private final Locale LC = Locale.OF();

    public static void show(long startNode, int scanType, CardWorker cardWorker) {
        ImportScansDlg dlg = new ImportScansDlg(startNode, scanType, nd ->
                cardWorker.addNode(nd.id, nd.type, nd.label, false, false));
        // при закрытии диалога обновить дерево; карточку обновить при любом изменении состояния
        dlg.addOpenedChangeListener(e -> {
            // The listener fires on both open and close. The tree is refreshed only on close, but
            // the card is reloaded every time.
            if (!e.isOpened() && cardWorker.catalogTree() != null)
                cardWorker.catalogTree().refreshSelected();
            cardWorker.iCard().reload();
        });
        dlg.open();
    }

    /**
     * Создание диалога импорта сканов
     *
     * @param startNode    Объект, к которому создается скан
     * @param scanType     тип скана
     * @param createObject создание объекта скана
     */
    private ImportScansDlg(long startNode, int scanType, Function<Node, Long> createObject) {
        super("", 650, 600, true);
        setTitle(LC.importFiles);
        this.startNode = startNode;
        this.scanType = scanType;
        this.createObject = createObject; // cardWorker::addNode - возвращает id
        // Загрузка папки с файлами
        this.upload = new UploadDirCtrl(this::initImportPanel);
        // Switches the upload input to folder selection. When all uploads finish, initImportPanel
        // runs.
        upload.setDirectory();
        content.add(upload);
    }

    /**
     * Создание панели импорта и обработка файлов
     */
    private void initImportPanel() {
        // The log entry is written before the empty check, so an upload with no files is logged
        // too.
        FDL.admin().writeLog(LogEvent.of(311).withId(startNode).withInfo(1, FDL.node().path(startNode)));
        if (DMUtils.isEmpty(upload.uploaded)) {
            FDL.error(LC.fileNotUpload);
            // Returning here keeps the upload control on screen so the user can try again.
            return;
        }
        content.removeAll();
        content.spanBold(String.format(LC.filesUploaded, DMUtils.assertNull(upload.uploaded.size())));
        content.memo(StreamDM.streamDM(upload.uploaded).map(fi -> fi.name).join("\n"), 80).withReadOnly(true);
        // построение панели нумерации существующих сканов (до, после)
        List<Node> children = FDL.node().scans(startNode);
        if (DMUtils.isNotEmpty(children)) {
            tbl = content.grid(true);
            tbl.withHeight(120);
            tbl.withColStr(LC.label, nd -> nd.label)
                    .withColStr(LC.fileName, nd -> nd.file)
                    .withColCtrlKey("after", LC.after, 50, nd -> beforeAfterCheck
                            (false, nd.id, nd.hasChild))
                    .withColCtrlKey("before", LC.before, 50, nd -> beforeAfterCheck
                            (true, nd.id, nd.mode == 1));
            // Both marks are reset before the rows are shown, so no insertion point starts out
            // selected.
            children.forEach(ni -> {
                ni.hasChild = false;
                ni.mode = 0;
            });
            tbl.addAll(children);
            tbl.refreshAll();
        }
        // запуск импорта с проверкой нумерации
        content.btn(LC.importS, () -> {
            // A null result means some existing label is not made only of digits or is shorter
            // than five characters.
            int[] startIndexes = checkNumbers();
            if (startIndexes == null) {
                FDL.error(LC.renumberNeed);
                return;
            }
            progressBar.setValue(0);
            note(LC.startCreatingObjects);
            // создание объектов с привязкой файлов
            ImportDirSettings.worker(UI.getCurrent(), () -> createNodes(startIndexes)).start();
        }).asOk();
        content.btn(LC.exit, this::close);
        // The progress bar is created after the button, but the button's handler reads it only
        // when clicked, by which time it exists.
        progressBar = ExportImportConfig.progressBar();
        content.add(progressBar);
        notesArea = content.memo(LC.importLog, "", 100).withSizeFull().withReadOnly(true);
    }

    /**
     * Создание объектов
     *
     * @param indexes пары начальных индексов
     */
    private void createNodes(int[] indexes) {
        if (DMUtils.isEmpty(upload.uploaded)) return;
        // idx runs from 1 to the file count inclusive and is used directly in labels, so the
        // 0-based file list is read at idx - 1.
        StreamDM.intRangeClosed(1, upload.uploaded.size(), idx -> {
            // создание Node в потоке импорта
            String sidx = formatIndex(indexes, idx);
            // The object is created outside UI.access. A result of -1 means failure, and in that
            // case no file is attached.
            long node = createObject.apply(Node.of(startNode, scanType, sidx));
            // обновление интерфейса и привязка файла к созданному скану
            UI.getCurrent().access(() -> {
                if (node == -1) note(LC.errorObject + sidx);
                else {
                    // Progress is the fraction of files processed; for example, the 3rd of 4 files
                    // sets 0.75.
                    progressBar.setValue((float) idx / upload.uploaded.size());
                    note(LC.objectCreated + sidx);
                    // загрузка очередного файла
                    if (upload.uploaded.get(idx - 1).data == null || !FileWorker.uploadFile(FileNode.of(node, 0), upload.uploaded.get(idx - 1).name,
                            upload.uploaded.get(idx - 1).data.getFile(), true))
                        note(LC.errorFile + upload.uploaded.get(idx - 1).name + ".");
                }
            });
        });
        // завершение
        UI.getCurrent().access(() -> {
            note(LC.importCompleted);
            FDL.info(LC.importCompleted);
            upload.clear();
        });
    }

    /**
     * Создание контрола для проставления отметки о наличии скана после/до (true/false)
     *
     * @param isBefore флаг, вставляется ли скан до/после
     * @param idn      id Node, для которого вставляется/аппендится скан
     * @param val      начальное значение отметки (true/false)
     * @return контрол True/False
     */
    private CheckCtrl beforeAfterCheck(boolean isBefore, long idn, boolean val) {
        // The changer stores the new value and clears marks on the other rows, so at most one row
        // carries a position mark.
        return CheckCtrl.of("", val).withChanger(eval -> {
            tbl.stream().filter(nd -> nd.id == idn).forEach(nd -> {
                if (isBefore) nd.mode = Boolean.TRUE.equals(eval) ? 1 : 0;
                else nd.hasChild = Boolean.TRUE.equals(eval);
            });
            clearFlags(idn, isBefore);
        });
    }

    /**
     * Очистка существующих флагов наличия скана после/до (true/false)
     *
     * @param idn      id Node, для которого вставляется/аппендится скан
     * @param isBefore флаг, вставляется ли скан до/после
     */
    private void clearFlags(long idn, boolean isBefore) {
        // Every row other than idn loses both marks, and the grid is then redrawn from these
        // fields.
        tbl.stream().forEach(nd -> {
            if (nd.id != idn)
                nd.mode = 0;
            if (nd.id != idn)
                nd.hasChild = false;
        });
        tbl.refreshAll();
    }

    /**
     * Проверка корректности существующей нумерации
     *
     * @return блок корректной нумерации, или null
     */
    private int[] checkNumbers() {
        // idx1 is the base number and idx2 is the mode: 0 continues whole numbers, 1 adds
        // fractional parts under idx1. When several rows are marked, later rows override earlier
        // ones.
        int idx1 = -1, idx2 = 0;
        List<Node> data = tbl == null ? List.of() : tbl.stream().toList();
        for (int i = 0; i < data.size(); i++) {
            String label = data.get(i).label;
            if (label.length() < 5 || label.chars().anyMatch(ch -> ch < '0' || ch > '9'))
                return null;
            // An "after" mark on the last row continues whole numbering. With last label 00003,
            // the result is {4,0}, giving 00004, 00005 and so on. On any other row, for example
            // 00002, the result is {2,1}, giving 00002.0001.
            if (data.get(i).hasChild) {
                idx1 = DMUtils.parseInt(label);
                idx2 = (i == data.size() - 1) ? 0 : 1;
                if (idx2 == 0) idx1++;
            }
            // A "before" mark on 00002 yields {1,1}, so the new scans become 00001.0001,
            // 00001.0002 and so on.
            if (data.get(i).mode == 1) {
                idx1 = DMUtils.parseInt(label) - 1;
                idx2 = 1;
            }
        }
        // With no mark, numbering continues after the last row's label, for example 00003 gives 4.
        // With no existing scans it starts at 1.
        if (idx1 == -1)
            idx1 = DMUtils.isEmpty(data) ? 1 : DMUtils.parseInt(data.get(data.size() - 1).label, 0) + 1;
        return new int[]{idx1, idx2};
    }

    /**
     * Форматирование индекса в зависимости от режима создания Документа: или целое число, или часть (происходит после объекта)
     *
     * @param indexes сегмент значений главного/дробного индекса
     * @param idx     индекс
     * @return Форматированный индекс
     */
    private String formatIndex(int[] indexes, int idx) {
        // Whole mode: {4,0} with idx 2 gives "00005". Fractional mode: {2,1} with idx 3 gives
        // "00002.0003".
        if (indexes[1] == 0) return String.format("%05d", indexes[0] + idx - 1); // если целый
        return String.format("%05d", indexes[0]) + "." + String.format("%04d", idx);
    }

    /**
     * Вывод лог-сообщения
     *
     * @param val сообщение
     */
    private void note(String val) {
        ExportImportConfig.note(notesArea, val);
    }

    private static class Locale {
        public String importFiles = "Импорт файлов";
        public String fileNotUpload = "Файл импорта не загружен";
        public String filesUploaded = "Загружен(о) %s файл(-а, -ов)";
        public String label = "Метка";
        public String fileName = "Имя файла";
        public String after = "После";
        public String before = "Перед";
        public String importS = "Импорт";
        public String renumberNeed = "Необходимо произвести перенумерацию индексов страниц";
        public String startCreatingObjects = "Начало создания объектов";
        public String exit = "Выход";
        public String importLog = "Журнал импорта";
        public String errorObject = "Ошибка создания объекта: ";
        public String objectCreated = "Создан объект: ";
        public String errorFile = "Ошибка подключения файла: ";
        public String importCompleted = "Импорт файлов завершён";

        private static Locale OF() {
            return DmData.LC("import.scans", Locale.class);
        }
    }
}
