/*
 * Shows a dialog listing the versions of one file node, and lets the user view, check out, check
 * in, delete, email or promote a version. updateData rebuilds the grid from the stored version
 * rows; each row becomes an Info that also fills the shared users and comments maps which the grid
 * columns read. Context-menu actions strip the status suffix from the displayed title with
 * realVersion, then go through vNode to reach the stored version. Every action that changes data
 * finishes by calling updateData. Closing the dialog reloads the owning card.
 */
package welvilio.actions;

import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.contextmenu.GridMenuItem;

import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.structs.DataTable;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.attrs.searchtable.STFiles;
import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionsDlg extends Dlg {
  private final ICard iCard;
  private final FileNode fn;
  /**
   * Not final, because changeExtFileCell rewrites the cell name when a new actual version has a
   * different extension.
   */
  private String cell;

  private final GridFlow<Info> tbl;
  /**
   * Keyed by the raw version string (Info.version), not by the decorated title; entries are
   * overwritten on each refresh but never removed.
   */
  private final Map<String,List<Object[]>> comments = new HashMap<>();
  /**
   * Login to display-name cache, filled by the Info constructor and read by the operator column
   * and by Info.comments.
   */
  private final Map<String,String> users = new HashMap<>();

  private final Locale LC = Locale.OF();

  public static void show(ICard iCard, FileNode fn) {
    new VersionsDlg(iCard, fn, FDL.node().fileCell(fn).name).open();
  }

  /**
   * The explicit setHeight/setWidth repeat the size passed to super, so both sizing paths agree.
   */
  private VersionsDlg(ICard iCard, FileNode fn, String cell) {
    super("", 870, 600, true);
    setTitle(LC.fileVersions + cell);
    this.iCard = iCard;
    this.fn = fn;
    this.cell = cell;
    setHeight("600px");
    setWidth("870px");
    content.span(LC.document + FDL.node().path(fn.node)).withWidthFull(-8).withHeight(60).withMargin(8, 8);
    content.anchor(LC.uploadNewVersion, () -> LoadVersionDlg.show(iCard, fn, this.cell, "", ew -> updateData()));
    tbl = content.grid();
    tbl.withColStr(LC.versionNumber, 140, Info::title).
        withColStr(LC.attachDate, 140, ver -> ver.created).
        withColStr(LC.operator, 160, ver -> users.get(ver.user)).
        withColCtrl(LC.comment, ver -> STFiles.commentCell(null, comments.get(ver.version), () -> showCommentForm(ver.version)).ctrl());
    // A double-click opens the row's version through vNode, so it uses the raw version and not the
    // title.
    tbl.dblClicker((item, col) -> FileWorker.openFile(iCard, vNode(item.version), true));
    tbl.contextMenu(this::initContextMenu, null);
    updateData();
    // When the dialog closes, the card is reloaded so that it shows whatever became actual or
    // official here.
    addOpenedChangeListener(e -> {
      if (!e.isOpened())
        iCard.reload();
    });
  }

  /**
   * The grid is cleared first, so repeated calls never duplicate rows. A node with no version rows
   * gets a first version created, and the list is read again.
   */
  private void updateData() {
    tbl.clear();
    List<List<String>> allVersions = FDL.node().versions(fn);
    if (DMUtils.isEmpty(allVersions)) {
      FileWorker.setFirstVersion(fn);
      allVersions = FDL.node().versions(fn);
    }
    StreamDM.streamDM(allVersions).sorted(new FileWorker.CustomVersionListComparator())
        .withMap(Info::new, version -> {
          comments.put(version.version, version.comments());
          tbl.add(version);
        });
    tbl.refreshAll();
  }

  private void showCommentForm(String sversion) {
      // getOrDefault with a null default behaves the same as get, so the form may receive null for
      // a version that has no comments.
      CommentDlg commentWin = new CommentDlg(comments.getOrDefault(sversion, null), true);
      commentWin.addOpenedChangeListener(e -> {
        if (!e.isOpened()) {
          // Ensures saveComment always gets a non-null list stored in the map, so the grid's
          // comment cell sees the same list after saving.
          comments.computeIfAbsent(sversion, key -> new ArrayList<>());
          STFiles.saveComment(commentWin.newText, comments.get(sversion), dtCommentsXML -> {
            FDL.node().setVersionComment(vNode(sversion), dtCommentsXML);
            tbl.refreshAll();
          });
        }
      });
      commentWin.open();
  }

  private boolean checkVersionRight(long right, String version) {
    return FileWorker.checkFileNodeRight(null, right, vNode(version));
  }

  // Version number without the status suffix shown in the title
  private String realVersion(String version) {
    // Cuts at the first space, for example "3 (актуальная)" gives "3". This assumes the stored
    // version strings contain no spaces.
    return version.contains(" ") ? version.substring(0, version.indexOf(" ")) : version;
  }

  private void setOfficial(String version, boolean isOfficial) {
    String sv = realVersion(version);
    String cnf = String.format(isOfficial ? LC.doOfficialConfirm : LC.doNotOfficialConfirm, sv);
    FDL.confirm(cnf, () -> {
      FDL.node().setVersionOfficial(vNode(sv), isOfficial);
      updateData();
    });
  }

  /**
   * Returns the new extension only when it differs from the old one, ignoring case. For example
   * "a.DOCX" against "b.docx" gives "".
   */
  private String extChanged(String fileNew, String fileOld) {
    String ext = FileNode.ext(fileNew);
    return ext.equalsIgnoreCase(FileNode.ext(fileOld)) ? "" : ext;
  }

  private void setActual(String version) {
    // The prompt shows the full title, while the backend call receives the stripped version.
    FDL.confirm(String.format(LC.doActualConfirm, version), () -> {
      String sv = realVersion(version);
      // The cell extension is updated only when endWorkVersion reports success and the node
      // position is at least 1000.
      if (FileWorker.endWorkVersion(sv, vNode(sv), true, null, null) && fn.pos >= 1000)
        changeExtFileCell(sv);
      updateData();
    });
  }

  private void delVersion(String version) {
    FDL.confirm(String.format(LC.delConfirm, version), () -> {
      if (!FDL.node().delVersion(vNode(realVersion(version))))
        FDL.errorDb();
      updateData();
    });
  }

  private void inWork(String version) {
    FileWorker.addVersion(fn, realVersion(version));
    updateData();
  }

  private void endWork(String version) {
    String realVersion = realVersion(version);
    // Check-in passes the stripped version to the upload dialog. The extension update then uses
    // the version number the dialog returns, and only when the upload was marked actual.
    LoadVersionDlg.show(iCard, fn, cell, realVersion, lvf -> {
      FileWorker.endWorkVersion(lvf.version, vNode(realVersion), lvf.actual, lvf.notes, lvf.file);
      if (lvf.actual)
        changeExtFileCell(lvf.version);
      updateData();
    });
  }

  /**
   * For example, a cell "report.doc" with an actual version stored as "x.docx" becomes
   * "report.docx". A cell with no dot just gets ".docx" appended.
   */
  private void changeExtFileCell(String version) {
    String ext = extChanged(FDL.node().fileVersion(vNode(version)), cell);
    if (!ext.isEmpty()) {
      int idx = cell.lastIndexOf(".");
      cell = (idx == -1 ? cell : cell.substring(0, idx)) + "." + ext;
      FDL.node().setFileCell(fn, cell);
    }
  }

  private void initContextMenu(GridContextMenu<Info> cm) {
    // The menu is built against the current selection; with nothing selected it stays empty.
    Info version = tbl.selected();
    if (version == null) return;
    String sversion = version.title();
    // Status is detected by substring of the title, so the Locale's actualClip and officialClip
    // must occur inside its actual and official suffixes.
    boolean isActual = sversion.contains(LC.actualClip);
    boolean isOfficial = sversion.contains(LC.officialClip);
    boolean isCheckoutMy = false;
    boolean isCheckoutOther = false;
    // title() adds the in-work marker only when the version is neither actual nor official, so the
    // checkout flags stay false for those versions.
    if (sversion.contains(LC.inWork)) {
      String workUser = DMUtils.lower(version.user);
      // Logins are compared without regard to case; the version's user counts as the one holding
      // the checkout.
      isCheckoutMy = workUser.equals(DMUtils.lower(FDL.client().login()));
      isCheckoutOther = !isCheckoutMy;
    }
    // Просмотреть
    cm.addItem(LC.browse, event -> FileWorker.openFile(iCard, vNode(realVersion(sversion)), true));
    if (!isCheckoutMy) {
      // Взять в работу
      cm.addItem(LC.checkOut, event -> inWork(sversion));
    }
    if (isCheckoutMy) {
      // Завершить редактирование
      cm.addItem(LC.checkIn, event -> endWork(sversion));
      cm.add(Ctrls.hr());
    }
    // Сделать актуальной
    GridMenuItem<Info> cmiMakeActual = cm.addItem(LC.doActual, event -> setActual(sversion));
    // A version can't be made actual while anyone has it checked out.
    cmiMakeActual.setEnabled(!isActual && !isCheckoutMy && !isCheckoutOther);
    GridMenuItem<Info> cmiDelOfficial = null;
    if (FDL.isAdmin()) {
      // Сделать официальной
      GridMenuItem<Info> cmiMakeOfficial = cm.addItem(LC.doOfficial, event -> setOfficial(sversion, true));
      // Снять статус официальная
      cmiDelOfficial = cm.addItem(LC.doNotOfficial, event -> setOfficial(sversion, false));
      cm.add(Ctrls.hr());
      // The right check uses the stripped version, because the title isn't a valid version key.
      cmiMakeOfficial.setEnabled(!isOfficial &&
          checkVersionRight(1048576L, realVersion(sversion)) &&
          !isCheckoutMy && !isCheckoutOther);
      cmiDelOfficial.setEnabled(isOfficial &&
          checkVersionRight(1048576L, realVersion(sversion)));
    } else
      cm.add(Ctrls.hr());
    // Удалить версию
    GridMenuItem<Info> cmiDeleteVersion = cm.addItem(LC.delVersion, event -> delVersion(sversion));
    // Deleting the actual version is never allowed, whatever the user's rights.
    cmiDeleteVersion.setEnabled(!isActual && checkVersionRight(131072L, realVersion(sversion)));
    if (!isActual && cmiDelOfficial != null && cmiDelOfficial.isEnabled() && isCheckoutOther && !FDL.isAdmin())
      cmiDeleteVersion.setEnabled(false);
    // Отправить по email
    cm.addItem(LC.sendEmail, event -> MailDlg.file(vNode(realVersion(sversion))));
  }

  /**
   * Addresses the given version of the same node and position as the dialog's file.
   */
  private FileNode vNode(String version) {
    return FileNode.of(fn.node, fn.pos, version);
  }

  /**
   * Inner, not static, so its constructor can fill the dialog's users map as each row is parsed.
   */
  private class Info {
    final String version;
    final boolean actual, inWork;
    final String user;
    final String comment;
    final String created;
    final boolean official;

    /**
     * Expects a version row with at least nine columns; it reads columns 0 to 5 and 8, and a flag
     * counts as true only when it equals "1".
     */
    Info(List<String> version) {
      this.version = version.get(0);
      actual = version.get(1).equals("1");
      inWork = version.get(2).equals("1");
      user = version.get(3);
      comment = version.get(4);
      created = version.get(5);
      official = version.get(8).equals("1");
      users.computeIfAbsent(user, key -> {
        User ui = FDL.admin().user(FDL.admin().userIdByLogin(user), false);
        // If no user record is found, the login itself is cached as the display name.
        return ui == null ? user : STFiles.userName(ui);
      });
    }

    String title() {
      StringBuilder sv = new StringBuilder(version);
      // Each branch excludes the later ones, so a title carries exactly one kind of status suffix.
      if (actual && official)
          sv.append(" ").
              append(DMUtils.wrapRnd(LC.actualClip + ".")).append(", ").append(DMUtils.wrapRnd(LC.officialClip + "."));
      else if (actual)
        sv.append(LC.actual);
      else if (official)
        sv.append(LC.official);
      else if (inWork)
          sv.append(" ").append(DMUtils.wrapRnd(LC.inWork));
      return sv.toString();
    }

    List<Object[]> comments() {
      List<Object[]> dtComments = DataTable.COMMENTS().fromXml(comment);
      // A comment that isn't XML comment data but has text is wrapped as a single row of user id,
      // display name, creation date and text. This relies on the constructor having already filled
      // users.
      if (DMUtils.isEmpty(dtComments) && !comment.isEmpty()) {
        dtComments = new ArrayList<>();
        dtComments.add(new Object[] {FDL.admin().userIdByLogin(user), users.get(user), created, comment});
      }
      return dtComments;
    }
  }

  private static class Locale {
    public String fileVersions = "Версии файла: ", document = "Документ:", uploadNewVersion = "Загрузить новую версию",
        versionNumber = "Номер версии", attachDate = "Дата подключения", operator = "Оператор", comment = "Комментарий";

    public String doOfficialConfirm = "Версия №%s станет официальной версией документа. Продолжить?",
        doNotOfficialConfirm = "Версия №%s перестанет считаться официальной версией документа. Продолжить?",
        doActualConfirm = "Версия №%s станет актуальной версией документа. Продолжить?",
        delConfirm = "Вы удаляете версию №%s. Это действие нельзя будет отменить. Продолжить?";

    public String actualClip = "акт", officialClip = "офиц", inWork = "в работе";

    public String browse = "Просмотреть", checkOut = "Взять в работу", checkIn = "Завершить редактирование",
        doActual = "Сделать актуальной", doOfficial = "Сделать официальной",
        doNotOfficial = "Снять статус официальная", delVersion = "Удалить версию", sendEmail = "Отправить по email";

    public String actual = " (актуальная)", official = " (официальная)";

    /**
     * Loads the strings under the key "dlg.versions"; the field initializers above are the default
     * texts.
     */
    private static Locale OF() {
      return DmData.LC("dlg.versions", Locale.class);
    }
  }
}
