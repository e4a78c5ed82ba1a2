/*
 * Encodes one search-table condition as a protobuf-nano message of two strings, scalar ints and
 * flags, and two repeated int lists. writeTo and computeSerializedSize skip defaulted scalars but
 * write every list element unpacked. mergeFrom takes the lists in either unpacked or packed form
 * via ProtoInts, appending each time, and parseFrom starts from a cleared instance so the lists
 * only hold what the bytes carry.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A condition of a search table. */
public final class ProtoSTCond extends MessageNano {
    /**
     * Zero-length array shared as the default for holders of conditions; ProtoST uses it in
     * clear().
     */
    private static final ProtoSTCond[] EMPTY_ARRAY = new ProtoSTCond[0];

    public static ProtoSTCond[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public String operand;
    public String value;
    public int op;
    public int atp;
    public int attr;
    public boolean isAnd;
    public boolean isTree;
    /**
     * Repeated field 8; element order is preserved through write and read, and zero elements are
     * kept.
     */
    public int[] attrs;
    public int type;
    /**
     * Repeated field 10, separate from the single type in field 9.
     */
    public int[] types;
    public int statAttr;
    public int order;

    public ProtoSTCond() {
        clear();
    }

    public ProtoSTCond clear() {
        operand = "";
        value = "";
        op = 0;
        atp = 0;
        attr = 0;
        isAnd = false;
        isTree = false;
        attrs = WireFormatNano.EMPTY_INT_ARRAY;
        type = 0;
        types = WireFormatNano.EMPTY_INT_ARRAY;
        statAttr = 0;
        order = 0;
        // Marks the size unknown so it is recomputed before the next write.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (operand != null && !operand.isEmpty()) output.writeString(1, operand);
        if (value != null && !value.isEmpty()) output.writeString(2, value);
        if (op != 0) output.writeInt32(3, op);
        if (atp != 0) output.writeInt32(4, atp);
        if (attr != 0) output.writeInt32(5, attr);
        if (isAnd) output.writeBool(6, isAnd);
        if (isTree) output.writeBool(7, isTree);
        // List elements have no default check, unlike the scalar fields around them. Write order
        // need not match mergeFrom, which dispatches by tag, but it must match the checks in
        // computeSerializedSize.
        if (attrs != null) for (int e : attrs) output.writeInt32(8, e);
        if (type != 0) output.writeInt32(9, type);
        if (types != null) for (int e : types) output.writeInt32(10, e);
        if (statAttr != 0) output.writeInt32(11, statAttr);
        if (order != 0) output.writeInt32(12, order);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (operand != null && !operand.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, operand);
        if (value != null && !value.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, value);
        if (op != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, op);
        if (atp != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, atp);
        if (attr != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, attr);
        if (isAnd) size += CodedOutputByteBufferNano.computeBoolSize(6, isAnd);
        if (isTree) size += CodedOutputByteBufferNano.computeBoolSize(7, isTree);
        // Example: attrs {1, 200} adds 5 bytes: tag plus a one-byte varint for 1, and tag plus a
        // two-byte varint for 200.
        if (attrs != null) for (int e : attrs) size += CodedOutputByteBufferNano.computeInt32Size(8, e);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(9, type);
        if (types != null) for (int e : types) size += CodedOutputByteBufferNano.computeInt32Size(10, e);
        if (statAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(11, statAttr);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(12, order);
        return size;
    }

    @Override
    public ProtoSTCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: operand = input.readString(); break;
                case 18: value = input.readString(); break;
                case 24: op = input.readInt32(); break;
                case 32: atp = input.readInt32(); break;
                case 40: attr = input.readInt32(); break;
                case 48: isAnd = input.readBool(); break;
                case 56: isTree = input.readBool(); break;
                // Tag 64 is field 8 as a varint and 66 is field 8 length-delimited; senders may
                // use either, and both append to attrs.
                case 64: attrs = ProtoInts.unpacked(input, attrs, 64); break;
                case 66: attrs = ProtoInts.packed(input, attrs); break;
                case 72: type = input.readInt32(); break;
                case 80: types = ProtoInts.unpacked(input, types, 80); break;
                case 82: types = ProtoInts.packed(input, types); break;
                case 88: statAttr = input.readInt32(); break;
                // Tag 96 is field 12 as a varint; a repeated occurrence overwrites the earlier
                // value.
                case 96: order = input.readInt32(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoSTCond parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoSTCond(), data);
    }
}
