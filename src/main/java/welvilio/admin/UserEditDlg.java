/*
 * Builds a dialog that creates a user, imports one from an external source, or edits an existing
 * one, and writes the result back through FDL.admin(). The constructor sets the mode flags and
 * builds up to four tab layouts once. selectTab swaps these layouts into one shared container, so
 * values typed on a hidden tab are kept. Every input is registered under a string key in the
 * fields map. The field, fieldBool and fieldDate readers turn those keys back into values, so save
 * can rebuild a User and a User.Personal from whatever tabs exist. The groups, roles, photo, start
 * node and two-factor settings live in instance fields that layout callbacks update and save
 * reads. Save writes them in a fixed order and then reloads the admin user list.
 */
package welvilio.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.shared.Registration;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.ClientsManager;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.ctrl.TabsCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.HistoryDlg;
import datamaster.uiflow.logs.LogMatrixReport;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.attrs.AttrControl;
import welvilio.common.FileWorker;
import welvilio.common.NodeSelector;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Ok stays disabled until okEnabled finds the required keys filled. save returns false to keep the
 * dialog open after a validation error, and true only after every write has been attempted.
 */
public class UserEditDlg extends Dlg {
    /**
     * A negative value means no stored user was loaded. A value of -2 or below marks an external
     * import, and save stores that number as the new user's personal source.
     */
    private final long id;
    private final boolean newUser;
    private final boolean externalNewUser; //if new user by import from external database
    /**
     * True for an existing user whose personal source is below -1, which is how save marks users
     * created by an external import.
     */
    private final boolean isExternal;
    private final AdminRoute admin;
    private final User user;
    /**
     * Keys exist only for controls on tabs that were built. When the private tab is skipped, for
     * example, "surname" is absent and the readers return empty values for it.
     */
    private final Map<String, AttrControl> fields = new HashMap<>();
    /**
     * Stays null until setGroups runs. It is passed unchanged to setUser and is also read by the
     * constructor to decide whether the matrix tab is shown.
     */
    private List<Group> groups = null;
    /**
     * Null means roles were never loaded or chosen, and save then skips setUserRoles entirely.
     */
    private List<Role> roles = null;
    /**
     * The start node stored in the database when the dialog opened, or -1. save uses it to decide
     * whether an unchecked start box must clear a stored node.
     */
    private long startNode = -1;
    /**
     * Root node of the access-matrix report, 0 until one is picked with setMatrix.
     */
    private long matrixNode = 0;
    private AnchorCtrl bStartMatrixNode;
    /**
     * Set by any value change in either password field. Only when it is true does save send the
     * typed password to setUser; otherwise it sends an empty string.
     */
    private boolean passModified;
    //layouts
    private final LayoutVG tabContent;
    private LayoutVG commonContent;
    private LayoutVG privateContent;
    private final LayoutVG optionsContent;
    private LayoutVG matrixContent;
    //controls
    private ComboCtrl authModeCombo = null;
    private EditCtrl authAddressEdit = null;
    /**
     * Set by either two-factor control, so save writes auth parameters only after the admin
     * touched them.
     */
    private boolean changedAuth = false;
    /**
     * Node picked in the selector, or -1 after the start memo is edited by hand, which makes save
     * resolve the typed path instead.
     */
    private long changedStartNode = -1;
    /**
     * Current photo bytes: loaded at open, replaced by an upload, null after clearing. save stores
     * null as an empty array.
     */
    private byte[] changedPhoto = null;
    /**
     * Kept so that the unit focus listener can remove itself once the unit list has loaded.
     */
    private Registration regFillUnit;
    private final Locale LC = Locale.OF();

    /**
     * A non-negative idu loads that user, and the method returns silently if none is found. A
     * negative idu opens an empty dialog for a new user, and -2 or below opens one for an external
     * import.
     */
    public static void show(long idu, AdminRoute admin) {
        User user = null;
        if (idu >= 0) {
            if ((user = FDL.admin().user(idu, true)) == null) {
                return;
            }
        }
        new UserEditDlg(idu, user, admin).open();
    }

