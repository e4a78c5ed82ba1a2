/*
 * Rewrites expressions whose terms sit in angle brackets: converts attribute ids to names and
 * back, and evaluates bracketed terms; it also batches lists and writes a DOM as text.
 * convertNamesIds drives one AttrParser through each bracket pair. It hands the parser to a
 * callback, which reads the term with attrString and may swap it with runReplace, and then
 * processModif masks that pair so the next one is found. res keeps the edited text with its
 * brackets intact, while resModif is a working copy whose consumed brackets become parentheses.
 */
package datamaster.db.structs;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class AttrParser {
    private String res;
    private String resModif;
    private int idxStart;
    private int idxEnd;

    private AttrParser(String res) {
        this.res = res;
        resModif = res;
        idxStart = realBIndex(resModif, '<');
    }

    /**
     * Applies the same replacement to both copies so their positions stay aligned, then recomputes
     * idxEnd because the term's length may have changed.
     */
    public void runReplace(String sAttr, String sId) {
        res = replace(res, sAttr, sId);
        resModif = replace(resModif, sAttr, sId);
        idxEnd = realBIndex(resModif, '>');
    }

    private boolean initEnd() {
        idxEnd = realBIndex(resModif, '>');
        return idxEnd >= 0 && idxEnd >= idxStart;
    }

    /**
     * When the first '>' closes an inner term, the end moves on. For "<a<b>>", idxEnd starts at 4
     * and the slice is "a<b", so idxEnd moves to the next '>' at 5 and "a<b>" is returned for
     * callers to recurse on.
     */
    public String attrString() {
        String s1 = resModif.substring(idxStart + 1, idxEnd);
        if (s1.contains("<")) {
            int next = resModif.indexOf('>', idxEnd + 1);
            if (next < 0) return s1;
            idxEnd = next;
            return resModif.substring(idxStart + 1, idxEnd);
        }
        return s1;
    }

    /**
     * Turns the current '<' into '(' and the matching '>' into ')' in resModif only; the length is
     * unchanged, so idxEnd still points at the right character.
     */
    private void processModif() {
        String start = idxStart == 0 ? "" : resModif.substring(0, idxStart);
        resModif = start + "(" + resModif.substring(idxStart + 1);
        String end = idxEnd == (resModif.length() - 1) ? "" : resModif.substring(idxEnd + 1);
        resModif = resModif.substring(0, idxEnd) + ")" + end;
        idxStart = realBIndex(resModif, '<');
    }

    /**
     * Finds the first bracket that is not a literal, skipping any preceded by '[' and followed by
     * ']' or '='. For "a[<]b<c>", the '<' at 2 is skipped and 5 is returned; -1 comes back when
     * none is left.
     */
    private static int realBIndex(String str, char brack) {
        int idx = str.indexOf(brack);
        while (checkBrackets(str, idx))
            idx = str.indexOf(brack, idx + 1);
        return idx;
    }

    private static boolean checkBrackets(String str, int idx) {
        return idx > 0 && idx != (str.length() - 1) && str.charAt(idx - 1) == '[' &&
                (str.charAt(idx + 1) == ']' || str.charAt(idx + 1) == '=');
    }

    public static String convertNamesIds(String str, Consumer<AttrParser> changer) {
        if (DMUtils.isEmpty(str)) return "";
        AttrParser cInfo = new AttrParser(str);
        // Stops when no '<' remains or when the first '>' lies before it, and returns res with
        // whatever replacements were made.
        while (cInfo.idxStart >= 0 && cInfo.initEnd()) {
            changer.accept(cInfo);
            cInfo.processModif();
        }

        return cInfo.res;
    }

    private static String replace(String source, String sAttr, String sId) {
        return source.replace(DMUtils.wrapAngle(sAttr), DMUtils.wrapAngle(sId));
    }

    // парсит строку выражения <id1><op>'{id2}' 'and'
    public static String idsToNames(String str, List<Map.Entry<Integer, String>> attrs) {
        // A term holding its own brackets is converted recursively first. A term that is not a
        // number parses to -100, so it matches only an entry with that key.
        return DMUtils.isEmpty(str) ? "" : convertNamesIds(str, converter -> {
            String term = converter.attrString();
            String sId = term.contains("<") && term.contains(">") ? idsToNames(term, attrs) : term;

            if (attrs != null) {
                int intval = DMUtils.parseInt(sId, -100);
                Map.Entry<Integer, String> entry = StreamDM.streamDM(attrs).
                                filterFirst(e -> e.getKey() == intval);
                if (entry != null) {
                    converter.runReplace(sId, entry.getValue());
                }
            }

        });
    }

    // парсит строку выражения <id1><op>'{id2}' 'and'
    public static String namesToIds(String str, List<Map.Entry<Integer, String>> attrs) {
        // Matches on the exact attribute name, case included, and writes the first matching key
        // back as text.
        return DMUtils.isEmpty(str) ? "" : convertNamesIds(str, converter -> {
            String term = converter.attrString();
            String sAttr = term.contains("<") && term.contains(">") ? namesToIds(term, attrs) : term;

            if (attrs != null) {
                Map.Entry<Integer, String> entry = StreamDM.streamDM(attrs).
                        filterFirst(e -> sAttr.equals(e.getValue()));
                if (entry != null) {
                    converter.runReplace(sAttr, entry.getKey().toString());
                }
            }

        });
    }

    // разбирает строку выражения с <вычисляемыми выражениями>
    public static String parseTBraceText(String str, Function<String, String> calcValue) {
        // Decodes &lt; and &gt; first so encoded brackets count as terms. Each '>' is searched
        // from the previous '>' rather than from the new '<', and the scan stops at the first '>'
        // that comes before its '<'.
        str = decodeBrackets(str);
        Set<String> terms = new HashSet<>();
        int idx1 = str.indexOf('<');
        int idx2 = str.indexOf('>');
        while (idx1 != -1 && idx2 != -1 && idx1 < idx2) {
            terms.add(str.substring(idx1 + 1, idx2));
            idx1 = str.indexOf('<', idx2 + 1);
            idx2 = str.indexOf('>', idx2 + 1);
        }
        // Terms are held in a set, so calcValue runs once per distinct term and every occurrence
        // is replaced; the set's iteration order is not fixed.
        AtomicReference<String> res = new AtomicReference<>(str);
        terms.forEach(term ->
                res.set(res.get().replace(DMUtils.wrapAngle(term),
                        calcValue.apply(term))));
        return res.get();
    }

    // кодирует скобки, # не обрабатывается
    public static String codeBrackets(String str) {
        return str.replace("<", "&lt;").replace(">", "&gt;");
    }

    // декодирует скобки, # не обрабатывается
    public static String decodeBrackets(String str) {
        return DMUtils.isEmpty(str) ? "" : str.replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * Feeds consecutive sublists of at most npart items. A list of 2500 with npart 1000 yields
     * parts of 1000, 1000 and 500; the last step shrinks npart to the remaining size, which ends
     * the recursion.
     */
    private static <T> void processPart(List<T> lst, int npart, Consumer<List<T>> doPart) {
        doPart.accept(lst.subList(0, npart));
        if (npart != lst.size()) {
            processPart(lst.subList(npart, lst.size()), Math.min(npart, lst.size() - npart), doPart);
        }
    }

    /**
     * Returns true without calling doPart when the list already fits in one part, leaving the
     * caller to handle it whole.
     */
    public static <T> boolean processListParts(List<T> lst, int npart, Consumer<List<T>> doPart) {
        if (lst.size() <= npart) return true;
        processPart(lst, npart, doPart);
        return false;
    }

    public static void processBy1000(List<String> children, Consumer<List<String>> funct) {
        // An empty or short list is passed to funct once, as is.
        if (processListParts(children, 1000, obList -> funct.accept((List<String>) obList)))
            funct.accept(children);
    }

    /**
     * Serializes with a default identity Transformer; any failure yields an empty string.
     */
    public static String writeXml(Document doc){
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            return writer.toString();
        }catch (Exception ex){
            return "";
        }
    }

}
