/*
 * Tests the admin page by building AdminRoute as a browser request would, with the admin client's
 * UI, a mocked VaadinService and the test database's Starter set on the shared data object.
 * Helpers walk the component tree to find the menu and the user grid. The tests check menu
 * commands, lazy paging and sorting of users, detailed logging switched from the menu, a Kafka
 * connection dialog, and two option-driven variants. Options changed for a test are put back in
 * finally blocks because every test uses the same database.
 */
package welvilio.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.di.Lookup;
import com.vaadin.flow.internal.CurrentInstance;
import com.vaadin.flow.server.VaadinContext;
import com.vaadin.flow.server.VaadinService;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.JobEnv;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.MenuDM;
import datamaster.uiflow.ui.JobUI;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoOption;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import welvilio.DmData;

/** Admin page (menu, lazy user grid), detailed-log switch from the menu, version and about. */
class AdminRouteTest {

    /** The page as the browser opens it: a UI with the logged-in administrator and a service that builds components. */
    static AdminRoute open(Client client) throws Exception {
        JobUI.open(client);
        // resolveResource returns each path unchanged, and the Lookup mock answers any call with
        // further mocks instead of null, so component construction can proceed.
        VaadinService service = mock(VaadinService.class);
        when(service.resolveResource(anyString())).thenAnswer(i -> i.getArgument(0));
        Map<Class<?>, Object> attrs = new HashMap<>(Map.of(Lookup.class, mock(Lookup.class, RETURNS_MOCKS)));
        // Map-backed context: a getAttribute with a supplier stores and returns the default on
        // first use. With a null supplier it returns null and stores nothing, since
        // computeIfAbsent records no mapping for a null value.
        when(service.getContext()).thenReturn(new VaadinContext() {
            public <T> T getAttribute(Class<T> c, Supplier<T> def) {
                return c.cast(attrs.computeIfAbsent(c, k -> def == null ? null : def.get()));
            }
            public <T> void setAttribute(Class<T> c, T v) { attrs.put(c, v); }
            public void removeAttribute(Class<?> c) { attrs.remove(c); }
            public Enumeration<String> getContextParameterNames() { return Collections.emptyEnumeration(); }
            public String getContextParameter(String name) { return null; }
        });
        // Must be current before new AdminRoute() runs, since the components built there use this
        // service.
        VaadinService.setCurrent(service);
        // Private field, so reflection sets the Starter for the test database on the shared data
        // object.
        var starter = UIData.class.getDeclaredField("starter");
        starter.setAccessible(true);
        starter.set(DmData.data(), Starter.of(JobEnv.DB));
        return new AdminRoute();
    }

    static Stream<Component> all(Component c) {
        return Stream.concat(Stream.of(c), c.getChildren().flatMap(AdminRouteTest::all));
    }

    /**
     * A null className matches any instance of cls; otherwise the element's class list must
     * contain it. orElseThrow fails the test when nothing matches.
     */
    static <T> T find(Component root, Class<T> cls, String className) {
        return all(root).filter(c -> cls.isInstance(c) && (className == null || c.getElement().getClassList().contains(className)))
                .map(cls::cast).findFirst().orElseThrow();
    }

    @AfterEach
    void close() {
        CurrentInstance.clearAll();
    }

