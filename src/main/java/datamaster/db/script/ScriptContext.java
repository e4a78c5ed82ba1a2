/*
 * Holds the running state of one script execution. It keeps an array of object slots: slot 0 is
 * the current node, and other slots hold -1, a single id, an ArrayList of ids walked by a cycle,
 * or a HashMap of modal data. It also keeps variable values, the current cycle index per slot,
 * response headers and a lazily made ScriptExcel. ScriptData fills the slots through initObjects,
 * then cycles run startCycle, stepCycle and stopCycle while objectId reads the element at the
 * stored index. checkAggregate prefetches attribute values that hasAggregate and getAggregate
 * serve until the cycle stops.
 */
package datamaster.db.script;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Script;
import datamaster.db.structs.ExcelSheets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;

public class ScriptContext {
    // контекст выполнения действий, переключается при переходе в действия
    private Object[] objects = null;  // [0] - node сейчас, иначе, idx
    /**
     * Keyed by Script.Object.varId(); initObjects reserves a null entry for each variable object.
     */
    final Map<Integer, Object> vars = new HashMap<>();
    private ScriptExcel scriptExcel = null;
    /**
     * Object slot index to the current position in that slot's list; a missing key means no cycle
     * is running on the slot, and objectId then returns -2.
     */
    final Map<Integer, Integer> cycleIds = new HashMap<>();
    private List<List<String>> postHeaders = null;
    boolean reply = false;
    /**
     * Slot that setModalData writes into; -1 means setQueryModal has not chosen one, so modal data
     * is ignored.
     */
    private int modalObject = -1;

    Script.Action actionToResume;  // для возобновления работы после Answer

    /**
     * Attribute to (node id to value); filled by checkAggregate and dropped by stopCycle or
     * clearAggregate.
     */
    private Map<Integer, Map<Long, Object>> cycleAggregateMap = null;
    /**
     * Cache keyed "attr=type"; when calcFun returns null, HashMap.computeIfAbsent stores nothing,
     * so that key is queried again on every call.
     */
    private Map<String, CalcAttr> calcAttrs;

    /**
     * Maps an attribute number to a variable key, e.g. attr -1003 gives key -(-1003) - 1000 = 3.
     */
    public Object varValue(int attr) {
        return vars.get(-attr - 1000);
    }

    public boolean isActionToResume(Script.Action action) {
        return actionToResume == action;
    }

    /**
     * Slot nObject, if it holds a list, gets a new list of elements part[0]..part[1] inclusive
     * (part {2,4} keeps three ids); subList throws IndexOutOfBoundsException if part is outside
     * the list. Other slots, postHeaders and the source's vars and cycleIds values are shared by
     * reference, while the ScriptExcel is rebuilt bound to this context.
     */
    void copy(ScriptContext source, int nObject, int[] part) {
        objects = new Object[source.objects.length];
        intRange(0, source.objects.length, i -> {
            if (i == nObject && source.objects[i] instanceof ArrayList) {
                List<?> ids = (List<?>) source.objects[i];
                List<?> subIds = new ArrayList<>(ids.subList(part[0], part[1] + 1));
                objects[i] = subIds;
            } else  objects[i] = source.objects[i];
        });
        vars.putAll(source.vars);
        if (source.scriptExcel != null) {
            this.scriptExcel = new ScriptExcel(this);
            scriptExcel.copy(source.scriptExcel);
        }
        cycleIds.putAll(source.cycleIds);
        this.postHeaders = source.postHeaders;
        this.reply = source.reply;
        this.modalObject = source.modalObject;
        this.actionToResume = source.actionToResume;
    }

    /**
     * Joins with "===" the second element of every header row whose first element equals key
     * ignoring case, e.g. two matching rows "a" and "b" give "a===b"; returns "" when no headers
     * are stored.
     */
    public String fromResponseHeader(String key) {
        if (isNotEmpty(postHeaders))
            return streamDM(postHeaders).filter(l -> key.equalsIgnoreCase(l.get(0))).map(l -> l.get(1)).join("===");
        else return "";
    }

    public void setResponseHeader(List<List<String>> headers) {
        postHeaders = headers;
    }

    /**
     * Created on first call; setExcelData below only loads data once this has run, so data given
     * earlier is dropped.
     */
    public ScriptExcel scriptExcel() {
        if (scriptExcel == null) scriptExcel = new ScriptExcel(this);
        return scriptExcel;
    }

    public void setExcelData(ExcelSheets excelData) {
        if (scriptExcel != null) scriptExcel.load(excelData);
    }