    private UserEditDlg(long idu, User userStart, AdminRoute admin) {
        super(600, 650);
        setTitle(LC.userProps);
        //init values
        user = userStart;
        id = idu;
        newUser = user == null;
        // For example, idu -3 gives newUser and externalNewUser both true, while idu -1 gives only
        // newUser.
        externalNewUser = id <= -2;
        isExternal = user != null && user.personal != null && user.personal.source < -1;
        this.admin = admin;
        //init dialog layout
        TabsCtrl tabs = content.tabs(false).withSelector(this::selectTab);
        tabContent = content.layoutVFull();
        //common tab
        if (!externalNewUser) {
            commonContent = LayoutVG.verFull();
            commonLayout();
            tabs.withTab(LC.systemData, "common");
        }
        //private tab, filled even when hidden, so that save writes the stored personal data back
        privateContent = LayoutVG.verFull();
        privateLayout();
        if (!DMUtils.is1(FDL.admin().option(7, 2))) {
            tabs.withTab(LC.personalData, "private");
        }
        //settings tab
        optionsContent = LayoutVG.verFull();
        optionLayout();
        tabs.withTab(LC.settings, "settings");
        //access matrix tab
        if (!newUser && StreamDM.streamDM(groups).noneMatch(gr -> gr.id == 1)) {
            matrixContent = LayoutVG.verFull();
            matrixLayout();
            tabs.withTab(LC.accessMatrix, "matrix");
        }
        //ok enabled
        if (user != null && (user.adUser || isExternal)) {
            ok.setEnabled(true);  //without login, always ok
        }
        if (!newUser) {
            downAnchor(LC.history, () -> HistoryDlg.show(id, userTitle(), false, true), 200);
        }
        // Evaluated once after all fields are filled, because the filling above may not fire the
        // change listeners.
        okEnabled();
        // Filling "********" into the password fields fired their listeners. Resetting here keeps
        // an untouched password from being sent on save.
        passModified = false;
    }

    /**
     * An unknown key leaves the container empty. The layouts themselves are never rebuilt.
     */
    private void selectTab(String sid) {
        tabContent.removeAll();
        if ("common".equals(sid)) {
            tabContent.add(commonContent);
        } else if ("private".equals(sid)) {
            tabContent.add(privateContent);
        } else if ("settings".equals(sid)) {
            tabContent.add(optionsContent);
        } else if ("matrix".equals(sid)) {
            tabContent.add(matrixContent);
        }
    }

    /**
     * Empty for a new user; otherwise the localized word, then the name with the login passed
     * through DMUtils.wrapRnd, all inside quotes.
     */
    private String userTitle() {
        return user == null ? "" : LC.user + " '" + user.name + DMUtils.wrapRnd(user.login) + "'";
    }

    private boolean adminUser() {
        return user != null && ClientsManager.isAdminLogin(user.login);
    }

    private boolean guestUser() {
        return user != null && "guest".equalsIgnoreCase(user.login);
    }

    private void addField(String field, Component ctrl) {
        fields.put(field, new AttrControl(ctrl));
    }

    /**
     * Lifts read-only for the duration of the programmatic set and then restores it. The key must
     * already be registered, since fields.get would return null.
     */
    private void setField(String field, Object val) {
        boolean readOnly = fields.get(field).isReadOnly();
        if (readOnly) {
            fields.get(field).setReadOnly(false);
        }
        fields.get(field).setValue(val);
        if (readOnly) {
            fields.get(field).setReadOnly(true);
        }
    }

    private boolean notEmptyField(String field) {
        return DMUtils.isNotEmpty(field(field));
    }

    /**
     * An unregistered key yields an empty string rather than null, so callers can call trim and
     * isEmpty directly.
     */
    private String field(String field) {
        AttrControl ac = fields.getOrDefault(field, null);
        return ac == null ? "" : DMUtils.assertNull(ac.value());
    }

    /**
     * False when the key is absent or the control holds null.
     */
    private boolean fieldBool(String field) {
        AttrControl ac = fields.getOrDefault(field, null);
        return ac != null && ac.value() != null && (Boolean) ac.value();
    }

    /**
     * Expects a LocalDate value, and returns -1 when the key is absent or no date is chosen.
     */
    private long fieldDate(String field) {
        AttrControl ac = fields.getOrDefault(field, null);
        LocalDate dt = ac == null ? null : (LocalDate) ac.value();
        return dt == null ? -1 : DMUtils.time(dt);
    }

