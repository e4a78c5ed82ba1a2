/*
 * Binds a table attribute of a card to either a Vaadin grid or a chip layout, fills it from stored
 * rows, lets the user edit cells, and writes the rows back on save. load() picks the path:
 * initTable builds the grid through initTableCore with addCol as the per-column factory, while
 * initChipCombo fills the chips from the first column. Every cell editor writes straight into its
 * row array and sets the shared changed flag, which changedCtrl and save read. Formula columns are
 * rewritten once by realFormul, kept in formuls, and evaluated per row by calcDbl for display,
 * sorting and footer totals.
 */
package welvilio.attrs;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.charts.events.MouseEventDetails;
import com.vaadin.flow.component.grid.ColumnResizeEvent;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableComparator;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutChip;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.card.ICard;
import welvilio.common.ExcelExport;

import java.io.Serializable;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.DoubleStream;

public class AttrTable extends AttrBase {
  /**
   * Holds the row last chosen by copy; pasteRow copies its values into a new row sized to the
   * current column list.
   */
  private Object[] copyBuffer;
  /**
   * Set by every edit, add, delete, move, clear or paste, and cleared when a control is bound or
   * after a database save; save does nothing while it is false.
   */
  private boolean changed;
  /**
   * Maps a column number to its formula after realFormul has turned captions and attribute names
   * into references, so calcDbl can read it for cells, sorting and colsStream.
   */
  private final Map<Integer, String> formuls = new HashMap<>();
  /**
   * Header names already handed out by setColName, used to keep grid column keys unique.
   */
  private final Set<String> cols = new HashSet<>();

  public AttrTable(ICard pcard, CardAttr cai) {
    super(pcard, cai);
  }

  @Override public void showModalValue(Component control, Object... args) {
    // Clearing loaded here makes load() rebuild the control even if it was loaded before.
    loaded = false; // вызов модального редактора - страницу грузим
    show(control, null);
    load();
  }

  // привязываем элемент управления таблицы или чипов
  @Override public void show(Component ctrl, Component bctrl) {
    // Any other control type is ignored, so the previous binding and the changed flag stay as they
    // were.
    if (ctrl instanceof GridFlow || ctrl instanceof LayoutChip) {
      setCtrl(ctrl);
      changed = false;
    }
  }

  @Override public void load() {
    // Guards against filling the grid twice, which would duplicate rows and listeners.
    if (loaded) {
      return;
    }
    loaded = true;
    if (DMUtils.isNotEmpty(controls) && controls.get(0).isTable()) {
      initTable();
    }
    else {
      initChipCombo();
    }
  }

  private void initChipCombo() {
    if (DMUtils.isNotEmpty(controls) && controls.get(0).control() instanceof LayoutChip) {
      // Without configured columns there is no dictionary to offer, so the chip layout is left
      // empty.
      if (DMUtils.isEmpty(tableCols())) {
        return;
      }
      List<Object[]> tvals = FDL.node().tableRows(attr(), node(), tableCols());
      // Only the first cell of each stored row becomes a chip; null and empty values are dropped.
      List<String> data = StreamDM.streamDM(tvals)
          .map(obj -> DMUtils.assertNull(obj[0])).filterList(DMUtils::isNotEmpty);
      LayoutChip layout = (LayoutChip) controls.get(0).control();
      layout.showData(data,
          () -> changed = true, () -> { // первая колонка - справочник
            int atp = FDL.conf().attrType(tableCols().get(0).intParam1);
            if (atp == 8) {
              STQuery query = STQuery.of(tableCols().get(0).intParam1, node())
                  .withCard(card != null ? card.cardMap() : null);
              return FDL.mine().comboLinks(query);
            }
            return StreamDM.streamDM(FDL.admin().dictStrsSort(tableCols().get(0).intParam1))
                .sorted(new Comparator<String>() {
                  @Override public int compare(String o1, String o2) {
                    String o1StringPart = o1.replaceAll("\\d", "");
                    String o2StringPart = o2.replaceAll("\\d", "");
                    // Strings that differ only in their digits are ordered by the number those
                    // digits form, so "Item2" comes before "Item10" (2 is less than 10);
                    // otherwise plain case-sensitive ordering applies.
                    if (o1StringPart.equalsIgnoreCase(o2StringPart)) {
                      return extractInt(o1).compareTo(extractInt(o2));
                    }
                    else {
                      return o1.compareTo(o2);
                    }
                  }

                  BigInteger extractInt(String s) {
                    // All digits of the string are joined, so "A1B2" yields 12; a string with no
                    // digits counts as 0.
                    String num = s.replaceAll("\\D", "");
                    return num.isEmpty() ? BigInteger.ZERO : new BigInteger(num);
                  }
                }).mapList(s -> Node.of(-1L, s));
          });
    }
  }

