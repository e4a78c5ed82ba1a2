/*
 * Shows an image attribute in an ImageCtrl and tracks user edits to it. show finds the stored
 * image's resource file by a content code, and while the attribute is changeable a context menu
 * lets the user upload or clear the image. Every edit sets changed and keeps the raw bytes in
 * loadedBytes. save and modalValue zip those bytes, and unchanged values are left out of saves.
 */
package welvilio.attrs;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import datamaster.db.dataobjects.CardAttr;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;

import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class AttrImage extends AttrBase {

    /**
     * Set by an upload, a clear or setValue; only then does save write and changedCtrl return the
     * control.
     */
    private boolean changed;
    /**
     * MD5 in Base64 of byte data, or the string form of any other data; empty means no image to
     * look up.
     */
    private String valueCode;
    private ContextMenuCtrl contextMenu;
    
    public AttrImage(ICard pcard, CardAttr cai) {
        super(pcard, cai);
    }

    /**
     * Bytes from the last upload or setValue, set to null by clear.
     */
    private byte[] loadedBytes = null;

    @Override
    public void showModalValue(Component control, Object ...args) {
        // args[0] is the stored value as Base64 text and args[1] the start node as a Long; an
        // empty string keeps the current data.
        String val = args[0].toString();
        startNode = (Long)args[1];
        if (DMUtils.isNotEmpty(val))
            data = DMUtils.fromBase64(val);
        show(control, null);
    }

    @Override
    public void setChangable(boolean ch) {
        // Turning changes off empties the context menu, so upload and clear are no longer offered.
        changable = ch;
        if (!ch && (contextMenu != null))
            contextMenu.removeAll();
    }

    @Override
    public void show(Component ctrl, Component bctrl) {
        if (!(ctrl instanceof ImageCtrl)) return;
        try {
            if (data instanceof byte[]) 
                valueCode = DMUtils.md5Base64((byte[])data);
            else
                valueCode = DMUtils.assertNull(data);
            changed = false;
            setCtrl(ctrl);
            ImageCtrl img = (ImageCtrl) ctrl;
            // The file lookup and src change run under the session lock; when no file is found,
            // data is cleared so later reads see no image.
            VaadinSession.getCurrent().access((Command & Serializable) () -> {
                File fres = valueCode.isEmpty() ? null : RES.imageAttr(valueCode, attr(), node());
                if (fres == null) data = null;
                img.setSrc((fres == null) ? "" : FileWorker.fileUrl(fres, fres.getName()));
            });
            if (changable) {
                Locale LC = Locale.OF();
                contextMenu = img.context()
                   .withItem(LC.load, () -> UploadDlg.image(buf -> {
                       changed = true;
                       img.setSrc(new StreamResource("img.png", (InputStreamFactory & Serializable)() -> new ByteArrayInputStream(buf))); 
                       loadedBytes = buf;
                   }))
                   .withItem(LC.clear, () -> {
                       changed = true;
                       img.setSrc(""); 
                       loadedBytes = null;
                   });
                if (card.isModal()) img.setAlt(LC.uploadImage);
            }
        } catch (Exception ex) {
            DMUtils.toLog("AttrImage.show", ex, new Object[] { node() });
        }
    }
    
    @Override
    public AttrControl changedCtrl() { return changed ? ctrl() : null; }

    @Override
    public void save(Map<Integer, Object> saveData, boolean dbSave) {
        // A cleared image is saved as an empty array. With dbSave false, changed stays set, so the
        // next save writes the image again.
        if (!changed) return;
        byte[] bnew = IOWorker.zip(loadedBytes);
        saveData.put(attr(), (bnew != null) ? bnew : new byte[0]);
        if (dbSave) changed = false;
    }

    /**
     * Returns "Base64" followed by the encoded zipped edit or stored bytes, or "" when there are
     * none.
     */
    public String modalValue() {
        if (changed) {
           byte[] bnew = IOWorker.zip(loadedBytes);
           return DMUtils.isEmpty(bnew) ? "" : "Base64" + DMUtils.toBase64(bnew);
        }
        if (data instanceof byte[])
           return "Base64" + DMUtils.toBase64((byte[])data);
        return "";
    }
    
    @Override
    public void setValue(Object oval) {
        if (ctrl() == null) return;
        boolean notedit = false;
        // Read-only is lifted for the write and restored afterwards when the attribute is not
        // changeable or is locked.
        if (!changable || ctrl().isReadOnly()) {
            setReadOnly(false);
            notedit = true;
        }
        setImageValue(ctrl().image(), oval);
        if (notedit) setReadOnly(true);
    }
    
    /**
     * bVal must be null or a byte array. The image is marked changed, and data is cleared when
     * RES.bytesImage gives no source.
     */
    private void setImageValue(ImageCtrl img, Object bVal) {
        valueCode = "";
        data = bVal;
        loadedBytes = (byte[]) bVal;
        changed = true;
        img.setSrc((data == null) ? "" : RES.bytesImage((byte[])data)); 
        if (DMUtils.isEmpty(img.getSrc())) data = null;
    }

}
