/*
 * Identifies a dictionary by attribute number, column and name, orders dictionaries by name, and
 * offers helpers for merging imports and choosing a free label. The inner classes are logged
 * actions on the dictionary's values. Each takes a connection and refreshes the outer Dict's name
 * from the configured attribute name in its constructor. Each reports the attribute as log id and
 * event 502, and hands the work in run() to con.iadmin(). Values needed only for the log are read
 * when the action is created, before run changes them.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.Set;

/** Справочник */
public class Dict implements Comparable<Dict> {
    /** Номер атрибута */
    public int attr = -1;
    /** Номер колонки */
    public int col = -1;
    /** Имя */
    public String name = "";
    /** Создать справочник из номера атрибута */
    public static Dict of(int attr) {
        return of(attr, -1);
    }
    /** Создать справочник из номера атрибута и номера колонки */
    public static Dict of(int attr, int col) {
        return of(attr, col, "");
    }
    /** Создать справочник из номера атрибута и имени */
    public static Dict of(int attr, String name) {
        return of(attr, -1, name);
    }
    /** Создать справочник по полному набору данных */
    public static Dict of(int attr, int size, String name) {
        Dict di = new Dict();
        di.attr = attr;
        // The second argument is stored as the column number; the shorter factories pass -1 for
        // it.
        di.col = size;
        di.name = name;
        return di;
    }
    /** Вернуть вывод в наглядном виде */
    @Override
    public String toString() {
        return name;
    }
    /** Сравнение справочников по именам */
    @Override
    public int compareTo(Dict dct) {
        // Compares by name only, so dictionaries with equal names order as equal whatever their
        // attribute.
        return this.name.compareTo(dct.name);
    }
    /** Проверка импортных данных: в режиме 1 новые значения добавляются к имеющимся */
    public List<String> checkImport(int mode, List<String> vals, ConnectItem con) {
        // Only mode 1 merges: the existing values from dictStrs keep their order, imported values
        // not already present are appended to that same list, and that list is returned. Example:
        // old [a,b] and vals [b,c] give [a,b,c]. Repeats inside vals are each appended, since the
        // lookup set holds only old values. In other modes, or when no values exist yet, vals is
        // returned unchanged.
        if(mode == 1) {
            List<String> oldValues = con.iadmin().dictStrs(this);
            if(!DMUtils.isEmpty(oldValues)) {
                Set<String> setOld = StreamDM.streamDM(oldValues).toSet();
                StreamDM.streamDM(vals).withAll(sVal -> !setOld.contains(sVal), oldValues::add);
                return oldValues;
            }
        }
        return vals;
    }
    /** Подобрать метку, не совпадающую с имеющимися значениями */
    public static String calcLabel(String label, List<String> vals) {
        Set<String> vset = StreamDM.streamDM(vals).toSet();
        int idx = 1;
        String newlabel = label;
        // Tries label itself first, then label with DMUtils.wrapRnd(1), wrapRnd(2) and so on,
        // until a candidate is not among vals.
        while(vset.contains(newlabel)) {
            newlabel = label + DMUtils.wrapRnd(idx);
            idx++;
        }
        return newlabel;
    }
    /** Добавить в справочник */
    public class AddVal extends LogEvent.ActDict {
        /** Добавляемое значение */
        private final String val;
        /** Результат добавления, -1 - ошибка */
        private int res = -1;
        /** Сохранить получаемые данные */
        public AddVal(ConnectItem con, String val) {
            super(con);
            this.val = val;
            // Overwrites the outer Dict's name so logInfo reports the attribute's configured name.
            Dict.this.name = con.iconf().attrName(Dict.this.attr);
        }
        /** ИД для лога - связь по атрибуту */
        @Override
        protected long logId() {
            return Dict.this.attr;
        }
        /** Код события */
        @Override
        protected int logEvent() {
            return 502;
        }
        /** Информационное сообщение */
        @Override
        protected String logInfo() {
            return item(0, Dict.this.name);
        }
        /** Детали события */
        @Override
        protected String logDetails() {
            return item(0, val);
        }
        /** Логика добавления значения */
        @Override
        protected boolean run() {
            // res keeps -1 until run executes, and a -1 from addDictVal is reported as failure.
            res = con.iadmin().addDictVal(Dict.this, val);
            return res != -1;
        }