  private void initTable() {
    GridFlow<Object[]> tbl = initTableCore(this::addCol); // создаем таблицу
    // A null grid means initTableCore could not build one, so nothing else is attached.
    if (tbl == null) {
      return;
    }
    Styles.setLineHeight(tbl, 13);
    tbl.withColsResizable(); // изменяемы колонки
    if (tableCols() == null) {
      return;
    }
    // A column's non-zero sort value sets both priority and direction: the absolute value orders
    // the keys and the sign picks ascending or descending. For example, sort -1 on column 2 and
    // sort 2 on column 0 sort by column 2 descending first, then by column 0 ascending.
    if (StreamDM.streamDM(tableCols()).anyMatch(tc -> tc.sort != 0)) {
      List<GridSortOrder<Object[]>> gs = new ArrayList<>();
      StreamDM.streamDM(tableCols()).filter(tc -> tc.sort != 0).sorted(tc -> Math.abs(tc.sort))
          .forEach(tc -> {
            if (tc.sort > 0) {
              gs.add(new GridSortOrder<>(tbl.getColumns().get(tc.col), SortDirection.ASCENDING));
            }
            else {
              gs.add(new GridSortOrder<>(tbl.getColumns().get(tc.col), SortDirection.DESCENDING));
            }
          });
      // Multi-sort is only switched on when two or more columns take part, and APPEND keeps the
      // configured priority order.
      if (gs.size() > 1) {
        tbl.setMultiSort(true, Grid.MultiSortPriority.APPEND);
      }
      tbl.sort(gs);
      if (DMUtils.isNotEmpty(gs)) {
        tbl.setMemorySort();
      }
    }
    try {
      List<Object[]> tvals = FDL.node().tableRows(attr(), node(), tableCols());
      StreamDM.streamDM(tvals).forEach(row -> {
        // Each stored row is copied into an array sized to the column list: extra stored values
        // are dropped and missing ones stay null, so addCol's index-based cell code always finds a
        // slot.
        Object[] dt = new Object[tableCols().size()];
        StreamDM.intRange(0, row.length).withAll(i -> dt.length > i, i -> dt[i] = row[i]);
        tbl.add(dt);
      });
      tbl.refreshAll();
    }
    catch (Exception ex) {
      DMUtils.toLog("AttrTable.initTable", ex, attr());
      return;
    }
    // Every column resize writes the column layout back through saveProfile.
    tbl.addColumnResizeListener(
        (ComponentEventListener<ColumnResizeEvent<Object[]>> & Serializable)ev -> saveProfile());
    tbl.addItemClickListener(
        (ComponentEventListener<ItemClickEvent<Object[]>> & Serializable) ev -> {
      // A right click selects the clicked row first, so delete, move, copy and paste from the
      // context menu act on that row.
      if (ev.getButton() == MouseEventDetails.MouseButton.RIGHT.ordinal()) {
        tbl.select(ev.getItem());
      }
    });

    // Runs after the rows are loaded because the footer totals are computed from the grid
    // contents.
    setCalcFooter();
    Locale LC = Locale.OF();
    // контекстное меню формы
    String cmStyleCss = Styles.standartCss(1);
    tbl.contextMenu(cm -> {
      var gcm = ContextMenuCtrl.GridCM.<Object[]>of(cm);
      if (DMUtils.isNotEmpty(cmStyleCss)) {
        gcm.setClassName(cmStyleCss);
      }
      // A read-only attribute only offers export to Excel.
      if (!changable) {
        cm.addItem(gcm.spanStyled(LC.exportToExcel),
            (ComponentEventListener & Serializable) e -> export());
        return;
      }
      cm.addItem(gcm.spanStyled(LC.addRecord),
          (ComponentEventListener & Serializable) e ->
              tbl.add(new Object[tableCols().size()], true));
      cm.addItem(gcm.spanStyled(LC.del),
          (ComponentEventListener & Serializable) e -> {
        Object[] oval = tbl.selected();
        if (oval != null) {
          tbl.remove(oval);
          changed = true;
        }
      });
      cm.addItem(gcm.spanStyled(LC.clear),
          (ComponentEventListener & Serializable) e -> {
        tbl.clear(true);
        changed = true;
      });
      cm.add(Ctrls.hr());

      // The selected row and its index are captured when the menu is built; move up is offered
      // only when the row is not first, move down only when it is not last.
      var selItem = tbl.selected();
      var idx = tbl.index(selItem);
      if (idx > 0) {
        cm.addItem(gcm.spanStyled(LC.higher),
            (ComponentEventListener & Serializable) e -> {
              // A row is moved by removing it and inserting it again one index up, then refreshing
              // so the grid shows the new order.
              tbl.remove(selItem);
              tbl.add(idx - 1, selItem);
              tbl.refreshAll();
              changed = true;
            });
      }
      if (idx < tbl.size() - 1) {
        cm.addItem(gcm.spanStyled(LC.lower),
            (ComponentEventListener & Serializable) e -> {
              tbl.remove(selItem);
              tbl.add(idx + 1, selItem);
              tbl.refreshAll();
              changed = true;
            });
      }
      cm.addItem(gcm.spanStyled(LC.copy),
          (ComponentEventListener & Serializable)e -> copyRow());
      cm.addItem(gcm.spanStyled(LC.paste),
          (ComponentEventListener & Serializable)e -> pasteRow());
      cm.addItem(gcm.spanStyled(LC.exportToExcel),
          (ComponentEventListener & Serializable) e -> export());
    }, cm -> {
      var gcm = ContextMenuCtrl.GridCM.<Object[]>of(cm);
      if (DMUtils.isNotEmpty(cmStyleCss)) {
        gcm.setClassName(cmStyleCss);
      }
      if (changable) {
        cm.addItem(gcm.spanStyled(LC.addRecord), (ComponentEventListener
            & Serializable) e -> tbl.add(new Object[tableCols().size()], true));
      }
      else {
        cm.addItem(gcm.spanStyled(LC.exportToExcel),
            (ComponentEventListener & Serializable) e -> export());
      }
    });
  }

