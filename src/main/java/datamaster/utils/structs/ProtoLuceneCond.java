/*
 * Encodes one search condition as a protobuf-nano message of five ints, two strings, four flags
 * and a repeated list of child conditions of the same type, so conditions form a tree. writeTo and
 * computeSerializedSize apply identical skip rules, leaving out zero, false, null and empty
 * values, and they recurse into each non-null child. mergeFrom reads until end of input,
 * overwriting scalars and appending children, and parseFrom starts from a cleared instance.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** A search condition with its nested child conditions. */
public final class ProtoLuceneCond extends MessageNano {
    /**
     * Shared zero-length default for children, so empty instances allocate no array.
     */
    private static final ProtoLuceneCond[] EMPTY_ARRAY = new ProtoLuceneCond[0];

    public static ProtoLuceneCond[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int attr;
    public int atp;
    public String moreVal;
    public int moreInclude;
    public String lessVal;
    public int lessInclude;
    public int col;
    public boolean notFlag;
    public boolean wordFlag;
    public boolean caseFlag;
    public boolean isAnd;
    public ProtoLuceneCond[] children;

    public ProtoLuceneCond() {
        clear();
    }

    public ProtoLuceneCond clear() {
        attr = 0;
        atp = 0;
        moreVal = "";
        moreInclude = 0;
        lessVal = "";
        lessInclude = 0;
        col = 0;
        notFlag = false;
        wordFlag = false;
        caseFlag = false;
        isAnd = false;
        children = ProtoLuceneCond.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Defaults are skipped, so a value of 0 and an absent field read back the same; a negative
        // int32 such as attr = -1 costs 11 bytes, the tag plus a 10-byte varint.
        if (attr != 0) output.writeInt32(1, attr);
        if (atp != 0) output.writeInt32(2, atp);
        if (moreVal != null && !moreVal.isEmpty()) output.writeString(3, moreVal);
        if (moreInclude != 0) output.writeInt32(4, moreInclude);
        if (lessVal != null && !lessVal.isEmpty()) output.writeString(5, lessVal);
        if (lessInclude != 0) output.writeInt32(6, lessInclude);
        if (col != 0) output.writeInt32(7, col);
        if (notFlag) output.writeBool(8, notFlag);
        if (wordFlag) output.writeBool(9, wordFlag);
        if (caseFlag) output.writeBool(10, caseFlag);
        if (isAnd) output.writeBool(11, isAnd);
        // Each child is written with a length prefix taken from its cached size, so the size pass
        // must run over the whole tree first; MessageNano.toByteArray calls getSerializedSize
        // before writing.
        if (children != null) for (ProtoLuceneCond e : children) if (e != null) output.writeMessage(12, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (attr != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, attr);
        if (atp != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, atp);
        if (moreVal != null && !moreVal.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(3, moreVal);
        if (moreInclude != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, moreInclude);
        if (lessVal != null && !lessVal.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, lessVal);
        if (lessInclude != 0) size += CodedOutputByteBufferNano.computeInt32Size(6, lessInclude);
        if (col != 0) size += CodedOutputByteBufferNano.computeInt32Size(7, col);
        if (notFlag) size += CodedOutputByteBufferNano.computeBoolSize(8, notFlag);
        if (wordFlag) size += CodedOutputByteBufferNano.computeBoolSize(9, wordFlag);
        if (caseFlag) size += CodedOutputByteBufferNano.computeBoolSize(10, caseFlag);
        if (isAnd) size += CodedOutputByteBufferNano.computeBoolSize(11, isAnd);
        // Recurses through getSerializedSize on every non-null child, which also refreshes each
        // child's cached size for writeTo.
        if (children != null) for (ProtoLuceneCond e : children) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(12, e);
        return size;
    }

    @Override
    public ProtoLuceneCond mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Each tag is the field number times 8 plus the wire type: 8 is field 1 as a
                // varint, 26 is field 3 length-delimited, and 98 is field 12 length-delimited.
                case 8: attr = input.readInt32(); break;
                case 16: atp = input.readInt32(); break;
                case 26: moreVal = input.readString(); break;
                case 32: moreInclude = input.readInt32(); break;
                case 42: lessVal = input.readString(); break;
                case 48: lessInclude = input.readInt32(); break;
                case 56: col = input.readInt32(); break;
                case 64: notFlag = input.readBool(); break;
                case 72: wordFlag = input.readBool(); break;
                case 80: caseFlag = input.readBool(); break;
                case 88: isAnd = input.readBool(); break;
                case 98: {
                    int i = children == null ? 0 : children.length;
                    // Appends after existing children, so merging two encoded conditions
                    // concatenates their child lists; the run length counts consecutive tag-98
                    // entries, starting with the one already read.
                    children = Arrays.copyOf(children == null ? ProtoLuceneCond.emptyArray() : children, i + WireFormatNano.getRepeatedFieldArrayLength(input, 98));
                    for (; i < children.length; i++) {
                        // Each child is parsed by a recursive mergeFrom bounded by its length
                        // prefix; readMessage throws once nesting exceeds the input's recursion
                        // limit.
                        input.readMessage(children[i] = new ProtoLuceneCond());
                        if (i < children.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    // Unknown fields are skipped and not kept, so re-encoding drops them.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoLuceneCond parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoLuceneCond(), data);
    }
}
