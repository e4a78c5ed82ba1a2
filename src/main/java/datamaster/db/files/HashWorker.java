/*
 * Computes a digest of a byte array and can render it as lowercase hex. The name "RSA" selects
 * SHA-1 from the JDK, and names beginning with a GOST prefix select a Bouncy Castle GOST 34.11
 * digest. Any other name gives null bytes, which calc turns into an empty string. calc hex-encodes
 * SHA-1 and the 2012 digests in their natural byte order and all other GOST results in reversed
 * byte order.
 */
package datamaster.db.files;

import datamaster.utils.DMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;

public class HashWorker {
    private static final String HEXES = "0123456789abcdef";

    /**
     * dig must equal the digest's output length, since doFinal writes that many bytes into newKey;
     * any exception becomes null.
     */
    private static byte[] bcHashBytes(byte[] input, ExtendedDigest digest, int dig) {
        try {
            byte[] newKey = new byte[dig];
            digest.update(input, 0, input.length);
            digest.doFinal(newKey, 0);
            return newKey;
        } catch (Exception ex) {
            return null;
        }
    }

    static byte[] calcBytes(String algo, byte[] data) {
        if ("RSA".equals(algo)) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // Reading the stream to its end passes every byte through md, so the loop body can
                // stay empty.
                try (InputStream is = new ByteArrayInputStream(data);
                     DigestInputStream dis = new DigestInputStream(is, md)) {
                    byte[] buffer = new byte[4096];
                    while (dis.read(buffer) > -1) ;
                }
                return md.digest();
            } catch (Exception ex) {
                DMUtils.toLog("HashWorker.calc", ex, new Object[]{algo});
                return null;
            }
        }
        if (algo.startsWith("ГОСТ") || algo.startsWith("GOST") || algo.startsWith("ECGOST")) {
            Object hasher = null;
            int dig = 32;
            // Names containing 34.10-2001 or GOST3410 take the 32-byte GOST3411Digest. Names
            // containing 34.10-2012 or GOST3411 pick a size by substring, so "GOST3411_2012_512"
            // gives the 512-bit digest with dig 64. A 2012 name without 256 or 512 leaves hasher
            // null and yields null.
            if (!algo.contains("34.10-2001") && !algo.contains("GOST3410")) {
                if (algo.contains("34.10-2012") || algo.contains("GOST3411")) {
                    if (algo.contains("256")) {
                        hasher = new GOST3411_2012_256Digest();
                    } else if (algo.contains("512")) {
                        hasher = new GOST3411_2012_512Digest();
                        dig = 64;
                    }
                }
            } else {
                hasher = new GOST3411Digest();
            }
            return hasher == null ? null : bcHashBytes(data, (ExtendedDigest) hasher, dig);
        }
        return null;
    }

    static String calc(String algo, byte[] bytes) {
        byte[] data = calcBytes(algo, bytes);
        // Null or empty digests from unsupported names or failures become "", not null.
        if (DMUtils.isEmpty(data)) {
            return "";
        }
        if ("RSA".equals(algo) || algo.contains("34.10-2012") || algo.contains("GOST3411")) {
            return toHexSH1(data);
        }
        // Only the remaining GOST names reach this point, and their bytes are written in reverse
        // order.
        int dig = algo.contains("512") ? 64 : 32;
        return convert(data, dig);
    }

    private static String toHexSH1(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking stops sign extension, so byte -1 becomes "ff" rather than "ffffffff", and
            // single-digit values are zero-padded, so 0x0a gives "0a".
            String hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    // Hex-encodes the first dig bytes in reverse order
    private static String convert(byte[] hash, int dig) {
        // A hash shorter than dig yields null instead of an index error.
        if (hash == null || hash.length < dig) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dig; i++) {
            byte b = hash[dig - 1 - i];
            // High nibble first, so 0xA7 becomes "a7".
            sb.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return sb.toString();
    }
}
