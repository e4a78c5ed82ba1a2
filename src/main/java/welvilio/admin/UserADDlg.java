/*
 * Lets an administrator move Active Directory users or groups from a left grid of directory
 * entries into a right grid, then registers them in the database. In user mode the right grid
 * shows the members of the group chosen in the combo. In group mode it shows the database groups.
 * Picks not yet saved are kept in groupUsers under a group key, so a combo change or a new search
 * rebuilds both grids from the server lists plus those picks. save turns the picks into one
 * addUserAD or addGroupAD call.
 */
package welvilio.admin;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserADDlg extends Dlg{

    private final AdminRoute admin;
    private GridFlow<User.AD> tblAll;
    private GridFlow<User.AD> tblSet;
    private ComboCtrl cbGroup;
    private AnchorCtrl sourceLink;
    private final boolean groupMode;
    private CheckCtrl cheWithUsers;
    private EditCtrl tfFilter;

    /**
     * The directory list is loaded before the dialog is built, so an empty or missing result shows
     * the no-access error and no dialog opens.
     */
    public static void show(AdminRoute admin, boolean group){
        List<User.AD> adUsers = group ? FDL.admin().groupsAD() : FDL.admin().usersAD();
        if (DMUtils.isEmpty(adUsers))
            FDL.error(Locale.OF().noADAccess);
        else
            new UserADDlg(admin, group, adUsers).open();
    }

    /** Пользователи и их группы для сверки выбранной группы. */
    private final Map<Long, Set<User.AD>> groupUsers = new HashMap<>();
    /**
     * Holds the directory entries from the current source. Only updateSource replaces it, and
     * initTables filters a fresh stream of it each time, so the list itself is never narrowed.
     */
    private List<User.AD> adUsers;
    private final Locale LC = Locale.OF();

    private UserADDlg(AdminRoute admin, boolean group, List<User.AD> adUsers){
        super(800,390);
        setTitle(group ? LC.groupNewAD : LC.addUserAD);
        groupMode = group;
        this.admin = admin;
        this.adUsers = adUsers;
        // The split helper receives add and del as callbacks and hands back both panels. Only one
        // of cbGroup and cheWithUsers is created, and later code tells the modes apart by whether
        // cbGroup is null.
        AccordanceDlg.horSplitInit(content, this::add, this::del, (leftPanel, tblLayout) -> {

            //Верхняя панель: выбор группы или флаг добавления пользователей группы
            if (!groupMode) {
                LayoutVG hor = tblLayout.layoutH(32);
                hor.spanBold(LC.group).withMargin(null, 4);
                cbGroup = hor.combo(true);
            } else {
                cheWithUsers = tblLayout.check(LC.groupNewADWithUsers, true);
            }

            //Источник
            sourceLink = leftPanel.anchor(FDL.client().ldap().searchString, this::updateSource).withMargin(null, 4);

            //Строка поиска
            LayoutVG hor = leftPanel.layoutH(40).withMinHeight(40).withMargin(null, 2);
            tfFilter = hor.edit(true).withBorder().withMargin(null, 2).withPlaceholder(LC.searchString);
            hor.btn(LC.find, this::initTables).withMargin(2, 2).asOk().withHeight(34);
            //Список из AD
            tblAll = leftPanel.grid();
            tblAll.setSelectionMode(Grid.SelectionMode.MULTI);
            tblAll.withColStr(groupMode ? LC.adGroups : LC.adUsers, (ValueProvider & Serializable) item -> ((User.AD) item).title());


            //Таблица справа содержит группы БД если mode = group или пользователей выбранной группы если mode = user
            tblSet = tblLayout.grid();
            tblSet.setSelectionMode(Grid.SelectionMode.MULTI);
            tblSet.withColStr(groupMode ? LC.groups : LC.users, (ValueProvider & Serializable) item -> ((User.AD) item).title());

            // In user mode every combo change rebuilds the grids for the chosen group. Group mode
            // has no combo, so the grids are filled directly here.
            if (cbGroup != null)
                cbGroup.withItemsL(FDL.admin().groups(), ug -> ug.id, ug -> ug.name).withChangerL(key -> initTables()).withValueFirst();
            else
                initTables();
        });
    }

    private void updateSource(){
        // On confirm, the directory list is reloaded from the new source text and the grids are
        // rebuilt, while picks already stored in groupUsers stay.
        Dlg.rename(LC.source, sourceLink.getText(), str -> {
            sourceLink.setText(str);
            adUsers = groupMode ? FDL.admin().groupsAD(str) : FDL.admin().usersAD(str);
            initTables();
        });
    }

    @Override
    protected boolean save() {
        List<User.AD> users = new ArrayList<>();
        if (!groupMode) {
            Map<String, User.AD> dct = new HashMap<>();
            // Walks every group offered in the combo, not only the one shown, so picks made under
            // several groups are saved together.
            List<Long> groups = StreamDM.streamDM(cbGroup.items()).mapList(ci -> ci.lKey);
            StreamDM.streamDM(groups).withAll(groupUsers::containsKey, id -> {
                Set<User.AD> al = groupUsers.get(id);
                // Entries are merged by login. A user picked under groups 3 and 7 becomes one
                // copied record whose groups list holds Group.of(3) and Group.of(7), and a single
                // addUserAD call receives it.
                al.forEach(uad -> {
                    if (dct.containsKey(uad.login))
                        dct.get(uad.login).groups.add(Group.of(id));
                    else {
                        // The copy is made before any group is added, so the entry held in
                        // groupUsers and adUsers keeps its own groups list.
                        User.AD bd = userAD(uad);
                        bd.groups.add(Group.of(id));
                        dct.put(uad.login, bd);
                    }
                });
            });
            users.addAll(dct.values());
            if (DMUtils.isNotEmpty(users))
                FDL.admin().addUserAD(users);
        }else{
            // Rows built by uad always carry one group, so this keeps only the entries with no
            // groups and leaves the existing database groups out.
            tblSet.stream().withAll(uad -> DMUtils.isEmpty(uad.groups), users::add);
            if (DMUtils.isNotEmpty(users))
                FDL.admin().addGroupAD(users, cheWithUsers.getValue(), sourceLink.getText());
            admin.loadGroups();
        }
        admin.loadUsers();
        return true;
    }

    /**
     * Wraps a database group, or a group member in user mode, as a right-grid row. gr.name becomes
     * login, gr.notes becomes name, and the group itself is the only item in groups, which is how
     * save tells these rows from new picks.
     */
    private User.AD uad(Group gr){
        User.AD uad = new User.AD();
        uad.login = gr.name;
        uad.name  = gr.notes;
        uad.groups = new ArrayList<>(); uad.groups.add(gr);
        return uad;
    }

    /**
     * Rebuilds both grids from scratch. The right grid gets the server rows and then the picks
     * stored for the focused key. The left grid gets the directory entries that pass the text
     * filter and are not already picked, sorted by name.
     */
    private void initTables(){
        tblSet.clear();
        tblAll.clear();;

        List<Group> g = groupMode ? FDL.admin().groups() :
                StreamDM.streamDM(FDL.admin().groupUsers(cbGroup.valueKeyL())).mapList(ug -> Group.of(ug.id, ug.login));
        tblSet.addAll(StreamDM.streamDM(g).mapList(this::uad));

        // Uses the same key as focusedGroup, which is -1 in group mode. A missing set gives null,
        // and the left-grid filter below then treats nothing as picked.
        Set<User.AD> al = groupUsers.getOrDefault(cbGroup==null ? -1 : cbGroup.valueKeyL(), null);

        if (al != null)
            tblSet.addAll(StreamDM.streamDM(al).toList());
        tblAll.addAll(StreamDM.streamDM(adUsers).filter(this::checkFilter)
                .filter(uiad -> al == null || !al.contains(uiad)).sorted(o -> o.name).toList());

        tblSet.refreshAll();
        tblAll.refreshAll();
    }

    private long focusedGroup(){
        return cbGroup == null ? -1 : cbGroup.valueKeyL();
    }
    /**
     * An empty filter accepts every entry; otherwise the text is matched against the entry's
     * toString.
     */
    private boolean checkFilter(User.AD item){
        return DMUtils.isEmpty(tfFilter.getValue()) || DMUtils.checkContains(item.toString(), tfFilter.getValue());
    }

    @SuppressWarnings("Duplicates")
    private void del(){
        Set<User.AD> selitems = tblSet.multiSelected();
        if (selitems.isEmpty()) return;
        long group = focusedGroup();
        selitems.forEach(uiad -> {
            if (groupUsers.containsKey(group) && groupUsers.get(group).contains(uiad)) {
                groupUsers.get(group).remove(uiad);
                tblSet.remove(uiad);
                tblAll.add(uiad);
            }
        });
        refresh();
    }

    @SuppressWarnings("Duplicates")
    private void add(){
        Set<User.AD> selitems = tblAll.multiSelected();
        if (selitems.isEmpty()) return;
        long group = focusedGroup();
        selitems.forEach(uiad -> {
            // In user mode a login that already has a user id is refused with an error and stays
            // on the left, while the other selected entries are still moved.
            if (!groupMode && FDL.admin().userIdByLogin(uiad.login) != -1)
                FDL.error(String.format(LC.userExists, uiad.login));
            else {
                // The set for the key is made on first use, so del and initTables find it later.
                groupUsers.computeIfAbsent(group, key -> new HashSet<>());
                groupUsers.get(group).add(uiad);
                tblSet.add(uiad);
                tblAll.remove(uiad);
            }
        });
        refresh();
    }

    /**
     * Both selections are cleared after a move, so the next add or del starts from an empty
     * selection.
     */
    private void refresh(){
        tblAll.refreshAll();
        tblSet.refreshAll();
        tblAll.deselectAll();
        tblSet.deselectAll();
    }

    /**
     * Copies the entry field by field into a new groups list, copying each group with group, so
     * save can append groups without touching the original entry.
     */
    private User.AD userAD(User.AD user){
        User.AD ui = new User.AD();
        ui.name = user.name;
        ui.firstName = user.firstName;
        ui.homePhone = user.homePhone;
        ui.post = user.post;
        ui.login = user.login;
        ui.mail = user.mail;
        ui.phone = user.phone;
        ui.middleName = user.middleName;
        ui.lastName = user.lastName;
        ui.groups = new ArrayList<>();
        if (DMUtils.isNotEmpty(user.groups))
            user.groups.forEach(gr -> ui.groups.add(group(gr)));
        return ui;
    }

    private Group group(Group ug){
        Group ui = new Group();
        ui.id = ug.id;
        ui.notes = ug.notes;
        ui.name = ug.name;
        ui.rights = ug.rights;
        return ui;
    }


    /**
     * Holds the dialog texts. OF gets an instance through DmData.LC under the key admin.userAD,
     * and the values here are the field defaults.
     */
    private static class Locale{
        //dlg
        public String groupNewAD  = "Добавить группу из Active Directory";
        public String addUserAD = "Добавить пользователя из Active Directory";
        public String noADAccess   = "Нет доступа к Active Directory. Обратитесь к Администратору";
        //buttons-grid
        public String group = "Группа";
        public String source = "Источник";
        public String groupNewADWithUsers = "Автоматически добавлять пользователей группы из AD";
        public String searchString = "строка поиска";
        public String find = "Найти";
        public String adGroups = "Группы из Active Directory";
        public String adUsers = "Пользователи из Active Directory";

        public String groups = "Группы";
        public String users = "Пользователи";
        public String userExists = "Пользователь с логином '%s' уже зарегистрирован в системе";

        private static Locale OF() {
            return DmData.LC("admin.userAD", Locale.class);
        }
    }
}
