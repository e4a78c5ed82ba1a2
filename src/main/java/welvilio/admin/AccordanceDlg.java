/*
 * Shows a two-list dialog for choosing which users belong to a group or role, or which groups or
 * roles a user has, and passes the final choice to a callback. The four static factories pick a
 * mode, wrap the current and the available records in Person, and open the dialog. The left grid
 * lists available entries that are not already set, and the right grid lists set entries. Add and
 * delete move the selected entries into or out of the shared stated list and then rebuild both
 * grids through load. Admin-count limits and a guard on the entry with id 1 can block a move, and
 * save unwraps stated for whichever callback the mode supplied.
 */
package welvilio.admin;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.ClientsManager;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Диалог-окно для представления зависимостей между группами пользователей и пользователями или ролями и пользователями
 */
public class AccordanceDlg extends Dlg {
    private final int mode; //0 - users for group, 1- groups for user, 2- users for role, 3- roles for user
    private final String name;
    /**
     * Limit read from the admin service; the value -1 turns off every admin-count check in load
     * and add.
     */
    private final int adminMax;
    /**
     * True only when DmData.isAdmins accepts the edited name and a limit is set; load and add read
     * it only in mode 0.
     */
    private final boolean checkAdmins;

    /**
     * Changed in place by add and delete, and unwrapped for the callback on save.
     */
    private final List<Person> stated;   //правая таблица (установленные)
    /**
     * Never changed by the dialog; load hides the entries whose id already appears in stated
     * instead of removing them.
     */
    private final List<Person> all;      //левая таблица (доступные для установки)

    private GridFlow<Person> tblAll, tblStated;
    /**
     * Kept so that load can hide the add button once the group has reached adminMax members.
     */
    private final BtnCtrl bAdd;

    private EditCtrl tfFilterAll, tfFilterStated;

    private final Consumer<List<Role>> roleOk;       //в режиме 3 (роли для пользователя)
    private final Consumer<List<User>> userOk;       //в режимах 0 и 2 (пользователи для группы или роли)
    private final Consumer<List<Group>> groupOk;     //в режиме 1 (группы для пользователя)
    private final Locale LC = Locale.OF();

    /**
     * Отображение-окно для представления зависимостей между группами пользователей и пользователями
     * (когда определяем пользователей для группы)
     * @param uOk результат - определяет выбор пользователей
     */
    static void usersForGroup(String login, List<User> users, Consumer<List<User>> uOk) {
        // The users passed in fill the right grid, and every user from the admin service fills the
        // left one; only the user callback is set, so save reports users.
        new AccordanceDlg(0, login, Person.users(users), Person.users(FDL.admin().users()), Locale.OF().setGroupUsers,
                null, uOk, null).open();
    }

    /**
     * Отображение-окно для представления зависимостей между ролями и пользователями
     * @param uOk результат - определяет выбор пользователей
     */
    static void usersForRole(String role, List<User> users, Consumer<List<User>> uOk) {
        new AccordanceDlg(2, role, Person.users(users), Person.users(FDL.admin().users()), Locale.OF().setRoleUsers,
                null, uOk, null).open();
    }

    /**
     * Отображение-окно для представления зависимостей между группами пользователей и пользователем
     * (когда определяем группы для пользователя)
     * @param gOk результат - определяет выбор групп
     */
    static void groupsForUser(String login, List<Group> groups, Consumer<List<Group>> gOk) {
        // Same layout as usersForGroup, but with groups, and only the group callback is set.
        new AccordanceDlg(1, login, Person.groups(groups), Person.groups(FDL.admin().groups()),
                Locale.OF().setUserGroups, null, null, gOk).open();
    }

    /**
     * Отображение-окно для представления зависимостей между ролью и пользователем
     * (определяем роли для пользователей)
     * @param rOk результат - определяет выбор ролей
     */
    static void rolesForUser(String login, List<Role> roles, Consumer<List<Role>> rOk) {
        // Mode 3 is the only mode that offers the extra no-role entry with id -1.
        new AccordanceDlg(3, login, Person.roles(roles), Person.roles(FDL.admin().roles()), Locale.OF().setUserRoles,
                rOk, null, null).open();
    }

