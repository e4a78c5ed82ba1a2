/*
 * Builds the user administration page: a left panel that switches between groups, roles and
 * sources, and a lazily loaded user grid on the right. The selection in the left panel becomes a
 * filter in query(), which fetchLazy and lazyCount send to FDL.admin() for each page of users.
 * Toolbar images and context menus pass numeric commands to AdminCommands, with guards that block
 * renaming or deleting ids up to 2. Dragging a user onto a group or role row asks for confirmation
 * and then rewrites that user's memberships. Nothing is built until DmData reports it is loaded,
 * either in the constructor or later through the callback registered in onAttach.
 */
package welvilio.admin;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.dnd.GridDragEndEvent;
import com.vaadin.flow.component.grid.dnd.GridDragStartEvent;
import com.vaadin.flow.component.grid.dnd.GridDropEvent;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Route;

import datamaster.db.DBData;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.DmMain;
import welvilio.IconsDM;
import welvilio.common.FileWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Routed at "admin" inside the DmMain layout; it supplies the user grid's rows as an
 * ILazyGridProvider and its browser title through HasDynamicTitle.
 */
@Route(value = "admin", layout = DmMain.class)
@StyleSheet("context://font/font-humanist.css")
public class AdminRoute extends VerticalLayout implements ILazyGridProvider<User>, HasDynamicTitle {

    /**
     * Set when admin option (7, 3) parses above zero; in that mode none of the add, rename,
     * delete, property, export or import images and none of the context menus are created.
     */
    private boolean asAlone;

    /**
     * The users grid is lazy and built once in load(); the three category grids are created on
     * first use and then refilled each time their category is chosen.
     */
    private GridFlow<User> tblUsers;
    private GridFlow<Group> tblGroups;
    private GridFlow<Role> tblRoles;
    private GridFlow<Type> tblSources;
    /**
     * The user filter text goes into every query(); the group filter is read only in loadGroups().
     */
    private EditCtrl userFilter;
    private EditCtrl groupFilter;
    private LayoutVG groupFilterLayout;
    /**
     * Roles from FDL.admin().roles(); when empty the Roles choice is left out of radioCat.
     */
    private java.util.List<Role> roles;
    private LayoutVG alCategory;
    private ImageCtrl tbAddGroup;
    private ImageCtrl tbDelGroup;
    private ImageCtrl tbPropGroup;
    private ImageCtrl tbRenameGroup;
    private ImageCtrl tbDelUser;
    private ImageCtrl tbPropUser;
    private ImageCtrl tbRenameUser;
    /**
     * Key of the chosen category: 0 groups, 1 roles, 2 sources. query(), selectedGroup() and
     * selectedRole() use it to decide which grid's selection applies.
     */
    private int category;
    /**
     * Index of the users column chosen for sorting, or -1 for none. fetchLazy updates it, and it
     * stays in effect for later pages and counts.
     */
    private int sortParam = -1;
    private boolean sortParamDesc = false;
    /**
     * OAuth configurations. Position i in this list is written as -2 - i in a user's source and as
     * i + 2 in the sources grid.
     */
    private java.util.List<DBData.OaethConfig> oaeths;

    /**
     * The user being dragged. It is set on drag start and cleared on drag end, and the group and
     * role drop handlers read it.
     */
    private User dragUser;
    private RadioCtrl radioCat;
    /**
     * Stays empty until load() runs, so a page that was never loaded has an empty title.
     */
    private String pageTitle = "";

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Builds the view now only when DmData is already loaded; otherwise onAttach arranges a later
     * load().
     */
    public AdminRoute() {

        setSizeFull();
        if (DmData.loaded())
            load();

    }

    Locale LC;

