/*
 * Shows a QR code through the ZXing Vaadin writer, at a default size of 100, and turns a click on
 * it into a popup of a print page. Each click first runs the optional clicker. It then fetches the
 * current browser URL asynchronously, swaps the last path segment for "qrprint", and opens that
 * address with JavaScript.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.function.SerializableConsumer;
import com.renremex.zxing.ZXingVaadinWriter;

import datamaster.utils.DMUtils;

import java.io.Serializable;
import java.net.URL;

public class QRCtrl extends ZXingVaadinWriter {
    private Runnable clicker;
    public QRCtrl() {
        setSize(100);
        // a click opens the sibling "qrprint" page in a popup window
        getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
            if (clicker!=null)
                clicker.run();
            UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL> & Serializable) url -> {
                String sPath = url.getPath();
                int idx = Math.max(sPath.lastIndexOf("/"),0);
                String ref = url.getProtocol()+"://"+url.getAuthority()+sPath.substring(0,idx)+"/qrprint";
                UI.getCurrent().getPage().executeJs(
                        "window.open($0, '_blank', 'location=no,height=400,width=500,scrollbars=no,status=no');", ref);
            });
        });
    }
    public void setClicker(Runnable clicker) {
        this.clicker = clicker;
    }
    // uses the smaller of the pixel width and height as the code size
    public void setSize() {
        String sWidth = getWidth();
        String sHeight = getHeight();
        // Only pixel values are used. A width of "120px" gives 120, and a height of "80px" then
        // lowers it to 80. A missing or non-pixel width leaves the size unchanged.
        if (sWidth!=null && sWidth.endsWith("px")) {
            int iSize = DMUtils.parseInt(sWidth.substring(0,sWidth.length()-2));
            if (sHeight!=null && sHeight.endsWith("px")) {
               int iHeight = DMUtils.parseInt(sHeight.substring(0,sHeight.length()-2));
               if (iHeight>0 && iHeight<iSize)
                   iSize = iHeight;
            }
            setSize(iSize);
        }
    }
}