    /**
     * Диалог-окно для представления зависимостей между группами пользователей и пользователями или ролями и пользователями
     * {@link #usersForGroup(String, List, Consumer) usersForGroup} - {@link #rolesForUser(String, List, Consumer) rolesForUser}
     */
    private AccordanceDlg(int mode, String name, List<Person> stated, List<Person> all, String title,
                  Consumer<List<Role>> rOk, Consumer<List<User>> uOk,
                  Consumer<List<Group>> gOk) {
        // The name is appended in quotes when present, so title "T" with name "bob" gives "T
        // 'bob'", and an empty name leaves the title alone.
        super(DMUtils.isEmpty(name) ? title : title + "  '" + name + "'", 800, 500);
        this.mode = mode;
        this.name = name;
        this.stated = stated;
        this.all = all;

        this.adminMax = FDL.admin().adminMax();
        // Needs name to be assigned first, because the admins test reads this.name.
        this.checkAdmins = DmData.isAdmins(this.name) && this.adminMax != -1;

        this.roleOk = rOk;
        this.userOk = uOk;
        this.groupOk = gOk;

        // The callback runs inside horSplitInit and creates the grids and filter fields, so they
        // exist before load runs on the last line of the constructor.
        bAdd =  horSplitInit(content, this::add, this::del, (leftPanel, tblLayout) -> {
            LayoutVG hor = leftPanel.layoutH(40).withMinHeight(40).withMargin(null, 2);
            tfFilterAll = hor.edit(true).withBorder().withMargin(null, 2).withPlaceholder(LC.searchStr);
            // Both find buttons call load, which applies both filter fields at once, whichever
            // button was pressed.
            hor.btn(LC.find, this::load).withMargin(2, 2).asOk().withHeight(34);
            tblAll = leftPanel.grid();
            tblAll.setSelectionMode(Grid.SelectionMode.MULTI);
            // The intersection cast makes the method reference serializable along with the grid
            // column.
            tblAll.withColStr(LC.available, (ValueProvider<Person, String> & Serializable)
                    Person::name);

            hor = tblLayout.layoutH(40).withMinHeight(40).withMargin(null, 2);
            tfFilterStated = hor.edit(true).withBorder().withMargin(null, 2).withPlaceholder(LC.searchStr);
            hor.btn(LC.find, this::load).withMargin(2, 2).asOk().withHeight(34);
            tblStated = tblLayout.grid();
            tblStated.setSelectionMode(Grid.SelectionMode.MULTI);
            tblStated.withColStr(LC.set, (ValueProvider<Person, String> & Serializable)
                    Person::name);
        });

        load();
    }

    /**
     * Настройка горизонтально разделенной панели с кнопками
     * для добавления и удаления записей
     */
    static BtnCtrl horSplitInit(LayoutVG panel, Runnable runAdd, Runnable runDel, BiConsumer<LayoutVG, LayoutVG> consumer) {
        // The left panel holds the available grid and the right panel holds the button column next
        // to the set grid; 40 is passed to splitHorPanel as its split setting.
        LayoutVG leftPanel = LayoutVG.verFull();
        LayoutVG rightPanel = LayoutVG.horFull();
        panel.splitHorPanel(leftPanel.ctrl(), rightPanel.ctrl(), 40);
        LayoutVG btnLayout = rightPanel.layoutV().withHeightFull().withMargin(2, null, 2, null).withWidthAndMin(120);
        Locale LC = Locale.OF();
        LayoutVG tblLayout = rightPanel.layoutVFull();

        // The 64 margin pushes the add button down from the delete button.
        BtnCtrl bAdd = btnLayout.btn(LC.append, runAdd).withWidthFull().withHeight(28)
                .withMargin(null, 64).asOk();
        btnLayout.btn(LC.del, runDel).withWidthFull().withHeight(28).asOk();

        // The caller fills the left panel and the table area only after the buttons exist; only
        // the add button is returned, so that the caller can show or hide it.
        consumer.accept(leftPanel, tblLayout);
        return bAdd;
    }

    @Override
    protected boolean save() {
        // The factories set only one callback, so a single branch runs; in mode 3 a chosen no-role
        // entry reaches the callback as a Role with id -1.
        if (roleOk != null)
            roleOk.accept(StreamDM.streamDM(stated).mapList(it -> it.role));
        else if (userOk != null)
            userOk.accept(StreamDM.streamDM(stated).mapList(it -> it.user));
        else if (groupOk != null)
            groupOk.accept(StreamDM.streamDM(stated).mapList(it -> it.group));
        return true;
    }

    private void load() {
        // Both grids are rebuilt from the lists on every call, so stated and all stay the only
        // source of truth.
        tblAll.clear();
        tblStated.clear();

        tblStated.addAll(StreamDM.streamDM(stated).filter(us -> us.filtered(tfFilterStated.getValue()))
                .sorted(Person::name).toList());
        // With adminMax 3, two set users leave the add button visible and three hide it.
        if ((mode == 0) && checkAdmins)
            bAdd.setVisible(stated.size() < adminMax);

        if (all != null) {
            // The no-role entry is not in all, so it is offered here only while stated holds no
            // entry with id -1.
            if (mode == 3 && StreamDM.streamDM(stated).noneMatch(it -> it.id() == -1))
                tblAll.add(Person.emptyRole(LC.noRole));
            StreamDM.streamDM(all).filter(it -> it.filtered(tfFilterAll.getValue())).sorted(Person::name).forEach(it -> {
                // Matching is by id, so an entry is shown on only one side even when the two lists
                // hold different objects for the same record.
                if (StreamDM.streamDM(stated).noneMatch(ls -> ls.id() == it.id()))
                    tblAll.add(it);
            });
        }

        tblAll.refreshAll();
        tblStated.refreshAll();
    }

