/*
 * Encodes and decodes a protobuf-nano message of four fields: linkAttr (1), style (2), mode (3)
 * and repeated views (4), each view a nested message. clear sets the defaults, writeTo omits them,
 * computeSerializedSize mirrors writeTo, and mergeFrom appends views to any already held.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** Link or user field settings of a BPMN form field, carried in ProtoBpmnField.option. */
public final class ProtoBpmnCardField extends MessageNano {
    public int linkAttr;
    public String style;
    public int mode;
    public ProtoBpmnCardLinkView[] views;

    public ProtoBpmnCardField() {
        clear();
    }

    public ProtoBpmnCardField clear() {
        linkAttr = 0;
        style = "";
        mode = 0;
        views = ProtoBpmnCardLinkView.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero ints and an empty or null style are left out, so decoding returns the cleared
        // defaults; a null style and an empty one both come back as empty.
        if (linkAttr != 0) output.writeInt32(1, linkAttr);
        if (style != null && !style.isEmpty()) output.writeString(2, style);
        if (mode != 0) output.writeInt32(3, mode);
        if (views != null) for (ProtoBpmnCardLinkView e : views) if (e != null) output.writeMessage(4, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (linkAttr != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, linkAttr);
        if (style != null && !style.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, style);
        if (mode != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, mode);
        // Must test fields exactly as writeTo does; a mismatch would make the length prefixes
        // written for this message wrong.
        if (views != null) for (ProtoBpmnCardLinkView e : views) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(4, e);
        return size;
    }

    @Override
    public ProtoBpmnCardField mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: linkAttr = input.readInt32(); break;
                case 18: style = input.readString(); break;
                // 24 is field 3 as a varint (3 × 8 + 0).
                case 24: mode = input.readInt32(); break;
                case 34: {
                    int i = views == null ? 0 : views.length;
                    // Views are appended: merging two encodings, or one with several runs of
                    // views, concatenates them rather than replacing.
                    views = Arrays.copyOf(views == null ? ProtoBpmnCardLinkView.emptyArray() : views, i + WireFormatNano.getRepeatedFieldArrayLength(input, 34));
                    for (; i < views.length; i++) {
                        input.readMessage(views[i] = new ProtoBpmnCardLinkView());
                        // A tag is read between consecutive view entries only; the one after the
                        // last belongs to the loop.
                        if (i < views.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    // Unknown fields are skipped and parsing goes on; false from an end-group tag
                    // stops it.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoBpmnCardField parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBpmnCardField(), data);
    }
}
