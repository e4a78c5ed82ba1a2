/*
 * Decodes repeated int32 fields for the message classes, appending new values after any already
 * held; unpacked handles one tag per value and packed handles a length-delimited block.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;
import java.util.Arrays;

/** Reads a repeated int32 field, one value per tag or packed, onto the values read so far. */
final class ProtoInts {

    private ProtoInts() {
    }

    static int[] unpacked(CodedInputByteBufferNano input, int[] arr, int tag) throws IOException {
        int i = arr == null ? 0 : arr.length;
        // The caller has already read the first tag, and the count covers it plus identical tags
        // directly after it.
        arr = Arrays.copyOf(arr == null ? WireFormatNano.EMPTY_INT_ARRAY : arr, i + WireFormatNano.getRepeatedFieldArrayLength(input, tag));
        for (; i < arr.length; i++) {
            arr[i] = input.readInt32();
            if (i < arr.length - 1) input.readTag();
        }
        return arr;
    }

    static int[] packed(CodedInputByteBufferNano input, int[] arr) throws IOException {
        // Values are counted in a first pass and reread after rewinding, since the block length
        // gives bytes, not a count; a 3-byte block of one-byte varints yields 3. popLimit then
        // restores the enclosing limit.
        int limit = input.pushLimit(input.readRawVarint32()), start = input.getPosition(), count = 0;
        for (; input.getBytesUntilLimit() > 0; count++) input.readInt32();
        input.rewindToPosition(start);
        int i = arr == null ? 0 : arr.length;
        arr = Arrays.copyOf(arr == null ? WireFormatNano.EMPTY_INT_ARRAY : arr, i + count);
        for (; i < arr.length; i++) arr[i] = input.readInt32();
        input.popLimit(limit);
        return arr;
    }
}
