/*
 * Stores five int settings and an expression string as protobuf fields 1 to 6 of a single message,
 * with no nested or repeated parts. writeTo and computeSerializedSize share one skip rule per
 * field, zero or empty, and must be changed together. mergeFrom reads fields in any order, and a
 * repeated tag overwrites the earlier value.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** Calculation settings of a calculated attribute. */
public final class ProtoCalcAttr extends MessageNano {
    public int attr;
    public int type;
    public int funAttr;
    public int col;
    public int fun;
    public String expression;

    public ProtoCalcAttr() {
        clear();
    }

    /**
     * Returning this lets a reset be chained, for example into mergeFrom on a reused instance.
     */
    public ProtoCalcAttr clear() {
        attr = 0;
        type = 0;
        funAttr = 0;
        col = 0;
        fun = 0;
        expression = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero in any int field looks the same on the wire as an unset one: attr = 0 writes
        // nothing and parses back as 0.
        if (attr != 0) output.writeInt32(1, attr);
        if (type != 0) output.writeInt32(2, type);
        if (funAttr != 0) output.writeInt32(3, funAttr);
        if (col != 0) output.writeInt32(4, col);
        if (fun != 0) output.writeInt32(5, fun);
        if (expression != null && !expression.isEmpty()) output.writeString(6, expression);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (attr != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, attr);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        if (funAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, funAttr);
        if (col != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, col);
        if (fun != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, fun);
        // Example: expression "a+b" adds 1 tag byte, 1 length byte and 3 data bytes, 5 in all.
        if (expression != null && !expression.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(6, expression);
        return size;
    }

    @Override
    public ProtoCalcAttr mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: attr = input.readInt32(); break;
                case 16: type = input.readInt32(); break;
                case 24: funAttr = input.readInt32(); break;
                case 32: col = input.readInt32(); break;
                case 40: fun = input.readInt32(); break;
                // Tag 50 is (6 << 3) | 2, the length-delimited form of field 6.
                case 50: expression = input.readString(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    /**
     * MessageNano.mergeFrom wraps the bytes in an input buffer and reports malformed data as
     * InvalidProtocolBufferNanoException.
     */
    public static ProtoCalcAttr parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoCalcAttr(), data);
    }
}
