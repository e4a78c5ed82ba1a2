/*
 * Lists the attribute mappings for directory import in a grid and lets the user add, edit or
 * remove them. Input.of turns the stored Object arrays into ImportAttrRow objects and gathers the
 * non-complex searchable attributes the editor may offer. Adding or editing opens
 * ImportDirAttrTuneDlg, whose result is appended or copied into the edited row. save hands every
 * row back to the consumer in its Object array form.
 */
package welvilio.actions.importdata;

import datamaster.db.dataobjects.Attr;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;
import java.util.function.Consumer;

import lombok.val;

public class ImportDirAttrDlg extends Dlg {

  private final Input start;
  private GridFlow<ImportAttrRow> tbl;
  private final Consumer<List<Object[]>> consumer;

  private final Locale LC = Locale.OF();

  public static void show(Input start, Consumer<List<Object[]>> result) {
    new ImportDirAttrDlg(start, result).open();
  }

  private ImportDirAttrDlg(Input start, Consumer<List<Object[]>> consumer) {
    super(600,500);
    setTitle(LC.autoFillCustomization);
    this.start = start;
    this.consumer = consumer;

    var hor = content.layoutH(30);
    hor.imageAdd20(LC.add, () -> edit(null))
        .withMargin(8);
    // The lambda reads tbl only when clicked, so the grid created below is in place by then.
    hor.imageDel16(() -> tbl.clear(true), false)
        .withHint(LC.removeAll).withMargin(16);

    tbl = content.grid();
    // Each grid row is drawn by a RowLayout wired to this dialog's edit and to removal from tbl.
    tbl.colCtrl(item -> RowLayout.of(item,LC,this::edit,row -> tbl.remove(row)).ctrl());
    tbl.addAll(start.rows);
  }

  protected boolean save() {
    // Rows are converted with collect, giving the same array shape that Input.of reads.
    consumer.accept(tbl.stream().mapList(ImportAttrRow::collect));
    return true;
  }

  /**
   * A null row means adding: the tune dialog opens empty and its result is appended. For an
   * existing row the result is copied into it, so the grid keeps the same object and only
   * refreshes that row.
   */
  private void edit(ImportAttrRow row) {
    ImportDirAttrTuneDlg.show(row, start.allowAttrs, res -> {
      if(row == null) tbl.add(res,true);
      else {
        row.copy(res);
        tbl.refresh(row);
      }
    });
  }


  public static class Input {
    List<Attr> allowAttrs;
    List<ImportAttrRow> rows;

    static Input of(List<Object[]> items, int type) {
      val res = new Input();
      res.allowAttrs = StreamDM.streamDM(FDL.conf().attrsAllowSearch(type))
          .filterList(ai -> !AttrTypes.isComplex(ai.atp));
      res.rows = StreamDM.streamDM(items).mapList(ImportAttrRow::of);
      return res;
    }
  }

  private static class RowLayout extends LayoutVG {
    private static RowLayout of(ImportAttrRow item, Locale LC, Consumer<ImportAttrRow> edit,
                                Consumer<ImportAttrRow>remove) {
      return new RowLayout(item,LC,edit,remove);
    }
    /**
     * Lays out one row horizontally: attribute name, an equals sign, source caption over value
     * caption, then edit and delete icons, with long texts ellipsized and shown in full as a hint.
     */
    private RowLayout(ImportAttrRow item, Locale LC, Consumer<ImportAttrRow> edit,
                      Consumer<ImportAttrRow>remove) {
      super(true);
      withWidthFull().withHeight(40);

      var ver = layoutV().withWidth(200).withHeightFull();
      ver.spanXS(LC.attr).withColorOperation().withMargin(4);
      val strAttr = FDL.conf().attrName(item.attr);
      ver.span(strAttr).withWidthFull().withEllipsis().withHint(strAttr).withMargin(4);

      ver = layoutV().withWidth(50).withHeightFull();
      ver.span("=").withColorOperation();

      ver = layoutV().withWidth(270).withHeightFull();
      ver.spanXS(item.sourceCaption()).withColorOperation();
      ver.span(item.valCaption()).withWidthFull().withEllipsis().withHint(item.valCaption());

      imageEdit(LC.tune, () -> edit.accept(item)).withPaddingTop(6);
      imageDel(() -> remove.accept(item)).withHint(LC.delCond).withMargin(8);
    }
  }

  public static class Locale {
    public String autoFillCustomization = "Настройка автоматического заполнения атрибутов";
    public String add = "Добавить";
    public String removeAll = "Удалить все";
    public String attr = "Атрибут";
    public String tune = "Настроить";
    public String delCond = "Удалить условие";

    private static Locale OF() {
      return (Locale)DmData.LC("import.dirAttr", Locale.class);
    }
  }
}
