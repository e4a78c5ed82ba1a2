/*
 * Holds a loaded workbook as named sheets of rows, each row a list of cells that carry their
 * column index. rows converts a sheet into plain string lists, padding with "" so each value sits
 * at its column position. excelCol turns column letters into the same 0-based index.
 */
package datamaster.db.structs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Загруженная книга (CSV, XLS, XLSX): листы по именам в порядке книги, строки из ячеек
 */
public class ExcelSheets implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Insertion order is kept, so the first sheet added is the one chosen for an empty name.
     * Adding an existing name replaces its rows.
     */
    private final Map<String, List<Row>> sheets = new LinkedHashMap<>();

    public void add(String name, List<Row> rows) {
        sheets.put(name, rows == null ? new ArrayList<>() : rows);
    }

    /**
     * Строки листа как списки значений, ячейка стоит на позиции своей колонки; пустое имя - первый
     * лист, неизвестное - пустой список
     */
    public List<List<String>> rows(String name) {
        // A null or empty name picks the first sheet. An unknown name leaves rows null and returns
        // an empty list.
        List<Row> rows = name == null || name.isEmpty()
                ? sheets.values().stream().findFirst().orElse(null) : sheets.get(name);
        List<List<String>> res = new ArrayList<>();
        if (rows != null)
            rows.forEach(row -> res.add(row.values()));
        return res;
    }

    // "A" - 0, "Z" - 25, "AA" - 26; не буквы - -1
    public static int excelCol(String col) {
        if (col == null || col.trim().isEmpty())
            return -1;
        int res = 0;
        for (char ch : col.trim().toUpperCase().toCharArray()) {
            if (ch < 'A' || ch > 'Z')
                return -1;
            // Letters are digits 1–26 in bijective base 26: "AA" is 1*26+1 = 27, minus one gives
            // 26.
            res = res * 26 + (ch - 'A' + 1);
        }
        return res - 1;
    }

    public static class Cell implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String value;
        public final int col;

        private Cell(String value, int col) {
            // A null value is stored as "", so values never puts null into a row.
            this.value = value == null ? "" : value;
            this.col = col;
        }

        public static Cell of(String value, int col) {
            return new Cell(value, col);
        }

        public static Cell empty() {
            // Column -1 never exceeds the list size in values, so such a cell is just appended at
            // the next position.
            return new Cell("", -1);
        }
    }

    public static class Row implements Serializable {
        private static final long serialVersionUID = 1L;
        public final List<Cell> cells;

        private Row(List<Cell> cells) {
            this.cells = cells == null ? new ArrayList<>() : cells;
        }

        public static Row of(List<Cell> cells) {
            return new Row(cells);
        }

        // ячейка без колонки занимает следующую позицию
        List<String> values() {
            List<String> res = new ArrayList<>();
            cells.forEach(cell -> {
                // The row is padded with "" up to the cell's column. Cells at columns 0 and 2 give
                // ["a", "", "c"], and a cell whose column is already passed is appended as is.
                while (cell.col > res.size())
                    res.add("");
                res.add(cell.value);
            });
            return res;
        }
    }
}
