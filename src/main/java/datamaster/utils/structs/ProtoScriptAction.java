/*
 * Holds one script action as a protobuf nano message, made of seven scalar fields and two repeated
 * sub-messages: conditions as field 8 and file entries as field 9. clear resets every field to its
 * default and marks the cached size stale. writeTo and computeSerializedSize walk the fields in
 * the same order with the same skip rules, so the size MessageNano caches matches the bytes
 * actually written. mergeFrom reads tags until the input ends, overwriting scalars and appending
 * to the two arrays, and parseFrom runs it on a fresh instance.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** A script action with its conditions and file operations. */
public final class ProtoScriptAction extends MessageNano {
    /**
     * Zero-length, so one instance can be shared by every empty message without any of them
     * changing another's contents.
     */
    private static final ProtoScriptAction[] EMPTY_ARRAY = new ProtoScriptAction[0];

    public static ProtoScriptAction[] emptyArray() {
        return EMPTY_ARRAY;
    }

    public int id;
    public int type;
    public int object;
    public String mess;
    public String notes;
    public int parent;
    public int order;
    public ProtoScriptActionCond[] conds;
    public ProtoScriptActionFile[] fileConds;

    public ProtoScriptAction() {
        clear();
    }

    public ProtoScriptAction clear() {
        id = 0;
        type = 0;
        object = 0;
        mess = "";
        notes = "";
        parent = 0;
        order = 0;
        conds = ProtoScriptActionCond.emptyArray();
        fileConds = ProtoScriptActionFile.emptyArray();
        // -1 tells MessageNano the size is unknown and must be recomputed on the next
        // getSerializedSize call.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Fields holding their default (0 or the empty string) are left out of the output, and a
        // reader gets the same value back because clear starts from these defaults. For example,
        // id = 300 costs one tag byte plus two varint bytes, three in all.
        if (id != 0) output.writeInt32(1, id);
        if (type != 0) output.writeInt32(2, type);
        if (object != 0) output.writeInt32(3, object);
        if (mess != null && !mess.isEmpty()) output.writeString(4, mess);
        if (notes != null && !notes.isEmpty()) output.writeString(5, notes);
        if (parent != 0) output.writeInt32(6, parent);
        if (order != 0) output.writeInt32(7, order);
        // Each non-null element becomes its own length-prefixed field-8 entry, and null elements
        // are dropped without notice.
        if (conds != null) for (ProtoScriptActionCond e : conds) if (e != null) output.writeMessage(8, e);
        if (fileConds != null) for (ProtoScriptActionFile e : fileConds) if (e != null) output.writeMessage(9, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Every condition here must match the one in writeTo, or the cached size disagrees with
        // the bytes written and nested encoding breaks.
        int size = super.computeSerializedSize();
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        if (object != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, object);
        if (mess != null && !mess.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, mess);
        if (notes != null && !notes.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, notes);
        if (parent != 0) size += CodedOutputByteBufferNano.computeInt32Size(6, parent);
        if (order != 0) size += CodedOutputByteBufferNano.computeInt32Size(7, order);
        if (conds != null) for (ProtoScriptActionCond e : conds) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(8, e);
        if (fileConds != null) for (ProtoScriptActionFile e : fileConds) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(9, e);
        return size;
    }

    @Override
    public ProtoScriptAction mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag is field number times 8 plus wire type, so 8 is field 1 as a varint and 66 is
            // field 8 length-delimited. A tag of 0 means the input is exhausted.
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: id = input.readInt32(); break;
                case 16: type = input.readInt32(); break;
                case 24: object = input.readInt32(); break;
                case 34: mess = input.readString(); break;
                case 42: notes = input.readString(); break;
                case 48: parent = input.readInt32(); break;
                case 56: order = input.readInt32(); break;
                case 66: {
                    // Appends rather than replaces, so existing conditions stay and the new ones
                    // follow them. getRepeatedFieldArrayLength counts the run of consecutive
                    // tag-66 entries without consuming them; three in a row grows a 2-element
                    // array to 5.
                    int i = conds == null ? 0 : conds.length;
                    conds = Arrays.copyOf(conds == null ? ProtoScriptActionCond.emptyArray() : conds, i + WireFormatNano.getRepeatedFieldArrayLength(input, 66));
                    for (; i < conds.length; i++) {
                        input.readMessage(conds[i] = new ProtoScriptActionCond());
                        // Consumes the tag only between elements, because after the last one the
                        // outer loop reads the next tag itself.
                        if (i < conds.length - 1) input.readTag();
                    }
                    break;
                }
                case 74: {
                    int i = fileConds == null ? 0 : fileConds.length;
                    fileConds = Arrays.copyOf(fileConds == null ? ProtoScriptActionFile.emptyArray() : fileConds, i + WireFormatNano.getRepeatedFieldArrayLength(input, 74));
                    for (; i < fileConds.length; i++) {
                        input.readMessage(fileConds[i] = new ProtoScriptActionFile());
                        if (i < fileConds.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    // Unknown fields are skipped rather than stored in any field here. A false
                    // result comes from an end-group tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoScriptAction parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException when the data is truncated or malformed.
        return MessageNano.mergeFrom(new ProtoScriptAction(), data);
    }
}
