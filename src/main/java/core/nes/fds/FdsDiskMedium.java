/*
 * Holds the writable copy of a disk's sides together with an insertion flag, the current side and
 * a head position that advances one byte per read or write. Sides are copied from an FdsDiskImage
 * at construction or on replaceDisk, and a fingerprint of them guards loadSavedSides against save
 * data from another disk. saveState and loadState round-trip the whole state, including written
 * sides, through a versioned binary stream. replaceDisk requires the disk to be ejected first, and
 * reads or writes past the end of a side or with no disk inserted have no effect.
 */
package core.nes.fds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Estado de un disco fisico: lados, cabezal, insercion y persistencia. */
final class FdsDiskMedium {
    /**
     * Written at the start of saveState; loadState accepts versions 2 through STATE_VERSION.
     */
    private static final int STATE_MAGIC = 0x46445350; // FDSP
    private static final int STATE_VERSION = 3;

    private byte[][] sides;
    /**
     * Fingerprint of the disk the current sides came from; replaced by replaceDisk and loadState
     * and compared with save payloads in loadSavedSides.
     */
    private byte[] baseFingerprint;
    /**
     * Fingerprint of the disk given to the constructor; it never changes and is used for version 2
     * states, which carry none.
     */
    private final byte[] initialFingerprint;
    private int currentSide;
    /**
     * Index of the next byte within the current side; reset to 0 on insert, eject and replacement.
     */
    private int position;
    /**
     * Starts true, so a new medium is inserted on side 0 with the head at 0.
     */
    private boolean diskInserted = true;

    FdsDiskMedium(FdsDiskImage image) {
        sides = new byte[image.sideCount()][];
        for (int i = 0; i < sides.length; i++) {
            sides[i] = image.side(i);
        }
        baseFingerprint = FdsDiskFingerprint.compute(sides);
        initialFingerprint = baseFingerprint.clone();
        resetHead();
    }

    /**
     * Throws while a disk is inserted; the replacement stays ejected with currentSide and position
     * reset to 0, and initialFingerprint keeps the constructor's disk.
     */
    void replaceDisk(FdsDiskImage image) {
        if (diskInserted) {
            throw new IllegalStateException("Expulsa el disco antes de reemplazarlo");
        }
        byte[][] replacement = new byte[image.sideCount()][];
        for (int sideIndex = 0; sideIndex < replacement.length; sideIndex++) {
            replacement[sideIndex] = image.side(sideIndex);
        }
        sides = replacement;
        baseFingerprint = FdsDiskFingerprint.compute(sides);
        currentSide = 0;
        position = 0;
    }

    /**
     * Rebuilds an image from the current, possibly written, sides by concatenating them and
     * reparsing the result as raw data with no header.
     */
    FdsDiskImage diskImage() {
        byte[] rawData = new byte[sides.length * FdsDiskImage.SIDE_SIZE];
        for (int sideIndex = 0; sideIndex < sides.length; sideIndex++) {
            byte[] sideData = sides[sideIndex];
            System.arraycopy(sideData, 0, rawData, sideIndex * FdsDiskImage.SIDE_SIZE, sideData.length);
        }
        return FdsDiskImage.parse(rawData);
    }

    void resetHead() { position = 0; }
    boolean hasDisk() { return diskInserted && sides.length > 0; }
    int sideCount() { return sides.length; }
    int currentSide() { return currentSide; }
    boolean isDiskInserted() { return diskInserted; }

    void insertSide(int side) {
        if (side < 0 || side >= sides.length) {
            throw new IllegalArgumentException("Lado FDS fuera de rango: " + side);
        }
        currentSide = side;
        diskInserted = true;
        resetHead();
    }

    void insertNextSide() {
        if (sides.length == 0) {
            throw new IllegalStateException("Disco FDS sin lados");
        }
        // Wraps around: with 2 sides, moving on from side 1 inserts side 0.
        insertSide((currentSide + 1) % sides.length);
    }

    void ejectDisk() {
        diskInserted = false;
        resetHead();
    }

    /**
     * Also true when no disk is inserted, so readNextByte returns 0 and writeNextByte drops its
     * value in that case.
     */
    boolean atEndOfSide() { return !hasDisk() || position >= sides[currentSide].length; }

    int readNextByte() {
        if (atEndOfSide()) {
            return 0;
        }
        // Masks to 0..255 and advances the head; once position reaches the side length (65500 for
        // an image side) reads return 0 and the head stays put.
        return sides[currentSide][position++] & 0xFF;
    }

    void writeNextByte(int value) {
        if (atEndOfSide()) {
            return;
        }
        sides[currentSide][position++] = (byte) value;
    }