        /** Целочисленное значение идентификатора добавленного объекта, -1 - ошибка */
        public int result() {
            // The result is read after the inherited act() returns, so it stays -1 if run did not
            // execute or failed.
            act();
            return res;
        }
    }
    /** Удалить из справочника */
    public class DelVal extends LogEvent.ActDict {
        /** Номер удаляемого значения */
        private final int order;
        /** Значение для информации в логе */
        private final String val;
        /** Сохранить получаемые данные */
        public DelVal(ConnectItem con, int order) {
            super(con);
            this.order = order;
            Dict.this.name = con.iconf().attrName(Dict.this.attr);
            // The value is read now, before run deletes it, so logDetails can still name it; an
            // empty value leaves the details blank.
            val = con.iadmin().dictVal(Dict.this, order);
        }
        /** ИД для лога - связь по атрибуту */
        @Override
        protected long logId() {
            return Dict.this.attr;
        }
        /** Код события */
        @Override
        protected int logEvent() {
            return 502;
        }

        /** Информационное сообщение */
        @Override
        protected String logInfo() {
            return item(0, Dict.this.name);
        }
        /** Детали события */
        @Override
        protected String logDetails() {
            return DMUtils.isEmpty(val) ? "" : item(1, val);
        }
        /** Логика удаления значения */
        @Override
        protected boolean run() {
            return con.iadmin().delDictVal(Dict.this, order);
        }
    }
    
    /** Изменить одно из значений справочника */
    public class SetVal extends LogEvent.ActDict {

        /** Номер изменяемого значения */
        private final int order;
        /** Новое значение */
        private final String val;
        /** Старое значение */
        private final String old;

        /** Сохранить получаемые данные */
        public SetVal(ConnectItem con, int order, Object val) {
            super(con);
            this.order = order;
            // The new value goes through DMUtils.assertNull. The old one is read before run
            // replaces it, so logDetails can show both.
            this.val = DMUtils.assertNull(val);
            Dict.this.name = con.iconf().attrName(Dict.this.attr);
            old = con.iadmin().dictVal(Dict.this, order);
        }
        /** ИД для лога - связь по атрибуту */
        @Override
        protected long logId() {
            return Dict.this.attr;
        }
        /** Код события */
        @Override
        protected int logEvent() {
            return 502;
        }
        /** Информационное сообщение */
        @Override
        protected String logInfo() {
            return item(0, Dict.this.name);
        }
        /** Детали события */
        @Override
        protected String logDetails() {
            return item(2, old, val);
        }
        /** Логика изменения значения */
        @Override
        protected boolean run() {
            return con.iadmin().setDictVal(Dict.this, order, val);
        }
    }
    
    /** Установить порядок */
    public class SetOrder extends LogEvent.ActDict {
        /** Набор перестановок */
        private final List<Integer> orders;
        /** Сохранить получаемые данные */
        public SetOrder(ConnectItem con,  List<Integer> orders) {
            super(con);
            // The permutation list is passed to setDictOrder as given; the log records only item
            // 3, without the orders.
            this.orders = orders;
            Dict.this.name = con.iconf().attrName(Dict.this.attr);
        }
        /** ИД для лога - связь по атрибуту */
        @Override
        protected long logId() {
            return Dict.this.attr;
        }
        /** Код события */
        @Override
        protected int logEvent() {
            return 502;
        }
        /** Информационное сообщение */
        @Override
        protected String logInfo() {
            return item(0, Dict.this.name);
        }
        /** Детали события */
        @Override
        protected String logDetails() {
            return item(3);
        }
        /** Логика установки порядка */
        @Override
        protected boolean run() {
            return con.iadmin().setDictOrder(Dict.this, orders);
        }
    }
    /** Импортировать список значений в справочник */
    public class ImportData extends LogEvent.ActDict {
        /** Импортируемый набор значений */
        private final List<String> values;
        /** Режим импорта */
        private final int mode;
        /** Сохранить получаемые данные */
        public ImportData(ConnectItem con, List<String> values,  int nmode) {
            super(con);
            this.values = values;
            this.mode = nmode;
            Dict.this.name = con.iconf().attrName(Dict.this.attr);
        }
        /** ИД для лога - связь по атрибуту */
        @Override
        protected long logId() {
            return Dict.this.attr;
        }
        /** Код события */
        @Override
        protected int logEvent() {
            return 502;
        }
        /** Информационное сообщение */
        @Override
        protected String logInfo() {
            return item(0, Dict.this.name);
        }
        /** Детали события */
        @Override
        protected String logDetails() {
            // Logs the number of imported values, counting null as 0, with item 4 for merging mode
            // 1 and item 5 otherwise.
            int size = values == null ? 0 : values.size();
            return item(mode == 1 ? 4 : 5, DMUtils.assertNull(size));
        }
        /** Логика отработки изменения списка значений */
        @Override
        protected boolean run() {
            // The mode is passed to importDict unchanged.
            return con.iadmin().importDict(Dict.this, values, mode);
        }
    }
}
