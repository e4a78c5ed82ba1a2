/*
 * Edits a single attribute mapping through an attribute combo, a source radio group and a value
 * area. The value area switches between a combo of known file or PDF properties and a free text
 * field for constants. Changing the source clears and refills the value controls through
 * ValueCtrl.switchSource. On save the controls are read back into a new ImportAttrRow, which is
 * passed to the callback only when an attribute is chosen.
 */
package welvilio.actions.importdata;

import datamaster.db.dataobjects.Attr;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;

import welvilio.DmData;

import java.util.List;
import java.util.function.Consumer;

import lombok.val;

public class ImportDirAttrTuneDlg extends Dlg {

  private final ComboCtrl cbAttr;
  private final RadioCtrl rbgSource;
  private final ValueCtrl valueCtrl;
  private final Consumer<ImportAttrRow> result;

  public static void show(ImportAttrRow item, List<Attr> attrs, Consumer<ImportAttrRow>result) {
    new ImportDirAttrTuneDlg(item, attrs, result).open();
  }

  private final Locale LC = Locale.OF();


  private ImportDirAttrTuneDlg(ImportAttrRow item, List<Attr> attrs, Consumer<ImportAttrRow> result) {
    super(550,270);
    setTitle(LC.mapping);

    this.result = result;

    cbAttr = content.comboField(LC.attr).withItemsA(attrs);

    val hor = content.layoutHBorder(LC.source);
    rbgSource = hor.radioS();
    ImportAttrRow.fillSource(rbgSource);

    valueCtrl = new ValueCtrl();
    // The changer is registered before the initial source is set, so the value controls are
    // configured for that source before setItem selects a value; a new mapping starts as a
    // constant.
    rbgSource.withChangerKey(valueCtrl::switchSource);
    if(item != null) {
      cbAttr.withValue(item.attr);
      rbgSource.withValue(item.source);
      valueCtrl.setItem(item);
    } else {
      rbgSource.withValue(ImportAttrRow.SOURCE_CONST);
    }

  }

  public ImportAttrRow collect() {
    // Without an attribute there is nothing to map, so null is returned and save skips the
    // callback.
    if(cbAttr.isNull()) return null;
    val row = new ImportAttrRow();
    row.attr = cbAttr.valueKey();
    row.source = rbgSource.valueKey();
    row.val = valueCtrl.value(row.source);
    return row;
  }

  @Override
  protected boolean save() {
    val row = collect();
    if(row != null) result.accept(row);                      // или исключение??
    return true;
  }

  private class ValueCtrl {

    private final ComboCtrl cbValue;
    private final EditCtrl tfValue;

    private ValueCtrl() {
      val hor = content.layoutHBorder(LC.val);
      cbValue = hor.combo(true).withAllowCustomValue();
      tfValue = hor.edit(true);
    }

    /**
     * Both controls are cleared on every switch, so a value entered for one source never carries
     * over to another.
     */
    private void switchSource(long src) {
      tfValue.setVisible(src == 2);
      tfValue.clear();
      cbValue.setVisible(src != 2);
      cbValue.withNullValue();
      cbValue.clear();
      ImportAttrRow.fillSourceValues(src, cbValue);
    }

    private void setItem(ImportAttrRow item) {
      if(item.source == 0) cbValue.withValue(DMUtils.parseInt(item.val));
      else if(item.source == 2) tfValue.setValue(item.val);
      else if(DMUtils.isNotEmpty(item.val)) {
        // Indices 0 to 7 match the eight pdfAttrs captions.
        int isrc = DMUtils.parseInt(item.val);
        // values outside the known PDF attribute indices are custom property names
        if(isrc != -1 && isrc <= 7) cbValue.withValue(isrc);
        else {
          cbValue.add(ComboItem.of(-1,item.val));
          cbValue.withValue(item.val);
        }
      }
    }

    private String value(int source) {
      if(source == 2) return tfValue.getValue();
      int key = cbValue.valueKey();
      // For PDF, a key of -1 or above 7 marks a custom property, so its label text is stored
      // instead; a custom name MyProp is kept as MyProp and later written as PDF.MyProp.
      if(source == 1 && (key > 7 || key == -1)) return cbValue.valueLabel();
      return DMUtils.assertNull(cbValue.valueKey());
    }

  }


  private static class Locale {
    public String mapping = "Сопоставление";
    public String attr = "Атрибут";
    public String source = "Источник";
    public String val = "Значение";

    private static Locale OF() {
      return (Locale) DmData.LC("import.dirAttrTune", Locale.class);
    }
  }
}
