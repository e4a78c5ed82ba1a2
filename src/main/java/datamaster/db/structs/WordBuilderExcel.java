/*
 * Fills the first sheet of an XLSX template held in fileData with values from a WordBuilderCore. A
 * first pass scans every cell for $...$ placeholders: scalar ones are replaced in place, and for
 * table attributes the row holding their column placeholders is remembered. A second pass expands
 * each remembered row into one row per table record, inserting rows below it and copying cell
 * styles. On success the rewritten workbook replaces fileData.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.Table;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseDouble;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.DMUtils.toLog;
import static datamaster.utils.StreamDM.streamDM;

public class WordBuilderExcel{
    protected final WordBuilderCore dbCore;
    public byte[] fileData;

    public WordBuilderExcel(WordBuilderCore dbCore, byte[] data){
        this.dbCore = dbCore;
        this.fileData = data;
    }

    /**
     * Returns false for empty input or on any exception, which is logged with the node id;
     * fileData is only replaced once the workbook has been written.
     */
    public boolean run() {
        if(isEmpty(fileData)) return false;

        try(ByteArrayInputStream bas = new ByteArrayInputStream(fileData);
            XSSFWorkbook wb = new XSSFWorkbook(bas)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // getLastRowNum is a zero-based index, so it is increased by one to give a row count
            // whenever the sheet has any rows.
            int rowTotal = sheet.getLastRowNum();
            if (rowTotal > 0 || sheet.getPhysicalNumberOfRows() > 0) {
                rowTotal++;
            }
            Map<Integer,Row> tblRows = new HashMap<>();
            StreamDM.intRange(0, rowTotal, i -> {
                Row row=sheet.getRow(i);
                if (row == null) return;
                int noOfColumns = row.getLastCellNum();
                StreamDM.intRange(0, noOfColumns, j -> {
                        Cell cell = row.getCell(j);
                        if (cell != null && cell.getCellType() == CellType.STRING) {
                            //Finding specific column value
                            String cellText = cell.getStringCellValue();
                            //"cells having value added between '$'"
                            if (cellText.startsWith("$") && cellText.endsWith("$")) {
                                //splitting data between $ $ as an array
                                String[] split = cellText.split("[$]");
                                //index 1 stores the extracted data i.e. object
                                //index 0 stores empty string ("")
                                String attr = split[1]; // 'A1234'
                                int ida = parseInt(attr.substring(1));
                                int atp = dbCore.attrType(ida);
                                // "$A12$" splits into ["", "A12"] (length 2, scalar), and
                                // "$A12$xx3$" splits into ["", "A12", "xx3"] (length 3, table
                                // column 3); the first character of split[1] is dropped to get the
                                // attribute id.
                                if (split.length == 2) { // not Array
                                    Object val = dbCore.attrVal(ida);
                                    if (val instanceof Integer && atp != 5)
                                        cell.setCellValue((int) val);
                                    else if (val instanceof Double)
                                        cell.setCellValue((double) val);
                                    else {
                                        String calculated = strDate(val);
                                        // For attribute type 5, "OK", "true" or 1 becomes "+" and
                                        // anything else "-".
                                        if (atp == 5) {
                                            calculated = "OK".equals(calculated) || "true".equals(calculated) || "1".equals(calculated) ? "+" : "-";
                                        }
                                        cell.setCellValue(calculated);
                                    }
                                } else if (split.length == 3) { // Array has [2]
                                    // The first two characters of the third part are skipped, so
                                    // "xx3" gives column 3.
                                    int col = parseInt(split[2].substring(2));  // column index
                                    List<Table.Col> tc = dbCore.tableCols(ida);
                                    // A single-column type 7 table placed on column 0 becomes a
                                    // comma-joined list in that one cell, and any value containing
                                    // "#&#" keeps only the text after it.
                                    if (atp == 7 && tc != null && tc.size() == 1 && col == 0) {
                                        List<String[]> lst = dbCore.table(ida, atp);
                                        StringJoiner sj = new StringJoiner(", ");
                                        streamDM(lst).forEach(array -> {
                                            if (array != null && array.length > col && isNotEmpty(array[col])) {
                                                String val = array[col];
                                                if (val.contains("#&#")) {
                                                    int idx = val.indexOf("#&#");
                                                    if (idx >= 0)
                                                        val = val.substring(idx + 3);
                                                }
                                                sj.add(val);
                                            }
                                        });
                                        cell.setCellValue(sj.toString());
                                    } else if (atp == 7 || atp == 17) {
                                        // Only the first row holding a placeholder of a given
                                        // table is used. The placeholder text is written back so
                                        // the second pass can read the column index from it again.
                                        if (!tblRows.containsKey(ida))
                                            tblRows.put(ida, row);
                                        cell.setCellValue(cellText);
                                    } else
                                        cell.setCellValue("");
                                }
                            }
                        }
                });
            });
            // For example, three records on template row 4 fill rows 4, 5 and 6, and anything that
            // was below row 4 moves down by two.
            tblRows.forEach((ida, row) -> {
                List<String[]> lst = dbCore.table(ida, dbCore.attrType(ida));
                List<Table.Col> tCols = dbCore.tableCols(ida);
                if(isNotEmpty(lst)){
                    int currentRow = row.getRowNum()+1;
                    List<Integer> cols = new ArrayList<>();
                    int noOfColumns = row.getLastCellNum();
                    // cols maps each sheet column of the template row to a table column index, or
                    // -1 for cells without a table placeholder.
                    StreamDM.intRange(0, noOfColumns, j -> {
                        Cell ptCell = row.getCell(j);
                        String pt = ptCell != null && ptCell.getCellType() == CellType.STRING ? assertNull(ptCell.getStringCellValue()) : "";
                        //Finding specific column value
                        String[] split = pt.split("[$]");
                        if (split.length >= 3) {
                            cols.add(parseInt(split[2].substring(2)));  // column index
                        }else
                            cols.add(-1);  // no table column
                    });
                    for (int i = 0; i < lst.size(); i++) {
                        Row queueRow;
                        if(i==0){
                            queueRow = row;
                        }else {
                            // Rows below are shifted down first so the inserted row does not
                            // overwrite existing content; no shift is needed when writing past the
                            // last row.
                            if (currentRow <= sheet.getLastRowNum()) {
                                sheet.shiftRows(currentRow, sheet.getLastRowNum(), 1);
                            }
                            queueRow = sheet.createRow(currentRow);
                            final Row toRow = queueRow;
                            streamDM(row.spliterator()).forEach(it->{
                                Cell sibCell = toRow.createCell(it.getColumnIndex());
                                sibCell.setCellStyle(it.getCellStyle());
                            });
                            currentRow++;
                        }
                        final int iRow =i;
                        StreamDM.intRange(0, noOfColumns, j -> {
                            int idx = cols.get(j);
                            if (queueRow.getCell(j) == null) return;
                            // Cells with no mapped column, or rows shorter than the index, get an
                            // empty string.
                            String val = idx >= 0 && lst.get(iRow).length > idx ? assertNull(lst.get(iRow)[idx]) : "";
                            queueRow.getCell(j).setCellValue(val);
                            // The column's intParam2 picks the cell type: 1 stores an int, 11 a
                            // double (0 when unparsable), and 5 "+" for "1" or "true", otherwise
                            // "-".
                            if(tCols.size()>idx && isNotEmpty(val)){
                                int atp = tCols.get(idx).intParam2;
                                if(atp == 1) queueRow.getCell(j).setCellValue(parseInt(val));
                                else if(atp == 11) queueRow.getCell(j).setCellValue(parseDouble(val, 0d));
                                else if(atp == 5) queueRow.getCell(j).setCellValue("1".equals(val) || "true".equals(val) ? "+" : "-");
                            }
                        });
                    }
                } else // a table without rows empties its placeholders
                    streamDM(row.spliterator()).withAll(c -> c.getCellType() == CellType.STRING
                            && c.getStringCellValue().startsWith("$A" + ida + "$"), c -> c.setCellValue(""));
            });

            // The in-memory stream needs no closing, and the workbook is written before being
            // closed by the try block.
            ByteArrayOutputStream bos= new ByteArrayOutputStream();
            wb.write(bos);            //writing the final contents of document into the output stream
            fileData = bos.toByteArray();
            return true;
        }catch (Exception ex) {
            toLog("WordBuilderExcel.run", ex, dbCore.node);
        }
        return false;
    }

}
