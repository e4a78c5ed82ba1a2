/*
 * Stores a node reference as a protobuf-nano message of three strings and an int type. writeTo and
 * computeSerializedSize share the same skip rules, and mergeFrom overwrites each field it meets.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A node reference kept in the filter and attribute lists of a chart search. */
public final class ProtoNode extends MessageNano {
    public String id;
    public String label;
    public int type;
    public String file;

    public ProtoNode() {
        clear();
    }

    public ProtoNode clear() {
        id = "";
        label = "";
        type = 0;
        file = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Null or empty strings and a zero type are omitted; on read, clear() restores them as
        // empty and zero, so a parse never returns null here.
        if (id != null && !id.isEmpty()) output.writeString(1, id);
        if (label != null && !label.isEmpty()) output.writeString(2, label);
        if (type != 0) output.writeInt32(3, type);
        if (file != null && !file.isEmpty()) output.writeString(4, file);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Size example: id "ab" costs 4 bytes, one tag byte, one length byte and two UTF-8 bytes.
        if (id != null && !id.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, id);
        if (label != null && !label.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, label);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, type);
        if (file != null && !file.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, file);
        return size;
    }

    @Override
    public ProtoNode mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 10 is field 1 with wire type 2; a repeated id overwrites the earlier one.
                case 10: id = input.readString(); break;
                case 18: label = input.readString(); break;
                case 24: type = input.readInt32(); break;
                case 34: file = input.readString(); break;
                default:
                    // Unknown fields are skipped without being stored.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoNode parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoNode(), data);
    }
}