  private String setColName(String name) {
    // A caption already used gets the first free numeric suffix, so a second "Sum" becomes "Sum0"
    // and a third "Sum1".
    String scol = name + (cols.contains(name) ?
        StreamDM.intRange(0, tableCols().size()).filterFirstInt(i -> !cols.contains(name+i)) : "");
    cols.add(scol);
    return scol;
  }

  private void addCol(Table.Col col) {
    GridFlow<Object[]> tbl = table();
    Grid.Column<Object[]> column = null;
    // The column's string parameter holds a formula and a display format separated by "##"; either
    // part may be missing and is then empty.
    String[] sParams = DMUtils.assertNull(col.strParam).split("##");
    String vFormul = sParams.length > 0 ? sParams[0] : "";
    String vFormat = sParams.length > 1 ? sParams[1] : "";

    // A column with a formula is always shown as computed text, whether or not the attribute can
    // be edited.
    if (DMUtils.isNotEmpty(vFormul)) {
      String formul = realFormul(vFormul, tableCols());
      formuls.put(col.col, formul);
      // для вычисленного метода - отдельные настройки
      column = tbl.colCtrl((ValueProvider<Object[], SpanCtrl> & Serializable)src -> {
        Object[] row = src;
        double dbl = calcDbl(formul, row, card);
        // значение в компоненте вычисляется по формуле
        SpanCtrl sc = SpanCtrl.of(celFormatValue(dbl, vFormat, col));
        // The span is 10 px narrower than the column so the text fits inside the cell.
        sc.setWidth(col.width - 10 + "px");
        sc.setHeight("20px");
        // A format starting with "R" means right-aligned text; celFormatValue strips that prefix
        // before formatting.
        if (vFormat.startsWith("R")) {
          Styles.setTextRight(sc);
        }
        return sc;
      });
    }
    else if (changable) {
      // в зависимости от типа показывам разные типы полей ввода
      switch (col.coltype) {
        case 0:
        case 1:
        case 2:
          // Types 0, 1 and 2 share one text editor: type 0 gets a multi-line MemoCtrl 36 px high,
          // types 1 and 2 a single-line EditCtrl 26 px high.
          column = tbl.colCtrl((ValueProvider<Object[], Component> & Serializable) src -> {
            // строка/число/целое число в текстовых полях
            Object[] row = src;
            Component component =
                col.coltype == 0 ? MemoCtrl.of() : EditCtrl.of("");
            ((AbstractField)component).getElement().getStyle().remove("font-size");
            // These style overrides shrink the field to the grid's cell font and remove padding so
            // the editor fits a compact row.
            Styles.set(component, "padding", "0", "margin", "0", "--lumo-size-m", "13px",
                "--lumo-body-text-color", "inherit",
                "--lumo-font-size-m", "var(--dm-grid-cell-font-size)",
                "--lumo-font-family", "var(--dm-grid-cell-font-family)",
                "--lumo-space-xs", "0");
            ((AbstractField)component).setValue(celFormatValue(row[col.col], vFormat, col));
            ((HasSize)component).setWidth("100%");
            ((HasSize)component).setHeight(col.coltype == 0 ? "36px" : "26px");
            ((AbstractField)component).addValueChangeListener(
                (HasValue.ValueChangeListener & Serializable) e -> {
              // Type 0 keeps the text as typed, type 1 stores a Double and type 2 an Integer,
              // writing into the row array the grid shows.
              if (col.coltype == 0) {
                row[col.col] = e.getValue();
              }
              else if (col.coltype == 1) {
                String snew = DMUtils.assertNull(e.getValue());
                // A format with "%," uses grouping separators, so spaces and no-break spaces are
                // removed before parsing.
                if (DMUtils.isNotEmpty(vFormat) && vFormat.contains("%,")) {
                  snew = snew.replace("\u00A0", "").replace(" ", "");
                }
                // A decimal comma is accepted by turning it into a dot, so "1 234,5" with a "%,"
                // format is stored as 1234.5.
                snew = snew.replace(',', '.');
                // Double.MIN_VALUE marks text that would not parse, and such a cell is stored as
                // null instead of a number.
                double dbl = DMUtils.parseDouble(snew, Double.MIN_VALUE);
                row[col.col] = dbl == Double.MIN_VALUE ? null : dbl;
              }
              else if (col.coltype == 2) {
                // Integer.MIN_VALUE plays the same role for whole numbers, so text that will not
                // parse leaves the cell null.
                int iv = DMUtils.parseInt(DMUtils.assertNull(e.getValue()), Integer.MIN_VALUE);
                row[col.col] = iv == Integer.MIN_VALUE ? null : iv;
              }
              changed = true;
            });
            ((AbstractField)component).setReadOnly(!changable);
            if (vFormat.startsWith("R")) {
              Styles.setTextRight(component);
            }
            return component;
          });
          break;
        case 3: // справочник
          column = tbl.colCtrl((ValueProvider<Object[], ComboCtrl> & Serializable) src -> {
            var row = src;
            // Custom values are allowed, so a cell can keep text that is not in the dictionary.
            var cb = ComboCtrl.of().withAllowCustomValue().withWidthFull();
            cb.getElement().getStyle().remove("font-size");
            Styles.set(cb, "padding", "0", "margin", "0", "--lumo-size-m", "13px",
                "--lumo-body-text-color", "inherit",
                "--lumo-font-size-m", "var(--dm-grid-cell-font-size)",
                "--lumo-font-family", "var(--dm-grid-cell-font-family)",
                "--lumo-space-xs", "0", "--dm-tf-fontsize", "var(--dm-grid-cell-font-size)");
            // The dictionary is fetched only when the combo first gets focus; the current label is
            // kept and put back after the list is replaced, the listener removes itself so the
            // lookup runs once, and focus is restored.
            cb.addFocusListener((ComponentEventListener & Serializable) ev -> {
              // заполняем комбо справочником
              var event = ev;
              var dictValues = FDL.admin().dictStrs(Dict.of(col.intParam1, col.intParam2));
              String cv = cb.valueLabel();  // запоминаем старое значение
              cb.withStrings(dictValues);
              cb.withValueAdd(cv);
              event.unregisterListener();
              cb.focus();
            });
            // An existing value is added as the only choice, so the cell shows it before the
            // dictionary is loaded.
            String sval = DMUtils.assertNull(row[col.col]);
            if (!sval.isEmpty()) {
              cb.withValueAdd(sval);
            }
            cb.setReadOnly(!changable);
            cb.addValueChangeListener(
                (HasValue.ValueChangeListener & Serializable) ev -> {
              var e = ev;
              row[col.col] = e.getValue();
              changed = true;
            });
            return cb;
          });
          break;
        case 4: // дата
          column = tbl.colCtrl((ValueProvider<Object[], DateCtrl> & Serializable)src -> {
            Object[] row = src;
            // Only LocalDateTime values are shown in the picker, reduced to their date; any other
            // stored value starts empty.
            LocalDate ld = row[col.col] instanceof LocalDateTime ?
                ((LocalDateTime)row[col.col]).toLocalDate() : null;
            DateCtrl dc = new DateCtrl("").withValue(ld).withWidthFull().withHeight(26)
              .withReadOnly(!changable)
              .withChanger(val -> {
                row[col.col] = val;
                changed = true;
              }).withOnFocus(() -> table().select(row));
            dc.getElement().getStyle().remove("font-size");
            Styles.set(dc, "padding", "0", "margin", "0", "--lumo-size-m", "13px",
                "--lumo-body-text-color", "inherit",
                "--lumo-font-size-m", "var(--dm-grid-cell-font-size)",
                "--lumo-font-family", "var(--dm-grid-cell-font-family)",
                "--lumo-space-xs", "0", "--dm-tf-fontsize", "var(--dm-grid-cell-font-size)");
            return dc;
          });
          break;
        case 5: // логический
          column = tbl.colCtrl((ValueProvider<Object[], CheckCtrl> & Serializable)src -> {
            Object[] row = src;
           // Boolean columns use the same checkbox cell in editable and read-only mode;
           // initCheckCell decides whether edits are accepted.
           return initCheckCell(col.col, row, col.width);
          });
          break;
      }
    }
    else {
      if (col.coltype == 5) {     // логический
        column = tbl.colCtrl((ValueProvider<Object[], CheckCtrl> & Serializable)src -> {
          Object[] row = src;
          return initCheckCell(col.col, row, col.width);
        });
      }
      else if (col.coltype == 4) {  // дата
        column = tbl.colCtrl((ValueProvider<Object[], Component> & Serializable)src -> {
          Object[] row = src;
          String txt = "";
          if (row[col.col] == null) {
            txt = "";
          } else if (row[col.col] instanceof LocalDate) {
            txt = DMUtils.strDateShort(row[col.col]);
          }
          else {
            txt = DMUtils.strDateFull(row[col.col]);
          }
          // A time part that is exactly midnight is cut off, removing the 9 characters of "
          // 00:00:00".
          if (txt.endsWith(" 00:00:00")) {
            txt = txt.substring(0, txt.length() - 9);
          }
          SpanCtrl sc = SpanCtrl.of(txt).withSizeFull();
          Styles.set(sc, "align-content", "center", "display", "inline-block");
          sc.getElement().getStyle().remove("font-size");
          return sc;
        });
      }
      else {  // остальные типы - текстом
        column = tbl.colCtrl((ValueProvider<Object[], SpanCtrl> & Serializable)src -> {
          Object[] row = src;
          // Every other column type is shown as text, with number formatting applied by
          // celFormatValue for type 1.
          SpanCtrl sc = SpanCtrl.of(celFormatValue(row[col.col], vFormat, col)).withSizeFull();
          if (vFormat.startsWith("R")) {
            Styles.setFloat(sc, "right");
            Styles.setTextRight(sc);
          }
          Styles.set(sc, "align-content", "center", "display", "inline-block");
          sc.getElement().getStyle().remove("font-size");
          return sc;
        });
      }
    }
    // установим параметры колонки - заголовок и сортировка
    if (column != null) {
      String name = setColName(col.caption);
      // The id "col" plus the column number is what saveProfile uses to find a column after the
      // user has reordered columns.
      column.setId("col" + col.col);
      column.setKey(name).setHeader(name);
      // A width of -1 leaves the column on automatic sizing; any other width is fixed and the
      // column will not grow.
      if (col.width != -1) {
        column.setWidth(col.width + "px");
        column.setAutoWidth(false);
        column.setFlexGrow(0);
      }
      column.setComparator((
          (SerializableComparator<Object[]>)(tf1, tf2) -> { // сортировка в столбце
        // Formula columns sort by their computed values; a computation that throws counts as NaN,
        // which sorts after all numbers.
        if (DMUtils.isNotEmpty(vFormul)) { // вычисляемое поле сортируем по формуле
          try {
          Double db1 = calcOrNaN(formuls.get(col.col), tf1);
          Double db2 = calcOrNaN(formuls.get(col.col), tf2);
          return db1.compareTo(db2);
          }
          catch (Exception ex) {
            return -1;
          }
        }
        var val1 = (Comparable)tf1[col.col];
        Object val2 = tf2[col.col];
        // Two empty cells count as equal and a null cell sorts before a filled one; otherwise the
        // cell's own compareTo is used, which expects both cells to hold the same type.
        if (DMUtils.emptyObject(val1) && DMUtils.emptyObject(val2)) {
          return 0;
        }
        else if (val1 == null) {
          return -1;
        }
        else if (val2 == null) {
          return 1;
        }
        else {
          return val1.compareTo(val2);
        }
      }));
    }
  }

