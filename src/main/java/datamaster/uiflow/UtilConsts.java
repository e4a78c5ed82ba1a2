/*
 * Static helpers and constant tables for the UI layer, with the user-visible text held in the
 * nested Locale instance. Command ids come in three ranges: menu actions from 1000 up, admin
 * actions from 0 up, and toolbar buttons counting down from -2. The static methods fetch Locale
 * through Locale.OF() on every call and delegate to it. Locale pairs its string arrays with the id
 * arrays by position, and it builds and caches its maps and lists in its own fields on first use.
 * parseActionCode turns "type/function" strings into numeric ids, and oldTbFun remaps small
 * toolbar codes.
 */
package datamaster.uiflow;

import datamaster.db.dataobjects.Attr;
import datamaster.db.structs.Enums;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.Map;

/** Класс-функции */
public class UtilConsts
{
   /** Стандартные атрибуты первого уровня */
   public static List<Attr> userAttrs() { return Enums.AttrsUser.attrs(Locale.OF().scriptUserAttrs); }

   /** Стандартные атрибуты группы */
   public static List<Attr> attrGroups() { return Enums.AttrsGroup.attrs(Locale.OF().scriptGroupAttrs); }

   /** Имя ID пользователя для скрипта */
   public static String attrsUserTitle(int id) {
      // Returns the name of the first user attribute whose id matches, or "" when none does. Every
      // call rebuilds the list through userAttrs().
      return StreamDM.streamDM(userAttrs()).filter(ai -> ai.id == id).mapFirst(ai -> ai.name, "");
   }

   public static int attrsUserType(int id) {
      // Same lookup as attrsUserTitle, but returns the attribute's atp, or -1 when the id is not
      // in the list.
      return StreamDM.streamDM(userAttrs()).filter(ai -> ai.id == id).mapFirst(ai -> ai.atp, -1);
   }

   /** Заполнение атрибутов первого уровня для действия */
   public static void fillUserAttrs(List<Attr> lst, int act) {
      final List<Integer> attrs = Enums.AttrsUser.scriptActionAttrs(act);
      // Appends to the caller's list rather than replacing it, so calling twice duplicates
      // entries. Each id costs two scans of the user attribute list, one for the title and one for
      // the type, and an id with no match is still added, with name "" and type -1.
      StreamDM.streamDM(attrs).forEach(ua -> lst.add(Attr.of(ua, attrsUserTitle(ua), attrsUserType(ua))));
   }

   /** Имя ID группы для скрипта */
   public static String attrsGroupTitle(int id) {
      // Builds the same list that attrGroups() returns, then takes the first name with a matching
      // id, or "".
      return StreamDM.streamDM(Enums.AttrsGroup.attrs(Locale.OF().scriptGroupAttrs))
         .filter(ai -> ai.id == id).mapFirst(ai -> ai.name, "");
   }

   public static int attrsGroupType(int id) {
      // Returns the matching group attribute's atp, or -1 when the id is unknown.
      return StreamDM.streamDM(attrGroups()).filter(ai -> ai.id == id)
         .mapFirst(ai -> ai.atp, -1);
   }

   /** Заполнение атрибутов группы для действия */
   public static void fillGroupAttrs(List<Attr> lst, int act) {
      final List<Integer> attrs = Enums.AttrsGroup.scriptActionAttrs(act);
      // Works like fillUserAttrs, but takes its ids from Enums.AttrsGroup.scriptActionAttrs and
      // resolves them against the group attribute list.
      StreamDM.streamDM(attrs).forEach(ua -> lst.add(Attr.of(ua, attrsGroupTitle(ua), attrsGroupType(ua))));
   }

   /** Команды указывающие на процедуру */
   public final static class ActionCommands
   {
      /**
       * ADD_NODE through CLEAR_TRASH are chained by +1 and so occupy 1000..1008. The values later
       * in the class are either literals or offsets from earlier constants. For example,
       * TABLE_SORT = GO_FIRST + 21 = 1080, BPMN_START = 1082 and FILE_SIGN = GO_NODE + 13 = 1084.
       */
      public static final int ADD_NODE = 1000;
      public static final int ADD_NODE_CATALOG = ADD_NODE + 1;
      public static final int DEL = ADD_NODE_CATALOG + 1;
      public static final int SET_LABEL = DEL + 1;
      public static final int CUT = SET_LABEL + 1;
      public static final int COPY = CUT + 1;
      public static final int PASTE = COPY + 1;
      public static final int RESTORE = PASTE + 1;
      public static final int CLEAR_TRASH = RESTORE + 1;
      /**
       * Literal ids resume at 1010. The gaps between them are ids that this class gives no name
       * to.
       */
      public static final int PROPERTY = 1010;
      public static final int IMPORT = 1011;
      public static final int IMPORT_DIR = 1012;
      public static final int EXPORT = 1014;
      public static final int NAVIGATOR = 1018;
      public static final int SIDE_MENU = 1019;
      public static final int EXIT = 1020;
      public static final int FILES = 1021;
      public static final int FIND = 1025;
      public static final int REPORTS = 1028;
      public static final int ADMIN = 1032;
      public static final int HELP = 1033;
      public static final int ABOUT = 1034;
      public static final int VERSION = 1035;
      public static final int SET_PASSWORD = 1043;
      public static final int WORD_REPORTS = 1044;
      public static final int FILE_SUBSCRIBE = 1045;