    /**
     * The rules depend on the mode. An import needs mail and surname. A new user needs login,
     * password and confirmation. An existing internal user needs only the login.
     */
    private void okEnabled() {
        //ok enabled, when required user data inputed
        if (externalNewUser) {
            ok.setEnabled(notEmptyField("mail") && notEmptyField("surname"));
        } else if (newUser) {
            ok.setEnabled(notEmptyField("login") && notEmptyField("pass") && notEmptyField("passConfirm"));
        } else if (!user.adUser && !isExternal) {
            ok.setEnabled(notEmptyField("login"));
        }
    }

    /**
     * For a new user this builds empty controls, preselects the admin's current group and role,
     * and returns early. For an existing user it fills every control from user and user.personal.
     */
    private void commonLayout() {
        final int ctrlHeight = 32;
        LayoutVG hor = commonContent.layoutH(250);
        LayoutVG leftVer = hor.layoutVFull();
        LayoutVG rightVer = hor.layoutV().withHeightFull().withWidth(200);
        //account layout
        LayoutVG accLayout = leftVer.layoutHBorder(LC.account);
        // The login is editable only while creating a user, and every keystroke re-evaluates ok.
        addField("login", accLayout.edit(true).withChanger(val -> okEnabled()).withReadonly(!newUser));
        // The rename goes straight to the database through renameUser, outside save. The login
        // field changes only if the rename succeeds, and an empty name does nothing.
        if (!newUser && !user.adUser && !isExternal && user.id > 2) { //no rename AD users
            accLayout.imageEdit(() -> Dlg
                    .rename(LC.renameLogin, field("login"), login -> {
                        if (!login.isEmpty()) {
                            if (FDL.admin().renameUser(User.of(id, login))) {
                                setField("login", login);
                            } else {
                                FDL.error(LC.nameExists);
                            }
                        }
                    }))
                    .withHint(LC.change);
        }
        //right layout
        LayoutVG btnsLayout = rightVer.layoutH(ctrlHeight);
        // The chooser receives the current list and hands its result to setGroups, so the
        // read-only memo beside it shows the new names.
        btnsLayout.btn(LC.groups, () -> AccordanceDlg.groupsForUser(field("login"), groups, this::setGroups)).asOk()
                .withMargin(4, 4);
        if (admin.hasRoles()) {
            // The chosen roles replace the list kept for save.
            btnsLayout.btn(LC.roles, () -> AccordanceDlg.rolesForUser(field("login"), roles, data -> roles = data)).asOk()
                    .withMargin(4, 4);
        }
        addField("taGroups", rightVer.memo("", true).withReadOnly(true).withMargin(4, null, null, -8));
        //name fields
        addField("fullName", leftVer.edit(LC.fullUserName, ""));
        PasswordField pf = leftVer.pwdField(LC.pwd, "");
        pf.setReadOnly(externalNewUser);
        // Both password listeners mark the password as modified and re-check ok.
        pf.addValueChangeListener(e -> {
            passModified = true;
            okEnabled();
        });
        addField("pass", pf);
        PasswordField pfConfirm = leftVer.pwdField(LC.pwdConfirm, "");
        pfConfirm.setReadOnly(externalNewUser);
        pfConfirm.addValueChangeListener(e -> {
            passModified = true;
            okEnabled();
        });
        addField("passConfirm", pfConfirm);
        //state fields
        hor = commonContent.layoutH(120);
        leftVer = hor.layoutV().withHeightFull().withWidthAndMin(300);
        rightVer = hor.layoutVFull();
        CheckCtrl chbLocked = leftVer.check(LC.lockAccount).withMargin(null, 20).withMinHeight(40);
        addField("lock", chbLocked);
        EditCtrl tfChanged = leftVer.edit(LC.accountChangedDate, "");
        EditCtrl tfCreated = rightVer.edit(LC.accountCreatedDate, "").withMargin(4);
        EditCtrl tfAuthorized = rightVer.edit(LC.lastLoginDate, "").withMargin(4);
        //expires field
        LayoutVG expireLayout = commonContent.layoutHBorder(LC.accountPeriod);
        // Key 0 means unlimited and key 1 means an expiry date, and only key 1 shows the date
        // control. "expires" is registered before withValue(0) runs, so the lookup in this changer
        // finds it.
        RadioCtrl ogLimited = expireLayout.radioS(new String[]{LC.notLimited, LC.expired})
                .withChangerKey(key -> fields.get("expires").setVisible(key == 1));
        addField("expires", expireLayout.date());
        addField("limit", ogLimited);
        ogLimited.withValue(0);
        //notes field
        MemoCtrl tc = commonContent.memo(LC.adminNotes, "", 100).withSizeFull();
        addField("note", tc);

        //fill values
        tfCreated.setReadOnly(newUser);
        tfChanged.setReadOnly(newUser);
        tfAuthorized.setReadOnly(newUser);
        fields.get("taGroups").setReadOnly(true);
        fields.get("login").setReadOnly(externalNewUser);

        // The creation, change and login date controls stay read-only here because a new user has
        // no such dates.
        if (newUser) {
            Group selGroup = admin.selectedGroup(); //if new user, set selected group
            Role selRole = admin.selectedRole(); //if new user, set selected role
            if (selGroup != null) {
                setGroups(new ArrayList<>(StreamDM.singleList(selGroup)));
            }
            if (selRole != null) {
                roles = new ArrayList<>(StreamDM.singleList(selRole));
            }
            return;
        }
        setField("login", user.login);
        fields.get("login").setEnabled(false);
        setField("fullName", user.name);
        if (!user.adUser && !isExternal) {
            // Equal non-empty placeholders pass save's required and match checks while the stored
            // password is left unchanged.
            pf.setValue("********");
            pfConfirm.setValue("********");
        } else {
            pf.setEnabled(false);
            pfConfirm.setEnabled(false);
        }
        chbLocked.setValue(user.locked);
        if (adminUser() || guestUser()) {
            fields.get("fullName").setEnabled(false);
        }
        // The admin account cannot be locked, and its period radio offers only key 0, unlimited.
        if (adminUser()) {
            chbLocked.setEnabled(false);
            ogLimited.withEnabledProvider(key -> key == 0);
        }
        // Loads the stored groups and shows their names in the memo.
        setGroups(FDL.admin().groups(id));
        if (admin.hasRoles()) {
            roles = FDL.admin().userRoles(id);
        }
        if (user.personal != null) {
            setDate(user.personal.created, tfCreated);
            setDate(user.personal.changed, tfChanged);
            setDate(user.personal.lastEnter, tfAuthorized);
            // An expires value above zero means the account is limited. The date control always
            // gets a date so that switching to key 1 has something to show.
            setField("expires", user.personal.expires > 0 ? new Date(user.personal.expires) : new Date());
            ogLimited.withValue(user.personal.expires > 0 ? 1 : 0);
            setField("note", user.personal.notes);
        }
        tfCreated.setReadOnly(true);
        tfChanged.setReadOnly(true);
        tfAuthorized.setReadOnly(true);
    }

