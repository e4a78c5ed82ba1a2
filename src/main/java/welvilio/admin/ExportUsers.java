/*
 * Shows all groups and users except those with id 2 or lower in two side-by-side grids that allow
 * several rows to be picked. The OK button, labelled Export, hands the picked groups and users to
 * the caller's selector, which does the export itself. The dialog writes nothing on its own.
 */
package welvilio.admin;

import com.vaadin.flow.component.grid.Grid;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Диалог для выбора пользователей и групп, которые надо экспортировать. Можно выбирать неск.
 * пользователей и неск. групп. Списки выбранных групп и пользователей передаются в selector
 */
public class ExportUsers extends Dlg {
  private final GridFlow<Group> tblGroups;
  private final GridFlow<User> tblUsers;

  /**
   * Called once per OK press with the selected groups and users, in that order.
   */
  private final BiConsumer<List<Group>, List<User>> selector;


  /** Отобразить диалог */
  static void show(BiConsumer<List<Group>, List<User>> selector) {
    new ExportUsers(selector).open();
  }

  /** Конструктор диалога */
  private ExportUsers(BiConsumer<List<Group>, List<User>> selector) {
    super(700, 700);
    Locale LC = Locale.OF();

    setTitle(LC.exportUsersGroups);
    this.selector = selector;

    LayoutVG leftPanel = LayoutVG.verFull();
    LayoutVG rightPanel = LayoutVG.verFull();
    content.splitHorPanel(leftPanel.ctrl(), rightPanel.ctrl(), 50);

    leftPanel.span(LC.selectGroups).withMargin(8, 4);
    tblGroups = leftPanel.grid();
    tblGroups.setSelectionMode(Grid.SelectionMode.MULTI);
    tblGroups.withColStr(gr -> gr.name);

    rightPanel.span(LC.selectUsers).withMargin(8, 4);
    tblUsers = rightPanel.grid();
    tblUsers.setSelectionMode(Grid.SelectionMode.MULTI);
    // A user is shown by login alone when the name is empty, otherwise by the name followed by the
    // wrapped login.
    tblUsers.withColStr(u -> DMUtils.isEmpty(u.name) ? u.login : u.name + " " + DMUtils.wrapRnd(u.login));

    ok.withText(LC.export);
    cancel.withText(LC.close);

    // Записи с id <= 2 в списки не попадают
    tblGroups.addAll(StreamDM.streamDM(FDL.admin().groups()).filterList(gr -> gr.id > 2));
    tblUsers.addAll(StreamDM.streamDM(FDL.admin().users()).filterList(usr -> usr.id > 2));
  }

  private List<Group> collectGroups() {
    return StreamDM.streamDM(tblGroups.multiSelected()).toList();
  }

  private List<User> collectUsers() {
    return StreamDM.streamDM(tblUsers.multiSelected()).toList();
  }

  @Override
  protected boolean save() {
    selector.accept(collectGroups(), collectUsers());
    return true;
  }

  private static class Locale {
    public String exportUsersGroups = "Экспорт пользователей и групп";
    public String selectGroups = "Выберите группы";
    public String selectUsers = "Выберите пользователей";
    public String export = "Экспорт";
    public String close = "Закрыть";

    private static Locale OF() {
      return (Locale) DmData.LC("admin.exportUsers", Locale.class);
    }
  }
}
