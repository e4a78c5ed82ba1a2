/*
 * Tests the hand-over in QRRoute: setCtrl stores a value for the current UI's session, and the
 * next QRRoute built there shows it as a QRCtrl with a PNG data URI, while later ones stay empty.
 * Each test installs UIs with mocked sessions and clears UI.setCurrent in finally.
 */
package welvilio.card;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;
import datamaster.uiflow.ctrl.QRCtrl;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/** The qrprint page shows the code a card handed over, once. */
class QRRouteTest {

    @Test
    void showsTheHandedValueOnce() {
        UI ui = new UI(); // UI.setCurrent keeps only a weak reference
        ui.getInternals().setSession(Mockito.mock(VaadinSession.class));
        UI.setCurrent(ui);
        try {
            QRRoute.setCtrl("http://host/main/1005");
            QRCtrl qr = (QRCtrl) new QRRoute().getComponentAt(0);
            assertThat(qr.getValue()).isEqualTo("http://host/main/1005");
            assertThat(qr.getSrc()).startsWith("data:image/png;base64,");
            // The first route took the value, so a second route adds no component.
            assertThat(new QRRoute().getComponentCount()).isZero();
            assertThat(ui.getInternals().dumpPendingJavaScriptInvocations()).hasSize(1);
        } finally {
            UI.setCurrent(null);
        }
    }

    /** The code one session hands over is not printed for another session. */
    @Test
    void keepsTheValueToItsSession() {
        UI first = new UI(), second = new UI();
        first.getInternals().setSession(Mockito.mock(VaadinSession.class));
        second.getInternals().setSession(Mockito.mock(VaadinSession.class));
        try {
            UI.setCurrent(first);
            QRRoute.setCtrl("http://host/main/1005");
            UI.setCurrent(second);
            // The second session got nothing, and its empty route does not use up the first
            // session's value, as the next check shows.
            assertThat(new QRRoute().getComponentCount()).isZero();
            UI.setCurrent(first);
            assertThat(new QRRoute().getComponentCount()).isOne();
        } finally {
            UI.setCurrent(null);
        }
    }
}
