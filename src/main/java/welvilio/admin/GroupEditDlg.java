/*
 * Creates a group, or edits one given by its id, covering name, description, rights mask and
 * member list. For an existing group the constructor reads these from the admin service, locks the
 * name and keeps rightsMask and users in fields. Child dialogs write back into those fields
 * through setRights and setUsers. save checks the name, writes the group with its users, and then
 * runs the caller's afterSave.
 */
package welvilio.admin;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.HistoryDlg;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Диалог свойств группы
 */
public class GroupEditDlg extends Dlg {
  /** Основной параметр вызова, идентификатор группы, -1 если создание */
  private final long id;
  /**
   * Runs after every save that passes validation and whose database write succeeds.
   */
  private final Runnable afterSave;

  /** Отобразить диалог с заданной группой */
  public static void show(long id, Runnable afterSave) {
    new GroupEditDlg(id, afterSave).open();
  }


  /** Параметры экрана */
  private long rightsMask = 0;
  /**
   * Null until loaded or chosen, and passed to setGroup as it is.
   */
  private List<User> users = null;

  private final EditCtrl tfName;
  private final EditCtrl tfNotes;
  private final MemoCtrl taUsers;
  private final Locale LC = Locale.OF();


  /**
   * Конструктор диалога
   * 
   * @param id идентификатор группы
   */
  private GroupEditDlg(long id, Runnable afterSave) {
    super(400, 350);
    setTitle(LC.groupProps);
    this.id = id;
    this.afterSave = afterSave;

    LayoutVG grLayout = content.layoutHBorder(LC.group);
    tfName = grLayout.edit(true);
    // The rights dialog gets the current mask and returns its result through setRights.
    BtnCtrl sbRights = grLayout.btn(LC.rights, () -> GroupRightsDlg.show(rightsMask, this::setRights))
        .asStandart().withMargin(2, 1).withMinWidth(100);

    tfNotes = content.edit(LC.groupDesc, "");

    LayoutVG usrLayout = content.layoutHBorder(LC.groupUsers, 120);
    taUsers = usrLayout.memo("", 90).withWidthFull();
    usrLayout.btn(LC.change, () -> AccordanceDlg.usersForGroup(tfName.getValue(), users, this::setUsers))
        .asStandart().withMargin(2).withMinWidth(100);

    if (id != -1) {
      Group gr = FDL.admin().group(id);
      if (gr != null) {
        // The history link is added only for groups that exist, labelled with the group's name.
        downAnchor(LC.history, () -> HistoryDlg.show(id, LC.group + " '" + gr.name + "'", false, true), 45);

        tfName.setValue(gr.name);
        tfNotes.setValue(gr.notes);
        // The name is the key for the duplicate check, so an existing group cannot be renamed
        // here.
        tfName.setReadOnly(true);

        rightsMask = gr.rights;
        // For the admins group the rights button is disabled, so its mask can't be changed in this
        // dialog.
        sbRights.setEnabled(!DmData.isAdmins(gr.name));

        users = FDL.admin().groupUsers(id);
        if (users != null) {
          users.sort(Comparator.comparing(User::title));
          taUsers.setValue(StreamDM.streamDM(users).map(User::title).join("\n"));
        }
      }
    }

    taUsers.setReadOnly(true);
  }

  /** Реализация сохранения */
  protected boolean save() {
    // Only creation is checked for a name already in use. A failed write shows a database error
    // and returns false without running afterSave.
    if (tfName.getValue().isEmpty()) {
      FDL.error(LC.requireFieldsErr);
      return false;
    }
    if (id == -1 && FDL.admin().groupIdByName(tfName.getValue()) != -1) {
      FDL.error(LC.nameExists);
      return false;
    }
    if (!FDL.admin().setGroup(Group.of(id, tfName.getValue(), rightsMask, tfNotes.getValue()), users)) {
      FDL.errorDb();
      return false;
    }
    afterSave.run();
    return true;
  }

  private void setUsers(List<User> data) {
    // The memo is unlocked only for the moment it is filled, so the user cannot type into it.
    taUsers.setReadOnly(false);
    // The received list is copied into a new list. After a change the memo shows logins in the
    // received order, while the first fill shows titles sorted alphabetically.
    users = data != null ? new ArrayList<>(data) : null;
    taUsers.setValue(users == null ? "" : StreamDM.streamDM(users).map(uig -> uig.login).join("\n"));
    taUsers.setReadOnly(true);
  }


  // ---------------------------------------------------------------------------------------------
  /**
   * Установить маску прав группы
   */
  void setRights(long result) {
    rightsMask = result;
  }


  /**
   * Встроенная локализация
   */
  private static class Locale {
    public String groupProps = "Свойства группы";
    public String group = "Группа";
    public String rights = "Права";
    public String groupDesc = "Описание группы:";
    public String groupUsers = "Пользователи группы:";
    public String change = "Изменить";
    public String history = "История изменений";
    public String requireFieldsErr = "Некоторые обязательные поля не заполнены";
    public String nameExists = "Данное имя уже существует";

    private static Locale OF() {
      return (Locale) DmData.LC("admin.group", Locale.class);
    }
  }
}
