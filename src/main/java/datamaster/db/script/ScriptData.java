/*
 * Describes how a script run was requested (by script id, attribute, record type with event mode,
 * or as a function) and loads the matching Script through con.imine(). Factory methods set the
 * request fields. loadUI resolves a missing script id before load fetches the script and links its
 * actions into a tree through tParent, tChild and tNext. It also carries the record's node, parent
 * and card data, and caches attribute lookups. copy makes a derived context that shares the script
 * and card with the original.
 */
package datamaster.db.script;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Script;
import datamaster.db.logs.LogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

// в этом классе только контекст вызова и подготовительные действия.
public class ScriptData {

    /**
     * -1 means unset; load and loadUI choose their path by which of these are set.
     */
    private int id = -1, attr = -1, type = -1, mode = -1;   // идентификатор, атрибут, тип записи, режим
    Script script;  // скрипт успешно проверен и подготовлен, можно запускать
    ConnectItem con;
    String infoLog = "";

    private Map<Integer, Integer> attrScripts = null;   // кэш номеров скриптов по атрибутам
    private List<Map.Entry<Integer, String>> attrIDsNames  = null; // кэш идентификаторов и имен атрибутов
    Script.Action firstAction = null; // первое действие верхнего уровня
    private boolean isFun = false;  // это действие было запущено напрямую (не server, или чего-то там)

    private boolean isCopy = false; // контекст создан как копия

    private long node = -1; // ид записи
    long parent = -1;

    Map<Object, Object> card;   // данные карточки записи

    // конструкторы
    static ScriptData of(int id, int attr) {    // из сервера – тип или конкретная привязка к атрибуту
        ScriptData sd = new ScriptData();
        sd.id = id;
        if (attr != -1) {
            sd.attr = attr;
            sd.mode = 7;    // если запись по конкретному атрибуту, значит можно работать в/с атрибутами
        }
        return sd;
    }

    static ScriptData fun(int id, int attr) {    // только в интерфейсе функции
        ScriptData sd = new ScriptData();
        sd.isFun = true;
        sd.attr = attr;
        sd.id = id;     // только в контексте функции можно использовать конкретный id
        sd.node = 0;  // для аудита
        return sd;
    }
    static ScriptData type(int type, int mode) {
        ScriptData sd = new ScriptData();
        sd.type = type;
        sd.mode = mode;
        return sd;
    }

     // сценарий записи, контекст обработки
    ScriptData withNode(long node) { // переопределение в интерфейсе, открытии группы
        this.node = node;
        return this;
    }

    ScriptData withNode(long node, int type) { // переопределение типа в copy
        this.node = node;
        this.type = type;
        return this;
    }

    void asCopy(ConnectItem con) {   // пометить контекст как копию
        this.con = con;
        this.isCopy = true;
    }

    /**
     * Only script, node, parent and card carry over; id, attr, type and mode stay -1 and
     * firstAction stays null, while setScript would set it again.
     */
    ScriptData copy(ConnectItem con) {
        ScriptData sd = new ScriptData();
        sd.script = script;
        sd.con = con;
        sd.isCopy = true;
        sd.node = node;
        sd.parent = parent;
        sd.card = card;
        return sd;
    }

    // варианты которые не будут изменены
    public ConnectItem con() {
        return con;
    }

    public long node() {
        return node;
    }
    public long parent() {
        return parent;
    }

    public Map<Object, Object> card() {
        return card;
    }     // !!! для интерфейса

    public boolean noUI() {     //на исполнение действий и функций
        // True for functions, copies, the "system" login, or type-bound runs without an attribute;
        // con must be set first, or con.login() throws NullPointerException.
        return isFun || isCopy || "system".equals(con.login()) || (attr == -1 && type != -1);
    }

    public Object cardMember(Object key) {
        return card == null ? null : card.getOrDefault(key, null);
    }

    public void setCardVal(Object key, Object val) {
        if (card != null) card.put(key, val);
    }
    public boolean containsKey(Object key) {
        return card != null && card.containsKey(key);
    }


    /**
     * With no attribute, script must already be set, because its typeEvent is read.
     */
    public String logData() {  //возвращаем данные стандартной привязки или запись
        return "node=" + node + (attr == -1 ? ", event_mode=" + script.typeEvent : ", attr=" + attr);
    }

    int objectSize() {
        return script.objects.size();
    }
    public Script.Object scriptObject(int idx) {
        // Any index outside the object list falls back to object 0.
        return script.objects.get(idx >= 0 && idx < objectSize() ? idx : 0);   // вне диапазона - нулевой объект
    }

    String cacheKey() {
        // For non-function contexts the key joins all four fields, e.g. mode 7, id 12, type -1,
        // attr 5 give "7=12=-1=5".
        return isFun ? assertNull(attr) : mode + "=" + id + "=" + type + "=" + attr;
    }

