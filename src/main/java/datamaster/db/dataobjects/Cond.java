/*
 * Holds one rule condition (operand, value, operation code, AND/OR link and grouping data) and
 * evaluates it. Conditions come from the of factories or are decoded from bytes through ProtoCond,
 * whose fields map one to one in of(ProtoCond) and proto. check resolves operand and value to
 * strings with STQuery.condStrValue against a card of attribute values, then compares them by
 * attribute type. calcWithCache stores check results under an op/operand/value key, and calc folds
 * a list of results using each condition's link. solrQuery turns the same condition into a Solr
 * query clause instead of evaluating it.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.structs.MathEval;
import datamaster.db.structs.STQuery;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoCond;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Условие */
public class Cond {
    
    /** Операнд */
    public String operand = "";
    /** Значение */
    public String value = "";
    /** Операция */
    public int op = 0;
    /** Тип атрибута для операнда */
    public int atp = 0;
    /** Условие И/ИЛИ */
    public boolean isAnd = false;
    /** Условие принадлежит дереву/таблице */
    public boolean isTree = false;
    /** Типы условия: -6 - пользовательское, меньше -1000 - файловое */
    public List<Integer> types = null;

    /** Индекс префикса для запроса Solr */
    public int type = 0;
    /** Признак статистического атрибута */
    public int statAttr = 0;
    /** Порядок */
    public int order = 0;

    /** Создать новое условие-копию */
    public static Cond of(Cond source) {
        // Copies only the link flag, operation, operand and value; atp, types, type, statAttr,
        // order and isTree keep their defaults.
        Cond ci = new Cond();
        ci.isAnd = source.isAnd;
        ci.op = source.op;
        ci.operand = source.operand;
        ci.value = source.value;
        return ci;
    }

    /** Создать новое условие из элемента DAO */
    public static Cond of(Object[] dr) {
        Cond ci = new Cond();
        // Expects a row of at least four cells: operand, value, operation and link; an operation
        // that does not parse falls back to 0.
        ci.operand = DMUtils.assertNull(dr[0]);
        ci.value = DMUtils.assertNull(dr[1]);
        ci.op = DMUtils.parseInt(DMUtils.assertNull(dr[2]), 0);
        // The link counts as AND when the cell is null, passes DMUtils.is1 or equals "AND";
        // anything else means OR.
        ci.isAnd = dr[3] == null || DMUtils.is1(dr[3].toString()) || "AND".equals(dr[3].toString());
        return ci;
    }

    /** Создать новое условие из полученных компонент */
    public static Cond of(String cond, String val, int op, boolean isAnd) {
        Cond ci = new Cond();
        ci.isAnd = isAnd;
        ci.op = op;
        ci.operand = cond;
        ci.value = val;
        return ci;
    }

    /** Создать новое условие - группу */
    public static Cond ofTypes(List<Integer> types, int statAttr) {
        Cond ci = new Cond();
        ci.types = types;
        ci.statAttr = statAttr;
        return ci;
    }

    /** Строковое представление условия: операнд, значение и операция */
    @Override
    public String toString() {
        return "operand = " + operand + ", value = " + value + ", op = " + op;
    }

    /** Словарь списков условий по байтовому массиву */ 
    public static Map<String, List<Cond>> parseMap(byte[] bytes) {
        // Empty or null input yields null rather than an empty map; otherwise every key keeps its
        // list, each ProtoCond converted by of(ProtoCond).
        if(DMUtils.isEmpty(bytes)) return null;
        Map<String, List<ProtoCond>> mp = ProtoCond.map(bytes);
        return StreamMap.streamMap(mp).toMap(k -> k, v -> StreamDM.streamDM(v).mapList(Cond::of));
    }

    /** Правило по входному PB */
    private static Cond of(ProtoCond pc) {
        Cond cnd = new Cond();
        cnd.operand = pc.operand;
        cnd.value = pc.value;
        cnd.op = pc.op;
        cnd.atp = pc.atp;
        cnd.isAnd = pc.isAnd;
        cnd.isTree = pc.isTree;
        cnd.types = StreamDM.streamDM(pc.types).toList();
        cnd.type = pc.type;
        cnd.statAttr = pc.statAttr;
        cnd.order = pc.order;
        return cnd;
    }

    /** PB-правило по правилу */
    private static ProtoCond proto(Cond cnd) {
        ProtoCond pc = new ProtoCond();
        pc.operand = cnd.operand;
        pc.value = cnd.value;
        pc.op = cnd.op;
        pc.atp = cnd.atp;
        pc.isAnd = cnd.isAnd;
        pc.isTree = cnd.isTree;
        // Null or empty types are written as a zero-length array, so ProtoCond never receives a
        // null array from here.
        pc.types = DMUtils.isEmpty(cnd.types) ? new int[0] : StreamDM.streamDM(cnd.types).mapToInt(i -> i).toArray();
        pc.type = cnd.type;
        pc.statAttr = cnd.statAttr;
        pc.order = cnd.order;
        return pc;
    }

