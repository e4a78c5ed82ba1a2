/*
 * Groups the numeric codes the program shares into nested holder classes of int and long
 * constants. These cover bit flags for group and node rights, log field and event codes, error and
 * password-change results, script events, results and actions, comparison operators and column
 * types. They also cover negative ids for user, group and file attributes. Callers compare these
 * codes by number, so renumbering one changes its meaning at every use. AttrsUser and AttrsGroup
 * add helpers that pair their ids with caller-given strings into Attr lists and choose, per
 * ScriptEvent value, which ids a script gets.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.Attr;
import datamaster.utils.StreamDM;

import java.util.List;

/**
 * Holds no state and only static nested classes; every constant is a compile-time value, so Java
 * inlines it into the code that reads it, and changing a value needs those users recompiled.
 */
public class Enums {
    /**
     * Each right is a distinct power of two from 1 to 8192, so a set of rights fits in one long as
     * their bitwise OR and a right is tested with a bitwise AND; for example ADMIN | REPORTS is 9,
     * and 9 & SEARCH is 0. GROUP_RIGHTS lists all fourteen flags in ascending bit order, so a new
     * right must be added both as a constant and to that list, with a bit not already used.
     */
    public static final class GroupRights {
        public static final long ADMIN = 1; // Управление всем
        public static final long SET_WORD_REPORTS = 2; // Сохранение шаблонов документов
        public static final long SET_CATALOG = 4; // Сохранение каталога
        public static final long REPORTS = 8; // Запуск отчетов
        public static final long SEARCH = 16; // Поиск
        public static final long WORD_REPORTS = 32; // Запуск документов
        public static final long IMPORT_DIR = 64; // Импорт из папок
        public static final long IMPORT = 128; // Импорт из файлов
        public static final long EXPORT = 256; // Экспорт в файлы
        public static final long CONFIGURATOR = 512; // Конфигуратор
        public static final long NOT_SHOW_TREE = 1024; // Не показывать дерево
        public static final long DICTS = 2048; // Разрешить изменение словарей
        public static final long BPMN_PROCESSOR = 4096; // Разрешить работу в процессоре BPMN
        public static final long BPMN_MONITOR = 8192; // Разрешить работу в мониторе BPMN процессов

        // Все права группы
        public static final List<Long> GROUP_RIGHTS = List.of(
                ADMIN,
                SET_WORD_REPORTS,
                SET_CATALOG,
                REPORTS,
                SEARCH,
                WORD_REPORTS,
                IMPORT_DIR,
                IMPORT,
                EXPORT,
                CONFIGURATOR,
                NOT_SHOW_TREE,
                DICTS,
                BPMN_PROCESSOR,
                BPMN_MONITOR);
    }

    /**
     * Field indexes for log records; the numbering is sparse, with 2, 4, 5 and 8 not defined here,
     * and NONE is -1, below every other index.
     */
    public static final class LogFields {
        public static final int NONE = -1;
        public static final int ID = 0;
        public static final int TIME = 1;
        public static final int NODE = 3;
        public static final int LOGIN = 6;
        public static final int HOST = 7;
        public static final int USER = 9;
        public static final int CATEGORY = 10;
        public static final int EVENT = 11;
        public static final int INFO = 12;
        public static final int DETAILS = 13;
        public static final int ROLE = 14;
        public static final int ROLE_NAME = 15;
    }

    /**
     * Node rights are single-bit flags too, combined with OR like group rights, but they start at
     * 0x400 and leave the bits below it undefined in this class; for example CARD_VIEW | CARD_EDIT
     * is 0xC000. The flags run contiguously up to REPORTS at 0x800000.
     */
    public static final class NodeRights {
        public static final long SET_LABEL = 0x400; // Переименование карточки
        public static final long DEL = 0x800; // Удаление карточки
        public static final long ADD = 0x1000; // Создание карточки в папке
        public static final long SET_RIGHTS = 0x2000; // Владелец
        public static final long CARD_VIEW = 0x4000; // Просмотр
        public static final long CARD_EDIT = 0x8000; // Редактирование карточки
        public static final long FILE_ADD = 0x10000; // Добавление файла
        public static final long FILE_DEL = 0x20000; // Удаление файла
        public static final long FILE_VIEW = 0x40000; // Просмотр файлов
        public static final long VISIBLE = 0x80000; // Видимость
        public static final long FILE_CHANGE = 0x100000; // Изменение файла
        public static final long COPY = 0x200000; // Копирование карточки
        public static final long PROPERTY = 0x400000; // Изменение типа карточки: сохранение типа, добавление в папку
        public static final long REPORTS = 0x800000; // Запуск карточных отчетов

