/*
 * Describes a script object as a protobuf nano message: scalar settings, a repeated int list of
 * types (field 3), a repeated list of type names (field 4) and three caption or notes strings.
 * clear leaves both lists as shared empty library arrays, never null. writeTo emits types one
 * varint per element, and mergeFrom accepts both that unpacked form and a packed block for field
 * 3, delegating both to ProtoInts. typeNames grows by appending, while every single-valued field
 * is overwritten by the last occurrence read.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** An object (set of nodes) a script works on. */
public final class ProtoScriptObject extends MessageNano {
    /**
     * Zero-length array returned by emptyArray for holders of ProtoScriptObject lists.
     */
    private static final ProtoScriptObject[] EMPTY_ARRAY = new ProtoScriptObject[0];

    public static ProtoScriptObject[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int order;
    public int type;
    public int[] types;
    public String[] typeNames;
    public int parentNode;
    public int parentObject;
    public boolean allLevels;
    public String typeCaption;
    public String objectCaption;
    public String notes;

    public ProtoScriptObject() {
        clear();
    }

    public ProtoScriptObject clear() {
        order = 0;
        type = 0;
        // Library constants keep both arrays non-null after clear without allocating per instance.
        types = WireFormatNano.EMPTY_INT_ARRAY;
        typeNames = WireFormatNano.EMPTY_STRING_ARRAY;
        parentNode = 0;
        parentObject = 0;
        allLevels = false;
        typeCaption = "";
        objectCaption = "";
        notes = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (order != 0) output.writeInt32(1, order);
        if (type != 0) output.writeInt32(2, type);
        // Each element is written as its own tag-24 varint, zeros included, because no per-element
        // default check is applied. Three types therefore cost at least six bytes.
        if (types != null) for (int e : types) output.writeInt32(3, e);
        // Null names are dropped, but an empty name is still written, unlike the single string
        // fields further down.
        if (typeNames != null) for (String e : typeNames) if (e != null) output.writeString(4, e);
        if (parentNode != 0) output.writeInt32(5, parentNode);
        if (parentObject != 0) output.writeInt32(6, parentObject);
        // Only true is written; false is the default a reader starts from, so omitting it loses
        // nothing.
        if (allLevels) output.writeBool(7, allLevels);
        if (typeCaption != null && !typeCaption.isEmpty()) output.writeString(8, typeCaption);
        if (objectCaption != null && !objectCaption.isEmpty()) output.writeString(9, objectCaption);
        if (notes != null && !notes.isEmpty()) output.writeString(10, notes);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, order);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        // Must cover exactly the elements writeTo emits, including zeros in types and empty names
        // in typeNames.
        if (types != null) for (int e : types) size += CodedOutputByteBufferNano.computeInt32Size(3, e);
        if (typeNames != null) for (String e : typeNames) if (e != null) size += CodedOutputByteBufferNano.computeStringSize(4, e);
        if (parentNode != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, parentNode);
        if (parentObject != 0) size += CodedOutputByteBufferNano.computeInt32Size(6, parentObject);
        if (allLevels) size += CodedOutputByteBufferNano.computeBoolSize(7, allLevels);
        if (typeCaption != null && !typeCaption.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(8, typeCaption);
        if (objectCaption != null && !objectCaption.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(9, objectCaption);
        if (notes != null && !notes.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(10, notes);
        return size;
    }

    @Override
    public ProtoScriptObject mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: order = input.readInt32(); break;
                case 16: type = input.readInt32(); break;
                // Tag 24 is field 3 as a single varint, and 26 is field 3 as a length-delimited
                // packed block. Both paths hand the current array to ProtoInts, and the result
                // replaces types.
                case 24: types = ProtoInts.unpacked(input, types, 24); break;
                case 26: types = ProtoInts.packed(input, types); break;
                case 34: {
                    int i = typeNames == null ? 0 : typeNames.length;
                    // Appends the run of consecutive tag-34 strings to the names already present;
                    // for example, two existing names plus three in a row give five.
                    typeNames = Arrays.copyOf(typeNames == null ? WireFormatNano.EMPTY_STRING_ARRAY : typeNames, i + WireFormatNano.getRepeatedFieldArrayLength(input, 34));
                    for (; i < typeNames.length; i++) {
                        typeNames[i] = input.readString();
                        // The tag between names is consumed here, while the one after the last
                        // name is left to the outer loop.
                        if (i < typeNames.length - 1) input.readTag();
                    }
                    break;
                }
                case 40: parentNode = input.readInt32(); break;
                case 48: parentObject = input.readInt32(); break;
                case 56: allLevels = input.readBool(); break;
                case 66: typeCaption = input.readString(); break;
                case 74: objectCaption = input.readString(); break;
                case 82: notes = input.readString(); break;
                default:
                    // Unknown fields are skipped and not kept; a false result ends parsing at an
                    // end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoScriptObject parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoScriptObject(), data);
    }
}