    byte[][] copySides() {
        byte[][] copy = new byte[sides.length][];
        for (int i = 0; i < sides.length; i++) {
            copy[i] = sides[i].clone();
        }
        return copy;
    }

    byte[] baseFingerprint() {
        return baseFingerprint.clone();
    }

    void loadSavedSides(FdsDiskSavePayload payload) {
        if (payload == null) {
            return;
        }
        // A missing fingerprint on either side passes this check, so saves without one are loaded
        // onto any disk with the same geometry.
        if (!FdsDiskFingerprint.matches(payload.baseFingerprint(), baseFingerprint)) {
            throw new IllegalArgumentException("Guardado FDS pertenece a otra imagen de disco");
        }
        loadSides(payload.sides());
    }

    /**
     * Every side is validated before any is copied, so a bad payload leaves the disk unchanged;
     * data goes into the existing side arrays.
     */
    private void loadSides(byte[][] savedSides) {
        if (savedSides == null || savedSides.length != sides.length) {
            throw new IllegalArgumentException("Guardado FDS declara "
                    + (savedSides == null ? 0 : savedSides.length)
                    + " lados pero el disco tiene " + sides.length);
        }
        for (int side = 0; side < sides.length; side++) {
            if (savedSides[side] == null || savedSides[side].length != sides[side].length) {
                throw new IllegalArgumentException("Guardado FDS tiene tamano de lado invalido en "
                        + side + ": "
                        + (savedSides[side] == null ? 0 : savedSides[side].length));
            }
        }
        for (int side = 0; side < sides.length; side++) {
            System.arraycopy(savedSides[side], 0, sides[side], 0, sides[side].length);
        }
    }

    /**
     * Layout, all ints big-endian: magic, version, inserted flag, current side, head, side count,
     * then each side's length and bytes, then the fingerprint length and bytes.
     */
    byte[] saveState() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(STATE_MAGIC);
            data.writeInt(STATE_VERSION);
            data.writeBoolean(diskInserted);
            data.writeInt(currentSide);
            data.writeInt(position);
            data.writeInt(sides.length);
            for (byte[] side : sides) {
                data.writeInt(side.length);
                data.write(side);
            }
            data.writeInt(baseFingerprint.length);
            data.write(baseFingerprint);
            return output.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo guardar estado del disco FDS", e);
        }
    }

    void loadState(byte[] state) {
        if (state == null || state.length == 0) {
            return;
        }
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(state));
            int magic = data.readInt();
            int version = data.readInt();
            if (magic != STATE_MAGIC || version < 2 || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado de disco FDS incompatible");
            }
            boolean inserted = data.readBoolean();
            int side = data.readInt();
            int head = data.readInt();
            int sideCount = data.readInt();
            // A head equal to SIDE_SIZE is allowed; atEndOfSide treats it as the end of the side.
            if (sideCount < 1 || sideCount > FdsDiskImage.MAX_SIDE_COUNT
                    || side < 0 || side >= sideCount
                    || head < 0 || head > FdsDiskImage.SIDE_SIZE) {
                throw new IllegalArgumentException("Geometria de estado FDS invalida");
            }
            byte[][] loaded = new byte[sideCount][];
            for (int i = 0; i < loaded.length; i++) {
                int sideLength = data.readInt();
                if (sideLength != FdsDiskImage.SIDE_SIZE) {
                    throw new IllegalArgumentException("Tamano de lado FDS invalido");
                }
                loaded[i] = new byte[sideLength];
                data.readFully(loaded[i]);
            }
            // Los estados de version 2 no guardan huella y usan la del disco inicial.
            byte[] loadedFingerprint = initialFingerprint.clone();
            if (version >= 3) {
                int fingerprintLength = data.readInt();
                // A version 3 fingerprint must be as long as the current one, 32 bytes for
                // SHA-256.
                if (fingerprintLength != baseFingerprint.length) {
                    throw new IllegalArgumentException("Huella FDS invalida");
                }
                loadedFingerprint = new byte[fingerprintLength];
                data.readFully(loadedFingerprint);
            }
            // Fields are assigned only after the whole stream has been parsed, so any failure
            // above leaves the medium as it was.
            sides = loaded;
            baseFingerprint = loadedFingerprint;
            diskInserted = inserted;
            currentSide = side;
            // An ejected state gets its head at 0, the same as after ejectDisk.
            position = inserted ? head : 0;
        } catch (Exception e) {
            throw new IllegalArgumentException("No se pudo cargar estado del disco FDS", e);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
