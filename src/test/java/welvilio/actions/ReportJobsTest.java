/*
 * Builds a "Contract" type with five attributes, one of them a two-column table, plus three cards
 * in a shared static setup. The tests then run several report paths on those cards. Excel, Word
 * and legacy WordML templates are stored through the REST API and filled by
 * WordBuilderUI.buidScript. Other tests cover the user report query with its grouped output
 * dialog, file-size columns, and a chart panel. Helpers build inputs or flatten output into plain
 * strings for the assertions. Cards and attributes are shared, so things added in one test, such
 * as card C-4, the uploaded file or the Paid attribute, stay for tests that run later.
 */
package welvilio.actions;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.component.upload.receivers.UploadOutputStream;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.ReportQuery;
import datamaster.db.structs.RowResults;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.ui.JobUI;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.structs.ProtoReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.CTSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import welvilio.api.APIManager;
import welvilio.charts.ChartBaseRunner;
import welvilio.common.FileWorker;

/** Template reports (with template upload), the user report builder and a chart panel on cards of one type. */
class ReportJobsTest {
    static Client admin;
    /**
     * Attribute ids of the Contract type.
     */
    static int type, num, sum, date, flag, items;
    /**
     * Id of card C-1, the only card with the flag and table rows set.
     */
    static long node;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        admin = JobEnv.admin();
        JobUI.open(admin);
        type = admin.conf().setType(Type.of(-1, "Contract"));
        num = admin.conf().addAttr(Attr.str(-1, "Number").ofType(type));
        sum = admin.conf().addAttr(Attr.of(-1, "Sum", 11).ofType(type));
        date = admin.conf().addAttr(Attr.date(-1, "Signed").ofType(type));
        flag = admin.conf().addAttr(Attr.flag(-1, "Active").ofType(type));
        items = admin.conf().addAttr(Attr.of(-1, "Items", 7).ofType(type));
        // The table attribute gets two columns, read back as item name and count, such as Bolt and
        // 3.
        Table tbl = Table.of(items);
        tbl.cols = List.of(new Table.Col(), new Table.Col());
        admin.conf().setTableCols(tbl);
        // C-1 has sum 12.5, month 3 and number A-17. C-2 has 30.0, month 4 and no number. C-3 has
        // 5.0, month 4 and number X. A condition of sum >= 10 thus matches C-1 and C-2.
        node = card("C-1", 12.5, 3, "A-17");
        admin.node().setCardValue(flag, node, true);
        admin.node().setCardValue(items, node, List.of(List.of("Bolt", "3"), List.of("Nut", "5")));
        card("C-2", 30.0, 4, null);
        card("C-3", 5.0, 4, "X");
    }

    static long card(String label, double value, int month, String number) {
        // Adds the card under parent 0, sets its sum and date, and sets the number only when one
        // is given, which leaves C-2 without it.
        long id = admin.node().addNode(Node.of(-1, type, label), 0);
        admin.node().setCardValue(sum, id, value);
        // Midnight on day 5 of the given month; the user report groups cards by this month.
        admin.node().setCardValue(date, id, LocalDateTime.of(2026, month, 5, 0, 0));
        if (number != null)
            admin.node().setCardValue(num, id, number);
        return id;
    }

    /** Stores a template as the template designer does, through the REST API, which takes it zipped. */
    static int template(String name, int format, byte[] bytes, boolean docx) throws Exception {
        // Builds a POST carrying the admin guid as the token header and the type and order as
        // query parameters. The JSON body holds the name, the format in isPdf, and the template
        // zipped and Base64 encoded. APIManager.process then runs reportUpdateDocx or
        // reportUpdate.
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/api");
        req.addHeader("token", admin.guid());
        req.setQueryString("type=" + type + "&order=0");
        req.setContent(DMUtils.toBytes("{\"id\":-1,\"name\":\"" + name + "\",\"isPdf\":" + format + ",\"bytes\":\"" + DMUtils.toBase64(IOWorker.zip(bytes)) + "\"}"));
        APIManager.process(docx ? "reportUpdateDocx" : "reportUpdate", JobEnv.DB, req, new MockHttpServletResponse());
        // The report is looked up by name among the type's reports, so names should differ per
        // type; a missing name throws from get().
        return admin.admin().reports(type).stream().filter(r -> r.name.equals(name)).findFirst().get().id;
    }

    static String fld(String var) {
        // A simple Word field with the instruction DOCVARIABLE var and shown text "x"; the Word
        // tests check that "x" is gone after filling.
        return "<w:fldSimple w:instr=\" DOCVARIABLE " + var + " \"><w:r><w:t>x</w:t></w:r></w:fldSimple>";
    }

    static String text(String xml) {
        // Replaces every tag with a bar and merges runs of bars, so <w:t>A</w:t><w:t>B</w:t>
        // becomes |A|B| and values can be matched side by side.
        return xml.replaceAll("<[^>]+>", "|").replaceAll("\\|+", "|");
    }

    /** Format 2: an Excel template gets the card's values; a table's rows push the rows below them down. */
    @Test
    void excelTemplate() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sh = wb.createSheet();
            // Row 0 holds the number, sum and flag placeholders, row 1 the table's columns 0 and
            // 1, and row 2 a marker "end" that shows whether rows were pushed down.
            String[][] cells = {{"$A" + num + "$", "$A" + sum + "$", "$A" + flag + "$"}, {"$A" + items + "$xx0$", "$A" + items + "$xx1$"}, {"end"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sh.createRow(r);
                for (int c = 0; c < cells[r].length; c++)
                    row.createCell(c).setCellValue(cells[r][c]);
            }
            wb.write(bos);
        }
        int tpl = template("Card", 2, bos.toByteArray(), true);
        Object[] res = WordBuilderUI.buidScript(node, tpl); // CardWorker, script mode 6
        assertThat(res[1]).isEqualTo("xlsx");
        // C-4 has no table rows, so the table cell must come out empty rather than keep its
        // placeholder.
        long noItems = admin.node().addNode(Node.of(-1, type, "C-4"), 0); // a card whose table has no rows
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream((byte[]) WordBuilderUI.buidScript(noItems, tpl)[0]))) {
            assertThat(wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue()).isEmpty();
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream((byte[]) res[0]))) {
            Sheet sh = wb.getSheetAt(0);
            // Two item rows fill rows 1 and 2 and push "end" to row 3. The sum stays numeric at
            // 12.5, and the true flag prints "+".
            assertThat(sh.getRow(0).getCell(0).getStringCellValue()).isEqualTo("A-17");
            assertThat(sh.getRow(0).getCell(1).getNumericCellValue()).isEqualTo(12.5);
            assertThat(sh.getRow(0).getCell(2).getStringCellValue()).isEqualTo("+");
            assertThat(Stream.of(1, 2, 3).map(r -> sh.getRow(r).getCell(0).getStringCellValue())).containsExactly("Bolt", "Nut", "end");
            assertThat(sh.getRow(2).getCell(1).getStringCellValue()).isEqualTo("5");
        }
    }

    /** Format 0: a Word template's fields, split or simple, get the values; table rows repeat and a total adds up. */
    @Test
    void wordTemplate() throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        DocumentSettingsPart settings = new DocumentSettingsPart();
        settings.setJaxbElement(new CTSettings());
        pkg.getMainDocumentPart().addTargetPart(settings);
        String w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";
        // fldChar runs mark begin, separate and end of a complex field. The old result text is
        // split over two runs, "old" and "more", and both must be removed.
        String run = "<w:r><w:fldChar w:fldCharType=\"%s\"/></w:r>";
        // The date field carries a format suffix. The table's first row repeats once per item, and
        // the TN1 cell holds the total of column 1: 3 + 5 = 8.
        pkg.getMainDocumentPart().getContent().addAll(List.of(
            XmlUtils.unmarshalString("<w:p " + w + ">" + run.formatted("begin") + "<w:r><w:instrText> DOCVARIABLE $A" + num + "$ </w:instrText></w:r>"
                + run.formatted("separate") + "<w:r><w:t>old</w:t></w:r><w:r><w:t>more</w:t></w:r>" + run.formatted("end") + "</w:p>"),
            XmlUtils.unmarshalString("<w:p " + w + ">" + fld("$A" + date + "$00111100$") + fld("$A" + flag + "$") + "</w:p>"),
            XmlUtils.unmarshalString("<w:tbl " + w + "><w:tr><w:tc><w:p>" + fld("$A" + items + "$CN0$") + "</w:p></w:tc><w:tc><w:p>"
                + fld("$A" + items + "$CN1$") + "</w:p></w:tc></w:tr><w:tr><w:tc><w:p>" + fld("$A" + items + "$TN1$") + "</w:p></w:tc></w:tr></w:tbl>")));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        pkg.save(bos);
        Object[] res = WordBuilderUI.buidScript(node, template("Word", 0, bos.toByteArray(), true));
        assertThat(res[1]).isEqualTo("docx");
        String xml = XmlUtils.marshaltoString(WordprocessingMLPackage.load(new ByteArrayInputStream((byte[]) res[0]))
            .getMainDocumentPart().getJaxbElement(), true, false);
        // After flattening, "|Bolt|3|Nut|5|8|" shows both item rows in order followed by the
        // total.
        assertThat(text(xml)).contains("|A-17|", "|\"05\" марта 2026 г.|+|", "|Bolt|3|Nut|5|8|").doesNotContain("old", "more", "x");
    }

    /** Without a new-style template: the legacy WordML one gets its docVars and fields filled and its table rows repeated. */
    @Test
    void legacyWordXmlTemplate() throws Exception {
        String[] vars = {"$A" + num + "$", "$A" + date + "$00111100$", "$A" + flag + "$", "$A" + items + "$CN0$"};
        // WordML 2003 namespace; each placeholder is declared as a docVar with an empty val, and
        // building fills these, as the A-17 and + checks on w:val show.
        StringBuilder xml = new StringBuilder("<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"><w:docPr><w:docVars>");
        for (String v : vars)
            xml.append("<w:docVar w:name=\"").append(v).append("\" w:val=\"\"/>");
        xml.append("</w:docVars></w:docPr><w:body><w:p>").append(fld(vars[0])).append(fld(vars[1])).append(fld(vars[2]))
            .append("</w:p><w:tbl><w:tr><w:tc><w:p>").append(fld(vars[3])).append("</w:p></w:tc></w:tr></w:tbl></w:body></w:wordDocument>");
        Object[] res = WordBuilderUI.buidScript(node, template("Legacy", 0, DMUtils.toBytes(xml.toString()), false));
        // Legacy templates come back as "doc", while the new-style ones above give "docx" or
        // "xlsx".
        assertThat(res[1]).isEqualTo("doc");
        String out = DMUtils.toStr((byte[]) res[0]);
        assertThat(out).contains("w:val=\"A-17\"", "w:val=\"+\"");
        assertThat(text(out)).contains("|A-17|\"05\" марта 2026 г.|+|Bolt|Nut|");
    }

    /** The user report finds the cards that meet the condition; its output groups them by month with totals. */
    @Test
    void userReport() throws Exception {
        SolrCond cond = SolrCond.of(sum, 11, "10", 3, "", 0, 0, false, false, false); // SearchAttrsLayout: Sum >= 10
        cond.isAnd = true;
        List<Attr> attrs = List.of(Attr.of(date, "", 4), Attr.of(sum, "", 11), Attr.of(num, "", 0));
        RowResults found = null;
        // The search index updates asynchronously, so the query repeats up to 50 times at 100 ms
        // until at least two rows return. C-3 with 5.0 never matches.
        for (int i = 0; i < 50 && (found == null || found.data == null || found.data.size() < 2); i++, Thread.sleep(100))
            found = admin.mine().report(ReportQuery.of(type).withConds(List.of(cond)).withAttrs(attrs)); // ReportBuilderDlg.run
        // Rows follow the requested attributes; the sum, the second one, is read at index 2.
        List<Object[]> rows = found.parseReportRows(attrs);
        assertThat(rows).extracting(r -> r[2]).containsExactlyInAnyOrder(12.5, 30.0);

        ReportBuilderDlg.ReportColumn signed = column("Signed", 4, -1);
        signed.filter.level = 1;
        signed.filter.interval = 1.0; // GroupFilterDlg: by month
        // The constructor is not public, hence reflection.
        var ctor = ReportOutputDlg.class.getDeclaredConstructor(List.class, List.class, ReportBuilderDlg.Locale.class);
        ctor.setAccessible(true);
        // Roots come out as month, sum and count of numbers. Month 03 gives 12.5 with 1 (A-17),
        // month 04 gives 30.0 with 0 because C-2 has no number, and the totals row gives 12.5 +
        // 30.0 = 42.5 with 1.
        ReportOutputDlg dlg = ctor.newInstance(List.of(signed, column("Sum", 11, 1), column("Number", 0, 0)), rows, new ReportBuilderDlg.Locale());
        @SuppressWarnings("unchecked")
        TreeGridFlow<Object[]> tree = (TreeGridFlow<Object[]>) dlg.content.ctrl().getChildren().filter(c -> c instanceof TreeGridFlow).findFirst().get();
        assertThat(tree.roots().map(r -> Arrays.asList(r[0], r[2], r[3])))
            .containsExactly(List.of("03.2026", 12.5, 1L), List.of("04.2026", 30.0, 0L), List.of("Итоги", 42.5, 1L));
        // Children of the first root are that month's cards, here only C-1 with number A-17.
        assertThat(tree.children(tree.roots().findFirst().get())).extracting(r -> r[3]).containsExactly("A-17");
    }

    /** A file cell's size column holds the size of the card's file, its name column the file. */
    @Test
    void userReportFileColumns() throws Exception {
        // Gives the type a single file cell, index 0, named Scan.
        admin.conf().setFileCells(type, new ArrayList<>(List.of(Type.of(0, "Scan"))));
        UploadOutputStream out = new UploadOutputStream(File.createTempFile("upload", ".txt"));
        // Five bytes are written, so the size column should read 5.
        out.write("12345".getBytes());
        out.close();
        FileWorker.uploadFileWithCell(FileNode.of(node, 0), new FileData("scan.txt", "", out)); // STFiles, Подключить
        SolrCond cond = SolrCond.of(sum, 11, "10", 3, "", 0, 0, false, false, false);
        cond.isAnd = true;
        List<Attr> attrs = List.of(Attr.of(-1000, "", 0), Attr.of(-2000, "", 0)); // SelectorTypeAttr.forUserReport: cell 0
        RowResults found = admin.mine().report(ReportQuery.of(type).withConds(List.of(cond)).withAttrs(attrs));
        // Only C-1 has a file, so filtering on a non-null name column leaves one row, whose size
        // column reads 5L.
        assertThat(found.parseReportRows(attrs)).filteredOn(r -> r[2] != null).extracting(r -> r[1]).containsExactly(5L);
    }

    static ReportBuilderDlg.ReportColumn column(String name, int atp, int total) {
        ReportBuilderDlg.ReportColumn col = new ReportBuilderDlg.ReportColumn();
        col.colName = name;
        col.atp = atp;
        col.total = total;
        // The filter starts from the column's kind; userReport then sets its level and interval.
        col.filter = new ReportBuilderDlg.GroupFilter(atp);
        return col;
    }

    static Stream<String> texts(Component c) {
        // Emits each component's innerHTML property, falling back to its element text, then all
        // descendants depth first, so the stream follows the order of the component tree.
        return Stream.concat(Stream.of(c.getElement().getProperty("innerHTML", c.getElement().getText())), c.getChildren().flatMap(ReportJobsTest::texts));
    }

    /** A chart panel of the card draws its configured progress bar from two attributes. */
    @Test
    void chartPanel() {
        // Paid is added here with 5.0 on C-1, against its sum of 12.5.
        int paid = admin.conf().addAttr(Attr.of(-1, "Paid", 11).ofType(type));
        admin.node().setCardValue(paid, node, 5.0);
        int chart = admin.conf().addChart("Budget");
        ProtoReport bar = new ProtoReport();
        bar.name = "Payments";
        bar.order = 0; // ChartBarRunner
        // One row: the title, the second label, the unit, then the two attribute ids as text. That
        // yields 12.5 and 5 rub, 5 / 12.5 = 40 %, and 12.5 − 5 = 7.5 rub.
        bar.templateBytes = DMUtils.toBytes(List.of(List.of("Budget", "Paid", "rub", "" + sum, "" + paid)));
        // The chart data is the serialized list of ProtoReport entries, which chartData reads
        // back.
        admin.conf().setChartData(Chart.of(chart).withData(DMUtils.toBytes(List.of(bar))));
        List<ProtoReport> cards = admin.conf().chartData(chart); // as AttrChart
        LayoutVG panel = LayoutVG.verFull();
        // Builds a runner from the first entry and renders it for card C-1 into the panel.
        ChartBaseRunner.init(cards.get(0), null).run(node, panel, null);
        assertThat(texts(panel.ctrl()).filter(t -> !t.isBlank())).containsSubsequence("Budget", "12.5 rub", "Paid", "5 rub", "40 %", "7.5 rub");
    }
}
