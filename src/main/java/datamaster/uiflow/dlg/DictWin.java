/*
 * Edits the values of one dictionary in a dialog: a combo picks the dictionary, the grid lists its
 * values, and context-menu, drag-and-drop, import and export actions change them through
 * FDL.admin(). After a successful change, load() refills the grid from the store, so the grid
 * shows stored names and order; renameVal is the one exception and updates the row in place. The
 * dict field is the shared state: the combo change handler replaces it, and every other action
 * reads it.
 */
package datamaster.uiflow.dlg;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.html.Div;

import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.DictVal;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DictWin extends Dlg {
    private Dict dict;
    private final GridFlow<DictVal> tbl;
    private final Locale LC = Locale.OF();

    public static void show (Dict dict) {
        new DictWin(dict).open();
    }

    private DictWin(Dict dct) {
        super(570, 454);
        setTitle(LC.dict);
        this.dict = dct;
        LayoutVG topLayout = content.layoutH(30).withMargin(null, 8, null, 8);
        ComboCtrl cbDicts = topLayout.combo(true);
        tbl = content.grid();
        tbl.colString(dv -> dv.name).setSortable(false).setHeader(header());

        ok.setText(LC.exit);
        cancel.setVisible(false);
        // The export file name uses the attr of the dict passed in, fixed at construction; picking
        // another dictionary later does not change it.
        downExportAnchor("exportdict" + (dict == null ? "" : dict.attr) + ".txt", this::toExportBytes, 250);
        downImportAnchor(null, 50).context()
            .withItem(LC.importWithReplace, () -> importData(0))
            .withItem(LC.importWithAdd, () -> importData(1));
        cbDicts.withChangerTag((val) -> {
            dict = (Dict) val;
            load();
        });
        List<ComboItem> items = StreamDM.streamDM(FDL.admin().dicts()).sorted().mapList(dv -> ComboItem.of(dv.attr, dv.name, dv));
        // A dict passed in with col other than -1 is added as an extra combo item, built as a new
        // Dict from its attr, col and name.
        if (dict != null && dict.col != -1) {
            items.add(ComboItem.of(dict.attr, dict.name, Dict.of(dict.attr, dict.col, dict.name)));
        }
        cbDicts.withItems(items);
        if (dict == null) cbDicts.withValueFirst();
        // The item is found by matching both the key against attr and the tag's col, so two items
        // with the same attr but different columns stay distinct.
        ComboItem vItem =  StreamDM.streamDM(cbDicts.items())
                .filterFirst(item -> item.key == dict.attr && ((Dict)item.tag).col == dict.col);
        cbDicts.setValue(vItem);
        tbl.contextMenu(gcm-> initMenu(gcm, false), gcm -> initMenu(gcm, true));
        // After a drop the ids are sent in their new grid order; the grid is reloaded only when
        // the store accepts that order.
        tbl.dragDrop(() -> {
            List<Integer> orders = tbl.stream().mapList(dv -> dv.id);
            if (FDL.admin().setDictOrder(dict, orders)) load();
        });
    }

    private Component header() {
        Div div = new Div();
        div.setText(LC.dictVal);
        div.setHeight("26px");
        return div;
    }

    private void load() {
        tbl.clear();
        tbl.addAll(FDL.admin().dictVals(dict));
        tbl.refreshAll();
    }

    private byte[] toExportBytes() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (PrintWriter writer = new PrintWriter(os)) {
            // Writes one value per line ending in CRLF; try-with-resources closes the writer,
            // which flushes it into os before toByteArray reads it.
            tbl.stream().forEach(dv -> writer.print(dv.name + "\r\n"));
        }
        return os.toByteArray();
    }

    private void initMenu(GridContextMenu<DictVal> cm, boolean header) {
        // Without a dictionary there is no menu. The header menu only offers add; a row menu also
        // offers rename and delete of the selected row.
        if (dict == null) return;
        cm.addItem(LC.addVal, e -> Dlg.rename(LC.dictVal, "", this::addVal));
        if (!header) {
            cm.addItem(LC.change, e -> Dlg.rename(LC.dictVal, tbl.selected().name, this::renameVal));
            cm.addItem(LC.del, e -> FDL.confirm(String.format(LC.delVal, tbl.selected().name),
                res -> { if (res) if (FDL.admin().delDictVal(dict, focusOrder())) load(); else FDL.errorDb(); }));
        }
    }

    private void addVal(String val) {
        int id;
        // -1 means the add failed; otherwise the grid reloads and the new row is selected by the
        // returned id.
        if ((id = FDL.admin().addDictVal(dict, val)) == -1) FDL.errorDb();
        else { load(); tbl.select(tbl.stream().filterFirst(dv -> dv.id == id)); }
    }

    private int focusOrder() {
        // Gives -1 when no row is selected.
        return tbl.selected() == null ? -1 : tbl.selected().id;
    }

    private void renameVal(String val) {
        // On success the selected row is renamed in place and redrawn, with no reload.
        if(FDL.admin().setDictVal(dict, focusOrder(), val)) {
            DictVal dv = tbl.selected();
            dv.name = val;
            tbl.refresh(dv);
        } else FDL.errorDb();
    }

    /**
     * Mode 0 is wired to the replace menu item and 1 to the add item.
     */
    private void importData(int mode) {
        UploadDlg.bytes(bytes -> {
            List<String> lines = readLines(bytes);
            FDL.admin().importDict(dict, lines, mode);
            load();
        });
    }

    private List<String> readLines(byte[] buf) {
        try {
            String sCurrentLine;
            List <String> lst = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(new ByteArrayInputStream(buf)))) {
                while ((sCurrentLine = br.readLine()) != null) {
                    // Repeats are dropped and first-seen order is kept: lines a, b, a give [a, b].
                    // A blank line is kept once.
                    if (!lst.contains(sCurrentLine)) lst.add(sCurrentLine);
                }
            }
            return lst;
        } catch (IOException e) {
            // On a read error the failure is logged and an empty list goes to importDict.
            DMUtils.toLog("DictWin.readLines", e);
            return new ArrayList<>();
        }
    }

    /**
     * Default labels; OF asks UIData.LC for the instance stored under "dlg.dict" for this class.
     */
    private static class Locale {
        public String dict = "Словарь";
        public String exit = "Выход";
        public String importWithReplace = "с полной заменой словаря";
        public String importWithAdd = "с добавлением новых значений";
        public String dictVal = "Значение словаря";
        public String addVal = "Добавить значение";
        public String change = "Изменить";
        public String del = "Удалить";
        public String delVal = "Удалить значение: %s?";

        private static DictWin.Locale OF() {
            return (DictWin.Locale) UIData.LC("dlg.dict", DictWin.Locale.class);
        }
    }
}
