package datamaster.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AttrTypesTest {

    @Test
    void typeGroups() {
        // string 0, memo 2 and dictionary 3 are text; only 0 and 2 are typed into an edit
        assertTrue(AttrTypes.isTextual(3) && AttrTypes.isStringable(2));
        assertFalse(AttrTypes.isStrTxt(3));
        // a script may set a link (8) as an int node id, not a double (11)
        assertTrue(AttrTypes.isIntable(8));
        assertFalse(AttrTypes.isIntable(11) || AttrTypes.isIntFlag(8));
        assertTrue(AttrTypes.isNumericDate(4) && !AttrTypes.isNumeric(4) && AttrTypes.isNumericDateFlag(5));
        assertTrue(AttrTypes.isTable(17) && AttrTypes.isLink(9) && !AttrTypes.isLink(17));
        // default flags: types up to 7 and 11 (as in ConfSql.attrsForCheckCtrl)
        assertTrue(AttrTypes.canHasDefFlag(7) && AttrTypes.canHasDefFlag(11));
        assertFalse(AttrTypes.canHasDefFlag(8) || AttrTypes.canHasDefFlag(16));
        // the scalar types are simple, the rest complex
        assertTrue(AttrTypes.simpleTypes().contains(5) && !AttrTypes.isComplex(11));
        assertTrue(AttrTypes.isComplex(8) && AttrTypes.isComplex(16) && !AttrTypes.simpleTypes().contains(7));
    }
}
