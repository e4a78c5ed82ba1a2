package welvilio.actions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.server.VaadinSession;
import datamaster.db.JobEnv;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.JobUI;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** A script's Excel/CSV intake (mode 7) reads the uploaded file into ExcelSheets. */
class ExcelJobsTest {

    @Test
    void csvAndWorkbook() throws Exception {
        // CSV: one sheet, BOM dropped, quoted separators kept, up to the first empty line (end mode 1)
        File csv = File.createTempFile("upload", ".csv");
        Files.writeString(csv.toPath(), "\uFEFFname;\"a;b\";3\nx;;y\n\nafter");
        assertThat(Excel.read(new Object[]{1, 0, false, 1}, csv, "in.csv").rows(""))
                .containsExactly(List.of("name", "a;b", "3"), List.of("x", "", "y"));
        assertThat(csv).doesNotExist();
        // XLSX: every sheet by name; numbers, dates and flags as text; rows 2..3 of a fixed range
        File xlsx = File.createTempFile("upload", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            var sheet = wb.createSheet("Prices");
            sheet.createRow(0).createCell(0).setCellValue("header");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("pen");
            row.createCell(2).setCellValue(3.0);
            row.createCell(3).setCellValue(LocalDate.of(2024, 1, 2));
            row.getCell(3).setCellStyle(wb.createCellStyle());
            row.getCell(3).getCellStyle().setDataFormat(wb.createDataFormat().getFormat("dd.mm.yyyy"));
            row.createCell(4).setCellValue(true);
            sheet.createRow(2).createCell(0).setCellValue("ink");
            sheet.createRow(3).createCell(0).setCellValue("out of range");
            wb.write(out);
        }
        var rows = Excel.read(new Object[]{2, 3, false, 0}, xlsx, "in.xlsx").rows("Prices");
        assertThat(rows).hasSize(2);
        assertThat(rows.get(0).subList(0, 5)).containsExactly("pen", "", "3", "02.01.2024", "true");
        assertThat(rows.get(1).get(0)).isEqualTo("ink");
    }

    /** A bad file's error message and the wait window of the resumed script open side by side (a message holds no dialog). */
    @Test
    void badFileMessageBesideWaitWindow() throws Exception {
        JobEnv.start();
        JobUI.open(JobEnv.admin());
        JobUI.ui.getInternals().setSession(mock(VaadinSession.class));   // the round trip's response
        File bad = File.createTempFile("upload", ".xlsx");
        Files.writeString(bad.toPath(), "plain text");
        assertThat(Excel.read(new Object[]{1, 100, false, 1}, bad, "x.xlsx")).isNull();
        Dialog next = new Dlg.ProgressWin(false);    // the wait window of ScriptRunner.resume, in the same round trip
        next.open();
        JobUI.ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        assertThat(next.getParent()).contains(JobUI.ui);
    }
}
