/*
 * Route "qrprint" renders a QR code for data that setCtrl stored for the user's session before
 * navigation, then opens the browser print dialog after a one-second delay.
 */
package welvilio.card;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinSession;

import datamaster.uiflow.ctrl.QRCtrl;
import datamaster.utils.DMUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import welvilio.DmMain;

@Route(value = "qrprint", layout = DmMain.class)
public class QRRoute extends VerticalLayout {
    private static final Map<VaadinSession, String> qrData = Collections.synchronizedMap(new WeakHashMap<>());

    public QRRoute() {
        this.setSizeFull();
        load();
    }

    public static void setCtrl(String qrData) {
        QRRoute.qrData.put(UI.getCurrent().getSession(), qrData);
    }

    private void load() {
        // The data is used once; a later visit shows an empty page until setCtrl is called again.
        String qrData = QRRoute.qrData.remove(UI.getCurrent().getSession());
        if (DMUtils.isNotEmpty(qrData)) {
            QRCtrl qrCtrl = new QRCtrl();
            qrCtrl.setSize(200);
            qrCtrl.setValue(qrData);
            this.add(qrCtrl);
            UI.getCurrent().getPage().executeJs("setTimeout(function() {  print();  }, 1000);");
        }
    }
}