    public boolean empty() {
        return isEmpty(script.objects) || isEmpty(script.actions);
    }

    public List<Map.Entry<Integer, String>> attrIdsByNames() {
        if (attrIDsNames == null)
            attrIDsNames = con.iconf().attrNamesIds(-1);
        return attrIDsNames;
    }

    /**
     * Each attribute is looked up through con.imine() only once per context.
     */
    public int attrScriptId(int atr) {
        if (attrScripts == null) attrScripts = new HashMap<>();
        attrScripts.computeIfAbsent(atr, key -> con.imine().attrScriptId(atr));

        return attrScripts.get(atr);
    }

    /**
     * firstAction is set only when still null, so the first script's top action survives a later
     * call.
     */
    public void setScript(Script scriptDB) {
        script = scriptDB;
        if (firstAction == null) {
            List<Script.Action> lv = level(script, null);
            firstAction = isEmpty(lv) ? null : lv.get(0);
        }
    }

    /**
     * Functions and scripts without an id use the attribute script, or the type script when no
     * attribute is set. A type script with no objects is fetched again by its own id. Otherwise
     * the script is fetched by id and tagged with the attribute, or with type and event mode.
     * Actions are linked before return.
     */
    Script load() {
        Script script;
        if (isFun || id == -1) {    // функция или скрипт без номера
            if (!isFun && attr == -1) {
                script = con.imine().typeScript(type, mode, true);
                if (script != null && isEmpty(script.objects)) script = con.imine().script(script.id, true);
            } else {
                // скрипт атрибута
                script = con.imine().attrScript(id, attr);
                if (script != null && script.id != -1) script.mode = 1; // режим конкретного атрибута
            }
        } else {
            script = con.imine().script(id, true);
            if (attr != -1) script.attr = attr;
            else if (type != -1 && mode != -1) {
                script.type = type;
                script.typeEvent = mode;
            }
        }
        if (script != null) orderActions(script, null);
        return script;
    }

    // заливка типового скрипта
    boolean loadUI(long node) {
        // Event runs decrement modes above 7, e.g. 9 becomes 8. A folder with a known type looks
        // up the type script; otherwise nodeScriptId gives both the script id and the type.
        if (attr == -1 && id == -1) {   //запуск только по событию записи или папки
            if (mode > 7) mode--;   // события записи и атрибутов UI отличаются на 1, для папок совпадают
            if (type != -1) id = con.imine().hasTypeScript(type, mode); //запуск папки
                // или записи сразу по номеру
            else {
                // можно определить и тип, если запуск по конкретной записи
                int[] res = con.imine().nodeScriptId(node, mode);
                if (res != null) { id = res[0]; type = res[1]; }
            }
            return id >= 0; //нет значения
        } else {    // запуск по атрибуту
            // Attribute runs take the attribute's script when no id was given. Type is read from
            // the node, except a node of -1, whose type stays undetermined.
            if (id == -1) id = attrScriptId(attr);
            if (id < 0) return false;     //нет значения
            writeLog(node);
            if (type == -1)
                type = node == -1 ? -1 : con.inode().type(node);    //для вновь создаваемой записи тип не определен
            return true;
        }
    }

    private void writeLog(long node) {
        if (isNotEmpty(infoLog)) LogEvent.of(315).withId(node).withInfo(0, infoLog).write(con);
    }

    // упорядочивание действий
    private void orderActions(Script script, Script.Action sa) {
        List<Script.Action> lv = level(script, sa);
        if (sa == null && isNotEmpty(lv)) firstAction = lv.get(0);
        if (sa != null && isNotEmpty(lv)) sa.tChild = lv.get(0); // tree child

        intRange(0, lv.size(), i -> {
            lv.get(i).tParent = sa;
            if (lv.size() > i + 1) lv.get(i).tNext = lv.get(i + 1);  // tree next
            orderActions(script, lv.get(i));
        });
    }

    /**
     * Takes actions whose parent field equals the parent's id, or -1 for the top level, sorted by
     * order; any exception yields an empty list.
     */
    private List<Script.Action> level(Script script, Script.Action parent) {
        try {
            return streamDM(script.actions).filter(eai -> eai.parent == (parent == null ? -1 : parent.id))
                    .sortedInt(eai -> eai.order).toList();
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    public List<Script.Action> level(Script.Action parent) {
        return level(script, parent);
    }

    public int scriptId() {
        return script != null ? script.id : -1;
    }


    /**
     * Case-insensitive search by varName; the first match wins, and -1 means no such variable.
     */
    public int varIdByName(String name) {
        Script.Object soN = (Script.Object) streamDM(script.objects)
                .filterFirst(so -> name.equalsIgnoreCase(so.varName()));
        if (soN != null) {
            return soN.varId();
        }
        return -1;
    }
}