        /**
         * This flag jumps to 0x4000000, leaving 0x1000000 and 0x2000000 undefined here, so a new
         * node right must pick a bit that does not collide with any existing one.
         */
        public static final long FILE_VIEW_FIRST = 0x4000000; // Просмотр первого файла для всех
    }

    /**
     * Log event codes are grouped by hundreds digit: 1xx session outcomes, 2xx viewing, 3xx
     * changes to nodes and files, 4xx reports and export, 5xx settings, 6xx users and groups, 7xx
     * configurator, 8xx Kafka consumer. The codes are not contiguous; 501, 612 and 719 to 722, for
     * instance, are absent, so a new event must take a number not already used.
     */
    public static final class LogEvents {
        /**
         * Each of the three session kinds uses a triple of success, error and exit codes: 101 to
         * 103, 104 to 106 and 107 to 109.
         */
        public static final int CLIENT_SUCCESS = 101;
        public static final int CLIENT_ERROR = 102;
        public static final int CLIENT_EXIT = 103;
        public static final int ADMIN_SUCCESS = 104;
        public static final int ADMIN_ERROR = 105;
        public static final int ADMIN_EXIT = 106;
        public static final int BPMN_SUCCESS = 107;
        public static final int BPMN_ERROR = 108;
        public static final int BPMN_EXIT = 109;

        public static final int FILE_VIEW = 201;
        public static final int NODE_PROPERTY = 202;
        public static final int SEARCH = 203;
        public static final int CARD_VIEW = 204;

        public static final int NODE_ADD = 301;
        public static final int CARD_CHANGE = 302;
        public static final int NODE_SET_LABEL = 303;
        public static final int NODE_COPY = 304;
        public static final int NODE_MOVE = 305;
        public static final int NODE_DEL = 306;
        public static final int NODE_CHANGETYPE = 307;
        public static final int FILE_ADD = 308;
        public static final int FILE_CHANGE = 309;
        public static final int FILE_DEL = 310;
        public static final int IMPORT = 311;
        public static final int MARC_CHANGE = 312;

        public static final int BPMN_START = 313;
        public static final int BPMN_STOP = 314;

        public static final int SCRIPT_RUN = 315;
        public static final int API_RUN = 316;
        public static final int MAIL = 317;
        public static final int API_ERROR = 318;

        public static final int WORD_REPORT_RUN = 401;
        public static final int REPORT_RUN = 402;
        public static final int EXPORT = 403;

        public static final int DICT_CHANGE = 502;

        public static final int CATALOG_CHANGE = 507;
        public static final int LOG_DETAILS_CHANGE = 508;
        public static final int MAIL_SETTINGS_CHANGE = 509;
        public static final int KAFKA_SETTINGS_CHANGE = 510;
        public static final int TASK_CHANGE = 511;
        public static final int RECALC_ATTRS = 512;
        public static final int NORMALIZE = 513;
        public static final int AUTH_SETTINGS_CHANGE = 514;

        public static final int USER_ADD = 601;
        public static final int USER_CHANGE = 602;
        public static final int USER_SET_PWD = 603;
        public static final int USER_SET_PWD_ERROR = 604;
        public static final int USER_DEL = 605;

        public static final int GROUP_ADD = 606;
        public static final int GROUP_CHANGE = 607;
        public static final int GROUP_DEL = 608;
        public static final int NODE_RIGHTS_CHANGE = 609;

        public static final int ILLEGAL_ACTION = 610;
        public static final int LOG_ERASE = 611;

        public static final int STORAGE_CLEAN = 614;
        public static final int REINDEX = 615;

