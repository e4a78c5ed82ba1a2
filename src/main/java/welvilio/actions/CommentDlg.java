/*
 * A dialog for typing a new comment, with earlier comments shown below in a read-only grid, newest
 * first. Each comment row is an Object[]: index 1 is the author, 2 the date string and 3 the text.
 * Pressing Append copies the memo text into newText and closes the dialog. The button is disabled
 * when canChange is false.
 */
package welvilio.actions;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

public class CommentDlg extends Dlg {

    /**
     * Stays empty unless Append was pressed, so the caller can check it after the dialog closes to
     * see whether a comment was entered.
     */
    public String newText = "";

    public CommentDlg(List<Object[]> comments, boolean canChange) {
        super("", 500, 450, true);
        Locale LC = Locale.OF();
        setTitle(LC.commentText);
        MemoCtrl commentText = content.memo("", 100).withPlaceholder(LC.enterText);
        content.btn(LC.append, () -> {
            newText = commentText.getValue();
            close();
        }).asStandart().setEnabled(canChange);

        GridFlow<Object[]> allComments = content.grid();
        // The text column renders a read-only memo per row, so long comments wrap inside the cell.
        allComments.withColCtrl(LC.comment, (ValueProvider & Serializable) row -> cellTextArea(((Object[]) row)[3])).setId("commentText");
        allComments.withColStr(LC.author, 150, (ValueProvider & Serializable) row -> DMUtils.assertNull(((Object[]) row)[1])).setId("author");
        Grid.Column<Object[]> dateCol = allComments.colDate(LC.date, 150, (ValueProvider & Serializable) row -> DMUtils.parseLocalDateTime(((Object[]) row)[2].toString()));
        dateCol.setId("date");

        // With no earlier comments the grid is hidden and the dialog shrinks to 175px, so only the
        // input area shows.
        if(DMUtils.isEmpty(comments)) {
            allComments.setVisible(false);
            setHeight("175px");
        } else {
            allComments.withColsResizable();
            // The date comparison is negated, so the latest date sorts first.
            allComments.addAll(
                    StreamDM.streamDM(comments)
                    .sorted((item1, item2) -> - compareDates(DMUtils.assertNull(item1[2]), DMUtils.assertNull(item2[2])))
                    .toList());
        }
    }

    private MemoCtrl cellTextArea(Object val) {
        return MemoCtrl.of(DMUtils.assertNull(val)).withWidthFull().withReadOnly(true);
    }

    /**
     * A date that parses to null counts as smaller than a date that parses; two such dates are equal. Under the negated order in
     * the constructor, such rows sink to the bottom.
     */
    private int compareDates(String sd1, String sd2) {
        LocalDateTime ld1 = DMUtils.parseLocalDateTime(sd1);
        LocalDateTime ld2 = DMUtils.parseLocalDateTime(sd2);
        if(ld1 == null)
            return ld2 == null ? 0 : -1;
        if(ld2 == null)
            return 1;
        return ld1.compareTo(ld2);
    }

    private static class Locale {
        public String commentText = "Текст комментария";
        public String enterText = "Введите текст...";
        public String append = "Добавить";
        public String comment = "Комментарий";
        public String author = "Автор";
        public String date = "Дата";

        private static Locale OF() {
            return (Locale) DmData.LC("dlg.comment", Locale.class);
        }
    }

}