      /**
       * GO_BACK to SAVE run contiguously from 1057 to 1065.
       */
      public static final int GO_BACK = 1057;
      public static final int GO_FORWARD = 1058;
      public static final int GO_FIRST = 1059;
      public static final int GO_PREV = 1060;
      public static final int GO_NEXT = 1061;
      public static final int GO_LAST = 1062;
      public static final int GO_DOWN = 1063;
      public static final int GO_UP = 1064;
      public static final int SAVE = 1065;
      public static final int GO_NODE = 1071;
      /** Экспорт таблицы */
      public static final int TABLE_EXPORT = 1075;
      /** Сортировка */
      public static final int TABLE_SORT = GO_FIRST + 21;
      /** Запуск процесса из карточки [1082] */
      public static final int BPMN_START = TABLE_SORT + 2;
      /** Подписать файл по кнопке из карточки */
      public static final int FILE_SIGN = GO_NODE + 13;
      /** Подписать все файлы папки */
      public static final int FILE_SIGN_ALL = FILE_SIGN + 1;
      /** Сохранить файл */
      public static final int FILE_SAVE = 1086;
      /** Версии файла */
      public static final int FILE_VERSIONS = FILE_SAVE + 1;
      /** Добавить версию файла */
      public static final int FILE_ADD_VERSION = FILE_VERSIONS + 1;
      /** Переслать файл по email */
      public static final int FILE_MAIL = FILE_ADD_VERSION + 1;
      /** Удалить файл */
      public static final int FILE_DEL = FILE_ADD_VERSION + 2;
      /** Открыть файл */
      public static final int FILE_VIEW = FILE_ADD_VERSION + 3;
      /** Права на файл */
      public static final int FILE_RIGHTS = 1092;
      /** Экспорт файлов */
      public static final int EXPORT_FILES = FILE_RIGHTS + 1;
      /** Просмотр файла */
      public static final int FILE_WORK = EXPORT_FILES + 1;
      /** Журнал изменений */
      public static final int ACTION_LOG = FILE_WORK + 1;
      /** Поиск в ячейке таблицы */
      public static final int SEARCH_SIMPLE = FILE_WORK + 2;
      /** Проверить все подписи файла */
      public static final int FILE_SIGN_CHECK = FILE_WORK + 3;
      /** Удалить все подписи файла */
      public static final int FILE_SIGN_DEL = FILE_WORK + 4;
      /** Добавить ссылку на файл в колонку таблицы */
      public static final int FILE_ADD_CELL = FILE_WORK + 5;
      /** Удалить ссылку на файл из таблицы */
      public static final int FILE_DEL_CELL = FILE_WORK + 6;

      /**
       * IMPORT_CSV and MASTER_DATA are derived from IMPORT_SCANS, giving 1101 and 1102.
       */
      public static final int IMPORT_SCANS = 1100;
      public static final int IMPORT_CSV = IMPORT_SCANS + 1;
      public static final int MASTER_DATA = IMPORT_SCANS + 2;

      /**
       * Builds an id-to-label map by position: ids[i] is paired with strings[i]. The strings array
       * must list its labels in exactly this order and must have at least ids.length entries.
       * Locale.menuCommands supplies 47 labels for these 47 ids. Inserting an id here without
       * inserting its label at the same index shifts every later label onto the wrong command.
       */
      private static Map<Integer, String> menuCommands(String[] strings) {
         final int[] ids = new int[] {
            ADD_NODE, ADD_NODE_CATALOG, DEL, SET_LABEL, CUT, COPY, PASTE, RESTORE, CLEAR_TRASH,
            FILES, PROPERTY, GO_BACK, TABLE_SORT, EXIT,
            FIND, IMPORT, IMPORT_DIR, EXPORT, REPORTS, WORD_REPORTS, SET_PASSWORD, ADMIN,
            HELP, ABOUT, VERSION, SAVE,
            GO_FORWARD, GO_NEXT, GO_DOWN, GO_FIRST, GO_LAST, GO_PREV, GO_UP, GO_NODE, TABLE_EXPORT, EXPORT_FILES, FILE_ADD_CELL,
            FILE_SIGN_ALL, FILE_DEL_CELL,
            FILE_ADD_VERSION, FILE_VERSIONS, FILE_MAIL, FILE_SAVE, FILE_RIGHTS, FILE_SIGN, FILE_SIGN_CHECK, FILE_SIGN_DEL
         };
         // intRange(0, ids.length) yields the indices 0..ids.length-1, one per id.
         return StreamDM.intRange(0, ids.length).toMap(i -> ids[i], i -> strings[i]);
      }
   }