    /**
     * Builds the whole page. Order matters: initUsers must run before the first initCategory(0),
     * because initGroups makes tblUsers draggable, and radioCat gets its value only at the end,
     * once every control it may touch exists.
     */
    private void load() {

        // Returns before anything is built when enterAdmin() reports true, which leaves LC unset
        // and the page empty.
        if (DmData.data().enterAdmin())
            return;
        LC = Locale.OF();

        // Prefix for the title: option "Sales" gives "Sales. " followed by LC.admin. An empty
        // option gives no prefix.
        String title = DMUtils.assertNull(FDL.admin().option(3, 4));
        String prefix = DMUtils.isEmpty(title) ? "" : title + ". ";
        pageTitle = prefix + LC.admin;

        new AdminMenu(this);
        asAlone = DMUtils.parseInt(FDL.admin().option(7, 3)) > 0;

        oaeths = DmData.data().getOaeths();

        LayoutVG leftLayout = LayoutVG.verFull();
        LayoutVG topL = leftLayout.layoutH(30);
        // Group toolbar images exist only outside asAlone mode, and they act on whichever grid the
        // category shows.
        if (!asAlone) {
            tbAddGroup = topL.imageAdd20(LC.newGroup).withMargin(4, 6);
            ContextMenuCtrl cm = tbAddGroup.context();
            cm.withItem(LC.newGroup, cmdAdd(2));
            if (FDL.client().ldap().isConfig())
                cm.withItem(LC.groupNewAD, cmdAdd(47));

            // The one properties image serves two categories: key 0 opens the selected group, any
            // other key opens the selected role.
            tbPropGroup = topL.image(IconsDM.tune()).withHint(LC.groupProps).withCmd(() -> {
                if (radioCat.valueKey() == 0)
                    groupCmd(31, tblGroups.selected());
                else
                    rolePropCmd(tblRoles.selected());
            }).withMargin(12, 6);
            tbRenameGroup = topL.image(IconsDM.rename()).withHint(LC.groupRename).withMargin(12, 6)
                    .withCmd(() -> groupCmd(29, tblGroups.selected()));
            tbDelGroup = topL.imageDel20(() -> groupCmd(30, tblGroups.selected()), false).withMargin(12, 6)
                    .withPaddingTop(0).withHint(LC.groupDelete);
        }
        roles = FDL.admin().roles();
        radioCat = topL.radioS().withMargin(16, -3).withWidthFull();
        Styles.setTextRight(radioCat);
        // With no roles the keys 0 and 2 are given explicitly, so Sources keeps key 2 and still
        // matches the branches in initCategory.
        if (DMUtils.isNotEmpty(roles))
            radioCat.withItems(LC.groups, LC.roles, LC.sources);
        else
            radioCat.fill(0, LC.groups, 2, LC.sources);
        // Each category change rebuilds the left panel through initCategory.
        radioCat.withChangerKey(this::initCategory);
        alCategory = leftLayout.layoutVFull();

        groupFilterLayout = leftLayout.layoutH(32);
        groupFilter = groupFilterLayout.edit(true).withPlaceholder(LC.searchStr);
        // Find rebuilds the current category, which rereads groupFilter in loadGroups.
        groupFilterLayout.btn(LC.find, () -> initCategory(category)).withMargin(null, 2).asOk();

        LayoutVG alUsers = LayoutVG.verFull();
        LayoutVG topU = alUsers.layoutH(30);
        if (!asAlone) {
            ImageCtrl tbAddUser = topU.imageAdd20(LC.newUser).withMargin(4, 6);
            ContextMenuCtrl cm = tbAddUser.context();
            cm.withItem(LC.newUser, cmdAdd(0));
            if (FDL.client().ldap().isConfig())
                cm.withItem(LC.addUserAD, cmdAdd(1));
            // OAuth sources are addressed by negative ids starting at -2
            if (DMUtils.isNotEmpty(oaeths))
                StreamDM.intRange(0, oaeths.size(),
                        i -> cm.withItem(LC.newUser + " " + oaeths.get(i).getCode(), () -> UserEditDlg.show(-2 - i, this)));

            tbPropUser = topU.image(IconsDM.tune()).withMargin(12, 6).withHint(LC.userProps)
                    .withCmd(() -> userCmd(28, tblUsers.selected()));
            tbRenameUser = topU.image(IconsDM.rename()).withHint(LC.userRename).withMargin(12, 6)
                    .withCmd(() -> userCmd(26, tblUsers.selected()));
            tbDelUser = topU.imageDel20(() -> userCmd(27, tblUsers.selected()), false).withMargin(12, 6)
                    .withPaddingTop(0).withHint(LC.userDelete);

            topU.fillRatio();
            topU.image(Icons.scriptExport()).withMargin(null, 6, 12, null).withHint(LC.exportUsersGroups)
                    .withCmd(this::runExport);
            topU.image(Icons.scriptImport()).withMargin(null, 6, 12, null).withHint(LC.importS)
                    .withCmd(this::runImport);
        }
        // The user toolbar images must already exist here, because initUsers hides them right
        // away.
        initUsers();
        alUsers.add(tblUsers);
        LayoutVG hor = alUsers.layoutH(32);
        userFilter = hor.edit(true).withPlaceholder(LC.searchStr);
        hor.btn(LC.find, this::loadUsers).withMargin(null, 2).asOk();

        // Splits the page into the category panel and the users panel, with 25 as the split
        // position.
        LayoutVG.of(this).splitHorPanel(leftLayout.ctrl(), alUsers.ctrl(), 25);
        // Chosen last so that initCategory(0) finds tblUsers, userFilter and groupFilterLayout
        // already built.
        radioCat.withValue(0);

    }

