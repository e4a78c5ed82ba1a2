/*
 * Stores one face condition, a string val plus int and boolean settings, as protobuf fields 1 to
 * 7, with an emptyArray helper for empty arrays of this type. The write and size methods skip
 * defaults under the same tests, and mergeFrom assigns fields by tag until the input ends.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A condition of a table face (style) item. */
public final class ProtoFaceCond extends MessageNano {
    /**
     * One length-0 array is shared by every caller of emptyArray; being empty, no caller can
     * change it.
     */
    private static final ProtoFaceCond[] EMPTY_ARRAY = new ProtoFaceCond[0];

    public static ProtoFaceCond[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public String val;
    public int colType;
    public int op;
    public int col;
    public boolean isVal;
    public boolean isAnd;
    public int order;

    public ProtoFaceCond() {
        clear();
    }

    /**
     * The reset values equal the wire defaults, so a cleared instance serializes to zero bytes.
     */
    public ProtoFaceCond clear() {
        val = "";
        colType = 0;
        op = 0;
        col = 0;
        isVal = false;
        isAnd = false;
        order = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (val != null && !val.isEmpty()) output.writeString(1, val);
        if (colType != 0) output.writeInt32(2, colType);
        if (op != 0) output.writeInt32(3, op);
        if (col != 0) output.writeInt32(4, col);
        // Booleans are written only when true; isVal = true and isAnd = true add 2 bytes each, tag
        // 40 or 48 followed by a 1.
        if (isVal) output.writeBool(5, isVal);
        if (isAnd) output.writeBool(6, isAnd);
        if (order != 0) output.writeInt32(7, order);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (val != null && !val.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, val);
        if (colType != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, colType);
        if (op != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, op);
        if (col != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, col);
        if (isVal) size += CodedOutputByteBufferNano.computeBoolSize(5, isVal);
        if (isAnd) size += CodedOutputByteBufferNano.computeBoolSize(6, isAnd);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(7, order);
        // Example: col = 3 and order = 200 give 2 bytes for field 4 and 3 for field 7, 5 in all.
        return size;
    }

    @Override
    public ProtoFaceCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 at the end of the input, which ends the loop with the fields
                // read so far.
                case 0: return this;
                case 10: val = input.readString(); break;
                case 16: colType = input.readInt32(); break;
                case 24: op = input.readInt32(); break;
                case 32: col = input.readInt32(); break;
                case 40: isVal = input.readBool(); break;
                case 48: isAnd = input.readBool(); break;
                case 56: order = input.readInt32(); break;
                default:
                    // Skipped fields are not kept, so serializing again drops them.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoFaceCond parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoFaceCond(), data);
    }
}
