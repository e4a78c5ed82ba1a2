/*
 * Streams a file to a connection in fixed-size chunks, one chunk per call. The stream, the running
 * offset and a reused read buffer are held across calls. While the offset is below the expected
 * size, the instance stores itself on the ConnectItem so the next request can continue from it.
 * Once the size is reached, the stream is closed, the connection's reference is cleared and the
 * file token is removed from the inode.
 */
package datamaster.db.files;

import datamaster.db.clients.ConnectItem;
import datamaster.utils.DMUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.util.Arrays;

public class FilePartial {

    private final String currentName;

    private FilePartial(String name) {
        currentName = name;
        currentOffset = 0;
    }

    /**
     * Returns null, after logging, if the stream cannot be opened, so callers must check before
     * use.
     */
    static FilePartial read(String name, String filePath) {
        try {
            FilePartial partial = new FilePartial(name);
            partial.currentInput = new FileInputStream(filePath);
            return partial;
        } catch (Exception ex) {
            DMUtils.toLog("FilePartial.read", ex, new Object[]{name, filePath});
        }
        return null;
    }

    private FileInputStream currentInput = null;
    private long currentOffset;
    private byte[] currentInputBuffer = null;

    /**
     * Example: size 10 and partSize 4 give offsets 4, 8 and 12, so the third call ends the
     * transfer and drops the token for id.
     */
    byte[] processPart(String id, int partSize, long size, ConnectItem con) {
        byte[] buf = part(con, partSize);
        if (!finished(size)) {
            con.setFilePart(this);
        } else {
            con.setFilePart(null);
            con.inode().delFileToken(id);
        }
        return buf;
    }

    private byte[] part(ConnectItem con, int partSize) {
        byte[] buf = next(partSize);
        if (buf == null){
            con.setFilePart(null);
        }
        return buf;
    }

    private void close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (Exception ex) {
            DMUtils.toLog("FilePartial.close", ex, new Object[]{currentName});
        }
    }

    /**
     * Closes the stream at most once, because the field is nulled and close skips null.
     */
    private boolean finished(long size) {
        if (currentOffset >= size) {
            close(currentInput);
            currentInput = null;
        }
        return currentOffset >= size;
    }

    private byte[] next(int partSize) {
        try {
            if (currentInput == null) return null;
            // The same array is returned on every full read while partSize is unchanged, so each
            // chunk must be consumed before the next read overwrites it. A short read returns a
            // copy of the bytes read; an end of file before the size counts as a failed read.
            if (currentInputBuffer == null || currentInputBuffer.length != partSize)
                currentInputBuffer = new byte[partSize];
            int numRead = currentInput.read(currentInputBuffer, 0, partSize);
            if (numRead < 0)
                throw new EOFException(currentName);
            currentOffset += numRead;
            if (numRead < partSize)
                return Arrays.copyOf(currentInputBuffer, numRead);
        } catch (Exception ex) {
            DMUtils.toLog("FilePartial.next", ex, new Object[]{currentName, partSize});
            // A failed read makes this call return null, and every later call returns null too,
            // because the stream is gone.
            currentInputBuffer = null;
            close(currentInput);
            currentInput = null;
        }
        return currentInputBuffer;
    }
}
