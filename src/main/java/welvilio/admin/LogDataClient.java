/*
 * Supplies the security event log viewer with its column layout, pages of rows, single-event
 * detail views and distinct column values by extending LogData and querying FDL.admin(). The
 * constructor fixes the column list and the unfiltered total. The viewer then calls init to count
 * the filtered set, page or pageSaved to fetch rows, fullRow for one event and groupedData for a
 * column's distinct values. Each event code drives what is shown: code / 100 picks a category,
 * event titles come from UtilConsts, and the nested ObjectTitle turns an object id into a node
 * path, user, group, role, task, attribute or rest name. The nested Locale holds the default texts
 * and message templates, and erase confirms with the user, clears the log, then recounts and
 * resets the viewer.
 */
package welvilio.admin;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Task;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.SecQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.logs.LogColumn;
import datamaster.uiflow.logs.LogData;
import datamaster.uiflow.logs.LogViewer;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills fields inherited from LogData (columns, totalCnt, filterCnt, sortCol, sortDesc) and reads
 * sortedColumn and sortedColumnDesc, so the viewer's order of constructor, init and then page
 * calls decides which counts and sort settings are current.
 */
public class LogDataClient extends LogData {
    /**
     * Fixed at construction. When true, every row, the column list and the detail view gain role
     * cells. A roles count that changes later is not seen by this instance.
     */
    private final boolean hasRoles;
    /**
     * Lazy cache behind categories(). It stays null until the first request.
     */
    private Map<Integer, String> categories = null;
    /**
     * Per-instance locale. Column names, prompts and templates all come from it.
     */
    private final Locale LC = Locale.OF();
    /**
     * Builds the map on first call and reuses it afterwards. Keys are the hundreds digit of an
     * event code, and key k reads logCategories[k - 1], so key 1 reads entry 0.
     */
    public Map<Integer, String> categories() {
        if(categories == null){
            // Values are strings resolved from this instance's locale when the map is built, so
            // the cached map does not follow later changes to LC.
            categories = StreamDM.intRange(1,8).toMap(i -> i, i -> LC.logCategories[i - 1]);
        }
        return categories;
    }
    // events are grouped into categories by hundreds (1xx, 2xx, ...)
    private String category(int event){
        // Integer division drops the last two digits. Event 309 gives key 3, which reads
        // logCategories[2]. A code below 100 gives key 0, which is below the range the map is
        // built from, so the lookup returns null.
        return categories().get(event / 100);
    }
    /**
     * Event titles are taken from UtilConsts.logEventTypeNames(). No mapping is kept here.
     */
    public Map<Integer, String> eventTitlesCore(){return UtilConsts.logEventTypeNames();}
    /**
     * The window title comes from the locale, not from a constant.
     */
    @Override public String title() { return LC.logViewing;}