    /**
     * Values of zero or below show the no-data text instead of a date.
     */
    private void setDate(long val, EditCtrl tf) {
        tf.setValue(val > 0 ? DMUtils.strDate(DMUtils.localDate(val)) : LC.noData);
    }

    private void privateLayout() {
        final int rightWidth = 200;
        LayoutVG hor = privateContent.layoutH(250);
        LayoutVG leftVer = hor.layoutVFull();
        LayoutVG rightVer = hor.layoutV().withHeightFull().withWidth(rightWidth);
        //fio
        addField("surname", leftVer.edit(LC.surname, ""));
        // Loaded up front so that save writes the existing photo back when nothing was uploaded.
        changedPhoto = newUser ? null : FDL.admin().userPhoto(id);
        LayoutVG photoLayout = rightVer.layoutVBorder(LC.photo).withMargin(4).withSizeFull();
        photoLayout
                .image(changedPhoto)
                .withMargin(16, 16)
                .withSize(rightWidth - 80)
                .withUploadClear(bytes -> {
                    // 1048576 bytes is 1 MiB. A larger upload is rejected and the previous photo
                    // is kept, while a clear (null) is accepted.
                    if (bytes != null && bytes.length > 1048576) {
                        FDL.error(LC.tooBigPhotoSize);
                    } else {
                        changedPhoto = bytes;
                    }
                });
        addField("name", leftVer.edit(LC.name, ""));
        addField("patronymic", leftVer.edit(LC.middleName, ""));
        addField("birth", leftVer.layoutHBorder(LC.birthday).date().withWidthFull());
        //contacts
        addField("mail", privateContent.edit(LC.email, ""));
        hor = privateContent.layoutH(60);
        addField("phonePersonal", hor.edit(LC.personalPhone, ""));
        addField("phoneWork", hor.edit(LC.officePhone, ""));
        //jobinfo
        addField("jobTitle", privateContent.edit(LC.position, ""));//jobtitle
        addField("description", privateContent.memo(LC.description, "", 80));//description

        //fill values
        if (!newUser) {
            setField("description", user.notes);
            // Admin and guest descriptions are shown but cannot be edited.
            fields.get("description").setEnabled(!adminUser() && !guestUser());
            if (user.personal != null) {
                User.Personal pd = user.personal;
                setField("surname", pd.lastName);
                setField("name", pd.firstName);
                setField("patronymic", pd.middleName);
                // A stored birthday of -1 leaves the date empty.
                setField("birth", pd.birthday != -1 ? new Date(pd.birthday) : null);
                setField("mail", pd.mail);
                setField("phonePersonal", pd.phone);
                setField("phoneWork", pd.workPhone);
                setField("jobTitle", pd.post);
            }
        }
        // On import these two fields decide whether ok is enabled.
        if (externalNewUser) {
            ((EditCtrl) fields.get("surname").control()).withChanger(s -> okEnabled());
            ((EditCtrl) fields.get("mail").control()).withChanger(s -> okEnabled());
        }
    }

