/*
 * Route "qrprint" renders a QR code for data stored in a static field by setCtrl before
 * navigation, then opens the browser print dialog after a one-second delay.
 */
package welvilio.card;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

import datamaster.uiflow.ctrl.QRCtrl;
import datamaster.utils.DMUtils;

import welvilio.DmMain;

@Route(value = "qrprint", layout = DmMain.class)
public class QRRoute extends VerticalLayout {
    private static String qrData = null;

    public QRRoute() {
        this.setSizeFull();
        load();
    }

    public static void setCtrl(String qrData) {
        QRRoute.qrData = qrData;
    }

    private void load() {
        if (DMUtils.isNotEmpty(qrData)) {
            QRCtrl qrCtrl = new QRCtrl();
            qrCtrl.setSize(200);
            qrCtrl.setValue(qrData);
            this.add(qrCtrl);
            // The data is used once; a later visit shows an empty page until setCtrl is called
            // again.
            qrData = null;
            UI.getCurrent().getPage().executeJs("setTimeout(function() {  print();  }, 1000);");
        }
    }
}
