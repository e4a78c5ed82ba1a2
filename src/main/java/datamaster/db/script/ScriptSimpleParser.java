/*
 * Turns a text term from a script into a value for an attribute of type atp. The term can be a
 * script variable reference, a service word such as now, today or user, or a literal converted by
 * type. parse first resolves VAR references, then looks the term up in the service-word list,
 * whose index is compared with the SW_ constants, and finally branches on atp. For textual types
 * and for atp below 0, it passes the other service words to calcCommand. calcCommand is static and
 * maps a service-word code to a string from the clock, the connection, the user record or a node
 * supplied on demand. Unknown codes return the default.
 */
package datamaster.db.script;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.User;
import datamaster.db.script.actions.Action;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class ScriptSimpleParser {

    private final String term;
    private final Action action;
    private final int atp;

    /**
     * Built lazily on first use. A word's position in the list is its code, so the order must
     * match the SW_ constants; for example, full_node_path is appended last so that it sits at
     * index 19, which is SW_FULL_PATH.
     */
    private static List<String> serviceWords;

    //константы
    public static final int SW_NULL = 0;
    public static final int SW_USERNULL = 1;
    public static final int SW_NOW = 2;
    public static final int SW_TODAY = 3;
    public static final int SW_RECALC = 4;

    //команды
    public static final int SW_USER = 5;
    public static final int SW_USER_ID = 6;
    public static final int SW_CURRENT_YEAR = 7;
    public static final int SW_DBNAME = 8;
    public static final int SW_ID_NODE = 9;

    //расширенные команды
    public static final int SW_USER_FULL_NAME = 10;
    public static final int SW_USER_LOGIN = 11;
    public static final int SW_USER_AUTHOR = 12;
    public static final int SW_USER_FIRST_NAME = 13;
    public static final int SW_USER_LAST_NAME = 14;
    public static final int SW_USER_MIDDLE_NAME = 15;
    public static final int SW_GUID = 16;
    public static final int SW_LINK_ADDRESS = 17;
    public static final int SW_USER_UNIT = 18;
    public static final int SW_FULL_PATH = 19;

    private static synchronized List<String> getServiceWords() {

        if (serviceWords == null) {
            serviceWords = new ArrayList<>();
            serviceWords.addAll(List.of(
                    "null", "usernull", "now", "today", "recalc",
                    "user", "user_id", "current_year", "dbname", "id_node",
                    "user_full_name", "user_login", "user_author", "user_first_name", "user_last_name", "user_middle_name", "guid", "link_address", "user_unit"
            ));
            serviceWords.add("full_node_path");
        }

        return serviceWords;
    }

    public static ScriptSimpleParser of(String term, int atp, Action action){
        return new ScriptSimpleParser(term,  atp, action);
    }

    private ScriptSimpleParser(String term, int atp, Action action) {
        this.term = term;
        this.atp = atp;
        this.action = action;
    }

    /**
     * Lower-cases the word and returns its SW_ code, or -1 for an unknown word.
     */
    static int serviceWordIdx(String sw){
        var sWords = getServiceWords();
        String termLower = DMUtils.lower(sw);
        return sWords.indexOf(termLower);
    }

    /**
     * Order of checks: variable reference first, then unknown words kept as plain text for textual
     * types and atp below 0, then null and usernull giving null for every type, then now, today
     * and recalc. After that, other textual words go to calcCommand with the action's object as
     * the node, and type 5 gives 1 or 0 through DMUtils.isTrue.
     */
    public Object parse() {

        //ПЕРЕМЕННАЯ СКРИПТА
        //текст вида "VAR<ид.переменной+1>"
        if (term.length() > 3
                && term.charAt(0) == 'V' && term.charAt(1) == 'A' && term.charAt(2) == 'R') {
            int ida = DMUtils.parseInt(term.substring(3).trim());
            // "VAR5" gives ida 5 and reads script variable 4. When that key is absent, or the
            // number is not positive, the term itself is returned.
            return ida > 0 ? action.getScriptVars().getOrDefault(ida - 1, term) : term;
        }

        //СЕРВИСНЫЕ СЛОВА
        var idx = ScriptSimpleParser.serviceWordIdx(term);

        //обычный текст для текстовых и нет атрибутов
        if (idx == -1 && (AttrTypes.isTextual(atp) || atp < 0))
            return term;

        //NULL
        if (idx == SW_NULL || idx == SW_USERNULL)
            return null;

            //NOW
        else if (idx == SW_NOW)
            return LocalDateTime.now();

            //TODAY
        else if (idx == SW_TODAY)
            return LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0, 0));

            //RECALC
        else if (idx == SW_RECALC)
            return "recalc#";
            //ТЕКСТ
        else if (AttrTypes.isTextual(atp) || atp < 0)
            return calcCommand(idx, () -> action.objectId(-1, 0), term, action.con());
            //ЛОГИЧЕСКИЕ
        else if (atp == 5)
            return DMUtils.isTrue(term) ? 1 : 0;
            //ЦЕЛОЧИСЛЕННЫЙ
        else if (atp == 1) {
            // For an integer attribute, both user and user_id give the connection's user.
            if (idx == SW_USER || idx == SW_USER_ID)
                return action.con().user();

            else {
                //целое число
                int ival;
                // A decimal value is rounded, so "3,6" becomes 3.6 and then 4. Otherwise a failed
                // parse falls back to Integer.MIN_VALUE, which is returned as null, so "abc"
                // yields null.
                if (term.contains(",") || term.contains(".")) {
                    String sval = term.replaceAll(",", ".");
                    ival = (int) Math.round(DMUtils.parseDouble(sval, 0d));
                } else
                    ival = DMUtils.parseInt(term, Integer.MIN_VALUE);

                return ival == Integer.MIN_VALUE ? null : ival;
            }
        } else if (atp == 11) {
            if (DMUtils.isEmpty(term))
                return null;
            else {
                //действительное число
                AtomicReference<Double> dv = new AtomicReference<>(0.0);
                // The holder starts at 0.0 and keeps that value unless parseDouble passes a parsed
                // number to the setter.
                DMUtils.parseDouble(term, dv::set);
                return dv.get();
            }
            //ДАТА
        } else if (atp == 4)
            return DMUtils.parseLocalDateTime(term);
            //ВИДЕО
        else if (atp == 7)
            return null;
        else if (atp == 8) {
            // For type 8, the user word gives the connection's user and any other term gives -1.
            return idx == SW_USER
                    ? action.con().user()
                    : -1L;
        }

        // Types without their own branch give null.
        return null;
    }


    //значение команды
    public static String calcCommand(int cmd, Supplier<Long> lNode, String def, ConnectItem con) {

        //null
        if (cmd == SW_NULL && DMUtils.isNotEmpty(def))
            return null;

            //тек. год
        else if (cmd == SW_CURRENT_YEAR)
            return DMUtils.strDate(LocalDateTime.now(), "yyyy");

            //название БД
        else if (cmd == SW_DBNAME)
            return con.db();

            //ид. узла
        else if (cmd == SW_ID_NODE)
            return DMUtils.assertNull(lNode.get());
            //полный путь к узлу
        else if (cmd == SW_FULL_PATH) {
            // lNode is read only by full_node_path, id_node and user_author, so the node lookup
            // runs only for these codes.
            return Node.of(lNode.get()).path(con);
        }

        //пользователь
        else if (cmd == SW_USER) {
            // User.load supplies the user text, the full name and the unit. A missing user gives
            // an empty string.
            var ui = User.load(con);
            return ui == null ? "" : ui.toString();
        }

        //Полное наименование ФИО пользователя
        else if (cmd == SW_USER_FULL_NAME) {
            var ui = User.load(con);
            return ui == null ? "" : ui.name;
        }
        //ид. пользователя
        else if (cmd == SW_USER_ID) {
            return DMUtils.assertNull(con.user());
        }
        //логин
        else if (cmd == SW_USER_LOGIN) {
            return con.iadmin().login(con.user());
        }
        //автор
        else if (cmd == SW_USER_AUTHOR) {
            return con.inode().nodeAuthor(lNode.get());
        }
        //подразделение текущего пользователя
        else if (cmd == SW_USER_UNIT) {
            var ui = User.load(con);
            return ui == null ? "" : ui.unit;
        }
        //Расширенная данные ЛК
        //Имя
        else if (cmd == SW_USER_FIRST_NAME) {
            // The first, last and middle names come from the full user record through
            // User.loadFull. A missing user gives an empty string.
            var ui = User.loadFull(con);
            return ui == null ? "" : ui.personal.firstName;
        }
        //Фамилия
        else if (cmd == SW_USER_LAST_NAME) {
            var ui = User.loadFull(con);
            return ui == null ? "" : ui.personal.lastName;
        }
        //Отчество
        else if (cmd == SW_USER_MIDDLE_NAME) {
            var ui = User.loadFull(con);
            return ui == null ? "" : ui.personal.middleName;
        }

        //дата (короткий формат)
        else if (cmd == SW_TODAY)
            return DMUtils.strDateShort();
            //дата (полный формат)
        else if (cmd == SW_NOW)
            return DMUtils.strDateFull();
        //guid
        else if (cmd == SW_GUID)
            return DMUtils.randomUUID();

        //почта пользователя
        else if (cmd == SW_LINK_ADDRESS)
            return con.linkMail();

            //по умолчанию
        else
            return def;
    }

}
