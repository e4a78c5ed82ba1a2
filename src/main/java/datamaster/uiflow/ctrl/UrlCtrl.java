/*
 * Shows a link as an edit icon next to an anchor that opens in a new tab, and stores it as one
 * string of caption and URL joined by "==". The icon opens UrlCtrlDlg, whose save writes back
 * through setModalValue. After asUpload the control holds a file drop area instead, and value
 * returns the received file as FileReceivedData. setValue parses the "==" form and value builds it
 * again.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.db.structs.FileReceivedData;
import datamaster.uiflow.Icons;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;

public class UrlCtrl extends HorizontalLayout {
    private final ImageCtrl btn;
    private final AnchorCtrl link;
    /**
     * Set by the upload's finished listener; a failed upload sets it back to null.
     */
    private FileData receivedFile;
    private boolean isUpload = false;

    public UrlCtrl() {
        setWidth(null);
        setHeight("26px");
        link = AnchorCtrl.of("").withWidthFull();
        link.setTarget("_blank");
        // The dialog gets the current caption and href, plus this control so that save can write
        // the edited values back.
        btn = Icons.url().withCmd(() -> UrlCtrlDlg.show(caption(), link.getHref(), this));
        add(btn);
        add(link);
    }

    private String caption() {
        return link.getText();
    }

    public void asUpload() {
        // removeAll takes the icon and anchor off screen, but link and btn stay in their fields,
        // so setVal and setReadOnly still work on them while unseen.
        removeAll();
        setHeight("80px");
        isUpload = true;
        UploadCtrl upload = UploadCtrl.file().withWidthFull(-8).withHeightFull()
                .withMargin(8, null)
                .withFinishedFile(fd -> receivedFile = fd);
        // Turned on after UploadCtrl.file(), whose init switched drop off.
        upload.setDropAllowed(true);
        Ctrls.Locale LC = Ctrls.Locale.OF();
        upload.setDropLabel(SpanCtrl.of(LC.dropHere));
        add(upload);
    }

    public void setVal(String caption, String href) {
        link.setText(caption);
        link.setHref(DMUtils.assertNull(href));
    }

    public void setReadOnly(boolean val) {
        btn.setVisible(!val);
    }


    /**
     * A value without "==", a bare URL for instance, clears both caption and href.
     */
    public void setValue(String val) {
        if (!DMUtils.isEmpty(val) && val.contains("==")) {
            setComplexValue(link, val);
        } else setVal("", null);
    }

    void setModalValue(String val, String url) {
        setVal(DMUtils.assertNull(val), url);
    }

    /**
     * In upload mode it returns "" when no file was received, otherwise FileReceivedData. In link
     * mode an empty caption gives "" even when an href is set; caption Docs with href /a.pdf gives
     * "Docs==/a.pdf".
     */
    public Object value() {
        if (isUpload) {
            if (receivedFile == null)
                return "";
            FileReceivedData receivedData = new FileReceivedData();
            receivedData.file = receivedFile.getFile();
            receivedData.name = receivedFile.getFileName();
            return receivedData;
        }
        if (DMUtils.isEmpty(caption())) {
            return "";
        }
        return caption() + "==" + link.getHref();
    }


    /**
     * split drops trailing empty parts, so "Home==" gives one part and an empty href; in "a==b==c"
     * only a and b are used.
     */
    public static void setComplexValue(AnchorCtrl link, String val) {
        String[] ssplit = val.split("==");
        link.setText(ssplit.length > 0 ? ssplit[0] : "");
        link.setHref(ssplit.length > 1 ? ssplit[1] : "");
    }

    public static class UrlCtrlDlg extends Dlg {
        private final UrlCtrl linkCtrl;
        private final EditCtrl tfLabel;
        private final EditCtrl tfUrl;

        public static void show(String label, String url, UrlCtrl linkCtrl) {
            new UrlCtrlDlg(label, url, linkCtrl).open();
        }

        private UrlCtrlDlg(String label, String url, UrlCtrl linkCtrl) {
            super(340, 200);
            Ctrls.Locale LC = Ctrls.Locale.OF();
            setTitle(LC.setLink);
            this.linkCtrl = linkCtrl;
            tfLabel = content.edit(LC.txt, label);
            tfUrl = content.edit(LC.link, url);
        }

        @Override
        protected boolean save() {
            // Writes both fields back without checking them and returns true.
            linkCtrl.setModalValue(tfLabel.getValue(), tfUrl.getValue());
            return true;
        }

    }

}