    /** Преобразование списка условий в байтовый вид */
    public static byte[] condsToBytes(List<Cond> lst) {
        return DMUtils.toBytes(protoList(lst));
    }
    /** Преобразование списка условий в список PB-условий */
    public static List<ProtoCond> protoList(List<Cond> lst) {
        return StreamDM.streamDM(lst).mapList(Cond::proto);
    }

    /** Преобразование списка PB-условий в список условий */
    public static List<Cond> parseList(List<ProtoCond> lst) {
        return StreamDM.streamDM(lst).mapList(Cond::of);
    }
    /** Преобразование байтового массива в список условий */
    public static List<Cond> parseList(byte[] bytes) {
        return StreamDM.streamDM(ProtoCond.list(bytes)).mapList(Cond::of);
    }

    /** Признак того, что условие пользовательское */
    public boolean isUserCond() {
        // Only the first entry of types decides; a condition with null or empty types is neither a
        // user nor a file condition.
        return DMUtils.isNotEmpty(types) && types.get(0) == -6;
    }

    /** Признак того, что условие файловое */
    public boolean isFileCond() {
        return DMUtils.isNotEmpty(types) && types.get(0) < -1000;
    }

    /** Копировать условие */
    public void copy(Cond src) {
        // Unlike of(Cond), isAnd is not copied, so the target keeps its own link flag.
        this.operand = src.operand;
        this.value = src.value;
        this.op = src.op;
    }

    /** Расчет правил с учетом операции связи правил ("И" | "ИЛИ") */
    public static boolean calc(List<Cond> conds, Function<Cond, Boolean> calc) {
        // Each condition is evaluated with its op folded into the base range: 21 is reduced by 14
        // and any other op of 7 or more by 7, then restored after the call. The link is taken from
        // op, not isAnd: below 7 or exactly 14 means AND with the next condition, otherwise OR.
        // Example: op 3 is AND; op 9 is evaluated as 2 and is OR; op 14 is evaluated as 7 and is
        // AND; op 21 is evaluated as 7 and is OR.
        List<Boolean> parts = new ArrayList<>(), ands = new ArrayList<>();
        conds.forEach(ci -> {
            boolean m14 = ci.op == 21, m7 = ci.op >= 7;
            if(m14) ci.op = ci.op - 14;
            else if(m7) ci.op = ci.op - 7;
            boolean res = calc.apply(ci);
            if(m14) ci.op += 14;
            else if(m7) ci.op += 7;
            ands.add(ci.op < 7 || ci.op == 14);
            parts.add(res);
        });
        return shrinkAndOr(ands, parts);
    }

    /** Сокращение частей по признаку И/ИЛИ */
    public static boolean shrinkAndOr(List<Boolean> ands, List<Boolean> parts) {
        // AND-linked neighbours merge first, so AND binds tighter than OR: a true ands[i] folds
        // the next part into the group at idx, a false one starts a new group. The last ands entry
        // is never read, and parts is changed in place. Example: ands [true,false,x] with parts
        // [T,F,T]: i=0 gives [F,T], i=1 moves idx to 1, and F OR T gives true. Empty lists give
        // false.
        for(int i = 0, idx = 0; i < ands.size() - 1; i++) {
            if(ands.get(i))  {
                parts.set(idx, parts.get(idx) && parts.get(idx + 1));
                parts.remove(idx + 1);
            }
            else {
                idx++;
            }
        }
        return StreamDM.streamDM(parts).anyMatch(resPart1 -> resPart1);
    }

    /** Номер атрибута, заключенный в правиле в "<>" */
    public int attrbCode() {
        // Parses the text between the brackets only when the trimmed operand is wrapped in angle
        // brackets; for example " <12> " gives 12 and "abc" gives -1.
        String cond = operand.trim();
        return DMUtils.wrapped(cond, "<", ">") ? DMUtils.parseInt(cond.substring(1, cond.length() - 1)) : -1;
    }

