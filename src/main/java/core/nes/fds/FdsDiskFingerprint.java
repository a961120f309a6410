/*
 * Hashes a disk's sides with SHA-256 into a fingerprint that identifies the base image, and
 * compares two fingerprints in a way where a missing one counts as a match.
 */
package core.nes.fds;

import java.security.MessageDigest;
import java.util.Arrays;

final class FdsDiskFingerprint {
    private static final String DIGEST_ALGORITHM = "SHA-256";

    private FdsDiskFingerprint() {
    }

    /**
     * The side count is hashed first, then each side's length (-1 for a null side) before its
     * bytes, so one 2-byte side and two 1-byte sides with the same bytes give different digests; a
     * null array hashes nothing and yields the digest of empty input.
     */
    static byte[] compute(byte[][] sides) {
        try {
            MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            if (sides != null) {
                updateInt(digest, sides.length);
                for (byte[] side : sides) {
                    updateInt(digest, side == null ? -1 : side.length);
                    if (side != null) {
                        digest.update(side);
                    }
                }
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo calcular huella FDS", e);
        }
    }

    static boolean isPresent(byte[] fingerprint) {
        return fingerprint != null && fingerprint.length > 0;
    }

    static boolean matches(byte[] first, byte[] second) {
        // True when either fingerprint is null or empty, so data without a fingerprint is accepted
        // by any disk; only two present fingerprints are compared byte by byte.
        return !isPresent(first) || !isPresent(second) || Arrays.equals(first, second);
    }

    private static void updateInt(MessageDigest digest, int value) {
        // Feeds the int big-endian: 2 becomes 00 00 00 02, and -1 becomes FF FF FF FF.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
