/*
 * Carries one log entry: event text, an int code, details, two 64-bit values date and user, and an
 * array of ProtoBpmnVar nested as field 6. writeTo and computeSerializedSize must apply the same
 * skip rules so the size matches the bytes. mergeFrom overwrites scalars and appends variables run
 * by run, counting each run before reading it.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** One entry of a process log, with the variables changed since the earlier entries. */
public final class ProtoBpmnLogEvent extends MessageNano {
    public String event;
    public int code;
    public String details;
    public long date;
    public long user;
    public ProtoBpmnVar[] vars;

    public ProtoBpmnLogEvent() {
        clear();
    }

    public ProtoBpmnLogEvent clear() {
        event = "";
        code = 0;
        details = "";
        date = 0L;
        user = 0L;
        vars = ProtoBpmnVar.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (event != null && !event.isEmpty()) output.writeString(1, event);
        if (code != 0) output.writeInt32(2, code);
        if (details != null && !details.isEmpty()) output.writeString(3, details);
        // An int64 varint takes 1 to 10 bytes; a value of 1 takes 1 byte, and any negative value
        // takes the full 10.
        if (date != 0) output.writeInt64(4, date);
        if (user != 0) output.writeInt64(5, user);
        // Each non-null variable is written as its own tag-50 record in array order; null slots
        // are left out.
        if (vars != null) for (ProtoBpmnVar e : vars) if (e != null) output.writeMessage(6, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (event != null && !event.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, event);
        if (code != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, code);
        if (details != null && !details.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(3, details);
        if (date != 0) size += CodedOutputByteBufferNano.computeInt64Size(4, date);
        if (user != 0) size += CodedOutputByteBufferNano.computeInt64Size(5, user);
        if (vars != null) for (ProtoBpmnVar e : vars) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(6, e);
        return size;
    }

    @Override
    public ProtoBpmnLogEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: event = input.readString(); break;
                case 16: code = input.readInt32(); break;
                case 26: details = input.readString(); break;
                // Tag 32 is field 4 as a varint, read into the long date; tag 40 likewise fills
                // user from field 5.
                case 32: date = input.readInt64(); break;
                case 40: user = input.readInt64(); break;
                case 50: {
                    int i = vars == null ? 0 : vars.length;
                    // The array is extended by the count of consecutive tag-50 records ahead,
                    // counted without moving the read position, so one copy serves the whole run.
                    vars = Arrays.copyOf(vars == null ? ProtoBpmnVar.emptyArray() : vars, i + WireFormatNano.getRepeatedFieldArrayLength(input, 50));
                    for (; i < vars.length; i++) {
                        input.readMessage(vars[i] = new ProtoBpmnVar());
                        // Reading the tag between records leaves the reader at the start of the
                        // next variable; the tag after the last record is left for the outer
                        // readTag.
                        if (i < vars.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnLogEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnLogEvent(), data);
    }
}