   /**
    * Resolves a menu action id to its label through the Locale cache. Ids that are not in
    * ActionCommands.menuCommands get Locale.undefined.
    */
   public static String actionName(int idAction) { return Locale.OF().actionName(idAction); }

   /** Админские действия */
   public final static class AdminActions
   {
      /**
       * Admin action ids are small integers, and some values in the range, such as 10 or 15, are
       * not declared.
       */
      public static final int USER_ADD = 0;
      public static final int USER_ADD_AD = 1;
      public static final int GROUP_ADD = 2;
      public static final int RIGHTS_NAVIGATOR = 3;
      public static final int MONITOR_BPMN = 4;
      public static final int EXIT = 5;
      public static final int DICTS = 6;
      public static final int CATALOG_RULES = 7;
      public static final int RECALC_ATTRS = 8;
      public static final int NORMALIZE = 9;
      public static final int STORAGE_CLEAN = 11;
      public static final int RIGHTS_PROCESS = 12;
      public static final int REINDEX = 13;
      public static final int REINDEX_LAZY = 14;
      public static final int LOG = 17;
      public static final int LOG_DETAIL = 18;
      public static final int MONITOR = 20;
      public static final int HELP = 22;
      public static final int VERSION = 23;
      public static final int ABOUT = 25;
      public static final int USER_SET_LOGIN = 26;
      public static final int USER_DEL = 27;
      public static final int USER_PROPERTIES = 28;
      public static final int GROUP_SET_NAME = 29;
      public static final int GROUP_DEL = 30;
      public static final int GROUP_PROPERTIES = 31;
      public static final int ROLE_USERS = 32;
      public static final int UPDATE_CONFIGURATION = 33;
      public static final int STORAGE_INFO = 43;
      public static final int TASKS = 45;
      public static final int INTEGRATIONS = 46;
      public static final int GROUP_ADD_AD = 47;
      public static final int AUTH_CONFIG = 48;
      public static final int MAIL_CONFIG = 49;
      public static final int STORAGE_REINDEX = 50;

      /**
       * Converts a menu command string to an admin action id. Values of 1000 or more drop that
       * offset, so "1005" gives 5, while "7" stays 7.
       */
      public static int parseMenuCommand(String cmd) {
         int fun = DMUtils.parseInt(cmd);
         return (fun >= 1000) ? fun - 1000 : fun;
      }

      /**
       * Positional pairing as in ActionCommands.menuCommands. The 32 ids here line up with the 32
       * labels of Locale.menuAdminCommands, so the two arrays must be edited together.
       */
      private static Map<Integer, String> menuCommands(String[] strings) {
         final int[] ids = new int[] {
            USER_ADD, USER_ADD_AD, USER_SET_LOGIN, USER_PROPERTIES, USER_DEL, GROUP_ADD, GROUP_SET_NAME, GROUP_PROPERTIES, GROUP_DEL,
            EXIT, RIGHTS_NAVIGATOR, DICTS, CATALOG_RULES, TASKS, INTEGRATIONS,
            RECALC_ATTRS, NORMALIZE, STORAGE_CLEAN, STORAGE_REINDEX, REINDEX, LOG, LOG_DETAIL, HELP,
            VERSION, ABOUT, AUTH_CONFIG, MAIL_CONFIG, MONITOR, UPDATE_CONFIGURATION, MONITOR_BPMN, RIGHTS_PROCESS, REINDEX_LAZY
         };
         return StreamDM.intRange(0, ids.length).toMap(i -> ids[i], i -> strings[i]);
      }
   }

   /**
    * Unknown admin action ids resolve to Locale.undefined.
    */
   public static String adminActionName(int action) { return Locale.OF().adminActionName(action); }

