/*
 * Turns one code/value pair into Solr fields, choosing the field layout from the code's prefix or
 * exact name. addToNewDoc writes plain values for a new document. addToDoc writes atomic-update
 * maps for an existing one, and addToNewDoc also reaches addToDoc for attribute codes. Attribute
 * codes can also feed extra MORF/MORFR fields and an "I"-prefixed sortable copy.
 * checkContainsValue works separately: it reports which attribute id a matching value belongs to.
 */
package datamaster.db.solr;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.solr.common.SolrInputDocument;

public class FieldSolr {
    public String code;
    private Object value;
    /**
     * Set by addToNewDoc and read by addFieldToDoc: when true, values go in as they are; when
     * false, each one is wrapped in a {"set": value} atomic-update map.
     */
    private boolean isNew;

    private SolrInputDocument doc;

    public static FieldSolr of(String code, Object val) {
        return of(null, code, val);
    }

    public static List<FieldSolr> asList(String code, Object val) {
        return List.of(of(null, code, val));
    }

    public static FieldSolr of(SolrInputDocument doc, String code, Object val) {
        FieldSolr field = new FieldSolr();
        field.code = code;
        field.value = val;
        field.doc = doc;

        return field;
    }

    /**
     * Checked before isGroupCode in addToNewDoc, so "GROUPS" is treated as a collection even
     * though it starts with "G".
     */
    private boolean isCollectionCode() {
        return (code.startsWith("R")
                || KEYS.IS_TBL_SOLR_KEY(code)
                || code.equals("GROUPS")
                || code.equals("PARENTS"));
    }

    private boolean isGroupCode() {
        return code.startsWith("G");
    }

    private String groupCodeId() {
        return code.substring(1);
    }

    private boolean isOrderCode() {
        return code.equals("ORDER");
    }

    private boolean isAttrCode() {
        return code.startsWith("A");
    }

    private String attrCodeId() {
        // Drops the two-character prefix, so "AF7" gives "7".
        return code.substring(2);
    }

    private boolean isAttrStrCode() {
        return KEYS.IS_STR_KEY(code);
    }

    private boolean isAttrStrTxtCode() {
        return KEYS.IS_STR_KEY(code) || KEYS.IS_TXT_KEY(code);
    }

    private boolean isFloatAttrCode() {
        return code.startsWith("AF");
    }

    private boolean isFloatWAttrCode() {
        return code.startsWith("AW");
    }

    private boolean isIntAttrCode() {
        return code.startsWith("AI");
    }

    private boolean isDateAttrCode() {
        return code.startsWith("AD");
    }

    private boolean isSimpleCode() {
        return (code.equals("Label") || code.equals("Type")
                || isOrderCode()
                || code.equals("PARENT_M")
                || code.equals("N_MODE") || code.equals("DATE_CREATE") || code.equals("DATE_LAST"));
    }

    private boolean isCollectionValue() {
        return this.value instanceof Collection;
    }

    /**
     * A null value adds nothing here, so removing a group is only possible through addToDoc.
     */
    void addToNewDoc(ConnectItem con) {
        if (value == null)
            return;

        isNew = true;

        // The checks run in a fixed order: collection codes, then groups, then attributes, then
        // simple codes. A code that fits none of them is silently ignored.
        if (isCollectionCode()) {
            if (isCollectionValue())
                ((Collection<?>) value).forEach(str -> doc.addField(code, DMUtils.assertNull(str)));
            else
                doc.addField(code, DMUtils.assertNull(value));
        } else if (isGroupCode())
            doc.addField("GROUPS", groupCodeId());
        else if (isAttrCode())
            addToDoc(con);
        else if (isSimpleCode())
            doc.addField(code, value);
    }

    void addToDoc(SolrInputDocument doc, ConnectItem con) {
        this.doc = doc;
        addToDoc(con);
    }

