/*
 * Encodes one table column as a protobuf nano message of six int32 fields, two strings and a
 * boolean, numbered 1 to 9. Defaults (0, empty string, false) are left out on write, and
 * computeSerializedSize counts the same fields. mergeFrom overwrites whatever it reads, so a later
 * value for a field wins. ProtoTable nests instances as its repeated field 4, starting from the
 * shared empty array.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A column of a table attribute. */
public final class ProtoTableCol extends MessageNano {
    /**
     * Zero-length and shared, which works because no element can be stored in it.
     */
    private static final ProtoTableCol[] EMPTY_ARRAY = new ProtoTableCol[0];

    public static ProtoTableCol[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int col;
    public int width;
    public int coltype;
    public int intParam1;
    public int intParam2;
    public String caption;
    public String strParam;
    public int sort;
    public boolean isExtra;

    public ProtoTableCol() {
        clear();
    }

    public ProtoTableCol clear() {
        col = 0;
        width = 0;
        coltype = 0;
        intParam1 = 0;
        intParam2 = 0;
        // Both strings start empty rather than null, matching the value writeTo treats as absent.
        caption = "";
        strParam = "";
        sort = 0;
        isExtra = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Written in field-number order. width = 120 costs 2 bytes, while a negative value takes
        // the 10-byte form int32 uses for negatives.
        if (col != 0) output.writeInt32(1, col);
        if (width != 0) output.writeInt32(2, width);
        if (coltype != 0) output.writeInt32(3, coltype);
        if (intParam1 != 0) output.writeInt32(4, intParam1);
        if (intParam2 != 0) output.writeInt32(5, intParam2);
        if (caption != null && !caption.isEmpty()) output.writeString(6, caption);
        if (strParam != null && !strParam.isEmpty()) output.writeString(7, strParam);
        if (sort != 0) output.writeInt32(8, sort);
        // false is never written, so a column parsed from bytes without field 9 reads as not
        // extra.
        if (isExtra) output.writeBool(9, isExtra);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each branch mirrors writeTo. A mismatch would make ProtoTable's length prefix for this
        // column wrong, corrupting every later field in the table.
        if (col != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, col);
        if (width != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, width);
        if (coltype != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, coltype);
        if (intParam1 != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, intParam1);
        if (intParam2 != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, intParam2);
        if (caption != null && !caption.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(6, caption);
        if (strParam != null && !strParam.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(7, strParam);
        if (sort != 0) size += CodedOutputByteBufferNano.computeInt32Size(8, sort);
        if (isExtra) size += CodedOutputByteBufferNano.computeBoolSize(9, isExtra);
        return size;
    }

    @Override
    public ProtoTableCol mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 50 is caption, field 6, and tag 58 is strParam, field 7, both length-delimited.
            // The remaining tags are varints at field number times 8.
            switch (tag) {
                case 0: return this;
                case 8: col = input.readInt32(); break;
                case 16: width = input.readInt32(); break;
                case 24: coltype = input.readInt32(); break;
                case 32: intParam1 = input.readInt32(); break;
                case 40: intParam2 = input.readInt32(); break;
                case 50: caption = input.readString(); break;
                case 58: strParam = input.readString(); break;
                case 64: sort = input.readInt32(); break;
                case 72: isExtra = input.readBool(); break;
                default:
                    // Other fields are skipped without being stored; an end-group tag returns
                    // false and stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoTableCol parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException on truncated or malformed data.
        return MessageNano.mergeFrom(new ProtoTableCol(), data);
    }
}