    /**
     * Registers load as the main route callback on the DmMain parent, so the page can be built
     * after the data finish loading. The id passed to the callback is ignored.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        getParent().ifPresent(pc -> ((DmMain) pc).setMainRoute(id -> load()));
    }

    /**
     * True when roles exist, which is the same condition that adds the Roles category.
     */
    boolean hasRoles() {
        return DMUtils.isNotEmpty(roles);
    }

    /**
     * Wraps a command number as a Runnable for menu items that need no selected object.
     */
    private Runnable cmdAdd(int cmd) {
        return () -> AdminCommands.run(cmd, this);
    }

    /**
     * Swaps the left panel's content for the chosen grid, reloads that grid's rows and records the
     * key. The group filter bar shows only for groups. An unknown key leaves the panel empty and
     * still sets category.
     */
    private void initCategory(int key) {
        alCategory.removeAll();
        if (key == 0) {
            loadGroups();
            alCategory.add(tblGroups);
            tblGroups.refreshAll();
        } else if (key == 1) {
            loadRoles();
            alCategory.add(tblRoles);
            tblRoles.refreshAll();
        } else if (key == 2) {
            loadSources();
            alCategory.add(tblSources);
            tblSources.refreshAll();
        }
        groupFilterLayout.withVisible(key == 0);
        category = key;
    }

    /**
     * Text for the account column. Directory users get a "*" prefix. OAuth users (source below -1)
     * show their source code, and while login still equals their mail they show as not activated.
     * Example: source -3 maps to oaeths index 1.
     */
    private String loginTitle(User usr) {
        if (usr.adUser)
            return "*" + usr.login;
        // The size check skips the OAuth branch when the source points past the end of the list;
        // those users show their plain login.
        if (usr.personal != null && usr.personal.source < -1 && DMUtils.isNotEmpty(oaeths)
                && oaeths.size() > -usr.personal.source - 2) {
            if (usr.login.equals(usr.personal.mail))
                return LC.notActivated + oaeths.get(-usr.personal.source - 2).getCode();
            return usr.login + " - " + oaeths.get(-usr.personal.source - 2).getCode();
        }
        return usr.login;
    }

    /**
     * Builds the lazy users grid. Its rows come from fetchLazy and lazyCount, and locked users get
     * the "blockuser" class for styling.
     */
    private void initUsers() {
        tblUsers = GridFlow.<User>lazy(this);
        tblUsers.withMarginCells().denyDeselect();
        tblUsers
                .withColStrSorted("login", LC.account, 0, (ValueProvider<User, String>) item -> loginTitle(item))
                .withColStrSorted("name", LC.userName, 0, (ValueProvider<User, String>) item -> item.name)
                .withColStrSorted("mail", LC.email, 0,
                        (ValueProvider<User, String>) item -> item.personal == null ? "" : item.personal.mail)
                .withColStrSorted("notes", LC.description, 0, (ValueProvider<User, String>) item -> item.notes)
                .withColStrSorted("unit", LC.unit, 0, (ValueProvider<User, String>) item -> item.unit);
        tblUsers.withColsResizable();

        // The same handler is passed for both menu callbacks, so the menu is built by
        // onContextMenuUser.
        if (!asAlone)
            tblUsers.contextMenu(this::onContextMenuUser, this::onContextMenuUser);
        tblUsers.dblClicker((item, col) -> userCmd(28, item));
        tblUsers.selector(this::refreshUserToolbar);
        tblUsers.setClassNameGenerator(
                (SerializableFunction<User, String>) item -> item.locked ? "blockuser" : null);
        tblUsers.addClassName("blockusergrid");
        // All user action images start hidden, and refreshUserToolbar shows them once a row is
        // selected.
        if (!asAlone) {
            tbPropUser.setVisible(false);
            tbDelUser.setVisible(false);
            tbRenameUser.setVisible(false);
        }
        tblUsers.refreshAll();
    }