        public static final int ROLE_USERS_CHANGE = 617;

        /**
         * The configurator group repeats the success, error and exit triple at 701 to 703 before
         * its per-object add, change and delete codes.
         */
        public static final int CONF_SUCCESS = 701;
        public static final int CONF_ERROR = 702;
        public static final int CONF_EXIT = 703;
        public static final int TYPE_ADD = 704;
        public static final int TYPE_SET_NAME = 705;
        public static final int TYPE_CHANGE = 706;
        public static final int EXPORT_CONFIG = 707;
        public static final int TYPE_DEL = 708;
        public static final int ATTR_ADD = 709;
        public static final int ATTR_SET_NAME = 710;
        public static final int ATTR_DEL = 711;
        public static final int SCRIPT_ADD = 712;
        public static final int SCRIPT_CHANGE = 713;
        public static final int SCRIPT_DEL = 714;
        public static final int ROLE_ADD = 715;
        public static final int ROLE_CHANGE = 716;
        public static final int ROLE_DEL = 717;
        public static final int CHART = 718;
        public static final int LOG_CONF_ERASE = 723;
        public static final int TASK_ADD = 725;
        public static final int TASK_DEL = 726;
        public static final int ATTR_CHANGE = 727;
        public static final int COMMON_CHANGE = 728;
        public static final int MENU_CHANGE = 729;
        public static final int TOOLBAR_CHANGE = 730;
        public static final int FOLDER_ADD = 731;
        public static final int FOLDER_CHANGE = 732;
        public static final int FOLDER_DEL = 733;
        public static final int FORM_DESIGN = 735;
        public static final int MODAL_ADD = 736;
        public static final int MODAL_CHANGE = 737;
        public static final int MODAL_DEL = 738;
        public static final int BPMN_ADD = 739;
        public static final int BPMN_CHANGE = 740;
        public static final int BPMN_DEL = 741;
        public static final int REST_ADD = 742;
        public static final int REST_CHANGE = 743;
        public static final int REST_DEL = 744;

        public static final int KAFKA_CONSUMER_SUCCESS = 801;
        public static final int KAFKA_CONSUMER_ERROR = 802;
        public static final int KAFKA_CONSUMER_STOP = 803;
        public static final int KAFKA_CONSUMER_MESSAGE = 804;
    }

    /**
     * SUCCESS is 0 and every other value is a failure code; 5 and 6 are not assigned here.
     */
    public static final class ErrorCode {
        public static final int SUCCESS = 0;
        public static final int NOT_RECOGNIZED = 1;
        public static final int LOCKED = 2;
        public static final int CONNECT_ERROR = 3;
        public static final int MAXIMUM_NODES = 4;
        public static final int LICENSE_CHECK = 7;
        public static final int NO_LICENSE = 8;
        public static final int MAXIMUM_CONNECTS = 9;
        public static final int NO_APP_LICENSE = 10;
        public static final int MAXIMUM_USERS = 11;
        public static final int NO_GROUP = 12;
        public static final int NO_ROOT_RIGHTS = 13;
        public static final int DB_NOT_FOUND = 14;
        public static final int NO_APP_RIGHTS = 15;
    }

    /**
     * Log filter operators use their own sparse numbering, so LESS is 3 here but 4 in Operation;
     * the two classes are not interchangeable.
     */
    public static final class LogOps {
        public static final int EQUAL = 0;
        public static final int LESS = 3;
        public static final int IN = 6;
        public static final int BETWEEN = 8;
    }

