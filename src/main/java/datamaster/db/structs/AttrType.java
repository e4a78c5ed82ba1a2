/*
 * Converts stored attribute bytes into Java values according to a numeric type code, and compares
 * attribute values for filtering. Each AttrType wraps one code. fromDB and recover decode bytes,
 * strValue renders a value as text, and compare applies an operation code to two values, sending
 * ordered comparisons through compareOp and compareDouble.
 */
package datamaster.db.structs;

import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class AttrType {

    private final int atp;
    private static Map<Integer, String> mpOp;

    public static AttrType of(int atp) {
        return new AttrType(atp);
    }

    private AttrType(int atp) {
        this.atp = atp;
    }

    private static String opSign(int id) {
        // The map is filled lazily on first use. Codes 2 to 5 give <, <=, > and >=; any other code
        // gives an empty sign, which compareDouble treats as unknown.
        if (mpOp == null) mpOp = Map.of(2, "<", 3, "<=", 4, ">", 5, ">=");
        return mpOp.getOrDefault(id, "");
    }

    /**
     * Метод, преобразующий данные из БД
     * @param bval - массив данных из БД
     * @return объект одного из типов в зависимости от атрибута
     */
    public Object fromDB(byte[] bval){
        // Type 2 is tested before the stringable check, so its bytes are always unzipped.
        if ( DMUtils.isEmpty(bval)) {
            return null;
        }else if (atp == 2) {
            return IOWorker.unzipToStr(bval);
        }else if (AttrTypes.isStringable(atp))
            return DMUtils.toStr(bval);
        else if (AttrTypes.isIntFlag(atp))
            return DMUtils.toInt(bval);
        else if (atp == 11) {
            return DMUtils.toDouble(bval);
        }else if (atp == 4) {
            return DMUtils.toLocalDate(bval);
        }else if (atp == 16)
            return bval;
        else if (atp == 8) {
            // Each decoded row contributes its first cell parsed as a long. Only the first row's
            // value is returned, or -1 when there are no rows.
            List<Long> lnodes = StreamDM.streamDM(DMUtils.toDList(String.class, bval)).mapList(sl -> DMUtils.parseLong(sl.get(0)));
            return DMUtils.isEmpty(lnodes) ? -1L : lnodes.get(0);
        }else if (atp == 9)
            return StreamDM.streamDM(DMUtils.toDList(String.class, bval)).mapList(sl ->
                    DMUtils.parseLong(sl.get(0)));
        else if (atp == 7)
            return DMUtils.toDList(String.class, IOWorker.unzip(bval));
        return null;
    }

    public Object recover(byte[] bval) {
      return recover(bval, false);
    }
	/**
	 * Метод, преобразующий данные из БД к типу данных, соответствующему типу атрибута.
	 * @param bval - массив данных из БД.
	 * @param cardAttr - флаг атрибута карточки
	 * @return объект одного из типов (LocalDateTime, String, Long, Boolean, Integer, Double, List, byte[]) в
	 *         зависимости от типа
	 */
    public Object recover(byte [] bval, boolean cardAttr){
        if ( DMUtils.isEmpty(bval)) {
            // Empty bytes mean false only for a card attribute of type 5; every other empty value
            // is null.
            return cardAttr && atp == 5 ? false : null;
        }else
        switch (atp) {
            case 0:
            case 2:
            case 3:
                return DMUtils.toStr(bval);
            case 1:
                return DMUtils.toInt(bval);
            case 4:
                return DMUtils.toLocalDate(bval);
            case 5:
                // A one-byte value is read as a boolean and becomes 1 or 0; longer values are read
                // as an int. A card attribute gets true only when that number is 1.
                int iVal = bval.length == 1 ? (DMUtils.toBool(bval) ? 1:0) : DMUtils.toInt(bval);
                if (cardAttr) return iVal == 1;
                else return iVal;
            case 17:
            case 7: return DMUtils.toDList(byte[].class, bval);
            case 8:
                if (cardAttr) return DMUtils.toStr(bval);
                // Four or eight bytes are read as a long. Other lengths are read as text: "12::x"
                // gives the Integer 12 from the part before "::", and text without that separator
                // gives null.
                if (bval.length == 4 || bval.length == 8) return DMUtils.toLong(bval);
                String svr = DMUtils.toStr(bval);
                return svr.contains("::") ? DMUtils.parseInt(svr.split("::")[0]) : null;
            case 9:
                return DMUtils.toList(Long.class, bval);
            case 11:
                return DMUtils.toDouble(bval);
            case 16:
                return bval;
        }
        return null;
    }

    /**
     * Type 11 prints a Double with %f through DMUtils.trimZeros and gives "" for any other object.
     * Type 4 first turns a Long into a date via DMUtils.localDate.
     */
    public String strValue(Object oval) {
        if (atp == 11)
            return oval instanceof Double? DMUtils.trimZeros(String.format("%f", oval)): "";
        else if (atp == 4) {
            if (oval instanceof Long) oval = DMUtils.localDate((Long) oval);
            return DMUtils.strDate(oval);
        }else
            return DMUtils.assertNull(oval);
    }

    // сравнивает значения
    // opCond = condition, dval1, dval2 - values, def - результат для неизвестного условия
    public static boolean compareDouble(int opCond, double dval1, double dval2, boolean def) {
        // The code goes through opSign, so 2 means dval1 < dval2 and 5 means dval1 >= dval2;
        // unknown codes return def.
        return compareDouble(opSign(opCond), dval1, dval2, def);
    }

    private static boolean compareDouble(String op, double dval1, double dval2, boolean def) {
        if( "<".equals(op) )
            return dval1 < dval2;
        else if( "<=".equals(op) )
            return dval1 <= dval2;
        else if( ">".equals(op) )
            return dval1 > dval2;
        else if( ">=".equals(op) )
            return dval1 >= dval2;
        else
            return def;
    }


    //вспомогательный метод для сравнения double
    private boolean compareOp(double d1, double d2, int idOp) {
        // 0 and 1 are exact equality and inequality. Codes 2 to 5 use a local map in which 2 means
        // d1 > d2 and 3 means d1 < d2, and other codes give false.
        if (idOp == 0) {
            return d1 == d2;
        }else if (idOp == 1) {
            return d1 != d2;
        }else {
            Map<Integer, String> mpOp = Map.of(2, ">", 3, "<", 4, ">=", 5, "<=");
            return compareDouble(mpOp.getOrDefault(idOp, ""), d1, d2, false);
        }
    }

    //вспомогательный метод для сравнения
    public boolean compare(Object v1, Object v2, int idOp, long idn) {
        // The text {null} in the second value, in any case, is read as null.
        if (v2 != null && "{null}".equalsIgnoreCase(v2.toString())) v2 = null;
        if (idOp == 6 || idOp == 7) {
            // Codes 6 and 7 test v1 for truth: an Integer counts as true only when it is 1, and
            // anything else goes through DMUtils.parseBool. Code 6 returns that result and 7 its
            // negation.
            boolean bres = v1 instanceof Integer ? 1 == (Integer) v1 : DMUtils.parseBool(v1.toString());
            return (idOp == 6) == bres;
        }else {
            // Type 8 compares the node id idn instead of v1. Values that fail to parse become
            // Integer.MIN_VALUE, so two unparsable values count as equal under code 0.
            if (atp == 1 || atp == 8)
                return compareOp(atp == 8 ? idn : DMUtils.parseInt(DMUtils.assertNull(v1), Integer.MIN_VALUE),
                        DMUtils.parseInt(DMUtils.assertNull(v2), Integer.MIN_VALUE), idOp);
            else if (atp == 11)
                return compareOp(DMUtils.parseDouble(DMUtils.assertNull(v1), -Double.MAX_VALUE),
                        DMUtils.parseDouble(DMUtils.assertNull(v2), -Double.MAX_VALUE), idOp);
            else if (atp == 4)
                return compareOp(parseDate(v1), parseDate(v2), idOp);
        }
        // Remaining types compare the assertNull text forms and support only equality (0) and
        // inequality (1); any other code is false.
        boolean bres = DMUtils.assertNull(v1).equals(DMUtils.assertNull(v2));
        if (idOp == 0)
            return bres;
        else if (idOp == 1)
            return !bres;
        else
            return false;
    }

    private long parseDate(Object v1) {
        // An empty value or the placeholder text checked here gives 0, as does an unparsable
        // string or a type not handled below.
        if (DMUtils.emptyObject(v1) || "01.01.0001".equals(v1.toString())) return 0L;
        if (v1 instanceof Long) return (Long) v1;
        LocalDateTime ldt = v1 instanceof String ? DMUtils.parseLocalDateTime(v1.toString()) : (v1 instanceof LocalDateTime ? (LocalDateTime) v1 :
                (v1 instanceof byte[] ? DMUtils.toLocalDate((byte[]) v1) : null));
        return ldt == null ? 0L : DMUtils.time(ldt);
    }

}
