/*
 * Carries a generic set of parameters as a protobuf-nano message: three ints, two strings and two
 * byte arrays. clear() gives every field its default, and writeTo and computeSerializedSize omit
 * fields still at that default under identical checks. mergeFrom overwrites each field it reads
 * until end of input.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A generic options row: three ints, two strings and two byte blobs. */
public final class ProtoOption extends MessageNano {
    public int intParam1;
    public int intParam2;
    public int intParam3;
    public String strParam1;
    public String strParam2;
    /**
     * This class does not interpret the content; any bytes, including zeros, are written as they
     * are, and only a null or zero-length array is left out.
     */
    public byte[] bytesParam1;
    public byte[] bytesParam2;

    public ProtoOption() {
        clear();
    }

    public ProtoOption clear() {
        intParam1 = 0;
        intParam2 = 0;
        intParam3 = 0;
        strParam1 = "";
        strParam2 = "";
        bytesParam1 = WireFormatNano.EMPTY_BYTES;
        bytesParam2 = WireFormatNano.EMPTY_BYTES;
        // Marks the size unknown so MessageNano recomputes it before it is next used as a length
        // prefix.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (intParam1 != 0) output.writeInt32(1, intParam1);
        if (intParam2 != 0) output.writeInt32(2, intParam2);
        if (intParam3 != 0) output.writeInt32(3, intParam3);
        if (strParam1 != null && !strParam1.isEmpty()) output.writeString(4, strParam1);
        if (strParam2 != null && !strParam2.isEmpty()) output.writeString(5, strParam2);
        // The checks here and in computeSerializedSize must stay identical, because a parent
        // message writes this option's length from the size pass and any difference shifts every
        // following byte.
        if (bytesParam1 != null && bytesParam1.length > 0) output.writeBytes(6, bytesParam1);
        if (bytesParam2 != null && bytesParam2.length > 0) output.writeBytes(7, bytesParam2);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (intParam1 != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, intParam1);
        if (intParam2 != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, intParam2);
        if (intParam3 != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, intParam3);
        if (strParam1 != null && !strParam1.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, strParam1);
        if (strParam2 != null && !strParam2.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, strParam2);
        // Byte size is the tag plus the length varint plus the content; a 200-byte blob in field 6
        // costs 1 + 2 + 200 = 203 bytes, since 200 needs a two-byte varint.
        if (bytesParam1 != null && bytesParam1.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(6, bytesParam1);
        if (bytesParam2 != null && bytesParam2.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(7, bytesParam2);
        return size;
    }

    @Override
    public ProtoOption mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tags follow field*8 + wire type: 8, 16 and 24 are varints for fields 1 to 3, 34
                // and 42 are strings, and 50 and 58 are bytes for fields 6 and 7.
                case 8: intParam1 = input.readInt32(); break;
                case 16: intParam2 = input.readInt32(); break;
                case 24: intParam3 = input.readInt32(); break;
                case 34: strParam1 = input.readString(); break;
                case 42: strParam2 = input.readString(); break;
                case 50: bytesParam1 = input.readBytes(); break;
                case 58: bytesParam2 = input.readBytes(); break;
                default:
                    // Skips fields not listed here without keeping them; a false result ends the
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoOption parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoOption(), data);
    }
}
