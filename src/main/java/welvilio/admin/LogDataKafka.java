/*
 * Supplies the log viewer with Kafka connection events belonging to one connection identifier,
 * fetched through FDL.admin() as paged, counted, grouped or erased queries. The constructor sets
 * up six columns and the unfiltered total. init stores the sort column and direction and counts
 * rows for the current filter. page and pageSaved then reuse that sort state when they build their
 * queries. Rows are arrays whose positions follow the column order, and event codes become
 * localized titles through one shared dictionary.
 */
package welvilio.admin;

import datamaster.db.logs.LogEvent;
import datamaster.db.structs.SecQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.logs.LogColumn;
import datamaster.uiflow.logs.LogData;
import datamaster.uiflow.logs.LogViewer;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Реализация источника данных для таблицы в LogViewer.
 */
public class LogDataKafka extends LogData
{
 private final String kafkaGuid;
 private final Locale LC;

 /**
  * No categories are used, so the viewer gets an empty map.
  */
 @Override
 public Map<Integer,String> categories()
 { return new HashMap<>(); }

 @Override
 public Map<Integer,String> eventTitlesCore()
 { return eventKafkaTitles(); }

 @Override
 public String title() { return LC.logViewing; }

 public LogDataKafka(String guid)
 {
  LC = Locale.OF(); // важно! Здесь - в самом начале конструктора!
  kafkaGuid = guid;
  columns = new ArrayList<>();
  // Column order fixes each row array's layout: uid, time, event title, role, login, details. So
  // role shows under Offset and login under Topic.
  columns.add(LogColumn.id());
  columns.add(LogColumn.mainCol(LC.date,Date.class,1,150));
  columns.add(LogColumn.mainCol(LC.event,String.class,11,160));
  LogColumn lc = LogColumn.mainCol("Offset", Integer.class,14,70);
  lc.allowGroup = false;
  columns.add(lc);
  columns.add(LogColumn.mainCol(LC.topic, String.class,6,190));
  columns.add(LogColumn.ext(LC.details,13, -1));


  // An empty filter list counts every event of this connection, whatever filter is active.
  totalCnt = FDL.admin().logCount((new SecQuery(new ArrayList<>())).asKafka(guid));
 }

 @Override
 public List<Object[]> page(int offset, int limit)
 {
  // The column's type code, not its index, is the sort key; -1 means unsorted.
  sortCol = sortedColumn == null? -1 : sortedColumn.type;
  sortDesc = sortedColumnDesc;

  List<LogEvent> events = FDL.admin().logPage(secQuery(offset,limit).asKafka(kafkaGuid));
  // A null result becomes an empty page. A role of -1 shows as a blank cell, and an event code
  // missing from the dictionary gives a null title.
  return events == null? new ArrayList<>() :
  StreamDM.streamDM(events).mapList(slEvent -> new Object[]{slEvent.uid,slEvent.time,eventKafkaTitles().get(slEvent.event),
          (slEvent.role == -1? "" : Long.valueOf(slEvent.role)), slEvent.login, slEvent.details}
          );
 }

 /**
  * Builds a new map with the current locale on every call, so each mapped row rebuilds it. Only
  * codes 801 to 804 have titles.
  */
 private static Map<Integer,String> eventKafkaTitles()
 {
  Map<Integer,String> dict = new HashMap<>();
  Locale LC = Locale.OF();

  dict.put(801, LC.conSuccess);
  dict.put(802, LC.conError);
  dict.put(803, LC.conStop);
  dict.put(804, LC.message);
  return dict;
 }