   /** Кнопки на панели */
   public final static class ButtonCommands
   {
      /**
       * Button ids are negative, which keeps them apart from the positive menu and admin ids. -1
       * and -16 are skipped.
       */
      public static final int EXIT = -2;
      public static final int SAVE = -3;
      public static final int HELP = -4;
      public static final int DEL = -5;
      public static final int WORD = -6;
      public static final int ADD_CATALOG = -7;
      public static final int FIND = -8;
      public static final int REPORTS = -9;
      public static final int PROPERTY = -10;
      public static final int EXPORT = -11;
      public static final int IMPORT_DIR = -12;
      public static final int GO_BACK = -13;
      public static final int EXPORT_FILES = -14;
      public static final int ADMIN = -15;
      public static final int BPMN_START = -17;
      /**
       * From BPMN_START = -17 the ids count down by one: ACTION_LOG -18, EMAIL -19, and so on to
       * OPEN_FILE -32.
       */
      public static final int ACTION_LOG = BPMN_START - 1;
      public static final int EMAIL = ACTION_LOG - 1;
      public static final int CHANGE_PWD = EMAIL - 1;
      public static final int IMPORT_FILES = CHANGE_PWD - 1;
      public static final int GO_FORWARD = IMPORT_FILES - 1;
      public static final int GO_FIRST = GO_FORWARD - 1;
      public static final int GO_PREV = GO_FIRST - 1;
      public static final int GO_NEXT = GO_PREV - 1;
      public static final int GO_LAST = GO_NEXT - 1;
      public static final int GO_DOWN = GO_LAST - 1;
      public static final int GO_UP = GO_DOWN - 1;
      public static final int IMPORT_CSV = GO_UP - 1;
      public static final int MASTER_DATA = IMPORT_CSV - 1;
      public static final int NAVIGATOR = MASTER_DATA - 1;
      public static final int OPEN_FILE = NAVIGATOR - 1;

      public static List<Integer> all() {
         // Lists every button constant once. The list does not follow numeric order (ADMIN comes
         // fourth), and List.of returns an immutable list.
         return List.of(EXIT, SAVE, HELP, ADMIN, DEL, WORD, ADD_CATALOG, FIND, REPORTS, PROPERTY, EXPORT, IMPORT_DIR,
            BPMN_START, ACTION_LOG, EMAIL, CHANGE_PWD, EXPORT_FILES, IMPORT_FILES, GO_BACK, GO_FORWARD, GO_FIRST, GO_PREV,
            GO_NEXT, GO_LAST, GO_UP, GO_DOWN, IMPORT_CSV, MASTER_DATA, NAVIGATOR, OPEN_FILE);
      }

      public static boolean hasAddParam(int cmd) {
         // True only for these six button ids; every other id, including unknown ones, gives
         // false.
         return cmd == WORD || cmd == ADD_CATALOG || cmd == BPMN_START || cmd == IMPORT_FILES || cmd == IMPORT_CSV || cmd == EXPORT_FILES;
      }
   }

   /** Тип отображения */
   public final static class DiagramTypes
   {
      /**
       * Plain int codes 0..6 with no behaviour attached in this class.
       */
      public static final int BLOCK = 0, BLOCK_LIST = 1, TABLE = 2, GANT = 3, FILES = 4, PIE = 5, OBJECT_LIST = 6;
   }

   /**
    * Converts a 1-based column number to spreadsheet letters in bijective base 26: 1 gives "A", 26
    * gives "Z", 27 gives "AA". Input below 1 has no valid result, because cols[col - 1] would
    * index out of range.
    */
   public static String excelCol(int col) {
      String val = "";
      final String[] cols = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
         "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
      // Only columns past 26 need more than one letter; the else branch indexes directly.
      if (col > cols.length) {
         int cl1 = col;
         while (cl1 > cols.length) {
            // Peels off the least significant letter. For example, 28 gives idx 2, so "B", and cl1
            // becomes 1, so the result is "AB".
            int idx = cl1 % 26;
            cl1 /= 26;

            if (idx > 0)
               val = cols[idx - 1] + val;
            else {
               // A remainder of 0 means the letter is "Z", and the quotient must drop by one
               // because this system has no zero digit. For example, 52 gives idx 0, so "Z", and
               // cl1 goes 2 -> 1, giving "AZ". Likewise 702 ends as "ZZ".
               cl1--;
               val = cols[25] + val;
            }
         }
         // cl1 is now between 1 and 26 and supplies the leading letter.
         val = cols[cl1 - 1] + val;
      } else val = cols[col - 1];
      return val;
   }

   /**
    * Delegates to the Locale cache, which builds the list on first use and then returns the same
    * list.
    */
   public static List<Attr> serviceAttrs() { return Locale.OF().serviceAttrsList(); }

   /**
    * Lazily filled lookup table used only by oldTbFun; it stays null until the first call.
    */
   private static Map<Integer, Integer> DCT_OLD_TOOLBAR = null;