    /**
     * Other methods rely on the column order set here by position. fullRow reads labels at indexes
     * 2, 3, 5, 6, 8 and 9, and pageSaved emits one cell per column in exactly this order.
     */
    public LogDataClient() {
        // Role columns exist only when the admin store reports at least one role.
        hasRoles = FDL.admin().rolesCount() > 0;
        columns = new ArrayList<>();
        // Index 0. fullRow takes the event key from cell 0 of a selected row.
        columns.add(LogColumn.id());
        columns.add(LogColumn.mainCol(LC.date,     Date.class,    1, 150));
        columns.add(LogColumn.mainCol(LC.category, String.class, 10, 120));
        columns.add(LogColumn.mainCol(LC.event,    String.class,   11, 160));
        // Hidden column. pageSaved fills it and page does not.
        columns.add(LogColumn.notVisible(LC.userId, Integer.class, 9, false));
        columns.add(LogColumn.mainCol(LC.user,     String.class, 6, 120));
        columns.add(LogColumn.mainCol(LC.host,     String.class, 7, 160));
        columns.add(LogColumn.notVisible(LC.objectId, Integer.class, 3, true));
        // Index 8. fullRow takes the label for its info row from here.
        columns.add(LogColumn.ext(LC.info, 12, -1));
        columns.add(LogColumn.notVisible(LC.details, String.class, 13, false));
        // Appended last, so indexes 0 to 9 above stay the same whether or not roles exist.
        if(hasRoles) {
            columns.add(LogColumn.notVisible(LC.roleId, Integer.class, 14, false));
            columns.add(LogColumn.ext(LC.role, 15, 90));
        }

        // A SecQuery with a null filter counts every event. init later sets filterCnt for the
        // active filter, and erase recomputes this total.
        totalCnt = FDL.admin().logCount(new SecQuery(null));
    }
    /**
     * Copies data into a growable list and appends addData only when hasAdd is true. With 7 base
     * cells and one extra the result has 8 entries; with hasAdd false it keeps 7 and addData is
     * ignored.
     */
    private Object[] fillArray(Object[] data, boolean hasAdd, Object... addData){
        List<Object> row = new ArrayList<>(Arrays.asList(data));
        if(hasAdd) {
            row.addAll(Arrays.asList(addData));
        }
        return row.toArray();
    }
    /**
     * Builds one row per event with id, date, category, event name, login, host and info, plus
     * role name when roles exist. These match the visible columns from the constructor in order
     * and skip the hidden ones.
     */
    @Override public List<Object[]> page(int offset, int limit){
        // Sort settings are refreshed from the viewer's currently sorted column before secQuery
        // builds the request. -1 stands for no sort column.
        sortCol = sortedColumn == null ? -1 : sortedColumn.type;
        sortDesc = sortedColumnDesc;

        // A null result from the store becomes an empty list, so the viewer always receives a list
        // here.
        List<LogEvent> events = FDL.admin().logPage(secQuery(offset, limit));
        // Each LogEvent becomes one Object[] in the order the store returned them.
        return events == null ? new ArrayList<>() :
                StreamDM.streamDM(events)
                .mapList(slEvent -> fillArray(new Object[] {
                                slEvent.uid,
                                slEvent.time,
                                category(slEvent.event),
                                eventTitles().get(slEvent.event),
                                slEvent.login,
                                slEvent.host,
                                info(slEvent),
                        },
                        hasRoles, slEvent.roleName
                ));
    }
    /**
     * Reads saved page number in blocks of 100. Number 0 covers offsets 0 to 99 and number 2
     * starts at offset 200. Unlike page, cells follow every column including hidden ones, with
     * role id before role name. A null store result returns null here rather than an empty list.
     */
    @Override public List<Object[]> pageSaved(int number){
        // Offset and limit are fixed by the block size of 100, not by the viewer's page size.
        List<LogEvent> events = FDL.admin().logPage(secQuery(number * 100, 100));
        return events == null ? null :
                StreamDM.streamDM(events)
                        .mapList(slEvent -> fillArray(new Object[] {
                                        slEvent.uid,
                                        eventTime(slEvent.time),
                                        category(slEvent.event),
                                        event(slEvent.event),
                                        eventId(slEvent.user),
                                        slEvent.login,
                                        slEvent.host,
                                        eventId(slEvent.node),
                                        eventInfo(info(slEvent)),
                                        eventInfo(details(slEvent)),
                                },
                                hasRoles, slEvent.role, slEvent.roleName
                        ));
    }
    /**
     * Stores the requested sort and counts the events that pass the current filter. Unlike page,
     * it takes the sort from its arguments rather than from sortedColumn.
     */
    @Override public void init(LogColumn sortColumn, boolean desc){
        sortCol = sortColumn == null ? -1 : sortColumn.type;
        sortDesc = desc;
        // filterCnt covers only the current filter, while totalCnt keeps the unfiltered count from
        // the constructor or the last erase.
        filterCnt = FDL.admin().logCount(new SecQuery(collectFilter()));
    }
    /**
     * Loads the full event by the string form of the first cell, which is the id column, and
     * returns label and value pairs for a detail view. It returns null when no event is found for
     * that key.
     */
    @Override public List<Object[]> fullRow(List<Object> cells, Object[] item){
        // cells.get(0) must be non-null, since its toString() is the key passed to logEvent.
        LogEvent slEvent = FDL.admin().logEvent(cells.get(0).toString());
        if (slEvent == null) return null;
        // fullRowInit from LogData starts the list. Every row added below comes after whatever it
        // placed there.
        List<Object[]> rows = fullRowInit(slEvent);
        // Category and event name are recomputed from the stored code instead of read from the row
        // cells, so the labels do not depend on what the grid row held.
        rows.add(new Object[] {columns.get(2).name, category(slEvent.event)});
        rows.add(new Object[] {columns.get(3).name, event(slEvent.event)});
        rows.add(new Object[] {columns.get(5).name, slEvent.login});
        // A negative user id means there is no record to look up. Otherwise the current user
        // record is loaded so the view can show the present login next to the login stored with
        // the event.
        User usr = slEvent.user < 0 ? null : FDL.admin().user(slEvent.user, false);
        // Falls back to LC.noUser both for a negative id and for a lookup that finds nobody.
        rows.add(new Object[] {LC.currentUserName, usr == null ? LC.noUser : usr.login});
        rows.add(new Object[] {columns.get(6).name, slEvent.host});
        // addNode from LogData adds the object rows between the host and role rows.
        addNode(rows, slEvent);
        // The role row appears only when the role columns exist.
        if(hasRoles) rows.add(new Object[] {LC.roleName, DMUtils.assertNull(slEvent.roleName)});
        rows.add(new Object[] {columns.get(8).name, info(slEvent)});
        rows.add(new Object[] {columns.get(9).name, details(slEvent)});
        return rows;
    }

    /**
     * Returns distinct display values for one column, over the current filter or, when noFilters
     * is true, over the whole log. An empty result from the store gives an empty list.
     */
    @Override public List<String> groupedData(int col, boolean noFilters) {
        SecQuery query = new SecQuery(noFilters ? null : collectFilter());
        // The store does the grouping for the given column number. Only the conversion of codes to
        // names happens here.
        List<String> result = FDL.admin().logGrouping(query, col);
        if(DMUtils.isEmpty(result)) return new ArrayList<>();
        List<String> newResult = new ArrayList<>();
        // 11 and 10 are the numbers passed for the event and category columns in the constructor.
        // The store returns codes for these columns, so they are turned into names here.
        if(col == 11){
            // Each code string is parsed and named through event(). Names that come back empty are
            // dropped instead of shown as blank entries.
            StreamDM.streamDM(result)
            .map(s -> event(DMUtils.parseInt(s)))
            .withAll(s -> !s.isEmpty(), newResult::add);
        }
        else if(col == 10)
            StreamDM.streamDM(result)
            .map(s -> categories().getOrDefault(DMUtils.parseInt(s), ""))
            .withAll(s -> !s.isEmpty(), newResult::add);
        else
            newResult.addAll(result);
        // sortGrouped from LogData orders the final list for the column.
        return sortGrouped(newResult, col);
    }
    /**
     * Hands LogData the locale's texts for attempted actions without rights.
     */
    protected String[] illegalLogInfo(){ return LC.illegalLogInfo; }
    /**
     * Gives LogData the whole locale instance, whose public arrays hold the message templates.
     */
    protected Object localeObject() { return LC; }