  private double calcOrNaN(String formul, Object[] row) {
    try {
      return calcDbl(formul, row, card);
    }
    catch (Exception ex) {
      return Double.NaN;
    }
  }

  private String celFormatValue(Object val, String vFormat, Table.Col col) {
    String tfVal = DMUtils.assertNull(val);
    // Only number columns (type 1) are formatted; every other type is shown as its plain string.
    if (col.coltype == 1) {
      // форматирование по строке формата в зависисмости от способа отображения в колонке
      if (DMUtils.isEmpty(vFormat)) {
        if (val instanceof Double) {
           // Without a format a Double is printed with "%f" and trailing zeros are trimmed, so 2.5
           // goes through "2.500000".
           tfVal = DMUtils.trimZeros(String.format("%f", (Double)val));
        }
        else {
          tfVal = DMUtils.assertNull(val);
        }
      }
      else {
        try {
          // An empty value is not passed to String.format, so it stays an empty string.
          if (DMUtils.isNotEmpty(DMUtils.assertNull(val))) {
            // With format "R%.2f" and value 3.14159 the "R" is dropped and the text becomes
            // "3.14".
            tfVal = String.format(vFormat.startsWith("R") ? vFormat.substring(1) : vFormat, val);
          }
        }
        catch (Exception ex) {
          // If the format does not fit the value, the raw value is shown instead.
          tfVal = DMUtils.assertNull(val);
        }
      }
    }
    return tfVal;
  }