   /**
    * Remaps a toolbar function code through DCT_OLD_TOOLBAR. Codes that are not keys in the table
    * are returned unchanged, so 31 gives 31. Some keys map to -1. Map.ofEntries makes the table
    * immutable once it is built.
    */
   private static int oldTbFun(int fun) {
      if (DCT_OLD_TOOLBAR == null) {
         DCT_OLD_TOOLBAR = Map.ofEntries(DMUtils.entry(-1, -1), DMUtils.entry(0, 1057), DMUtils.entry(1, 1058),
            DMUtils.entry(2, 1097), DMUtils.entry(3, 1001), DMUtils.entry(4, 1059), DMUtils.entry(5, 1060),
            DMUtils.entry(6, 1061), DMUtils.entry(7, 1062), DMUtils.entry(8, 1063), DMUtils.entry(9, 1064),
            DMUtils.entry(10, 1002), DMUtils.entry(11, 1065), DMUtils.entry(12, 1066), DMUtils.entry(13, 1067),
            DMUtils.entry(14, 1010), DMUtils.entry(15, 1068), DMUtils.entry(16, 1069), DMUtils.entry(17, 1000),
            DMUtils.entry(18, 1070), DMUtils.entry(19, 1071), DMUtils.entry(20, -1), DMUtils.entry(21, 1096),
            DMUtils.entry(22, 1025), DMUtils.entry(23, -1), DMUtils.entry(24, 1028), DMUtils.entry(25, -1),
            DMUtils.entry(26, -1), DMUtils.entry(27, 1082), DMUtils.entry(28, 1083), DMUtils.entry(29, 1084),
            DMUtils.entry(30, 1085));
      }

      // containsKey is checked first so that a code missing from the table falls through to itself
      // rather than to null.
      if (DCT_OLD_TOOLBAR.containsKey(fun)) return DCT_OLD_TOOLBAR.get(fun);
      else return fun;
   }

   /** Атрибуты подчиненых элементов в узле */
   public static List<Attr> childUserAttrs() {
      // aItems must hold at least 15 entries. Locale.userAttrs has exactly 15.
      final String[] aItems = Locale.OF().userAttrs;
      // Indices 10..24 produce attribute ids -10..-24, each paired with aItems[i - 10] and type 0.
      // The negative ids keep these apart from ordinary attribute ids.
      return StreamDM.intRange(10, 25).mapList(i -> Attr.of(-i, aItems[i - 10], 0));
   }

   /** Парсинг кода команды */
   public static int[] parseActionCode(String code, boolean toolbar) {
      // The code has the form "type/function". Without a "/" the split yields one element, and the
      // result is {-1, -1}.
      final String[] ssplit = code.split("/");
      // The type is read only when a function part is present, so a bare "0" still counts as type
      // -1.
      final int atype = (ssplit.length > 1) ? DMUtils.parseInt(ssplit[0]) : -1;
      int funct = -1;
      // Type 0 is a menu or toolbar action. A function below 1000 is translated: menus add 1000,
      // so "0/5" gives {0, 1005}, while toolbars go through oldTbFun.
      if (atype == 0) {
         funct = DMUtils.parseInt(ssplit[1]);
         if (funct < 1000) {
            // Function values of 1000 or more are already in ActionCommands form and are kept as
            // parsed.
            if (!toolbar) funct += 1000;
            else funct = oldTbFun(funct);
         }
      }  else if (atype == 1 || atype == 2) funct = DMUtils.parseInt(ssplit[1]);

      // Types 1 and 2 keep the parsed function unchanged, for example "1/7" gives {1, 7}. Any
      // other type keeps -1, so "3/9" gives {3, -1}.
      return new int[] { atype, funct };
   }

   /**
    * Returns a new array on each call, so callers can modify it without affecting other callers.
    */
   public static String[] allFonts() {
      return new String[] { "8", "9", "10", "11", "12", "14", "15", "16", "17", "18", "19", "20", "22", "24",
         "26", "28", "30", "32", "34", "36", "40", "42", "44", "46", "48", "56", "64", "72" };
   }

   /** Названия типов событий */
   public static Map<Integer, String> logEventTypeNames() { return Locale.OF().eventTypeNames(false); }

   /**
    * Returns only the events whose code starts with 7; logEventTypeNames returns all the others.
    */
   public static Map<Integer, String> logConfEventTypeNames() { return Locale.OF().eventTypeNames(true); }

   /**
    * isTbl chooses between the table labels and the plain service labels. Both lists are cached
    * inside Locale after the first call.
    */
   public static List<Map.Entry<Integer, String>> serviceAttrPairs(boolean isTbl) { return Locale.OF().serviceAttrPairs(isTbl); }

   /** Название типа атрибута */
   public static String attrTypeName(int atp) { return Locale.OF().attrTypeName(atp); }

   /**
    * Lists only the attribute types that have a non-empty name, keyed by their index.
    */
   public static List<Attr> attrTypes() { return Locale.OF().attrTypes(); }