    public int objectsLength() {
        return objects == null ? 0 : objects.length;
    }
    public Object getObject(int idx) {
        return idx >= 0 && objectsLength() > idx ? objects[idx] : null;
    }
    /**
     * Unlike getObject there is no range check; a slot that is not an ArrayList yields a fresh
     * empty list that is not stored, so additions to it are lost.
     */
    public List<Long> getListObject(int idx) {
        return objects[idx] instanceof ArrayList ? (List<Long>) objects[idx] : new ArrayList<>();
    }
    public void setObject(int idx, Object val) {
        objects[idx] = val;
    }
    /**
     * Objects with order below 1000 start as Integer -1, meaning no record; objects with order
     * 1000 or more are variables, so their slot stays null and a null value is reserved in vars
     * without overwriting one already copied. Slot 0 is then overwritten with the node as a Long.
     */
    void initObjects(ScriptData data) {
        objects = new Object[data.objectSize()];
        intRange(0, objects.length, i -> {
            Script.Object so = data.scriptObject(i);
            if (so.order < 1000) objects[i] = -1;
            else vars.putIfAbsent(so.varId(), null);
        });
        objects[0] = data.node();   // отдельно нулевой объект, заменить, если список из одного номера
    }

    /**
     * Only acts when setQueryModal chose a slot: a reply stores modalData, or an empty map when it
     * is null, so objectId reads -3; otherwise the slot is reset to -1.
     */
    public void setModalData(boolean reply, Map<String, Object> modalData) {
        if (modalObject != -1) {
            Object obj = reply ? (modalData == null ? new HashMap<>() : modalData) : -1;
            setObject(modalObject, obj);
        }
    }
    public void setQueryModal(int modalId) {
        modalObject = modalId;
    }

    public boolean checkReply() {
        return reply;
    }

    /**
     * putIfAbsent keeps an index already stored, so a cycle re-entered after a pause is not reset
     * to 0; stepCycle always overwrites.
     */
    void startCycle(Script.Action action) {  // обнуление или старт
        cycleIds.putIfAbsent(action.object,0); // init 0
    }
    void stepCycle(Script.Action action, int idx) { // шаг цикла
        cycleIds.put(action.object,idx);
    }

    /**
     * Stopping any cycle also drops the aggregate cache, because it was built for that cycle's
     * node list.
     */
    void stopCycle(Script.Action action) { cycleIds.remove(action.object); clearAggregate(); }
    // из action берем object для идентификации цикла и remove из context
    public void clearAggregate() { cycleAggregateMap = null; }

    /**
     * Fills mCycle with the next index and the list size, e.g. stored index 4 over 10 ids gives
     * {5, 10}; the slot must have a stored index, or unboxing null throws NullPointerException.
     */
    void resumeCycle(int idx, int[] mCycle) {
        mCycle[0] = cycleIds.get(idx) + 1;     // если метка – продолжаем со следующего шага
        if (objects[idx] instanceof ArrayList) {
            mCycle[1] = ((ArrayList<?>) objects[idx]).size();
        }
    }
    /**
     * Long -1 counts as 0 records and any other Long as 1; Integer -1 and other non-lists fall to
     * getListObject and give 0.
     */
    public int cycleSize(int idx) {
        if (objects[idx] instanceof Long) return ((Long) objects[idx]) == -1 ? 0 : 1;
        else return getListObject(idx).size();
    }

    /**
     * Slot -1 means slot 0. Results: the id at the cycle position for a list, -2 for a list with
     * no running cycle or a non-Long element, -3 for modal map data, and -1 for out of range, null
     * or other types, which includes the initial Integer -1.
     */
    public long objectId(int idx) {   // чаще всего берем текущий, точечно можно и любой
        if (idx == -1) idx = 0;
        if (idx < objects.length) {
            if (objects[idx] instanceof ArrayList) {
                if (!cycleIds.containsKey(idx)) return -2;
                Object vObj = ((ArrayList<?>) objects[idx]).get(cycleIds.get(idx));
                return vObj instanceof Long ? (Long) vObj : -2;
            } else if (objects[idx] instanceof Integer) {
                return (Integer) objects[idx];
            } else if (objects[idx] instanceof Long) {
                return (Long) objects[idx];
            } else if (objects[idx] instanceof HashMap) {
                return -3;
            }
        }
        return -1;
    }


