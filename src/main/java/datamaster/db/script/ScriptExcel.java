/*
 * Connects macro actions with Excel workbooks in two directions: it reads rows from a book that is
 * already loaded, and it writes cells into generated output books. Reading happens in two phases.
 * start first asks notLoaded; when the object is missing, sendLoadQuery puts the load range on the
 * action and start returns 0. Once load has stored the ExcelSheets under the remembered
 * queryObject, a later start calls run, which filters the rows and stores them in the context so
 * row can read them one at a time. Writing goes through prepareSheet, then any number of update
 * calls, then workbookData, all keyed by the same order number shared by the output, template and
 * style maps.
 */
package datamaster.db.script;

import datamaster.db.dataobjects.Script;
import datamaster.db.script.actions.Action;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.ExcelSheets;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ScriptExcel {
    /**
     * Loaded books keyed by macro object number; a null value counts as not loaded in both
     * notLoaded and rows.
     */
    private final Map<Integer, ExcelSheets> data;
    /**
     * The three output maps are created together on the first prepareSheet call, so a non-null
     * outputSheet means outputTemplate is non-null too, which update relies on.
     */
    private Map<Integer, Workbook> outputWorkbook;
    private Map<Integer, Sheet> outputSheet;
    private Map<Integer, Workbook> outputTemplate;
    private int queryObject = -1; //очередной объект, загружаемый в движок 
    private final ScriptContext context;
    /**
     * For each order, maps a template style to its clone in that order's output workbook; getStyle
     * fills it lazily.
     */
    private Map<Integer, Map<CellStyle, CellStyle>> mpStyles;

    ScriptExcel(ScriptContext context) {
        data = new HashMap<>();
        this.context = context;
    }

    //проверка, что запрошенный объект загружен
    public boolean notLoaded(int nObject) {
        // This runs even when the object is present, so queryObject always names the last object
        // checked, and load uses it to know where to store the next book.
        queryObject = nObject;//запоминаем, что ждем загрузки этого объекта
        //проверяем, что объект загружен
        return !data.containsKey(nObject) || data.get(nObject) == null;
    }

    //сохраняем загруженную книгу для ожидаемого объекта
    public void load(ExcelSheets rows) {
        // Rows that arrive before any notLoaded call are dropped, because -1 means no object has
        // been requested; a second load for the same object replaces the first.
        if (queryObject != -1) {
            data.put(queryObject, rows);
        }
    }

    //копирование загруженных данных из другого экземпляра
    void copy(ScriptExcel source) {
        // Only map entries are copied, so both instances then refer to the same ExcelSheets
        // objects; output workbooks are not carried over.
        data.putAll(source.data);
        queryObject = source.queryObject;
    }

    //получаем очередную строку по объекту из макроса, по позиции позиционного курсора
    public List<String> row(int idx) {
        // A row is returned only when the context holds a list for this object, as run stores it;
        // the index comes from context.cycleIds and defaults to 0, so the first row is read before
        // any cycle position is set, and any other stored value yields null.
        var obj = context.getObject(idx);//get excel
        if (obj instanceof ArrayList) {
            return (List<String>) ((List<?>) obj)
                    .get(context.cycleIds.getOrDefault(idx, 0));
        } else {
            return null;
        }
    }

    //запускаем перебор строк
    public int start(Script.Action sAction,
                     String excelConfig,
                     Action action
    ) {
        // Returns 0 during loading, so the caller sees no rows until the book has arrived and
        // start is called again.
        if (notLoaded(sAction.object)) {
            //запрос на загрузку объекта excel
            sendLoadQuery(excelConfig, action);
            return 0;
        } else {
            return run(excelConfig, sAction, action);
        }
    }

    //инициализируем новый лист для записи
    public void prepareSheet(int order, String name, String base64Template) {
        if (outputWorkbook == null) {
            outputWorkbook = new HashMap<>();
            outputSheet = new HashMap<>();
            outputTemplate = new HashMap<>();
        }
        //выходная книга
        if (!outputWorkbook.containsKey(order)) {
            // One streaming workbook per order; later calls with the same order add sheets to it
            // or reuse sheets already in it.
            outputWorkbook.put(order, new SXSSFWorkbook());
        }
        var wb = outputWorkbook.get(order);
        // A sheet with this name is reused if it exists, so the latest prepareSheet call decides
        // which sheet update writes to for this order.
        var sheet = wb.getSheet(name);
        if (sheet != null) {
            outputSheet.put(order, sheet);
        } else {
            sheet = wb.createSheet(name);
            outputSheet.put(order, sheet);
        }

        //шаблон, с которого копируем
        if (DMUtils.isNotEmpty(base64Template)) {
            byte[] tData = DMUtils.fromBase64(base64Template);
            if (!DMUtils.isEmpty(tData)) {
                try (var bas = new ByteArrayInputStream(tData)) {
                    // The template stays open until workbookData closes it; a decode or parse
                    // failure is only logged, which leaves the order without a template, so row
                    // copying is skipped.
                    XSSFWorkbook wbT = new XSSFWorkbook(bas);
                    outputTemplate.put(order, wbT);
                } catch (Exception ex) {
                    DMUtils.toLog("ScriptExcel.prepareSheet", ex);
                }
            }
        }
    }

    //получаем стиль для выходной книги
    private CellStyle getStyle(int order, CellStyle copyStyle) {
        if (mpStyles == null) {
            mpStyles = new HashMap<>();
        }
        if (!mpStyles.containsKey(order)) {
            mpStyles.put(order, new HashMap<>());
        }
        if (!mpStyles.get(order).containsKey(copyStyle)) {
            // A template style belongs to another workbook, so it is cloned into the output one;
            // caching by source style means each template style is cloned only once per order,
            // however many cells use it.
            CellStyle newStyle = outputWorkbook.get(order).createCellStyle();
            newStyle.cloneStyleFrom(copyStyle);
            mpStyles.get(order).put(copyStyle, newStyle);
        }
        return mpStyles.get(order).get(copyStyle);
    }

    //пишем в ячейку excel. При необходимости, пробуем скопировать стиль, когда колонка не указана, 
    //создаем сведения о слиянии ячеек
    public void update(int order, int rowId, int colId, Object val, List<String[]> params) {
        // Writes are ignored until prepareSheet has set up a sheet for this order.
        if (outputSheet == null || !outputSheet.containsKey(order)) {
            return;
        }
        var sheet = outputSheet.get(order);
        var row = sheet.getRow(rowId);
        if (row == null) {
            row = sheet.createRow(rowId);
        }
        // A negative colId means there is no target column: only the row is made sure of, and the
        // Copy step below can apply.
        if (colId >= 0) { //если колонка указана в настройках макроса, пишем значеие

            var cell = row.getCell(colId);
            if (cell == null) {
                cell = row.createCell(colId);
            }
            // Null or empty values leave the cell unchanged; Integer and Double become numeric
            // cells, and everything else is written through its string form.
            if (DMUtils.isNotEmpty(DMUtils.assertNull(val))) {
                if (val instanceof Integer) {//число
                    cell.setCellValue((int) val);
                } else if (val instanceof Double) {//число
                    cell.setCellValue((double) val);
                } else {
                    // params holds key/value pairs and only the first Format pair counts; for
                    // example, with Format=splitnum the value goes through
                    // ScriptVarsParser.splitNumTitle and element 0 is written, while splittitle
                    // writes element 1.
                    String[] sFormat = StreamDM.streamDM(params).filterFirst(sa -> "Format".equals(sa[0]));
                    if (sFormat != null && "splitnum".equals(sFormat[1])) {//формат только номер позиции
                        cell.setCellValue(ScriptVarsParser.splitNumTitle(DMUtils.assertNull(val))[0]);
                    } else if (sFormat != null && "splittitle".equals(sFormat[1])) {//формат только имя позиции
                        cell.setCellValue(ScriptVarsParser.splitNumTitle(DMUtils.assertNull(val))[1]);
                    } else if (sFormat != null && "formula".equals(sFormat[1])) {//формат формула

                        cell.setCellFormula(DMUtils.assertNull(val));
                    } else {
                        cell.setCellValue(DMUtils.assertNull(val));
                    }
                }
            }
        }

        //ищем запрос на копирование и применяем en masse
        String[] copyParams = StreamDM.streamDM(params).filterFirst(sa -> "Copy".equals(sa[0]));
        // Row copying runs only for calls without a column and only when a template was loaded for
        // this order; the Copy value is a 1-based row of the template's first sheet, so Copy=3
        // reads template row index 2.
        if (copyParams != null && outputTemplate.containsKey(order) && colId < 0) {//копируем весь ряд
            int copyRow = DMUtils.parseInt(copyParams[1]) - 1;
            if (copyRow >= 0) {
                Sheet copySheet = outputTemplate.get(order).getSheetAt(0);
                Row rowCopy = copySheet.getRow(copyRow);
                if (rowCopy != null) {
                    Row originalRow = row;
                    // Walks every cell position of the template row: it applies the cached style,
                    // copies text, boolean and numeric values, and rewrites formulas for the
                    // target row; template cells of other types get only the style.
                    StreamDM.intRange(Math.max(0, rowCopy.getFirstCellNum()), rowCopy.getLastCellNum() + 1,
                            i -> {
                                if (copyRow == 0) { //на исходном листе переносим настройки ширины
                                    sheet.setColumnWidth(i, copySheet.getColumnWidth(i));
                                }
                                var cellCopy = rowCopy.getCell(i);
                                if (cellCopy != null) {
                                    var cell = originalRow.getCell(i);
                                    if (cell == null) {
                                        cell = originalRow.createCell(i);
                                    }
                                    cell.setCellStyle(getStyle(order, cellCopy.getCellStyle()));
                                    if (cellCopy.getCellType() == CellType.STRING) {//текст
                                        // Empty template text is not written, so a value already
                                        // in the target cell survives the copy.
                                        if (DMUtils.isNotEmpty(cellCopy.getStringCellValue())) {
                                            cell.setCellValue(cellCopy.getStringCellValue());
                                        }
                                    } else if (cellCopy.getCellType() == CellType.BOOLEAN) {//логического типа
                                        cell.setCellValue(cellCopy.getBooleanCellValue());
                                    } else if (cellCopy.getCellType() == CellType.NUMERIC) {//число
                                        cell.setCellValue(cellCopy.getNumericCellValue());
                                    } else if (cellCopy.getCellType() == CellType.FORMULA) {
                                        String formul = cellCopy.getCellFormula();
                                        int rowNum = originalRow.getRowNum();
                                        cell.setCellFormula(replaceFormulRows(formul, copyRow, rowNum));
                                    }
                                }
                            });
                }
            }
        }
        //ищем запрос на объединение ячеек
        String[] mergeParams = StreamDM.streamDM(params).filterFirst(sa -> "Merge".equals(sa[0]));
        if (mergeParams != null && rowId >= 0 && colId >= 0) {
            // The Merge value names the bottom-right corner as row:column; for example, 5:C gives
            // last row index 4 and the column index from ExcelSheets.excelCol. The region starts
            // at the written cell and is added only when that corner is not above or left of it.
            String[] last = mergeParams[1].split("[:]");
            if (last.length == 2) {
                int lastRow = DMUtils.parseInt(last[0]) - 1;
                int lastCol = ExcelSheets.excelCol(last[1]);
                if (rowId <= lastRow && colId <= lastCol) {
                    sheet.addMergedRegion(new CellRangeAddress(rowId, lastRow, colId, lastCol));
                }
            }
        }
    }

    //Заменяем в формулах цифры рядов
    private String replaceFormulRows(String formul, int copyRow, int rowNum) {
        // Rows are made 1-based to match A1 notation, and only single-letter columns A to Z
        // followed directly by a colon or a closing parenthesis are rewritten; for example,
        // copyRow 2 and rowNum 9 turn SUM(A3:C3) into SUM(A10:C10).
        String sOld = DMUtils.assertNull(copyRow + 1);
        String sNew = DMUtils.assertNull(rowNum + 1);
        List<String> cols = java.util.List.of("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
                "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
        for (var sCol : cols) {
            formul = formul.replace(sCol + sOld + ":", sCol + sNew + ":");
            formul = formul.replace(sCol + sOld + ")", sCol + sNew + ")");
        }
        return formul;
    }

    //проверяем, что получилось записать какие-либо данные
    public boolean hasWorkbook(int order) {
        // True once prepareSheet has run for this order, whether or not update has written any
        // cell.
        return outputWorkbook != null && outputWorkbook.containsKey(order);
    }

    //получаем данные excel
    public byte[] workbookData(int order) {
        try {
            // The template is closed first and on its own, so a failure there is logged and does
            // not stop the output from being written.
            if (outputTemplate != null && outputTemplate.containsKey(order)) {
                outputTemplate.get(order).close();
            }
        } catch (Exception ex) {
            DMUtils.toLog("ScriptExcel.workbookData 1", ex);
        }

        if (outputWorkbook != null && outputWorkbook.containsKey(order)) {
            try (var baos = new ByteArrayOutputStream()) {
                // The output is written to memory and then closed; on any failure the error is
                // logged and null is returned, the same as when no workbook exists for the order.
                outputWorkbook.get(order).write(baos);
                byte[] bytes = baos.toByteArray();
                return bytes;
            } catch (Exception ex) {
                DMUtils.toLog("ScriptExcel.workbookData 2", ex);
            } finally {
                try {
                    outputWorkbook.get(order).close();
                    ((SXSSFWorkbook) outputWorkbook.get(order)).dispose();
                } catch (Exception ex) {
                    DMUtils.toLog("ScriptExcel.workbookData 3", ex);
                }
            }
        }
        return null;
    }

    //получаем строки из книги excel для заданнного имени листа
    private List<List<String>> rows(int nObject, String sheetName) {
        if (data.containsKey(nObject) && data.get(nObject) != null) {
            // An unloaded object yields an empty list rather than null, so callers simply get zero
            // rows.
            return data.get(nObject).rows(sheetName);
        }
        return new ArrayList<>();
    }

    //предобработка параметра (из контекста макроса)
    private String processParam(Object param, Action action) {
        // Config values may contain macro variables, which are resolved against the action before
        // the value is used as a number or a sheet name.
        return DMUtils.assertNull(ScriptVarsParser.of(DMUtils.assertNull(param), action).parse());
    }

    //подготовка параметров о листе и диапазоне для загрузки
    private void sendLoadQuery(String xml, Action action) {
        int nStart = -1;
        int nEnd = -1;
        boolean isEmptyStart = false;
        int isEmptyEnd = 0;

        // Columns of the first config row are: 0 start row, 1 end row, 2 open-start flag, 3 end
        // mode, and 5 sheet name, which run reads; any further config rows are ignored.
        List<Object[]> config = DataTable.EXCEL().fromXml(xml, true);
        if (DMUtils.isNotEmpty(config)) {
            Object[] dt = config.get(0);

            isEmptyStart = dt[2] != null
                    && DMUtils.is1(dt[2].toString());
            isEmptyEnd = dt[3] == null ? 0 : DMUtils.parseInt(dt[3].toString(), 0);
            if (!DMUtils.emptyObject(dt[0])) {
                // An open start forces -1 even when a start value is given, and a nonzero end mode
                // does the same for nEnd; for example, start 2, end 10 and no flags give {2, 10,
                // false, 0}.
                nStart = isEmptyStart ? -1 : DMUtils.parseInt(processParam(dt[0], action));
            }
            if (!DMUtils.emptyObject(dt[1])) {
                nEnd = (isEmptyEnd == 0) ? DMUtils.parseInt(processParam(dt[1], action)) : -1;
            }

        }
        // The range reaches the caller through the action; with no config all four values keep
        // their defaults {-1, -1, false, 0}.
        action.setExcelLoadResult(new Object[]{nStart, nEnd, isEmptyStart, isEmptyEnd});
    }

    //записываем рабочие строки в контекст и возвращаем их количество
    private int run(String params, Script.Action sAction, Action action) {
        // The -1 marker is stored first, so an empty or unloaded run does not leave the previous
        // row list in the context.
        context.setObject(sAction.object, -1);//зануляем номер текущей обрабатываемой строки
        if (notLoaded(sAction.object)) { //данных нет
            return 0;
        }
        String sheetName = "";
        List<Object[]> config = DataTable.EXCEL().fromXml(params, true);
        if (DMUtils.isNotEmpty(config)) {
            Object[] dt = config.get(0);
            // A missing sheet name becomes an empty string, which is passed on to ExcelSheets.rows
            // as it is.
            sheetName = (dt != null && dt[5] != null) ? processParam(dt[5], action) : "";
        }
        List<List<String>> lstExcel = new ArrayList<>();
        if (DMUtils.isEmpty(sAction.conds)) { //условий отбора нету
            // Rows go into a new list, so the context holds a different list object from the one
            // ExcelSheets returned.
            lstExcel.addAll(rows(sAction.object, sheetName));
            context.setObject(sAction.object, lstExcel);
            return lstExcel.size();
        } else { //работаем по условиям
            List<List<String>> dtExcel = rows(sAction.object, sheetName);
            //исходное состояние результата
            Boolean[] resbool = StreamDM.intRange(0, dtExcel.size()).map(i -> true).toArray(Boolean[]::new);

            int idx = 0;
            int prevCond = 0;
            for (Script.Cond aaci : sAction.conds) {
                idx++;
                String val = action.condValStr(aaci);
                for (int i = 0; i < dtExcel.size(); i++) {
                    // prevCond is the andor of the previous condition, where 0 means AND and
                    // anything else means OR; conditions apply left to right without precedence,
                    // so A OR B AND C is evaluated as (A OR B) AND C.
                    if (idx > 1 && (prevCond == 0 && !resbool[i] || prevCond != 0 && resbool[i])) {
                        //результат уже определён предыдущим условием: false AND x = false, true OR x = true
                        continue;
                    }
                    // aaci.attr is a column index into the row; when the first row has no such
                    // column, the compared value is an empty string.
                    String valres = dtExcel.get(0).size() > aaci.attr ? DMUtils.assertNull(dtExcel.get(i).get(aaci.attr)) : "";
                    if (aaci.op != 7 && aaci.op != 8) {
                        // Ops 0 and 6 test equality, 1 tests inequality, 7 is a case-insensitive
                        // prefix match and 8 its negation, and all other ops compare as numbers or
                        // dates; for example, op 1 with val A and cell A gives false.
                        resbool[i] = aaci.op == 0 || aaci.op == 1 || aaci.op == 6 ? (aaci.op != 1) == val.equals(valres) : compareDoubleDates(aaci.op, val, valres);
                    } else {
                        resbool[i] = (aaci.op == 7) == DMUtils.lower(valres).startsWith(DMUtils.lower(val));
                    }
                }
                // Each condition's andor decides how the next condition combines with it, so the
                // last condition's andor is never used.
                prevCond = aaci.andor;
            }
            // Kept rows stay in their sheet order.
            StreamDM.intRange(0, dtExcel.size()).withAll((i)
                    -> resbool[i], (i)
                    -> lstExcel.add(dtExcel.get(i))
            );
            context.setObject(sAction.object, lstExcel);
            return lstExcel.size();
        }
    }
    
    //сравнение дат и действительных чисел
    private boolean compareDoubleDates(int op, String val, String valres) {

        // An empty operand never matches.
        if (val.isEmpty() || valres.isEmpty()) {
            return false;
        }
        double[] dbls;
        
        try {
            // Both values must parse as numbers; if either fails, both are read as date-times and
            // compared through DMUtils.time.
            dbls = new double[]{Double.parseDouble(val), Double.parseDouble(valres)};
        } catch (Exception ex) {
            dbls = new double[]{DMUtils.time(DMUtils.parseLocalDateTime(val)),
                DMUtils.time(DMUtils.parseLocalDateTime(valres))};
        }
        // The cell value is passed to AttrType.compareDouble first and the condition value second.
        return AttrType.compareDouble(op, dbls[1], dbls[0], true);
    }

}
