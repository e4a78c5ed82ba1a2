/*
 * Exports a Vaadin Grid to a legacy-format .xls workbook built with Apache POI and hands the file
 * to FileWorker for download. The constructor captures the visible column keys and prepares shared
 * formats and styles; optional fluent setters adjust behaviour; export() then writes the header
 * row, the data rows (flat, or nested and outlined for hierarchical grids), an optional totals
 * row, and finally evaluates formulas and sizes columns. Cell values come from GridFlow or
 * TreeGridFlow accessors, or straight from Object[] rows, and are converted by type: UI controls
 * become text, numbers stay numeric, dates get a date format.
 */
package welvilio.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.hierarchy.HasHierarchicalDataProvider;
import com.vaadin.flow.function.SerializableFunction;

import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

public class ExcelExport implements Serializable {
    private static final long serialVersionUID = -8404407996727936497L;

    /**
     * Defaults to true in the constructor; when set, export() adds a totals row after the data
     * and, for hierarchical grids, fills the temporary sheet.
     */
    private boolean displayTotals;
    private final Workbook workbook;
    private final Sheet sheet;
    /**
     * Created only for hierarchical exports with totals; it holds a copy of each root row at the
     * same row index and is removed again in finalSheetFormat before writing.
     */
    private Sheet treeTotalsSheet = null;
    private final CreationHelper createHelper;

    private final CellStyle totalsDoubleCellStyle;
    private final CellStyle columnHeaderCellStyle;

    private final Short dateDataFormat;
    private final Short doubleDataFormat;
    /**
     * Maps each data format index to its bordered data style, filled by initCellStyles in the
     * constructor; only the double and date entries are read back later.
     */
    private final Map<Short, CellStyle> dataFormatCellStylesMap = new HashMap<>();
    private final boolean hierarchical;

    private final Grid<?> heldGrid;
    /**
     * Column keys of the visible grid columns, in grid order; position i in this list is column i
     * in the sheet and index i in Object[] rows.
     */
    private final List<Object> propIds;

    private boolean isSimpleTable = false;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ExcelExport(Grid<?> grid, String sheetName) {
        super();
        this.heldGrid = grid;
        // Only visible columns are kept, so hidden columns never appear in the header, data or
        // totals rows.
        this.propIds = (List) heldGrid.getColumns().stream()
                .filter(Component::isVisible)
                .map(Grid.Column::getKey)
                .collect(Collectors.toList());
        // Chooses between the flat row writer and the recursive, outlined writer in export().
        this.hierarchical = grid instanceof HasHierarchicalDataProvider;

        // HSSFWorkbook produces the binary .xls format, which matches the temp file suffix and
        // download name used in export().
        workbook = new HSSFWorkbook();
        this.displayTotals = true;
        sheet = workbook.createSheet(sheetName);
        createHelper = workbook.getCreationHelper();
        dateDataFormat = createHelper.createDataFormat().getFormat("dd.MM.yyyy");
        doubleDataFormat = createHelper.createDataFormat().getFormat("0.00");
        // The integer format only gets a data style in the map; no cell type currently selects it.
        Short integerDataFormat = createHelper.createDataFormat().getFormat("0");
        // Create data cell styles for each format
        initCellStyles(doubleDataFormat,
                integerDataFormat,
                dateDataFormat);

        // Totals cells use a separate grey-filled style with the same two-decimal format as
        // ordinary data cells.
        totalsDoubleCellStyle = numberCelStyle(doubleDataFormat);
        columnHeaderCellStyle = defaultHeaderCellStyle(workbook);
    }

    /**
     * Makes addDataRow read every cell from the item cast to Object[] by column position, so each
     * item must be an array at least as long as propIds or the cast or index throws.
     */
    public ExcelExport asSimple() {
        isSimpleTable = true;
        return this;
    }

    /**
     * Drops keys whose column is no longer visible; like the other setters it must be called
     * before export() to have any effect.
     */
    public ExcelExport withoutCollapsedColumns() {
        propIds.removeIf(propId -> !heldGrid.getColumnByKey(DMUtils.assertNull(propId)).isVisible());
        return this;
    }

    public ExcelExport withDisplayTotals(final boolean displayTotals) {
        this.displayTotals = displayTotals;
        return this;
    }

