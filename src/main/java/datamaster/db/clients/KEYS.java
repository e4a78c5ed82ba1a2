/*
 * Builds and parses the short string keys that name node fields in the database and in the Solr
 * index. Each attribute key is a type prefix followed by the attribute id, such as "AI" for
 * integer or "RS" for a single link, while fixed service fields use whole keys like "SL". DB_KEY
 * and SOLR_KEY(Attr) turn an attribute id and type code into a key through the private keyCore,
 * and SOLR_KEY(String) maps a database key to its Solr form. ATTRTYPE_BY_KEY and ATTR_ID_BY_KEY
 * read a key back into a type code and an id, and the IS_ checks classify a key by its prefix.
 */
package datamaster.db.clients;

import datamaster.db.dataobjects.Attr;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;

import java.util.Map;

public class KEYS {

    /**
     * Filled on the first DB_KEY call that has a negative attribute id and reused after that.
     * Map.of makes it immutable.
     */
    private static Map<Integer, String> servicePrefix = null;
    private static final String STR_KEY = "AC";
    private static final String TXT_KEY = "AT";
    private static final String INT_KEY = "AI";
    private static final String FLOAT_KEY = "AF";
    private static final String DATE_KEY = "AD";
    private static final String IMG_KEY = "AM";
    private static final String DBL_KEY = "AW";
    public static final String LINK_ONE_KEY = "RS";
    public static final String LINK_USER_KEY = "RU";
    public static final String LINK_MULTI_KEY = "RM";
    public static final String LINK_SOLR_KEY = "R";
    public static final String TBL_DB_KEY = "T";
    public static final String TBL_SOLR_KEY = "TB";
    public static final String LABEL_DB_KEY = "SL";
    public static final String LABEL_SOLR_KEY = "Label";
    public static final String PARENT_DB_KEY = "SP";
    public static final String ID_SOLR_KEY = "id";
    public static final String PARENT_SOLR_KEY = "PARENT_M";
    public static final String PARENTS_SOLR_KEY = "PARENTS";
    public static final String TYPE_DB_KEY = "ST";
    public static final String TYPE_SOLR_KEY = "Type";
    public static final String ORDER_DB_KEY = "SN";
    public static final String ORDER_SOLR_KEY = "ORDER";
    public static final String MODE_DB_KEY = "SM";
    public static final String MODE_SOLR_KEY = "N_MODE";
    public static final String GROUP_DB_KEY = "G";
    public static final String GROUPS_SOLR_KEY = "GROUPS";
    public static final String CHANGED_DB_KEY = "SD";
    public static final String CHANGED_SOLR_KEY = "DATE_LAST";
    public static final String CREATED_DB_KEY = "SC";
    public static final String CREATED_SOLR_KEY = "DATE_CREATE";
    public static final String SORTABLE_SOLR_KEY = "I";
    public static final String USER_KEY = "SU";
    public static final String FILE_DOC_KEY = "s";

    /**
     * Private, so callers outside this class build time keys through FILE_TIME_BUILD.
     */
    private static final String FILE_TIME_KEY = "e";
    public static final String FILE_SIZE_KEY = "sz";
    public static final String EMPTY_ROLE = "Без роли";

    /**
     * Checks only the first character, so every attribute prefix (AC, AT, AI, AF, AD, AM, AW)
     * passes. Keys that DMUtils.isNotEmpty rejects return false.
     */
    public static boolean IS_ATTR_KEY(String key){
        return DMUtils.isNotEmpty(key) && key.charAt(0)=='A';
    }

    /**
     * 'T' matches both the database table key, as in "T5", and the Solr table key, as in "TB5_2".
     */
    public static boolean IS_TBL_KEY(String key){
        return DMUtils.isNotEmpty(key) && key.charAt(0)=='T';
    }

    /**
     * 'R' covers the RS, RU and RM database keys as well as the Solr link key "R".
     */
    public static boolean IS_LINK_KEY(String key){
        return DMUtils.isNotEmpty(key) && key.charAt(0)=='R';
    }