  private void copyRow() {
    copyBuffer =  table().selected();
  }

  private void pasteRow() {
    if (copyBuffer != null) {
      Object[] item = new Object[tableCols().size()];
      // Values are copied by position into a new array, so the pasted row is separate from the
      // buffered one.
      StreamDM.intRange(0, item.length, i -> item[i] = copyBuffer[i]);
      table().add(item, true);
      changed = true;
    }
  }

  private void export() {
    // The workbook is built inside Dlg.thread, and the export action is handed to Dlg.finishThread
    // together with the wait window.
    Dlg.thread(waitWin -> {
      ExcelExport excelExport = new ExcelExport(table(), Locale.OF().table)
        .withDisplayTotals(false).asSimple();
      Dlg.finishThread(waitWin, excelExport::export);
    });
  }

  private void saveProfile() {
    List<Grid.Column<Object[]>> columns = table().getColumns();
    List<Object[]> dt = new ArrayList<>();
    // One record per configured column: its configured position, the index where it is shown now,
    // the current width, and an empty string.
    StreamDM.intRange(0, tableCols().size(), i -> {
      // The shown index is found by matching the "col" + column number id set in addCol, since the
      // user may have moved columns.
      final int visIdx = StreamDM.intRange(0, columns.size()).filterFirstInt(j-> // ищем видимый номер колонки
        ("col" + tableCols().get(i).col).equals(columns.get(j).getId().orElse(null)));
      dt.add(new Object[] { i, visIdx, columns.get(visIdx).getWidth(), "" });
    });
    // The records are turned into XML by the table-configuration layout and stored for this
    // attribute.
    FDL.admin().setTableProfile(attr(), DataTable.TABLE_CONF().toXml(dt));
  }

