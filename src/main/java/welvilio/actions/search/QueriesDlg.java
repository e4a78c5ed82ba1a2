/*
 * Lists the saved query templates of one mode in a filterable grid, passes the picked one's id and
 * name to the selector callback, and then closes. load rebuilds the grid from the admin store each
 * time it runs: at start, on Find or Enter, after a rename and after an import. Each row also
 * offers rename, export to a file and delete. Import runs in two steps that share importedName:
 * the toolbar callback stores the entered name, then importData reads it once the upload bytes
 * arrive.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.Key;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.DmData;
import welvilio.common.FileWorker;

import java.util.function.BiConsumer;

public class QueriesDlg extends Dlg {

    /**
     * mode selects which query set is read, name-checked and added to.
     */
    private final int mode;
    private final GridFlow<ProtoReport> lbc;
    private final BiConsumer<Integer, String> selector;
    private final EditCtrl tfName;
    private String importedName;
    private final Locale LC = Locale.OF();

    public QueriesDlg(int mode, BiConsumer<Integer, String> selector) {

        super("", 600, 350, true);
        setTitle(LC.templates);

        this.mode = mode;
        this.selector = selector;

        // панель с кнопками и фильтром
        LayoutVG alFind = content.layoutH(42);
        alFind.image(Icons.scriptImport(LC.importS))
                .withMargin(4, 8).withCmd(() -> rename(LC.name, "", str -> {
                    importedName = str;
                    // An empty name stops here with an error, so the upload opens only when there
                    // is a name to save under.
                    if (str.isEmpty())
                        FDL.error(LC.noReportName);
                    else
                        UploadDlg.bytes(this::importData);
                }));
        tfName = alFind.edit(true)
                .withBorder().withPlaceholder(LC.filter).withHeight(26)
                .withMargin(16, 4);
        alFind.btn(LC.find, this::load).asOk().withMargin(4).withHeight(34)
                .addClickShortcut(Key.ENTER);

        lbc = content.grid();
        lbc.colCtrl(ri -> {

            LayoutVG hor = LayoutVG.hor(30);
            hor.anchor(ri.name, () -> run(ri))
                    .withMargin(8, 4).withWidthFull().withEllipsis();
            hor.imageEdit(LC.rename, () -> rename(ri));
            hor.image(Icons.scriptExport()).withCmd(() -> export(ri)).withMargin(8);
            hor.imageDel(() -> del(ri)).withMargin(8);

            return hor.ctrl();
        });
        // Double-click does the same as the name link in run.
        lbc.dblClicker((item, col) -> { selector.accept(item.id, item.name); close(); });
        load();

    }

    /**
     * Rows come sorted by name and filtered by the text field; for example, the filter "inv" keeps
     * only names for which DMUtils.checkContains(name, "inv") holds.
     */
    private void load() {
        lbc.clear();
        StreamDM.streamDM(FDL.admin().queries(mode))
                .filter(this::nameFiltered).sorted(ri -> ri.name).forEach(lbc::add);
        lbc.refreshAll();
    }

    private boolean nameFiltered(ProtoReport ri) {
        String filter = tfName.getValue();
        return DMUtils.isEmpty(filter) || DMUtils.checkContains(ri.name, filter);
    }

    private void run(ProtoReport ri) {
        selector.accept(ri.id, ri.name);
        close();
    }

    private void del(ProtoReport ri) {
        FDL.confirm(String.format(LC.delConfirm, ri.name), () -> {
            // The row leaves the grid only when the store reports that the delete succeeded.
            if (FDL.admin().delQuery(ri.id, ri.name)) lbc.remove(ri);
        });
    }

    private void rename(ProtoReport ri) {
        rename(LC.name, ri.name, str -> {
            // checkQuery returning true means the name is taken in this mode, so nothing is
            // written.
            if (FDL.admin().checkQuery(str, mode))
                FDL.error(LC.nameExists);
            else {
                if (!FDL.admin().setQueryName(ri.id, str)) FDL.errorDb(); else load();
            }
        });
    }

    private void export(ProtoReport ri) {
        // Stored data is Base64 text; it is decoded to raw bytes for the download, the reverse of
        // what importData does.
        String sval = FDL.admin().queryData(ri.id);
        byte[] buf = DMUtils.fromBase64(sval);
        FileWorker.downloadBytes(buf, "rep.bin");
    }


    private void runImport(String data) {
        if (FDL.admin().addQuery(importedName, data, mode))
            load(); else FDL.errorDb();
    }

    private void importData(byte[] bytes) {
        try {
            String sbuf = DMUtils.toBase64(bytes);
            // Existence is checked, ignoring case, against the rows now in the grid, which load
            // has already narrowed by the filter; a match asks before saving.
            boolean isExist = lbc.stream().anyMatch(ri -> importedName.equalsIgnoreCase(ri.name));
            if (isExist) FDL.confirm(LC.confirmExists, () -> runImport(sbuf)); else runImport(sbuf);
        } catch (Exception ex) {
            DMUtils.toLog("QueriesDlg.importData", ex);
        }
    }

    private static class Locale {

        public String name = "Наименование";
        public String templates = "Шаблоны";
        public String importS = "Импорт";
        public String noReportName = "Название отчета не задано";
        public String find = "Найти";
        public String filter = "фильтр по названию";
        public String rename = "Переименовать";
        public String delConfirm = "Удалить шаблон: %s?";
        public String nameExists = "Данное имя уже существует";
        public String confirmExists = "Шаблон существует. Перезаписать?";

        private static Locale OF() {
            return (Locale) DmData.LC("search.queries", Locale.class);
        }
    }
}