    /**
     * Script trigger codes run contiguously from 0 to 13. The scriptActionAttrs methods of
     * AttrsUser and AttrsGroup map only BEFORE_ADD, AFTER_ADD, BEFORE_SAVE, AFTER_SAVE, BEFORE_DEL
     * and LOAD to attribute lists and return null for the rest.
     */
    public static final class ScriptEvent {
        public static final int BEFORE_ADD = 0; // Регистрация перед сохранением карточки
        public static final int AFTER_ADD = 1; // Регистрация после сохранения карточки
        public static final int BEFORE_SAVE = 2; // Редактирование перед сохранением карточки
        public static final int AFTER_SAVE = 3; // Редактирование после сохранения карточки
        public static final int BEFORE_DEL = 4; // Удаление
        public static final int LOAD = 5; // Загрузка карточки
        public static final int UNLOAD = 6; // Выгрузка карточки
        public static final int CLICK = 7; // Нажатие на кнопку/ссылку
        public static final int FILE_VIEW = 8; // Просмотр файла
        public static final int AFTER_COPY = 9; // После копирования
        public static final int BEFORE_FILE_ADD = 10; // Перед добавлением файла
        public static final int ENTER = 11; // Ввод
        public static final int EXIT = 12; // Вывод
        public static final int AFTER_FILE_ADD = 13; // После добавления файла
    }

    /**
     * Script result codes run contiguously from 0 to 23, and CONTINUE, 0, means no action.
     */
    public static final class ScriptResultEnum {
        public static final int CONTINUE = 0; // Пустое значение, исполнение продолжается
        public static final int USER_QUERY = 1; // Запрос пользователю с вариантами
        public static final int FORM_SHOW = 2; // Открыть форму по имени
        public static final int FORM_FIND = 3; // Открыть поиск (по полям формы)
        public static final int SCRIPT_RUN = 4; // Запустить другой скрипт
        public static final int FILE_LOAD = 5; // Загрузить файл снаружи
        public static final int FILE_COPY = 6; // Копировать файл
        public static final int EXCEL_LOAD = 7; // Загрузить из таблицы
        public static final int EXPORT_FILES = 8; // Сохранить файлы во внешнюю папку
        public static final int FILE_SIGN = 9; // Подписать файл
        public static final int FILES_SIGN = 10; // Подписать заданный набор файлов
        public static final int FILE_SAVE = 11; // Сохранить файл и получить путь к нему
        public static final int FILE_STAMP = 12; // Поставить штамп
        public static final int EXIT = 13; // Закрыть окно
        public static final int WORD = 14; // Отчеты от текущей карточки
        public static final int ST_FILES = 15; // Строительные карточные отчеты
        public static final int GO_NODE = 16; // Открыть карточку
        public static final int GO_URL = 17; // Открыть адрес
        public static final int GO_URLTAB = 18; // Открыть другую страницу
        public static final int RUN_SCRIPT = 19; // Выполнить другой скрипт по имени
        public static final int RETURN_FALSE = 20; // Отменить
        public static final int RETURN_TRUE = 21; // Подтвердить
        public static final int FILE_SIGN_CHECK = 22; // Проверить подпись файла
        public static final int FILE_COMPARE = 23; // Сравнить файлы
    }

    /**
     * Comparison operators. 8 and 9 are not defined, the TIME_ variants at 10 to 13 equal MORE
     * through LESS_EQUAL at 2 to 5 plus 8, and the prefix tests take 14 and 15.
     */
    public static final class Operation {
        public static final int EQUAL = 0; // равно
        public static final int NOT_EQUAL = 1; // не равно
        public static final int MORE = 2; // больше
        public static final int MORE_EQUAL = 3; // больше или равно
        public static final int LESS = 4; // меньше
        public static final int LESS_EQUAL = 5; // меньше или равно
        public static final int STRING_EQUAL = 6; // строка содержит
        public static final int STRING_NOT_EQUAL = 7; // строка не содержит
        public static final int TIME_MORE = 10; // больше (на дату)
        public static final int TIME_MORE_EQUAL = 11; // больше или равно (на дату)
        public static final int TIME_LESS = 12; // Меньше (на дату)
        public static final int TIME_LESS_EQUAL = 13; // Меньше или равно (на дату)
        public static final int STARTS_WITH = 14; // Начинается с
        public static final int NOT_STARTS_WITH = 15; // Не начинается с
    }

    /**
     * Column value types 0 to 7; the quoted words name the first six.
     */
    public static final class ColTypes {
        public static final int STR = 0; // 'line' (строка)
        public static final int INT = 1; // 'integer' (целое)
        public static final int NUM = 2; // 'number' (число)
        public static final int DICT = 3; // 'selector' (словарное значение)
        public static final int DATE = 4; // 'date' (дата)
        public static final int FLAG = 5; // 'logic' (флаг)
        public static final int ATTR = 6; // Атрибуты без редактирования
        public static final int ATTR_EDIT = 7; // Атрибуты с редактированием
    }