  private CheckCtrl initCheckCell(int col, Object[] item, int width) {
      // A null cell is shown unchecked.
      CheckCtrl chb = CheckCtrl.of("", item[col] != null && (Boolean)item[col])
        .withWidth(width - 10).withHeight(24);
      // в зависимости от признака редактирования установим слушатель на измененое значение
      if (changable) {
        chb.addValueChangeListener(
            (HasValue.ValueChangeListener & Serializable)ev -> {
            var e = ev;
            changed = true;
            item[col] = e.getValue();
        });
      }
      chb.setReadOnly(!changable);
      // Focusing the checkbox selects its row in editable and read-only mode alike.
      chb.addFocusListener((ComponentEventListener & Serializable)
          ev -> table().select(item));
      return chb;
 }

  @Override public AttrControl changedCtrl() {
    // Returns the bound control only when there are unsaved edits, and null otherwise.
    return changed ? ctrl() : null;
  }

  @Override public void save(Map<Integer, Object> saveData, boolean dbSave) {
    if (!changed) {
      return;
    }
    List<Object[]> result = value();
    // The rows are always placed in saveData; with dbSave the rows also become the attribute's
    // stored data and the changed flag is cleared, otherwise the flag stays set so a later
    // database save still writes them.
    saveData.put(attr(), result);
    if (dbSave) {
      data = result;
      changed = false;
    }
  }

