/*
 * Builds a three-tab properties dialog for one file in a file cell, identified by node number,
 * position in the node and file name. The constructor reads the saved user lists once, builds all
 * three tab layouts up front and swaps them into one shared container when a tab is selected. The
 * general tab shows type, size, author and dates with two flags, and the other tabs hold grids of
 * user or group names. save writes both flags, then sends three lists back in the same order the
 * constructor read them: view, edit, mailing.
 */
package welvilio.actions;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TabsCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.IconsDM;
import welvilio.common.FileWorker;
import welvilio.common.UserSelector;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FileRightsDlg extends Dlg{

/***
 * диалог свойств и прав доступа для файлов
***/

  private final long node;                      //Номер узла файловой ячейки
  private final int pos;                        //Номер файла в узле файловой ячейки
  private final String cell;                    //Имя файловой ячейки
  private final String file;                    //Имя файла
  private CheckCtrl chbExport = null;           //Флаг возможности включения файла в состав пакета при экспорте
  private CheckCtrl chbAccess = null;           //Флаг возможности доступа к файлу по ссылке извне системы
  private CheckCtrl cheView;                    //Использовать для просмотра файла по умолчанию
  private CheckCtrl cheEdit;                    //Использовать при внесении изменений в файл по умолчанию
  private CheckCtrl cheList;                    //Использовать в списке рассылки по умолчанию
  private GridFlow<String[]> tblView;           //Таблица пользователей с правами на ознакомление
  private GridFlow<String[]> tblEdit;           //Таблица пользователей с правами на внесение изменений в файл
  private GridFlow<String[]> tblUsers;          //Таблица пользователей в списке рассылки
  private List<Object[]> usersData = null;      //Незаблокированные пользователи, переведенные к виду для отображения в проводнике: [<User>, <Имя>, <Должность>, <Почта>, <Логин>]
  private List<Object[]> groupsData = null;     //Группы, переведенные к виду для отображения в проводнике: [<Group>, <Имя>, "","","" ]
  private List<Group> nodeGroups = null;        //Группы, привязанные к узлу

  //***********Workflow-controls
  private final LayoutVG tabContent;            //Контейнер текущей вкладки
  private final LayoutVG commonLayout;          //Макет вкладки общей информации
  private final LayoutVG rightsLayout;          //Макет вкладки прав доступа к файлу
  private final LayoutVG listLayout;            //Макет вкладки списка рассылки

  private final Locale LC = Locale.OF();

  public static void show(long node, int pos, String cell, String file) {
    new FileRightsDlg(node, pos, cell, file).open();
  }

  private FileRightsDlg(long node, int pos, String cell, String file) {
    super(500, 600);
    setTitle(LC.properties);
    this.node = node;
    this.pos = pos;
    this.cell = cell;
    this.file = file;
    // data is read by position in the tab builders: index 0 is the view list, 1 the edit list and
    // 2 the mailing list.
    List<String> data = FDL.admin().fileUsers(file);
    TabsCtrl tabs = content.tabs(false).withSelector(this::selectTab);
    commonLayout = initCommon();
    rightsLayout = initRightsTable(data);
    listLayout = initListTable(data);
    // tabContent is created before any tab is added, because selectTab empties and refills it.
    tabContent = content.layoutVFull();
    tabs.withTab(LC.general, "common").withTab(LC.rights, "rights").withTab(LC.subscribeList, "lists");
  }

  /**
   * Any id other than "common" or "rights" shows the mailing tab.
   */
  private void selectTab(String sid) {
    tabContent.removeAll();
    if ("common".equals(sid)) tabContent.add(commonLayout);
    else if ("rights".equals(sid)) tabContent.add(rightsLayout);
    else tabContent.add(listLayout);
  }

  private String strFileSize() {
    // The byte count is multiplied by 100 before dividing by 1024, so rounding keeps two decimals:
    // 1536 bytes gives 153600/1024.0 = 150.0, which rounds to 150, and 150/100.0 = 1.5, shown as
    // "1.5 Kb".
    return Math.round(100L * FDL.node().fileSize(FileNode.of(node,pos)) / 1024.0) / 100.0 + " Kb";
  }

  private String strFileAuthor() {
    // When no extra attributes come back, the author value stays null before assertNull.
    Map<Integer, String> dctExtra = FDL.node().fileExtraAttrs(file);
    //ключ 64 приоритетнее ключа 32
    Object oAuthor = dctExtra == null ? null : dctExtra.getOrDefault(64, dctExtra.get(32));
    return DMUtils.assertNull(oAuthor);
  }

  @Override
  protected boolean save() {
    FileNode fn = FileNode.of(node, pos);
    // chbExport and chbAccess are assigned in initCommon, which the constructor always runs before
    // the dialog can be saved.
    FDL.node().setExportFileFlag(file, (Boolean) chbExport.getValue(), fn);
    FDL.node().setFreeFileAccess(file, (Boolean) chbAccess.getValue(), fn);
    // A ticked "by default" box sends null for that list instead of the grid contents.
    String sview = ((Boolean) cheView.getValue()) ? null : collectUserTables(tblView);
    String sedit = ((Boolean) cheEdit.getValue()) ? null : collectUserTables(tblEdit);
    String slist = ((Boolean) cheList.getValue()) ? null : collectUserTables(tblUsers);
    // A failed write reports the database error, but the dialog still closes because true is
    // returned.
    if (!FDL.admin().setFileUsers(file, node, new String[]{sview, sedit, slist})) FDL.errorDb();
    return true;
  }

  private LayoutVG initCommon() {
    LayoutVG layout = LayoutVG.verFull();
    LayoutVG hor = layout.layoutH(30);
    String ext = FileNode.ext(file);
    hor.image(IconsDM.fileIcon(ext, true)).withMargin(8,4);
    hor.span(cell).withMargin(12);
    layout.layoutVBorder(LC.fileType).span(extNotes(ext)).withMargin(8);
    layout.layoutVBorder(LC.version).span(LC.actual).withMargin(8);
    layout.layoutVBorder(LC.fileSize).span(strFileSize()).withMargin(8);

    layout.layoutVBorder(LC.author).span(strFileAuthor()).withMargin(8);
    // Only entries 1 and 2 of the file info are used, as the created and changed dates; a null or
    // shorter list shows empty text.
    List<String> info = FileWorker.fileInfo(FileNode.of(node, pos,""));
    layout.layoutVBorder(LC.created).span(info!=null && info.size()>1? info.get(1): "").withMargin(8);
    layout.layoutVBorder(LC.changed).span(info!=null && info.size()>2? info.get(2): "").withMargin(8);
    // Both checkboxes start from the flags currently stored for the file.
    chbExport = layout.check(LC.includeFileToExport, FDL.node().exportFileFlag(file)).withMargin(8);
    chbAccess = layout.check(LC.freeAccessToFile, FDL.node().freeFileAccess(file)).withMargin(8);
    return layout;
  }

  private String extNotes(String ext) {
    // The fallback keeps the extension's original case, while the switch matches the lower-cased
    // form: "DOCX" becomes the Word text ending in "(.docx)", and an unlisted "Abc" stays "Файл
    // Abc".
    String fileType =  LC.file + ext;
    ext = DMUtils.lower(ext);
    switch (ext) {
      case "doc","docx"             -> fileType = LC.doc + "Microsoft Word (." + ext + ")";
      case "xls","xlsx"             -> fileType = LC.excelSheet + "(." + ext + ")";
      case "dwg"                    -> fileType = LC.extDwg + "(." + ext + ")";
      case "msg"                    -> fileType = LC.extMsg + "(." + ext + ")";
      case "pdf"                    -> fileType = "Adobe Acrobat Document (." + ext + ")";
      case "txt", "ini", "log", "rtf" -> fileType = LC.extTxt + "(." + ext + ")";
      case "tif", "tiff", "bmp", "png", "gif", "jpg","jpeg" -> fileType = LC.extImg + "(." + ext + ")";
      case "rar", "zip"             -> fileType = LC.extArch + "(." + ext + ")";
      case "vsd"                    -> fileType = LC.doc + "Visio (." + ext + ")";
    }
    return fileType;
  }

  //заполнение таблиц с данными из БД
  private void addRows(String viewlist, GridFlow<String[]> tbl, LayoutVG panel) {
    // The grid already holds one empty row from initUserTable, so rows are added only from the
    // second entry on; then entry i, trimmed, fills the first cell of row i. For "A; B; C", two
    // rows are added and three cells are filled.
    if (DMUtils.isNotEmpty(viewlist)) {
      String[] ssplit = viewlist.split(";");
      StreamDM.intRange(1, ssplit.length, i -> addNewUser(tbl, panel));
      List<String[]> data = tbl.stream().toList();
      StreamDM.intRange(0, ssplit.length, i -> data.get(i)[0] = ssplit[i].trim());
    }
    tbl.refreshAll();
  }

  /**
   * Builds one grid and its panel, then hands them to the caller through two callbacks.
   */
  private void initUserTable(Consumer<GridFlow<String[]>> initTbl, Consumer<LayoutVG> initPanel) {
    LayoutVG pnList = LayoutVG.ver(true).withHeight(32); //default шаг для строк таблицы flow-grid = 32
    GridFlow<String[]> tbl = pnList.grid();
    //in-cell controls
    tbl.withColCtrl(row -> EditCtrl.of(row[0]).withWidthFull().withReadonly(true))
            .withColCtrl(40, row -> cellButton(Icons.persons(LC.addGroup), this::groupsData, row, tbl))
            .withColCtrl(40, row -> cellButton(IconsDM.person(), this::usersData, row, tbl))
            .withColCtrl(40, row -> Icons.add(16, LC.append).withCmd(() -> addNewUser(tbl, pnList)))
            .withColCtrl(40, row -> tbl.index(row) > 0 ? delUserButton(tbl, pnList, row) : SpanCtrl.of(""));
    // One empty row is added before the callbacks run, so each table starts with a row to fill.
    // The first row gets no delete button.
    addNewUser(tbl, pnList);
    // The table is stored through initTbl before initPanel runs, because the panel callbacks read
    // the field it sets.
    initTbl.accept(tbl);
    initPanel.accept(pnList);
  }

  //Вкладка прав доступа
  private LayoutVG initRightsTable(List<String> userlists) {
    LayoutVG layout = LayoutVG.verFull();
    // For both view and edit, an empty saved list ticks "by default", disables the grid and
    // prefills it with the node's groups from fillDefGroups. Otherwise the saved list is shown in
    // the grid.
    initUserTable(tbl -> tblView=tbl, pnList -> {
      LayoutVG hor = layout.layoutH(30);
      hor.span(LC.view).withMargin(8);
      // The change handler keeps the grid disabled while "by default" is ticked.
      cheView = hor.check(LC.byDefault,false).withMargin(16).withChanger(val -> tblView.setEnabled(!val));
      layout.add(pnList);
      String viewlist;
      if(DMUtils.isEmpty(userlists.get(0))) {
        cheView.setValue(true);
        tblView.setEnabled(false);
        viewlist = fillDefGroups(262144L); //право на просмотр файлов
      }
      else viewlist = userlists.get(0);
      addRows(viewlist, tblView, pnList);
    });

    initUserTable(tbl -> tblEdit=tbl, pnList -> {
      LayoutVG hor = layout.layoutH(30);
      hor.span(LC.changing).withMargin(8);
      cheEdit = hor.check(LC.byDefault,false).withMargin(16).withChanger(val -> tblEdit.setEnabled(!val));
      layout.add(pnList);
      String editlist;
      if(DMUtils.isEmpty(userlists.get(1))) {
        cheEdit.setValue(true);
        tblEdit.setEnabled(false);
        editlist = fillDefGroups(1048576L); //право на изменение файлов
      }
      else editlist = userlists.get(1);
      addRows(editlist, tblEdit, pnList);
    });
    return layout;
  }

  //Вкладка списка рассылки
  private LayoutVG initListTable(List<String> userlists) {
    LayoutVG layout = LayoutVG.verFull();
    initUserTable(tbl -> tblUsers=tbl, pnList -> {
      // cheList is created hidden and is never ticked here, so save always collects the mailing
      // grid's contents.
      cheList = layout.check(LC.byDefault,false).withRightAlign().withChanger(val -> tblUsers.setEnabled(!val)).withVisible(false);
      layout.add(pnList);
      addRows(DMUtils.assertNull(userlists.get(2)), tblUsers, pnList);
    });
    return layout;
  }

  private String collectUserTables(GridFlow<String[]> data) {
    // An empty grid gives an empty string, not null. Otherwise the first cells are joined with ";
    // " and blank ones are skipped; addRows splits this same format on ";" and trims each part.
    if(data.isEmpty()) return "";
    return String.join("; ", data.stream().map(sa -> sa[0]).filterList(DMUtils::isNotEmpty));
  }

  private List<Object[]> usersData() {
    // Loaded only once per dialog and reused by every user-picker button; locked users are left
    // out and each row has the shape the field describes.
    if(usersData == null) {
      List<User> users = FDL.admin().users(true);
      usersData = StreamDM.streamDM(users).filter(user -> !user.locked)
              .mapList(user ->  new Object[]{user, user.name, user.personal.post, user.personal.mail, user.login});
    }
    return usersData;
  }

  private List<Object[]> groupsData() {
    // Groups are fetched only once and shared by every group-picker button.
    if(groupsData == null) {
      groupsData = StreamDM.streamDM(FDL.admin().groups())
              .mapList( group ->  new Object[]{group, group.name,"","","" });
    }
    return groupsData;
  }

  private ImageCtrl cellButton(ImageCtrl icon, Supplier<List<Object[]>> data, String[] sdata, GridFlow<String[]> tbl) {
    // Only the first selected entry is used: its name fills the row, or its login when the name is
    // empty, and only that row is refreshed.
    return icon.withCmd(() -> UserSelector.show(data.get(), "", selected -> {
      if (DMUtils.isNotEmpty(selected)) {
        sdata[0] = selected.get(0).name.isEmpty()? selected.get(0).login: selected.get(0).name;
        tbl.refresh(sdata);
      }
    }));
  }

  private void addNewUser(GridFlow<String[]> tbl, LayoutVG panel) {
    // The new row has an empty name, and the height is recomputed from the new row count.
    tbl.add(new String[]{""}, true);
    updateTableHeight(tbl.size(), tbl, panel);
  }

  //при необходимости пересчитываем размеры таблицы и диалога
  private void updateTableHeight(int idx, GridFlow<String[]> tbl, LayoutVG panel) {
    // Each row step is 32px plus one extra pixel: idx 1 gives a 65px grid and a 67px panel. From
    // idx 4 on (161px), the panel is held at 150px.
    int tHeight = 32 * (idx+1) + 1;
    tbl.setHeight(tHeight + "px");
    if(tHeight + 2 < 150) {
      if (idx > 0) {
        // The two-character unit suffix is cut from the dialog height string before it is parsed.
        int iH = DMUtils.parseInt(getHeight().substring(0, getHeight().length()-2));
        setDlgHeight(iH+32);
      }
      panel.withHeight(tHeight + 2);
    }
    else panel.withHeight(150);
  }

  private ImageCtrl delUserButton(GridFlow<String[]> tbl, LayoutVG panel, String[] item) {
    return ImageCtrl.DEL(LC.del, () -> {
      // The row is removed by its array object, then the height is recomputed for the remaining
      // row count.
      tbl.remove(item);
      updateTableHeight(tbl.size(), tbl, panel);
    });
  }

  private void setDlgHeight(int fheight) {
    if(fheight> 600) setHeight("600px");
  }

  private String fillDefGroups(long perm) {
    StringJoiner sgroups = new StringJoiner("; ");
    // Node groups are fetched only once and shared by the view and edit defaults.
    if (nodeGroups == null) nodeGroups = FDL.admin().nodeGroups(node);
    if (nodeGroups != null)
      StreamDM.streamDM(nodeGroups).withAll(gi -> (gi.id != 1L && FDL.admin().hasNodeRight(perm, node)), gi -> sgroups.add(gi.name));
    // Names are joined with "; ", the same separator used for saved lists; null is returned when
    // no name was added.
    return sgroups.length() == 0 ? null : sgroups.toString();
  }

  /**
   * OF takes its instance from DmData.LC under the key "dlg.fileRights".
   */
  private static class Locale {
    public String properties = "Свойства";
    public String view = "Просмотр";
    public String version = "Версия";
    public String general = "Общие";
    public String rights = "Права";
    public String subscribeList = "Список рассылки";
    public String fileType = "Тип файла";
    public String fileSize = "Размер файла";
    public String author = "Автор";
    public String actual = "актуальная";
    public String created = "Создан";
    public String changed = "Изменен";
    public String includeFileToExport = "Включить в пакет при экспорте";
    public String freeAccessToFile = "Доступ к файлу извне системы по ссылке";

    public String addGroup = "Добавить группу";
    public String append = "добавить";
    public String byDefault = "по умолчанию";
    public String changing = "Изменение";
    public String del = "удалить";
    public String file = "Файл ";
    public String doc = "Документ ";
    public String excelSheet = "Лист Microsoft Excel ";
    public String extDwg = "Чертеж ";
    public String extMsg = "Сообщение Microsoft Outlook ";
    public String extTxt = "Текстовый документ ";
    public String extImg = "Рисунок ";
    public String extArch = "Архив ";

    private static Locale OF() {
        return DmData.LC("dlg.fileRights", Locale.class);
    }
  }

}
