package datamaster.uiflow.ui;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.di.Lookup;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.server.VaadinServletService;

import datamaster.db.clients.Client;

import javax.servlet.ServletContext;

import org.objenesis.ObjenesisStd;

import welvilio.DmData;

/** A UI on the current thread whose DmData holds a logged-in client, as after the program's start of a page. */
public final class JobUI {

    /** Vaadin keeps the current UI and service weakly. */
    public static UI ui;
    private static VaadinServletService service;

    private JobUI() {
    }

    public static void open(Client client) {
        service = mock(VaadinServletService.class);
        VaadinServlet servlet = mock(VaadinServlet.class);
        ServletContext context = mock(ServletContext.class);
        when(service.getServlet()).thenReturn(servlet);
        when(service.resolveResource(org.mockito.ArgumentMatchers.anyString())).thenAnswer(call -> call.getArgument(0));
        when(servlet.getServletContext()).thenReturn(context);
        when(service.getContext()).thenReturn(new VaadinServletContext(context));   // feature flags of the date picker
        when(context.getAttribute(Lookup.class.getName())).thenReturn(mock(Lookup.class));
        when(context.getRealPath("")).thenReturn("src/main/webapp/");
        VaadinService.setCurrent(service);
        DmData data = new ObjenesisStd().newInstance(DmData.class);   // DmData's web-page start is not run
        data.dataClient = client;
        data.cookieLocale = "";
        data.URL_PATH = "http://localhost:8080/";
        BundleDM.initUI("");
        BundleDM.initDM("");
        ui = new UI();
        UI.setCurrent(ui);
        ComponentUtil.setData(ui, UIData.class, data);
    }
}
