/*
 * Fills a WordML template with values from a database core. run scans the XML for docVar names and
 * takes an attribute id from each name's second '$' component. It loads each attribute's value and
 * type through WordBuilderCore, then formats one display string per docVar into varVals. setFields
 * then rewrites the DOM: it updates docVar values, turns split fldChar fields into fldSimple ones,
 * fills simple fields with text or pictures, and expands table rows. The maps attrVals, varVals
 * and attrTypes are shared, as is the picture counter imageIdx, so values must be loaded before
 * loadVars and loadVars must run before setFields.
 */
package datamaster.db.structs;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Table;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordBuilder {
    /**
     * Template XML on input; setFields replaces it with the rewritten document only when the whole
     * rewrite succeeds.
     */
    public String xml;
    /**
     * Attribute id to loaded value: table data, image value or simple string, filled by
     * loadAttrValues.
     */
    protected final Map<Integer, Object> attrVals = new HashMap<>();
    /**
     * Full docVar name to {attribute id, type, display text}; the text is never empty, because an
     * empty value is stored as a single space.
     */
    protected final Map<String, Object[]> varVals = new HashMap<>(); //(атр,тип,знач.)
    /**
     * Cache of attribute types, so each id is asked of the core at most once per builder.
     */
    protected final Map<Integer, Integer> attrTypes = new HashMap<>(); //(номаттр, тип)
    /**
     * Running number for inserted pictures, used to make each binData name within the document
     * distinct.
     */
    protected int imageIdx = 0;
    protected final WordBuilderCore dbCore;

    public WordBuilder(WordBuilderCore dbCore, String xml) {
        this.dbCore = dbCore;
        this.xml = xml;
    }

    /**
     * Tells a loaded attribute apart from one that was never loaded, which attrCtrlVal cannot do
     * because it returns "" for both.
     */
    protected boolean hasAttrVal(int ida) {
        return attrVals.containsKey(ida);
    }
    protected Object attrCtrlVal(int ida) {
        return attrVals.getOrDefault(ida, "");
    }
    /**
     * Casts the stored value to a row list, or uses null when nothing was loaded, and lets the
     * core build the final rows from it.
     */
    protected List<String[]> tableVals(int ida) {
        List<String[]> rows = (List<String[]>) attrVals.getOrDefault(ida, null);
        return dbCore.tableVals(ida, rows);
    }
    /**
     * Asks the core for the type only when it is not cached; -1 comes back only if nothing ended
     * up stored for the id.
     */
    protected int attrType(int ida) {
        attrTypes.computeIfAbsent(ida, key -> dbCore.attrTypeDB(ida));
        return attrTypes.getOrDefault(ida, -1);
    }

    /**
     * Parses the text after the prefix as an id; for example "A12" with prefix "A" gives 12. The
     * set removes duplicates within one prefix, and each new id is appended with an empty value
     * and its type.
     */
    protected void fillAttr(String name, String prefix, Set<Integer> aset, List<Attr> wordAttrs) {
        if (name.startsWith(prefix)) {
            int ival = DMUtils.parseInt(name.substring(prefix.length()));
            if (!aset.contains(ival)) {
                aset.add(ival);
                wordAttrs.add(Attr.of(ival, "", attrType(ival)));
            }
        }
    }

    /**
     * Returns false for empty XML or on any exception, which is logged with the core's node;
     * otherwise true after all three stages ran.
     */
    public boolean run() {
        if (DMUtils.isEmpty(xml)) return false;
        List<String> vars = new ArrayList<>(); //список строк с параметрами
        List<Attr> attrs = new ArrayList<>(); //список атрибутов для шаблона
        try {
            XMLInputFactory input = XMLInputFactory.newInstance();
            // External entities are disabled before the template is parsed.
            input.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try (StringReader swr = new StringReader(xml)) {
                XMLStreamReader reader = input.createXMLStreamReader(swr);
                // Leaves the start-document state; the loop checks the current event before
                // advancing, so the first element is also examined.
                reader.next();
                while (reader.hasNext()) {
                    // Matches on the local name, so any namespace prefix is accepted; every "name"
                    // attribute value is kept in document order, duplicates included.
                    if (reader.isStartElement() && "docVar".equals(reader.getLocalName())) {
                        StreamDM.intRange(0, reader.getAttributeCount())
                                .withAll(i -> "name".equals(reader.getAttributeLocalName(i)), i -> vars.add(reader.getAttributeValue(i)));
                    }
                    reader.next();
                }
                reader.close();
            }

            Set<Integer> aset = new HashSet<>();
            Set<Integer> acset = new HashSet<>();
            if (DMUtils.isNotEmpty(vars)) {
                // Names with no '$' are skipped; only the second component is tried against both
                // prefixes.
                StreamDM.streamDM(vars).map(svar -> svar.split("[$]")) //разбираем на компоненты
                        .filter(ssplit -> ssplit.length > 1).withMap(ssplit -> ssplit[1], sAttr -> {
                    fillAttr(sAttr, "A", aset, attrs);
                    fillAttr(sAttr, "C", acset, attrs);
                });
            }
            // Values must exist before loadVars formats them, and varVals must be complete before
            // setFields reads it.
            loadAttrValues(attrs); //возвращаем значения
            loadVars(vars);
            setFields();

            return true;
        } catch (Exception ex) {
            DMUtils.toLog("WordBuilder.run", ex, dbCore.node);
            return false;
        }
    }

    /**
     * Splits attributes into three loading paths: types in aSet are fetched in one batch call,
     * table types one table at a time, and type 16 through imageAttrVal.
     */
    protected void loadAttrValues(List<Attr> attrs) { //общая загрузка
        final Set<Integer> aSet = Set.of(5, 3, 4, 11, 1, 0, 2);
        List<Attr> simpleAttrs = StreamDM.streamDM(attrs).filterList(ai -> aSet.contains(ai.atp));
        StreamDM.streamDM(attrs).withAll(ai -> AttrTypes.isTable(ai.atp),
                ai -> attrVals.put(ai.id, dbCore.table(ai.id, ai.atp))); //загрузка таблиц
        StreamDM.streamDM(attrs).withAll(ai -> ai.atp == 16,
                ai -> attrVals.put(ai.id, dbCore.imageAttrVal(ai.id)));

        List<String> sVals = dbCore.simpleAttrsVals(simpleAttrs); //загрузка простых атрибутов
        // The batch result is matched to simpleAttrs by position; if it is empty, those attributes
        // stay unloaded and their docVars get a blank.
        if (!DMUtils.isEmpty(sVals)) {
            StreamDM.intRange(0, simpleAttrs.size(), i -> attrVals.put(simpleAttrs.get(i).id, sVals.get(i)));
        }
    }

    /**
     * Does nothing when node or type is -1, which leaves varVals empty, so setFields changes no
     * docVar values. For each name, the second component minus its first character is the
     * attribute id, and an optional third component holds the date settings.
     */
    private void loadVars(List<String> vars) {
        if (dbCore.node == -1 || dbCore.type == -1) return;
        vars.forEach(sAttrId -> { //перебираем все поля
            String varValue = "";
            String[] ssplit = sAttrId.split("[$]"); //разбираем на компоненты
            if (ssplit.length < 2) return;
            int attr = DMUtils.parseInt(ssplit[1].substring(1)); //атрибут
            String sAttrSetts = ssplit.length > 2 ? ssplit[2] : "";
            int atp = attrType(attr); //получаем его тип
            if (hasAttrVal(attr)) {
                Object oVal = attrCtrlVal(attr); //значение по номеру атрибута
                varValue = oVal.toString();
                // Type 5 is shown as "+" only for "OK", "true" or the stored "1"; any other loaded
                // value becomes "-".
                if (atp == 5) {
                    varValue = !"OK".equals(varValue) && !"true".equals(varValue) && !"1".equals(varValue) ? "-" : "+";
                } else if (atp == 4 && !varValue.isEmpty()) {
                    try {
                        varValue = new DateFormat().date(DMUtils.parseLocalDateTime(varValue, "dd.MM.yyyy HH:mm:ss"),
                                formatFlags(sAttrSetts));
                    } catch (Exception ex) {
                        varValue = "";
                    }
                }
            }
            varVals.put(sAttrId, new Object[]{attr, atp, varValue.isEmpty() ? " " : varValue});
        });
    }

    /**
     * Reads flags from character 2 onward; the first two characters are ignored. Example:
     * "ab111011" gives day, month and year true, full text false, hour and minute true. A
     * 6-character value sets only the first four flags, and any other length clears all six.
     */
    private static boolean[] formatFlags(String sAttrSetts) {
        boolean[] dataSets;
        if (sAttrSetts.length() == 8) {//пользователь указал формат
            dataSets = new boolean[]{sAttrSetts.charAt(2) == '1', sAttrSetts.charAt(3) == '1',
                    sAttrSetts.charAt(4) == '1', sAttrSetts.charAt(5) == '1',
                    sAttrSetts.charAt(6) == '1', sAttrSetts.charAt(7) == '1'};
        } else if (sAttrSetts.length() == 6) { //пользователь указал формат
            dataSets = new boolean[]{sAttrSetts.charAt(2) == '1', sAttrSetts.charAt(3) == '1',
                    sAttrSetts.charAt(4) == '1', sAttrSetts.charAt(5) == '1', false, false};
        } else {
            dataSets = new boolean[6];
        }
        return dataSets;
    }

    /**
     * Inner (non-static) class so it can reach dbCore.monthStr for month names.
     */
    private class DateFormat {
        //флаги: день, месяц, год, полная дата прописью, час, минута
        String date(LocalDateTime date, boolean... format) {
            boolean hasDay = format[0];
            boolean hasMonth = format[1];
            boolean hasYear = format[2];
            boolean hasHour = format[4];
            boolean hasMin = format[5];
            // The full-text flag ignores the hour and minute flags.
            if (format[3]) return setFullDate(date, hasDay, hasMonth, hasYear);
            StringJoiner sjD = new StringJoiner("."), sjT = new StringJoiner(":"), sjAll = new StringJoiner(" ");
            if (hasDay) sjD.add("dd");
            if (hasMonth) sjD.add("MM");
            if (hasYear) sjD.add("yyyy");
            sjAll.add(sjD.toString());
            if (hasHour) sjT.add("HH");
            if (hasMin) sjT.add("mm");
            sjAll.add(sjT.toString());
            return DMUtils.strDate(date, sjAll.toString());
        }
        /**
         * Example: day 07 and month 3 with the year off give "\"07\" " followed by monthStr(2) and
         * a space; with the year on, the year and " г." are added.
         */
        private String setFullDate(LocalDateTime date, boolean day, boolean month, boolean year) {
            StringBuilder res = new StringBuilder();
            if (day) { res.append("\"").append(DMUtils.strDate(date, "dd")).append("\" "); }
            if (month) {
                int iMonth = DMUtils.parseInt(DMUtils.strDate(date, "MM"));
                res.append(dbCore.monthStr(iMonth - 1)).append(" ");
            }
            if (year) { res.append(DMUtils.strDate(date, "yyyy")).append(" г."); }
            return res.toString();
        }
    }

    private static StreamDM<Node> nodeStream(NodeList list) {
        return StreamDM.intRange(0, list.getLength()).map(list::item);
    }

    /**
     * Parses the current xml into a DOM and returns quietly if that fails. Exceptions are logged,
     * and xml keeps its old value because it is assigned last.
     */
    private void setFields() {
        try {
            Document doc = IOWorker.xmlDoc(xml);
            if (doc == null) return;
            // Uses qualified "w:" names; the w:val of each named docVar is set to the display text
            // of the first varVals entry with the same key.
            nodeStream(doc.getElementsByTagName("w:docVar"))
                .map(Node::getAttributes).filter(attr -> attr.getNamedItem("w:name") != null).forEach(attr -> {
                    final String skeycontent = attr.getNamedItem("w:name").getTextContent();
                    StreamDM.streamDM(varVals.entrySet()).withFirst(entry -> entry.getKey().equals(skeycontent),
                            entry -> attr.getNamedItem("w:val").setTextContent(entry.getValue()[2].toString()));
            });
            // Must run before fldSimple nodes are collected, so that merged complex fields are
            // also filled.
            setFldChar(doc); //соединяем значения внутри fldChar
            List<Node> fields = nodeStream(doc.getElementsByTagName("w:fldSimple"))
                    .filter(nd -> nd.getAttributes().getNamedItem("w:instr") != null &&
                                    instrAttr(nd).contains("DOCVARIABLE")).toList();
            //разделяем все найденные поля по атрибутам (ключ - атрибут)
            Map<Integer, List<Node>> tableFields = new HashMap<>();
            List<Node> simpleFields = new ArrayList<>();
            fields.forEach(nd -> {
                String str = instrAttr(nd);
                // A field is routed to table handling only if its instruction carries CN, GN or TN
                // and resolves to a known docVar; everything else, including unresolved table
                // fields, goes to the simple list.
                Object[] data = attrData(str, str.contains("CN") || str.contains("GN") || str.contains("TN"));
                if (data != null) {
                    int attr = (int) data[0];
                    tableFields.computeIfAbsent(attr, key -> new ArrayList<>());
                    tableFields.get(attr).add(nd);
                } else {
                    simpleFields.add(nd);
                }
            });
            // Resolves the field again without the marker condition; unresolved fields are left as
            // they are. The first child is the run whose w:t receives the value.
            simpleFields.forEach(nd -> {
                Object[] data = attrData(instrAttr(nd), true);
                if (data != null) {
                    if (AttrTypes.isTable((int) data[1])) {
                        createTable(nd, ((int) data[0]), doc);
                    } else if ( ((int) data[1]) == 16) {
                        setFieldImage(doc, nd.getFirstChild(), data[2].toString());
                    } else {
                        setFieldAttr(doc, nd.getFirstChild(), data[2].toString());
                    }
                }
            });
            // Only attributes whose type is a table are expanded; createGroupTable handles both
            // grouped and ungrouped layouts.
            StreamMap.streamMap(tableFields).filterKey(key -> AttrTypes.isTable(attrType(key)))
                    .forEach((key, val) -> createGroupTable(val, key, doc));
            xml = AttrParser.writeXml(doc);
        } catch (Exception ex) {
            DMUtils.toLog("WordBuilder.setFields", ex, dbCore.node);
        }
    }

    /**
     * Handles fields stored as a "begin" fldChar followed by runs of instrText and result text.
     * For each begin whose run list mentions DOCVARIABLE, the runs are removed and rebuilt as
     * fldSimple fields and plain text runs.
     */
    private void setFldChar(Document doc) {
        //поиск всех fldChar
        List<Node> nodes = nodeStream(doc.getElementsByTagName("w:fldChar"))
                .filter(nd -> "begin".equals(nd.getAttributes().getNamedItem("w:fldCharType").getTextContent())).toList();
        StreamDM.streamDM(nodes)
                .map(this::wrList) //ищем в родительских нодах w:r
                .withAll(xnl -> StreamDM.streamDM(xnl).anyMatch(xnl1 -> xnl1.getTextContent().contains("DOCVARIABLE")),
                xnl -> { //пашем по внутренним узлам
                    // sb gathers instruction text until a DOCVARIABLE instruction is complete,
                    // while fieldWT gathers result text between instructions.
                    StringBuilder sb = new StringBuilder(); //строка совместимости
                    StringBuilder fieldWT = new StringBuilder(); //строка соединения
                    List<String> vars = new ArrayList<>(); //локальный список переменных
                    // Example: runs instr "DOCVARIABLE X", text "old", instr "DOCVARIABLE Y" give
                    // vars = [instr X, "old", instr Y] in that order.
                    xnl.forEach(xnl1 -> {
                        ConfParams.streamChildren(xnl1).forEach(cxn -> {
                            if ("w:instrText".equals(cxn.getNodeName())) {
                                // Pending result text is flushed before the next instruction, so
                                // the original order is kept.
                                if (fieldWT.length() > 0) { //параллельно добавляем элементы? первыми
                                    vars.add(fieldWT.toString());
                                    fieldWT.setLength(0);
                                }
                                // A new DOCVARIABLE instruction closes the previous one, giving
                                // each field its own entry.
                                if (cxn.getTextContent().contains("DOCVARIABLE")) {
                                    checkVar(sb, vars);
                                }
                                sb.append(cxn.getTextContent());
                            } else if ("w:t".equals(cxn.getNodeName())) {
                                // Result text closes any pending instruction.
                                checkVar(sb, vars);
                                fieldWT.append(cxn.getTextContent()); //разные строки, для них - другой тип
                            }
                        });
                    });
                    checkVar(sb, vars); //вытаскиваем остатки
                    // Flushes the trailing result text.
                    if (fieldWT.length() > 0) vars.add(fieldWT.toString());
                    if (!vars.isEmpty()) { //есть что добавлять
                        Node pxnode = xnl.get(0).getParentNode();
                        // All collected runs are removed, and the replacements are appended at the
                        // end of the first run's parent in vars order.
                        xnl.forEach(xnl1 -> xnl1.getParentNode().removeChild(xnl1)); //чистим элементы дерева
                        vars.forEach(sText -> { //создаем новые элементы дерева
                            if (sText.contains("DOCVARIABLE")) {
                                Element fldSimple = addXmlElem(doc, "w:fldSimple");
                                setElemAttr(fldSimple, "w:instr", sText);
                                Node wr = addXmlElem(doc, "w:r");
                                // The w:t is left empty for setFieldAttr to fill through the run.
                                wr.appendChild(addXmlElem(doc, "w:t"));
                                fldSimple.appendChild(wr);
                                pxnode.appendChild(fldSimple);
                            } else {
                                // Removes {…} segments repeatedly; "a{b}c{d}" becomes "ac". The
                                // loop stops once no '{' comes before a '}'.
                                int[] idx = {sText.indexOf('{'), sText.indexOf('}')};
                                while (idx[0] != -1 && idx[0] < idx[1]) {
                                    sText = sText.substring(0, idx[0]) + sText.substring(idx[1] + 1);
                                    idx = new int[]{sText.indexOf('{'), sText.indexOf('}')};
                                }
                                // Text that is empty after stripping produces no run.
                                if (!sText.isEmpty()) {
                                    Node wr = addXmlElem(doc, "w:r");
                                    wr.appendChild(addWTElem(doc, sText));
                                    pxnode.appendChild(wr);
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Returns "" when the node has no w:instr.
     */
    private String instrAttr(Node nd) {
        Node attr = nd.getAttributes().getNamedItem("w:instr");
        return attr == null ? "" : attr.getTextContent();
    }

    /**
     * Rebuilds the varVals key from the inner components of the instruction. Example: "
     * DOCVARIABLE $A3$CN2$ " splits into [" DOCVARIABLE ", "A3", "CN2", " "], giving "$A3$CN2$".
     * Returns null when the text is empty, the condition is false or no docVar matches.
     */
    private Object[] attrData(String var, boolean cond) {
        if (var.isEmpty() || !cond) return null;
        String[] ssplit = var.split("[$]");
        StringBuilder sb = new StringBuilder();
        StreamDM.intRange(1, ssplit.length - 1, j -> sb.append("$").append(ssplit[j]));
        sb.append("$");
        return varVals.getOrDefault(sb.toString(), null);
    }

    /**
     * For TN fields, writes the sum of one column into the field and returns false. For other
     * fields, repeats the enclosing table row once per data row and returns true, or returns false
     * when no row or table is found.
     */
    private boolean createTable(Node field, int attr, Document doc) {
        if (instrAttr(field).contains("TN")) {
            //TABLENAME$3$TN1
            List<String[]> oVal = tableVals(attr);
            String content = instrAttr(field);
            // Example: "…TN2$…" gives column 2; rows whose column 2 holds "3" and "4" add up to 7.
            // A TN with no following '$' gives column -1, so the sum is 0.
            String send = content.substring(content.indexOf("TN") + 2);
            int idx = send.indexOf("$");
            int tblCol = (idx == -1) ? -1 :
                    (DMUtils.parseInt(send.substring(0, idx)));
            AtomicLong sum = new AtomicLong(0);
            StreamDM.intRange(0, oVal.size(), i -> {
                String strValue = (tblCol >= 0 && tblCol < oVal.get(i).length) ? oVal.get(i)[tblCol] : "";
                DMUtils.parseInt(strValue, iv -> sum.set(sum.get() + iv));
            });
            setFieldAttr(doc, field.getFirstChild(), DMUtils.assertNull(sum.get()));
            return false;
        } else if (field.getParentNode() == null) {
            return false;
        }
        Node xnTR = findTR(field.getParentNode());
        if (xnTR == null) {
            return false;
        }
        //создаем копию строки, к которой хотим привязать поле
        Node xnTBL = xnTR.getParentNode();
        if (xnTBL == null) {
            return false;
        }
        // The clean copy is kept before the first row is filled, so each new row starts from
        // unfilled fields.
        Node trTempl = xnTR.cloneNode(true); //запоминаем шаблон строки
        AtomicReference<Node> newXnTR = new AtomicReference<>(xnTR);

        List<String[]> oVal = tableVals(attr); //получаем значения
        // With no data, the template row is removed from the table.
        if (DMUtils.isEmpty(oVal)) {
            xnTBL.removeChild(xnTR);
            return true;
        }
        int rowsCount = oVal.size();
        List<Table.Col> cols = dbCore.tableCols(attr);
        // Each cell is cloned, the DOCVARIABLE fields inside the clone are replaced by runs
        // holding that row's CN column value, and the clone is swapped in for the cell.
        StreamDM.intRange(0, oVal.size(), i -> { //перебираем строки
            ConfParams.streamChildren(newXnTR.get(), "w:tc").forEach(trCell -> {
                // перебираем ячейки строки (может быть несколько)
                List<Node> tcFields = new ArrayList<>(); //список полей в найденных ячейках
                Node trCellClone = trCell.cloneNode(true); //сохраняем копию ячейки
                findLocalFields(trCellClone, tcFields);
                StreamDM.streamDM(tcFields).withAll(Objects::nonNull, tcField -> {
                    int tblCol = groupCol(instrAttr(tcField), false);
                    String strValue = (tblCol >= 0 && tblCol < oVal.get(i).length) ? oVal.get(i)[tblCol] : "";
                    Element xr = addXmlElem(doc, "w:r"); //создаем новый w:r
                    // A column whose intParam2 is 16 and whose value is not empty becomes a
                    // picture instead of text.
                    if (cols != null && tblCol >= 0 && cols.size() > tblCol && cols.get(tblCol).intParam2 == 16 &&
                            DMUtils.isNotEmpty(strValue)) {
                        xr.appendChild(addPictElem(doc, strValue));
                    } else {
                        xr.appendChild(addWTElem(doc, strValue));
                    }
                    //заменяем поле
                    tcField.getParentNode().replaceChild(xr, tcField);
                });
                trCell.getParentNode().replaceChild(trCellClone, trCell);
            });
            // Example: three rows fill the original row with row 0, then append two template
            // copies as the table's last children for rows 1 and 2.
            if (i < rowsCount - 1) {
                newXnTR.set(xnTBL.appendChild(trTempl.cloneNode(true)));
            }
        });
        return true;
    }

    /**
     * Swaps the run's first w:t for a picture; a run without w:t is left unchanged.
     */
    private void setFieldImage(Document doc, Node node, String val) {
        if (node == null) return;
        ConfParams.streamChildren(node, "w:t").findFirst().ifPresent(child -> {
            node.removeChild(child);
            node.appendChild(addPictElem(doc, val));
        });
    }

    /**
     * Clears the first w:t of every sibling that follows the run, removing old result text, and
     * then writes val.
     */
    private void setFieldAttr(Document doc, Node node, String val) {
        if (node == null) return;
        //ищем на гориз. уровне последующие w:t
        Node current = node.getNextSibling();
        while (current != null) {
            ConfParams.streamChildren(current, "w:t").findFirst().ifPresent(child1 -> child1.setTextContent(""));//очищаем найденное
            current = current.getNextSibling();
        }
        ConfParams.streamChildren(node, "w:t").findFirst().ifPresent(child -> {
            // Lines after the first each go into a w:br with its own w:t. Example: "a\nb\nc" gives
            // t(a), br(b), br(c). The loop runs backward, appending the last line and inserting
            // each earlier one before it; trailing empty lines are dropped by split.
            if (val.contains("\n")) {
                String[] sSplit = val.split("[\n]");
                Node wPrev = child; //первый вставленный w:br
                for (int k = sSplit.length - 1; k >= 0; k--) {
                    if (k == 0) {
                        child.setTextContent(sSplit[k]);
                    } else {
                        Element wbr = addXmlElem(doc, "w:br");
                        setElemAttr(wbr, "w:type", "text-wrapping");
                        wbr.appendChild(addWTElem(doc, sSplit[k]));
                        if (k == sSplit.length - 1) {
                            child.getParentNode().appendChild(wbr);
                        } else {
                            child.getParentNode().insertBefore(wbr, wPrev);
                        }
                        wPrev = wbr;
                    }
                }
            } else {
                child.setTextContent(val);
            }
        });
    }

    /**
     * Without a GN field, each field is expanded on its own by createTable. Otherwise rows are
     * grouped by the GN column, and each group writes one header row followed by one detail row
     * per member.
     */
    private void createGroupTable(List<Node> fields, int attr, Document doc) {
        List<Node> simpleFields = StreamDM.streamDM(fields).filterList(field -> !instrAttr(field).contains("GN"));
        Node groupField = (Node) StreamDM.streamDM(fields).filterFirst(field -> instrAttr(field).contains("GN"));
        if (groupField == null) {
            fields.forEach(nd -> createTable(nd, attr, doc));
            return;
        } else {
            int tblGroupCol = groupCol(instrAttr(groupField), true);
            // Gives up when the GN number is missing or the field is detached.
            if (tblGroupCol < 0 || groupField.getParentNode() == null) {
                return;
            }
            Node xnTRGroup = findTR(groupField.getParentNode());
            if (xnTRGroup == null) return;
            Node xnTBL = xnTRGroup.getParentNode();
            Node trTemplGroup = xnTRGroup.cloneNode(true);
            AtomicReference<Node> newXnTRGroup = new AtomicReference<>(xnTRGroup);
            List<Node> xnTRSimples = new ArrayList<>();
            List<Node> trTemplSimple = new ArrayList<>();

            // Collects each distinct table row that holds non-group fields, with a clean template
            // of each; any field outside a row stops the whole expansion.
            for (Node simpleField : simpleFields) {
                Node xnTRSimple = simpleField.getParentNode();
                if (xnTRSimple == null) return;
                xnTRSimple = findTR(xnTRSimple);
                if (xnTRSimple == null) return;
                if (!xnTRSimples.contains(xnTRSimple)) {
                    xnTRSimples.add(xnTRSimple);
                    trTemplSimple.add(xnTRSimple.cloneNode(true));
                }
            }

            List<String[]> rows = tableVals(attr); //получаем значения
            if (DMUtils.isEmpty(rows)) {
                xnTBL.removeChild(xnTRGroup);
                return;
            }
            int colsCount = dbCore.tableCols(attr).size();
            // A group column past the table's column count leaves the template untouched.
            if (tblGroupCol >= colsCount) {
                return;
            }
            List<String> groupValues = new ArrayList<>(); //массив уникальных значений
            Map<String, List<List<String>>> rowByGroups = new HashMap<>(); //строки по ключам-листбоксам-группам

            // Groups keep the order in which their values first appear. Example: group values [x,
            // y, x] give x with rows 0 and 2, and y with row 1.
            StreamDM.intRange(0, rows.size(), i -> {
                String gValue = rows.get(i)[tblGroupCol];
                if (!groupValues.contains(gValue)) {
                    groupValues.add(gValue); //добавляем только новый уникальный ключ группы
                }
                rowByGroups.computeIfAbsent(gValue, key -> new ArrayList<>());
                rowByGroups.get(gValue).add(new ArrayList<>(List.of(rows.get(i))));
            });

            // Output for the example: header x, detail row 0, detail row 2, header y, detail row
            // 1. New rows are appended as the table's last children.
            StreamDM.intRange(0, groupValues.size(), i -> {
                List<List<String>> lstRow = rowByGroups.get(groupValues.get(i));
                // The header takes its GN column values from the group's first row.
                replaceTc(newXnTRGroup.get(), lstRow.get(0), true, doc);
                final int rowsCount = lstRow.size();
                StreamDM.intRange(0, lstRow.size(), m -> {
                    List<String> row = lstRow.get(m); //дочерние строки
                    xnTRSimples.forEach(nd -> replaceTc(nd, row, false, doc));
                    // A fresh copy of each detail template is appended only between members, not
                    // after the last one.
                    StreamDM.intRange(0, xnTRSimples.size()).withAll(j -> m < rowsCount - 1,
                            j -> xnTRSimples.set(j, xnTBL.appendChild(trTemplSimple.get(j).cloneNode(true))));
                });
                // Between groups, a new header and a new set of detail rows are appended for the
                // next group.
                if (i < groupValues.size() - 1) {
                    newXnTRGroup.set(xnTBL.appendChild(trTemplGroup.cloneNode(true)));
                    StreamDM.intRange(0, xnTRSimples.size(),
                            j -> xnTRSimples.set(j, xnTBL.appendChild(trTemplSimple.get(j).cloneNode(true))));
                }
            });
        }
    }

    /**
     * Starts at the run holding the fldChar and collects it plus every following w:r sibling up to
     * the end of the parent. Non-run siblings are skipped without stopping the walk.
     */
    private List<Node> wrList(Node nd) {
        List<Node> xnl = new ArrayList<>();
        Node xn = nd.getParentNode();
        while (xn != null) {
            if ("w:r".equals(xn.getNodeName())) {
                xnl.add(xn);
            }
            xn = xn.getNextSibling();
        }
        return xnl;
    }

    /**
     * Flushes only once the text contains DOCVARIABLE, so an instruction split across several
     * instrText runs keeps accumulating.
     */
    private void checkVar(StringBuilder sb, List<String> vars) {
        if (sb.toString().contains("DOCVARIABLE")) {
            vars.add(sb.toString());
            sb.setLength(0);
        }
    }

    /**
     * Creates the element in the WordML 2003 namespace under the given qualified name.
     */
    private Element addXmlElem(Document doc, String title) {
        return doc.createElementNS("http://schemas.microsoft.com/office/word/2003/wordml", title);
    }

    private void setElemAttr(Element elem, String key, String val) {
        elem.setAttributeNS("http://schemas.microsoft.com/office/word/2003/wordml", key, val);
    }

    private Element addWTElem(Document doc, String content) {
        Element elem = addXmlElem(doc, "w:t");
        elem.setTextContent(content);
        return elem;
    }

    /**
     * Walks up from the node itself, so a w:tr start node is returned as is. Returns null on
     * reaching w:body or the document root.
     */
    private Node findTR(Node xnTRGroup) {
        while (!"w:tr".equalsIgnoreCase(xnTRGroup.getNodeName())) {
            xnTRGroup = xnTRGroup.getParentNode(); //искать строку вверх по дереву
            if (xnTRGroup == null || "w:body".equals(xnTRGroup.getNodeName())) {
                return null;
            }
        }
        return xnTRGroup;
    }

    /**
     * Depth-first search through first children and next siblings. Called on a detached cell
     * clone, it stays inside that clone because the clone has no siblings.
     */
    private void findLocalFields(Node node, List<Node> nodes) { //одна ячейка - перебираем все иерархические поля
        //w:instr=" MACROBUTTON CT1 { DOCVARIABLE TABLENAME$5$2 };@0;[]"/>
        if ("w:fldSimple".equals(node.getNodeName()) && instrAttr(node).contains("DOCVARIABLE")) {
            nodes.add(node);
        }
        if (node.getFirstChild() != null) findLocalFields(node.getFirstChild(), nodes);
        if (node.getNextSibling() != null) findLocalFields(node.getNextSibling(), nodes);
    }

    /**
     * Example: "TABLENAME$3$CN1$" yields the text after CN, "1$", and so column 1. The result is
     * -1 when no '$' follows the number.
     */
    private int groupCol(String content, boolean isGroup) { //группа содержит в себе GN, таблица - CN
        //TABLENAME$3$GN1; //TABLENAME$3$TN1
        //TABLENAME GROUPCONTEXT1$GN1; //TABLENAME GROUPCONTEXT1$TN1
        int iTemp = -1;
        int gidx = content.indexOf(isGroup ? "GN" : "CN");
        String send = content.substring(gidx + 2);
        gidx = send.indexOf("$");
        if (gidx != -1) iTemp = DMUtils.parseInt(send.substring(0, gidx));
        return iTemp;
    }

    private Element addPictElem(Document doc, String content) {
        Element elemPict = addXmlElem(doc, "w:pict");
        Element elemBin = addXmlElem(doc, "w:binData");
        elemPict.appendChild(elemBin);
        elemBin.setAttribute("w:name", "wordml://" + imageIdx + ".png");
        elemBin.setAttribute("xml:space", "preserve");
        elemBin.setTextContent(content);
        // The v:shape and v:imagedata elements are created without a namespace, unlike the w:
        // elements.
        Element elemShape = doc.createElement("v:shape");
        elemShape.setAttribute("style", "width:0;height:0");
        elemPict.appendChild(elemShape);
        Element elemImageData = doc.createElement("v:imagedata");
        elemShape.appendChild(elemImageData);
        elemImageData.setAttribute("src", "wordml://" + imageIdx + ".png");
        elemImageData.setAttribute("o:title", "image" + imageIdx);
        imageIdx++;
        return elemPict;
    }

    /**
     * Fills every cell of a row from a list of strings, using the GN number for header rows and
     * the CN number for detail rows; a missing or out-of-range column becomes an empty text run.
     */
    private void replaceTc(Node nParent, List<String> row, boolean isGroup, Document doc) {
        ConfParams.streamElements(nParent, "w:tc").forEach(trCell -> {
            List<Node> tcFields = new ArrayList<>(); //список полей в найденных ячейках
            Node trCellClone = trCell.cloneNode(true); //сохраняем копию ячейки
            findLocalFields(trCellClone, tcFields);
            StreamDM.streamDM(tcFields).withAll(Objects::nonNull, tcField -> {
                int tblCol = groupCol(instrAttr(tcField), isGroup);
                String strValue = (tblCol >= 0 && tblCol < row.size()) ? row.get(tblCol) : "";
                Element xr = addXmlElem(doc, "w:r");
                xr.appendChild(addWTElem(doc, strValue));
                //заменяем поле
                tcField.getParentNode().replaceChild(xr, tcField);
            });
            trCell.getParentNode().replaceChild(trCellClone, trCell);
        });
    }


}