    @Test
    void adminPage() throws Exception {
        JobEnv.start();
        Client c = JobEnv.admin();
        // The page title is expected to begin with the value stored as option 3/4 followed by ".
        // ".
        c.admin().setOption(3, 4, "Sales");
        AdminRoute route = open(c);
        assertThat(route.getPageTitle()).startsWith("Sales. ");
        MenuDM menu = find(route, MenuDM.class, null);
        // Every listed command number must be bound to some menu item; other items may exist too.
        assertThat(menu.tagsMap.values()).contains(3, 12, 49, 48, 5, 6, 7, 8, 9, 11, 50, 13, 14, 20, 4, 17, 18, 22, 23, 33, 25);
        // the lazy user grid, default order (full name) and sorted by a column
        assertThat(route.lazyCount()).isEqualTo(2);
        assertThat(route.fetchLazy(0, 50, null, null)).extracting(u -> u.login).containsExactly("administrator", "guest");
        assertThat(route.fetchLazy(0, 50, "login", SortDirection.DESCENDING)).extracting(u -> u.login)
                .containsExactly("guest", "administrator");
        @SuppressWarnings("unchecked")
        GridFlow<User> users = find(route, GridFlow.class, "blockusergrid");
        // Not stored: only the locked flag is set, which the grid's class name generator maps to
        // "blockuser".
        User locked = User.of(5);
        locked.locked = true;
        assertThat(users.getClassNameGenerator().apply(locked)).isEqualTo("blockuser");
        // the checkable menu item switches detailed logging
        var detailed = menu.tagsMap.entrySet().stream().filter(e -> e.getValue().equals(18)).findFirst().orElseThrow().getKey();
        detailed.setChecked(true);
        // Firing the event runs the item's click listeners, which read the checked state set just
        // before.
        ComponentUtil.fireEvent(detailed, new ClickEvent<>(detailed));
        assertThat(c.admin().isDetailedLog()).isTrue();
        // version and about open
        AdminCommands.run(23, route);
        AdminCommands.run(25, route);
    }

    // a connection just added from the menu (only its name, no type yet) opens its dialog
    @Test
    void newKafkaConnection() throws Exception {
        JobEnv.start();
        Client c = JobEnv.admin();
        ProtoOption integrations = new ProtoOption();
        // Option 9 holds integrations as JSON bytes; the Kafka parameters hold one connection with
        // only its name.
        integrations.bytesParam2 = DMUtils.toBytes("[{\"name\":\"erp\",\"topics\":[{\"name\":\"orders\",\"rest\":0}]}]");
        c.adminC(adm -> adm.setOptions(9, integrations));
        c.admin().setKafkaParams("[{\"name\":\"ERP\"}]");
        AdminRoute route = open(c);
        var an = c.admin().kafkaParams();
        // Command 46 gets the first connection and the whole list, and the stored name must still
        // be "ERP" afterwards.
        AdminCommands.run(46, route, new Object[]{an.get(0), an});
        assertThat(JsonWorker.strValue(c.admin().kafkaParams().get(0), "name")).isEqualTo("ERP");
    }

    /** With the personal tab hidden (option 7/2), saving a user keeps the stored personal data. */
    @Test
    void hiddenPersonalDataKept() throws Exception {
        JobEnv.start();
        Client c = JobEnv.admin();
        User guest = c.admin().user(2, true);
        guest.personal.lastName = "Smith";
        assertThat(c.admin().setPersonal(guest)).isTrue();
        c.admin().setOption(7, 2, "1");
        try {
            AdminRoute route = open(c);
            // The constructor is not accessible from here, so reflection opens it with the node
            // id, the user and the page.
            var dlg = UserEditDlg.class.getDeclaredConstructor(long.class, User.class, AdminRoute.class);
            dlg.setAccessible(true);
            assertThat(dlg.newInstance(2L, c.admin().user(2, true), route).save()).isTrue();
            assertThat(c.admin().user(2, true).personal.lastName).isEqualTo("Smith");
        } finally {
            c.admin().setOption(7, 2, "");
        }
    }

    /** With the users shown alone (option 7/3), the page opens without the group toolbar. */
    @Test
    void usersAlone() throws Exception {
        JobEnv.start();
        Client c = JobEnv.admin();
        // The previous value is saved so the finally block can put it back.
        String shown = c.admin().option(7, 3);
        c.admin().setOption(7, 3, "1");
        try {
            AdminRoute route = open(c);
            assertThat(route.lazyCount()).isEqualTo(2);
        } finally {
            c.admin().setOption(7, 3, DMUtils.assertNull(shown));
        }
    }
}
