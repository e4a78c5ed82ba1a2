/*
 * Shows log records from a LogData in a dialog, with a grouping tree on the left and a lazily
 * loaded grid on the right. The combo picks the column to group by, and loadGroups fills the tree
 * with that column's values under an "all" root. Selecting a node stores the grouping in LogData,
 * re-runs init, updates the count label and refreshes the grid. The grid pulls rows through
 * fetchLazy and lazyCount, both of which read LogData state set by the last init. Toolbar icons
 * export, erase, filter, show reports, open record details, close and refresh.
 */
package datamaster.uiflow.logs;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.data.provider.SortDirection;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.LogEventDlg;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * The dialog is its own lazy grid provider, so the grid reads pages through fetchLazy and
 * lazyCount below.
 */
public class LogViewer extends Dlg implements ILazyGridProvider<Object[]> {
    public LogViewer( LogData logData ) {
        super( logData.title(), 0, 0, true );
        content.withHeightFull( 20 );
        this.logData = logData;
        LayoutVG topPanel = content.layoutH( 30 );
        treeGrouped = new TreeGridFlow<>();
        // Tree nodes are plain strings shown as they are.
        treeGrouped.treeColStr( value -> value );
        tbl = GridFlow.lazy( this );
        content.splitHorPanel( treeGrouped, tbl, 20 ).setSizeFull();
        // ============= Bottom panel =============
        LayoutVG botPanel = content.layoutH( 30 );
        botPanel.withJustifyContentMode( FlexComponent.JustifyContentMode.END );
        // Shows the total at construction; afterClear refreshes it after an erase.
        lbAll = botPanel.span( LC.totalRecords + logData.totalCnt ).withMargin( 16, 4 );
        title = LC.selRecords;
        lbCount = botPanel.span( title ).withMargin( 16, 4 );
        topPanel.span( LC.toGroup ).withMargin( 16, 4, 16, null );
        // Changing the grouping column rebuilds the tree with filters ignored.
        cbGrouped = topPanel.combo().withWidth( 150 ).withMargin( null, null, 100, null ).withChanger( key -> loadGroups( true ) );
        // ============= Buttons =============
        tool( topPanel, Icons.cloudExport(), this::saveFile );
        tool( topPanel, Icons.clear(), () -> LogErase.show( this ) );
        tool( topPanel, Icons.filter(), () -> LogFilter.show( logData, this ) );
        tool( topPanel, Icons.filterDel(), this::clearFilter );
        tool( topPanel, Icons.report(), LogReport::show );
        tool( topPanel, Icons.info(), this::infoClick );
        tool( topPanel, Icons.exit(), this::close );
        topPanel.fillRatio();
        // The refresh icon sits after fillRatio and runs the same clearFilter as the filter-remove
        // icon.
        tool( topPanel, Icons.refresh(), this::clearFilter );

        // ============= Columns Config =============
        columns = logData.tableColumns();
        // Only columns with allowGroup set are offered, mapped through their type and name.
        cbGrouped.withItems( StreamDM.streamDM( columns ).filterList( tci -> tci.allowGroup),
                tci -> tci.type, tci -> tci.name );
        // Root and child selections both apply a grouping; a null selection, as while the tree is
        // rebuilt, changes nothing.
        treeGrouped.withSelector( val -> {
            if( val != null ) {
                logData.setGrouped( cbGrouped.valueKey(), val );
                logData.init();
                lbCount.setText( title + " " + logData.filterCnt );
                tbl.refreshAll();
            }
        } );
        // Preselects the first grouping option.
        cbGrouped.withValueFirst();
        StreamDM.intRange( 0, columns.size(), i -> {
            Grid.Column<Object[]> col;
            // Hidden columns get no grid column, but index i still matches the row array, so the
            // row[i] lookups stay aligned with the columns list.
            if( !columns.get( i ).visible) {
                return;
            }
            if( columns.get( i ).cClass == Date.class ) {
                // Date values arrive either as Long, converted by localDateWin, or as
                // LocalDateTime.
                col = tbl.colDate( row -> row[ i ] instanceof Long ? DMUtils.localDateWin( ( Long ) row[ i ] ) : ( LocalDateTime ) row[ i ] );
            } else {
             col = tbl.colString( x -> {
                    String sd = DMUtils.assertNull( x[ i ] );
                    // Display text is cut to 110 characters plus "..."; the info dialog gets the
                    // full row.
                    if( sd.length() > 110 ) return sd.substring( 0, 110 ) + "...";
                    return sd;
                } );
             }
            // The id is the column name, which fetchLazy matches to find the sort column.
            col.setId( columns.get( i ).name );
            col.setHeader( columns.get( i ).name );
            if( columns.get( i ).width > 0 ) col.setWidth( columns.get( i ).width + "px" );
            // Columns of type 10 are never sortable, even with allowSort set.
            col.setSortable( columns.get( i ).allowSort && columns.get( i ).type != 10 );
        } );
        // Double-click opens the same record details as the info icon.
        tbl.withColsResizable().dblClicker( (val, col)-> infoClick() );
    }
    // Bag
    private final LogData logData;
    private final TreeGridFlow<String> treeGrouped;
    private final GridFlow<Object[]> tbl;
    private final List<LogColumn> columns;
    private final String title;
    // Data
    private final SpanCtrl lbCount;
    private final SpanCtrl lbAll;
    private final ComboCtrl cbGrouped;
    private final Locale LC = Locale.OF();
    // Methods
    private void tool( LayoutVG topPanel, ImageCtrl icon, Runnable cmd ) {
        topPanel.image( icon.withCmd( cmd ).withMargin( 16, 8 ) );
    }
    private void clearFilter() {
        logData.clearFilter();
        loadGroups( true );
    }
    /**
     * Drops the current grouping, then rebuilds the tree for the column chosen in the combo.
     */
    void loadGroups( boolean ignoreFilter ) {
        logData.clearGrouped();
        setGroupTree( cbGrouped.valueKey(), ignoreFilter );
    }
    private void setGroupTree( int col, boolean ignoreFilter ) {
        treeGrouped.clear();
        List<String> groupedData = logData.groupedData( col, ignoreFilter );
        treeGrouped.addRoot( LC.all );
        StreamDM.streamDM( groupedData ).forEach( group -> treeGrouped.addItem( LC.all, group ) );
        treeGrouped.refreshAll();
        // Deselecting first makes selecting the "all" root register as a new selection even if it
        // was already selected, so the grid reloads.
        treeGrouped.deselect( LC.all );
        treeGrouped.select( LC.all );
        treeGrouped.expand( LC.all );
    }
    private void saveFile() {
        // Nothing is exported when the current filter matches no records.
        if( logData.filterCnt == 0 ) {
            FDL.error( LC.noDataToSave );
        } else {
            int all = logData.filterCnt;
            // Pages of 100 rounded up: 250 records give 2 full pages plus 1 partial, so 3.
            int iPageCount = all / 100;
            if( all % 100 != 0 ) iPageCount++;
            LogSave.show( iPageCount, logData::pageSaved, logData.saveColumns() );
        }
    }
    /**
     * LogData gets this dialog along with the date.
     */
    void clear( LocalDate date ) { logData.erase( date, this ); }
    /**
     * Refreshes the total label and rebuilds the tree after an erase.
     */
    public void afterClear() {
        lbAll.setText( LC.totalRecords + logData.totalCnt );
        loadGroups( true );
    }
    private void infoClick() {
        Object[] data = tbl.selected();
        // The first cell of the selected row is passed as a one-item list together with the row to
        // build the full record.
        if( data != null ) LogEventDlg.show( logData.fullRow( StreamDM.singleList( data[ 0 ] ), data ) );
    }
    @Override public Stream<Object[]> fetchLazy( int offset, int limit, String o, SortDirection sortDirection ) {
        // o is the sort column id, which is the column name; when no column matches, the previous
        // sort order stays.
        if( DMUtils.isNotEmpty( o ) ) {
            LogColumn sortcol = StreamDM.streamDM( columns ).filterFirst( tci -> tci.name.equals( o ) );
            if( sortcol != null ) logData.setSorted( sortcol, sortDirection==SortDirection.DESCENDING );
        }
        return logData.page( offset, limit ).stream();
    }
    /**
     * Must agree with the rows page returns, which both come from the last LogData init.
     */
    @Override public int lazyCount() { return logData.filterCnt; }

    @SuppressWarnings( "InnerClassMayBeStatic" )
    private static class Locale {
        private static Locale OF() { return ( Locale ) UIData.LC( "log.viewer", LogViewer.Locale.class ); }
        public String totalRecords, selRecords, toGroup, all, noDataToSave;
        public Locale() {
            totalRecords = "Всего записей: ";
            selRecords = "Выбрано записей (с учетом фильтров и группировки):";
            toGroup = "Группировать";
            all = "Все";
            noDataToSave = "Не выбраны данные для сохранения";
        }
    }
}
