/*
 * Builds the settings panel for importing a directory and holds the choices the import then runs
 * with. load lays out the target node link, the folder and file type combos, and two buttons that
 * open the filter and attribute dialogs. Each dialog result, and the chosen pair of types, is
 * merged into one XML settings string, which is saved to the admin config after every change.
 * checkStartParams checks and stores the start node and types; initFilePosDef must run next,
 * because it creates the per-type caches that xmlTypeAttrs, xmlTypeFilters and checkFilter read.
 * worker runs a background action on a thread bound to the UI while polling is on.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Type;
import datamaster.db.structs.DataTable;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.IconsDM;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static datamaster.db.structs.DataTable.FILE_TYPES;
import static datamaster.db.structs.DataTable.IMPORT_DIR_ATTR;
import static datamaster.db.structs.DataTable.IMPORT_DIR_FILE;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseIntO;
import static datamaster.utils.DMUtils.toLog;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;
import static welvilio.DmData.LC;

class ImportDirSettings {
  private AnchorCtrl startNodeLink;
  private ComboCtrl cbFileType, cbFolderType;
  /**
   * One XML string holds every section (type pair, filters and attributes per file type); each
   * setter replaces it with the merged result and saves it at once.
   */
  private String settings;
  long startNode;
  int fileType, folderType;
  /**
   * Returned by checkFilter when the file type has no filter rows; initFilePosDef sets it to 0 or
   * 1000.
   */
  private int filePosDef = -1;
  /**
   * Per-type caches filled lazily from settings; they stay null until initFilePosDef runs, and
   * later edits to settings are not seen until it runs again.
   */
  private Map<Integer, List<ImportAttrRow>> xmlAttrs = null;
  private Map<Integer, List<ImportFilterRow>> xmlFilters = null;
  private final Locale LC = Locale.OF();

  ImportDirSettings(long startNode) {
    this.startNode = startNode;
    settings = FDL.admin().importConfig();
  }

  void load(LayoutVG panel) {

    //set startNode
    LayoutVG hor = panel.layoutH(40);
    hor.spanBold(LC.to).withMargin(16, 8).withWidth(100);
    // The link shows the path of startNode; setNode updates both when the user picks another node.
    startNodeLink = ExportImportConfig.startLink(hor, startPath(), this::setNode)
        .withMargin(null, 8);

    //Type of folders
    panel.spanBold(LC.foldersTitle).withMargin(16, 16);

    hor = panel.layoutHBorder(LC.folder);
    ImageCtrl im = hor.image("", 20).withMargin(4, 4);
    cbFolderType = hor.combo(true).withMargin(4).withTypesRenderer()
        .withItems(allowedFolderTypes(), t -> t.id, t -> t.name)
        .withChanger(type -> im.withValue(FDL.conf().typeIcon(type)));

    //Type of file
    hor = panel.layoutHBorder(LC.file);
    ImageCtrl imFile = hor.image("", 20).withMargin(4, 4);
    cbFileType = hor.combo(true).withMargin(4).withTypesRenderer()
        .withItems(allowedFileTypes(), t -> t.id, t -> t.name)
        .withChanger(type -> imFile.withValue(FDL.conf().typeIcon(type)));

    //file filter

    hor.image(IconsDM.filter()).withMargin(8, 4).withHint(LC.fileFilter)
        .withCmd(() -> {
          // Both dialogs are keyed by the file type, so they are refused until one is chosen.
          if (cbFileType.isNull())
            FDL.error(LC.warnSelFilter);
          else
            ImportDirFilterDlg.show(filtersInput(), this::setFileFilters);
        });

    //autofill attrs
    hor.image(IconsDM.tune()).withMargin(8, 4, 8, null).withHint(
        LC.autoAttrs)
        .withCmd(() -> {
          if (cbFileType.isNull())
            FDL.error(LC.warnSelAttr);
          else
            ImportDirAttrDlg.show(attrsInput(), this::setFileAttrs);
        }
        );
    // Runs after both combos exist, so the last saved types can be written into them.
    initFileFolderCombo();
  }

  private List<Type> allowedFolderTypes() {
    // Only types with id above 1 are offered for folders, sorted by name.
    return streamDM(FDL.conf().types()).filter(t -> t.id > 1).sorted(tp -> tp.name).toList();
  }

  private List<Type> allowedFileTypes() {
    return streamDM(FDL.conf().typesAllowFiles()).sorted(tp -> tp.name).toList();
  }

  private ImportDirFilterDlg.Input filtersInput() {
    return ImportDirFilterDlg.Input.of(IMPORT_DIR_FILE(fileKey()).fromXml(settings), fileKey()
        , String.format(LC.typeFileCells, FDL.conf().typeName(fileKey())));
  }

  private void setFileFilters(List<Object[]> filters) {
    settings = IMPORT_DIR_FILE(fileKey()).toXmlAdd(settings, filters);
    FDL.admin().setImportConfig(settings);
  }

  private ImportDirAttrDlg.Input attrsInput() {
    return ImportDirAttrDlg.Input.of(IMPORT_DIR_ATTR(fileKey()).fromXml(settings), fileKey());
  }

  private void setFileAttrs(List<Object[]> attrs) {
    settings = IMPORT_DIR_ATTR(fileKey()).toXmlAdd(settings, attrs);
    FDL.admin().setImportConfig(settings);
  }

  private int fileKey() {return cbFileType.valueKey();}

  private int folderKey() {return cbFolderType.valueKey();}

  private void setNode(long id) {
    startNode = id;
    startNodeLink.setText(startPath());
  }

  private String startPath() {return FDL.node().path(startNode);}

  /**
   * Returns false and shows an error on the first missing value; -1 means no node or no selected
   * type. On success the type pair is also saved, so it is restored on the next load.
   */
  boolean checkStartParams() {
    if (startNode == -1) {
      FDL.error(LC.noParent);
      return false;
    }

    folderType = folderKey();
    fileType = fileKey();

    if (fileType == -1 || folderType == -1) {
      FDL.error(fileType == -1 ? LC.noFileType : LC.noFolderType);
      return false;
    } else {
      setFileFolderCombo();
      return true;
    }
  }

  private void initFileFolderCombo() {
    if (isNotEmpty(settings)) {
      Object[] item = FILE_TYPES().rowFromXml(settings);
      if (isNotEmpty(item)) {
        // Element 0 is the file type and element 1 the folder type, the same order
        // setFileFolderCombo writes.
        cbFileType.withValue(parseIntO(item[0]));
        cbFolderType.withValue(parseIntO(item[1]));
      }
    }
  }

  private void setFileFolderCombo() {
    settings = FILE_TYPES().toXmlAdd(settings, singleList(new Object[] {fileType, folderType}));
    FDL.admin().setImportConfig(settings);
  }

  void initFilePosDef() {
    xmlAttrs = new HashMap<>();
    xmlFilters = new HashMap<>();
    List<Type> fileCells = FDL.conf().fileCells(fileType);
    // Gives 0 when the file type has file cells, and 1000 otherwise.
    filePosDef = isNotEmpty(fileCells) ? 0 : 1000;
  }

  /**
   * The first call for a type parses its attribute rows from settings; later calls return the same
   * cached list.
   */
  List<ImportAttrRow> xmlTypeAttrs(int type) {
    if (!xmlAttrs.containsKey(type)) {
      List<Object[]> xmlData = IMPORT_DIR_ATTR(type).fromXml(settings);
      xmlAttrs.put(type, streamDM(xmlData).mapList(ImportAttrRow::of));
    }
    return xmlAttrs.get(type);
  }

  List<ImportFilterRow> xmlTypeFilters(int type) {
    if (!xmlFilters.containsKey(type)) {
      List<Object[]> xmlData = IMPORT_DIR_FILE(type).fromXml(settings);
      xmlFilters.put(type, streamDM(xmlData).mapList(ImportFilterRow::toRun));
    }
    return xmlFilters.get(type);
  }

  /**
   * Returns the pos of the first row whose filter accepts ext. A row with an empty filter is a
   * fallback, and only the first such row counts. For example, rows (empty, pos 0) and a filter at
   * pos 2 that rejects ext give 0; with no fallback row the result is -1.
   */
  int checkFilter(String ext) {
    List<ImportFilterRow> filters = xmlTypeFilters(fileType);
    if (isEmpty(filters)) return filePosDef;
    int defIdx = -1;
    for (ImportFilterRow filter : filters) {
      if (isEmpty(filter.filter)) {
        if (defIdx == -1) defIdx = filter.pos;
        continue;
      }
      if (filter.check(ext))
        return filter.pos;
    }
    return defIdx;
  }

  /**
   * The thread is returned unstarted, so the caller must start it. Polling every 1000 ms lets the
   * client pick up UI changes made from the thread.
   */
  static Thread worker(UI ui, Runnable action) {
    ui.setPollInterval(1000);

    return new Thread(() -> {
      UI.setCurrent(ui);
      try {
        action.run();
      } catch (Exception ex) {
        toLog("ImportDirSettings.worker", ex);
      }
      // Runs even after an exception, because the catch only logs it; polling is switched off
      // inside access so the UI is changed under its lock.
      UI.getCurrent().access((Command & Serializable) () -> UI.getCurrent().setPollInterval(-1));
    });
  }

  private static class Locale {
    public String to = "Куда";
    public String foldersTitle = "Какими объектами представлять папки и файлы?";
    public String folder = "Папка";
    public String file = "Файл";
    public String fileFilter = "Фильтр файлов";
    public String warnSelFilter = "Для настройки фильтров файлов выберите тип объекта";
    public String autoAttrs = "Автозаполнение атрибутов";
    public String warnSelAttr = "Для настройки атрибутов выберите тип объекта";
    public String typeFileCells = "Файловые ячейки объектов типа: '%s'";
    public String noParent = "Не указан родительский объект";
    public String noFileType = "Не указан тип создаваемого объекта для файлов";
    public String noFolderType = "Не указан тип создаваемого объекта для папок";

    /**
     * Strings are taken from the import.dirSettings locale section, and the field values shown are
     * the defaults.
     */
    private static Locale OF() {return LC("import.dirSettings", Locale.class);}
  }
}
