/*
 * Stores a table attribute's settings as a protobuf nano message. Menu, a parameter blob and sort
 * data are single byte arrays kept opaque. Columns are a repeated ProtoTableCol sub-message, and
 * face data is a repeated list of byte arrays. writeTo and computeSerializedSize apply identical
 * skip rules. mergeFrom replaces the single blobs and appends columns and face entries, so merging
 * twice into the same instance accumulates both lists.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** Settings of a table attribute: menu, parameters, columns, sorts and face styles. */
public final class ProtoTable extends MessageNano {
    /**
     * Stored as raw bytes; nothing in this class parses their contents.
     */
    public byte[] menu;
    public byte[] bytesParam;
    public int intParam;
    public ProtoTableCol[] cols;
    public byte[] sorts;
    public byte[][] faceData;

    public ProtoTable() {
        clear();
    }

    public ProtoTable clear() {
        menu = WireFormatNano.EMPTY_BYTES;
        bytesParam = WireFormatNano.EMPTY_BYTES;
        intParam = 0;
        cols = ProtoTableCol.emptyArray();
        sorts = WireFormatNano.EMPTY_BYTES;
        faceData = WireFormatNano.EMPTY_BYTES_ARRAY;
        // Marks the size cache stale so the next getSerializedSize recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Null and zero-length arrays are both omitted, so an empty blob comes back from a round
        // trip as EMPTY_BYTES.
        if (menu != null && menu.length > 0) output.writeBytes(1, menu);
        if (bytesParam != null && bytesParam.length > 0) output.writeBytes(2, bytesParam);
        if (intParam != 0) output.writeInt32(3, intParam);
        if (cols != null) for (ProtoTableCol e : cols) if (e != null) output.writeMessage(4, e);
        if (sorts != null && sorts.length > 0) output.writeBytes(5, sorts);
        // Each non-null entry becomes its own field-6 record. Unlike menu and sorts, a zero-length
        // element is still written, so empty entries keep their position in the list.
        if (faceData != null) for (byte[] e : faceData) if (e != null) output.writeBytes(6, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must match writeTo line for line; a length-prefixed field of n bytes costs its tag, the
        // varint of n, and n itself.
        if (menu != null && menu.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(1, menu);
        if (bytesParam != null && bytesParam.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(2, bytesParam);
        if (intParam != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, intParam);
        if (cols != null) for (ProtoTableCol e : cols) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(4, e);
        if (sorts != null && sorts.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(5, sorts);
        if (faceData != null) for (byte[] e : faceData) if (e != null) size += CodedOutputByteBufferNano.computeBytesSize(6, e);
        return size;
    }

    @Override
    public ProtoTable mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tags 10, 18 and 42 are length-delimited fields 1, 2 and 5. If such a tag
                // repeats, the last value read replaces the earlier one.
                case 10: menu = input.readBytes(); break;
                case 18: bytesParam = input.readBytes(); break;
                case 24: intParam = input.readInt32(); break;
                case 34: {
                    int i = cols == null ? 0 : cols.length;
                    // Appends the run of consecutive field-4 columns to any already present,
                    // creating each one fresh before reading into it.
                    cols = Arrays.copyOf(cols == null ? ProtoTableCol.emptyArray() : cols, i + WireFormatNano.getRepeatedFieldArrayLength(input, 34));
                    for (; i < cols.length; i++) {
                        input.readMessage(cols[i] = new ProtoTableCol());
                        if (i < cols.length - 1) input.readTag();
                    }
                    break;
                }
                case 42: sorts = input.readBytes(); break;
                case 50: {
                    int i = faceData == null ? 0 : faceData.length;
                    // Same appending scheme for face entries, each read as an independent byte
                    // array.
                    faceData = Arrays.copyOf(faceData == null ? WireFormatNano.EMPTY_BYTES_ARRAY : faceData, i + WireFormatNano.getRepeatedFieldArrayLength(input, 50));
                    for (; i < faceData.length; i++) {
                        faceData[i] = input.readBytes();
                        if (i < faceData.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoTable parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Parses a whole byte array into a new table, or throws InvalidProtocolBufferNanoException
        // if the data is malformed.
        return MessageNano.mergeFrom(new ProtoTable(), data);
    }
}
