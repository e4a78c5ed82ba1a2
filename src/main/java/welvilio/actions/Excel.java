/*
 * Turns an uploaded CSV, XLS or XLSX file into ExcelSheets, which are named sheets made of rows of
 * string cells with column indexes. read chooses the parser from the extension of fn. A CSV
 * becomes one sheet named Sheet1, and a workbook gives one sheet per workbook sheet, each filled
 * by readRows through cellVal. In extra, index 0 is the first row number, 1 the last row number, 2
 * whether to start at the first non-empty row, and 3 the end mode.
 */
package welvilio.actions;

import datamaster.db.files.FileNode;
import datamaster.db.structs.DMConfig;
import datamaster.db.structs.ExcelSheets;
import datamaster.uiflow.FDL;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.card.CardWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Excel {

    /**
     * Shows an error and returns null when extra is empty or reading throws. Any other extension
     * yields an empty ExcelSheets.
     */
    static ExcelSheets read(Object[] extra, File file, String fn) {
        if(DMUtils.isEmpty(extra)) {
            FDL.error(CardWorker.Locale.OF().excelProcessErr);
            return null;
        }
        FileInputStream stream = null;
        try {
            ExcelSheets sheets = new ExcelSheets();
            String ext = FileNode.ext(fn);
            stream = new FileInputStream(file);

            if("csv".equalsIgnoreCase(ext)) {
                int isEmptyEnd = (int)extra[3];
                try(BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String currentLine;
                    List<ExcelSheets.Row> rows = new ArrayList<>();
                    while((currentLine = br.readLine()) != null) {
                        // The byte order mark is stripped only while no row has been added yet,
                        // that is, from the first line.
                        if(DMUtils.isEmpty(rows))
                            currentLine = DMConfig.assertBom(currentLine);
                        // For CSV only end mode 1 applies, stopping at the first empty line. The
                        // row range in extra is not used.
                        if(isEmptyEnd == 1 && DMUtils.isEmpty(currentLine))
                            break;
                        // A field is either a quoted run without inner quotes or a run up to a
                        // semicolon, so a quoted value can hold semicolons. Cells are numbered in
                        // match order.
                        // each match takes its leading separator, so no empty match falls between two cells
                        Pattern pattern = Pattern.compile("(?:^|;)\\s*(\"[^\"]*\"|[^;]*)\\s*");
                        Matcher matcher = pattern.matcher(currentLine);
                        int idx = 0;
                        List<ExcelSheets.Cell> cells = new ArrayList<>();
                        while(matcher.find()) {
                            String matchStr = matcher.group(1);
                            if(DMUtils.wrapped(matchStr, "\"", "\""))
                                matchStr = matchStr.substring(1, matchStr.length() - 1);
                            cells.add(ExcelSheets.Cell.of(matchStr, idx++));
                        }
                        rows.add(ExcelSheets.Row.of(cells));
                    }
                    sheets.add("Sheet1", rows);
                }
            } else if("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
                Workbook o = "xls".equalsIgnoreCase(ext) ? new HSSFWorkbook(new POIFSFileSystem(stream)) : new XSSFWorkbook(stream);
                for (int i = 0; i < o.getNumberOfSheets(); i++) {
                    Sheet nsheet = o.getSheetAt(i);
                    sheets.add(nsheet.getSheetName(), readRows(extra, nsheet));
                }
            }
            stream.close();
            // A failed delete is only logged, and the sheets are still returned.
            if(!file.delete())
                DMUtils.toLog("Excel.readFile", "file delete error", file);
            return sheets;
        } catch(Exception ex) {
            try { if(stream != null) stream.close(); } catch(Exception ignored) {}
            if(!file.delete())
                DMUtils.toLog("Excel.readFile", "file delete error", file);
            FDL.error(CardWorker.Locale.OF().excelProcessErr + ":" + ex);
            DMUtils.toLog("Excel.readFile", ex);
            return null;
        }
    }

    private static List<ExcelSheets.Row> readRows(Object[] params, Sheet sheet) {
        int start = (int)params[0];
        int nEnd = (int)params[1];
        boolean isEmptyStart = (boolean)params[2];
        int isEmptyEnd = (int)params[3];
        boolean hasStarted = !isEmptyStart;
        // With isEmptyStart the scan starts at index 0 and start is ignored. Otherwise start is
        // 1-based, so a start of 3 means index 2.
        int row = isEmptyStart ? 0 : start - 1;
        // A non-zero end mode drops the row limit. A negative limit in mode 0 switches to mode 1
        // and is kept as the number of trailing rows to remove. A positive limit becomes 0-based,
        // so 10 becomes 9.
        if(isEmptyEnd != 0)
            nEnd = 0;
        if(nEnd < 0)
            isEmptyEnd = 1;
        if(nEnd > 0)
            nEnd--;
        List<ExcelSheets.Row> rows = new ArrayList<>();
        if(isEmptyStart || isEmptyEnd != 0) {
            int emptyRows = 0;
            while(true) {
                Row eRow = sheet.getRow(row);
                ExcelSheets.Row sRow = null;
                if(eRow != null) {
                    // Each row is read as 255 cells, columns 0 to 254.
                    List<ExcelSheets.Cell> cells = StreamDM.intRange(0, 255).mapList(j -> cellVal(eRow.getCell(j)));
                    sRow = ExcelSheets.Row.of(cells);
                }
                boolean isEmpty = (sRow == null || StreamDM.streamDM(sRow.cells).allMatch(cell -> DMUtils.isEmpty(cell.value)));
                // Leading empty rows are skipped up to index 1000. If nothing is found by then,
                // the result is empty.
                if (isEmpty && !hasStarted) {
                    row++;
                    if (row <= 1000)
                        continue;
                    else
                        break;
                } else {
                    if(!hasStarted)
                        hasStarted = true;
                }
                if(isEmptyEnd == 1 && isEmpty)
                    break;
                // In mode 2 empty rows are never added, and the counter resets on each non-empty
                // row. A run of ten empty rows is skipped, and the eleventh ends the scan.
                if(isEmptyEnd == 2) {
                    // stop after more than 10 consecutive empty rows
                    emptyRows = isEmpty ? emptyRows + 1 : 0;
                    if(isEmpty) {
                        if(emptyRows > 10)
                            break;
                        row++;
                        continue;
                    }
                }
                // In mode 0, a missing sheet row is not added, but a present row whose cells are
                // all empty is added.
                if(sRow != null) rows.add(sRow);
                if(isEmptyEnd == 0 && row >= nEnd)
                    break;
                row++;
            }
            // For example, a last-row value of -2 reads up to the first empty row, then drops the
            // final two rows collected.
            if(isEmptyEnd ==1 && nEnd < 0) {
                for(int i = rows.size() - 1; i >= 0 && nEnd < 0; i--, nEnd++)
                    rows.remove(i);
            }
            return rows;
        }
        // The fixed range is inclusive. For example, start 2 and end 5 read indexes 1 to 4, and
        // missing rows are skipped.
        StreamDM.intRangeClosed(row, nEnd).map(sheet::getRow).forEach(sheetRow -> {
            if(sheetRow != null) {
                List<ExcelSheets.Cell> cells = StreamDM.intRange(0, 255).mapList(j -> cellVal(sheetRow.getCell(j)));
                rows.add(ExcelSheets.Row.of(cells));
            }
        });
        return rows;
    }

    /**
     * A date-formatted number becomes a short date at exactly midnight and a full date-time
     * otherwise. Plain numbers go through BigDecimal.toPlainString, so 3.0 gives 3 and 1E10 gives
     * 10000000000. Formula, blank and error cells come back empty.
     */
    private static ExcelSheets.Cell cellVal(Cell cell) {
        if(cell == null) return ExcelSheets.Cell.empty();
        int col = cell.getColumnIndex();
        if(cell.getCellType() == CellType.NUMERIC) {
            if(DateUtil.isCellDateFormatted(cell)) {
                Date dval = cell.getDateCellValue();
                LocalDateTime ldt = dval == null ? null : DMUtils.localDate(dval.getTime());
                String lStr = ldt == null ? "" : ((ldt.getHour() == 0 && ldt.getMinute() == 0 && ldt.getSecond() == 0) ? DMUtils.strDateShort(ldt) : DMUtils.strDateFull(ldt));
                return ExcelSheets.Cell.of(lStr, col);
            } else {
                double dval = cell.getNumericCellValue();
                return ExcelSheets.Cell.of(BigDecimal.valueOf(dval).stripTrailingZeros().toPlainString(), col);
            }
        } else if(cell.getCellType() == CellType.BOOLEAN) {
            return ExcelSheets.Cell.of(DMUtils.assertNull(cell.getBooleanCellValue()), col);
        } else if(cell.getCellType() == CellType.STRING) {
            return ExcelSheets.Cell.of(cell.getStringCellValue(), col);
        } else
            return ExcelSheets.Cell.empty();
    }

}