    private void matrixLayout() {
        LayoutVG hor = matrixContent.layoutHBorder(LC.node);
        bStartMatrixNode = hor.anchor(FDL.node().path(matrixNode)).withWidthFull().withMargin(8).withEllipsis()
                .withCmd(() -> NodeSelector.show(this::setMatrix, 0, matrixNode));
        // Level starts at 3. The generate step parses it and falls back to 1 when parsing fails.
        EditCtrl tfLevel = matrixContent.edit(LC.nestingLevel, "3");//level
        //generate button
        matrixContent.btn(LC.generate, () -> {
            // An empty report opens nothing. The file name joins the user id, the node id and the
            // current millisecond time, for example matrix_12_0_<millis>.xls.
            String xls = LogMatrixReport.build(id, matrixNode, DMUtils.parseInt(tfLevel.getValue(), 1));
            if (!DMUtils.isEmpty(xls)) {
                FileWorker.openReport("matrix_" + id + "_" + matrixNode + "_" + new Date().getTime() + ".xls", xls);
            }
        }).withRightAlign().asOk();
    }

    /**
     * Called by the node selector; it updates both the report root and the path shown on the
     * anchor.
     */
    private void setMatrix(long start) {
        matrixNode = start;
        bStartMatrixNode.setText(FDL.node().path(matrixNode));
    }