   /** Мультиязыковая поддержка */
   public static class Locale
   {
      // Общие константы
      /** Выше */ public String higher = "Выше";
      /** Ниже */ public String lower = "Ниже";
      /**
       * All text fields are public and non-final instance fields with Russian defaults, so a
       * Locale instance can replace any of them.
       */
      public String save = "Сохранить";
      public String export = "Экспорт";
      public String importS = "Импорт";
      public String saveTextFile = "Сохранить в текстовый файл";
      public String eraseLog = "Очистить журнал";
      public String setFilter = "Установить фильтр";
      public String find = "Найти";
      public String resetFilter = "Сбросить фильтр";
      public String visitReport = "Отчет о посещаемости";
      public String info = "Информация";
      public String close = "Закрыть";
      public String refresh = "Обновить";
      public String editLink = "Редактировать ссылку";
      public String loadingTxt = "Обработка и загрузка данных";

      /**
       * Holds the names that Enums.AttrsUser.attrs receives when building user attributes for
       * scripts. Their position is significant to that builder.
       */
      public String[] scriptUserAttrs = {
         "ID", "Логин", "ФИО", "Фамилия", "Имя", "Отчество", "Пароль", "Пол", "Дата рождения",
         "Фото", "Электронная почта", "Описание", "Личный телефон", "Блокирован",
         "Срок действия учетной записи", "Стартовый узел", "Добавить пользователя в группу",
         "Добавить для пользователя роль", "Исключить пользователя из группы",
         "Исключить пользователя из роли", "Должность", "Подразделение", "Группа"
      };

      /**
       * Passed to Enums.AttrsGroup.attrs in the same way as scriptUserAttrs.
       */
      public String[] scriptGroupAttrs = {
         "ID", "Название", "Описание", "Добавить пользователя в группу", "Исключить пользователя из группы",
         "Права доступа для группы", "Добавить право группы", "Удалить право группы",
         "Добавить право на процесс", "Удалить право на процесс", "Права на объект",
         "Добавить право на объект", "Удалить право на объект",
         "Права на объект (со всеми подразделами)",
         "Добавить право на объект (со всеми подразделами)",
         "Удалить право на объект (со всеми подразделами)"
      };

      /** Перечислитель стандартных атрибутов первого уровня */
      public String[] userAttrs =
      { "ID пользователя", "Учетная запись", "Группы, в которые входит пользователь", "Полное имя пользователя",
         "Фамилия", "Имя пользователя", "Отчество", "Дата рождения", "Личный телефон", "Служебный телефон",
         "Электронная почта", "Должность", "Фотография пользователя" , "Подразделение", "Руководитель" };

      /** Команды для быстрых-меню */
      public String[] menuCommands = new String[] {
         "Создать раздел", "Создать", "Удалить", "Переименовать", "Вырезать", "Копировать", "Вставить",
         "Восстановить узел", "Очистить корзину", "Просмотр", "Свойства", "Назад", "Сортировать", "Выход",
         "Найти", "Импорт пакета", "Импорт файловой директории", "Экспорт пакета", "Настроить отчет",
         "Отчеты по шаблонам", "Изменить пароль", "Администратор", "Помощь", "О программе", "Версия",
         "Сохранить", "Вперед", "На следующую карточку", "Вниз", "На первую карточку", "На последнюю карточку",
         "На предыдущую карточку", "Вверх", "Перейти по ссылке", "Экспорт в Excel",
         "Экспорт файлов", "Добавить файл", "Подписать все", "Удалить файл",
         // === Файлы
         "Добавить новую версию...", "Просмотреть версии", "Отправить по email", "Сохранить файл", "Свойства",
         "Подписать", "Проверить", "Удалить"
      };

      /** Действия администратора */
      public String[] menuAdminCommands = new String[] {
         "Новый пользователь", "Добавить пользователя из Active Directory", "Переименовать пользователя",
         "Свойства пользователя", "Удалить пользователя","Новая группа", "Переименовать группу",
         "Свойства группы", "Удалить группу", "Выход", "Навигатор прав доступа",
         "Словари", "Правила каталогизации", "Задания", "Интеграции",
         "Пересчет расчетных атрибутов", "Нормализация данных", "Очистка",
         "Индексирование", "Полное индексирование", "Журнал безопасности",
         "Детализировать изменения раздела", "Помощь", "Версия",
         "О программе", "Двухфакторная аутентификация", "Настройка почтового сервиса",
         "Мониторинг системы", "Обновление конфигурации", "Мониторинг процессов",
         "Процессы", "Фоновое индексирование"
      };

