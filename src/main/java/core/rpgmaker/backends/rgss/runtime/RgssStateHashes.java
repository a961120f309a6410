/*
 * Shared SHA-256 utilities: a fresh digest per call, lowercase hex encoding, and a frame
 * fingerprint that streams pixels through a fixed buffer.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 helpers shared by the RGSS state, identity and resource code. */
final class RgssStateHashes {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private RgssStateHashes() { }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // Wrapped as unchecked because every Java platform must provide SHA-256, so reaching
            // this points to a broken runtime rather than bad input.
            throw new IllegalStateException("SHA-256 is unavailable", missing);
        }
    }

    static String hex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // The mask matters because the byte is sign-extended before the shift: (byte) 0xA5 is
            // -91, yet (-91 >>> 4) & 0xF is 0xA, so the pair becomes "a5".
            text[index * 2] = HEX[(bytes[index] >>> 4) & 0xF];
            text[index * 2 + 1] = HEX[bytes[index] & 0xF];
        }
        return new String(text);
    }

    /** Digest of a frame: width and height, then every ARGB pixel, all big-endian. */
    static byte[] frame(int width, int height, int[] argb) {
        MessageDigest digest = sha256();
        ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(width).putInt(height);
        // A null array hashes the two dimensions alone, giving the same digest as an empty array.
        if (argb != null) {
            for (int pixel : argb) {
                // Flushes before a full buffer would overflow; after the 8 dimension bytes, 1022
                // pixels fill the 4096 bytes exactly, and then the buffer restarts empty.
                if (buffer.remaining() < 4) {
                    digest.update(buffer.array(), 0, buffer.position());
                    buffer.clear();
                }
                buffer.putInt(pixel);
            }
        }
        digest.update(buffer.array(), 0, buffer.position());
        return digest.digest();
    }
}