    /**
     * User attribute ids are negative, from -10 down to -34 without gaps. AttrsGroup, FileAttr and
     * FileCol reuse the same numbers for other attributes: ID is -10 in both AttrsUser and
     * AttrsGroup, and -23 is UNIT here but EXISTS in FileAttr. An id therefore only has meaning
     * together with the class it comes from.
     */
    public static final class AttrsUser {
        public static final int ID = -10;
        public static final int LOGIN = -11;
        public static final int GROUP = -12;
        public static final int FULL_NAME = -13;
        public static final int LAST_NAME = -14;
        public static final int FIRST_NAME = -15;
        public static final int MIDDLE_NAME = -16;
        public static final int BIRTHDAY = -17;
        public static final int PHONE = -18;
        public static final int WORK_PHONE = -19;
        public static final int EMAIL = -20;
        public static final int POST = -21;
        public static final int PHOTO = -22;
        public static final int UNIT = -23;
        public static final int CHIEF = -24;
        public static final int PWD = -25;
        public static final int SEX = -26;
        public static final int INFO = -27;
        public static final int LOCK = -28;
        public static final int EXPIRITY = -29;
        public static final int START_NODE = -30;
        public static final int ADD_TO_GROUP = -31;
        public static final int ADD_TO_ROLE = -32;
        public static final int DEL_FROM_GROUP = -33;
        public static final int DEL_FROM_ROLE = -34;

        /**
         * Builds one Attr per index i from three parallel arrays: the id array, the caller's
         * strings and an int array. For i = 0 it calls Attr.of(-10, strings[0], 1), and for i = 8
         * it calls Attr.of(BIRTHDAY, strings[8], 4). The id order is not the declaration order:
         * GROUP comes last, and WORK_PHONE and CHIEF are left out. So strings must follow this
         * order and hold at least 23 elements, or an ArrayIndexOutOfBoundsException is thrown, and
         * a null array throws NullPointerException.
         */
        public static List<Attr> attrs(String[] strings) {
            // The index count is taken from the first id array, while both arrays are built again
            // inside the lambda for every index. Any edit must keep the two id arrays identical
            // and the int array at the same length, 23.
            return StreamDM.intRange(0, new int[]{ID, LOGIN,           FULL_NAME,  LAST_NAME,  FIRST_NAME, MIDDLE_NAME, PWD,          SEX,       BIRTHDAY, PHOTO,  EMAIL, INFO, PHONE,   LOCK, EXPIRITY, START_NODE, ADD_TO_GROUP, ADD_TO_ROLE, DEL_FROM_GROUP, DEL_FROM_ROLE, POST, UNIT, GROUP}.length)
                    .mapList(i -> Attr.of(new int[]{ID, LOGIN,           FULL_NAME,  LAST_NAME,  FIRST_NAME, MIDDLE_NAME, PWD,          SEX,       BIRTHDAY, PHOTO,  EMAIL, INFO, PHONE,   LOCK, EXPIRITY, START_NODE, ADD_TO_GROUP, ADD_TO_ROLE, DEL_FROM_GROUP, DEL_FROM_ROLE, POST, UNIT, GROUP}[i], strings[i], new int[]{1,     0,           0,        0,          0,         0,            0,          1,       4,     16,    0,    0,  0,   5, 4,      1,         1,           1,          1,              1,              1, 1, 0}[i]));
        }

        /**
         * Login and password only; returned for BEFORE_ADD.
         */
        private static List<Integer> authAttrs() {
            return List.of(LOGIN, PWD);
        }

        /**
         * Returned for AFTER_ADD, AFTER_SAVE, BEFORE_DEL and LOAD.
         */
        private static List<Integer> foundAttrs() {
            return List.of(ID, LOGIN, EMAIL, BIRTHDAY, LOCK, EXPIRITY);
        }

