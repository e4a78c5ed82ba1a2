/*
 * Lets an administrator edit the cataloguing rules of one object type: a display mode, a label
 * expression, and an ordered list of folder levels, each with a folder type, a name expression and
 * an alphabet flag. Choosing a type in the combo runs load, which reads all three from the admin
 * service into the controls. Every edit sets the shared changed flag, so switching type with
 * unsaved edits first asks whether to save. Label and folder-name expressions are shown with
 * attribute names but stored with attribute ids, converted through attrsIdsNames of the current
 * type.
 */
package welvilio.admin;

import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;

import datamaster.db.dataobjects.Type;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.ExpressionDlg;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.SelectorTypeAttr;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Диалог управления правилами каталогизации
 */
public class CatalogDlg extends Dlg {
  /**
   * Type whose rules are being edited; -1 until the first load.
   */
  private int typeId;
  /**
   * Set by every edit and cleared by load and save; while true, a type switch prompts before
   * discarding.
   */
  private boolean changed = false;
  /**
   * One-shot guard: when saving fails, the combo is set back to the old type, which fires its
   * changer again; load sees false, resets it to true and returns without reloading.
   */
  private boolean canUpdate = true;
  private final List<Type> types;
  /**
   * Attribute ids and names of the current type, refreshed on each load and used for every
   * name-to-id conversion.
   */
  private List<Map.Entry<Integer, String>> attrsIdsNames;

  private final CheckCtrl cheNear;
  private final ComboCtrl cbTypes;
  private final MemoCtrl taLabel;
  private final RadioCtrl ogMode;
  private final GridFlow<Type> tbl;
  private final Locale LC = Locale.OF();


  /** Отобразить диалог */
  public static void show() {
    new CatalogDlg().open();
  }

  /**
   * Конструктор диалога
   */
  private CatalogDlg() {
    super(460, 600);
    setTitle(LC.catalogRules);
    typeId = -1;
    types = FDL.conf().types();

    LayoutVG layoutTop = content.layoutHBorder(LC.objectType);
    ImageCtrl im = layoutTop.image("", 20).withMargin(4, 4);
    cbTypes = layoutTop.combo(true).withMargin(4).withItems(types, t -> t.id, t -> t.name)
        .withTypesRenderer().withChanger(type -> {
          im.withValue(FDL.conf().typeIcon(type));
          load(type);
        });

    LayoutVG layoutMode = content.layoutVBorder(LC.catalogType, 90);
    ogMode = layoutMode.radio(LC.types).withChanger(key -> changed = true);

    LayoutVG layoutLabel = content.layoutHBorder(LC.label, 100);
    taLabel = layoutLabel.memo("", 70).withChanger(vl -> changed = true);
    // The attribute picked from the selector is wrapped and appended to the end of the label text,
    // not inserted at the cursor.
    layoutLabel.imageAdd20(LC.add, () -> SelectorTypeAttr.attrsFiles(typeId, 2, str -> {
      changed = true;
      taLabel.setValue(taLabel.getValue() + DMUtils.wrapAngle(str));
    }));

    LayoutVG layoutTree = content.layoutVBorder(LC.catalogTree, 240);
    cheNear = layoutTree.check(LC.fromNearFolder).withMargin(250, -20).withChanger(val -> changed = true);
    tbl = layoutTree.grid();
    tbl.withColStrId("folderType", LC.folderType, t -> t.strParam);
    tbl.withColStrId("folderName", LC.folderName, t -> folderLabel(t));
    // The first row's box is always drawn unchecked, because that row's boolParam carries the
    // "from nearest folder" flag rather than an alphabet setting.
    tbl.withColCtrl(LC.alphabet, 70, tp -> CheckCtrl.of("", tbl.index(tp) != 0 && tp.boolParam)
        .withChanger(val -> {
          changed = true;
          tp.boolParam = val;
        }));
    tbl.withMarginCells().withColsResizable();

    cbTypes.withValueFirst();

    tbl.contextMenu(cm -> {
      cmAdd(cm);
      cm.addItem(LC.del, e -> {
        changed = true;
        tbl.remove(tbl.selected());
      });
    }, this::cmAdd);

    // Column keys must match the ids given to withColStrId above, or double-clicks do nothing.
    tbl.dblClicker((item, col) -> {
      if ("folderType".equals(col)) {
        setFolderType(item);
      } else if ("folderName".equals(col)) {
        setFolderLabel(item);
      }
    });
  }

