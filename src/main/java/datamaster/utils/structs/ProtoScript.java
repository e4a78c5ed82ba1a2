/*
 * Encodes a script as a protobuf-nano message: five ints, three strings, and two repeated lists of
 * nested object and action messages. writeTo and computeSerializedSize walk the fields in the same
 * order with the same skip rules. Nested messages are written with length prefixes taken from
 * their cached sizes, so the size pass must come before writing. mergeFrom reads tags until end of
 * input, overwriting scalars and appending nested items, and parseFrom parses into a fresh
 * instance.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** A script: header, objects and actions. */
public final class ProtoScript extends MessageNano {
    public int id;
    public int mode;
    public int typeEvent;
    public int type;
    public String strParam1;
    public String strParam2;
    public String strParam3;
    public int attr;
    public ProtoScriptObject[] objects;
    public ProtoScriptAction[] actions;

    public ProtoScript() {
        clear();
    }

    public ProtoScript clear() {
        id = 0;
        mode = 0;
        typeEvent = 0;
        type = 0;
        strParam1 = "";
        strParam2 = "";
        strParam3 = "";
        attr = 0;
        objects = ProtoScriptObject.emptyArray();
        actions = ProtoScriptAction.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Defaults are skipped, so a script with every field at its clear() value encodes to zero
        // bytes.
        if (id != 0) output.writeInt32(1, id);
        if (mode != 0) output.writeInt32(2, mode);
        if (typeEvent != 0) output.writeInt32(3, typeEvent);
        if (type != 0) output.writeInt32(4, type);
        if (strParam1 != null && !strParam1.isEmpty()) output.writeString(5, strParam1);
        if (strParam2 != null && !strParam2.isEmpty()) output.writeString(6, strParam2);
        if (strParam3 != null && !strParam3.isEmpty()) output.writeString(7, strParam3);
        if (attr != 0) output.writeInt32(8, attr);
        // Null entries in objects or actions are skipped, so the written list can be shorter than
        // the array and indices do not survive a round trip.
        if (objects != null) for (ProtoScriptObject e : objects) if (e != null) output.writeMessage(9, e);
        if (actions != null) for (ProtoScriptAction e : actions) if (e != null) output.writeMessage(10, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (mode != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, mode);
        if (typeEvent != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, typeEvent);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, type);
        if (strParam1 != null && !strParam1.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, strParam1);
        if (strParam2 != null && !strParam2.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(6, strParam2);
        if (strParam3 != null && !strParam3.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(7, strParam3);
        if (attr != 0) size += CodedOutputByteBufferNano.computeInt32Size(8, attr);
        // computeMessageSize calls getSerializedSize on each nested item, refreshing the cached
        // size that writeMessage later writes as its prefix.
        if (objects != null) for (ProtoScriptObject e : objects) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(9, e);
        if (actions != null) for (ProtoScriptAction e : actions) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(10, e);
        return size;
    }

    @Override
    public ProtoScript mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: id = input.readInt32(); break;
                case 16: mode = input.readInt32(); break;
                case 24: typeEvent = input.readInt32(); break;
                case 32: type = input.readInt32(); break;
                case 42: strParam1 = input.readString(); break;
                case 50: strParam2 = input.readString(); break;
                case 58: strParam3 = input.readString(); break;
                case 64: attr = input.readInt32(); break;
                // Tag 74 is field 9 length-delimited. The run count covers the tag already read
                // and identical tags immediately after it; a field-9 run broken by another field
                // is read in several passes, each one appending.
                case 74: {
                    int i = objects == null ? 0 : objects.length;
                    objects = Arrays.copyOf(objects == null ? ProtoScriptObject.emptyArray() : objects, i + WireFormatNano.getRepeatedFieldArrayLength(input, 74));
                    for (; i < objects.length; i++) {
                        input.readMessage(objects[i] = new ProtoScriptObject());
                        // Reading the next tag inside the run keeps the position in step with the
                        // count; skipping it on the last entry leaves the outer readTag to see the
                        // following field.
                        if (i < objects.length - 1) input.readTag();
                    }
                    break;
                }
                // Tag 82 is field 10 length-delimited and is handled the same way as objects.
                case 82: {
                    int i = actions == null ? 0 : actions.length;
                    actions = Arrays.copyOf(actions == null ? ProtoScriptAction.emptyArray() : actions, i + WireFormatNano.getRepeatedFieldArrayLength(input, 82));
                    for (; i < actions.length; i++) {
                        input.readMessage(actions[i] = new ProtoScriptAction());
                        if (i < actions.length - 1) input.readTag();
                    }
                    break;
                }
                default:
                    // Unknown fields are skipped and not kept, so re-encoding a parsed script
                    // drops them.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    public static ProtoScript parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoScript(), data);
    }
}
