/*
 * Holds one task record of fourteen fields: int values id, model and priority, 64-bit user and
 * date values, descriptive strings and a vars byte blob, mapped to protobuf fields 1 to 14 in
 * declaration order. There are no repeated fields, so mergeFrom simply overwrites whatever field
 * it meets, and a later duplicate wins. Zero, empty and null values are left off the wire and read
 * back as their defaults.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A user task of a running process, as kept in the task store. */
public final class ProtoBpmnTask extends MessageNano {
    public int id;
    public long user;
    public int model;
    public String bpmnGuid;
    public String bpmnName;
    public String guid;
    public String name;
    public String startUser;
    public long startDate;
    public long dueDate;
    public String form;
    public int priority;
    /**
     * vars is kept as raw bytes; this class neither parses nor checks their content.
     */
    public byte[] vars;
    public long endDate;

    public ProtoBpmnTask() {
        clear();
    }

    /**
     * Resets every field to its wire default, so a reused instance parses as if new; mergeFrom
     * alone does not clear fields that are missing from the input.
     */
    public ProtoBpmnTask clear() {
        id = 0;
        user = 0L;
        model = 0;
        bpmnGuid = "";
        bpmnName = "";
        guid = "";
        name = "";
        startUser = "";
        startDate = 0L;
        dueDate = 0L;
        form = "";
        priority = 0;
        vars = WireFormatNano.EMPTY_BYTES;
        endDate = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A negative int32 is sign-extended to 64 bits on the wire, so id = -1 costs 10 varint
        // bytes plus the tag, 11 in all.
        if (id != 0) output.writeInt32(1, id);
        if (user != 0) output.writeInt64(2, user);
        if (model != 0) output.writeInt32(3, model);
        if (bpmnGuid != null && !bpmnGuid.isEmpty()) output.writeString(4, bpmnGuid);
        if (bpmnName != null && !bpmnName.isEmpty()) output.writeString(5, bpmnName);
        if (guid != null && !guid.isEmpty()) output.writeString(6, guid);
        if (name != null && !name.isEmpty()) output.writeString(7, name);
        if (startUser != null && !startUser.isEmpty()) output.writeString(8, startUser);
        if (startDate != 0) output.writeInt64(9, startDate);
        if (dueDate != 0) output.writeInt64(10, dueDate);
        if (form != null && !form.isEmpty()) output.writeString(11, form);
        if (priority != 0) output.writeInt32(12, priority);
        // Tag 106 is (13 << 3) | 2: vars travels length-prefixed, so a 5-byte blob costs 1 tag
        // byte, 1 length byte and 5 data bytes.
        if (vars != null && vars.length > 0) output.writeBytes(13, vars);
        if (endDate != 0) output.writeInt64(14, endDate);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // The sum must track writeTo condition for condition; MessageNano caches it in cachedSize,
        // which clear resets to -1.
        int size = super.computeSerializedSize();
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (user != 0) size += CodedOutputByteBufferNano.computeInt64Size(2, user);
        if (model != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, model);
        if (bpmnGuid != null && !bpmnGuid.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, bpmnGuid);
        if (bpmnName != null && !bpmnName.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, bpmnName);
        if (guid != null && !guid.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(6, guid);
        if (name != null && !name.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(7, name);
        if (startUser != null && !startUser.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(8, startUser);
        if (startDate != 0) size += CodedOutputByteBufferNano.computeInt64Size(9, startDate);
        if (dueDate != 0) size += CodedOutputByteBufferNano.computeInt64Size(10, dueDate);
        if (form != null && !form.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(11, form);
        if (priority != 0) size += CodedOutputByteBufferNano.computeInt32Size(12, priority);
        if (vars != null && vars.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(13, vars);
        if (endDate != 0) size += CodedOutputByteBufferNano.computeInt64Size(14, endDate);
        return size;
    }

    @Override
    public ProtoBpmnTask mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: id = input.readInt32(); break;
                case 16: user = input.readInt64(); break;
                case 24: model = input.readInt32(); break;
                case 34: bpmnGuid = input.readString(); break;
                case 42: bpmnName = input.readString(); break;
                case 50: guid = input.readString(); break;
                case 58: name = input.readString(); break;
                case 66: startUser = input.readString(); break;
                case 72: startDate = input.readInt64(); break;
                case 80: dueDate = input.readInt64(); break;
                // Tags from 90 up belong to fields past 10: 90 is (11 << 3) | 2, 96 is (12 << 3) |
                // 0 and 112 is (14 << 3) | 0.
                case 90: form = input.readString(); break;
                case 96: priority = input.readInt32(); break;
                case 106: vars = input.readBytes(); break;
                case 112: endDate = input.readInt64(); break;
                default:
                    // Any other tag, including a known field number sent with an unexpected wire
                    // type, is skipped and its value lost.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnTask parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnTask(), data);
    }
}