    /**
     * A null date means the whole log. Otherwise the prompt ends with the short form of the date.
     * Nothing is erased until the user confirms.
     */
    @Override public void erase(LocalDate date, LogViewer viewer) {
        // For example, a date yields LC.eraseUntilConfirm followed by DMUtils.strDateShort(date),
        // while null yields LC.eraseConfirm alone.
        String confirmText = date != null ? LC.eraseUntilConfirm + DMUtils.strDateShort(date) : LC.eraseConfirm;
        FDL.confirm(confirmText, val -> {
            // The callback receives the user's answer. false leaves the log untouched and only
            // reports that it was not cleared.
            if (val) {
                // logEraseAdmin receives the same date, or null for everything. Its boolean result
                // picks which of the two messages is shown.
                if (FDL.admin().logEraseAdmin(date))
                    FDL.info(LC.logErased);
                else FDL.info(LC.logNotErased);
                // The total is recounted whether or not erasing succeeded, and only then is the
                // viewer told to reset, so the count it shows reflects the store after the
                // attempt.
                totalCnt = FDL.admin().logCount(new SecQuery(null));
                viewer.afterClear();
            } else FDL.info(LC.logNotErased);
        });
    }
    /**
     * Joins a prefix with the object kind. Event 601 with isID true gives "ID " followed by
     * LC.ofUser; with isID false it gives LC.name, a space, then LC.ofUser. An event with no kind
     * leaves a trailing space after the prefix.
     */
    public String objectTitle(int event, boolean isID) {
        return (isID ? "ID" : LC.name) + " " + ObjectTitle.objectTitle(event);
    }
    /**
     * Delegates to ObjectTitle, which returns "" for events it does not cover.
     */
    public String objectName(int event, long id){
        return ObjectTitle.objectName(event, id);
    }
    /**
     * Maps event codes to the kind of object their id refers to. The sets are static and shared by
     * every instance.
     */
    private static class ObjectTitle{
        private static Set<Integer> nodeEvents;
        private static Set<Integer> userEvents;
        private static Set<Integer> groupEvents;
        /**
         * Builds all three sets on first use. Checking only nodeEvents is enough because the three
         * are assigned together in the same block.
         */
        private static void init(){
            if(nodeEvents == null){
                // Codes in one set share a lookup path in objectName and a kind word in
                // objectTitle. Both methods test nodeEvents first, so a code placed in two sets
                // would follow the first match.
                nodeEvents = Set.of(201,202,204,301,302,303,304,305,306,307,308,309,310,312,315,609);
                userEvents = Set.of(601,602,603,604,605);
                groupEvents = Set.of(606,607,608);
            }
        }
        /**
         * Checks run in a fixed order, the sets first and then single codes, and the first match
         * decides. A lookup that finds nothing gives "-", and an event outside every case gives
         * "". Task, attribute and rest ids are narrowed from long to int.
         */
        private static String objectName(int idEvent, long idNode){
            init();
            if(nodeEvents.contains(idEvent))
                return FDL.node().path(idNode);
            if(userEvents.contains(idEvent)){
                User usr = FDL.admin().user(idNode, false);
                // A user is shown as the name followed by the login passed through
                // DMUtils.wrapRnd.
                return usr == null ? "-" : usr.name + " " + DMUtils.wrapRnd(usr.login);
            }
            if(groupEvents.contains(idEvent)){
                Group group = FDL.admin().group(idNode);
                return group == null ? "-" : group.name;
            }
            if(idEvent == 617) {
                Role role = FDL.admin().role(idNode);
                return role == null ? "-" : role.name;
            }
            if(idEvent == 511) {
                Task task = FDL.conf().task((int)idNode);
                return task == null ? "-" : task.name;
            }
            if(idEvent == 502) {
                String label = FDL.conf().attrName((int)idNode);
                // An empty label is treated the same as a missing one.
                return label == null || label.isEmpty() ? "-" : label;
            }
            if(idEvent == 316 || idEvent == 318) {
                Rest rest = FDL.conf().rest((int)idNode);
                return rest == null ? "-" : rest.name;
            }
            return "";
        }
        /**
         * Uses the same code grouping and order as objectName but returns the locale's kind word.
         * Events 316 and 318 get the fixed text "API" whatever the locale.
         */
        private static String objectTitle(int idEvent) {
            init();
            // Fetches its own locale, since this static nested class cannot reach the outer
            // instance's LC.
            Locale LC = Locale.OF();
            if(nodeEvents.contains(idEvent)) return LC.ofNode;
            if(userEvents.contains(idEvent)) return LC.ofUser;
            if(groupEvents.contains(idEvent)) return LC.ofGroup;
            if(idEvent == 617) return LC.ofRole;
            if(idEvent == 511) return LC.ofTask;
            if(idEvent == 502) return LC.ofDict;
            if(idEvent == 316 || idEvent == 318) return "API";
            return "";
        }
    }
    /**
     * Only events 203 and 402 have their info run through placeholder replacement. All others keep
     * exactly what LogData.parseInfo produced. Each braced token is swapped for the matching
     * locale word; for example "{AND}" becomes LC.and.
     */
    @Override public String parseInfo(LogEvent event){
        String info = super.parseInfo(event);
        if(event.event == 203 || event.event == 402)
            info = info
                    .replace("{EMPTY_QUERY}", LC.emptyQuery)
                    .replace("{AND}", LC.and)
                    .replace("{OR}", LC.or)
                    .replace("{FROM}", LC.from)
                    .replace("{TO}", LC.to)
                    .replace("{CATALOG_NAME}", LC.catalogName)
                    .replace("{CREATION_DATE}", LC.creationDate)
                    .replace("{CHANGING_DATE}", LC.changingDate)
                    .replace("{ALL_ATTRS}", LC.allAttrs)
            ;
        return info;
    }
    /**
     * Default Russian texts for the viewer. Every field is public and non-final, so any code
     * holding an instance can replace a value.
     */
    public static class Locale{
        public String logViewing = "Просмотр журнала событий";
        public String date = "Дата";
        public String event ="Событие";
        public String category = "Категория";
        public String userId = "ID пользователя";
        public String user = "Пользователь";
        public String host = "Компьютер";
        public String objectId = "ID объекта";
        public String info = "Информация";
        public String details = "Детали";
        public String roleId = "ID роли";
        public String role = "Роль";
        public String currentUserName = "Текущее имя пользователя";
        public String noUser = "Пользователь отсутствует";
        public String roleName = "Наименование роли";

