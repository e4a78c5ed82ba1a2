/*
 * Evaluates formula and filter pieces over row values. It aggregates a column of values, checks
 * text cells against condition values with numeric or date ordering, and folds condition results
 * together with and/or. It also rewrites formula text: date parts, weekday counts, rounddig
 * arguments and FORMAT padding. All methods are static and share no state; checkObjectCond wraps
 * checkStringCond and accumulates into the caller's AtomicBoolean.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.Cond;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class CalcVirtual {
    // агрегирование выборки из StreamDM<Object>: 1 - count, 0 - sum, 2 - max, 3 - min
    public static Object calcStreamFun(StreamDM<Object> rows, int fun) {
        if (fun == 1) return (int) rows.count();
        else if (fun == 0)
            return rows.filter(Objects::nonNull).
                    mapToDouble(val ->
                            DMUtils.parseDouble(val.toString().replace(',', '.'), 0.0)).
                    sum();
        else if (fun == 2) {
            // The stream is collected first because it is scanned twice. If any value is a Long,
            // every non-null value is cast to Long; an empty input gives 0L or 0.0.
            List<Object> lst = rows.toList();
            if (StreamDM.streamDM(lst).anyMatch(val -> val instanceof Long))
                return StreamDM.streamDM(lst).
                        filter(Objects::nonNull).
                        mapToLong(val -> ((Long) val)).
                        max().
                        orElse(0L);
            else
                return StreamDM.streamDM(lst).
                        filter(Objects::nonNull).
                        mapToDouble(val ->
                                DMUtils.parseDouble(val.toString().replace(',', '.'), 0.0)).
                        max().orElse(0.0);
        } else if (fun == 3) {
            List<Object> lst = rows.toList();
            if (StreamDM.streamDM(lst).anyMatch(val -> val instanceof Long))
                return StreamDM.streamDM(lst).
                        filter(Objects::nonNull).
                        mapToLong(val -> ((Long) val)).
                        min().
                        orElse(0L);
            else
                return StreamDM.streamDM(lst).
                        filter(Objects::nonNull).
                        mapToDouble(val ->
                                DMUtils.parseDouble(val.toString().replace(',', '.'), 0.0)).
                        min().orElse(0.0);
        }

        return null;
    }

    // агрегирование выборки из потока (Stream<object>), паттерны:
    // count, sum, max, min
    public static Object calcStreamFun(Stream<Object> rows, int atp, int fun) {
        // Values are cast by type code: Integer for 1, LocalDateTime turned into time for 4, and
        // Double for anything else.
        if (fun == 1)
            return (int) rows.count();
        else if (atp == 1) {
            IntStream iStream = rows.filter(Objects::nonNull).
                    mapToInt(ov -> (Integer) ov);
            int iRes;
            if (fun == 0)
                iRes = iStream.sum();
            else if (fun == 2)
                iRes = iStream.max().orElse(Integer.MIN_VALUE);
            else if (fun == 3)
                iRes = iStream.min().orElse(Integer.MIN_VALUE);
            else
                return null;
            // MIN_VALUE marks an empty stream, so max or min of nothing is null; a real result
            // equal to Integer.MIN_VALUE also becomes null.
            return iRes == Integer.MIN_VALUE ? null : iRes;
        } else if (atp == 4) {
            LongStream lStream = rows.filter(Objects::nonNull).
                    mapToLong(ov -> DMUtils.time((LocalDateTime) ov));
            long lres;
            // Dates support only max and min; sum returns null, and the -1 from an empty stream
            // becomes null.
            if (fun == 2)
                lres = lStream.max().orElse(-1L);
            else if (fun == 3)
                lres = lStream.min().orElse(-1L);
            else
                return null;
            return lres == -1L ? null : lres;
        } else {
            DoubleStream dStream = rows.filter(Objects::nonNull).
                    mapToDouble(ov -> (Double) ov);
            double dres;
            if (fun == 0)
                dres = dStream.sum();
            else if (fun == 2)
                dres = dStream.max().orElse(Double.MIN_VALUE);
            else if (fun == 3)
                dres = dStream.min().orElse(Double.MIN_VALUE);
            else
                return null;
            // Double.MIN_VALUE is the smallest positive double, not the most negative, and serves
            // as the empty marker here.
            return dres == Double.MIN_VALUE ? null : dres;
        }
    }


    // вспомогательные методы для рассчета по формуле
    // заменяет в строке первый символ first после "rounddig" на second
    public static String processRoundDig(String term, char first, char second) {
        // With first ';' and second ',', "rounddig(x;2)" becomes "rounddig(x,2)". Only the first
        // match after the keyword changes, and text without the keyword or the character is
        // returned as is.
        int idx = term.indexOf("rounddig");
        if (idx != -1) {
            int nv = term.indexOf(first, idx);
            if (nv != -1) {
                return term.substring(0, nv) + second + term.substring(nv + 1);
            }
        }
        return term;
    }

    // проверяет условия для фильтра строкового значения
    public static boolean checkStringCond(String cond, String cell, int op, boolean isDate) {
        // cond is the value under test and cell the condition's value. {today} in cell is replaced
        // by the current short date text before any check.
        String val = "{today}".equalsIgnoreCase(cell) ? DMUtils.strDateShort() : cell;
        // {Year} ignores op and is true when cond parses to a date in the current year.
        if ("{Year}".equalsIgnoreCase(val)) {
            LocalDateTime ldt = DMUtils.parseLocalDateTime(cond);
            return ldt != null && ldt.getYear() == LocalDateTime.now().getYear();
        } else if (op == 0 || op == 6) {
            return cond.equalsIgnoreCase(val);
        } else if (op == 1) {
            return !cond.equalsIgnoreCase(val);
        } else if (isDate) {
            LocalDateTime dt1 = DMUtils.parseLocalDateTime(cond);
            LocalDateTime dt2 = DMUtils.parseLocalDateTime(val);
            // If either side fails to parse, the check passes only when both fail.
            if (dt1 == null || dt2 == null) return dt1 == null && dt2 == null;
            // The order reads cond against cell: code 2 is true when cond is after cell, and 4
            // when it is before. Codes outside 2 to 5 fall through to false.
            if (op == 2) return dt1.isAfter(dt2);
            else if (op == 3) return dt1.isAfter(dt2) || dt1.equals(dt2);
            else if (op == 4) return dt1.isBefore(dt2);
            else if (op == 5) return dt1.isBefore(dt2) || dt1.equals(dt2);
        } else if (op >= 2 && !cond.isEmpty() && !val.isEmpty()) {
            return compareDblStrings(op, cond, val);
        }
        return false;
    }

    // вспомогательная функция для проверки условий равенства неравенства
    public static boolean compareDblStrings(int op, String ob1, String ob2) {
        double dbl1 = DMUtils.parseDouble(ob1, 0.0);
        double dbl2 = DMUtils.parseDouble(ob2, 0.0);
        if (op == 2) return dbl1 > dbl2;
        else if (op == 3) return dbl1 >= dbl2;
        else if (op == 4) return dbl1 < dbl2;
        else if (op == 5) return dbl1 <= dbl2;
        return false;
    }

    // вспомогательный метод, убирает внешние ( ), если внутри нет других открывающих скобок
    public static String trimBracks(String str) {
        // Stripping stops when another '(' appears at or after index 2, so "(a)+(b)" keeps its
        // brackets because of the '(' at 4.
        while (DMUtils.wrapped(str, "(", ")") && str.indexOf("(", 2) == -1)
            str = str.substring(1, str.length() - 1).trim();
        return str;
    }

    // проверка объекта с позиции условия (строки)
    public static void checkObjectCond(AtomicBoolean res, Object oCond, Cond ci) {
        String str = oCond instanceof LocalDateTime ? DMUtils.strDateShort(oCond) : DMUtils.assertNull(oCond);
        boolean reslocal = CalcVirtual.checkStringCond(str, ci.value, ci.op, oCond instanceof LocalDateTime);
        // Combines with the running value left to right, so and and or have no precedence; the
        // caller supplies the starting value.
        res.set(ci.isAnd ? res.get() && reslocal : res.get() || reslocal);
    }


    // обработка строки формулы с {}
    // dmy : модификатор результата
    // 0 - день, 1 - месяц, 2 - год, 3 - день недели
    // 4 - разница между двумя датами (через -) в рабочих днях
    // term - строка с выражением {sign(day(getDate())-23)} + day(getDate())
    // pos - позиция
    public static String dateFix(String term, int pos, int dmy) {
        // The value inside the first parentheses at or after pos replaces the text from pos
        // through ')'. With pos at the start of "day(x)", the function name is removed too.
        int idxStart = term.indexOf('(', pos);
        int idxEnd = term.indexOf(')', pos);
        if (idxStart == -1 || idxEnd == -1 || idxStart > idxEnd)
            return term;
        String strData = term.substring(idxStart + 1, idxEnd).trim();
        if (dmy == 3) {
            StringBuilder sb = new StringBuilder(term);
            sb.delete(pos, idxEnd + 1);
            LocalDateTime data1 = DMUtils.parseLocalDateTime(strData);
            if (data1 == null) return term;
            // getValue gives 1 for Monday through 7 for Sunday; an unparsable date leaves term
            // unchanged.
            sb.insert(pos, data1.getDayOfWeek().getValue());
            return sb.toString();
        } else if (dmy == 4) {
            // Expects two dates separated by '-'. A date written with '-' gives more than two
            // parts and leaves term unchanged, as does a second date later than the first.
            String[] parts = strData.split("-");
            if (parts.length != 2)
                return term;
            LocalDateTime data1 = DMUtils.parseLocalDateTime(parts[0].trim());
            LocalDateTime data2 = DMUtils.parseLocalDateTime(parts[1].trim());
            if (data1 == null || data2 == null || data2.isAfter(data1))
                return term;
            int colDays = 0;
            // Counts Monday to Friday from data2 up to data1, both ends included; a Monday to the
            // Friday of the same week gives 5.
            while (data1.isAfter(data2) || data1.isEqual(data2)) {
                if (data2.getDayOfWeek() != DayOfWeek.SUNDAY &&
                        data2.getDayOfWeek() != DayOfWeek.SATURDAY) colDays++;
                data2 = data2.plusDays(1);
            }
            StringBuilder sb = new StringBuilder(term);
            sb.delete(pos, idxEnd + 1);
            sb.insert(pos, colDays);
            return sb.toString();
        }
        // Spaces become dots before splitting, so "a.b c" gives parts a, b and c, and dmy 2 picks
        // c. A missing part inserts an empty string.
        String[] spl = strData.replaceAll(" ", ".").split("[.]");
        StringBuilder sb = new StringBuilder(term);
        sb.delete(pos, idxEnd + 1);
        sb.insert(pos, spl.length > dmy ? spl[dmy] : "");
        return sb.toString();
    }

    // проверка выражения вида FORMAT(1,2) -> 01
    public static String calcFormat(String str) {
        // FORMAT(7,3) becomes 007, while a value already as long as the width is kept, so
        // FORMAT(123,2) gives 123. Each pass replaces every identical occurrence and rescans from
        // the start. Content without exactly one comma stops the loop and leaves the rest
        // untouched.
        int idx = str.indexOf("FORMAT(");
        while (idx >= 0) {
            int idx1 = str.indexOf(')', idx);
            if (idx1 < 0) break;
            String s1 = str.substring(idx, idx1 + 1);
            String content = str.substring(idx + 7, idx1);
            String[] spL = content.split(",");
            if (spL.length != 2) break;
            int kl = DMUtils.parseInt(spL[1]);
            StringBuilder sires = new StringBuilder(spL[0].trim());
            while (sires.length() < kl) sires.insert(0, "0");
            str = str.replace(s1, sires.toString());
            idx = str.indexOf("FORMAT(");
        }
        return str;
    }

}
