/*
 * Holds one dictionary value, named and identified by either a numeric id or a string value;
 * whichever factory is not used leaves the other field at 0 or empty.
 */
package datamaster.db.dataobjects;

/** Значение справочника */
public class DictVal {
    /** Номер значения */
    public int id = 0;
    /** Значение */
    public String val = "";
    /** Имя */
    public String name = "";
    /** Создать по номеру значения */
    public static DictVal of(String name, int id) {
        DictVal di = new DictVal();
        di.name = name;
        di.id = id;
        return di;
    }
    /** Создать по значению */
    public static DictVal of(String name, String val) {
        DictVal di = new DictVal();
        di.name = name;
        di.val = val;
        return di;
    }
}