    /**
     * Applies when the cycle body is one type-2 action with a single mode-2 condition whose value
     * contains ADD( or DEL(. The whole id list of slot idx then goes to Attr.addDelLinks in one
     * call, with the action object's current id, and true tells the caller to skip the iteration.
     * It returns false, so the cycle runs normally, when the value contains "1)" and attrType is
     * 9.
     */
    boolean checkCycleMultiRef(int idx, List<Script.Action> level, ConnectItem con) {
        // пытаемся выполнить цикл атрибута записи, типа node.attr.ADD(3);
        // Объект – OData (N attr), результат – Boolean, цикл по идентификаторам, значение пусто,
        //      attr.(ADD || DEL)
        if (level.size() != 1) return false; // должен быть один оператор
        final Script.Action aC = level.get(0);
        if (aC.type != 2 || isEmpty(aC.conds) ) return false;
        if (aC.conds.size() != 1) return false;  // условие одно
        if (aC.conds.get(0).mode != 2) return false;

        final Script.Cond cond = aC.conds.get(0);
        String val = cond.value;

        boolean hasAdd = val.contains("ADD(");
        boolean hasDel = val.contains("DEL(");
        if (!(hasAdd || hasDel)) return false;  // есть нужный формат
        boolean skipLinkTable = val.contains("1)") && con.iconf().attrType(cond.attr) == 9;

        if (skipLinkTable) return false;
        Attr.of(cond.attr).addDelLinks(hasAdd, objectId(aC.object), getListObject(idx), con);
        return true;
    }

    /**
     * Builds the cache only for a single leaf child whose conditions all use attributes at or
     * below -1000. Every condition must be mode 2 with a value naming "[O<n>]<attr>" for this
     * cycle's object; a single -1 from parseAttrValue aborts without caching.
     */
    public void checkAggregate(List<Long> nodes, Script.Action action, ConnectItem con) {
        if (isEmpty(nodes)) return;
        // начало цикла, определяем контент для кэша
        if (action.tChild == null || action.tChild.tNext != null || action.tChild.tChild != null) return; // надо один оператор
        // используем только, если вложенный оператор имеет условия [O1]==<attr>
        List<Script.Cond> conds = action.tChild.conds;
        if (isEmpty(conds)) return;
        if (!streamDM(conds).allMatch(cnd -> cnd.attr <= -1000)) return;  // условия по all атрибутам
        // определяем все атрибуты, проверяем все ли они есть
        List<Integer> attrs = streamDM(conds).mapList(cnd -> cnd.mode == 2 && isNotEmpty(cnd.value) ?
                parseAttrValue(cnd.value, action.object) : -1);
        if (isEmpty(attrs) || !streamDM(attrs).allMatch(a -> a != -1)) return;  // все атрибуты нормальные

        cycleAggregateMap = con.inode().attrVals(nodes, attrs);  // из value берем атрибут и его значение
    }

    /**
     * Slot numbers in values start at 1, e.g. obj 0 and value "[O1]<57>" give 57; the first < and
     * > after the marker are used, and -1 means no usable reference.
     */
    private int parseAttrValue(String val, int obj) {
        String sObj = "[O" + (obj+1) + "]";
        int idx = val.indexOf(sObj);
        if (idx != -1) {
            int idx1 = val.indexOf("<", idx);
            int idx2 = val.indexOf(">", idx);
            if (idx1 != -1 && idx2 != -1 && idx1 < idx2) {
                String sa = val.substring(idx1 + 1, idx2);
                return parseInt(sa);
            }
        }
        return -1;
    }

    public boolean hasAggregate(int attr, long node) {
        return cycleAggregateMap != null && cycleAggregateMap.containsKey(attr) &&
                cycleAggregateMap.get(attr).containsKey(node);
    }

    /**
     * No null checks; call only after hasAggregate returned true for the same attr and node.
     */
    public Object getAggregate(int attr, long node) {
        return cycleAggregateMap. get(attr).get(node);
    }

    /**
     * The entry is built once per attr and type from calcFun, calcTableConds and attrType. It is
     * returned only when it has no table conditions; otherwise null, though it stays cached.
     */
    public CalcAttr calcAttr(int attr, int type, ConnectItem con) {
        if (calcAttrs == null) calcAttrs = new HashMap<>();
        String key = attr + "=" + type;
        calcAttrs.computeIfAbsent(key, k -> {
            CalcAttr ca1 = con.iconf().calcFun(attr, type);
            if (ca1 == null) return null;
            ca1.type = type;
            ca1.conds = con.iconf().calcTableConds(attr, type);
            ca1.atp = con.iconf().attrType(attr);
            return ca1;
        });
        CalcAttr ca = calcAttrs.get(key);
        if (ca != null && isEmpty(ca.conds)) return ca;
        else return null;

    }

}
