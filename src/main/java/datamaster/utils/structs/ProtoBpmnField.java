/*
 * Carries one form field's type, default value, variable name, notes, caption, icon bytes, option
 * bytes and required flag, and maps them to protobuf fields 1 to 8. Writing skips each value equal
 * to its default (0, empty or null string, empty or null array, false), so such values come back
 * as defaults after a round trip. mergeFrom assigns each tag it knows and skips the rest.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A field of a BPMN user-task form; option holds the side data of its type. */
public final class ProtoBpmnField extends MessageNano {
    private static final ProtoBpmnField[] EMPTY_ARRAY = new ProtoBpmnField[0];

    public static ProtoBpmnField[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int type;
    public String defValue;
    public String var;
    public String notes;
    public String caption;
    public byte[] icon;
    public byte[] option;
    public boolean required;

    public ProtoBpmnField() {
        clear();
    }

    public ProtoBpmnField clear() {
        type = 0;
        defValue = "";
        var = "";
        notes = "";
        caption = "";
        // The library's shared empty byte array keeps the byte fields non-null after a reset
        // without allocating.
        icon = WireFormatNano.EMPTY_BYTES;
        option = WireFormatNano.EMPTY_BYTES;
        required = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (type != 0) output.writeInt32(1, type);
        if (defValue != null && !defValue.isEmpty()) output.writeString(2, defValue);
        if (var != null && !var.isEmpty()) output.writeString(3, var);
        if (notes != null && !notes.isEmpty()) output.writeString(4, notes);
        if (caption != null && !caption.isEmpty()) output.writeString(5, caption);
        // Byte fields are written with a length prefix: an icon of 300 bytes costs 1 tag byte, 2
        // length bytes and 300 data bytes, 303 in all.
        if (icon != null && icon.length > 0) output.writeBytes(6, icon);
        if (option != null && option.length > 0) output.writeBytes(7, option);
        // Only true is written, as tag 64 followed by one byte, so this field adds 2 bytes or
        // nothing.
        if (required) output.writeBool(8, required);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Each condition here mirrors one in writeTo; if they drift apart, the length prefix that
        // a parent form writes from this size would not match the bytes that follow it.
        int size = super.computeSerializedSize();
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        if (defValue != null && !defValue.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, defValue);
        if (var != null && !var.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(3, var);
        if (notes != null && !notes.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, notes);
        if (caption != null && !caption.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, caption);
        if (icon != null && icon.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(6, icon);
        if (option != null && option.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(7, option);
        if (required) size += CodedOutputByteBufferNano.computeBoolSize(8, required);
        return size;
    }

    @Override
    public ProtoBpmnField mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: type = input.readInt32(); break;
                case 18: defValue = input.readString(); break;
                case 26: var = input.readString(); break;
                case 34: notes = input.readString(); break;
                case 42: caption = input.readString(); break;
                // A later occurrence of the same tag replaces the earlier value.
                case 50: icon = input.readBytes(); break;
                case 58: option = input.readBytes(); break;
                case 64: required = input.readBool(); break;
                default:
                    // Unknown tags are skipped and dropped; parseUnknownField returns false only
                    // on an end-group tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnField parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnField(), data);
    }
}
