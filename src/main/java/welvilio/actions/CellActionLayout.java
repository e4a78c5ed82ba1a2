/*
 * Builds the action cell for one grid row: up and down arrows plus a delete icon, stacked in a
 * full-width vertical group.
 */
package welvilio.actions;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;

import java.util.List;

public class CellActionLayout<T> extends LayoutVG {

    public CellActionLayout(T item, GridFlow<T> tbl, ReportBuilderDlg.Locale LC) {
        super(true);
        withWidthFull();
        // The row position is read once, when the cell is built. The first row gets a blank span
        // instead of the up arrow, and the last row gets one instead of the down arrow, so the
        // icons stay aligned.
        int idx = tbl.index(item);
        List<T> all = tbl.allItems();
        if(idx > 0)
            imgUpDown(Icons.top(), () -> tbl.swap(item, all.get(idx - 1)));
        else
            blankSpan();
        if(idx < tbl.size() - 1)
            imgUpDown(Icons.down(), () -> tbl.swap(item, all.get(idx + 1)));
        else
            blankSpan();
        // The row is removed only after the user accepts the confirmation.
        imageDel(() -> FDL.confirm(LC.delTblRowConfirm, () -> tbl.remove(item))).withPaddingTop(2);
    }

    private void blankSpan() {
        span("    ").withMargin(null, null, 8, null).withWidth(60);
    }

    private void imgUpDown(ImageCtrl icon, Runnable cmd) {
        add(icon.withSize(20).withCmd(cmd).withMargin(null, null, 50, null));
    }

}