    /** Проверка правила.
    * @param card      карточка состояния
    * @param node      узел
    * @param condAttrs набор номеров атрибутов, с помощью которых вычисляется условие
    * @param con       соединение
    * @return          true - условие выполнено, иначе -> false */
    public boolean check(Map<Integer, Object> card, long node, Set<Integer> condAttrs, ConnectItem con) {
        // A null card is replaced by a fresh map, but a given card is used as is, so the blanking
        // below writes into the caller's map.
        Map<Integer, Object> values = card == null ? new HashMap<>() : card;

        // Entries holding "-1" for a type-8 attribute are collected first and only then set to an
        // empty string, so the map is not changed while it is being streamed.
        List<Integer> refs = StreamMap.streamMap(values).
                filter((key, val) -> "-1".equals(DMUtils.assertNull(val)) && con.iconf().attrType(key) == 8).
                mapList((key, val) -> key);
        refs.forEach(key -> values.put(key, ""));

        String strCond = STQuery.condStrValue
                (operand, condAttrs, con, node, con.user(), values);

        // The same rule applies to the operand result: a "-1" from an operand naming a type-8
        // attribute in angle brackets becomes empty.
        if("-1".equals(strCond)) {
            int ida = attrbCode();
            if(ida != -1 && con.iconf().attrType(ida) == 8) strCond = "";
        }

        String tVal = STQuery.condStrValue
                (value, condAttrs, con, node, con.user(), values);
        // Boolean words are normalised against a 0/1 counterpart in both directions. The value is
        // checked against the raw operand, then the operand against the normalised value. For
        // example, value "true" with operand "1" becomes "1", and operand "False" with value "0"
        // becomes "0".
        String strVal = checkBool(tVal, strCond);
        strCond = checkBool(strCond, strVal);

        // An atp of zero or less is looked up from the operand's bracketed attribute number and
        // stored in the field, so later calls on this condition reuse it; with no bracketed
        // attribute it stays 0.
        if(atp <= 0) {
            atp = 0;
            int ida = attrbCode();
            if(ida != -1) atp = con.iconf().attrType(ida);
        }
        if(atp == 7) {
            // The operand is split on newlines. Ops 0/1 test for a line equal to the value
            // ignoring case, and 6/7 for a line containing it ignoring case. Any other op falls
            // through to false.
            List<String> tData = StreamDM.streamDM(strCond.split("\n")).toList();
            if (op == 0) return StreamDM.streamDM(tData).anyMatch(s -> s.equalsIgnoreCase(strVal));
            else if (op == 1) return StreamDM.streamDM(tData).noneMatch(s -> s.equalsIgnoreCase(strVal));
            else if (op == 6) return StreamDM.streamDM(tData).anyMatch(s -> DMUtils.lower(s).contains(DMUtils.lower(strVal)));
            else if (op == 7) return StreamDM.streamDM(tData).noneMatch(s -> DMUtils.lower(s).contains(DMUtils.lower(strVal)));
        }
        else if(AttrTypes.isTextual(atp) || atp == 8 || atp == 5) {
            // Before op is consulted, the operand words group, role and right (any case) switch to
            // checks on the connection: group membership of the user, the current role's name, or
            // a right on the node picked by create/edit/delete, with any other value giving false.
            if("group".equalsIgnoreCase(strCond)) return con.iadmin().hasGroup(con.user(), strVal);
            else if("role".equalsIgnoreCase(strCond)) {
                Role conRole = con.iadmin().role(con.role());
                // A missing role compares as an empty name, so it matches only an empty value.
                String conRoleStr = conRole == null ? "" : conRole.name;
                return conRoleStr.equalsIgnoreCase(strVal);
            }
            else if("right".equalsIgnoreCase(strCond)) {
                if("create".equalsIgnoreCase(strVal)) 
                        return Node.of(node).hasRight(4096L, con);
                else if("edit".equalsIgnoreCase(strVal)) 
                        return Node.of(node).hasRight(32768L, con);
                else if("delete".equalsIgnoreCase(strVal)) 
                        return Node.of(node).hasRight(2048L, con);
                else return false;
            }
            // For plain text, 0 and 1 test equality ignoring case, and 6 and 7 test containment
            // through DMUtils.checkContains; other ops return false.
            if (op == 0) return strCond.equalsIgnoreCase(strVal);
            else if (op == 1)    return !strCond.equalsIgnoreCase(strVal);
            else if (op == 6) return DMUtils.checkContains(strCond, strVal);
            else if (op == 7) return !DMUtils.checkContains(strCond, strVal);
        }
        else {
            // An empty operand is decided without parsing: ops 0 and 6 require an empty value, 1
            // and 7 a non-empty one, and ordering ops give false.
            if (strCond.isEmpty()) {    
                if (op == 0 || op == 6) return strVal.isEmpty();
                else if (op == 1 || op == 7) return !strVal.isEmpty();
                else return false;
            }
            double db1, db2;
            // Type 4 compares date-times converted by DMUtils.time. Everything else is evaluated
            // by MathEval after decimal commas become dots, e.g. "1,5" gives 1.5.
            if(atp == 4) {
                db1 = DMUtils.time(DMUtils.parseLocalDateTime(strCond));
                db2 = DMUtils.time(DMUtils.parseLocalDateTime(strVal));
            }
            else {
                db1 = MathEval.run(strCond.replace(',', '.'), null, true);
                db2 = MathEval.run(strVal.replace(',', '.'), null, true);
            }
            // Ops 0 to 5 are equal, not equal, greater, greater-or-equal, less and less-or-equal,
            // operand on the left; e.g. op 2 with operand 5 and value 3 gives true.
            if (op == 0) return db1 == db2;
            else if (op == 1) return db1 != db2;
            else if (op == 2) return db1 > db2;
            else if (op == 3) return db1 >= db2;
            else if (op == 4) return db1 < db2;
            else if (op == 5) return db1 <= db2;
        }
        // Reached for any pairing of type and op not handled above.
        return false;
    }

