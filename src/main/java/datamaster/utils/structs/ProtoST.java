/*
 * Encodes search-table settings as a protobuf-nano message: a repeated list of condition messages
 * and two repeated int lists. writeTo and computeSerializedSize emit the int lists unpacked, one
 * tag per value. mergeFrom accepts both unpacked and packed forms through ProtoInts and appends to
 * what is already held.
 */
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
        // Ints are written unpacked with no skip for zero, so an element of 0 is kept; negative
        // values cost ten bytes each plus the tag.
        if (types != null) for (int e : types) output.writeInt32(2, e);
        if (treeTypes != null) for (int e : treeTypes) output.writeInt32(3, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (query != null) for (ProtoSTCond e : query) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(1, e);
        // Example: types {3, 7} adds 4 bytes, two for each element (tag 16 and a one-byte varint).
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
                // Tag 16 is field 2 as a varint (unpacked) and tag 18 is field 2 length-delimited
                // (packed); both append, so mixed encodings of one list combine in stream order.
                case 16: types = ProtoInts.unpacked(input, types, 16); break;
                case 18: types = ProtoInts.packed(input, types); break;
                case 24: treeTypes = ProtoInts.unpacked(input, treeTypes, 24); break;
                case 26: treeTypes = ProtoInts.packed(input, treeTypes); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoST parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoST(), data);
    }
}
