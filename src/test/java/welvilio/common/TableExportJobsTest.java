/*
 * Sets up a shelf with two books: b1 (Anna, 800 pages) and b2, whose name contains a slash (Nose,
 * 30 pages). A table attribute lists the shelf's books by title and pages. exportToExcel builds a
 * grid like the table's own, exports it through ExcelExport with a mocked session that captures
 * the registered StreamResource, and reads the workbook back. exportFiles stores a text file on b2
 * and checks the zips that ExportFiles writes, first with no position lists and then with an empty
 * one.
 */
package welvilio.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.StreamRegistration;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.StreamResourceRegistry;
import com.vaadin.flow.server.VaadinSession;
import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ui.JobUI;
import datamaster.utils.DMUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import welvilio.actions.importdata.ExportFiles;

/** The table menu of a search table (AttrSearchTable): 1075 export to Excel, 1093 export files. */
class TableExportJobsTest {
    /**
     * Ids made in start and shared by both tests: the client, the type and attribute ids, the
     * shelf a and the books b1 and b2.
     */
    static Client c;
    static int book, shelf, title, pages, books;
    static long a, b1, b2;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
        book = c.conf().setType(Type.of(-1, "Book"));
        shelf = c.conf().setType(Type.of(-1, "Shelf"));
        title = c.conf().addAttr(Attr.str(-1, "Title").ofType(book));
        pages = c.conf().addAttr(Attr.integer(-1, "Pages").ofType(book));
        books = c.conf().addAttr(Attr.of(-1, "Books", 17).ofType(shelf));
        Cond cond = Cond.of("ID_PARENT", "ID_NODE", 0, true);
        cond.types = List.of(book);
        cond.statAttr = -1;
        c.conf().setTableConds(Table.of(books).withConds(new ArrayList<>(List.of(cond))));
        c.conf().setTableCols(Table.of(books).withCols(List.of(Table.Col.of("Title", 0, 100, 6, title),
                Table.Col.of("Pages", 1, 60, 6, pages))));
        a = c.node().addNode(Node.of(-1, shelf, "shelf"), 0);
        b1 = c.node().addNode(Node.of(-1, book, "b1"), a);
        // The slash in this name comes back as b2_x in the zip folder checked in exportFiles.
        b2 = c.node().addNode(Node.of(-1, book, "b2/x"), a);
        c.node().setCard(b1, new HashMap<>(Map.of(title, "Anna", pages, 800)));
        c.node().setCard(b2, new HashMap<>(Map.of(title, "Nose", pages, 30)));
        // Commits the search index so the table query in exportToExcel finds both books.
        c.runC(ci -> ci.solrAttr().commit());
        JobUI.open(c);
    }

    @Test
    void exportToExcel() throws Exception {
        // the grid of STClassic: one component column per table column, keyed by caption, numbers marked
        List<Table.Col> cols = c.conf().tableCols(books);
        GridFlow<Object[]> grid = new GridFlow<>();
        for (Table.Col col : cols) {
            // row[col.col] picks the cell by the column's own position in the parsed row.
            ValueProvider<Object[], Component> provider = row -> SpanCtrl.of(DMUtils.assertNull(row[col.col]));
            // The third argument is true only where intParam2 is 1; the expected rows show Pages
            // read back as the numbers 800.0 and 30.0, not as text.
            grid.setValueProvider(col.caption, provider, col.intParam2 == 1);
            // Keys the column by its caption; addFooterValue below finds the Pages column through
            // this key.
            grid.colCtrl(provider).setKey(col.caption);
        }
        grid.withItems(c.mine().stAll(STQuery.of(books, a).withCols(cols).withCard(new HashMap<>())).parseRows(cols));
        // 830 is 800 + 30, written as the footer row.
        grid.addFooterValue("Pages", "830");

        // A one-element array lets the answer lambda below hand out the resource that the export
        // registers.
        StreamResource[] res = new StreamResource[1];
        VaadinSession session = mock(VaadinSession.class);
        StreamResourceRegistry registry = mock(StreamResourceRegistry.class);
        StreamRegistration registration = mock(StreamRegistration.class);
        when(session.getResourceRegistry()).thenReturn(registry);
        when(registration.getResourceUri()).thenReturn(URI.create("VAADIN/dynamic/x"));
        // Captures the resource instead of serving it, and returns a registration whose URI the
        // export can ask for.
        when(registry.registerResource(any())).thenAnswer(inv -> {
            res[0] = inv.getArgument(0);
            return registration;
        });
        // The current session of the thread and the session of the UI both point to the mock; both
        // are cleared in finally so no later test sees it.
        VaadinSession.setCurrent(session);
        JobUI.ui.getInternals().setSession(session);
        try {
            new ExcelExport(grid, "Table").export();
        } finally {
            JobUI.ui.getInternals().setSession(null);
            VaadinSession.setCurrent(null);
        }
        assertThat(res[0].getName()).isEqualTo("Table-Export.xls");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs the resource's writer to get the workbook bytes, passing the mock as the session.
        res[0].getWriter().accept(out, session);
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("Table");
        List<String> rows = new ArrayList<>();
        // The footer's expected "=830.0" means its first cell exists and is empty; a missing cell
        // would print as null.
        sheet.forEach(r -> rows.add(r.getCell(0) + "=" + r.getCell(1)));
        // header, rows (numbers as numbers), footer totals
        assertThat(rows).containsExactly("Title=Pages", "Anna=800.0", "Nose=30.0", "=830.0");
    }

    @Test
    void exportFiles() throws Exception {
        File f = File.createTempFile("upl", ".txt");
        Files.writeString(f.toPath(), "text of b2");
        // A file cell named scan is added on b2 before the temp file is stored for it; the call
        // returns OK once it is stored.
        c.node().addFileCell("scan", 0, b2);
        assertThat(c.storage().setFile(FileNode.of(b2, 1000).withOrigin("scan.txt"), f)).isEqualTo("OK");
        File dir = Files.createTempDirectory("export").resolve("export1").toFile();
        // With no position lists, b2's single file is exported and b1 adds nothing.
        String zip = ExportFiles.start(List.of(b1, b2), true, new HashMap<>(), dir.getPath());
        try (ZipFile zf = new ZipFile(zip)) {
            List<String> names = zf.stream().map(ZipEntry::getName).filter(n -> !n.endsWith("/")).toList();
            assertThat(names).hasSize(1);
            // The node name b2/x becomes the folder b2_x, so the slash does not open a nested
            // folder.
            assertThat(names.get(0)).startsWith("b2_x/").endsWith(".txt");
            assertThat(new String(zf.getInputStream(zf.getEntry(names.get(0))).readAllBytes())).isEqualTo("text of b2");
        }
        // a position list per node picks the files: none for b2
        String none = ExportFiles.start(List.of(b2), false, Map.of(b2, List.of()), dir.getPath() + "n");
        // The second export goes to a path with the suffix n, apart from the first zip.
        try (ZipFile zf = new ZipFile(none)) {
            assertThat(zf.stream().filter(e -> !e.isDirectory()).count()).isZero();
        }
    }
}