        /**
         * Returned for BEFORE_SAVE; it omits ID, GROUP, POST, UNIT, WORK_PHONE and CHIEF.
         */
        private static List<Integer> changedAttrs() {
            return List.of(LOGIN, FULL_NAME, LAST_NAME, FIRST_NAME, MIDDLE_NAME, PWD, SEX, BIRTHDAY, PHOTO, EMAIL, INFO, PHONE, LOCK, EXPIRITY, START_NODE, ADD_TO_GROUP, ADD_TO_ROLE, DEL_FROM_GROUP, DEL_FROM_ROLE);
        }

        /**
         * Picks the attribute id list for a ScriptEvent code; the lists come from List.of, so
         * callers cannot modify them. For example BEFORE_SAVE, 2, gives the nineteen ids of
         * changedAttrs, while CLICK, 7, falls through to null.
         */
        public static List<Integer> scriptActionAttrs(int actionType) {
            switch (actionType) {
                case ScriptEvent.BEFORE_SAVE:
                    return changedAttrs();

                case ScriptEvent.AFTER_ADD:
                case ScriptEvent.AFTER_SAVE:
                case ScriptEvent.BEFORE_DEL:
                case ScriptEvent.LOAD:
                    return foundAttrs();

                case ScriptEvent.BEFORE_ADD:
                    return authAttrs();
            }

            // Reached for UNLOAD, CLICK, FILE_VIEW, AFTER_COPY, BEFORE_FILE_ADD, ENTER, EXIT,
            // AFTER_FILE_ADD and any unknown code; the result is null, not an empty list.
            return null;
        }


    }

    /**
     * Group attribute ids run from -10 down to -25 without gaps and overlap AttrsUser numerically;
     * RIGTHS is the constant's actual name.
     */
    public static final class AttrsGroup {
        public static final int ID = -10;
        public static final int NAME = -11;
        public static final int INFO = -12;
        public static final int ADD_USER = -13;
        public static final int DEL_USER = -14;
        public static final int RIGTHS = -15;
        public static final int ADD_RIGHT = -16;
        public static final int DEL_RIGHT = -17;
        public static final int ADD_RIGHT_BPMN_START = -18;
        public static final int DEL_RIGHT_BPMN_START = -19;
        public static final int NODE_RIGHTS = -20;
        public static final int ADD_NODE_RIGHT = -21;
        public static final int DEL_NODE_RIGHT = -22;

        public static final int NODE_RIGHTS_SUBNODES = -23;
        public static final int ADD_RIGHT_NODE_SUBNODES = -24;
        public static final int DEL_RIGHT_NODE_SUBNODES = -25;

        /**
         * Only NAME; returned for BEFORE_ADD.
         */
        private static List<Integer> authAttrs() {
            return List.of(NAME);
        }

        /**
         * ID and NAME; returned for AFTER_ADD, AFTER_SAVE, BEFORE_DEL and LOAD.
         */
        private static List<Integer> foundAttrs() {
            return List.of(ID, NAME);
        }

        /**
         * Every group id except ID, in declaration order; returned for BEFORE_SAVE.
         */
        private static List<Integer> changedAttrs() {
            return List.of(NAME, INFO, ADD_USER, DEL_USER, RIGTHS, ADD_RIGHT, DEL_RIGHT, ADD_RIGHT_BPMN_START, DEL_RIGHT_BPMN_START, NODE_RIGHTS, ADD_NODE_RIGHT, DEL_NODE_RIGHT, NODE_RIGHTS_SUBNODES, ADD_RIGHT_NODE_SUBNODES, DEL_RIGHT_NODE_SUBNODES);
        }

        /**
         * Same event mapping as AttrsUser.scriptActionAttrs but over group ids, so any event
         * outside the six handled ones returns null.
         */
        public static List<Integer> scriptActionAttrs(int actionType) {
            switch (actionType) {
                case ScriptEvent.BEFORE_SAVE:
                    return changedAttrs();

                case ScriptEvent.AFTER_ADD:
                case ScriptEvent.AFTER_SAVE:
                case ScriptEvent.BEFORE_DEL:
                case ScriptEvent.LOAD:
                    return foundAttrs();

                case ScriptEvent.BEFORE_ADD:
                    return authAttrs();
            }

            return null;
        }