    /**
     * Selected items are matched by id against from; when from is all the entry is copied into
     * stated and all keeps it, and when from is stated it is removed and, with to null, dropped.
     */
    private void change(Set<Person> selected, List<Person> from, List<Person> to) {
        selected.forEach((Person ival) -> {
            Person iv = StreamDM.streamDM(from).filterFirst(it -> it.id() == ival.id());
            if (iv != null) {
                if (to != null)
                    to.add(iv);
                if (from == stated)
                    from.remove(iv);
            } else if (ival.id() == -1 && mode == 3 && to != null)
                stated.add(ival);
        });
        load();
    }

    private void add() {
        Set<Person> selected = tblAll.getSelectedItems();
        if (selected.isEmpty()) return;

        // With adminMax 3, two set users and two selected give 4 > 3, so nothing is added.
        if ((mode == 0) && checkAdmins && ((selected.size() + stated.size()) > adminMax)) {
            FDL.error(LC.maxAdminsReached);
            return;
        }

        // Selecting the group with id 1 for a user is refused when that group already has adminMax
        // users or more.
        if (mode == 1 && adminMax != -1 && StreamDM.streamDM(selected).anyMatch(person -> person.id() == 1)) {
            List<User> users = FDL.admin().groupUsers(1L);
            if (users != null && users.size() >= adminMax) {
                FDL.error(LC.maxAdminsReached);
                return;
            }
        }

        change(selected, all, stated);
        tblAll.deselectAll();
        tblStated.deselectAll();
    }

    private void del() {
        Set<Person> selected = tblStated.getSelectedItems();
        if (selected.isEmpty()) return;

        // The entry with id 1 cannot be removed from the group named in DmData.isAdmins, nor from
        // the login that ClientsManager.isAdminLogin accepts, in mode 1.
        if (StreamDM.streamDM(selected).anyMatch(person -> person.id() == 1) &&
                ((mode == 0 && DmData.isAdmins(name)) || (mode == 1 && ClientsManager.isAdminLogin(name)))) {
            FDL.error(LC.delSystemUserErr);
            return;
        }

        change(selected, stated, null);
        tblStated.deselectAll();
        tblAll.deselectAll();
    }

    //---------- Вспомогательные классы ---------------

    private static class Person {
        private User user;
        private Group group;
        private Role role;

        private static List<Person> users(List<User> data) {
            // A null source gives an empty list, so load and change never see null for stated or
            // all.
            return data == null ? new ArrayList<>() : StreamDM.streamDM(data).mapList(Person::new);
        }

        private static List<Person> groups(List<Group> data) {
            return data == null ? new ArrayList<>() : StreamDM.streamDM(data).mapList(Person::new);
        }

        private static List<Person> roles(List<Role> data) {
            return data == null ? new ArrayList<>() : StreamDM.streamDM(data).mapList(Person::new);
        }

        private Person(User user) {
            this.user = user;
        }

        private Person(Group group) {
            this.group = group;
        }

        private Person(Role role) {
            this.role = role;
        }

        private String name() {
            if (role != null)
                return role.name;
            if (user != null)
                return user.title();
            if (group != null)
                return group.title();
            return "";
        }

        private long id() {
            if (role != null)
                return role.id;
            if (user != null)
                return user.id;
            if (group != null)
                return group.id;
            // The same -1 is used as the id of the no-role entry.
            return -1;
        }

        private boolean filtered(String filter) {
            // An empty filter matches every entry.
            return DMUtils.isEmpty(filter) || DMUtils.checkContains(name(), filter);
        }

        private static Person emptyRole(String noRole) {
            return new Person(Role.of(-1L, noRole));
        }
    }

    //----------------- Вспомогательные классы ------------------------

    private static class Locale {
        public String setGroupUsers = "Установка пользователей для группы";
        public String setRoleUsers = "Установка пользователей роли";
        public String setUserGroups = "Установка групп для пользователя";
        public String setUserRoles = "Установка ролей для пользователя";
        public String searchStr = "строка поиска";
        public String find = "Найти", available = "Доступные", set = "Установленные";
        public String append = "Добавить >>", del = "<< Удалить";

        public String noRole = "Без роли";
        public String maxAdminsReached = "Достигнуто максимальное число пользователей в группе 'Администраторы'";
        public String delSystemUserErr = "Удаление системной учетной записи запрещено";

        /**
         * The instance returned by DmData.LC for the key admin.accord supplies every text that the
         * dialog shows.
         */
        private static Locale OF() {
            return DmData.LC("admin.accord", Locale.class);
        }

    }

}
