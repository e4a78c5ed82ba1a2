/*
 * Predicates over attribute type codes (attrs.id_attrtype). Codes, as the icons (Icons.attrIconSrc),
 * AttrType.recover and the controls use them: 0 string, 1 integer, 2 memo (zipped text),
 * 3 dictionary combo, 4 date, 5 flag, 7 table, 8 link, 9 multi-link, 11 double, 16 image,
 * 17 search table, 18 button.
 */
package datamaster.utils;

import java.util.Set;

public class AttrTypes {

    // the scalar types: keyCore in KEYS builds a key for exactly these, and WordBuilder loads
    // them in one batch (its aSet)
    private static final Set<Integer> SIMPLE_TYPES = Set.of(0, 1, 2, 3, 4, 5, 11);

    public static Set<Integer> simpleTypes() {
        return SIMPLE_TYPES;
    }

    /** Values kept as text bytes: string, memo, dictionary (memo is zipped, so callers test 2 first). */
    public static boolean isStringable(int atp) {
        return atp == 0 || atp == 2 || atp == 3;
    }

    public static boolean isTextual(int atp) {
        return atp == 0 || atp == 2 || atp == 3;
    }

    /** Free text typed into an edit: string and memo, not the dictionary combo (search layout). */
    public static boolean isStrTxt(int atp) {
        return atp == 0 || atp == 2;
    }

    /** Values kept as int bytes: integer and flag. */
    public static boolean isIntFlag(int atp) {
        return atp == 1 || atp == 5;
    }

    /**
     * Types a script result may set as an int: integer, flag and the node id of a link
     * (Node.AttrVal.prepareVal turns such an Integer into the link's Long).
     */
    public static boolean isIntable(int atp) {
        return atp == 1 || atp == 5 || atp == 8;
    }

    public static boolean isNumeric(int atp) {
        return atp == 1 || atp == 11;
    }

    public static boolean isNumericDate(int atp) {
        return isNumeric(atp) || atp == 4;
    }

    public static boolean isNumericDateFlag(int atp) {
        return isNumericDate(atp) || atp == 5;
    }

    public static boolean isLink(int atp) {
        return atp == 8 || atp == 9;
    }

    /** Table and search table, both described by tableconfig. */
    public static boolean isTable(int atp) {
        return atp == 7 || atp == 17;
    }

    public static boolean canHasDefFlag(int atp) {
        // same rule as ConfSql.attrsForCheckCtrl: id_attrtype <= 7 OR id_attrtype = 11
        return atp <= 7 || atp == 11;
    }

    /** Not a single scalar value, so plain text cannot set it. */
    public static boolean isComplex(int atp) {
        return !SIMPLE_TYPES.contains(atp);
    }
}