    void addToDoc(ConnectItem con) {
        // String and text attributes that the cache marks as not indexed are skipped entirely,
        // including their MORF fields.
        if (isAttrStrTxtCode() && con.cache().notIndexedAttr(code, con))
            return;

        // A LocalDate becomes midnight of that day, so it falls into the LocalDateTime branch
        // below.
        if (value instanceof LocalDate)
            value = ((LocalDate) value).atStartOfDay();

        if (value instanceof LocalDateTime)
            addFieldToDoc(code, DMUtils.timeWin((LocalDateTime) value));
        else if (!isCollectionCode() && !isOrderCode()) {
            if (isGroupCode()) {
                String sgr = groupCodeId();
                // In update mode a null value removes the group with an anchored regex, so
                // removing "5" cannot strip "15". A non-null value appends the group id.
                doc.addField("GROUPS", (value == null) ? Map.of("removeregex", "^" + sgr + "$") : Map.of("add", sgr));
            } else if (isIntAttrCode()) {
                // Int codes are tested before the string/text check, so an "AI" code always gets
                // numeric handling.
                if (value instanceof String)
                    DMUtils.parseInt(value.toString(), dval -> addFieldToDoc(code, dval));
                else
                    addFieldToDoc(code, value);
            } else if (isDateAttrCode()) {
                if (value instanceof String) {
                    String sval = DMUtils.assertNull(value);
                    // A string containing "." is parsed as a date-time. Any other string is parsed
                    // as a long, which suits a raw epoch value.
                    if (sval.contains(".")) {
                        LocalDateTime ldt = DMUtils.parseLocalDateTime(sval);
                        if (ldt != null)
                            addFieldToDoc(code, DMUtils.timeWin(ldt));
                    } else
                        DMUtils.parseLong(sval, dval -> addFieldToDoc(code, dval));
                } else
                    addFieldToDoc(code, value);
            } else if (isFloatAttrCode() || isFloatWAttrCode()) {
                if (value instanceof String)
                    DMUtils.parseDouble(DMUtils.assertNull(value), this::addFloat);
                else
                    addFloat(value);
            } else if (isAttrStrTxtCode())
                addFieldWithSortable();
            else
                addFieldToDoc(code, DMUtils.assertNull(value));

        } else
            addFieldToDoc(code, value);

        if (!isAttrCode())
            return;
        // Takes the id after the two-character prefix, so "AS12" gives "12".
        String sattr = code.substring(2);
        if (con.cache().isMorphAttr(sattr, false, con))
            addFieldToDoc("MORF" + sattr, (value != null) ? DMUtils.assertNull(value) : null);
        if (con.cache().isMorphAttr(sattr, true, con)) {
            // Each non-blank line of the value becomes its own MORFR value, trimmed and
            // lower-cased, so "Foo\n \nBar " gives "foo" and "bar".
            // MorphSearcher.buildMorphoGroups queries these values in the same lower-case form.
            String[] split = DMUtils.assertNull(value).split("[\n]");
            StreamDM.streamDM(split).withAll(str -> DMUtils.isNotEmpty(str.trim())
                    , str -> addFieldToDoc("MORFR" + sattr, DMUtils.lower(str.trim())));
        }
    }

    /**
     * Only string keys are cut to 4096 characters; text keys keep their full length.
     */
    private String checkedStrLengthValue() {
        String rv = DMUtils.assertNull(value);
        if (isAttrStrCode() && rv.length() > 4096)
            rv = rv.substring(0, 4096);

        return rv;
    }

    /**
     * In update mode a null inside the "set" map makes Solr remove the field.
     */
    private void addFieldToDoc(String field, Object val) {
        doc.addField(field, isNew ? val : new HashMap<Object, Object>() {
            {
                put("set", val);
            }
        });
    }

    /**
     * Writes the value both under its code and under "I" + code, the copy that MorphSearcher uses
     * for exact and filter queries. An empty string becomes null, so an update clears both fields.
     */
    private void addFieldWithSortable() {
        String rv = checkedStrLengthValue();
        rv = DMUtils.isEmpty(rv) ? null : rv;
        addFieldToDoc(code, rv);
        addFieldToDoc("I" + code, rv);
    }

    private void addFloat(Object dval) {
        addFieldToDoc(code, dval);
        // Float codes are mirrored into "AW<id>_d", so "AF7" also fills "AW7_d". For a new
        // document an existing mirror is replaced with setField rather than given a second value.
        if (isFloatAttrCode()) {
            if (!isNew) {
                addFieldToDoc("AW" + attrCodeId() + "_d", dval);
            } else {
                if (!doc.containsKey("AW" + attrCodeId() + "_d"))
                    doc.addField("AW" + attrCodeId() + "_d", dval);
                else
                    doc.setField("AW" + attrCodeId() + "_d", dval);
            }
        }
    }

    /**
     * The term is split on " OR " and succeeds if any part is contained in the value. Fields whose
     * code starts with "I" are skipped, so the sortable copy of a field is not reported a second
     * time.
     */
    void checkContainsValue(String term, Consumer<Integer> success) {
        String[] ssplit = term.split(" OR ");
        String fieldValue = DMUtils.assertNull(this.value);
        if (DMUtils.isNotEmpty(fieldValue)
                && !this.code.startsWith("I")
                && StreamDM.streamDM(ssplit).anyMatch(s -> DMUtils.checkContains(fieldValue, s))) {

            String sida = "";
            // The id is -1 for "Label". For an attribute it is the code minus its prefix. For a
            // table key it is the part before the first "_" minus two characters, so "XY5_abc"
            // gives 5.
            if ("Label".equals(this.code))
                sida = "-1";
            else if (isAttrCode())
                sida = attrCodeId();
            else if (KEYS.IS_TBL_SOLR_KEY(this.code))
                sida = code.split("[_]")[0].substring(2);

            if (DMUtils.isNotEmpty(sida))
                success.accept(DMUtils.parseInt(sida));
        }
    }
}