  // считываем значение таблицы с формы
  private List<Object[]> value() {
    List<Object[]> tvals = new ArrayList<>();
    if (DMUtils.isNotEmpty(controls) && controls.get(0).isTable()) {
      table().stream().forEach(item -> {
        // Rows are rebuilt at the width of the column list, and each non-null cell goes through
        // DMUtils.strDate while null cells stay null.
        Object[] rowVals = new Object[tableCols().size()];
        StreamDM.intRange(0, tableCols().size(),
            i -> rowVals[i] = item[i] == null ? null :
            DMUtils.strDate(item[i]));
        tvals.add(rowVals);
      });
    } // облако чипов
    else if (DMUtils.isNotEmpty(controls) && controls.get(0).control() instanceof LayoutChip) {
      LayoutChip chip = (LayoutChip)controls.get(0).control();
      // Each chip becomes a one-cell row joining its id and label with "#&#".
      StreamDM.streamDM(chip.items).forEach(nd -> tvals.add(new Object[] { nd.id + "#&#" + nd.label }));
    }
    return tvals;
  }

  // отдаем таблицу в виде строки для модального режима
  public String modalValue() {
    List<Object[]> tvals = value();
    // An empty table yields null instead of an empty XML document.
    if (DMUtils.isEmpty(tvals)) {
      return null;
    }
    // Column names COL0, COL1 and onward are taken from the width of the first row, so three cells
    // give COL0 to COL2.
    int size = tvals.get(0).length;
    String[] xcols = StreamDM.<String>intRange(0, size).map(i -> "COL" + i).toArray(String[]::new);
    return DataTable.of("value").withCols(xcols).toXml(tvals);
  }