    /**
     * This check and the prefix checks below call startsWith directly, so they need a non-null
     * key. Solr date fields are attribute date keys plus the fixed creation and change field
     * names.
     */
    public static boolean IS_DATE_SOLR_KEY(String key){
        return key.startsWith(DATE_KEY) || CREATED_SOLR_KEY.equals(key) || CHANGED_SOLR_KEY.equals(key);
    }
    public static boolean IS_INT_KEY(String key){
        return key.startsWith(INT_KEY);
    }
    public static boolean IS_FLOAT_KEY(String key){
        return key.startsWith(FLOAT_KEY);
    }
    public static boolean IS_TBL_SOLR_KEY(String key){
        return key.startsWith(TBL_SOLR_KEY);
    }

    public static boolean IS_STR_KEY(String key) {
        return key.startsWith(STR_KEY);
    }
    public static boolean IS_TXT_KEY(String key) {
        return key.startsWith(TXT_KEY);
    }

    /**
     * For attribute 5 and column 2 the key is "TB5_2".
     */
    public static String TBL_SOLR_BUILD(Object attr, Object col){
        return TBL_SOLR_KEY + attr + "_" + col;
    }
    /**
     * Gives the Solr form of a float attribute: attribute 7 yields "AW7_d" rather than the
     * database form "AF7".
     */
    public static String DBL_SOLR_BUILD(Object attr){
        return DBL_KEY + attr + "_d";
    }
    public static String DATE_BUILD(Object attr){
        return DATE_KEY + attr;
    }
    public static String INT_BUILD(Object attr) {return INT_KEY + attr;}
    public static String STR_BUILD(Object attr) {return STR_KEY + attr;}
    public static String TXT_BUILD(Object attr) {return TXT_KEY + attr;}
    public static String FLOAT_BUILD(Object attr) {return FLOAT_KEY + attr;}
    public static String IMG_BUILD(Object attr) { return IMG_KEY+attr;}
    public static String LINK_ONE_BUILD(Object attr) { return LINK_ONE_KEY + attr;}
    public static String LINK_USER_BUILD(Object attr) { return LINK_USER_KEY + attr; }
    public static String LINK_MULTI_BUILD(Object attr) {return LINK_MULTI_KEY + attr;}
    public static String TBL_DB_BUILD(Object attr) {return TBL_DB_KEY + attr;}
    public static String GROUP_BUILD(Object group) { return GROUP_DB_KEY + group; }

    public static String FILE_DOC_BUILD(Object pos){
        return FILE_DOC_KEY + pos;
    }
    public static String FILE_TIME_BUILD(Object pos){
        return FILE_TIME_KEY + pos;
    }
    public static String FILE_SIZE_BUILD(Object pos){
        return FILE_SIZE_KEY + pos;
    }

    /**
     * Label and type accept both the short key and a long column name. Any key starting with "R"
     * loses its two-letter prefix, so "RS5", "RU5" and "RM5" all become "R5". A float key "AF7"
     * becomes "AW7_d", and any other key, for example "AI3", is returned unchanged.
     */
    public static String SOLR_KEY(String dbKey) {
        if (LABEL_DB_KEY.equals(dbKey) || "STR_LABEL".equals(dbKey)) return LABEL_SOLR_KEY; else
        if (TYPE_DB_KEY.equals(dbKey) || "ID_ITEMTYPE".equals(dbKey)) return TYPE_SOLR_KEY; else
        if (CHANGED_DB_KEY.equals(dbKey)) return CHANGED_SOLR_KEY; else
        if (CREATED_DB_KEY.equals(dbKey)) return CREATED_SOLR_KEY; else
        if (dbKey.startsWith(LINK_SOLR_KEY)) return LINK_SOLR_KEY + dbKey.substring(2); else
        if (IS_FLOAT_KEY(dbKey)) return DBL_SOLR_BUILD(dbKey.substring(2));
        return dbKey;
    }

    /**
     * Negative ids are service fields looked up in servicePrefix: -1 and -10 both give "SL", and
     * an unlisted id such as -5 gives an empty string. For other ids the type code picks the
     * builder: 16 uses IMG_BUILD, 8 LINK_ONE_BUILD, 9 LINK_MULTI_BUILD and 7 TBL_DB_BUILD, so
     * DB_KEY(5, 8) gives "RS5". Every other code goes to keyCore in its database form.
     */
    public static String DB_KEY(int attr, int atp) {
        if (attr<0) {
            if (servicePrefix==null) servicePrefix=Map.of(
                    -1, LABEL_DB_KEY,
                    -2, ORDER_DB_KEY,
                    -3, CREATED_DB_KEY,
                    -4, CHANGED_DB_KEY,
                    -9, "Id",
                    -10, LABEL_DB_KEY);
            return servicePrefix.getOrDefault(attr,"");
        } else if (atp == 16) {
            return IMG_BUILD(attr);
        } else if (atp == 8) {
            return LINK_ONE_BUILD(attr);
        } else if (atp == 9) {
            return LINK_MULTI_BUILD(attr);
        } else if (atp == 7) {
            return TBL_DB_BUILD(attr);
        }
        return keyCore(attr, atp, false);
    }

