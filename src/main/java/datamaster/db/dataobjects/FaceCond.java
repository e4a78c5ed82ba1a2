/*
 * Describes one face condition on a column: value, column type and number, operation,
 * value/operand flag, AND/OR link and order. It has a full factory and conversion to and from
 * ProtoFaceCond. The proto pair copies all seven fields both ways, while the full factory leaves
 * order at 0.
 */
package datamaster.db.dataobjects;

import datamaster.utils.structs.ProtoFaceCond;

/** Условие фейсов */
public class FaceCond {
    /** Искомое значение */
    public String val = "";
    /** Тип колонки */
    public int colType = 0;
    /** Операция */
    public int op = 0;
    /** Номер поля */
    public int col = 0;
    /** Операнд или значение */
    public boolean isVal = false;
    /** Условие И/ИЛИ */
    public boolean isAnd = false;
    /** Порядок */
    public int order = 0;
    /** Печать условий */
    @Override
    public String toString() {
        // Prints only column, value, op and isVal; colType, isAnd and order are left out.
        return "col = '" + col + "', val = '" + val + "', op = '" + op + "', isVal = " + isVal;
    }
    /** Создает полное условие фейса */
    public static FaceCond of(int colType, int col, boolean isVal, String val, boolean isAnd, int op) {
        // Argument order differs from field order: colType, col, isVal, val, isAnd, op.
        FaceCond fc = new FaceCond();
        fc.val = val;
        fc.colType = colType;
        fc.op = op;
        fc.col = col;
        fc.isVal = isVal;
        fc.isAnd = isAnd;
        return fc;
    }

    /** Создать условие по PB */
    public static FaceCond of(ProtoFaceCond pfc) {
        FaceCond fc = new FaceCond();
        fc.val = pfc.val;
        fc.colType = pfc.colType;
        fc.op = pfc.op;
        fc.col = pfc.col;
        fc.isVal = pfc.isVal;
        fc.isAnd = pfc.isAnd;
        fc.order = pfc.order;
        return fc;
    }

    /** Получить прото */
    public static ProtoFaceCond proto(FaceCond fc) {
        ProtoFaceCond pfc = new ProtoFaceCond();
        pfc.val = fc.val;
        pfc.colType = fc.colType;
        pfc.op = fc.op;
        pfc.col = fc.col;
        pfc.isVal = fc.isVal;
        pfc.isAnd = fc.isAnd;
        pfc.order = fc.order;
        return pfc;
    }
}