  @Override DoubleStream colsStream(final int idcol) {
    // A formula column is summed from its computed values, because the row array may hold nothing
    // for that position.
    if (formuls.containsKey(idcol)) { // числовой столбец (отображается вычисленным полем)
      return table().stream()
          .map(row -> calcDbl(formuls.get(idcol), row, card)).mapToDouble(dbl -> dbl);
    }
    return table().stream().map(row -> row[idcol]).map(this::doubleObject).mapToDouble(dbl -> dbl);
  }

  // установим дополнительно значения вычисляем по колонкам таблицы
  private void setCalcFooter() {
    GridFlow<Object[]> tbl = table();
    // Card attributes that take their value from this table are looked up and filled from the
    // current grid contents.
    List<CalcAttr> calcAttrs = FDL.mine().calcedAttrsForTable(node(), attr());
    StreamDM.streamDM(calcAttrs).forEach(ca -> {
      AttrBase aat = card.attr(ca.attr);
      if (aat != null) {
        double res = 0;       // значение, вычисляемое по таблице
        // Function 1 counts rows; function 0 sums the column whose number is in the expression,
        // and a number outside the column list leaves the total at 0.
        if (ca.fun == 1) { // количество строк
          res = tbl.size();
        }
        else if (ca.fun == 0) { // сумма по колонке
          int col = DMUtils.parseInt(ca.expression); // номер колонки
          if (col >= 0 && tableCols().size() > col) {
            res = colsStream(col).sum();
          }
        }
        // Attribute type 11 receives the total as a double and type 1 receives it truncated to an
        // int, so 12.9 becomes 12; other types are not updated.
        if (aat.cardAttr.atp == 11) {
          aat.setValue(res);
        }
        else if (aat.cardAttr.atp == 1) {
          aat.setValue((int)res);
        }
      }
    });
    setFooter();
  }

  // вычисления по таблице (вычисляемое поле)
  private static double calcDbl(String formul, Object[] row, ICard card) {
    // Each braced token is replaced before evaluation: "C" plus a number is a cell of this row,
    // and anything else is parsed as an attribute id of the card.
    String mathFormul = AttrParser.parseTBraceText(formul, token -> {
      if (token.startsWith("C")) { // это колонка
        int col = DMUtils.parseInt(token.substring(1));
        if (row[col] instanceof Double) {
          // A Double cell is rounded to two decimals with trailing zeros trimmed, and a null cell
          // counts as "0.0".
          return DMUtils.trimZeros(String.format("%.2f", (Double)row[col]));
        }
        return row[col] == null ? "0.0" : row[col].toString();
      }
      else {
        AttrBase aat = card == null ? null : card.attr(DMUtils.parseInt(token));
        if (aat != null && DMUtils.isNotEmpty(aat.controls)) {
          // Another attribute's value is read from its first control; attributes that cannot be
          // found become an empty string.
          return DMUtils.assertNull(aat.controls.get(0).value());
        }
      }
      return "";
    });

    return ConfParams.calcFormulWithRoundDig(mathFormul);
  }

  // замена имен колонок и атрибутов в формуле на ссылки
  public static String realFormul(String strParam, List<Table.Col> tableCols) {
    // Tokens naming a column caption become "C" plus the column number, other tokens become
    // attribute ids, and unknown names become empty; calcDbl reads these references.
    return AttrParser.parseTBraceText(strParam, token -> {
      final Table.Col formulCol =
          StreamDM.streamDM(tableCols).filterFirst(tc -> tc.caption.equals(token));
      if (formulCol != null) {
        return DMUtils.wrapAngle("C" + formulCol.col);
      }
      int id = FDL.conf().attrIdByName(token);
      return id == -1 ? "" : DMUtils.wrapAngle(id);
    });
  }
  public static String realColName(Table.Col col, List<Table.Col> tableCols, List<String> colNames) {
    // Same suffixing as setColName, but with a name list the caller owns, so a second "Sum"
    // becomes "Sum0".
    String scol = col.caption + (colNames.contains(col.caption) ?
        StreamDM.intRange(0, tableCols.size()).filterFirstInt(i -> !colNames.contains(col.caption + i)) : "");
    colNames.add(scol);
    return scol;
  }
}
