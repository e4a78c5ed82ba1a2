/*
 * Small dialog without buttons that holds one download anchor for fileName, whose bytes come from
 * the supplier; start builds and opens it in one call.
 */
package datamaster.uiflow.dlg;

import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ui.UIData;

import java.util.function.Supplier;

public class DownloadDlg extends Dlg {

    public static void start(String fileName, Supplier<byte[]> supplier) {
        new DownloadDlg(supplier, fileName).open();
    }

    public DownloadDlg(Supplier<byte[]> supplier, String fileName) {
        super("", 300, 80, true);

        // Texts are obtained through UIData.LC under the dlg.download key each time a dialog is
        // built.
        Locale LC = Locale.OF();
        setTitle(LC.downloadFile);

        content.add(AnchorCtrl.download(LC.download, fileName, supplier)
                .withMargin(16, 8));
    }

    private static class Locale {
        public String downloadFile = "Скачать файл";
        public String download = "Скачать";

        private static Locale OF() {
            return UIData.LC("dlg.download", Locale.class);
        }
    }
}
