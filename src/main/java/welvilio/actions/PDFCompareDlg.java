/*
 * Shows two stored files side by side next to a viewer that compares chosen pages. The constructor
 * loads each file's own view into the left split. The right panel holds two page fields and a
 * compare anchor above a result area. Clicking the anchor derives a name for each file from its
 * size and check code, passes both names and the page values through viewerParams to the viewer's
 * pdfCompare address, and shows the result in a frame.
 */
package welvilio.actions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.IFrame;

import datamaster.db.files.FileCheck;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.uiflow.ui.UIData;

import welvilio.common.FileWorker;

/** PDF compare dialog. */
public class PDFCompareDlg extends Dlg {
    /** Show dialog for the 2 files. */
    static public void compare(FileNode fn1, FileNode fn2) {
        new PDFCompareDlg(fn1, fn2).open();
    }
    /** Constructor. */
    private PDFCompareDlg(FileNode fn1, FileNode fn2) {
		super("", 0, 0, true);
        LayoutVG file1Panel = LayoutVG.verFull();
        file1Panel.span("ИСХОДНЫЙ ДОКУМЕНТ").withFontXS();
        DivCtrl file1Frame = file1Panel.div("").withSizeFull();
        // Overflow hidden clips the embedded frame to the panel.
        Styles.set(file1Frame, "overflow", "hidden");
        LayoutVG file2Panel = LayoutVG.verFull();
        file2Panel.span("ДОКУМЕНТ ДЛЯ СРАВНЕНИЯ").withFontXS();
        DivCtrl file2Frame = file2Panel.div("").withSizeFull();
        Styles.set(file2Frame, "overflow", "hidden");
        LayoutVG rightPanel = LayoutVG.verFull();
        // A fixed 54-pixel row for the page fields and the anchor, above the result frame.
        LayoutVG hor = rightPanel.layoutH(true).withHeight(54).withMinHeight(54);
        DivCtrl file3Frame = rightPanel.div("").withSizeFull();
        Styles.set(file3Frame, "overflow", "hidden");
        EditCtrl file1Page = hor.edit("").withClassicView().withWidth(200)
            .withMargin(8, 4);
        file1Page.setCaption("Лист исходного документа");
        EditCtrl file2Page = hor.edit("").withClassicView().withWidth(220)
            .withMargin(24, 4);
        file2Page.setCaption("Лист сравниваемого документа");
        hor.anchor("Сравнить", () -> {
           // Cleared first so repeated clicks replace the previous result instead of stacking
           // frames.
           file3Frame.removeAll();
           FileCheck foi1 = FDL.storage().checkFile(fn1);
           // The name is the size, "_" and the check code, passed through RES.checkWrongSymbols;
           // e.g. size 1024 with code "ab" gives "1024_ab" before that check.
           String name1 = RES.checkWrongSymbols(FDL.node().fileSize(fn1)+"_"+foi1.codeName());
           FileCheck foi2 = FDL.storage().checkFile(fn2);
           String name2 = RES.checkWrongSymbols(FDL.node().fileSize(fn2)+"_"+foi2.codeName());
            // Values are joined with "==" in the order first name, second name, first page, second
            // page; viewerParams turns that string into the config parameter.
            String config = UIData.data().viewerParams(
                name1+"=="+name2+"=="+file1Page.getValue()+"=="+file2Page.getValue());
            String rsCompare = FileWorker.viewMasterUrl()+"pdfCompare?config="+config;
           IFrame frame1 = Ctrls.frame(rsCompare);
           Styles.setBackgroundColor(file3Frame, "#404040");
           Styles.setBackgroundColor(frame1, "#404040");
           file3Frame.add(new Component[]{frame1});
        }).withMargin(32, 24);
        // The left half stacks the two source panels vertically at 50 percent each; the right half
        // holds the comparison.
        var pl12 = LayoutVG.verFull().splitVerPanel(
                file1Panel.ctrl(), file2Panel.ctrl(), 50);
        content.splitHorPanel(pl12, rightPanel.ctrl(), 50);
        // A null resource leaves the first panel empty, with no frame.
        String rsOriginal = FileWorker.openFileResource(null, fn1, false, false, true);
        if (rsOriginal!=null) {
            IFrame frame = Ctrls.frame(rsOriginal);
            Styles.setBackgroundColor(file1Frame, "#404040");
            Styles.setBackgroundColor(frame, "#404040");
            file1Frame.add(new Component[]{frame});
        }
        // The same variable is reused for the second file; a null result again leaves its panel
        // empty.
        rsOriginal = FileWorker.openFileResource(null, fn2, false, false, true);
        if (rsOriginal!=null) {
            IFrame frame = Ctrls.frame(rsOriginal);
            Styles.setBackgroundColor(file2Frame, "#404040");
            Styles.setBackgroundColor(frame, "#404040");
            file2Frame.add(new Component[]{frame});
        }
    }
}
