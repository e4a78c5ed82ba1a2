/*
 * Encodes and decodes one protobuf-nano message with seven fields: scalar fields 1 to 4 and 7, and
 * repeated nested messages 5 (vars) and 6 (forms). writeTo and computeSerializedSize test each
 * field the same way, so the size MessageNano caches matches the bytes actually written. mergeFrom
 * reads tags until the input ends and adds repeated entries after those already present; parseFrom
 * runs it on a freshly cleared instance. Fields at their default (0, empty, false) are not
 * written, so they decode back as the defaults clear sets.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** A BPMN model as stored: header, icon, process variables and user-task forms. */
public final class ProtoBpmn extends MessageNano {
    public int id;
    public String name;
    public String notes;
    public byte[] icon;
    public ProtoBpmnVar[] vars;
    public ProtoBpmnForm[] forms;
    public boolean active;

    public ProtoBpmn() {
        clear();
    }

    public ProtoBpmn clear() {
        id = 0;
        name = "";
        notes = "";
        icon = WireFormatNano.EMPTY_BYTES;
        vars = ProtoBpmnVar.emptyArray();
        forms = ProtoBpmnForm.emptyArray();
        active = false;
        // -1 marks the cached size as unknown, so it is computed again on the next request.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (id != 0) output.writeInt32(1, id);
        if (name != null && !name.isEmpty()) output.writeString(2, name);
        if (notes != null && !notes.isEmpty()) output.writeString(3, notes);
        if (icon != null && icon.length > 0) output.writeBytes(4, icon);
        // Each non-null element goes out as its own field-5 entry; null elements are skipped
        // rather than failing.
        if (vars != null) for (ProtoBpmnVar e : vars) if (e != null) output.writeMessage(5, e);
        if (forms != null) for (ProtoBpmnForm e : forms) if (e != null) output.writeMessage(6, e);
        if (active) output.writeBool(7, active);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (name != null && !name.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, name);
        if (notes != null && !notes.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(3, notes);
        if (icon != null && icon.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(4, icon);
        if (vars != null) for (ProtoBpmnVar e : vars) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(5, e);
        if (forms != null) for (ProtoBpmnForm e : forms) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(6, e);
        if (active) size += CodedOutputByteBufferNano.computeBoolSize(7, active);
        return size;
    }

    @Override
    public ProtoBpmn mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag is field number times 8 plus wire type: 8 is field 1 as a varint, 18 field 2
            // length-delimited, 56 field 7 as a varint; 0 means the input is used up.
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: id = input.readInt32(); break;
                case 18: name = input.readString(); break;
                case 26: notes = input.readString(); break;
                case 34: icon = input.readBytes(); break;
                case 42: {
                    int i = vars == null ? 0 : vars.length;
                    // getRepeatedFieldArrayLength counts the run of consecutive field-5 entries
                    // without consuming them; with 2 vars already present and 3 ahead, the array
                    // grows to 5 and indexes 2 to 4 are filled.
                    vars = Arrays.copyOf(vars == null ? ProtoBpmnVar.emptyArray() : vars, i + WireFormatNano.getRepeatedFieldArrayLength(input, 42));
                    for (; i < vars.length; i++) {
                        input.readMessage(vars[i] = new ProtoBpmnVar());
                        // The switch already consumed the first entry's tag, so tags are read
                        // between entries but not after the last, leaving the next field's tag for
                        // the loop.
                        if (i < vars.length - 1) input.readTag();
                    }
                    break;
                }
                case 50: {
                    int i = forms == null ? 0 : forms.length;
                    forms = Arrays.copyOf(forms == null ? ProtoBpmnForm.emptyArray() : forms, i + WireFormatNano.getRepeatedFieldArrayLength(input, 50));
                    for (; i < forms.length; i++) {
                        input.readMessage(forms[i] = new ProtoBpmnForm());
                        if (i < forms.length - 1) input.readTag();
                    }
                    break;
                }
                case 56: active = input.readBool(); break;
                default:
                    // Unknown fields are skipped; a false return (an end-group tag) ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmn parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmn(), data);
    }
}