  /**
   * With unsaved edits, the confirm answer decides the path. Yes with a successful save reloads
   * the new type, since save cleared changed. Yes with a failed save reverts the combo and keeps
   * the edits. No clears changed and reloads.
   */
  private void load(int type) {
    if (!canUpdate) {
      canUpdate = true;
      return;
    }

    if (changed) {
      FDL.confirm(LC.saveChanges, val -> {
        if (val) {
          if (save()) {
            load(type);
          } else {
            canUpdate = false;
            cbTypes.withValue(typeId);
            changed = true;
          }
        } else {
          changed = false;
          load(type);
        }
      });
      return;
    }

    typeId = type;
    attrsIdsNames = FDL.conf().attrNamesIds(typeId);
    Type catalogMode = FDL.admin().catalogMode(typeId);
    // A missing mode becomes 0, and the max below also turns negative ids into 0, so the radio
    // always gets a selection.
    int mode = catalogMode == null ? 0 : catalogMode.id;

    cheNear.setValue(false);
    ogMode.withValue(Math.max(mode, 0));
    taLabel.setValue(RES.idsToNames(catalogMode == null ? "" : catalogMode.name, attrsIdsNames));

    tbl.clear(false);
    List<Type> aList = FDL.admin().catalogRules(typeId);
    if (!DMUtils.isEmpty(aList)) {
      // strParam is filled with the name of the type whose id matches the rule's id; it is shown
      // in the folder type column.
      StreamDM.streamDM(aList).forEach(al -> al.strParam = StreamDM.streamDM(types).filter(ti -> ti.id == al.id)
          .mapFirst(ti -> ti.name));

      tbl.addAll(aList);
      // The nearest-folder checkbox is stored on the first rule only.
      cheNear.setValue(aList.get(0).boolParam);
    }

    changed = false;
    tbl.refreshAll();
  }

  private void cmAdd(GridContextMenu<Type> cm) {
    cm.addItem(LC.append, e -> {
      changed = true;
      // Id -1 marks a level without a folder type; setFolderLabel ignores such rows, so a type
      // must be chosen before a name.
      Type tp = Type.of(-1, "");
      tp.strParam = "";
      tp.boolParam = false;
      tbl.add(tp, true);
    });
  }


  private String folderLabel(Type tp) {
    return RES.idsToNames(tp.name, attrsIdsNames);
  }

  private void setFolderLabel(Type tp) {
    if (tp.id != -1) {
      ExpressionDlg.show(typeId, folderLabel(tp), valueStr -> {
        changed = true;
        tp.name = RES.namesToIds(valueStr, attrsIdsNames);
        tbl.getDataProvider().refreshItem(tp);
      });
    }
  }

  /**
   * If the row already has a type, the selector offers only the types allowed under it; otherwise
   * banList stays null.
   */
  private void setFolderType(Type tp) {
    List<Type> banList = null;

    // Если тип папки уже выбран, рассматривать только возможные подчинённые папки
    if (tp.id != -1) {
      List<Integer> tpD = FDL.conf().allowAddTypeIds(tp.id);
      if (tpD != null) {
        banList = StreamDM.streamDM(types).filterList(ti -> tpD.contains(ti.id));
      }
    }

    // Вызов диалога
    SelectorTypeAttr.filteredTypes(banList, (id, val) -> {
      changed = true;
      tp.strParam = val;
      tp.id = id;
      tbl.getDataProvider().refreshItem(tp);
    });
  }

  @Override
  protected boolean save() {
    changed = false;
    List<Type> rules = tbl.stream().toList();
    if (DMUtils.isNotEmpty(rules)) {
      // The deepest level must be allowed to hold the edited type. For example, with rules [A, B],
      // allowAddTypeIds(B) must contain typeId, or nothing is written.
      int idt = rules.get(rules.size() - 1).id;
      List<Integer> insList = FDL.conf().allowAddTypeIds(idt);
      if (insList == null || !insList.contains(typeId)) {
        FDL.error(LC.typeHierarchyErr);
        return false;
      }
    }

    String dbText = RES.namesToIds(taLabel.getValue().trim(), attrsIdsNames);
    // When the mode cannot be written, the dialog closes and save reports failure.
    if (!FDL.admin().setCatalogMode(typeId, ogMode.valueKey(), dbText)) {
      FDL.errorDb();
      close();
      return false;
    }
    
    if (DMUtils.isNotEmpty(rules)) {
      // The checkbox value is copied onto the first rule just before writing, mirroring how load
      // reads it.
      rules.get(0).boolParam = cheNear.getValue();
    }
    if (!FDL.admin().setCatalogRules(typeId, rules == null ? new ArrayList<>() : rules)) {
      FDL.errorDb();
      return false;
    }
    return true;
  }



  /**
   * Встроенная локализация
   */
  private static class Locale {
    public String catalogRules = "Правила каталогизации";
    public String objectType = "Тип объекта";
    public String catalogType = "Тип каталогизации";
    public String label = "Метка";
    public String[] types = {"Не использовать", "Специальные правила", "Создать на следующем уровне",
        "Создать на текущем уровне"};
    public String add = "Добавить";
    public String catalogTree = "Дерево каталогизации";
    public String fromNearFolder = "от ближайшей папки";
    public String folderType = "Тип папки";
    public String folderName = "Имя папки";
    public String alphabet = "Алфавит";
    public String del = "Удалить";
    public String saveChanges = "Сохранить изменения?";
    public String append = "Добавить";
    public String typeHierarchyErr = "Ошибка иерархии подчиненности разделов";

    private static Locale OF() {
      return (Locale) DmData.LC("admin.catalog", Locale.class);
    }
  }
}