    /**
     * Builds the group grid and the drag-and-drop wiring that adds users to groups. It runs once,
     * from the first loadGroups.
     */
    private void initGroups() {
        tblGroups = new GridFlow<>();
        tblGroups.withMarginCells().denyDeselect();
        tblGroups
                .withColStrSorted("name", LC.name, 0, (ValueProvider<Group, String>) item -> item.name)
                .withColStrSorted("notes", LC.description, 0, (ValueProvider<Group, String>) item -> item.notes);
        if (!asAlone)
            tblGroups.contextMenu(this::onContextMenuGroup, this::onContextMenuGroup);
        tblGroups.dblClicker((item, col) -> groupCmd(31, item));
        // Choosing a group also reloads users, because query() filters by the selected group.
        tblGroups.selector(item -> {
            refreshGroupToolbar(item);
            loadUsers();
        });
        tblGroups.withColsResizable();
        if (!asAlone) {
            tbPropGroup.setVisible(false);
            tbDelGroup.setVisible(false);
            tbRenameGroup.setVisible(false);
        }

        // users can be dragged onto a group to add them to it
        tblUsers.setRowsDraggable(true);
        // Only the first dragged row is used. An empty drag clears dragUser, so a drop then does
        // nothing.
        tblUsers.addDragStartListener((ComponentEventListener<GridDragStartEvent<User>>) event -> {
            GridDragStartEvent<User> e = (GridDragStartEvent<User>) event;
            dragUser = DMUtils.isEmpty(e.getDraggedItems()) ? null : e.getDraggedItems().get(0);
        });
        tblUsers.addDragEndListener((ComponentEventListener<GridDragEndEvent<User>>) event -> {
            dragUser = null;
        });

        tblGroups.setDropMode(GridDropMode.ON_TOP);
        tblGroups.addDropListener((ComponentEventListener<GridDropEvent<Group>>) event -> {

            GridDropEvent<Group> e = (GridDropEvent<Group>) event;
            // Drops onto the "(All)" row (id -1), or with no user being dragged, are ignored.
            if (dragUser == null || e.getDropTargetItem().isEmpty()
                    || e.getDropTargetItem().get().id < 0)
                return;

            Group dropGroup = e.getDropTargetItem().get();
            // A user who is already in the target group is left unchanged and no dialog appears.
            java.util.List<Group> groups = FDL.admin().groups(dragUser.id);
            if (StreamDM.streamDM(groups).anyMatch(gr -> gr.id == dropGroup.id))
                return;
            // Loads a fresh user record and saves it together with the full group list plus the
            // new group, because setUser takes the whole list.
            User realUser = FDL.admin().user(dragUser.id, false);
            java.util.List<Group> realGroups = groups == null ? new ArrayList<Group>() : groups;
            realGroups.add(dropGroup);
            FDL.confirmYesNo(String.format(LC.addUserToGroupConfirm,
                    realUser.login, dropGroup.name), val -> {
                        if (val)
                            FDL.admin().setUser(realUser, realGroups, "");
                    });
        });

    }

    /**
     * Sends a user command to AdminCommands after the guards: nothing for no selection; no rename
     * or delete (26, 27) for ids up to 2; no rename for directory users.
     */
    private void userCmd(int cmd, User usr) {

        if (usr == null)
            return;
        if ((cmd == 26 || cmd == 27) && usr.id <= 2)
            return;
        if (cmd == 26 && usr.adUser)
            return;
        AdminCommands.run(cmd, this, usr);
    }

    /**
     * Sends a group command with the matching guards: ids up to 2 cannot be renamed or deleted
     * (29, 30), and the "(All)" row gets no properties (31).
     */
    private void groupCmd(int cmd, Group gr) {

        if (gr == null)
            return;
        if ((cmd == 29 || cmd == 30) && gr.id <= 2)
            return;
        if (cmd == 31 && gr.id < 0)
            return;
        AdminCommands.run(cmd, this, gr);
    }

