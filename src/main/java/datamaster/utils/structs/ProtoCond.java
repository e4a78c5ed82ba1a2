/*
 * Holds one condition as ten protobuf fields, one of them the repeated int field types, and adds
 * two static helpers that rebuild condition lists and a string-keyed map of them from bytes
 * through DMUtils. The wire methods skip default values like the other messages, except that types
 * is written one element per tag and can be read in either packed or unpacked form.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import datamaster.utils.DMUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A visibility or enabled condition of a form control. */
public final class ProtoCond extends MessageNano {
    public String operand;
    public String value;
    public int op;
    public int atp;
    public boolean isAnd;
    public boolean isTree;
    /**
     * Starts as the library's shared empty int array; mergeFrom replaces it with whatever the
     * ProtoInts helpers return.
     */
    public int[] types;
    public int type;
    public int statAttr;
    public int order;

    public ProtoCond() {
        clear();
    }

    public ProtoCond clear() {
        operand = "";
        value = "";
        op = 0;
        atp = 0;
        isAnd = false;
        isTree = false;
        types = WireFormatNano.EMPTY_INT_ARRAY;
        type = 0;
        statAttr = 0;
        order = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (operand != null && !operand.isEmpty()) output.writeString(1, operand);
        if (value != null && !value.isEmpty()) output.writeString(2, value);
        if (op != 0) output.writeInt32(3, op);
        if (atp != 0) output.writeInt32(4, atp);
        if (isAnd) output.writeBool(5, isAnd);
        if (isTree) output.writeBool(6, isTree);
        // Each element is written as its own tag-56 varint, zeros included; an array {0, 5} costs
        // 2 + 2 bytes.
        if (types != null) for (int e : types) output.writeInt32(7, e);
        if (type != 0) output.writeInt32(8, type);
        if (statAttr != 0) output.writeInt32(9, statAttr);
        if (order != 0) output.writeInt32(10, order);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (operand != null && !operand.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, operand);
        if (value != null && !value.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, value);
        if (op != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, op);
        if (atp != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, atp);
        if (isAnd) size += CodedOutputByteBufferNano.computeBoolSize(5, isAnd);
        if (isTree) size += CodedOutputByteBufferNano.computeBoolSize(6, isTree);
        // The loop matches writeTo element for element, so a null or empty array contributes
        // nothing.
        if (types != null) for (int e : types) size += CodedOutputByteBufferNano.computeInt32Size(7, e);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(8, type);
        if (statAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(9, statAttr);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(10, order);
        return size;
    }

    @Override
    public ProtoCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: operand = input.readString(); break;
                case 18: value = input.readString(); break;
                case 24: op = input.readInt32(); break;
                case 32: atp = input.readInt32(); break;
                case 40: isAnd = input.readBool(); break;
                case 48: isTree = input.readBool(); break;
                // Tag 56 is field 7 as a single varint and tag 58 is the same field packed into
                // one length-delimited block, (7 << 3) | 2; both encodings are accepted and handed
                // to ProtoInts together with the current array.
                case 56: types = ProtoInts.unpacked(input, types, 56); break;
                case 58: types = ProtoInts.packed(input, types); break;
                case 64: type = input.readInt32(); break;
                case 72: statAttr = input.readInt32(); break;
                case 80: order = input.readInt32(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoCond parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoCond(), data);
    }

    /** The condition list that DMUtils.toBytes wrote. */
    public static List<ProtoCond> list(byte[] data) {
        // Conversion is left wholly to DMUtils.toList, with this class as the element type.
        return DMUtils.toList(ProtoCond.class, data);
    }

    /** Control name to condition list, as DMUtils.toBytes wrote it; null for no or unreadable bytes. */
    @SuppressWarnings("rawtypes")
    public static Map<String, List<ProtoCond>> map(byte[] data) {
        // The map comes back with raw List values, so each element is treated as a byte array
        // below.
        Map<String, List> mp = DMUtils.toMap(String.class, List.class, data);
        if (mp == null) return null;
        Map<String, List<ProtoCond>> res = new LinkedHashMap<>();
        // Iteration follows mp's order, and the LinkedHashMap keeps that order in the result.
        mp.forEach((key, lst) -> {
            List<ProtoCond> conds = new ArrayList<>(lst.size());
            // Each element is cast to byte[] and converted one by one; an element of another type
            // throws ClassCastException here.
            for (Object o : lst) conds.add(DMUtils.toClass(ProtoCond.class, (byte[]) o));
            res.put(key, conds);
        });
        return res;
    }
}