        public String eraseConfirm = "Вы действительно хотите очистить весь журнал Безопасности?";
        public String eraseUntilConfirm = "Вы действительно хотите очистить журнал Безопасности до ";
        public String logErased = "Журнал очищен";
        public String logNotErased = "Журнал не был очищен";
        public String name = "Наименование";
        public String ofNode = "раздела";
        public String ofUser = "пользователя";
        public String ofGroup = "группы";
        public String ofRole = "роли";
        public String ofTask = "задания";
        public String ofDict = "словаря";

        public String emptyQuery = "пустой запрос";
        public String and = "И";
        public String or = "ИЛИ";
        public String from = "от";
        public String to = "до";
        public String catalogName = "Название в каталоге";
        public String creationDate = "Дата создания";
        public String changingDate = "Дата изменения";
        public String allAttrs = "Все атрибуты";
        /**
         * Seven entries, one per hundreds group from 1xx to 7xx as the trailing comments mark.
         * categories() reads entry key - 1.
         */
        public String[] logCategories = new String[]{
            "Доступ",          // 100
            "Чтение",          // 200
            "Запись",          // 300
            "Вывод",           // 400
            "Настройка",       // 500
            "Администрирование", // 600
            "Конфигурирование", // 700
        };
        /**
         * Message templates with %s slots, picked by position as the trailing numbers show.
         * Inserting or moving an entry changes which message an index yields.
         */
        public String[] li102 = new String[] {
            "Пользователь '%s' не найден",
            "Пользователь '%s' заблокирован",                // 1
            "Нет прав на просмотр корневого раздела у пользователя '%s'", // 2
            "Пользователь '%s' ввел неправильный пароль",    // 3
            "Недостаточно прав для входа '%s'"               // 4
        };
        /**
         * The empty strings hold indexes 0 to 3 so that the only real message stays at index 4.
         */
        public String[] li105 = new String[] {
            "",
            "",
            "",
            "",
            "Недостаточно прав для входа '%s'"               // 4
        };
        /**
         * Holds the same five templates at the same positions as li102.
         */
        public String[] li108 = new String[] {
            "Пользователь '%s' не найден",
            "Пользователь '%s' заблокирован",                // 1
            "Нет прав на просмотр корневого раздела у пользователя '%s'", // 2
            "Пользователь '%s' ввел неправильный пароль",    // 3
            "Недостаточно прав для входа '%s'"               // 4
        };
        public String[] li201 = new String[] {
            "Просмотр ссылки, подключенной к разделу '%s' (название файловой ячейки '%s')", // 0
            "Просмотр файла, подключенного к разделу '%s' (название файловой ячейки '%s')"  // 1
        };
        public String[] li202 = new String[] {
            "Открыто окно просмотра свойств раздела '%s'"
        };
        /**
         * Entry 3 takes two values, the query and the type. The other entries take one.
         */
        public String[] li203 = new String[] {
            "Сохранен поисковый запрос '%s'",
            "Удален сохраненный поисковый запрос '%s'",
            "Выполнен поисковый запрос '%s' по всем разделам",
            "Выполнен поисковый запрос '%s' по разделам типа '%s'"
        };
        public String[] li301 = new String[] {
            "Создан раздел: '%s' с заполненными атрибутами", // 0
            "Создан раздел: '%s'"                            // 1
        };
        public String[] li302 = new String[] {
            "Изменен порядок подразделов раздела '%s'",      // 0
            "Подразделы раздела '%s' отсортированы по алфавиту",   // 1
            "Изменена карточка атрибутов раздела: '%s'",     // 2
            "Изменен атрибут '%s' раздела '%s'"              // 3
        };
        public String[] li303 = new String[] {
            "Изменена метка раздела '%s' на '%s'"
        };
        /**
         * Entry 0 takes a source and a target. Entry 1 names only the parent that was copied.
         */
        public String[] li304 = new String[] {
            "Раздел '%s' скопирован в раздел '%s' со всеми подразделами",
            "Раздел создан в результате копирования родительского раздела '%s'"   // 1
        };
        public String[] li305 = new String[] {
            "Раздел '%s' перемещен в раздел '%s'"
        };
        /**
         * Entries 3 and 4 mark moves to the bin. Entries 1 and 2 mark deletions.
         */
        public String[] li306 = new String[] {
            "Раздел id '%s' удален в результате удаления типа раздела '%s'",
            "Удален раздел '%s' со всеми подразделами",        // 1
            "Удален раздел '%s' в результате удаления родительского раздела (очистки корзины)", // 2
            "Раздел '%s' перемещен в корзину вместе с подразделами",          // 3
            "Раздел '%s' перемещен в корзину в результате удаления родительского раздела" // 4
        };
        public String[] li307 = new String[] {
            "Тип объекта '%s' изменен с '%s' на '%s'"
        };
        public String[] li308 = new String[] {
            "В раздел '%s' добавлена файловая ячейка '%s'",       // 0
            "В раздел '%s' добавлена файловая ячейка (ссылка) '%s'",// 1
            "В раздел '%s' добавлен файл в ячейку '%s'",          // 2
            "В раздел '%s' добавлена ссылка на файл в ячейку '%s'"// 3
        };
        /**
         * Positions run from 0 to 18 as marked. Several entries, such as 0, 6 and 12, take three
         * values while others take two.
         */
        public String[] li309 = new String[] {
            "Пользователь '%s' подписался на рассылку на файл '%s' раздела '%s'",     // 0
            "Пользователь '%s' отписался от рассылки на файл '%s' раздела '%s'",      // 1
            "Изменен файл в файловой ячейке '%s' раздела '%s'",                       // 2
            "Пересчитан размер файла в БД для раздела %s (ячейка '%s') на основе размера файла в хранилище",  // 3
            "Файловая ячейка раздела '%s' (номер %s) переименована из '%s' в '%s'",   // 4
            "Изменены настройки подключения файлов к разделу: '%s'",                  // 5
            "Создана новая версия %s файла '%s' раздела '%s'",                        // 6
            "Добавлен комментарий к версии %s файла '%s' раздела '%s'",               // 7
            "Добавлен комментарий к файлу '%s' раздела '%s'",                         // 8
            "Для версии '%s' файла '%s' раздела '%s' установлен признак официальной", // 9
            "Для версии '%s' файла '%s' раздела '%s' удален признак официальной",      // 10
            "Изменена версия файла '%s' раздела '%s'",                                // 11
            "Удалена версия %s файла '%s' раздела '%s'",                              // 12
            "Для файла '%s' раздела '%s' установлен признак участия в экспорте",      // 13
            "Для файла '%s' раздела '%s' удален признак участия в экспорте",          // 14
            "Для файла '%s' раздела '%s' установлен признак доступа извне системы",   // 15
            "Для файла '%s' раздела '%s' удален признак доступа извне системы",       // 16
            "Подписание файла, подключенного к разделу '%s' (название файловой ячейки '%s')", //17
            "Удаление подписи файла, подключенного к разделу '%s' (название файловой ячейки '%s')" //18
        };
        public String[] li310 = new String[] {
            "Удалена файловая ячейка раздела '%s'",     // 0
            "Удален файл в файловой ячейке '%s' раздела '%s'" // 1
        };
        public String[] li311 = new String[] {
            "Произведен импорт конфигурации",                      // 0
            "Запущен импорт файловой директории в раздел '%s'",    // 1
            "Запущен импорт пакета в объект '%s'"                  // 2
        };
        public String[] li313 = new String[] {
            "Процесс запущен - '%s' (%s)"
        };
        public String[] li314 = new String[] {
            "Процесс '%s'(%s) прерван пользователем"
        };
        public String[] li315 = new String[] {
            "Выполнено действие. %s"
        };
        /**
         * Both texts are fixed and take no values.
         */
        public String[] li316 = new String[] {
            "Выполнен аварийный поток",                            // 0
            "Выполнен основной поток"                              // 1
        };
        public String[] li317 = new String[] {
            "Отправка ссылки на раздел '%s' по электронной почте", // 0
            "Отправка ссылки на файл '%s', подключенный к разделу '%s' по электронной почте", // 1
            "Отправка файла '%s', подключенного к разделу '%s' по электронной почте" // 2
        };
        /**
         * Fixed texts with no slots.
         */
        public String[] li318 = new String[] {
            "Kafka - REST API не найдено",                         // 0
            "REST API или функция не найдены",                     // 1
            "Ошибка авторизации"                                   // 2
        };
        public String[] li401 = new String[] {
            "Запущен отчет по шаблону '%s' (раздел '%s')"
        };
        public String[] li402 = new String[] {
            "Выполнен пользовательский отчет '%s' по всем разделам",         // 0
            "Выполнен пользовательский отчет '%s' по разделам типа '%s'"     // 1
        };
        public String[] li403 = new String[] {
            "Произведен экспорт пользователей в модуле Администратор",    // 0
            "Запущен экспорт пакета, раздел '%s'"            // 1
        };
        public String[] li502 = new String[] {
            "Изменен словарь '%s'"
        };
        public String[] li507 = new String[] {
            "Изменены правила каталогизации типа раздела '%s'"
        };
        public String[] li508 = new String[] {
            "Изменены параметры детализации журнала безопасности"
        };
        public String[] li509 = new String[] {
            "Изменены параметры отправки email"
        };
        public String[] li510 = new String[] {
            "Изменены параметры соединения с Apache Kafka"
        };
        /**
         * Index 0 and index 1 each take one task name.
         */
        public String[] li511 = new String[] {
            "Изменены настройки задания '%s'",                 // 0
            "Изменены настройки запуска задания '%s'"           // 1
        };
        public String[] li512 = new String[] {
            "Запущен пересчет атрибута '%s' (id = %s) типа объекта '%s'"
        };
        public String[] li513 = new String[] {
            "Запущена нормализация атрибута '%s' (id = %s)"
        };
        public String[] li514 = new String[] {
            "Изменены параметры двухфакторной аутентификации"
        };
        public String[] li601 = new String[] {
            "Создан новый пользователь: '%s'",                            // 0
            "Добавлен новый пользователь из Active Directory: '%s'"       // 1
        };
        /**
         * Entries 0 and 6 take two values. The rest take one or none.
         */
        public String[] li602 = new String[] {
            "Пользователь '%s' переименован в '%s'",                      // 0
            "Завершен сеанс пользователя '%s'",                           // 1
            "Пользователь '%s' заблокирован",                             // 2
            "Пользователь '%s' разблокирован",                            // 3
            "Изменены основные параметры пользователя '%s'",              // 4
            "Удалена дата блокировки пользователя '%s'",                  // 5
            "Установлена дата '%s' блокировки пользователя '%s'",         // 6
            "Изменены персональные данные пользователя '%s'",             // 7
            "Изменен состав ролей пользователя '%s'",                     // 8
            "Изменен пароль пользователя '%s'",                           // 9
            "Изменен состав групп пользователя '%s'",                     // 10
            "Пользователь '%s' заблокирован из-за ввода 3 неправильных паролей" // 11
        };
        public String[] li604 = new String[] {
            "Пользователь ввел неправильный старый пароль"
        };
        public String[] li605 = new String[] {
            "Удален пользователь '%s'"
        };
        public String[] li606 = new String[] {
            "Добавлена новая группа из Active Directory '%s'",                                 // 0
            "Добавлена новая группа из Active Directory '%s' вместе со всеми пользователями",  // 1
            "Создана новая группа '%s'"                                                        // 2
        };
        public String[] li607 = new String[] {
            "Изменен состав пользователей группы '%s'",       // 0
            "Группа '%s' переименована в '%s'",               // 1
            "Изменено описание группы '%s'",                  // 2
            "Изменены права группы '%s'",                     // 3
            "Изменен состав пользователей группы '%s'"        // 4
        };
        public String[] li608 = new String[] {
            "Удалена группа '%s'"
        };
        /**
         * Entry 0 takes one value; entries 1 and 2 take a node and a group.
         */
        public String[] li609 = new String[] {
            "Изменены параметры доступа к файлу '%s'",                                         // 0
            "Изменены права на раздел '%s' со всеми подразделами для группы '%s'",             // 1
            "Изменены права на раздел '%s' для группы '%s'"                                    // 2
        };
        /**
         * Entry 1 takes the date up to which the log was cleared.
         */
        public String[] li611 = new String[] {
            "Полностью очищен журнал Безопасности",           // 0
            "Очищен журнал Безопасности до '%s'"              // 1
        };
        public String[] li614 = new String[] {
            "Запущена процедура очистки файлового хранилища",               // 0
            "Запущена процедура переиндексирования файлового хранилища"     // 1
        };
        public String[] li617 = new String[] {
            "Изменен состав пользователей роли '%s'"
        };
        /**
         * Index 0 is left empty so that the first real message sits at index 1. Most entries take
         * an old and a new value.
         */
        public String[] ld602 = new String[] {
            "",                                                                             // 0
            "Стартовый узел изменен с '%s' на '%s'",
            "Параметры двухфакторной аутентификации изменены с '%s' на '%s'",
            "Имя изменено с '%s' на '%s'",
            "Фамилия изменена с '%s' на '%s'",
            "Отчество изменено с '%s' на '%s'",
            "Личный телефон изменен с '%s' на '%s'",
            "Рабочий телефон изменен с '%s' на '%s'",
            "Электронная почта изменена с '%s' на '%s'",
            "Примечание администратора изменено с '%s' на '%s'",
            "Дата рождения изменена с '%s' на '%s'",
            "Изменена фотография пользователя",
            "Добавлены роли: '%s'",
            "Удалены роли: '%s'",
            "Полное имя изменено с '%s' на '%s'",
            "Описание изменено с '%s' на '%s'",
            "Подразделение изменено с '%s' на '%s'",
            "Рассылка уведомлений подключена",
            "Рассылка уведомлений отключена",
            "Добавлены группы: '%s'",
            "Удалены группы: '%s'",
            "Пользователь был исключен из группы '%s'",
            "Пользователь был включен в группу '%s'",
            "Пользователь был исключен из роли '%s'",
            "Для пользователя была добавлена роль '%s'"
        };
        /**
         * Index 0 is empty. Indexes 4 to 17 add a right and 18 to 31 remove the same rights in the
         * same order, so a removal sits 14 places after its addition.
         */
        public String[] ld607 = new String[] {
            "",                                                               // 0
            "Значение изменено с '%s' на '%s'",                               // 1
            "Добавлены пользователи: '%s'",                                   // 2
            "Удалены пользователи: '%s'",                                     // 3
            "добавлено право 'Вход в Администратор'",                         // 4
            "добавлено право 'Настройка отчетов по шаблону'",                 // 5
            "добавлено право 'Настройка правил каталогизации'",               // 6
            "добавлено право 'Пользовательские отчеты'",                      // 7
            "добавлено право 'Поиск'",                                        // 8
            "добавлено право 'Запуск отчетов по шаблону'",                    // 9
            "добавлено право 'Импорт файловой директории'",                   // 10
            "добавлено право 'Импорт пакета'",                                // 11
            "добавлено право 'Экспорт пакета'",                               // 12
            "добавлено право 'Работа с Конфигуратором'",                      // 13
            "добавлено право 'Не отображать структуру каталога'",             // 14
            "добавлено право 'Редактирование словарей'",                      // 15
            "добавлено право 'Настройка шаблонов процессов'",                 // 16
            "добавлено право 'Мониторинг процессов'",                         // 17
            "удалено право 'Вход в Администратор'",                           // 18
            "удалено право 'Настройка отчетов по шаблону'",                   // 19
            "удалено право 'Настройка правил каталогизации'",                 // 20
            "удалено право 'Пользовательские отчеты'",                        // 21
            "удалено право 'Поиск'",                                          // 22
            "удалено право 'Запуск отчетов по шаблону'",                      // 23
            "удалено право 'Импорт файловой директории'",                     // 24
            "удалено право 'Импорт пакета'",                                  // 25
            "удалено право 'Экспорт пакета'",                                 // 26
            "удалено право 'Работа с Конфигуратором'",                        // 27
            "удалено право 'Не отображать структуру каталога'",               // 28
            "удалено право 'Редактирование словарей'",                        // 29
            "удалено право 'Настройка шаблонов процессов'",                   // 30
            "удалено право 'Мониторинг процессов'",                           // 31
            "Пользователь '%s' был исключен из группы",                       // 32
            "В группу был добавлен пользователь '%s'"                         // 33
        };
        /**
         * Index 0 takes three values. The rest are fixed texts in pairs, the first of each pair
         * setting a flag and the second removing it.
         */
        public String[] ld609 = new String[] {
            "Просмотр: '%s', редактирование: '%s', рассылка: '%s'",      // 0
            "видимость раздела - установлено",                                     // 1
            "видимость раздела - удалено",                                         // 2
            "просмотр свойств раздела - установлено",                              // 3
            "просмотр свойств раздела - удалено",                                  // 4
            "просмотр карточки - установлено",                                     // 5
            "просмотр карточки - удалено",                                         // 6
            "переименование раздела - установлено",                                // 7
            "переименование раздела - удалено",                                    // 8
            "изменение карточки - установлено",                                    // 9
            "изменение карточки - удалено",                                        // 10
            "создание раздела - установлено",                                      // 11
            "создание раздела - удалено",                                          // 12
            "удаление раздела (в т.ч. подразделов) - установлено",                  // 13
            "удаление раздела (в т.ч. подразделов) - удалено",                      // 14
            "копирование раздела - установлено",                                   // 15
            "копирование раздела - удалено",                                       // 16
            "изменение прав доступа к разделу - установлено",                      // 17
            "изменение прав доступа к разделу - удалено",                          // 18
            "запуск отчетов - установлено",                                        // 19
            "запуск отчетов - удалено",                                            // 20
            "просмотр подключенного файла - установлено",                          // 21
            "просмотр подключенного файла - удалено",                              // 22
            "изменение подключенного файла - установлено",                         // 23
            "изменение подключенного файла - удалено",                             // 24
            "подключение файла - установлено",                                     // 25
            "подключение файла - удалено",                                         // 26
            "удаление файла - установлено",                                        // 27
            "удаление файла - удалено",                                            // 28
            "просмотр первого файла - установлено",                                // 29
            "просмотр первого файла - удалено"                                     // 30
        };
        /**
         * Index 0 is empty, so messages start at index 1.
         */
        public String[] ld617 = new String[] {
            "",                                   // 0
            "Пользователь '%s' был исключен из роли",
            "Для роли добавлен пользователь '%s'",
            "Добавлены пользователи: '%s'",
            "Удалены пользователи: '%s'"
        };
        /**
         * Index 0 is empty. Indexes 1, 5 and 6 are fixed texts and the others take one value.
         */
        public String[] ld601 = new String[] {
            "",                                     // 0
            "Параметры пользователя",
            "полное имя пользователя: '%s'",
            "описание: '%s'",
            "подразделение: '%s'",
            "пользователь заблокирован",
            "уведомления отключены"
        };
        public String[] ld203 = new String[] {
            "Найдено: %s"
        };
        /**
         * Entry 2 takes three values, entries 1 and 4 take two, and the rest take one.
         */
        public String[] ld302 = new String[] {
            "изменено значение флажка наследования атрибута '%s'",                      // 0
            "метка раздела изменена по правилам каталогизации с '%s' на '%s'",          // 1
            "изменено значение ссылки (таблицы ссылок) '%s' с '%s' на '%s'",            // 2
            "изменено значение таблицы '%s'",                                           // 3
            "значение атрибута '%s' изменено c '%s' на '%s'",                           // 4
            "Новое значение атрибута: '%s'"                                             // 5
        };
        public String[] ld309 = new String[] {
            "Старый размер файла: %s, новый размер %s",          // 0
            "настройки сброшены",                                // 1
            "старое значение: '%s', новое значение: '%s'"        // 2
        };
        public String[] ld310 = new String[] {
            "Имя удаленного файла в хранилище: '%s'"
        };
        public String[] ld311 = new String[] {
            "Сервер: '%s', база данных: '%s', автор: '%s', дата импорта: '%s', комментарий: '%s'"
        };
        public String[] ld317 = new String[] {
            "Адресаты: '%s', тема: '%s', текст письма: '%s'"
        };
        public String[] ld402 = new String[] {
            "Найдено: %s"
        };
        /**
         * Entries 4 and 5 take a bare count. Entry 2 takes an old and a new value.
         */
        public String[] ld502 = new String[] {
            "Добавлено значение '%s'",                                   // 0
            "Удалено значение '%s'",                                     // 1
            "Значение изменено с '%s' на '%s'",                          // 2
            "Изменен порядок значений в словаре",                        // 3
            "Импорт завершен, добавлено %s значений",                    // 4
            "Импорт завершен, словарь из %s значений создан заново"      // 5
        };
        /**
         * Index 0 is empty. Index 3 takes one value and the others take two.
         */
        public String[] ld507 = new String[] {
            "",
            "Тип каталогизации изменен с '%s' на '%s'",
            "Метка изменена с '%s' на '%s'",
            "Изменено дерево каталогизации (%s)"
        };
        public String[] ld508 = new String[] {
            "Значение изменено с '%s' на '%s'"
        };
        /**
         * Six entries in a fixed order, each taking an old and a new value.
         */
        public String[] ld509 = new String[] {
            "SMTP_SERVER изменен с '%s' на '%s'",               // 0
            "SMTP_PORT изменен с '%s' на '%s'",                 // 1
            "поле FROM изменено с '%s' на '%s'",                // 2
            "поле FROM_NAME изменено с '%s' на '%s'",           // 3
            "поле USER_NAME изменено с '%s' на '%s'",           // 4
            "поле PASSWORD изменено с '%s' на '%s'"             // 5
        };
        /**
         * The trailing numbers count from 1, so entry n sits at array index n - 1. Entries 12, 13,
         * 17 and 65 contain %s slots that expect values.
         */
        public String[] illegalLogInfo = new String[]{
            "Попытка осуществить поиск без соответствующих прав",                   // 1
            "Попытка создания раздела без прав на создание",                        // 2
            "Попытка изменить карточку атрибутов без прав на редактирование",       // 3
            "Попытка переименовать раздел без прав на переименование",              // 4
            "Попытка скопировать раздел без прав на копирование",                    // 5
            "Попытка переместить раздел без соответствующих прав",                   // 6
            "Попытка удалить раздел без прав на удаление",                           // 7
            "Попытка изменить тип раздела без прав на изменение",                    // 8
            "Попытка добавить файл (файловую ячейку) к разделу без прав на добавление файлов", // 9
            "Попытка изменить файл раздела без соответствующих прав",                // 10
            "Попытка удалить файл (файловую ячейку) раздела без прав на удаление файлов",     // 11
            "Попытка запустить процесс '%s' при отсутствии прав",                    // 12
            "Попытка остановки процесса '%s (%s)' без прав администрирования",       // 13
            "Попытка выполнить пользовательский отчет при отсутствии прав",          // 14
            "Попытка экспорта без соответствующих прав",                             // 15
            "Попытка работать со словарем без прав на администрирование словарей",   // 16
            "Попытка изменить правила каталогизации типа раздела '%s' без прав на администрирование", // 17
            "Попытка изменить параметры детализации журнала безопасности без прав на администрирование", // 18
            "Попытка настроить параметры отправки email без прав на администрирование",                 // 19
            "Попытка настроить параметры подключения к Kafka без прав на администрирование",            // 20
            "Попытка обновить настройки задания без прав на администрирование",                         // 21
            "Попытка настроить параметры двухфакторной аутентификации без прав на администрирование",   // 22
            "Попытка создать пользователя без прав на администрирование",                   // 23
            "Попытка изменения атрибутов пользователя без прав на администрирование",       // 24
            "Попытка удалить пользователя без прав на администрирование",                   // 25
            "Попытка создать группу без прав на администрирование",                          // 26
            "Попытка изменения параметров группы без прав на администрирование",             // 27
            "Попытка удалить группу без прав на администрирование",                          // 28
            "Попытка изменить права на раздел без соответствующих прав",                    // 29
            "Попытка запуска мониторинга пользователей без прав на администрирования",    // 30
            "Попытка очистки журнала безопасности без прав на администрирование",         // 31
            "Попытка запустить индексирование поисковых атрибутов без прав на администрирование", // 32
            "Попытка изменить состав пользователей роли без прав на администрирование",    // 33
            "Попытка создания типа раздела без прав на конфигурирование",                 // 34
            "Попытка переименовать тип раздела без прав на конфигурирование",             // 35
            "Попытка изменения типа раздела без прав на конфигурирование",                // 36
            "Попытка экспорта/импорта конфигурации без прав на конфигурирование",          // 37
            "Попытка удалить тип раздела без прав на конфигурирование",                    // 38
            "Попытка создания атрибута без прав на конфигурирование",                      // 39
            "Попытка переименовать атрибут без прав на конфигурирование",                   // 40
            "Попытка удалить атрибут без прав на конфигурирование",                         // 41
            "Попытка создания события без прав на конфигурирование",                        // 42
            "Попытка изменить событие без прав на конфигурирование",                        // 43
            "Попытка удалить событие без прав на конфигурирование",                         // 44
            "Попытка создания роли без прав на конфигурирование",                           // 45
            "Попытка изменения роли без прав на конфигурирование",                          // 46
            "Попытка удалить роль без прав на конфигурирование",                            // 47
            "Попытка работать с диаграммами без прав на конфигурирование",                  // 48
            "Попытка очистки журнала конфигурирования без прав на конфигурирование",        // 49
            "Попытка создания задания без прав на конфигурирование",                        // 50
            "Попытка удалить задание без прав на конфигурирование",                         // 51
            "Попытка изменить настройки атрибута без прав на конфигурирование",             // 52
            "Попытка изменить общие настройки без прав на конфигурирование",                // 53
            "Попытка изменить меню без прав на конфигурирование",                           // 54
            "Попытка изменить панель инструментов без прав на конфигурирование",            // 55
            "Попытка создать папку без прав на конфигурирование",                           // 56
            "Попытка работать с папками без прав на конфигурирование",                      // 57
            "Попытка удалить папку без прав на конфигурирование",                            // 58
            "Попытка сохранения формы без прав на конфигурирование",                        // 59
            "Попытка создания модального окна без прав на конфигурирование",                // 60
            "Попытка изменения модального окна без прав на конфигурирование",               // 61
            "Попытка удалить модальное окно без прав на конфигурирование",                  // 62
            "Попытка создания шаблона процесса без прав на настройку процессов",            // 63
            "Попытка сохранения шаблона процесса без прав на настройку процессов",          // 64
            "Попытка удалить шаблон процесса %s без прав на настройку процессов",           // 65
            "Попытка создания REST API без прав на конфигурирование",                       // 66
            "Попытка изменения REST API без прав на конфигурирование",                      // 67
            "Попытка удалить REST API без прав на конфигурирование"                        // 68
        };

        /**
         * Obtained through DmData.LC with the key "admin.log" and the Locale class, then cast.
         * Both the outer class and ObjectTitle call it, so each call site holds its own reference.
         */
        private static Locale OF() {
            return (Locale) DmData.LC("admin.log", Locale.class);
        }
    }
}
