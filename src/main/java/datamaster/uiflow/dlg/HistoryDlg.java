/*
 * Shows the log events for one node in a lazy grid inside a fixed-size dialog without buttons. The
 * constructor builds the filter list and counts the matching events once. The grid then calls
 * fetchLazy for each page, with its sort key, and lazyCount for the total; both use the same
 * filters. The conf flag switches every query to its asConf form and picks the matching event-name
 * table. Double-clicking a row opens LogEventDlg with the event's fields as name and value pairs.
 */
package datamaster.uiflow.dlg;

import com.vaadin.flow.data.provider.SortDirection;

import datamaster.db.logs.LogEvent;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.SecQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * log history for node
 */
public class HistoryDlg extends Dlg implements ILazyGridProvider<LogEvent> {
    private final boolean conf;
    private final boolean hasRoles;
    private final List<LogFilter> filters;
    /**
     * Loaded on first use by eventNames(), from the table that matches conf.
     */
    private Map<Integer, String> eventNames = null;  // name for event id
    /**
     * Counted once when the dialog is built, so events logged while it is open do not change the
     * total the grid uses.
     */
    private final int allCount;
    private final Locale LC = Locale.OF();

    /**
     * show history for node
     *
     * @param node -1 if no history
     */
    public static void show(long node) {
        // -1 means no history, and then no dialog opens.
        if (node != -1L) {
            show(node, "", false, false);
        }
    }

    public static void show(long id, String info, boolean conf, boolean admin) {
        new HistoryDlg(id, info, conf, admin).open();
    }

    private HistoryDlg(long id, String info, boolean conf, boolean admin) {
        super("", 930, 580, true);
        setTitle(LC.history);

        this.conf = conf;

        // Without info, the line above the grid names the node as the node label followed by its
        // quoted path.
        if (DMUtils.isEmpty(info)) {
            info = LC.node + " '" + FDL.node().path(id) + "'";
        }
        content.span(info).withMargin(null, 8, null, 8).withWidthFull();

        GridFlow<LogEvent> tbl = GridFlow.lazy(this);
        content.add(tbl);
        tbl.dblClicker((item, column) -> infoClick(item));

        // node filter and others, if any
        filters = new ArrayList<>();
        // Every count and page query shares this list; the id is turned into the String filter
        // value through DMUtils.assertNull.
        filters.add(filter(3, DMUtils.assertNull(id)));
        // Admins get one more filter in the same list, which narrows both the count and the pages.
        if (admin) {
            filters.add(filter(10, "6"));
        }
        // get counts to show limited records
        SecQuery query = new SecQuery(filters);
        allCount = FDL.admin().logCount(this.conf ? query.asConf() : query);
        hasRoles = FDL.admin().rolesCount() > 0;

        tbl.withColCtrlSorted("date", LC.date, 180,
                given -> SpanCtrl.of(DMUtils.strDate(DMUtils.localDateWin(given.time))));
        // Event ids are shown by name; an id missing from the table gives a null cell value.
        tbl.withColStrSorted("event", LC.event, 200, given -> eventNames().get(given.event));
        tbl.withColStrSorted("user", LC.user, 180, given -> given.login);
        // Info has no sort key, unlike the three columns above.
        tbl.withColStr(LC.info, 300, given -> given.info);
        tbl.withColsResizable();
    }

    @Override
    public Stream<LogEvent> fetchLazy(int offset, int limit, String order, SortDirection direction) {
        // Sort keys map to numeric columns for SecQuery. With order "user" and DESCENDING this
        // gives withSort(6, true). An empty or unknown key keeps -1, and an empty key also keeps
        // ascending.
        int orderColumn = -1;
        boolean orderColumnDesc = false;
        if (DMUtils.isNotEmpty(order)) {
            switch (order) {
                case "date" -> orderColumn = 1;
                case "user" -> orderColumn = 6;
                case "event" -> orderColumn = 11;
            }
            orderColumnDesc = direction == SortDirection.DESCENDING;
        }
        // offset with sorting
        SecQuery secQuery = new SecQuery(filters).withSort(orderColumn, orderColumnDesc).witOffset(offset, limit);
        // Uses the same filters and asConf choice as the count, so the total and the pages agree.
        return StreamDM.streamDM(FDL.admin().logPage(conf ? secQuery.asConf() : secQuery));
    }

    @Override
    public int lazyCount() {
        return allCount;
    }

    private LogFilter filter(int col, String val) {
        // Each filter holds one value and operator 0.
        return LogFilter.of(col, new String[]{val}).withOp(0);
    }

    /**
     * @return logEventId -> logEventName
     */
    private Map<Integer, String> eventNames() {
        if (eventNames == null) {
            eventNames = conf ? UtilConsts.logConfEventTypeNames() : UtilConsts.logEventTypeNames();
        }
        return eventNames;
    }

    private void infoClick(LogEvent row) {
        // Null rows are ignored.
        if (row != null) {
            LogEventDlg.show(rowData(row));
        }
    }

    private void row(List<Object[]> dt, Object... data) {
        // The varargs array is stored as is, so each row is a [name, value] pair for LogEventDlg.
        dt.add(data);
    }

    private List<Object[]> rowData(LogEvent event) {
        List<Object[]> dt = new ArrayList<>();
        row(dt, "ID", event.uid);
        row(dt, LC.date, DMUtils.strDate(DMUtils.dateWin(event.time)));
        row(dt, LC.event, eventNames().get(event.event));
        row(dt, LC.userId, event.user);
        row(dt, LC.user, event.login);
        row(dt, LC.host, event.host);
        row(dt, LC.info, event.info);
        row(dt, LC.details, event.details);
        // Role rows appear only when any roles exist and the event has a role other than -1.
        if (hasRoles && (event.role != -1L)) {
            row(dt, LC.roleId, event.role);
            row(dt, LC.role, event.roleName);
        }
        return dt;
    }


    private static class Locale {
        public String history = "История изменений";
        public String node = "Раздел";
        public String date = "Дата";
        public String event = "Событие";
        public String user = "Пользователь";
        public String userId = "ID пользователя";
        public String host = "Компьютер";
        public String info = "Информация";
        public String details = "Детали";
        public String roleId = "ID роли";
        public String role = "Роль";

        private static Locale OF() {
            return UIData.LC("dlg.history", Locale.class);
        }
    }

}
