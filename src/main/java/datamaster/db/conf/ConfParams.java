/*
 * Static helpers for configuration markup. They pack and unpack control visibility and enabled
 * conditions as table rows, cut named sections out of toolbar XML, escape angle brackets inside
 * quoted values and walk DOM children of menu XML. They also split the combined menu string,
 * decode base64 images and evaluate formulas. collectCtrlConds emits rows in the column order
 * parseCtrlConds reads, and parseMenu undoes the layout built by collectSave in ConfCommonDataExt.
 */
package datamaster.db.conf;

import datamaster.db.dataobjects.Cond;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.MathEval;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfParams {
    public static final int MENU_TABLE=0;
    public static final int MENU_TREE=1;
    public static final int MENU_MAIN = 2;
    public static final int MENU_ADMIN = 5;
    public static final int TOOLBAR_CARD = 0;
    public static final int TOOLBAR_MAIN = 1;
    public static final String EMPTY_MENU_CLASSIC="&lt;?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?&gt;&lt;System.Windows.Forms.MenuStrip version=\"1.0\"&gt;&lt;Items/&gt;&lt;/System.Windows.Forms.MenuStrip&gt;";

    /**
     * Adds one row per condition: control key, index within that control's list, fun, operand,
     * value and op. The index becomes the order column used when sorting on read.
     */
    private static void collectVEConds(Map<String, List<Cond>> veConds
            , int fun, List<Object[]> conds) {
        if (!DMUtils.isEmpty(veConds)) {
            veConds.forEach((key, value) -> StreamDM.intRange(0, value.size(), i -> {
                conds.add(new Object[]{key, i, fun, value.get(i).operand
                        , value.get(i).value, value.get(i).op});
            }));
        }
    }

    public static List<Object[]> collectCtrlConds(Map<String, List<Cond>> visConds
            , Map<String, List<Cond>> enConds) {
        List<Object[]> conds = new ArrayList<>();
        // Visibility conditions are tagged 0 and enabled conditions 1, the same codes
        // parseCtrlConds uses to route rows back.
        collectVEConds(visConds, 0, conds);
        collectVEConds(enConds, 1, conds);
        return conds;
    }

    /**
     * Returns the toolbar markup at index 0 and the conditions at index 1. Either is empty when
     * its section is missing or xml is empty.
     */
    public static String[] readToolbarData(String xml) {
        String menuXml = DMUtils.isNotEmpty(xml) ? readXMLTable(xml, "TOOLBAR_XML") : "";
        String condsXml = DMUtils.isNotEmpty(xml) ? readXMLTable(xml, "CONDITIONS") : "";
        return new String[]{menuXml, condsXml};
    }

    private static String readXMLTable(String xml, String tableName) {
        int idx1 = xml.indexOf(DMUtils.wrapAngle(tableName));
        int idx2 = xml.indexOf("</" + tableName + ">");
        // A section is read only when its closing tag follows its opening tag, and only the first
        // occurrence of each tag counts. The start offset skips the tag name plus two characters.
        if (idx1 != -1 && idx2 != -1 && idx2 > idx1) {
            String sxml = xml.substring(idx1 + tableName.length() + 2, idx2);
            return AttrParser.decodeBrackets(sxml);
        } else {
            return "";
        }
    }

    public static void parseCtrlConds(String xml, Map<String, List<Cond>> mpVis
            , Map<String, List<Cond>> mpEn, boolean sort, boolean brackets) {
        // Rows are appended to the given maps, which are never cleared, and an empty xml leaves
        // them unchanged. Rows with an empty control key in column 0 are skipped. When sort is
        // set, rows are ordered by column 1, with missing or unparsable orders counting as 0.
        if (!xml.isEmpty()) {
            List<Object[]> lst = DataTable.CONDS().fromXml(xml);
            if (!DMUtils.isEmpty(lst)) {
                if (sort) {
                    lst.sort((o1, o2) -> {
                        int nOrder1 = o1[1] == null ? 0 : DMUtils.parseInt(o1[1].toString(), 0);
                        int nOrder2 = o2[1] == null ? 0 : DMUtils.parseInt(o2[1].toString(), 0);
                        return Integer.compare(nOrder1, nOrder2);
                    });
                }
                StreamDM.streamDM(lst).withAll(dr -> !DMUtils.emptyObject(dr[0])
                        , dr -> {
                    int idFun = dr[2] == null ? 0 : DMUtils.parseInt(dr[2].toString(), 0);
                    // Function 3 is read as 1, and any value other than 0, 1 or 3 as 0. Then 0
                    // selects mpVis and 1 selects mpEn.
                    idFun = idFun == 3 ? 1 : idFun == 0 || idFun == 1 ? idFun : 0;
                    Map<String, List<Cond>> mp = idFun == 0 ? mpVis : mpEn;
                    mp.computeIfAbsent(dr[0].toString(), k -> new ArrayList<>());
                    Cond ci = new Cond();
                    ci.op = dr[5] == null ? 0 : DMUtils.parseInt(dr[5].toString(), 0);
                    String scond = DMUtils.assertNull(dr[3]);
                    // With brackets set, the entity forms listed here become angle brackets before
                    // decodeBrackets runs; the value gets the same treatment below.
                    if (brackets) {
                        scond = scond.replaceAll("&amp;lt;", "<")
                                .replaceAll("&amp;gt;", ">");
                        scond = AttrParser.decodeBrackets(scond);
                    }
                    String sval = DMUtils.assertNull(dr[4]);
                    if (brackets) {
                        sval = sval.replaceAll("&amp;lt;", "<")
                                .replaceAll("&amp;gt;", ">");
                        sval = AttrParser.decodeBrackets(sval);
                    }
                    ci.operand = scond;
                    ci.value = sval;
                    mp.get(dr[0].toString()).add(ci);
                });
            }
        }
    }

    /**
     * Заменяет символы < и > внутри кавычек на &lt; и &gt;
     * @param toolbar - XML-разметка панели инструментов
     * @return - обновленная разметка
     */
    public static String updateToolbarTriangles(String toolbar) {
        boolean bv = false;
        List<Integer[]> idxs = new ArrayList<>();
        for (int i = 0; i < toolbar.length(); i++) {
            if (toolbar.charAt(i) == '"') {
                bv = !bv;
            } else if (toolbar.charAt(i) == '<' && bv) {
                idxs.add(new Integer[]{i, 0});
            } else if (toolbar.charAt(i) == '>' && bv) {
                idxs.add(new Integer[]{i, 1});
            }
        }
        // Replacing from the last recorded position backwards keeps the earlier indexes valid,
        // since each replacement lengthens the string. For example, a="x<y" becomes a="x&lt;y"
        // while tag brackets outside quotes stay.
        for (int i = idxs.size() - 1; i >= 0; i--) {
            int idx = idxs.get(i)[0];
            if (idxs.get(i)[1] == 0) {
                toolbar = toolbar.substring(0, idx) + "&lt;" + toolbar.substring(idx + 1);
            } else {
                toolbar = toolbar.substring(0, idx) + "&gt;" + toolbar.substring(idx + 1);
            }
        }
        return toolbar;
    }

    /**
     * Takes the first element inside the parsed root, then walks it and its following siblings to
     * the first node named Items. Returns null when parsing fails or no such node exists.
     */
    public static Node xmlItemsNode(String xml) {
        Node record = xmlFirstChild(xml);
        if (record == null) {
            return null;
        }
        while (record != null && !"Items".equals(record.getNodeName())) {
            record = record.getNextSibling();
        }
        return record;
    }

    private static Node xmlFirstChild(String xml) {
        try {
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            Document doc = IOWorker.xmlBuilder().parse(is);
            return firstElem(doc.getDocumentElement());
        } catch (Exception ex) {
            DMUtils.toLog("ConfParams.xmlFirstChild",ex,xml);
            return null;
        }
    }

    private static Node firstElem(Node root) {
        Node child = root.getFirstChild();
        while (child != null && !(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return child;
    }


     public static StreamDM<Node> streamChildren(Node node) {
        NodeList children = node.getChildNodes();
        // Indexes run from 0 to the list length minus one and cover every child node, not only
        // elements.
        return StreamDM.intRange(0, children.getLength()).map(children::item);
    }

    public static StreamDM<Node> streamChildren(Node node, String nodeName) {
        return streamChildren(node).filter(record -> nodeName.equals(record.getNodeName()));
    }

    public static Map<String, Object> collectAttrs(Node root) {
        Map<String, Object> mp = new HashMap<>();
        // A DropDownItems child is stored as the Node itself so it can be walked later. Other
        // elements are stored as their value attribute text, and those with an empty or missing
        // value are left out. A repeated name keeps the last one.
        streamElements(root).forEach(record -> {
            String subname = record.getNodeName();
            if ("DropDownItems".equals(subname)) {
                mp.put(subname, record);
            } else {
                String sAttr = attrValue(record);
                if (DMUtils.isNotEmpty(sAttr)) {
                    mp.put(subname, sAttr);
                }
            }
        });
        return mp;
    }

    public static StreamDM<Element> streamElements(Node node) {
        return streamChildren(node).filter(record -> record instanceof Element).map(record -> (Element) record);
    }

    public static StreamDM<Element> streamElements(Node node, String nodeName) {
        return streamElements(node).filter(record -> nodeName.equals(record.getNodeName()));
    }

    public static String attrValue(Node node) {
        // Returns an empty string when the node has no value attribute.
        return hasAttrValue(node) ? node.getAttributes().getNamedItem("value").getNodeValue() : "";
    }

    private static boolean hasAttrValue(Node node) {
        return node.getAttributes().getNamedItem("value") != null;
    }

    /**
     * @param base64 - строка base64
     * @return массив: 0: bytes, 1: extension
     */
    public static Object[]base64ImageBytes(String base64){
        if (DMUtils.isEmpty(base64))
            return null;

        try{
            byte[] barray;
            String ext;
            // For a data URI such as data:image/jpeg;base64,..., the extension is the text from
            // offset 11 up to the character before "base64", here jpeg. The payload starts 7
            // characters after that marker, past the comma. Plain base64 without the prefix is
            // taken as png.
            if(base64.startsWith("data:image")){
                int idx=base64.indexOf("base64");
                ext=base64.substring(11, idx-1);
                barray=DMUtils.fromBase64(base64.substring(idx+7));
            } else {
                ext="png";
                barray=DMUtils.fromBase64(base64);
            }
            // Empty input and any decoding failure both give null, and failures are also logged.
            return new Object[]{barray, ext};
        } catch (Exception ex){
            DMUtils.toLog("ConfParams.base64ImageBytes", ex, base64);
            return null;
        }
    }

    /**
     * Splits on the first "$CM$", then on "$TB$" in whichever part holds it. For example,
     * "A$CM$B$TB$C" gives A, B, C, and "A$TB$C" gives A, an empty context menu and C.
     */
    public static List<String> parseMenu(String data){
        String contextMenu="", toolbar="";
        if(data.contains("$CM$")) {
            int idx = data.indexOf("$CM$");
            contextMenu = data.substring(idx + 4);
            data = data.substring(0, idx);
            if (contextMenu.contains("$TB$")) {
                idx = contextMenu.indexOf("$TB$");
                toolbar = contextMenu.substring(idx + 4);
                contextMenu = contextMenu.substring(0, idx);
            }
        }
        if(data.contains("$TB$")) {
            int idx = data.indexOf("$TB$");
            toolbar = data.substring(idx + 4);
            data = data.substring(0, idx);
        }
        return List.of(data, contextMenu, toolbar);
    }

    public static double calcFormulWithRoundDig(String mathFormul){
        // For rounddig the inner formula is evaluated first and its result put back. For example,
        // "rounddig(1+2,2)" evaluates "1+2" to 3.0, then runs "rounddig(3.0,2)". The last comma
        // starts the digit argument, and other commas become decimal points.
        if(DMUtils.lower(mathFormul).startsWith("rounddig")){
            int idx=mathFormul.lastIndexOf(",");
            String fm=mathFormul.substring(9,idx);
            String suf=mathFormul.substring(idx);
            String res=Double.toString(MathEval.run(fm.replace(',', '.'),null, true).doubleValue());
            return MathEval.run("rounddig("+res.replace(',', '.')+suf, null, true);
        } else
            return MathEval.run(mathFormul.replace(',', '.'),null, true);
    }
}
