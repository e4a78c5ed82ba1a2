/*
 * Exports log rows page by page into an xlsx workbook and offers the result as a download.
 * Pressing the generate anchor runs start, which reads a template workbook from UIData to copy a
 * header style and a body style, writes the column headers into row 0 of a new streaming workbook,
 * and opens an IndicatorFlow. IndicatorFlow calls doStep with page indexes and doEnd at the
 * finish. book, sheet, cellStyle and rowCounter are shared by these three methods, so start must
 * finish before any doStep runs.
 */
package datamaster.uiflow.logs;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.IndicatorFlow;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LogSave extends Dlg {
    /**
     * Builds and opens the dialog; pageData maps a page index to that page's rows, each a
     * RunProcess or an Object[] of cell values.
     */
    public static void show( int nPages, Function<Integer, List<?>> pageData, List<String> cols ) {
      new LogSave( nPages, pageData, cols ).open();
    }
    // Bag
    private final List<String> cols;
    /**
     * Passed to IndicatorFlow as its step count.
     */
    private final int nPages;
    private final Function<Integer, List<?>> pageData;
    //Data
    private final SpanCtrl infoLabel;
    /**
     * Not final because doEnd creates it and replaces it if a report is built again.
     */
    private AnchorCtrl bSave;
    private final AnchorCtrl bBuild;
    private final Locale LC = Locale.OF();

    private LogSave( int nPages, Function<Integer, List<?>> pageData, List<String> cols ) {
        super( "", 250, 150, true );
        setTitle( LC.saveReport );
        this.nPages = nPages;
        this.pageData = pageData;
        this.cols = cols;
        infoLabel = content.spanBold(LC.notBuilt).withMargin( null, 12 );
        // The generate anchor is the only path into start.
        bBuild = content.anchor( LC.generate, this::start ).withMargin( null, 12 );
    }
    //====================== Execute code =============================

    private SXSSFWorkbook book;
    private SXSSFSheet sheet;
    private CellStyle cellStyle;
    /**
     * Counts body rows written so far; the sheet row index is 1 + rowCounter because row 0 holds
     * the headers.
     */
    private int rowCounter = 0;

    private void start() {
        // The template's cell A1 supplies the header style and cell A2 the body style, so both
        // cells must exist.
        byte[] fileContent = UIData.data().logSaveContent();
        try {
            ByteArrayInputStream bas = new ByteArrayInputStream( fileContent );
            XSSFWorkbook wb = new XSSFWorkbook( bas );
            XSSFSheet srcSheet = wb.getSheetAt( 0 );
            Row titleRow = srcSheet.getRow( 0 );
            Cell original = titleRow.getCell( 0 );
            wb.close();
            bas.close();
            // SXSSFWorkbook streams rows and keeps only a window of recent rows in memory, which
            // suits large logs.
            book = new SXSSFWorkbook();
            sheet = book.createSheet();
            sheet.setDefaultColumnWidth( 50 );
            CellStyle headerStyle = book.createCellStyle();
            // cloneStyleFrom copies the template style into a style owned by the new workbook,
            // because a style from another workbook cannot be set on its cells.
            headerStyle.cloneStyleFrom( original.getCellStyle() );
            cellStyle = book.createCellStyle();
            cellStyle.cloneStyleFrom( srcSheet.getRow( 1 ).getCell( 0 ).getCellStyle() );
            Row newRow = sheet.createRow( 0 );
            // Headers go to cells 0..cols.size()-1.
            StreamDM.intRange( 0, cols.size(), i -> {
                Cell headerCell = newRow.createCell( i );
                headerCell.setCellValue( cols.get( i ) );
                headerCell.setCellStyle( headerStyle );
            } );
            // Opened last, so the sheet and both styles exist before the first doStep.
            new IndicatorFlow( nPages, this::doStep, this::doEnd ).open();
        } catch( Exception ex ) {
            DMUtils.toLog( "LogSave.start", ex );
        }
    }
    private void doStep( int idx ) {
        // A null page adds no rows.
        List<?> page = pageData.apply( idx );
        if( page != null ) {
            page.forEach( obj -> {
                Object[] array;
                // A RunProcess becomes five cells: process name, starting user, start date, finish
                // date or " - " while unfinished, and infoMap as text.
                if( obj instanceof RunProcess ) {
                    RunProcess rp = (RunProcess) obj;
                    array = new Object[]{ rp.processName, rp.startUserName,
                            DMUtils.strDate( rp.startTimeLD ),
                            rp.finishTimeLD == null? " - " : DMUtils.strDate( rp.finishTimeLD ), rp.infoMap.toString() };
                } else {
                    // Any other row object must already be an Object[] of cell values.
                    array = (Object[]) obj;
                }
                Row newRow = sheet.createRow( 1 + rowCounter );
                rowCounter++;
                StreamDM.intRange( 0, array.length, i -> {
                    Cell cell = newRow.createCell( i );
                    cell.setCellStyle( cellStyle );
                    String s = DMUtils.assertNull( array[ i ] );
                    // Long values are cut: a 1500-character text is stored as its first 1000
                    // characters plus "...", 1003 in all.
                    if( s.length() > 1000 ) s = s.substring( 0, 1000 ) + "...";
                    cell.setCellValue( s );
                } );
            } );
        }
    }
    private void doEnd() {
        // The whole file is built in memory so the download can serve it as a byte array.
        ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
        try {
            book.write( bOutput );
            book.close();
        } catch( Exception ex ) {
            DMUtils.toLog( "LogSave.doEnd", ex );
            return;
        }
        // The generate anchor is hidden and a download link takes its place.
        infoLabel.setText( LC.reportBuilt );
        bBuild.setVisible( false );
        // Removes the link from an earlier build so only one download link is shown.
        if( bSave != null ) content.remove( bSave );
        // The supplier copies the bytes each time it is called.
        bSave = AnchorCtrl.download( LC.download, "exportlog.xlsx", bOutput::toByteArray );
        content.add( bSave );
    }
    @SuppressWarnings( "InnerClassMayBeStatic" )
    private static class Locale {
        private static Locale OF() { return ( Locale ) UIData.LC( "log.save", LogSave.Locale.class ); }
        public String saveReport, notBuilt, generate, reportBuilt, download;
        public Locale() {
            saveReport = "Сохранить отчет";
            notBuilt = "Отчет не сформирован";
            generate = "Сформировать";
            reportBuilt = "Отчет сформирован";
            download = "Скачать";
        }
    }
}
