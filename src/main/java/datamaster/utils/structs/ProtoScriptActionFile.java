/*
 * Encodes one file entry of a script action as nine int32 protobuf nano fields. The entry holds a
 * source and a destination triple of object, type and cell position, plus an action, a parameter
 * and an order. Every field is a varint, so writeTo, computeSerializedSize and mergeFrom share one
 * pattern: fields 1 to 9, tags 8 to 72, and zero left out on write. ProtoScriptAction holds these
 * entries as its repeated field 9.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/** A file operation of a script action. */
public final class ProtoScriptActionFile extends MessageNano {
    /**
     * Shared zero-length array handed out by emptyArray as the initial fileConds of every
     * ProtoScriptAction.
     */
    private static final ProtoScriptActionFile[] EMPTY_ARRAY = new ProtoScriptActionFile[0];

    public static ProtoScriptActionFile[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int sourceObject;
    public int sourceType;
    public int sourceCellPos;
    public int destObject;
    public int destType;
    public int destCellPos;
    public int action;
    public int intParam;
    public int order;

    public ProtoScriptActionFile() {
        clear();
    }

    public ProtoScriptActionFile clear() {
        sourceObject = 0;
        sourceType = 0;
        sourceCellPos = 0;
        destObject = 0;
        destType = 0;
        destCellPos = 0;
        action = 0;
        intParam = 0;
        order = 0;
        // Resetting the cached size matters when an instance is reused after clear, because the
        // old size would otherwise be reported for the new contents.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is both the default and the omitted value, so an entry whose fields are all zero
        // serialises to zero bytes and still parses back to an equal entry.
        if (sourceObject != 0) output.writeInt32(1, sourceObject);
        if (sourceType != 0) output.writeInt32(2, sourceType);
        if (sourceCellPos != 0) output.writeInt32(3, sourceCellPos);
        if (destObject != 0) output.writeInt32(4, destObject);
        if (destType != 0) output.writeInt32(5, destType);
        if (destCellPos != 0) output.writeInt32(6, destCellPos);
        if (action != 0) output.writeInt32(7, action);
        if (intParam != 0) output.writeInt32(8, intParam);
        if (order != 0) output.writeInt32(9, order);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each call adds the tag size plus the varint size. For example, sourceCellPos = 5 costs 2
        // bytes, and destObject = 200 costs 3 bytes because 200 needs two varint bytes.
        if (sourceObject != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, sourceObject);
        if (sourceType != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, sourceType);
        if (sourceCellPos != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, sourceCellPos);
        if (destObject != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, destObject);
        if (destType != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, destType);
        if (destCellPos != 0) size += CodedOutputByteBufferNano.computeInt32Size(6, destCellPos);
        if (action != 0) size += CodedOutputByteBufferNano.computeInt32Size(7, action);
        if (intParam != 0) size += CodedOutputByteBufferNano.computeInt32Size(8, intParam);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(9, order);
        return size;
    }

    @Override
    public ProtoScriptActionFile mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Each tag is the field number times 8, with wire type 0; for example, 72 is order,
            // field 9.
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: sourceObject = input.readInt32(); break;
                case 16: sourceType = input.readInt32(); break;
                case 24: sourceCellPos = input.readInt32(); break;
                case 32: destObject = input.readInt32(); break;
                case 40: destType = input.readInt32(); break;
                case 48: destCellPos = input.readInt32(); break;
                case 56: action = input.readInt32(); break;
                case 64: intParam = input.readInt32(); break;
                case 72: order = input.readInt32(); break;
                default:
                    // Anything outside tags 8 to 72 is skipped without being stored, and a false
                    // result ends parsing at an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoScriptActionFile parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Returns a new entry built from the whole array, or throws
        // InvalidProtocolBufferNanoException if the data is malformed.
        return MessageNano.mergeFrom(new ProtoScriptActionFile(), data);
    }
}
