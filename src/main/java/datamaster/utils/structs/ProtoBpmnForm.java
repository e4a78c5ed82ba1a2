/*
 * Holds a form's name, notes and an array of ProtoBpmnField entries, each written as a
 * length-delimited nested message under field 3. Serialization walks the array in order and skips
 * null slots, so a null entry disappears from the output. Parsing grows the array once per run of
 * consecutive field-3 entries.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** A BPMN user-task form with its fields. */
public final class ProtoBpmnForm extends MessageNano {
    private static final ProtoBpmnForm[] EMPTY_ARRAY = new ProtoBpmnForm[0];

    public static ProtoBpmnForm[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public String name;
    public String notes;
    public ProtoBpmnField[] fields;

    public ProtoBpmnForm() {
        clear();
    }

    public ProtoBpmnForm clear() {
        name = "";
        notes = "";
        fields = ProtoBpmnField.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (name != null && !name.isEmpty()) output.writeString(1, name);
        if (notes != null && !notes.isEmpty()) output.writeString(2, notes);
        if (fields != null) for (ProtoBpmnField e : fields) if (e != null) output.writeMessage(3, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (name != null && !name.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, name);
        if (notes != null && !notes.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, notes);
        // Each entry costs its tag, a length varint and its own serialized size, which
        // computeMessageSize takes from that ProtoBpmnField.
        if (fields != null) for (ProtoBpmnField e : fields) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(3, e);
        return size;
    }

    @Override
    public ProtoBpmnForm mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: name = input.readString(); break;
                case 18: notes = input.readString(); break;
                case 26: {
                    // Parsing appends, so entries already present, for example from an earlier
                    // mergeFrom or an earlier run of tag 26, stay in front.
                    int i = fields == null ? 0 : fields.length;
                    // getRepeatedFieldArrayLength counts the run of consecutive tag-26 entries
                    // starting at the one just read, without consuming them; with 3 entries held
                    // and a run of 2, the array becomes length 5.
                    fields = Arrays.copyOf(fields == null ? ProtoBpmnField.emptyArray() : fields, i + WireFormatNano.getRepeatedFieldArrayLength(input, 26));
                    for (; i < fields.length; i++) {
                        input.readMessage(fields[i] = new ProtoBpmnField());
                        // Inside the run the next tag is known to be 26, so it is read and
                        // discarded; after the last entry the tag is left for the outer switch.
                        if (i < fields.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnForm parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnForm(), data);
    }
}