    /** Заменяет true/false на 1/0, если есть контрпара */
    private String checkBool(String s1, String s2) {
        // Only the exact words true/false (any case) are replaced, and only when the other side
        // passes is0 or is1; anything else is returned unchanged.
        if("true".equalsIgnoreCase(s1) && (DMUtils.is0(s2) || DMUtils.is1(s2))) return "1";
        else if("false".equalsIgnoreCase(s1) && (DMUtils.is0(s2) || DMUtils.is1(s2))) return "0";
        else return s1;
    }

    /** Проверка условия по кэшу:
     * предварительно формируется индексный элемент - оператор = операнд = значение,
     * по этому индексу можно установить факт, было ли уже проведено расчитываемое условие.
     * Этот расчет сохранен, если кэш задан. Если эта пара есть в кэше, результат вытаскивается.
     * Так же происходит манипуляция с множеством атрибутов condAttrs. 
     * Оно пополняется зависимыми атрибутами - как в кэш-логике, 
     * так и в обычной проверке по правилу (через @см check) */
    public boolean calcWithCache(Map<Integer, Object> card,
            Map<String, Boolean> cash, Map<String, Set<Integer>> cashAttrs,
            long node, Set<Integer> condAttrs, ConnectItem con) {

        // The key joins op, operand and value with "=", e.g. op 0, operand "<12>", value "5" gives
        // "0=<12>=5", so conditions sharing these three share a result. On a hit, the remembered
        // attributes are added to condAttrs. On a miss, check fills condAttrs and that same set
        // object is stored under the key. Either map may be null to skip that part.
        String sbCash = op + "=" + operand + "=" + value;
        boolean bRes;
        if(cash != null && cash.containsKey(sbCash)) {
            bRes = cash.get(sbCash);
            if(cashAttrs != null && cashAttrs.containsKey(sbCash)) condAttrs.addAll(cashAttrs.get(sbCash));
        } 
        else {
            bRes = check(card, node, condAttrs, con);
            if(cash != null) cash.put(sbCash, bRes);
            if(cashAttrs != null) cashAttrs.put(sbCash, condAttrs);
        }
        return bRes;
    }

    /** Запрос Solr для правила
     * @param prefixes префиксы */
    public String solrQuery(List<String> prefixes) {
        // type indexes prefixes, so it must be a valid position in that list; the chosen prefix
        // passes through KEYS.SOLR_KEY and gets a colon.
        String prefix = KEYS.SOLR_KEY(prefixes.get(type)) + ":";

        // With an empty value, op 1 becomes an existence query on the field and every other op its
        // complement: all documents minus those having the field.
        if(DMUtils.isEmpty(value)) {
            if(op == 1) return prefix + "[* TO *]";
            return "(*:* AND -" + prefix + "[* TO *])";
        }

        // The placeholder {Year} is replaced by the current year when the query is built.
        String resVal = "{Year}".equals(value) ? DMUtils.assertNull(LocalDateTime.now().getYear()) : value;

        // Ops 0 and 6 both give an exact quoted phrase, and op 1 its negation with a leading
        // minus. Ranges use square brackets for inclusive and curly for exclusive bounds, e.g. op
        // 3 with value 10 gives prefix:[10 TO *]. Any other op yields an empty string.
        if(op == 0 || op == 1 || op == 6 /*прямое сравнение*/)
            return (op == 1 ? "-" : "") + prefix + "\"" + resVal + "\"";
        else if(op == 2) return prefix + "{" + resVal + " TO *]"; /*диапазоны*/
        else if(op == 3) return prefix + "[" + resVal + " TO *]";
        else if(op == 4) return prefix + "[* TO " + resVal + "}";
        else if(op == 5) return prefix + "[* TO " + resVal + "]";
        else return "";
    }
}