    private void optionLayout() {
        // Reads "mode" from the auth settings JSON. Missing or unparsable settings leave it at 0,
        // and only mode 1 adds the per-user two-factor controls.
        String authParams = FDL.admin().authParams();
        int authMode = 0; //two stage authorization from settings
        if (DMUtils.isNotEmpty(authParams)) {
            try {
                JsonNode json = JsonWorker.jsonNode(authParams);
                if (json != null) {
                    authMode = DMUtils.parseInt(JsonWorker.strValue(json, "mode"), 0);
                }
            } catch (Exception e) {}
        }
        ComboCtrl cbUnit = optionsContent.comboField(LC.unit).withClearButton().withAllowCustomValue();
        // Unit names are fetched on the first focus. A typed value that is not in the list is put
        // first so it survives. The listener is removed only after a non-null list, so a failed
        // load retries on the next focus.
        regFillUnit = cbUnit.addFocusListener(event -> {
            List<String> units = FDL.admin().units();
            String val = cbUnit.valueLabel();
            if (units != null) {
                if (DMUtils.isNotEmpty(val) && !units.contains(val)) {
                    units.add(0, val);
                }
                cbUnit.withStrings(units).withValue(val);
                regFillUnit.remove();
            }
        });
        addField("folder", cbUnit);//unit
        ComboCtrl cbChief = optionsContent.comboField(LC.head).withClearButton();
        CheckCtrl chbNotify = optionsContent.check(LC.sendNotifications);
        addField("messages", chbNotify);//notify
        // fillChief reloads the chief options from the users of the selected unit and reselects
        // the given key.
        cbChief.changerReg(key -> fillChief(cbChief, cbUnit, key));
        addField("chief", cbChief);//chief

        LayoutVG ver = optionsContent.layoutVBorder(LC.startNode, 120);
        CheckCtrl startCheck = ver.check("").withMargin(200, -20, null, 4);
        LayoutVG hor = ver.layoutHFull();
        MemoCtrl taNode = hor.memo("", true).withMargin(8, -8)
                .withChanger(s -> changedStartNode = -1);
        AnchorCtrl bNode = hor.anchorTune(() -> NodeSelector.show(this::setStartNode)).withMargin(16, null, 16, null);
        startCheck.withChanger(val -> {
            taNode.setEnabled(val);
            bNode.setEnabled(val);
            if (!val) {
                taNode.setValue("");
            }
        });
        addField("start", taNode);//startNode
        bNode.setEnabled(false);
        taNode.setEnabled(false);
        addField("hasstart", startCheck);//startNode exists

        // New users get notifications on by default; existing users get their stored flag below.
        chbNotify.setValue(newUser);
        if (!newUser) {
            //two stage authorization
            if (authMode == 1) {
                // Index 0 holds the mode and index 1 the address. A null result means mode 0 and
                // an empty address.
                String[] userAuthParams = FDL.admin().userAuthParams(user.id);
                int mode = userAuthParams != null ? DMUtils.parseInt(userAuthParams[0], 0) : 0;
                String authAddress = userAuthParams != null ? DMUtils.assertNull(userAuthParams[1]) : "";
                optionsContent.span(LC.authSet);
                authModeCombo = optionsContent.comboField(LC.mode).withStrings(new String[]{LC.no, "EMAIL", "SMS"})
                        .withValue(mode).withChanger(v -> changedAuth = true);
                authAddressEdit = optionsContent.edit(LC.codeAddress, authAddress).withChanger(s -> changedAuth = true);
            }
            //fill user values
            if (DMUtils.isNotEmpty(user.unit)) {
                // Changing the unit clears the chief and re-registers the refill, so the chief
                // list follows the new unit.
                cbUnit.withValueAdd(user.unit).withChanger(ikey -> {
                    cbChief.withNullValue();
                    cbChief.changerReg(key -> fillChief(cbChief, cbUnit, key));
                });
            }
            if (DMUtils.isNotEmpty(user.chief)) {
                // Only the part before ",," is read as the chief id; for example "15,,x" gives 15.
                // An id of -1 or an unknown user leaves the chief empty, and the shown name falls
                // back to the login.
                String[] ssplit = user.chief.split(",,");
                long ival = DMUtils.parseLong(ssplit[0]);
                if (ival != -1) {
                    User chief = FDL.admin().user(ival, false);
                    if (chief != null) {
                        cbChief.withValueAdd((int) ival, chief.name.isEmpty() ? chief.login : chief.name);
                    }
                }
            }
            chbNotify.setValue(user.sendMails);

            // setStartNode also copies this value into changedStartNode.
            startNode = FDL.admin().startNode(id);
            setStartNode(startNode);
            startCheck.setValue(startNode != -1);
            if (startNode == -1) {
                taNode.setEnabled(false);
                bNode.setEnabled(false);
            }
        }
    }

    /**
     * The chief list holds the users that unitUsers returns for this user id and the unit label. A
     * null result leaves the combo unchanged.
     */
    private void fillChief(ComboCtrl cbChief, ComboCtrl cbUnit, long key) {
        String unit = DMUtils.assertNull(cbUnit.valueLabel());
        List<User> users = FDL.admin().unitUsers(id, unit);
        if (users != null) {
            cbChief.withItemsL(users, ui -> ui.id, User::toString);
            cbChief.withValue(key);
        }
    }