    /**
     * The group only while the groups category is shown and a real group, not "(All)", is
     * selected; otherwise null.
     */
    Group selectedGroup() {
        return category == 0 && tblGroups.selected() != null && tblGroups.selected().id >= 0
                ? tblGroups.selected()
                : null;
    }

    /**
     * Same rule as selectedGroup for roles, and it also handles tblRoles before its first
     * creation.
     */
    Role selectedRole() {
        return category == 1 && tblRoles != null && tblRoles.selected() != null && tblRoles.selected().id >= 0
                ? tblRoles.selected()
                : null;
    }

    /**
     * Properties shows for any real user. Delete needs an id above 2, and rename also needs a
     * non-directory user, matching the guards in userCmd.
     */
    private void refreshUserToolbar(User item) {
        if (asAlone)
            return;
        tbPropUser.setVisible(item != null && item.id >= 0);
        tbDelUser.setVisible(item != null && item.id > 2);
        tbRenameUser.setVisible(item != null && item.id > 2 && !item.adUser);
    }

    private void refreshGroupToolbar(Group item) {
        if (asAlone)
            return;
        tbPropGroup.setVisible(item != null && item.id >= 0);
        tbDelGroup.setVisible(item != null && item.id > 2);
        tbRenameGroup.setVisible(item != null && item.id > 2);
        tbPropGroup.withHint(LC.groupProps);
        tbAddGroup.setVisible(true);
    }

    /**
     * Passes the role id boxed as a Long with command 32. The caller must supply a non-null role.
     */
    private void rolePropCmd(Role r) {
        AdminCommands.run(32, this, Long.valueOf(r.id));
    }

    /**
     * Refreshes the lazy grid and selects the user who was selected before again, found by id. If
     * the row is no longer in the grid, nothing stays selected.
     */
    void loadUsers() {
        User usr = tblUsers.selected();
        long oUser = usr == null ? -1 : usr.id;
        tblUsers.refreshAll();
        if (oUser != -1)
            tblUsers.stream().withFirst(u -> u.id == oUser, u -> {
                tblUsers.select(u);
                tblUsers.scrollToIndex(tblUsers.index(u));
            });
        // Hides the user action images after the refresh even when a user was selected again.
        refreshUserToolbar(null);
    }

    /**
     * Builds the user query from the shown category only. The inactive filters stay at -1, so
     * under roles the group selection does not narrow the list.
     */
    private User.Query query() {

        // The "(All)" rows carry id -1, so choosing them also means no filter.
        long group = category == 0 && tblGroups.selected() != null ? tblGroups.selected().id : -1;
        long role = category == 1 && tblRoles.selected() != null ? tblRoles.selected().id : -1;
        int source = category == 2 && tblSources.selected() != null ? tblSources.selected().id : -1;
        return new User.Query(group, role, source)
                .withFilter(DMUtils.assertNull(userFilter.getValue()))
                .withSort(sortParam, sortParamDesc);
    }

