/*
 * Builds, once for all tests, a project North with a department Dept A holding two documents:
 * Contract, dated 15 January 2025, due 4 February, 12 pages; and Act, dated 15 March, due 4 April,
 * 3 pages. It also adds a table attribute on the project that lists documents in four columns, and
 * then indexes them. Each chart test wraps settings in a two-level ProtoReport, runs it through
 * ChartBaseRunner for the project into a fresh panel, and inspects the grid or texts the runner
 * adds.
 */
package welvilio.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.Component;
import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.DMConfig;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ui.JobUI;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoReport;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import welvilio.card.ICard;

/** The chart panel's runners over a search table of documents (title, date, due date, whole-number pages). */
class ChartJobsTest {
    /**
     * Set by start and read by report and run: the admin client, the table attribute id and the
     * project node id.
     */
    static Client admin;
    static int table;
    static long project;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        admin = JobEnv.admin();
        JobUI.open(admin);
        int doc = admin.conf().setType(Type.of(-1, "Document"));
        int title = admin.conf().addAttr(Attr.str(-1, "Title").ofType(doc));
        int date = admin.conf().addAttr(Attr.date(-1, "Date").ofType(doc));
        int due = admin.conf().addAttr(Attr.date(-1, "Due").ofType(doc));
        int pages = admin.conf().addAttr(Attr.integer(-1, "Pages").ofType(doc));
        int proj = admin.conf().setType(Type.of(-1, "Project"));
        table = admin.conf().addAttr(Attr.of(-1, "Documents", 17).ofType(proj));
        Cond cond = Cond.of("ALL", "", 0, true);
        cond.types = List.of(doc);
        cond.statAttr = -1;
        admin.conf().setTableConds(Table.of(table).withConds(new ArrayList<>(List.of(cond))).asTree(false).withTreeParams(null));
        admin.conf().setTableCols(Table.of(table).withCols(List.of(Table.Col.of("Title", 0, 100, 6, title),
                Table.Col.of("Date", 0, 100, 6, date), Table.Col.of("Due", 0, 100, 6, due), Table.Col.of("Pages", 0, 100, 6, pages))));
        project = admin.node().addNode(Node.of(-1, proj, "North"), 0);
        long dept = admin.node().addNode(Node.of(-1, doc, "Dept A"), project);
        // Each row is the title, the month of the date and the page count; the due date falls on
        // the 4th of the following month.
        for (Object[] d : new Object[][]{{"Contract", 1, 12}, {"Act", 3, 3}}) {
            long n = admin.node().addNode(Node.of(-1, doc, (String) d[0]), dept);
            admin.node().setCardValue(title, n, d[0]);
            admin.node().setCardValue(date, n, LocalDateTime.of(2025, (int) d[1], 15, 0, 0));
            admin.node().setCardValue(due, n, LocalDateTime.of(2025, (int) d[1] + 1, 4, 0, 0));
            admin.node().setCardValue(pages, n, d[2]);
        }
        // Indexing runs after all cards are filled, so the index holds the final titles, dates and
        // pages.
        admin.admin().indexSearch();
    }

    /**
     * Builds two nested reports. The outer report's order picks the chart: 1 bars, 3 Gantt, 4
     * calendar in these tests. The inner report holds the table id, the date column in its order
     * field, the header and the serialized row settings. It is serialized into the outer report's
     * templateBytes.
     */
    static ProtoReport report(int order, String header, int dateCol, Object rows) {
        ProtoReport r = new ProtoReport(), t = new ProtoReport();
        r.order = order;
        t.id = table;
        t.order = dateCol;
        t.name = header;
        t.templateBytes = DMUtils.toBytes(rows);
        r.templateBytes = DMUtils.toBytes(t);
        return r;
    }

    /**
     * The card is a mock that only answers id() with the project, the node whose table the runner
     * reads.
     */
    static LayoutVG run(ProtoReport report) {
        LayoutVG panel = LayoutVG.verFull();
        ICard card = mock(ICard.class);
        when(card.id()).thenReturn(project);
        ChartBaseRunner.init(report, null).run(project, panel, card);
        return panel;
    }

    static Stream<Component> all(Component c) {
        return Stream.concat(Stream.of(c), c.getChildren().flatMap(ChartJobsTest::all));
    }

    /**
     * Returns the first GridFlow in the panel; get throws if the runner added none.
     */
    static GridFlow<?> grid(LayoutVG panel) {
        return (GridFlow<?>) all(panel.ctrl()).filter(c -> c instanceof GridFlow).findFirst().get();
    }

    static Stream<String> texts(LayoutVG panel) {
        // Prefers the innerHTML property and falls back to the element text, so both HTML spans
        // and plain text components are matched.
        return all(panel.ctrl()).map(c -> c.getElement().getProperty("innerHTML", c.getElement().getText()));
    }

    /** The documents calendar has a row per department and a column per month from January to March 2025. */
    @Test
    void documentsCalendar() {
        // Four columns are the department plus January, February and March; there is one row
        // because both documents sit under Dept A.
        GridFlow<?> grid = grid(run(report(4, "<0>", 1, null)));
        assertThat(grid.getColumns()).hasSize(4);
        assertThat(grid.stream().count()).isEqualTo(1);
    }

    /** Bars per table row and the Gantt chart take a whole-number column as their amounts. */
    @Test
    void barsAndGanttOverWholeNumbers() {
        // "12 p" and "3 p" are each document's pages followed by the unit "p" given in the row
        // settings.
        assertThat(texts(run(report(1, "<0>", -1, List.of(List.of("3", "3", "p", "1")))))).contains("12 p", "3 p");
        ProtoReport gantt = report(3, "", -1, List.of("<0>", "1", "2", "3", "p", "-1", "", "", "-1", "-1", ""));
        // Decodes the inner report to change its order, then encodes it back, since the outer
        // report holds it only as bytes.
        ProtoReport fact = DMUtils.toClass(ProtoReport.class, gantt.templateBytes);
        fact.order = -1;    // no plan table
        gantt.templateBytes = DMUtils.toBytes(fact);
        assertThat(grid(run(gantt)).getGenericDataView().getItems().count()).isEqualTo(2);   // a row per document
    }

    /** The start query of the address (?q=, percent-encoded by the browser) reaches the chart search decoded. */
    @Test
    void startQueryIsDecoded() throws Exception {
        // q is the percent-encoded UTF-8 of the word checked below, as a browser sends it.
        URL url = new URL("http://localhost:8080/?conf=dm&node=1000&q=%D0%B4%D0%BE%D0%B3%D0%BE%D0%B2%D0%BE%D1%80");
        assertThat(new DMConfig(RES.urlParameters(url)).str("q")).isEqualTo("договор");
    }
}
