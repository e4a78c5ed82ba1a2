/*
 * Encodes one condition of a script action as a flat protobuf nano message of eight int32 fields
 * and one string, numbered 1 to 9. Serialization and size calculation skip zero ints and empty
 * strings alike. mergeFrom overwrites each field it meets, so a later occurrence of the same field
 * wins. ProtoScriptAction nests instances of this class as its repeated field 8 and fills its
 * conds array from emptyArray.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A condition of a script action. */
public final class ProtoScriptActionCond extends MessageNano {
    /**
     * Returned by emptyArray so ProtoScriptAction can initialise its conds field without
     * allocating an array per message.
     */
    private static final ProtoScriptActionCond[] EMPTY_ARRAY = new ProtoScriptActionCond[0];

    public static ProtoScriptActionCond[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int andor;
    public int intParam;
    public int attr;
    public int valueAttr;
    public int mode;
    public int order;
    public int valueObject;
    public int op;
    public String value;

    public ProtoScriptActionCond() {
        clear();
    }

    public ProtoScriptActionCond clear() {
        andor = 0;
        intParam = 0;
        attr = 0;
        valueAttr = 0;
        mode = 0;
        order = 0;
        valueObject = 0;
        op = 0;
        // The empty string rather than null; writeTo treats both as absent, so neither is ever
        // written.
        value = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Written in field-number order. A negative value such as -1 takes the full ten varint
        // bytes that int32 encoding uses for negatives, so negative codes cost more than small
        // positive ones.
        if (andor != 0) output.writeInt32(1, andor);
        if (intParam != 0) output.writeInt32(2, intParam);
        if (attr != 0) output.writeInt32(3, attr);
        if (valueAttr != 0) output.writeInt32(4, valueAttr);
        if (mode != 0) output.writeInt32(5, mode);
        if (order != 0) output.writeInt32(6, order);
        if (valueObject != 0) output.writeInt32(7, valueObject);
        if (op != 0) output.writeInt32(8, op);
        if (value != null && !value.isEmpty()) output.writeString(9, value);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Mirrors writeTo condition by condition. A field added there without a matching line here
        // makes the cached size wrong for the enclosing ProtoScriptAction.
        int size = super.computeSerializedSize();
        if (andor != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, andor);
        if (intParam != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, intParam);
        if (attr != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, attr);
        if (valueAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, valueAttr);
        if (mode != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, mode);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(6, order);
        if (valueObject != 0) size += CodedOutputByteBufferNano.computeInt32Size(7, valueObject);
        if (op != 0) size += CodedOutputByteBufferNano.computeInt32Size(8, op);
        if (value != null && !value.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(9, value);
        return size;
    }

    @Override
    public ProtoScriptActionCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tags 8 through 64 rise in steps of 8 because they are varint fields 1 to 8. The
            // value field's tag is 74, which is field 9 with wire type 2.
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: andor = input.readInt32(); break;
                case 16: intParam = input.readInt32(); break;
                case 24: attr = input.readInt32(); break;
                case 32: valueAttr = input.readInt32(); break;
                case 40: mode = input.readInt32(); break;
                case 48: order = input.readInt32(); break;
                case 56: valueObject = input.readInt32(); break;
                case 64: op = input.readInt32(); break;
                case 74: value = input.readString(); break;
                default:
                    // Unrecognised tags are skipped so newer data still parses. Their contents are
                    // not kept, so a later writeTo does not reproduce them.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoScriptActionCond parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoScriptActionCond(), data);
    }
}
