/*
 * Encodes a report record as a protobuf-nano message: an int id and order, a name, a template as
 * both text and bytes, xml text and an isWord flag. writeTo and computeSerializedSize omit default
 * values under matching checks, and mergeFrom overwrites each field it meets.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A saved query or report template. */
public final class ProtoReport extends MessageNano {
    public int id;
    public String name;
    public int order;
    public String template;
    public byte[] templateBytes;
    public String xml;
    public boolean isWord;

    public ProtoReport() {
        clear();
    }

    public ProtoReport clear() {
        id = 0;
        name = "";
        order = 0;
        template = "";
        templateBytes = WireFormatNano.EMPTY_BYTES;
        xml = "";
        isWord = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero, empty and null values are left out and come back as clear() defaults on read, so
        // an id of 0 cannot be told apart from no id.
        if (id != 0) output.writeInt32(1, id);
        if (name != null && !name.isEmpty()) output.writeString(2, name);
        if (order != 0) output.writeInt32(3, order);
        if (template != null && !template.isEmpty()) output.writeString(4, template);
        // templateBytes and template are separate fields 5 and 4; writing one does not touch the
        // other.
        if (templateBytes != null && templateBytes.length > 0) output.writeBytes(5, templateBytes);
        if (xml != null && !xml.isEmpty()) output.writeString(6, xml);
        if (isWord) output.writeBool(7, isWord);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must apply the same conditions as writeTo; for example, order = 300 costs 3 bytes, one
        // tag byte and a two-byte varint.
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (name != null && !name.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, name);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, order);
        if (template != null && !template.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, template);
        if (templateBytes != null && templateBytes.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(5, templateBytes);
        if (xml != null && !xml.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(6, xml);
        if (isWord) size += CodedOutputByteBufferNano.computeBoolSize(7, isWord);
        return size;
    }

    @Override
    public ProtoReport mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: id = input.readInt32(); break;
                case 18: name = input.readString(); break;
                case 24: order = input.readInt32(); break;
                case 34: template = input.readString(); break;
                // Tag 42 is field 5 length-delimited; readBytes takes exactly the prefixed length.
                case 42: templateBytes = input.readBytes(); break;
                case 50: xml = input.readString(); break;
                case 56: isWord = input.readBool(); break;
                default:
                    // Unknown fields are skipped, not kept; a false result from parseUnknownField
                    // ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoReport parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoReport(), data);
    }
}
