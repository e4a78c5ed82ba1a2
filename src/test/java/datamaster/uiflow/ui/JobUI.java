package datamaster.uiflow.ui;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinServletService;

import datamaster.db.clients.Client;

import javax.servlet.ServletContext;

import org.objenesis.ObjenesisStd;

import welvilio.DmData;

/** A UI on the current thread whose DmData holds a logged-in client, as after the program's start of a page. */
public final class JobUI {

    /** Vaadin keeps the current UI weakly. */
    public static UI ui;

    private JobUI() {
    }

    public static void open(Client client) {
        VaadinServletService service = mock(VaadinServletService.class);
        VaadinServlet servlet = mock(VaadinServlet.class);
        ServletContext context = mock(ServletContext.class);
        when(service.getServlet()).thenReturn(servlet);
        when(servlet.getServletContext()).thenReturn(context);
        when(context.getRealPath("")).thenReturn("src/main/webapp/");
        VaadinService.setCurrent(service);
        DmData data = new ObjenesisStd().newInstance(DmData.class);   // DmData's web-page start is not run
        VaadinService.setCurrent(null);
        data.dataClient = client;
        data.cookieLocale = "";
        BundleDM.initUI("");
        BundleDM.initDM("");
        ui = new UI();
        UI.setCurrent(ui);
        ComponentUtil.setData(ui, UIData.class, data);
    }
}
