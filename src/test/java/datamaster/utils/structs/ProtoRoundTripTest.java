/*
 * Round-trips the nano protobuf message classes through their wire form and checks that set fields
 * come back. The classes covered include nested messages, repeated scalars and strings, byte
 * fields, and messages stored as bytes inside other messages. The generic helper trip serializes a
 * message and merges the bytes into a fresh instance. Each test sets a few values that differ from
 * the defaults, such as negatives, true flags and arrays, then compares them after the trip. Other
 * checks go through the static parseFrom and the list/map decoders, including inputs that do not
 * parse and come back as null.
 */
package datamaster.utils.structs;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.nano.MessageNano;
import datamaster.utils.DMUtils;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ProtoRoundTripTest {

    /**
     * Serializes msg with MessageNano.toByteArray and merges the bytes into empty, returning that
     * instance. Merging adds to what the target already holds, so repeated fields would append;
     * callers therefore always pass a new, empty object of the same class.
     */
    private static <T extends MessageNano> T trip(T msg, T empty) throws Exception {
        return MessageNano.mergeFrom(empty, MessageNano.toByteArray(msg));
    }

    @Test
    void typeAndTable() throws Exception {
        ProtoType t = ProtoType.OF(7, "Doc");
        // Values are chosen to differ from the field defaults, so a field dropped on the wire
        // would read back as 0 or false and fail the comparison.
        t.order = 3; t.boolParam = true;
        ProtoTypeAttr ta = new ProtoTypeAttr();
        // A negative value checks that signed ints survive encoding.
        ta.linkAttr = 40; ta.childParam = -1;
        ProtoType rt = trip(t, new ProtoType());
        ProtoTypeAttr rta = trip(ta, new ProtoTypeAttr());
        // All six values are packed into one List, so a mismatch reports the whole tuple; the
        // order matches the values set above.
        assertEquals(List.of(7, "Doc", 3, true, 40, -1), List.of(rt.id, rt.name, rt.order, rt.boolParam, rta.linkAttr, rta.childParam));

        ProtoTable tb = new ProtoTable();
        ProtoTableCol c = new ProtoTableCol();
        c.col = 1; c.caption = "Sum"; c.sort = -1; c.isExtra = true;
        // The first column is left all-default, so a length of 2 after the trip shows an empty
        // nested message still keeps its slot.
        tb.cols = new ProtoTableCol[]{new ProtoTableCol(), c};
        ProtoFaceItem fi = new ProtoFaceItem();
        fi.color = new String[]{"red", "blue"};
        fi.conds = new ProtoFaceCond[]{new ProtoFaceCond()};
        fi.conds[0].val = "10";
        // faceData is a repeated bytes field holding already serialized ProtoFaceItem messages;
        // ProtoFaceItem.list turns them back into objects below.
        tb.faceData = new byte[][]{MessageNano.toByteArray(fi)};
        tb.menu = new byte[]{1, 2};
        ProtoTable rtb = trip(tb, new ProtoTable());
        assertEquals(List.of(2, 1, "Sum", -1, true), List.of(rtb.cols.length, rtb.cols[1].col, rtb.cols[1].caption, rtb.cols[1].sort, rtb.cols[1].isExtra));
        assertArrayEquals(tb.menu, rtb.menu);
        ProtoFaceItem rfi = ProtoFaceItem.list(rtb.faceData).get(0);
        assertArrayEquals(fi.color, rfi.color);
        assertEquals("10", rfi.conds[0].val);
        // Bytes that do not parse as a ProtoFaceItem make list return null for the whole list
        // rather than throw.
        assertNull(ProtoFaceItem.list(new byte[][]{{(byte) 0xff}}));
    }

    @Test
    void script() throws Exception {
        ProtoScript s = new ProtoScript();
        s.id = 5; s.strParam3 = "x";
        ProtoScriptObject o = new ProtoScriptObject();
        // A negative entry in the repeated int field and a parentObject of -1 check signed values
        // in both repeated and single fields.
        o.types = new int[]{-6, 4}; o.typeNames = new String[]{"User", "Doc"}; o.parentObject = -1;
        ProtoScriptAction a = new ProtoScriptAction();
        ProtoScriptActionCond ac = new ProtoScriptActionCond();
        ac.attr = -20; ac.value = "v";
        ProtoScriptActionFile af = new ProtoScriptActionFile();
        af.destCellPos = 3;
        // The same condition object is used twice, so both occurrences must be written;
        // conds.length reads back 2.
        a.conds = new ProtoScriptActionCond[]{ac, ac};
        a.fileConds = new ProtoScriptActionFile[]{af};
        s.objects = new ProtoScriptObject[]{o};
        s.actions = new ProtoScriptAction[]{a};
        // Uses the generated static parseFrom instead of trip, covering that entry point too.
        ProtoScript rs = ProtoScript.parseFrom(MessageNano.toByteArray(s));
        ProtoScriptAction ra = rs.actions[0];
        assertEquals(List.of(5, "x", -1, 2, -20, "v", 3), List.of(rs.id, rs.strParam3, rs.objects[0].parentObject,
                ra.conds.length, ra.conds[1].attr, ra.conds[1].value, ra.fileConds[0].destCellPos));
        assertArrayEquals(o.types, rs.objects[0].types);
        assertArrayEquals(o.typeNames, rs.objects[0].typeNames);
    }

    @Test
    void searchTableAndConds() throws Exception {
        ProtoST st = new ProtoST();
        ProtoSTCond c = new ProtoSTCond();
        c.operand = "[a1]"; c.isTree = true; c.statAttr = 8; c.attrs = new int[]{1, 2};
        st.query = new ProtoSTCond[]{c};
        st.types = new int[]{3, 5};
        ProtoST rst = trip(st, new ProtoST());
        assertEquals(List.of("[a1]", true, 8), List.of(rst.query[0].operand, rst.query[0].isTree, rst.query[0].statAttr));
        assertArrayEquals(c.attrs, rst.query[0].attrs);
        assertArrayEquals(st.types, rst.types);
        // treeTypes was never set and comes back as an empty array, not null.
        assertEquals(0, rst.treeTypes.length);
        // a packed repeated int reads the same
        assertArrayEquals(new int[]{3, 5}, ProtoST.parseFrom(new byte[]{0x12, 2, 3, 5}).types);

        ProtoCond pc = new ProtoCond();
        pc.operand = "op";
        // a form's condition lists, as Cond.condsToBytes and the HBase client store them
        assertEquals("op", ProtoCond.list(DMUtils.toBytes(List.of(pc, pc))).get(1).operand);
        // map decodes the keyed form written by DMUtils.toBytes for a Map and returns the
        // condition list stored under each key.
        assertEquals("op", ProtoCond.map(DMUtils.toBytes(Map.of("btn", List.of(pc)))).get("btn").get(0).operand);
        // Undecodable bytes give null here as well.
        assertNull(ProtoCond.list(new byte[]{5, 1}));
    }

    @Test
    void reportAndBpmn() throws Exception {
        ProtoReport r = new ProtoReport();
        r.id = 4; r.name = "Q"; r.templateBytes = new byte[]{9}; r.xml = "<q/>"; r.isWord = true;
        ProtoReport rr = trip(r, new ProtoReport());
        assertEquals(List.of(4, "Q", "<q/>", true), List.of(rr.id, rr.name, rr.xml, rr.isWord));
        assertArrayEquals(r.templateBytes, rr.templateBytes);

        ProtoBpmn b = new ProtoBpmn();
        ProtoBpmnVar v = new ProtoBpmnVar();
        v.name = "sum";
        ProtoBpmnForm fm = new ProtoBpmnForm();
        fm.fields = new ProtoBpmnField[]{new ProtoBpmnField()};
        // Values sit three levels deep, bpmn to form to field, so nested message arrays are
        // checked inside nested message arrays.
        fm.fields[0].type = 11; fm.fields[0].required = true;
        b.name = "P"; b.active = true; b.vars = new ProtoBpmnVar[]{v}; b.forms = new ProtoBpmnForm[]{fm};
        ProtoBpmn rb = trip(b, new ProtoBpmn());
        assertEquals(List.of("P", true, "sum", 11, true), List.of(rb.name, rb.active, rb.vars[0].name, rb.forms[0].fields[0].type, rb.forms[0].fields[0].required));

        ProtoBpmnLogEvent e = new ProtoBpmnLogEvent();
        // The date exceeds the int range. The expected user is written as -1L because List.equals
        // compares boxed values, and an Integer -1 would not equal the Long read back.
        e.user = -1; e.date = 133_000_000_000_000_000L; e.vars = new ProtoBpmnVar[]{v};
        ProtoBpmnLogEvent re = trip(e, new ProtoBpmnLogEvent());
        assertEquals(List.of(-1L, e.date, "sum"), List.of(re.user, re.date, re.vars[0].name));
    }
}
