/*
 * Holds three strings, name, notes and startValue, as protobuf fields 1 to 3, and serves as the
 * element type of the log event's vars array. Every field is length-delimited text, and empty or
 * null strings are left out when writing, so they read back as empty.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A BPMN process variable; in a log event notes holds the logged value. */
public final class ProtoBpmnVar extends MessageNano {
    /**
     * emptyArray returns this as the starting value of arrays that hold this type, so readers see
     * a length-0 array instead of null.
     */
    private static final ProtoBpmnVar[] EMPTY_ARRAY = new ProtoBpmnVar[0];

    public static ProtoBpmnVar[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public String name;
    public String notes;
    public String startValue;

    public ProtoBpmnVar() {
        clear();
    }

    /**
     * Strings reset to empty, not null, so callers can call isEmpty or length on any field right
     * after construction.
     */
    public ProtoBpmnVar clear() {
        name = "";
        notes = "";
        startValue = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (name != null && !name.isEmpty()) output.writeString(1, name);
        if (notes != null && !notes.isEmpty()) output.writeString(2, notes);
        if (startValue != null && !startValue.isEmpty()) output.writeString(3, startValue);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (name != null && !name.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, name);
        if (notes != null && !notes.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, notes);
        // A string's size counts its UTF-8 bytes, not its chars: startValue "é" takes 1 tag byte,
        // 1 length byte and 2 data bytes.
        if (startValue != null && !startValue.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(3, startValue);
        return size;
    }

    @Override
    public ProtoBpmnVar mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: name = input.readString(); break;
                case 18: notes = input.readString(); break;
                case 26: startValue = input.readString(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnVar parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnVar(), data);
    }
}