    /**
     * Steps must run in this order: the header fills row 0, the data writers start at row 1 and
     * return the first free row, and the totals row goes exactly there. Styles and formulas are
     * finalised before the workbook is written to a temp file and offered for download. An
     * IOException is logged and no download is offered.
     */
    public void export() {
        initialSheetSetup();
        addHeaderRow();
        int row = hierarchical ?
                addHierarchicalDataRows(sheet):
                addDataRows(sheet);
        if (displayTotals) {
            addTotalsRow(row);
        }
        finalSheetFormat();
        File tempFile = null;
        FileOutputStream fileOut = null;
        try {
            tempFile = File.createTempFile("tmp", ".xls");
            fileOut = new FileOutputStream(tempFile);
            workbook.write(fileOut);
            FileWorker.downloadFile(tempFile, "Table-Export.xls");
        } catch (IOException e) {
            DMUtils.toLog("ExcelExport.sendConverted", e);
        } finally {
            try {
                if (tempFile != null) {
                    // The temp file is only scheduled for removal when the JVM exits, so it still
                    // exists after this method returns.
                    tempFile.deleteOnExit();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Print settings apply only to the main sheet; the temporary totals sheet is never printed or
     * kept.
     */
    private void initialSheetSetup() {
        sheet.getPrintSetup().setLandscape(true);
        sheet.setFitToPage(true);
        sheet.setHorizontallyCenter(true);
        if (hierarchical) {
            if (displayTotals) {
                treeTotalsSheet = workbook.createSheet("tempHts");
            }
        }
    }

    /**
     * Row 0 holds the column keys as text, 40 points high so the wrapping header style has room.
     */
    private void addHeaderRow() {
        Row headerRow = sheet.createRow(0);
        headerRow.setHeightInPoints((float)40);
        StreamDM.intRange(0, propIds.size(), col -> {
            Object propId = propIds.get(col);
            Cell headerCell = headerRow.createCell(col);
            setStrVal(headerCell, DMUtils.assertNull(propId));
            headerCell.setCellStyle(columnHeaderCellStyle);
            CellUtil.setAlignment(headerCell, HorizontalAlignment.LEFT);
        });
    }

    private void setStrVal(Cell cell, String val) {
        cell.setCellValue(createHelper.createRichTextString(val));
    }

    /**
     * Hierarchical grids supply their own sorted root order; flat grids reuse the full item list,
     * which addDataRows does not route through here.
     */
    private Collection<?> getRootItemIds(){
        if (heldGrid instanceof HasHierarchicalDataProvider) {
            return ((TreeGridFlow)heldGrid).sortedRootIds();
        } else {
            return getItemIds();
        }
    }

    /**
     * An in-memory sorted GridFlow returns its sorted order; otherwise an unbounded Query fetches
     * every item from the data provider into a list, in provider order.
     */
    private Collection<?> getItemIds(){
        if (heldGrid instanceof GridFlow && ((GridFlow)heldGrid).isMemorySort()) {
            return ((GridFlow)heldGrid).sortedItemIds();
        } else {
            Stream<?> stream = heldGrid.getDataProvider().fetch(new Query());
            List<Object> lst = new ArrayList<>();
            stream.forEach(lst::add);
            return lst;
        }
    }

    @SuppressWarnings("unchecked")
    private Collection<?> getChildren(Object rootItemId){
        if (heldGrid instanceof HasHierarchicalDataProvider) {
            return ((HasHierarchicalDataProvider<Object>) heldGrid).getTreeData().getChildren(rootItemId);
        } else {
            return Collections.emptyList();
        }
    }

    @SuppressWarnings("unchecked")
    private Object getPropertyValue(Object itemId, Object propId) {
        if (heldGrid instanceof GridFlow) {
            return ((GridFlow)heldGrid).propertyValue(itemId, propId);
        } else if (heldGrid instanceof TreeGridFlow) {
            SerializableFunction<Object, ?> vp = ((TreeGridFlow)heldGrid).valueProvider(DMUtils.assertNull(propId));
            if (vp != null) {
                return vp.apply(itemId);
            }
        }
        return "";
    }

    /**
     * A Double footer value is kept as is so setCellValue writes a numeric cell; any other value
     * goes through DMUtils.assertNull. Grids that are not GridFlow always get an empty string.
     */
    private Object getTotalValue(Object propId) {
        if (heldGrid instanceof GridFlow){
            Object val = ((GridFlow)heldGrid).getFooterValue(propId);

            return (val instanceof Double)? val: DMUtils.assertNull(val);
        } else  {
            return "";
        }
    }

    /**
     * Writes each root subtree in turn and groups all rows under the root, keeping the root row
     * itself visible as the header of a collapsed group. Example: a root with two children, the
     * first having one grandchild, starting at row 1 gives count 4, so rows 2 to 4 are grouped and
     * the next root starts at row 5.
     */
    private int addHierarchicalDataRows(Sheet sheetToAddTo) {
        final Collection<?> roots = getRootItemIds();

        int localRow = 1;
        // Summary rows above their detail rows make the outline button sit at the root row rather
        // than below the group.
        sheet.setRowSumsBelow(false);
        for(Object rootId: roots) {
            int count = addDataRowRecursively(sheetToAddTo, rootId, localRow);
            if (displayTotals) {
                // Copies the root row alone into the temporary sheet at the same row index.
                addDataRow(treeTotalsSheet, rootId, localRow);
            }
            if (count > 1) {
                sheet.groupRow(localRow + 1, localRow + count - 1);
                sheet.setRowGroupCollapsed(localRow + 1,true); // Collapse the group just created
            }
            localRow += count;
        }
        return localRow;
    }

    private int addDataRows(Sheet sheetToAddTo) {
        // AtomicInteger provides a mutable counter inside the lambda; with three items rows 1, 2
        // and 3 are written and 4 is returned as the totals row index.
        AtomicInteger localRow = new AtomicInteger(1);
        StreamDM.streamDM(getItemIds()).forEach(itemId -> addDataRow(sheetToAddTo, itemId, localRow.getAndIncrement()));
        return localRow.get();
    }

    /**
     * Returns how many rows the subtree occupied, the item itself plus all descendants, and writes
     * them depth-first in consecutive rows starting at row.
     */
    private int addDataRowRecursively(Sheet sheetToAddTo, Object rootItemId, int row) {
        int numberAdded = 0;
        int localRow = row;
        addDataRow(sheetToAddTo, rootItemId, row);
        numberAdded++;
        for(Object child: getChildren(rootItemId)) {
            // Skip placeholder children holding a single null
            if (child instanceof Object[] && ((Object[])child).length == 1 && (((Object[])child)[0] == null)) {
                continue;
            }
            // Next child goes below all rows written so far, including nested ones
            localRow = row + numberAdded;
            numberAdded += addDataRowRecursively(sheetToAddTo, child, localRow);
        }
        return numberAdded;
    }

    /**
     * For each column the value comes, in priority order, from the array slot in simple mode, from
     * a Report's name or a Node's label when that array slot holds one, and otherwise from the
     * grid's property lookup.
     */
    private void addDataRow(Sheet sheetToAddTo, Object rootItemId, int row) {
        Row sheetRow = sheetToAddTo.createRow(row);
        StreamDM.intRange(0, propIds.size(), col -> {
            Object value;
            Object propId = propIds.get(col);
            if (isSimpleTable) {
                value = ((Object[])rootItemId)[col];
            } else if (rootItemId instanceof Object[] && ((Object[])rootItemId).length > col && ((Object[])rootItemId)[col] instanceof Report) {
                value = ((Report)((Object[])rootItemId)[col]).name;
            } else  if (rootItemId instanceof Object[] && ((Object[])rootItemId).length > col && ((Object[])rootItemId)[col] instanceof Node) {
                value = ((Node)((Object[])rootItemId)[col]).label;
            } else {
                value = getPropertyValue(rootItemId, propId);
            }

            Cell sheetCell = sheetRow.createCell(col);
            setupCell(sheetCell, value, false);
        });
    }

    /**
     * The base style is set before alignment and value because CellUtil.setAlignment and
     * setCellValue replace the style with one carrying the changed property, so applying the base
     * style afterwards would undo them. Components right-aligned through CSS text-align keep that
     * alignment in the sheet.
     */
    private void setupCell(Cell sheetCell, Object value, boolean totalRow) {
        sheetCell.setCellStyle(getCellStyle(totalRow));
        HorizontalAlignment poiAlignment = HorizontalAlignment.LEFT;
        if (value instanceof Component) {
            String prop = Styles.elemCss((Component) value,"text-align");
            if ("right".equals(prop)) {
                poiAlignment = HorizontalAlignment.RIGHT;
            }
        }
        CellUtil.setAlignment(sheetCell, poiAlignment);
        setCellValue(sheetCell, value);
    }

    private void setCellValue(Cell sheetCell, Object value) {
        if (value == null) {
            return;
        }
        // A DivCtrl is unwrapped to its first child, at most two levels deep; an empty div leaves
        // null and the cell stays blank.
        if (value instanceof DivCtrl) {
            DivCtrl div = (DivCtrl) value;
            value = div.getChildren().findFirst().orElse(null);
            if (value instanceof DivCtrl) {
                value = ((DivCtrl) value).getChildren().findFirst().orElse(null);
            }
        }
        if (value == null) {
            return;
        }

        if (value instanceof EditCtrl) {
            setStrVal(sheetCell, ((EditCtrl) value).getValue());
        }else if (value instanceof SpanCtrl) {
            setStrVal(sheetCell, ((SpanCtrl) value).getText());
        }else if (value instanceof AnchorCtrl) {
            setStrVal(sheetCell, ((AnchorCtrl) value).getText());
        }else if (value instanceof MemoCtrl) {
            setStrVal(sheetCell, ((MemoCtrl) value).getValue());
        } else if (value instanceof ComboCtrl) {
            setStrVal(sheetCell, ((ComboCtrl) value).valueLabel());
        } else if (value instanceof DateCtrl) {
            sheetCell.setCellValue(DMUtils.strDateShort(((DateCtrl) value).getValue()));
        } else if (value instanceof CheckCtrl) {
            // A checked box is written as a plus sign, an unchecked one as an empty string.
            sheetCell.setCellValue(((CheckCtrl) value).getValue() ? "+" : "");
        } else if (value instanceof HorizontalLayout){
            HorizontalLayout hor = (HorizontalLayout) value;
            // Only the first SpanCtrl inside the layout is exported; without one the cell gets an
            // empty string.
            SpanCtrl sc = (SpanCtrl) FormBuilder.childStream(hor).filterFirst(child -> child instanceof SpanCtrl);

            setStrVal(sheetCell, (sc == null)? "": sc.getText());
        }
        else if (value instanceof Double || value instanceof Integer || value instanceof Long) {
            try {
                CellUtil.setAlignment(sheetCell, HorizontalAlignment.RIGHT);
                if (value instanceof Double) {
                    sheetCell.setCellValue((Double) value);
                } else {
                    sheetCell.setCellValue(Double.parseDouble(value.toString()));
                }
            } catch (NumberFormatException nfe) {
                DMUtils.toLog("ExcelExport.setCellValue", nfe);
                setStrVal(sheetCell, DMUtils.assertNull(value));
            }
        } else if (value instanceof Date) {
            // Dates switch to the date-formatted style so the stored date serial shows as a day,
            // month and year.
            sheetCell.setCellStyle(dataFormatCellStylesMap.get(dateDataFormat));
            sheetCell.setCellValue((Date) value);
        } else {
            // Every remaining type, strings included, is passed through DMUtils.strDate and
            // written as text.
            setStrVal(sheetCell, DMUtils.strDate(value));
        }

    }

    private CellStyle getCellStyle(boolean totalsRow) {
        if (totalsRow) {
            return totalsDoubleCellStyle;
        } else {
            return dataFormatCellStylesMap.get(doubleDataFormat);
        }
    }

    /**
     * currentRow is the first row after the data, as returned by the data writers; every visible
     * column gets its footer value with the totals style.
     */
    private void addTotalsRow(final int currentRow) {
        Row totalsRow = sheet.createRow(currentRow);
        totalsRow.setHeightInPoints((float) 30);
        for(int col = 0; col < propIds.size(); col++) {
            Object propId = propIds.get(col);
            setupCell(totalsRow.createCell(col), getTotalValue(propId), true);
        }
    }

    /**
     * Hierarchical exports evaluate formula cells on the main sheet only, make it the active sheet
     * and remove the temporary totals sheet before the file is written. Column auto-sizing runs
     * last so widths reflect the final cell contents.
     */
    private void finalSheetFormat() {
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        if (hierarchical) {
            for (Row r : sheet) {
                for (Cell c : r) {
                    if (c.getCellType() == CellType.FORMULA) {
                        evaluator.evaluateInCell(c);
                    }
                }
            }
            workbook.setActiveSheet(workbook.getSheetIndex(sheet)); // Self select main sheet
            if(treeTotalsSheet != null) {
                workbook.removeSheetAt(workbook.getSheetIndex(treeTotalsSheet));
            }
        } else {
            evaluator.evaluateAll();
        }

        StreamDM.intRange(0, propIds.size(), sheet::autoSizeColumn);
    }

    // Setting up header Cell Style
    private CellStyle defaultHeaderCellStyle(Workbook wb) {
        // White header font
        Font monthFont = wb.createFont();
        monthFont.setFontHeightInPoints((short) 11);
        monthFont.setColor(IndexedColors.WHITE.getIndex());

        CellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFont(monthFont);
        style.setWrapText(true);

        return style;
    }

    // Setting up common data cell styles
    private void initCellStyles(Short... format) {
        StreamDM.streamDM(format).forEach(f -> {
            CellStyle style = workbook.createCellStyle();
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setWrapText(true);
            style.setBorderRight(BorderStyle.THIN);
            style.setRightBorderColor(IndexedColors.BLACK.getIndex());
            style.setBorderLeft(BorderStyle.THIN);
            style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
            style.setBorderTop(BorderStyle.THIN);
            style.setTopBorderColor(IndexedColors.BLACK.getIndex());
            style.setBorderBottom(BorderStyle.THIN);
            style.setBottomBorderColor(IndexedColors.BLACK.getIndex());

            style.setDataFormat(f);

            dataFormatCellStylesMap.put(f, style);
        });
    }

    // Setting up totals Cell Style
    private CellStyle numberCelStyle(short format) {
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);


        style.setDataFormat(format);

        return style;
    }
}
