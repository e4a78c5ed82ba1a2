/*
 * Models one attribute-fill mapping for directory import: a target attribute id, a source kind
 * (file property, PDF property or constant) and a value. Externally the mapping is a two-element
 * Object array whose second element carries a FILE. or PDF. prefix, and of and collect convert
 * between that array and a row so it survives a round trip. The static helpers fill the source
 * radio and value combo, and the caption methods turn stored indices into grid text.
 */
package welvilio.actions.importdata;

import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import lombok.val;

public class ImportAttrRow {
  /**
   * source is one of the SOURCE_ constants; for sources 0 and 1, val holds an index into the
   * matching caption array, and for PDF it may instead hold a custom property name.
   */
  int attr, source;
  String val;
  final static int SOURCE_FILE_PROP = 0;
  final static int SOURCE_PDF_PROP = 1;
  final static int SOURCE_CONST = 2;
  private final static String PDF_PREFIX  = "PDF.";
  private final static String FILE_PREFIX = "FILE.";

  private final Locale LC = Locale.OF();

  static ImportAttrRow of(Object[] data) {
    val obj = new ImportAttrRow();
    obj.attr = DMUtils.parseIntO(data[0]);
    obj.val = DMUtils.assertNull(data[1]);
    obj.source = parseSource(obj.val);
    // Strips the prefix matched by parseSource, so FILE.3 becomes 3 and PDF.Author becomes Author,
    // while constants keep their full text.
    if(obj.source == 0) obj.val = obj.val.substring(5);
    else if(obj.source == 1) obj.val = obj.val.substring(4);
    return obj;
  }



  ImportAttrRow() { }

  void copy(ImportAttrRow obj) {
    this.attr = obj.attr;
    this.source = obj.source;
    this.val = obj.val;
  }

  Object[] collect() {
    return new Object[]{ DMUtils.assertNull(attr), collectSource() };
  }

  /**
   * An empty value yields an empty string whatever the source, so a bare prefix is never written.
   */
  private String collectSource() {
    var sv = "";
    if(DMUtils.isNotEmpty(val)) {
      if(source == 0) sv = FILE_PREFIX + val;
      else if(source == 1) sv = PDF_PREFIX + val;
      else sv = val;
    }
    return sv;
  }

  String sourceCaption() {
    if(source == 0) return LC.fileProperty;
    if(source == 1) return LC.pdfProperty;
    return LC.constS;
  }

  String valCaption() {
    if(source == 2) return val;
    val idx = DMUtils.parseInt(val);
    val attrs = source == 0 ? LC.fileAttrs : LC.pdfAttrs;
    // Falls back to the raw text when the value is not an index into the captions, which is how
    // custom PDF property names are shown.
    return idx >= 0 && idx < attrs.length ? attrs[idx] : val;
  }







  public static int parseSource(String val) {
    if(val.startsWith(PDF_PREFIX)) return 1;
    if(val.startsWith(FILE_PREFIX)) return 0;
    return 2;
  }

  static void fillSourceValues(long src, ComboCtrl cbValue) {
    val LC = Locale.OF();
    val items = src == 0 ? LC.fileAttrs : LC.pdfAttrs;

    cbValue.withItems(StreamDM.intRange(0, items.length)
        .mapList(k -> ComboItem.of(k, items[k])));
  }

  static void fillSource(RadioCtrl rc) {
    val LC = Locale.OF();
    rc.withItems(new String[] { LC.fileProperty, LC.pdfProperty, LC.constS });
  }

  private static class Locale {
    public String fileProperty = "Свойство файла";
    public String pdfProperty = "Свойство из PDF";
    public String constS = "Константа";
    public String[] fileAttrs = new String[] {
        "Имя файла без расширения",
        "Полное имя файла",
        "Расширение",
        "Путь к файлу",
        "Дата изменения",
        "Размер, байт"
    };
    public String[] pdfAttrs = new String[] {
        "Заголовок (title)",
        "Автор (author)",
        "Тема (subject)",
        "Ключевые слова (keywords)",
        "Создатель (creator)",
        "Производитель PDF (producer)",
        "Создан (created)",
        "Изменен (modified)"
    };

    public static Locale OF() {
      return (Locale)DmData.LC("import.attrRow", Locale.class);
    }
  }

}
