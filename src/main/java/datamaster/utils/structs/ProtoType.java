/*
 * Represents a node type as a small protobuf nano message: an id, a name, an order, a boolean and
 * a string parameter, numbered 1 to 5. writeTo leaves out zero, false and empty or null strings,
 * and computeSerializedSize counts exactly those same fields. mergeFrom overwrites each field it
 * reads. OF offers a shortcut that fills only id and name.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A node type: id, name, order and parameters. */
public final class ProtoType extends MessageNano {
    public int id;
    public String name;
    public int order;
    public boolean boolParam;
    public String strParam;

    public ProtoType() {
        clear();
    }

    public ProtoType clear() {
        id = 0;
        name = "";
        order = 0;
        boolParam = false;
        strParam = "";
        cachedSize = -1;
        // Resets the cached size so a reused instance is measured again.
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // For example, id = 7 with name "ab" costs 2 bytes for the id and 4 bytes for the name
        // (tag, length and two characters).
        if (id != 0) output.writeInt32(1, id);
        if (name != null && !name.isEmpty()) output.writeString(2, name);
        if (order != 0) output.writeInt32(3, order);
        if (boolParam) output.writeBool(4, boolParam);
        if (strParam != null && !strParam.isEmpty()) output.writeString(5, strParam);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (name != null && !name.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, name);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, order);
        if (boolParam) size += CodedOutputByteBufferNano.computeBoolSize(4, boolParam);
        if (strParam != null && !strParam.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, strParam);
        return size;
    }

    @Override
    public ProtoType mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: id = input.readInt32(); break;
                // Tag 18 is name, field 2, and tag 42 is strParam, field 5, both length-delimited.
                // Tag 32 is the boolean, field 4.
                case 18: name = input.readString(); break;
                case 24: order = input.readInt32(); break;
                case 32: boolParam = input.readBool(); break;
                case 42: strParam = input.readString(); break;
                default:
                    // Skips unknown fields without storing them, and returns on an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoType parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoType(), data);
    }

    /**
     * Builds a type with only id and name set, while order, boolParam and strParam keep their
     * clear defaults. A null name is stored as given, and writeTo then leaves field 2 out just as
     * it does for an empty one.
     */
    public static ProtoType OF(int id, String name) {
        ProtoType res = new ProtoType();
        res.id = id;
        res.name = name;
        return res;
    }
}
