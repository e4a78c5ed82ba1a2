package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** Search-table settings of a table attribute: conditions, search types and tree types. */
public final class ProtoST extends MessageNano {
    public ProtoSTCond[] query;
    public int[] types;
    public int[] treeTypes;

    public ProtoST() {
        clear();
    }

    public ProtoST clear() {
        query = ProtoSTCond.emptyArray();
        types = WireFormatNano.EMPTY_INT_ARRAY;
        treeTypes = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (query != null) for (ProtoSTCond e : query) if (e != null) output.writeMessage(1, e);
        if (types != null) for (int e : types) output.writeInt32(2, e);
        if (treeTypes != null) for (int e : treeTypes) output.writeInt32(3, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (query != null) for (ProtoSTCond e : query) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(1, e);
        if (types != null) for (int e : types) size += CodedOutputByteBufferNano.computeInt32Size(2, e);
        if (treeTypes != null) for (int e : treeTypes) size += CodedOutputByteBufferNano.computeInt32Size(3, e);
        return size;
    }

    @Override
    public ProtoST mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: {
                    int i = query == null ? 0 : query.length;
                    query = Arrays.copyOf(query == null ? ProtoSTCond.emptyArray() : query, i + WireFormatNano.getRepeatedFieldArrayLength(input, 10));
                    for (; i < query.length; i++) {
                        input.readMessage(query[i] = new ProtoSTCond());
                        if (i < query.length - 1) input.readTag();
                    }
                    break;
                }
                case 16: {
                    int i = types == null ? 0 : types.length;
                    types = Arrays.copyOf(types == null ? WireFormatNano.EMPTY_INT_ARRAY : types, i + WireFormatNano.getRepeatedFieldArrayLength(input, 16));
                    for (; i < types.length; i++) {
                        types[i] = input.readInt32();
                        if (i < types.length - 1) input.readTag();
                    }
                    break;
                }
                case 18: {
                    int limit = input.pushLimit(input.readRawVarint32()), start = input.getPosition(), count = 0;
                    for (; input.getBytesUntilLimit() > 0; count++) input.readInt32();
                    input.rewindToPosition(start);
                    int i = types == null ? 0 : types.length;
                    types = Arrays.copyOf(types == null ? WireFormatNano.EMPTY_INT_ARRAY : types, i + count);
                    for (; i < types.length; i++) types[i] = input.readInt32();
                    input.popLimit(limit);
                    break;
                }
                case 24: {
                    int i = treeTypes == null ? 0 : treeTypes.length;
                    treeTypes = Arrays.copyOf(treeTypes == null ? WireFormatNano.EMPTY_INT_ARRAY : treeTypes, i + WireFormatNano.getRepeatedFieldArrayLength(input, 24));
                    for (; i < treeTypes.length; i++) {
                        treeTypes[i] = input.readInt32();
                        if (i < treeTypes.length - 1) input.readTag();
                    }
                    break;
                }
                case 26: {
                    int limit = input.pushLimit(input.readRawVarint32()), start = input.getPosition(), count = 0;
                    for (; input.getBytesUntilLimit() > 0; count++) input.readInt32();
                    input.rewindToPosition(start);
                    int i = treeTypes == null ? 0 : treeTypes.length;
                    treeTypes = Arrays.copyOf(treeTypes == null ? WireFormatNano.EMPTY_INT_ARRAY : treeTypes, i + count);
                    for (; i < treeTypes.length; i++) treeTypes[i] = input.readInt32();
                    input.popLimit(limit);
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoST parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoST(), data);
    }
}
