/*
 * Holds five int settings as a protobuf-nano message and converts them to and from the wire
 * format. clear() zeroes every field and drops the cached size. writeTo and computeSerializedSize
 * skip zero fields with the same five checks. mergeFrom reads tags until the input ends, and
 * parseFrom runs it on a fresh instance.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** Child-attribute settings of an attribute in a type. */
public final class ProtoTypeAttr extends MessageNano {
    public int attr;
    public int childMode;
    public int linkAttr;
    public int parentAttr;
    public int childParam;

    public ProtoTypeAttr() {
        clear();
    }

    public ProtoTypeAttr clear() {
        attr = 0;
        childMode = 0;
        linkAttr = 0;
        parentAttr = 0;
        childParam = 0;
        // -1 marks the cached serialized size as unknown, so it is recomputed after the fields
        // change.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero field is not written at all and reads back as 0, the value clear() gives it.
        if (attr != 0) output.writeInt32(1, attr);
        if (childMode != 0) output.writeInt32(2, childMode);
        if (linkAttr != 0) output.writeInt32(3, linkAttr);
        if (parentAttr != 0) output.writeInt32(4, parentAttr);
        if (childParam != 0) output.writeInt32(5, childParam);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each check here must match the one in writeTo, or the computed size will differ from the
        // bytes actually written.
        if (attr != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, attr);
        if (childMode != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, childMode);
        if (linkAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, linkAttr);
        if (parentAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, parentAttr);
        if (childParam != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, childParam);
        return size;
    }

    @Override
    public ProtoTypeAttr mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // A tag is the field number shifted left three bits plus wire type 0 for varints,
                // so field 1 gives 8 and field 5 gives 40.
                case 8: attr = input.readInt32(); break;
                case 16: childMode = input.readInt32(); break;
                case 24: linkAttr = input.readInt32(); break;
                case 32: parentAttr = input.readInt32(); break;
                case 40: childParam = input.readInt32(); break;
                default:
                    // Unknown fields are skipped; parseUnknownField returns false on an end-group
                    // tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoTypeAttr parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoTypeAttr(), data);
    }
}