 @Override
 public List<Object[]> pageSaved(int number)
 {
  // Fixed pages of 100 rows: number 2 reads offset 200, limit 100. Unlike page, a null result
  // stays null, and times are formatted as text.
  List<LogEvent> events = FDL.admin().logPage(secQuery(number*100,100).asKafka(kafkaGuid));
  return events == null? null : StreamDM.streamDM(events).mapList(slEvent -> new Object[]{slEvent.uid,
           DMUtils.strDate(DMUtils.localDateWin(slEvent.time),"dd.MM.yyyy HH:mm:ss.SSS"), eventKafkaTitles().get(slEvent.event),
           eventId(slEvent.role), slEvent.login, eventInfo(slEvent.details)});
 }

/**
 * Считает записи по текущему фильтру; запоминает поле и направление сортировки.
 * @param sortColumn сортирующее поле
 * @param desc      это descending
 */
 @Override
 public void init(LogColumn sortColumn, boolean desc)
 {
  sortCol = sortColumn == null? -1 : sortColumn.type;
  sortDesc = desc;
  filterCnt = FDL.admin().logCount((new SecQuery(collectFilter())).asKafka(kafkaGuid));
 }

 @Override
 public List<Object[]> fullRow(List<Object> cells, Object[] item)
 {
  List<Object[]> rows = new ArrayList<>();
  // Pairs each column name with the item value at the same index, so item needs at least
  // columns.size() entries.
  StreamDM.intRange(0,columns.size(),i ->
           rows.add(new Object[] {columns.get(i).name, DMUtils.assertNull(item[i])}));
  return rows;
 }

/**
 * Сгруппированные значения столбца col (без учёта фильтров при noFilters).
 */
 @Override
 public List<String> groupedData(int col, boolean noFilters)
 {
  // A null filter list is passed to ask for values across all events.
  SecQuery query = (new SecQuery(noFilters? null: collectFilter())).asKafka(kafkaGuid);
  List<String> result = FDL.admin().logGrouping(query, col);

  if(DMUtils.isEmpty(result)) return new ArrayList<>();
  List<String> newResult = new ArrayList<>();
  // Column type 11 is the event column. Codes without a title map to null and are dropped, so an
  // unknown code never reaches the group list.
  if(col == 11)  // коды событий заменяем на имена из справочника
  StreamDM.streamDM(result).map(s -> eventKafkaTitles().get(DMUtils.parseInt(s)))
                  .withAll(s -> s != null && !s.isEmpty(), newResult::add);
  else newResult.addAll(result);

  return sortGrouped(newResult, col);
 }

 @Override
 public void erase(LocalDate date, LogViewer viewer)
 {
  final String cnf = date != null?
         LC.eraseUntilConfirm + DMUtils.strDateShort(date) : LC.eraseConfirm;

  FDL.confirm(cnf, val -> {
   if(val) {
    if(FDL.admin().logEraseKafka(kafkaGuid, date))
     FDL.info(LC.logErased);
    else FDL.info(LC.logNotErased);
    // The total is counted again whether or not the erase succeeded, before the viewer is told to
    // refresh.
    totalCnt = FDL.admin().logCount((new SecQuery(new ArrayList<>())).asKafka(kafkaGuid));
    viewer.afterClear();
   } else FDL.info(LC.logNotErased);
  });
 }

 @Override
 public String objectTitle(int event, boolean isID)
 { return isID? "ID" : LC.name; }

 @Override
 public String objectName(int event, long id)
 { return ""; }

 @Override
 protected Object localeObject() { return LC; }

 /**
  * Russian defaults, loaded through DmData.LC under the key admin.kafkaLog.
  */
 private static class Locale
 {
  public String logViewing = "Просмотр журнала событий";
  public String date = "Дата";
  public String event = "Событие";
  public String topic = "Топик";
  public String details = "Детали";
  public String conSuccess = "Успешное подключение";
  public String conError = "Ошибка подключения";
  public String conStop = "Остановка подключения";
  public String message = "Сообщение";

  public String name = "Наименование";

  public String eraseConfirm = "Вы действительно хотите очистить весь журнал?";
  public String eraseUntilConfirm = "Вы действительно хотите очистить журнал до ";
  public String logErased = "Журнал очищен";
  public String logNotErased = "Журнал не был очищен";

  private static Locale OF() { return DmData.LC("admin.kafkaLog", Locale.class); }

 }// LC
}
