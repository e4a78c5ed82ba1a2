/*
 * Holds two integers, type and view, and converts them to and from protobuf wire bytes through the
 * nano runtime. writeTo and computeSerializedSize emit them as varint fields 1 and 2 under the
 * same zero test, and mergeFrom reads them back by tag.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** The card view offered for one linked type of a BPMN link field. */
public final class ProtoBpmnCardLinkView extends MessageNano {
    /**
     * One zero-length array is shared by every caller of emptyArray, so callers with no items
     * avoid a new allocation; being empty, it cannot be altered.
     */
    private static final ProtoBpmnCardLinkView[] EMPTY_ARRAY = new ProtoBpmnCardLinkView[0];

    public static ProtoBpmnCardLinkView[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int type;
    public int view;

    public ProtoBpmnCardLinkView() {
        clear();
    }

    public ProtoBpmnCardLinkView clear() {
        type = 0;
        view = 0;
        // -1 marks the cached size as not yet computed, so the next size request recomputes it
        // after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (type != 0) output.writeInt32(1, type);
        if (view != 0) output.writeInt32(2, view);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        if (view != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, view);
        return size;
    }

    @Override
    public ProtoBpmnCardLinkView mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 with varint wire type, (1 << 3) | 0; tag 16 is field 2 in the
                // same way.
                case 8: type = input.readInt32(); break;
                case 16: view = input.readInt32(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnCardLinkView parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnCardLinkView(), data);
    }
}