        /**
         * Pairs each of the 16 group ids, here in declaration order, with strings[i] and an int
         * from the third array. Only ID, ADD_USER and DEL_USER get 1 and all others get 0, so
         * strings must hold at least 16 elements.
         */
        public static List<Attr> attrs(String[] strings) {
            // As in AttrsUser.attrs, the two id arrays must stay identical, and the int array must
            // keep the same length and order.
            return StreamDM.intRange(0, new int[]{ID, NAME, INFO, ADD_USER, DEL_USER, RIGTHS, ADD_RIGHT, DEL_RIGHT, ADD_RIGHT_BPMN_START, DEL_RIGHT_BPMN_START, NODE_RIGHTS, ADD_NODE_RIGHT, DEL_NODE_RIGHT, NODE_RIGHTS_SUBNODES, ADD_RIGHT_NODE_SUBNODES, DEL_RIGHT_NODE_SUBNODES}.length)
                    .mapList(i -> Attr.of(new int[]{ID, NAME, INFO, ADD_USER, DEL_USER, RIGTHS, ADD_RIGHT, DEL_RIGHT, ADD_RIGHT_BPMN_START, DEL_RIGHT_BPMN_START, NODE_RIGHTS, ADD_NODE_RIGHT, DEL_NODE_RIGHT, NODE_RIGHTS_SUBNODES, ADD_RIGHT_NODE_SUBNODES, DEL_RIGHT_NODE_SUBNODES}[i], strings[i], new int[]{1, 0, 0,         1,            1,            0,           0,           0,       0,          0,    0,  0,           0,                        0,                  0,                        0}[i]));
        }
    }

    /**
     * Script action codes run contiguously from 0 to 20.
     */
    public static final class ScriptActs {
        public static final int ADD = 0; // Добавить строки или значение между датами
        public static final int DEL = 1; //  Удалить или удалить на датах
        public static final int CHANGE = 2; // Изменить или изменить на датах
        public static final int FIND = 3; // Найти/отобразить
        public static final int CYCLE = 4; // Цикл
        public static final int IF = 5; // Условие
        public static final int THEN = 6; // Тогда
        public static final int ELSE = 7; // Иначе
        public static final int EXIT_GOTO = 8; // Выйти и перейти на поле
        public static final int EXIT_RETURN = 9; // Выйти и вернуть результат
        public static final int CATALOG = 10; // Работа с папками
        public static final int FILES = 11; // Работа с файлами
        public static final int ACTION = 12; // Выполнить блок
        public static final int LOG = 13; // Журнал
        public static final int SERVICE = 14; // Сервис
        public static final int REST = 15; // REST-сервис
        public static final int MAIL = 16; // Почта
        public static final int FUNCTION = 17; // Функция
        public static final int SIGN = 18; // Работа с ключами
        public static final int KAFKA = 19; // Kafka
        public static final int SLEEP = 20; // Ожидание

        /**
         * Holds every action code except THEN and ELSE; SERVICE sits after KAFKA, so list order
         * differs from numeric order.
         */
        public static final List<Integer> ACTS_ADD = List.of(ADD, DEL, CHANGE, FIND, CYCLE, IF, EXIT_GOTO, EXIT_RETURN, CATALOG, FILES, ACTION, LOG, REST, MAIL, FUNCTION, SIGN, KAFKA, SERVICE, SLEEP);
    }

    /**
     * File attribute ids run from -23 down to -40 without gaps and share numbers with AttrsUser
     * and FileCol, so they only make sense in this class.
     */
    public static final class FileAttr {
        public static final int EXISTS = -23;
        public static final int EXISTS_FLAG = -24;
        public static final int EXTENSION = -25;
        public static final int SIZE = -26;
        public static final int ATTACHED = -27;
        public static final int ORIGIN_NAME = -28;
        public static final int COMMENT = -29;
        public static final int ORIGIN_DATE = -30;
        public static final int ATTACH_DATE = -31;
        public static final int ORIGIN_AUTHOR = -32;
        public static final int USER_ATTACH = -33;
        public static final int USER_CHANGED = -34;
        public static final int CRC32 = -35;
        public static final int PATH = -36;
        public static final int DPI = -37;
        public static final int HEIGHT = -38;
        public static final int WIDTH = -39;
        public static final int COLOR = -40;
    }

