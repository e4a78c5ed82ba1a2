/*
 * Plain holder describing a control by attribute number, attribute type, name and one integer
 * parameter, filled by three factories that leave unset fields at 0 or an empty name.
 */
package datamaster.db.dataobjects;

/** Описание контрола */
public class Control {
    
    /** Атрибут */
    public int attr = 0;
    /** Тип атрибута */
    public int atp = 0;
    /** Целочисленный параметр */
    public int intParam = 0;
    /** Имя */
    public String name = "";
    /** Создать контрол с набором атрибутов */
    public static Control of(int attr, int atp, int intParam) {
        Control ctrl = new Control();
        ctrl.attr = attr;
        ctrl.atp = atp;
        ctrl.intParam = intParam;
        return ctrl;
    }
    /** Создать контрол по имени */
    public static Control of(String name, int intParam) {
        Control ctrl = new Control();
        ctrl.name = name;
        ctrl.intParam = intParam;
        return ctrl;
    }
    /** Создать контрол по имени с привязкой к атрибуту */
    public static Control of(String name, int attr, int intParam) {
        // Builds on the name factory and then binds the attribute, so atp stays 0.
        Control ctrl = of(name, intParam);
        ctrl.attr = attr;
        return ctrl;
    }
}