    /**
     * Only id -1 is special-cased here. Other negative ids, and the types DB_KEY handles
     * separately (16, 8, 9, 7), go straight to keyCore in its Solr form, so attribute 7 of type 11
     * gives "AW7_d".
     */
    public static String SOLR_KEY(Attr a) {
        if (a.id == -1) return LABEL_SOLR_KEY;
        return keyCore(a.id, a.atp, true);
    }

    /**
     * Type 2 is tested before AttrTypes.isStringable, so it always yields a text key "AT<id>".
     * solrKey changes only type 11, where it picks "AW<id>_d" over "AF<id>". A type that matches
     * no branch gives an empty string.
     */
    private static String keyCore(int id, int atp, boolean solrKey) {
        if (atp == 2)
            return TXT_BUILD(id);
        else if (AttrTypes.isStringable(atp))
            return STR_BUILD(id);
        else if (AttrTypes.isIntFlag(atp))
            return INT_BUILD(id);
        else if (atp == 11)
            return solrKey?DBL_SOLR_BUILD(id):FLOAT_BUILD(id);
        else if (atp == 4)
            return DATE_BUILD(id);
        else
            return "";
    }

    /**
     * Reads the type code back from the key prefix, and the branch order settles overlaps. "SL"
     * and "AC" keys give 0; "SD", "SC", "SU" and "AD" give 4; "ST", "SM", "SN" and "AI" give 1;
     * "AT" gives 2 and "AF" gives 11. Anything starting with "T" gives 7, and all three link
     * prefixes give 8, so multi links are not told apart from single ones. Unmatched keys such as
     * "AM5" or "SP" give -1.
     */
    public static int ATTRTYPE_BY_KEY(String key){
        if (LABEL_DB_KEY.equals(key) || IS_STR_KEY(key))
            return 0;
        else if (CHANGED_DB_KEY.equals(key)
                || CREATED_DB_KEY.equals(key)
                || USER_KEY.equals(key)
                || key.startsWith(DATE_KEY))
            return 4;
        else if (TYPE_DB_KEY.equals(key)
                || MODE_DB_KEY.equals(key)
                || ORDER_DB_KEY.equals(key)
                || IS_INT_KEY(key))
            return 1;
        else if (IS_TXT_KEY(key))
            return 2;
        else if (IS_FLOAT_KEY(key))
            return 11;
        else if (key.startsWith(TBL_DB_KEY))
            return 7;
        else if (key.startsWith(LINK_ONE_KEY) || key.startsWith(LINK_USER_KEY) || key.startsWith(LINK_MULTI_KEY))
            return 8;
        else
            return -1;
    }
    /**
     * Fixed service keys map to negative ids: "SP" to -5, "ST" to -2, "SL" to -1, "SC" to -3 and
     * "SD" to -4. A "T" key drops one character, so "T12" gives 12. Any other key longer than two
     * characters drops two, so "AI34" gives 34 and "RS5" gives 5. Shorter keys such as "SN" give
     * Integer.MIN_VALUE.
     */
    public static int ATTR_ID_BY_KEY(String key){
        if (key.equals(PARENT_DB_KEY))
            return -5;
        else if (key.equals(TYPE_DB_KEY))
            return -2;
        else if (key.equals(LABEL_DB_KEY))
            return -1;
        else if (key.equals(CREATED_DB_KEY))
            return -3;
        else if (key.equals(CHANGED_DB_KEY))
            return -4;
        else if (key.startsWith(TBL_DB_KEY))
            return DMUtils.parseInt(key.substring(1));
        else if (key.length() > 2)
            return DMUtils.parseInt(key.substring(2));
        else
            return Integer.MIN_VALUE;
    }
}
