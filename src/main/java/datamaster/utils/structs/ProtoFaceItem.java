/*
 * Encodes a face item as a protobuf-nano message of three repeated string lists, a repeated list
 * of condition messages and an isRow flag. writeTo and computeSerializedSize visit the same fields
 * in the same order with the same null checks. mergeFrom reads tags until end of input and appends
 * repeated values to whatever is already held. parseFrom and list always start from fresh
 * instances, so nothing from an earlier parse carries over.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A table face (style) item: colours, fonts and the conditions that select it. */
public final class ProtoFaceItem extends MessageNano {
    /**
     * Null elements are dropped on write, so a round trip can shorten the array; the other lists
     * follow the same rule.
     */
    public String[] color;
    public ProtoFaceCond[] conds;
    public String[] font;
    public String[] fontColor;
    public boolean isRow;

    public ProtoFaceItem() {
        clear();
    }

    public ProtoFaceItem clear() {
        color = WireFormatNano.EMPTY_STRING_ARRAY;
        conds = ProtoFaceCond.emptyArray();
        font = WireFormatNano.EMPTY_STRING_ARRAY;
        fontColor = WireFormatNano.EMPTY_STRING_ARRAY;
        isRow = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (color != null) for (String e : color) if (e != null) output.writeString(1, e);
        // writeMessage prefixes each condition with its cached size, which computeSerializedSize
        // refreshes through getSerializedSize; run the size pass after changing a condition, as
        // MessageNano.toByteArray does.
        if (conds != null) for (ProtoFaceCond e : conds) if (e != null) output.writeMessage(2, e);
        if (font != null) for (String e : font) if (e != null) output.writeString(3, e);
        if (fontColor != null) for (String e : fontColor) if (e != null) output.writeString(4, e);
        if (isRow) output.writeBool(5, isRow);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (color != null) for (String e : color) if (e != null) size += CodedOutputByteBufferNano.computeStringSize(1, e);
        if (conds != null) for (ProtoFaceCond e : conds) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(2, e);
        if (font != null) for (String e : font) if (e != null) size += CodedOutputByteBufferNano.computeStringSize(3, e);
        if (fontColor != null) for (String e : fontColor) if (e != null) size += CodedOutputByteBufferNano.computeStringSize(4, e);
        if (isRow) size += CodedOutputByteBufferNano.computeBoolSize(5, isRow);
        return size;
    }

    @Override
    public ProtoFaceItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 10 is field 1 with wire type 2 (1*8+2). The run count covers this tag plus
                // identical tags right after it; with 2 colours held and three tag-10 entries in a
                // row, the array grows to 5 and indices 2 to 4 are filled.
                case 10: {
                    int i = color == null ? 0 : color.length;
                    color = Arrays.copyOf(color == null ? WireFormatNano.EMPTY_STRING_ARRAY : color, i + WireFormatNano.getRepeatedFieldArrayLength(input, 10));
                    for (; i < color.length; i++) {
                        color[i] = input.readString();
                        // Reads the tag of the next entry in the run; it is skipped for the last
                        // entry so the outer readTag sees the following field.
                        if (i < color.length - 1) input.readTag();
                    }
                    break;
                }
                case 18: {
                    int i = conds == null ? 0 : conds.length;
                    conds = Arrays.copyOf(conds == null ? ProtoFaceCond.emptyArray() : conds, i + WireFormatNano.getRepeatedFieldArrayLength(input, 18));
                    for (; i < conds.length; i++) {
                        input.readMessage(conds[i] = new ProtoFaceCond());
                        if (i < conds.length - 1) input.readTag();
                    }
                    break;
                }
                case 26: {
                    int i = font == null ? 0 : font.length;
                    font = Arrays.copyOf(font == null ? WireFormatNano.EMPTY_STRING_ARRAY : font, i + WireFormatNano.getRepeatedFieldArrayLength(input, 26));
                    for (; i < font.length; i++) {
                        font[i] = input.readString();
                        if (i < font.length - 1) input.readTag();
                    }
                    break;
                }
                case 34: {
                    int i = fontColor == null ? 0 : fontColor.length;
                    fontColor = Arrays.copyOf(fontColor == null ? WireFormatNano.EMPTY_STRING_ARRAY : fontColor, i + WireFormatNano.getRepeatedFieldArrayLength(input, 34));
                    for (; i < fontColor.length; i++) {
                        fontColor[i] = input.readString();
                        if (i < fontColor.length - 1) input.readTag();
                    }
                    break;
                }
                // Tag 40 is field 5 as a varint; a repeated occurrence overwrites the earlier
                // value.
                case 40: isRow = input.readBool(); break;
                default:
                    // Unknown fields are skipped and not stored, so writing the item back omits
                    // them.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoFaceItem parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoFaceItem(), data);
    }

    /** Parses one item per element; null when an element cannot be read. */
    public static List<ProtoFaceItem> list(byte[][] data) {
        List<ProtoFaceItem> res = new ArrayList<>();
        try {
            // A null element parses as an item with clear() defaults, and null data gives an empty
            // list; one failure discards the items already parsed.
            if (data != null) for (byte[] e : data) res.add(parseFrom(e == null ? WireFormatNano.EMPTY_BYTES : e));
        } catch (InvalidProtocolBufferNanoException ex) {
            return null;
        }
        return res;
    }
}
