/*
 * Writes and reads the save format for disk sides: magic, version, side count, a length-prefixed
 * base fingerprint, then each side with its length. deserialize accepts versions 1 and 2; version
 * 1 carries no fingerprint and yields an empty one, which FdsDiskFingerprint.matches treats as
 * matching any disk. Empty input maps to empty output in both directions, so serialize with no
 * sides and deserialize of empty bytes round-trip to a payload with no sides and no fingerprint.
 */
package core.nes.fds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializa y lee los lados modificados de un disco FDS junto con la huella
 * del disco base.
 */
final class FdsDiskSaveData {
    private static final int MAGIC = 0x46445353; // FDSS
    private static final int VERSION = 2;
    private static final int MIN_SUPPORTED_VERSION = 1;
    /**
     * Upper bound on a fingerprint length accepted on read; SHA-256 output is 32 bytes, well
     * inside it.
     */
    private static final int MAX_FINGERPRINT_SIZE = 64;

    private FdsDiskSaveData() {}

    static byte[] serialize(byte[][] sides, byte[] baseFingerprint) {
        if (sides == null || sides.length == 0) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(MAGIC);
            data.writeInt(VERSION);
            data.writeInt(sides.length);
            // The fingerprint sits between the side count and the side data, the same place
            // deserialize reads it.
            writeFingerprint(data, baseFingerprint);
            for (byte[] side : sides) {
                data.writeInt(side.length);
                data.write(side);
            }
            return output.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo serializar guardado FDS", e);
        }
    }

    static FdsDiskSavePayload deserialize(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return new FdsDiskSavePayload(new byte[0], new byte[0][]);
        }
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
            int magic = data.readInt();
            int version = data.readInt();
            if (magic != MAGIC || version < MIN_SUPPORTED_VERSION || version > VERSION) {
                throw new IllegalArgumentException("Guardado FDS incompatible");
            }
            int sideCount = data.readInt();
            // Zero sides is accepted here, whereas FdsDiskMedium.loadSides later rejects a payload
            // whose side count differs from the disk's.
            if (sideCount < 0 || sideCount > FdsDiskImage.MAX_SIDE_COUNT) {
                throw new IllegalArgumentException("Numero de lados FDS invalido: " + sideCount);
            }
            byte[] baseFingerprint = version >= 2 ? readFingerprint(data) : new byte[0];
            byte[][] sides = new byte[sideCount][];
            for (int index = 0; index < sideCount; index++) {
                int size = data.readInt();
                if (size != FdsDiskImage.SIDE_SIZE) {
                    throw new IllegalArgumentException("Tamano de lado FDS invalido: " + size);
                }
                sides[index] = new byte[size];
                data.readFully(sides[index]);
            }
            return new FdsDiskSavePayload(baseFingerprint, sides);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("No se pudo cargar guardado FDS", e);
        }
    }

    private static void writeFingerprint(DataOutputStream data, byte[] fingerprint)
            throws IOException {
        // A null or empty fingerprint is stored as length 0 with no bytes.
        if (!FdsDiskFingerprint.isPresent(fingerprint)) {
            data.writeInt(0);
            return;
        }
        data.writeInt(fingerprint.length);
        data.write(fingerprint);
    }

    private static byte[] readFingerprint(DataInputStream data) throws IOException {
        int length = data.readInt();
        if (length < 0 || length > MAX_FINGERPRINT_SIZE) {
            throw new IllegalArgumentException("Huella FDS invalida: " + length);
        }
        byte[] fingerprint = new byte[length];
        data.readFully(fingerprint);
        return fingerprint;
    }
}
