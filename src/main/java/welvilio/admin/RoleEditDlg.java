/*
 * Edits an existing role's start node and its list of users; the role's name and notes are shown
 * read-only. Pressing the check box turns the start-node editor on or off. A node is set either
 * from NodeSelector or by typing a path, and save resolves a typed path through idByPath. The user
 * list is edited in AccordanceDlg and returned through setUsers. save writes the start node only
 * when it changed, always writes the users, and then runs afterSave.
 */
package welvilio.admin;

import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.common.NodeSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Роли: редактирование свойств роли
 */
public class RoleEditDlg extends Dlg {
    private final long id;
    private List<User> users; // пользователи роли
    private final MemoCtrl taUsers;
    /**
     * Runs after every save, even when writing the users failed.
     */
    private final Runnable afterSave;
    /**
     * -1 means the role has no start node; unchecking the box sets it to -1.
     */
    private long startNode;
    private final MemoCtrl taNode;

    /**
     * Выполнить редактирование роли, если id == -1 не выполняется
     *
     * @param id        ид. роли
     * @param afterSave Действие после сохранения
     */
    public static void show(long id, Runnable afterSave) {
        if (id == -1) return;
        new RoleEditDlg(id, afterSave).open();
    }

    /**
     * True when startNode came from setStartNode; typing in the memo resets it, so save then takes
     * the node from the path text instead.
     */
    private boolean changeStartNode = false;

    /**
     * Роли: редактирование свойств роли
     */
    private RoleEditDlg(long id, Runnable afterSave) {
        super(500, 420);
        Locale LC = Locale.OF();
        setTitle(LC.roleProps);

        this.id = id;
        this.afterSave = afterSave;

        Role role = FDL.admin().role(id);
        // роль [name]
        content.edit(LC.role, role.name).withReadonly(true);
        // описание
        content.edit(LC.roleNotes, role.notes).withReadonly(true);
        // Стартовый узел
        LayoutVG ver = content.layoutVBorder(LC.startNode, 120);
        CheckCtrl startCheck = ver.check("", role.startNode != -1).
                withMargin(200, -20, null, 4);
        // редактор для стартового узла
        LayoutVG hor = ver.layoutHFull();
        // The memo accepts a hand-typed path; its changer marks startNode as out of date.
        taNode = hor.memo("", true).withMargin(8, -8).
                withChanger(s -> changeStartNode = false);
        // кнопка изменения стартового узла
        AnchorCtrl bNode = hor.anchorTune(() -> NodeSelector.show(this::setStartNode)).
                withMargin(16, null, 16, null);
        // switch
        startCheck.
                withChanger(val -> {
                    taNode.setEnabled(val);
                    bNode.setEnabled(val);
                    if (!val) {
                        taNode.setValue("");
                        startNode = -1;
                    }
                });

        // Пользователи роли
        users = FDL.admin().roleUsers(id);
        // A null from roleUsers becomes an empty list, so usersArea and save never get null.
        if (users == null) users = new ArrayList<>();
        LayoutVG usrLayout = content.layoutHBorder(LC.roleUsers, 120);
        taUsers = usrLayout.memo(usersArea(), 90).withWidthFull();
        // change
        usrLayout.btn(LC.change, () ->
                        {
                            AccordanceDlg.usersForRole(role.name, users, this::setUsers);
                        }).
                asStandart().withMargin(2).withMinWidth(100);
        taUsers.setReadOnly(true);

        taNode.setEnabled(role.startNode != -1);
        bNode.setEnabled(role.startNode != -1);
        setStartNode(role.startNode);
    }

    /**
     * The flag is set after setValue, so it stays true even if setValue fires the memo's changer.
     * A node of -1 shows an empty path.
     */
    private void setStartNode(long node) {
        startNode = node;
        taNode.setValue(node == -1 ? "" : FDL.node().path(node));
        changeStartNode = true;
    }

    protected boolean save() {
        Role role = FDL.admin().role(id);
        // An empty memo skips the lookup, so a cleared start node stays -1.
        if (!changeStartNode && DMUtils.isNotEmpty(taNode.getValue()))
            startNode = FDL.node().idByPath(taNode.getValue());
        // стартовый узел
        if (role.startNode != startNode) {
            role.startNode = startNode;
            FDL.admin().setRole(role);
        }
        // Пользователи
        if (!FDL.admin().setRoleUsers(id, users)) {
            FDL.errorDb();
            return false;
        }
        afterSave.run();
        return true;
    }

    private void setUsers(List<User> data) {
        // A copy is kept, so later changes to the caller's list do not reach this dialog; null
        // becomes an empty list.
        users = data == null ? new ArrayList<>() : new ArrayList<>(data);
        taUsers.setValue(usersArea());
    }

    // текст всех пользователей роли
    private String usersArea() {
        // One user title per line, in list order.
        return StreamDM.streamDM(users).map(User::title).join("\n");
    }

    /**
     * Texts for the dialog; OF gets the instance from DmData.LC under the "admin.role" key.
     */
    private static class Locale {
        public String roleProps = "Свойства роли";
        public String role = "Роль";
        public String roleNotes = "Описание роли:";
        public String startNode = "Стартовый узел";
        public String roleUsers = "Пользователи роли:";
        public String change = "Изменить";

        private static Locale OF() {
            return DmData.LC("admin.role", Locale.class);
        }
    }
}