    /**
     * Creates the roles grid and its drop handler on first use, then refills it with "(All)" plus
     * the roles loaded in load(), with "(All)" selected.
     */
    private void loadRoles() {

        // While roles are shown, the shared group toolbar only offers properties, now described as
        // role properties.
        if (tblRoles == null) {
            tblRoles = new GridFlow<>();
            tblRoles.withMarginCells().denyDeselect();
            tblRoles
                    .withColStrSorted("name", LC.name, 0, (ValueProvider<Role, String>) item -> item.name)
                    .withColStrSorted("notes", LC.description, 0,
                            (ValueProvider<Role, String>) item -> item.notes);
            tblRoles.withColsResizable();
            tblRoles.dblClicker((item, col) -> rolePropCmd(item));
            tblRoles.selector(item -> {
                if (!asAlone) {
                    tbPropGroup.setVisible(item != null && item.id >= 0);
                    tbPropGroup.withHint(LC.roleProps);
                    tbDelGroup.setVisible(false);
                    tbRenameGroup.setVisible(false);
                    tbAddGroup.setVisible(false);
                }
                loadUsers();
            });
            tblRoles.setDropMode(GridDropMode.ON_TOP);
            tblRoles.addDropListener((ComponentEventListener<GridDropEvent<Role>>) event -> {

                GridDropEvent<Role> e = (GridDropEvent<Role>) event;
                if (dragUser == null || e.getDropTargetItem().isEmpty()
                        || e.getDropTargetItem().get().id < 0)
                    return;

                Role dropRole = e.getDropTargetItem().get();
                java.util.List<Role> roles = FDL.admin().userRoles(dragUser.id);
                if (StreamDM.streamDM(roles).anyMatch(gr -> gr.id == dropRole.id))
                    return;
                // The id and list are copied into locals because the drag-end listener clears
                // dragUser before the confirmation answer comes back.
                long realUser = dragUser.id;
                java.util.List<Role> realRoles = roles == null ? new ArrayList<Role>() : roles;
                realRoles.add(dropRole);
                FDL.confirmYesNo(String.format(LC.addUserToRoleConfirm,
                        dragUser.login, dropRole.name), val -> {
                            if (val)
                                FDL.admin().setUserRoles(realUser, realRoles);
                        });
            });
        }
        // The grid is cleared and refilled each time, so the role list is the one read in load()
        // and is not fetched again.
        tblRoles.clear();
        Role all = Role.of(-1, LC.all);
        tblRoles.add(all);
        tblRoles.addAll(roles);
        tblRoles.select(all);
    }

    /**
     * Fills the sources grid: "(All)" (-1), internal users (0), directory users (1) and one row
     * per OAuth config at i + 2. Example: two configs give ids 2 and 3.
     */
    private void loadSources() {

        if (tblSources == null) {
            tblSources = new GridFlow<>();
            tblSources.withMarginCells().denyDeselect();
            tblSources.withColStrSorted("name", LC.name, 0, (ValueProvider<Type, String>) item -> item.name);
            tblSources.selector(item -> {
                if (!asAlone) {
                    tbPropGroup.setVisible(false);
                    tbDelGroup.setVisible(false);
                    tbRenameGroup.setVisible(false);
                    tbAddGroup.setVisible(false);
                }
                loadUsers();
            });
        }
        tblSources.clear();
        Type all = Type.of(-1, LC.all);
        tblSources.add(all);
        tblSources.add(Type.of(0, LC.internalUsers));
        tblSources.add(Type.of(1, LC.adUsers));
        if (DMUtils.isNotEmpty(oaeths))
            StreamDM.intRange(0, oaeths.size(), i -> tblSources.add(Type.of(i + 2, oaeths.get(i).getCode())));
        tblSources.select(all);
    }

    /**
     * Refills the groups grid, optionally filtered by groupFilter, and selects the group that was
     * selected before, again by id. If there was none, "(All)" is selected.
     */
    void loadGroups() {

        if (tblGroups == null)
            initGroups();
        Group gr = tblGroups.selected();
        // The id is saved before clear(), because clearing loses the selection.
        long oGroup = gr == null ? -1 : gr.id;
        tblGroups.clear();

        String filter = groupFilter.getValue();
        Group all = Group.of(-1, LC.all);
        tblGroups.add(all);
        tblGroups
                .addAll(DMUtils.isEmpty(filter) ? FDL.admin().groups()
                        : FDL.admin().findGroups(filter));
        tblGroups.refreshAll();

        // When the saved group is no longer in the filtered list, nothing is selected, not even
        // "(All)".
        if (oGroup != -1)
            tblGroups.stream().withFirst(u -> u.id == oGroup, u -> {
                tblGroups.select(u);
                tblGroups.scrollToIndex(tblGroups.index(u));
            });
        else
            tblGroups.select(all);
    }