    /**
     * File column ids run from -1 down to -26. Several names match FileAttr but with other
     * numbers: SIZE is -10 here and -26 there, and CRC32 is -19 here and -35 there. Only EXTENSION
     * is -25 in both.
     */
    public static final class FileCol {
        public static final int CELL = -1;
        public static final int POS = -2;
        public static final int CREATED = -3;
        public static final int CHANGED = -4;
        public static final int FILE = -5;
        public static final int VIEW = -6;
        public static final int INFO = -7;
        public static final int ACTION = -8;
        public static final int SIG = -9;
        public static final int SIZE = -10;
        public static final int FILES_SET = -11;
        public static final int ORIGIN_NAME = -12;
        public static final int COMMENT = -13;
        public static final int ORIGIN_DATE = -14;
        public static final int ATTACH_DATE = -15;
        public static final int ORIGIN_AUTHOR = -16;
        public static final int USER_ATTACH = -17;
        public static final int USER_CHANGE = -18;
        public static final int CRC32 = -19;
        public static final int PATH = -20;
        public static final int DPI = -21;
        public static final int HEIGHT = -22;
        public static final int WIDTH = -23;
        public static final int COLOR = -24;
        public static final int EXTENSION = -25;
        public static final int VERSIONS = -26;

        /**
         * Every column except CELL, POS, CREATED, CHANGED, FILE and FILES_SET, from VIEW through
         * VERSIONS in declaration order.
         */
        public static final int[] FILE_COL_ATTRS = new int[]{
                VIEW,
                INFO,
                ACTION,
                SIG,
                SIZE,
                ORIGIN_NAME,
                COMMENT,
                ORIGIN_DATE,
                ATTACH_DATE,
                ORIGIN_AUTHOR,
                USER_ATTACH,
                USER_CHANGE,
                CRC32,
                PATH,
                DPI,
                HEIGHT,
                WIDTH,
                COLOR,
                EXTENSION,
                VERSIONS
        };

        /**
         * Returns true for any value outside eight fixed columns: VIEW, INFO, ACTION, SIG, SIZE,
         * EXTENSION, VERSIONS and COMMENT. So ORIGIN_NAME, -12, gives true and SIZE, -10, gives
         * false. CELL, -1, and numbers not defined in FileCol at all, such as 0, also give true.
         */
        public static boolean isExtraCol(int col) {
            return
                    col != FileCol.VIEW &&
                            col != FileCol.INFO &&
                            col != FileCol.ACTION &&
                            col != FileCol.SIG &&
                            col != FileCol.SIZE &&
                            col != FileCol.EXTENSION &&
                            col != FileCol.VERSIONS &&
                            col != FileCol.COMMENT;
        }
    }

    /**
     * Password change outcomes: 0 is success and every failure is negative, from -1 to -9, so a
     * result below zero signals failure.
     */
    public static final class ChangePwdResult {
        public static final int SUCCESS = 0;                //Пароль изменен успешно
        public static final int BAD_PWD = -1;               //Введен неверный пароль
        public static final int EMPTY_PWD = -2;             //Не задан пароль (или его подтверждение)
        public static final int NOT_EQUAL_PWDS = -3;        //Не совпадают значения паролей
        public static final int WEAK_PWD_LENGTH = -4;       //Пароль слишком короткий
        public static final int WEAK_PWD_SYMBOLS = -5;      //В пароле нет букв в верхнем регистре, в нижнем или нет цифровых символов
        public static final int WEAK_PWD_WORDS = -6;        //Пароль содержит запрещенные символы
        public static final int WEAK_PWD_DIFF = -7;         //Новый пароль слишком похож на старый
        public static final int CONNECT_ERROR = -8;         //Ошибка подключения к серверу
        public static final int CODE_ERROR = -9;            //Неверный код в процессе смены пароля
    }
}
