/*
 * Opens a fixed 300 by 150, non-resizable about dialog showing an icon beside the localized
 * program name, the version and a year span. The texts come from a Locale object obtained through
 * DmData.LC under the key "dlg.about".
 */
package welvilio.actions;

import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;

import welvilio.DmData;
import welvilio.IconsDM;

public class AboutDlg extends Dlg {
    public static void show(){
        new AboutDlg().open();
    }

    private AboutDlg(){
        super("", 300, 150,true);
        Locale LC = Locale.OF();
        setTitle(LC.about);
        setResizable(false);

        // The icon and a vertical text column share one row that is 120 wide and has a margin of
        // 8.
        LayoutVG hor = content.layoutH().withWidth(120).withMargin(null, 8).withHeightFull();
        hor.image(IconsDM.about()).withMargin(8);
        LayoutVG ver = hor.layoutVFull();
        ver.spanBold(LC.prog);
        ver.span("4.0").withMargin(null, 8);
        ver.span("2015-2024");
    }

    private static class Locale{
        public String about = "О программе";
        public String prog = "ДАТАМАСТЕР";

        private static Locale OF(){
            return DmData.LC("dlg.about", Locale.class);
        }
    }
}