    /**
     * Validation failures show an error and return false before anything is written. After the
     * first write, a database failure goes through checkError, which closes the dialog and skips
     * the remaining writes.
     */
    protected boolean save() {
        User usr = new User();
        // For an import the mail becomes the login, and the display name joins the surname, name
        // and patronymic with spaces; for example, surname A and name B give "A B".
        if (externalNewUser) {
            String mail = field("mail");
            String surname = field("surname");
            if (DMUtils.isEmpty(mail.trim()) || DMUtils.isEmpty(surname.trim())) {
                FDL.error(LC.requireFieldsErr);
                return false;
            }
            if (FDL.admin().userIdByLogin(mail) != -1) {
                FDL.error(String.format(LC.userExists, mail));
                return false;
            }
            // An id of -1 asks setUser to create a record.
            usr.id = -1;
            usr.login = mail;
            StringJoiner sj = new StringJoiner(" ");
            sj.add(surname);
            if (notEmptyField("name")) {
                sj.add(field("name"));
            }
            if (notEmptyField("patronymic")) {
                sj.add(field("patronymic"));
            }
            usr.name = sj.toString();
        } else {
            String login = field("login");
            String pass = field("pass");
            String passConfirm = field("passConfirm");
            //login and password
            if ((login.trim().isEmpty() || pass.isEmpty() || passConfirm.isEmpty())
                    && (newUser || (!user.adUser && !isExternal))) {
                FDL.error(LC.requireFieldsErr);
                return false;
            }
            if (newUser && FDL.admin().userIdByLogin(login) != -1) {
                FDL.error(LC.nameExists);
                return false;
            }
            //passwords must match
            if (!pass.equals(passConfirm)) {
                FDL.error(LC.noEqualPwdFields);
                return false;
            }
            usr.id = id;
            usr.login = login;
            usr.name = field("fullName");
            usr.notes = field("description");
            usr.locked = fieldBool("lock");
        }
        usr.sendMails = fieldBool("messages");
        usr.unit = field("folder");
        AttrControl ac = fields.getOrDefault("chief", null);
        // "chief" is always registered because the settings tab is always built. A negative key
        // means no chief and stores an empty string; otherwise only the id is stored as text.
        long keyChief = ac.combo().valueKeyL();
        usr.chief = keyChief >= 0 ? DMUtils.assertNull(keyChief) : "";

        byte[] photo = changedPhoto;
        // Repeats the upload size limit before anything is written.
        if (photo != null && photo.length > 1048576) {
            FDL.error(LC.tooBigPhotoSize);
            return false;
        }
        //personal data part
        User.Personal pd = new User.Personal();
        // When the radio's value equals the not-limited label, -1 is stored; otherwise the chosen
        // date is stored, which is also -1 if none is set.
        pd.expires = LC.notLimited.equals(field("limit"))
                ? -1
                : fieldDate("expires");
        pd.notes = field("note");
        pd.lastName = field("surname");
        pd.firstName = field("name");
        pd.middleName = field("patronymic");
        pd.birthday = fieldDate("birth");
        pd.mail = field("mail");
        pd.phone = field("phonePersonal");
        pd.workPhone = field("phoneWork");
        pd.post = field("jobTitle");
        pd.photo = photo == null ? new byte[0] : photo;
        // An import records its negative id as the source, and an existing external user keeps its
        // stored source, so isExternal stays true on the next open.
        if (externalNewUser) {
            pd.source = (int) id;
        }
        if (isExternal) {
            pd.source = user.personal.source;
        }
        usr.personal = pd;
        //save user
        usr.id = FDL.admin().setUser(usr, groups, passModified ? field("pass") : "");
        if (checkError(usr.id >= 0)) {
            return false;
        }
        // Null roles count as success, so a dialog whose roles were never loaded does not
        // overwrite them.
        if (checkError(roles == null || FDL.admin().setUserRoles(usr.id, roles))) {
            return false;
        }
        if (checkError(FDL.admin().setPersonal(usr))) {
            return false;
        }
        // A node chosen in the selector is saved as is. Otherwise the typed path is resolved: an
        // empty path clears the node, and an unknown path stops the save with the dialog still
        // open.
        if (fieldBool("hasstart")) {
            long start = changedStartNode;
            if (start != -1) { //change if node selected from dialog
                if (checkError(FDL.admin().setStartNode(usr.id, start))) {
                    return false;
                }
            } else {
                String startValue = field("start");
                if (startValue.isEmpty()) {
                    if (checkError(FDL.admin().setStartNode(usr.id, -1))) {
                        return false;
                    }
                } else {
                    long node = FDL.node().idByPath(startValue);
                    if (node == -1) {
                        FDL.error(LC.wrongStartNode);
                        return false;
                    }
                    if (!FDL.admin().setStartNode(usr.id, node)) {
                        FDL.errorDb();
                    }
                }
            }
        } else if (startNode != -1) { //clear user start node
            if (!FDL.admin().setStartNode(usr.id, -1)) {
                FDL.errorDb();
            }
        }
        // The combo exists only for stored users in mode 1, so user is not null here. Its key is
        // the index into the option list: 0 means none, then email, then SMS.
        if ((authModeCombo != null) && changedAuth) {
            int mode = authModeCombo.valueKey();
            String address = DMUtils.assertNull(authAddressEdit.getValue());
            FDL.admin().setUserAuthParams(user.id, mode, address);
        }
        admin.loadUsers(); // reload users
        return true;
    }