      /** Типы событий для журнала */
      public String[] logEvents = new String[] {
         "101Вход в систему", "102Неудачный вход в систему", "103Выход из системы",
         "104Вход в Администратор", "105Неудачный вход в Администратор", "106Выход из Администратора",
         "107Вход в BPMN Процессор", "108Неудачный вход в BPMN Процессор", "109Выход из BPMN Процессор",
         "201Просмотр подключенного файла", "202Просмотр свойств раздела", "203Поиск", "204Просмотр карточки",
         "301Создание раздела", "302Изменение карточки", "303Переименование раздела", "304Копирование раздела",
         "305Перемещение раздела", "306Удаление раздела (в т.ч. подразделов)", "307Смена типа раздела",
         "308Добавление файла", "309Изменение подключенного файла", "310Удаление файла", "311Импорт",
         "312Изменение библ. карточки", "313Запуск процесса", "314Остановка процесса",
         "315Запуск события по кнопке", "316Успешный запуск REST API", "317Отправка ссылки или файла по email",
         "318Неудачный запуск REST API", "401Отчеты по шаблонам", "402Построение пользовательских отчетов",
         "403Экспорт данных", "502Редактирование словарей", "504Создание шаблона отчета", "505Редактирование шаблона отчета",
         "506Удаление шаблона отчета", "507Настройка правил каталогизации", "508Управление детализацией изменения раздела",
         "509Настройка почтового сервиса", "510Настройка подключений к Apache Kafka", "511Изменение задания",
         "512Пересчет расчетных атрибутов", "513Нормализация данных", "514Настройка двухфакторной аутентификации",
         "601Создание нового пользователя", "602Редактирование пользователя", "603Пользователь изменил свой пароль", "604Неудачная смена своего пароля",
         "605Удаление пользователя", "606Создание новой группы", "607Редактирование группы", "608Удаление группы",
         "609Изменение разрешений на раздел", "610Попытка выполнить запрещенное действие", "611Очистка журнала Безопасности",
         "613Перестройка HTML биб.карточек", "614Очистка файлового хранилища", "615Индексирование данных",
         "616Изменение оповещения пользователей", "617Изменение роли", "701Вход в Конфигуратор", "702Неудачный вход в Конфигуратор",
         "703Выход из Конфигуратора", "704Создание типа раздела", "705Переименование типа раздела", "706Изменение настроек типа раздела",
         "707Экспорт/Импорт конфигурации",  "708Удаление типа раздела", "709Создание атрибута", "710Переименование атрибута", "711Удаление атрибута",
         "712Добавление обработки события", "713Изменение обработки события", "714Удаление обработки события",
         "715Добавление роли", "716Изменение роли", "717Удаление роли", "718Работа с карточками диаграмм",
         "723Очистка журнала конфигурирования", "724Изменение соответствия атрибутов БК и РК",
         "725Создание нового задания", "726Удаление задания", "727Настройка атрибута",
         "728Изменение общих настроек", "729Настройка меню", "730Настройка панели инструментов",
         "731Создание папки типов (атрибутов)", "732Изменение папки типов (атрибутов)",  "733Удаление папки типов (атрибутов)",
         "734Настройка орг.структуры", "735Редактирование карточки (формы)", "736Создание модального окна", "737Изменение модального окна",
         "738Удаление модального окна", "739Создание шаблона в BPMN Процессор", "740Изменение шаблона в BPMN Процессор", "741Удаление шаблона в BPMN Процессор",
         "742Создание REST API", "743Изменение REST API", "744Удаление REST API"
      };

      // Общие константы
      public String attention = "Внимание";
      /**
       * The value of undefined is the fallback label that actionName and adminActionName return
       * for unknown ids.
       */
      public String yes = "Да";
      public String no = "Нет";
      public String cancel = "Отмена";
      public String connectionLost = "Потеряно соединение с сервером. Восстановление соединения...";
      public String reconnectError = "Не удалось восстановить соединение с сервером.";
      public String undefined = "не определено";
      // ======= Отображение
      public String catalogName = "Название в каталоге";
      public String creationDate = "Дата создания";
      public String changingDate = "Дата изменения";
      /**
       * serviceAttrPairs(true) maps these labels by index to keys -1..-5, and index 5 to -7.
       */
      public String[] serviceAttrsTable = new String[] {
         "Название в каталоге", "Тип объекта", "Дата создания", "Дата изменения", "Дата создания", "Оператор"
      };
      /**
       * The non-table variant of the service labels. It uses the same key scheme as
       * serviceAttrsTable: index i becomes -i-1, and index 5 becomes -7.
       */
      public String[] serviceAttrs = new String[] {
         "Название в каталоге", "№", "Всего узлов на уровне", "Дата изменения", "Дата создания", "Оператор"
      };

