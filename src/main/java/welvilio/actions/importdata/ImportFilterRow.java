/*
 * Models one row of a table that assigns imported files to cells by file extension. Rows are built
 * from saved arrays in two ways. toRun builds a row for running an import and also fills the
 * lowercase extension set. The first `of` builds a row for editing. The other `of` matches a saved
 * row to a Type by its order. collect writes a row back as index, filter and "1"/"0". An edited
 * row must first be bound with init to the grid holding all rows, because canNotFill, wrongExts
 * and hasExts scan that grid. check works only on rows from toRun, since only they fill exts.
 */
package welvilio.actions.importdata;

import datamaster.db.dataobjects.Type;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Модель строки заполнения колонки для фильтрации файлов для импорта
 */
public class ImportFilterRow {
    /**
     * Индекс ячейки
     */
    int pos;
    /**
     * Наименование ячейки
     */
    String cell;
    /**
     * Расширения файлов, относящихся к ячейке, через пробел
     */
    String filter;
    /**
     * Флаг исключающего фильтра
     */
    boolean exclude;
    /**
     * Расширения ячейки в нижнем регистре
     */
    Set<String> exts;

    /**
     * Создание строки для выполнения импорта
     * 0 - индекс; 1 - фильтр; 2 - исключение (флаг ; 1/0)
     *
     * @param data сохранённые данные строки
     * @return строка
     */
    static ImportFilterRow toRun(Object[] data) {
        ImportFilterRow item = new ImportFilterRow();
        item.pos = DMUtils.parseIntO(data[0]);
        item.filter = DMUtils.assertNull(data[1]);
        // The split is on single spaces, so "pdf  tif" yields "pdf", "" and "tif", and the empty
        // entry ends up in the set.
        String[] ssplit = item.filter.split("[ ]");
        item.exts = StreamDM.streamDM(ssplit).mapSet(String::toLowerCase);
        // The row is exclusive only when the third element parses to exactly 1.
        item.exclude = 1 == DMUtils.parseIntO(data[2]);
        return item;
    }

    static ImportFilterRow of(Object[] data) {
        ImportFilterRow row = new ImportFilterRow();
        row.pos = DMUtils.parseIntO(data[0]);
        row.filter = DMUtils.assertNull(data[1]);
        row.exclude = DMUtils.is1(DMUtils.assertNull(data[2]));
        return row;
    }

    static ImportFilterRow of(Type cell, List<ImportFilterRow> filters, AtomicBoolean ab) {
        // A saved row whose pos equals the cell's order is reused; otherwise a blank row is
        // created.
        ImportFilterRow row = StreamDM.streamDM(filters).filterFirst(r -> r.pos == cell.order);
        if (row == null) {
            row = new ImportFilterRow();
            row.pos = cell.order;
            row.filter = "";
            row.exclude = false;
        }
        row.cell = cell.name;
        // The shared flag lets only the first empty-filter row across successive calls stay empty;
        // later empty rows become skipped. For example, with filters "", "" and "pdf", the second
        // row gets "-".
        if (DMUtils.isEmpty(row.filter)) {
            if (ab.get()) row.filter = SKIP_CELL;
            else ab.set(true);
        }
        return row;
    }

    ImportFilterRow init(GridFlow<ImportFilterRow> tbl) {
        this.tbl = tbl;
        return this;
    }

    boolean isSkip() {
        return SKIP_CELL.equals(filter);
    }

    Object[] collect() {
        return new Object[]{DMUtils.assertNull(pos), filter, exclude ? "1" : "0"};
    }

    private static final String SKIP_CELL = "-"; // ячейка исключается из обработки
    private GridFlow<ImportFilterRow> tbl;

    boolean canNotFill() {
        // True when at least one other row in the grid still accepts files, so this row may be
        // switched to not filled.
        return tbl.stream().filter(row -> row.pos != pos).anyMatch(row -> !row.isSkip());
    }

    boolean notFill() {
        return canNotFill() && isSkip();
    }

    String dlgFilter() {
        // The skip marker is shown to the user as an empty field.
        return notFill() ? "" : filter;
    }

    void edit(boolean noFill, String exts, boolean exclude) {
        // Choosing not to fill stores the marker and always clears the exclusive flag.
        this.filter = noFill ? SKIP_CELL : exts;
        this.exclude = !noFill && exclude;
    }

    boolean wrongExts(String exts, ImportDirFilterTuneDlg.Locale LC) {
        if (DMUtils.isEmpty(exts)) return false;
        // проверка на неоднозначность расширения
        Map<String, String> mpExts = new HashMap<>();
        // Maps each lowercase extension of the other qualifying rows to that row's cell name; when
        // an extension repeats, the later row wins.
        tbl.stream().withAll(this::hasExts, row -> extsStream(row.filter).forEach(s -> mpExts.put(s, row.cell)));
        // Takes the first new extension already claimed by another cell and reports it together
        // with that cell's name.
        String exFlt = extsStream(exts).filterFirst(mpExts::containsKey);
        if (DMUtils.isNotEmpty(exFlt)) {
            FDL.error(String.format(LC.valInCell, exFlt, mpExts.get(exFlt)));
            return true;
        }
        return false;
    }

    boolean hasExts(ImportFilterRow row) {
        // Exclusive lists claim no extension, on either side.
        return row.pos != pos && DMUtils.isNotEmpty(row.filter) &&
                !row.isSkip() && !row.exclude && !exclude;
    }

    StreamDM<String> extsStream(String exts) {
        return StreamDM.streamDM(exts.split("[ ]")).map(String::toLowerCase);
    }

    boolean check(String ext) {
        // Skipped rows never accept a file. Because exts is lowercase, ext must be lowercase to
        // match. With "pdf tif", "pdf" is accepted and "jpg" is not; the exclusive flag reverses
        // both results.
        if (isSkip()) return false;
        if (exts.contains(ext))
            return !exclude;
        else return exclude;
    }

}
