/*
 * Immutable pair of a base fingerprint and side images; the constructor and both getters make deep
 * copies, so callers never share the stored arrays. Null input becomes an empty fingerprint or an
 * empty side array, while null entries inside sides stay null.
 */
package core.nes.fds;

/** Imagenes de lados capturadas por la unidad, con huella del disco base. */
final class FdsDiskSavePayload {
    private final byte[] baseFingerprint;
    private final byte[][] sides;

    FdsDiskSavePayload(byte[] baseFingerprint, byte[][] sides) {
        this.baseFingerprint = baseFingerprint == null ? new byte[0] : baseFingerprint.clone();
        this.sides = copySides(sides);
    }

    byte[] baseFingerprint() {
        return baseFingerprint.clone();
    }

    byte[][] sides() {
        return copySides(sides);
    }

    private static byte[][] copySides(byte[][] source) {
        if (source == null) {
            return new byte[0][];
        }
        byte[][] copy = new byte[source.length][];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i] == null ? null : source[i].clone();
        }
        return copy;
    }
}