      /**
       * The index in this array is the attribute type code. Empty strings mark codes with no
       * display name; attrTypes skips them and attrTypeName returns them as "".
       */
      public String[] attrtypeNames = new String[] {
         "Строка текста", "Целое число", "Текст из нескольких строк", "Выпадающий список", "Дата",
         "Логический атрибут (флажок)", "", "Таблица", "Ссылка 'один к одному'", "Ссылка 'один ко многим'",
         "", "Число с плавающей точкой", "", "", "", "", "Изображение", "Поисковая таблица",
         "Функциональная кнопка", "", ""
      };

      /**
       * Every logEvents entry must begin with a three-digit code. The code becomes the key and the
       * rest of the string becomes the name, so "701..." maps 701 to its text. isConf keeps only
       * the codes starting with 7, and false keeps the complement, so each event falls into
       * exactly one of the two maps. The map is rebuilt on every call.
       */
      private Map<Integer, String> eventTypeNames(boolean isConf) {
         return StreamDM.streamDM(logEvents).filter(s -> isConf == s.startsWith("7")).toMap(s -> DMUtils
            .parseInt(s.substring(0, 3)), s -> s.substring(3));
      }

      /**
       * Lazily built from menuCommands on the first actionName call. Changes to menuCommands made
       * after that are not reflected.
       */
      private Map<Integer, String> actionNames;
      private Map<Integer, String> adminNames;

      /**
       * Action ids that are missing from the map resolve to the current value of undefined.
       */
      private String actionName(int idAction) {
         if (actionNames == null) actionNames = ActionCommands.menuCommands(menuCommands);
         return actionNames.getOrDefault(idAction, undefined);
      }

      /**
       * Built once from menuAdminCommands, like actionNames. Missing ids give undefined.
       */
      private String adminActionName(int action) {
         if (adminNames == null) adminNames = AdminActions.menuCommands(menuAdminCommands);
         return adminNames.getOrDefault(action, undefined);
      }

      /**
       * Caches for the service attribute lists, filled on first request and reused afterwards.
       */
      private List<Attr> lServiceAttrs = null;
      private List<Map.Entry<Integer, String>> bServiceAttrs, bServiceAttrsTbl;

      private List<Attr> serviceAttrsList() {
         // catalogName, creationDate and changingDate are read only on the first call, so later
         // changes to those fields do not reach the cached list.
         if (lServiceAttrs == null)
            lServiceAttrs = List.of(Attr.str(-1, catalogName), Attr.date(-8, creationDate),
               Attr.date(-9, changingDate), Attr.link(-2, "CHILD"), Attr.link(-3, "PARENT"),
               Attr.link(-4, "NODE"), Attr.str(-7, "TYPE"), Attr.flag(-5,
               "USER_YES"), Attr.flag(-6, "USER_NO"));
         return lServiceAttrs;
      }

      /**
       * Each flag keeps its own cache. Index 5 is given key -7 instead of -6, and the other
       * indices get -i-1. For example, index 0 gives -1 and index 4 gives -5.
       */
      private List<Map.Entry<Integer, String>> serviceAttrPairs(boolean isTbl) {
            if (isTbl) {
               if (bServiceAttrsTbl == null) bServiceAttrsTbl = StreamDM.intRange(0, serviceAttrsTable.length)
                  .mapList(i -> (i == 5) ? DMUtils.entry(-7, serviceAttrsTable[i]) : DMUtils.entry(-i - 1,
                     serviceAttrsTable[i]));
               return bServiceAttrsTbl;
            }

         // Non-table branch, built from serviceAttrs on the first call with the same key rule.
         if (bServiceAttrs == null)
            bServiceAttrs = StreamDM.intRange(0, serviceAttrs.length).mapList(i -> (i == 5) ?
               DMUtils.entry(-7, serviceAttrs[i]) : DMUtils.entry(-i - 1, serviceAttrs[i]));
         return bServiceAttrs;
      }

      private String attrTypeName(int atp) {
         // Negative or too-large codes give "" instead of an exception. For example, 7 gives
         // "Таблица" and 25 gives "".
         return (atp >= 0 && attrtypeNames.length > atp) ? attrtypeNames[atp] : "";
      }

      /**
       * Type ids are the array indices, so attrTypes and attrTypeName stay consistent as long as
       * the array order is not changed.
       */
      private List<Attr> attrTypes() {
         return StreamDM.intRange(0, attrtypeNames.length).filter(i -> DMUtils.isNotEmpty(attrtypeNames[i]))
            .mapList(i -> Attr.of(i, attrtypeNames[i]));
      }

      /**
       * Obtains the Locale instance through UIData.LC under the "utils" key. The lazy caches above
       * live in whichever instance this call returns.
       */
      public static Locale OF() { return (Locale)UIData.LC("utils", Locale.class); }
   }
}
