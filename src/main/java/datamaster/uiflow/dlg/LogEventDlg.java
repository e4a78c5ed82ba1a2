/*
 * Read-only dialog that shows either a two-column grid of field and value rows or a free text body
 * in a memo, depending on which argument is non-null.
 */
package datamaster.uiflow.dlg;

import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

import java.util.List;

public class LogEventDlg extends Dlg {

    /**
     * @param data - rows of a log event [[name, value], ...]
     */
    public static void show(List<Object[]> data) {
        new LogEventDlg(data, null).open();
    }

    public static void showDetails(String body) {
        new LogEventDlg(null, body).open();
    }

    private LogEventDlg(List<Object[]> data, String body) {
        super(689, 678);

        Locale LC = Locale.OF();
        setTitle(LC.fullInfo);
        // OK is relabelled as exit and Cancel is hidden, leaving one button; since save is not
        // overridden, it just closes.
        ok.setText(LC.exit);
        cancel.setVisible(false);


        if (data != null) {
            GridFlow<Object[]> tblMain = content.grid();
            tblMain.withMargin(null, 8)
                    .withColStr(LC.field, given -> DMUtils.assertNull(given[0]))
                    .withColStr(LC.val, given -> DMUtils.assertNull(given[1]))
                    .withColsResizable().addAll(data);
        } else {
            content.add(MemoCtrl.of(body).withSizeFull());
        }

    }

    private static class Locale {
        public String fullInfo = "Полные сведения о записи в журнале";
        public String exit = "Выход";
        public String field = "Поле";
        public String val = "Значение";

        private static Locale OF() {
            return UIData.LC("dlg.logEvent", Locale.class);
        }
    }
}