    /**
     * Returns true on failure, after showing the database error and closing the dialog, so a
     * caller can write "if (checkError(ok)) return false".
     */
    private boolean checkError(boolean success) {
        if (!success) {
            FDL.errorDb();
            close();
        }
        return !success;
    }

    /**
     * The memo shows one group name per line.
     */
    private void setGroups(List<Group> data) {
        groups = data;
        setField("taGroups", StreamDM.streamDM(groups).map(gi -> gi.name).join("\n"));
    }

    /**
     * -1 shows an empty path, and the value is remembered as the node to save.
     */
    private void setStartNode(long node) {
        setField("start", node == -1 ? "" : FDL.node().path(node));
        changedStartNode = node;
    }

    /**
     * The initial values are Russian texts. OF obtains the instance from DmData.LC using the key
     * "admin.user" and this class.
     */
    private static class Locale {

        public String userProps = "Свойства пользователя";
        public String systemData = "Системные данные";
        public String personalData = "Личные данные";
        public String settings = "Настройки";
        public String accessMatrix = "Матрица доступа";//access matrix
        public String history = "История изменений";///histori of changes
        public String user = "Пользователь";
        public String account = "Учетная запись";
        public String renameLogin = "Изменить название учетной записи";//change login name
        public String nameExists = "Данное имя уже существует";
        public String change = "Изменить";
        public String groups = "Группы...";
        public String roles = "Роли...";
        public String fullUserName = "Полное имя пользователя";
        public String pwd = "Пароль";
        public String pwdConfirm = "Подтверждение пароля";
        public String lockAccount = "Приостановить учетную запись";
        public String accountChangedDate = "Дата изменения учетной записи";
        public String accountCreatedDate = "Дата создания учетной записи";
        public String lastLoginDate = "Дата последней авторизации";
        public String accountPeriod = "Срок действия учетной записи";
        public String notLimited = "Не ограничен";
        public String expired = "Истекает:";
        public String adminNotes = "Примечание администратора:";
        public String noData = "нет данных";
        public String surname = "Фамилия";// surname
        public String photo = "Фото";
        public String tooBigPhotoSize = "Размер фото превышает допустимый (1Мб)";
        public String name = "Имя";
        public String middleName = "Отчество";
        public String birthday = "Дата рождения";
        public String email = "Электронная почта";
        public String personalPhone = "Личный телефон";
        public String officePhone = "Служебный телефон";
        public String position = "Должность";
        public String description = "Описание";
        public String node = "Раздел:";
        public String unit = "Подразделение";//unit
        public String startNode = "Стартовый узел:";
        public String nestingLevel = "Уровень вложенности";
        public String generate = "Сформировать";
        public String head = "Руководитель";
        public String sendNotifications = "Рассылать уведомления";
        public String authSet = "Двухфакторная аутентификация";
        public String mode = "Режим";
        public String codeAddress = "Адрес электронной почты или телефон для отправки кодов доступа";
        public String no = "нет";
        //alerts
        public String requireFieldsErr = "Некоторые обязательные поля не заполнены";
        public String userExists = "Пользователь с логином '%s' уже зарегистрирован в системе";
        public String noEqualPwdFields = "Поля 'Пароль' и 'Подтверждение пароля' не совпадают";
        public String pwdTooShort = "Введенная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. Пароль не должен быть короче 8 символов";//Your pwd is too short! Password length must be >= 8
        public String pwdNotStrongLength = "Введенная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. Количество используемых символов в пароле меньше 4-х";
        public String pwdNotStrongWords = "Введенная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. Отсутствие трех рядом стоящих знаков из стандартных последовательностей";
        public String pwdNotStrongDif = "Введенная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. В пароле должны присутствовать цифры и буквы(малые или большие)";
        public String wrongStartNode = "Указанный Вами стартовый узел не существует";

        private static Locale OF() {
            return (Locale) DmData.LC("admin.user", Locale.class);
        }
    }
}