    /**
     * Builds the user context menu each time it opens: add entries for each enabled source,
     * remove-from-group or remove-from-role when a real group or role is selected, then delete,
     * rename and properties according to the same id rules as the toolbar.
     */
    private void onContextMenuUser(GridContextMenu<User> cm) {

        cm.addItem(LC.newUser, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> AdminCommands.run(0, this));
        if (FDL.client().ldap().isConfig())
            cm.addItem(LC.addUserAD, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> AdminCommands.run(1, this));
        if (DMUtils.isNotEmpty(oaeths))
            StreamDM.intRange(0, oaeths.size(),
                    i -> cm.addItem(LC.newUser + " " + oaeths.get(i).getCode(),
                            (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> UserEditDlg.show(-2 - i, this)));
        cm.add(Ctrls.hr());
        // Removal loads the user's current groups, drops the selected group and saves the rest
        // after confirmation. A user with no groups gets no dialog.
        if (category == 0 && tblGroups.selected() != null && tblGroups.selected().id >= 0)
            cm.addItem(LC.excludeUserFromGroup,
                    (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> {
                        User realUser = FDL.admin().user(tblUsers.selected().id, false);
                        java.util.List<Group> realGroups = FDL.admin().groups(realUser.id);
                        if (DMUtils.isNotEmpty(realGroups)) {
                            realGroups.removeIf(ug -> ug.id == tblGroups.selected().id);
                            FDL.confirmYesNo(String.format(LC.delUserFromGroupConfirm,
                                    realUser.login, tblGroups.selected().name), val -> {
                                        if (val) {
                                            FDL.admin().setUser(realUser, realGroups, "");
                                            loadUsers();
                                        }
                                    });
                        }
                    });
        if (category == 1 && tblRoles != null && tblRoles.selected() != null && tblRoles.selected().id >= 0)
            cm.addItem(LC.excludeUserFromRole,
                    (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> {
                        long realUser = tblUsers.selected().id;
                        java.util.List<Role> realRoles = FDL.admin().userRoles(realUser);
                        if (DMUtils.isNotEmpty(realRoles)) {
                            realRoles.removeIf(r -> r.id == tblRoles.selected().id);
                            FDL.confirmYesNo(String.format(LC.delUserFromRoleConfirm,
                                    tblUsers.selected().login, tblRoles.selected().name), val -> {
                                        if (val) {
                                            FDL.admin().setUserRoles(realUser, realRoles);
                                            loadUsers();
                                        }
                                    });
                        }
                    });
        // Delete needs an id above 2, and rename also needs a non-directory account, matching the
        // guards in userCmd.
        if (tblUsers.selected() != null && tblUsers.selected().id > 2) {
            cm.addItem(LC.userDelete, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> userCmd(27, tblUsers.selected()));
            if (!tblUsers.selected().adUser)
                cm.addItem(LC.userRename, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> userCmd(26, tblUsers.selected()));
        }
        cm.addItem(LC.userProps, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<User>>) e -> userCmd(28, tblUsers.selected()));
    }

    /**
     * Builds the group context menu. Delete and rename are offered only above id 2; properties is
     * always listed, but groupCmd ignores it for "(All)".
     */
    private void onContextMenuGroup(GridContextMenu<Group> cm) {

        cm.addItem(LC.newGroup, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Group>>) e -> AdminCommands.run(2, this));
        if (FDL.client().ldap().isConfig())
            cm.addItem(LC.groupNewAD, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Group>>) e -> AdminCommands.run(47, this));
        cm.add(Ctrls.hr());
        if (tblGroups.selected().id > 2) {
            cm.addItem(LC.groupDelete, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Group>>) e -> groupCmd(30, tblGroups.selected()));
            cm.addItem(LC.groupRename, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Group>>) e -> groupCmd(29, tblGroups.selected()));
        }
        cm.addItem(LC.groupProps, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Group>>) e -> groupCmd(31, tblGroups.selected()));
    }

    /**
     * Runs a tag of the form "type/value". Type 0 parses value as an admin menu command, and type
     * 1 runs script id value with logData. Example: "1/15" runs script 15. A tag with no "/" does
     * nothing.
     */
    void runCommand(String logData, String commandTag) {
        String[] ssplit = commandTag.split("/");
        int type = ssplit.length > 1 ? DMUtils.parseInt(ssplit[0]) : -1;
        if (type == 0)
            AdminCommands.run(UtilConsts.AdminActions.parseMenuCommand(ssplit[1]), this);
        else if (type == 1)
            DmData.data().runIdScript(logData, DMUtils.parseInt(ssplit[1]));

    }

    /**
     * Lets the user pick groups and users, exports them by id and opens the bytes as a .bin file.
     */
    private void runExport() {
        ExportUsers.show((groups, users) -> {
            byte[] data = FDL.admin().exportUsers(
                    StreamDM.streamDM(groups).mapList(gr -> gr.id),
                    StreamDM.streamDM(users).mapList(usr -> usr.id));
            // The millisecond timestamp keeps each export's file name distinct.
            FileWorker.openReport("usrExport_" + new Date().getTime() + ".bin", data);
        });
    }

    /**
     * Reads an uploaded file and imports it in a background dialog thread, then shows an error if
     * the import failed and reloads groups and users either way.
     */
    private void runImport() {

        UploadDlg.bytes(data -> {
            // importUsers runs inside the thread, and the result is handled in finishThread's
            // callback.
            Dlg.thread(dlg -> {
                boolean res = FDL.admin().importUsers(data);
                Dlg.finishThread(dlg, () -> {
                    if (!res)
                        FDL.error(LC.processFileErr);
                    loadGroups();
                    loadUsers();
                });
            });
        });

    }

    /**
     * Returns one page of users. A non-empty sort key is matched to a column index by its control
     * id, and a key that matches no column leaves the sort direction unchanged.
     */
    @Override
    public Stream<User> fetchLazy(int offset, int limit, String order, SortDirection direction) {

        if (DMUtils.isNotEmpty(order)) {
            java.util.List<Grid.Column<User>> cols = tblUsers.getColumns();
            // Example: with columns login, name, mail and order "mail", sortParam becomes 2.
            sortParam = StreamDM.intRange(0, tblUsers.getColumns().size()).filterFirstInt(
                    i -> FormBuilder.ctrlId(cols.get(i)).equals(order));
            if (sortParam != -1)
                sortParamDesc = direction == SortDirection.DESCENDING;
        }
        // Offset and limit are added to this page's query only; lazyCount builds its query without
        // them.
        return StreamDM.streamDM(FDL.admin().usersPage(query().withInterval(offset, limit)));
    }

    /**
     * Counts users with the same category and filter that fetchLazy uses.
     */
    @Override
    public int lazyCount() {
        return FDL.admin().usersCount(query());
    }

    /**
     * UI texts for this page. Each field is a format or label used above, and the %s placeholders
     * are filled in order by String.format.
     */
    static class Locale {

        public String add = "Добавить";
        public String runAdminMenuItem = "Главное меню Администратора, пункт '%s'";
        public String email = "Электронная почта";
        public String description = "Описание";
        public String unit = "Подразделение";
        public String name = "Наименование";
        public String newGroup = "Новая группа";
        public String groupNewAD = "Добавить группу из Active Directory";
        public String groupProps = "Свойства группы";
        public String groupRename = "Переименовать группу";
        public String groupDelete = "Удалить группу";
        public String groups = "Группы";
        public String searchStr = "строка поиска";
        public String roles = "Роли";
        public String sources = "Источники";
        public String find = "Найти";
        public String newUser = "Новый пользователь";
        public String addUserAD = "Добавить пользователя из Active Directory";
        public String userProps = "Свойства пользователя";
        public String userRename = "Переименовать пользователя";
        public String userDelete = "Удалить пользователя";
        public String exportUsersGroups = "Экспорт пользователей и групп";

        public String importS = "Импорт";
        public String notActivated = "Не активирован - ";
        public String account = "Учетная запись";
        public String userName = "Имя пользователя";
        public String addUserToGroupConfirm = "Добавить пользователя '%s' в группу '%s'?";
        public String roleProps = "Свойства роли";
        public String addUserToRoleConfirm = "Добавить пользователю '%s' роль '%s'?";
        public String all = "(Все)";
        public String internalUsers = "Внутренние пользователи";
        public String adUsers = "Пользователи из Active Directory";
        public String excludeUserFromGroup = "Исключить пользователя из группы";
        public String excludeUserFromRole = "Исключить пользователя из роли";
        public String delUserFromGroupConfirm = "Исключить пользователя '%s' из группы '%s'?";
        public String delUserFromRoleConfirm = "Исключить пользователя '%s' из роли '%s'?";
        public String processFileErr = "При обработке файла произошла ошибка. Обратитесь в службу поддержки";
        public String admin = "Администратор";

        /**
         * Gets the text instance from DmData.LC under the key "admin.route".
         */
        private static Locale OF() {
            return (Locale) DmData.LC("admin.route", Locale.class);
        }

    }

}
