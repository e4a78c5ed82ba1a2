/*
 * Edits a filter for the BPMN monitor log: process and user combos plus start and completion date
 * ranges. The constructor prefills the controls from an existing LogFilter list, where column 0 is
 * the process, 1 the user, 2 the start range and 3 the completion range. On save the caller's
 * callback receives the dialog and reads collectFilter, which turns the controls back into
 * LogFilter entries using the same column numbers.
 */
package welvilio.bpmn;

import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogFilter;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class MonFilterDlg extends Dlg {
  private final ComboCtrl cbProcess;
  private final ComboCtrl cbUser;
  private final DateCtrl dfStartFrom;
  private final DateCtrl dfStartTo;
  private final DateCtrl dfEndFrom;
  private final DateCtrl dfEndTo;
  /**
   * Receives the dialog on save; it is the only way the chosen values leave the dialog.
   */
  private final Consumer<MonFilterDlg> okWin;

  public static void show(List<LogFilter> filter, Consumer<MonFilterDlg> okWin) {
    new MonFilterDlg(filter, okWin).open();
  }

  private MonFilterDlg(List<LogFilter> filter, Consumer<MonFilterDlg> okWin) {
    super(520, 330);
    Locale LC = Locale.OF();
    setTitle(LC.setFilter);
    this.okWin = okWin;
    // Processes are sorted by name and keyed by id. The initial value is the process id from
    // filter column 0, or -1 when there is none.
    cbProcess = content.comboField(LC.process).withClearButton().withItems(StreamDM.streamDM(FDL.bpmn().all(false))
        .sorted(bp -> bp.name).toList(), bp -> bp.id, bp -> bp.name)
        .withValue(findInt(filter, 0));
    // Users are sorted by their text form and keyed by id narrowed to int; the initial value comes
    // from filter column 1.
    cbUser = content.comboField(LC.user).withClearButton().withItems(StreamDM.streamDM(FDL.admin().users())
        .sorted((Function<User, String>) User::toString).mapList(ug -> ComboItem.of((int) ug.id, ug.toString())))
        .withValue(findInt(filter, 1));
    LayoutVG hor = content.layoutHBorder(LC.started);
    LocalDate[] datesStart = findDates(filter, 2);
    dfStartFrom = hor.date().withValue(datesStart[0]);
    hor.span("-").withFontL().withMargin(8, null, 8, null);
    dfStartTo = hor.date().withValue(datesStart[1]);

    hor = content.layoutHBorder(LC.completed);
    LocalDate[] datesFinish = findDates(filter, 3);
    dfEndFrom = hor.date().withValue(datesFinish[0]);
    hor.span("-").withFontL().withMargin(8, null, 8, null);
    dfEndTo = hor.date().withValue(datesFinish[1]);
  }

  /**
   * Cleared combos and fully empty ranges add no entry. A range with one bound stores an empty
   * string for the other bound, so a start-from date alone gives column 2 with {time, ""}.
   */
  List<LogFilter> collectFilter() {
    List<LogFilter> filter = new ArrayList<>();
    if (!cbProcess.isNull())
      filter.add(LogFilter.of(0, new String[] {DMUtils.assertNull(cbProcess.valueKey())}));
    if (!cbUser.isNull())
      filter.add(LogFilter.of(1, new String[] {DMUtils.assertNull(cbUser.valueKey())}));
    if (dfStartFrom.getValue() != null || dfStartTo.getValue() != null)
      filter.add(logFilter(2, dfStartFrom.getValue(), dfStartTo.getValue()));
    if (dfEndFrom.getValue() != null || dfEndTo.getValue() != null)
      filter.add(logFilter(3, dfEndFrom.getValue(), dfEndTo.getValue()));
    return filter;
  }

  private LogFilter logFilter(int col, LocalDate from, LocalDate to) {
    return LogFilter.of(col, new String[] {(from == null ? "" : DMUtils.assertNull(DMUtils.time(from))),
        (to == null ? "" : DMUtils.assertNull(DMUtils.time(to)))});
  }

  /**
   * Reads the first entry for col and parses its first value; no list or no matching entry gives
   * -1.
   */
  private Integer findInt(List<LogFilter> filter, int col) {
    Integer res = filter == null ? Integer.valueOf(-1) : StreamDM.streamDM(filter).filter(lf -> lf.col == col)
        .mapFirst(lf -> DMUtils.parseInt(lf.vals.get(0)));
    return res == null ? -1 : res;
  }

  /**
   * Uses only the first entry for col that has exactly two values. Each non-empty value is parsed
   * as a long and turned into a date by DMUtils.localDate. Empty values stay null, leaving that
   * bound open.
   */
  private LocalDate[] findDates(List<LogFilter> filter, int col) {
    LocalDate[] dtRes = {null, null};
    if (filter != null)
      StreamDM.streamDM(filter).withFirst(lf -> lf.col == col && lf.vals.size() == 2,
          lf -> StreamDM.intRange(0, 2).withAll(i -> DMUtils.isNotEmpty(lf.vals.get(i)),
              i -> dtRes[i] = DMUtils.localDate(Long.parseLong(lf.vals.get(i))).toLocalDate()));
    return dtRes;
  }

  /**
   * Delivers the dialog to okWin, which reads the chosen values through collectFilter.
   */
  @Override
  protected boolean save() {
    okWin.accept(this);
    return true;
  }

  private static class Locale {
    public String process = "Процесс";
    public String setFilter = "Установить фильтр";
    public String user = "Пользователь";
    public String started = "Запущено";
    public String completed = "Завершено";

    /**
     * Labels come from DmData.LC under the key bpmn.monFilter, cast to this class; the field
     * initialisers hold the default texts.
     */
    private static Locale OF() {
      return (Locale) DmData.LC("bpmn.monFilter", Locale.class);
    }
  }
}
