/*
 * Substitutes script references in a term: "{name}" script card and process variables,
 * "[O<n>]<attr>" an attribute of script object n (1-based, Latin or Cyrillic O), "[O<n>]" the id
 * of object n, and "<attr>" an attribute of the parser's node (attrs <= -1000 are script
 * variables). For an Excel object the attribute is a 0-based column of its current row, for modal
 * data a field of the form. A term that is exactly one reference yields the raw value (a list, a
 * date, bytes...); otherwise every value is written as text into the term.
 */
package datamaster.db.script;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.script.actions.Action;
import datamaster.utils.DMUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static datamaster.utils.StreamDM.streamDM;

public class ScriptVarsParser {
    private static final Pattern REF = Pattern.compile("\\{([^{}]+)}|\\[[OО](\\d+)](?:<(-?\\d+)>)?|<(-?\\d+)>");
    private static final Pattern NUM_TITLE = Pattern.compile("^\\s*(\\d+(?:[.\\-/]\\d+)*)[.)]?\\s*(.*)$", Pattern.DOTALL);

    private final String term;
    private final Action action;
    private long node = -1;
    private boolean tableCycle = false;
    private boolean dts = false;
    private int tableAttr = -1;

    public static ScriptVarsParser of(String term, Action action) {
        return new ScriptVarsParser(term, action);
    }

    private ScriptVarsParser(String term, Action action) {
        this.term = DMUtils.assertNull(term);
        this.action = action;
    }

    public ScriptVarsParser withNode(long node) {
        this.node = node;
        return this;
    }

    // ссылки на таблицу дают идентификаторы строк (цикл по таблице)
    public ScriptVarsParser withTableCycle() {
        tableCycle = true;
        return this;
    }

    // даты подставляются всегда с временем (для date_to_str)
    public ScriptVarsParser withDTS() {
        dts = true;
        return this;
    }

    // значение для табличного атрибута: JSON-таблица [{"col0":..}] превращается в строки таблицы
    public ScriptVarsParser withTableAttr(int attr) {
        tableAttr = attr;
        return this;
    }

    public static String run(String term, Action action) {
        return of(term, action).text();
    }

    public static String run(String term, long node, Action action) {
        return of(term, action).withNode(node).text();
    }

    private String text() {
        return toText(parse());
    }

    public Object parse() {
        Matcher m = REF.matcher(term);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        int count = 0;
        boolean whole = false;
        Object single = null;
        while (m.find()) {
            Object[] val = value(m);
            if (val == null)
                continue;
            count++;
            whole = m.start() == 0 && m.end() == term.length();
            single = val[0];
            sb.append(term, last, m.start()).append(toText(val[0]));
            last = m.end();
        }
        Object res;
        if (count == 1 && whole)
            res = single;
        else
            res = count == 0 ? term : sb.append(term.substring(last)).toString();
        return tableAttr == -1 ? res : tableRows(res);
    }

    // {значение} или null, если найденное - не ссылка и остаётся текстом
    private Object[] value(Matcher m) {
        if (m.group(1) != null) {
            String var = m.group(1);
            int idx = var.indexOf('.');
            if (action.hasVar(var))
                return new Object[]{action.getScriptCard().get(var)};
            if (idx > 0 && action.hasVar(var.substring(0, idx)))
                return new Object[]{RunProcess.jsonVar(var, action.getScriptCard())};
            return null;
        }
        long baseNode = node != -1 ? node : action.node();
        if (m.group(4) != null)
            return new Object[]{attrVal(DMUtils.parseInt(m.group(4)), baseNode)};
        int no = DMUtils.parseInt(m.group(2), 1) - 1;
        if (no < 0)
            return null;
        long ido = action.objectId(no == 0 ? action.node() : -1, no);
        if (m.group(3) == null) {
            // "[O1]now" - префикс контекста, а не ссылка
            boolean prefix = m.end() < term.length() && Character.isLetter(term.charAt(m.end()));
            return prefix ? null : new Object[]{ido};
        }
        if (ido >= 0)
            return new Object[]{attrVal(DMUtils.parseInt(m.group(3)), ido)};
        Object modal = action.modalValue(no, m.group(3));
        return new Object[]{modal != null ? modal : excelCell(no, DMUtils.parseInt(m.group(3)))};
    }

    // ячейка текущей строки объекта Excel; объект другого вида - null
    private String excelCell(int no, int col) {
        try {
            List<String> row = action.excelRow(no);
            return row != null && col >= 0 && col < row.size() ? row.get(col) : null;
        } catch (ClassCastException ex) {
            return null;
        }
    }

    private Object attrVal(int attr, long ido) {
        if (attr > -1000 && ido < 0)
            return null;
        return action.attrVal(attr, ido, ido == action.node(), tableCycle);
    }

    private String toText(Object val) {
        if (val == null)
            return "";
        if (val instanceof LocalDateTime)
            return dts ? DMUtils.strDateFull((LocalDateTime) val) : DMUtils.strDate(val);
        if (val instanceof Double)
            return DMUtils.trimZeros(BigDecimal.valueOf((Double) val).toPlainString());
        if (val instanceof List)
            return streamDM((List<?>) val).map(v -> v instanceof List ? toText(v) : DMUtils.assertNull(v))
                    .join(((List<?>) val).stream().anyMatch(v -> v instanceof List) ? "\n" : ",");
        return DMUtils.assertNull(val);
    }

    private Object tableRows(Object val) {
        if (!(val instanceof String) || !((String) val).trim().startsWith("["))
            return val;
        try {
            JsonNode arr = new ObjectMapper().readTree((String) val);
            int cols = action.con().iconf().tableColsCount(tableAttr);
            if (!arr.isArray() || cols <= 0)
                return val;
            List<List<String>> rows = new ArrayList<>();
            arr.forEach(obj -> {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cols; i++) {
                    JsonNode cell = obj.get("col" + i);
                    row.add(cell == null || cell.isNull() ? "" : cell.asText());
                }
                rows.add(row);
            });
            return rows;
        } catch (Exception ex) {
            return val;
        }
    }

    /**
     * Удаляет начальный префикс объекта "[O1]"
     */
    public static void delObjectPrefix(StringBuilder sb) {
        if (ScriptComplexParser.hasObjectPrefix(sb.toString())) {
            int idx = sb.indexOf("]");
            if (idx != -1)
                sb.delete(0, idx + 1);
        }
    }

    /**
     * Позиция вида "12. Название" или "1.2 Название": {"12", "Название"}; без номера - {"", текст}
     */
    public static String[] splitNumTitle(String val) {
        Matcher m = NUM_TITLE.matcher(DMUtils.assertNull(val));
        if (m.matches())
            return new String[]{m.group(1), m.group(2).trim()};
        return new String[]{"", DMUtils.assertNull(val).trim()};
    }
}
