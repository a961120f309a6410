package core.nes.fds;

import java.lang.reflect.Array;

/**
 * Imagen FDS con lados de tamano `65500`, opcionalmente precedida por
 * una cabecera FDS de 16 bytes. Esta clase es inmutable desde el exterior.
 */
public final class FdsDiskImage {
    /** Tamano fijo de una cabecera externa. */
    public static final int HEADER_SIZE = 16;
    /** Tamano de un lado de disco. */
    public static final int SIDE_SIZE = 65500;
    /** Maximo de lados admitidos. */
    public static final int MAX_SIDE_COUNT = 8;
    /**
     * Every side is exactly SIDE_SIZE bytes long, and there are at most MAX_SIDE_COUNT of them.
     * The array is never shared with callers.
     */
    private final byte[][] sides;
    private final boolean headered;
    private final int declaredSideCount;

    private FdsDiskImage(byte[][] sides, boolean headered, int declaredSideCount) {
        this.sides = sides;
        this.headered = headered;
        this.declaredSideCount = declaredSideCount;
    }

    /**
     * Parsea una imagen validando que el payload sea un multiplo exacto de lados.
     * La cabecera, cuando existe, declara el numero de lados.
     */
    public static FdsDiskImage parse(byte[] data) {
        // Anything shorter than one side is rejected, so a header alone never passes.
        if (data == null || data.length < SIDE_SIZE) {
            throw new IllegalArgumentException("Imagen FDS vacia o demasiado pequena");
        }
        boolean headered = hasHeader(data);
        int payloadOffset = headered ? HEADER_SIZE : 0;
        int payloadSize = data.length - payloadOffset;
        // A headered image must be 16 + n*65500 bytes long. For example, 131016 bytes gives two
        // sides.
        if (payloadSize <= 0 || payloadSize % SIDE_SIZE != 0) {
            throw new IllegalArgumentException("Tamano FDS invalido: " + data.length);
        }
        int sideCount = payloadSize / SIDE_SIZE;
        if (sideCount > MAX_SIDE_COUNT) {
            throw new IllegalArgumentException("Numero de lados FDS invalido: " + sideCount);
        }
        // Byte 4 of the header holds the declared side count. A value of 0 means "undeclared" and
        // falls back to the counted sides.
        int declaredSideCount = headered ? data[4] & 0xFF : sideCount;
        if (headered && declaredSideCount != 0 && declaredSideCount != sideCount) {
            throw new IllegalArgumentException("Cabecera FDS declara " + declaredSideCount
                    + " lados pero el payload contiene " + sideCount);
        }
        // Builds a rectangular array sideCount x SIDE_SIZE.
        byte[][] sides = (byte[][]) Array.newInstance(byte.class, sideCount, SIDE_SIZE);
        for (int i = 0; i < sideCount; i++) {
            System.arraycopy(data, payloadOffset + i * SIDE_SIZE, sides[i], 0, SIDE_SIZE);
        }
        return new FdsDiskImage(sides, headered, declaredSideCount == 0 ? sideCount : declaredSideCount);
    }

    /**
     * Concatena varias imagenes FDS respetando sus lados originales. La salida
     * siempre es raw, sin cabecera externa, y queda limitada al maximo de lados.
     */
    public static FdsDiskImage combine(FdsDiskImage first, FdsDiskImage... additional) {
        if (first == null) {
            throw new IllegalArgumentException("Imagen FDS inicial requerida");
        }
        int totalSides = first.sideCount();
        if (additional != null) {
            for (FdsDiskImage image : additional) {
                if (image == null) {
                    throw new IllegalArgumentException("Imagen FDS adicional requerida");
                }
                totalSides += image.sideCount();
            }
        }
        // The limit is checked on the total, so several images that are each valid can still fail
        // together.
        if (totalSides > MAX_SIDE_COUNT) {
            throw new IllegalArgumentException("Numero de lados FDS invalido: " + totalSides);
        }
        byte[][] sides = (byte[][]) Array.newInstance(byte.class, totalSides, SIDE_SIZE);
        int out = 0;
        out = copySides(first, sides, out);
        if (additional != null) {
            for (FdsDiskImage image : additional) {
                out = copySides(image, sides, out);
            }
        }
        // The output never has a header, and the declared count always equals the real count.
        return new FdsDiskImage(sides, false, totalSides);
    }

    /** Indica si los datos forman una imagen FDS valida. */
    public static boolean isImage(byte[] data) {
        try {
            parse(data);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public int sideCount() { return sides.length; }
    public boolean hasHeader() { return headered; }
    public int declaredSideCount() { return declaredSideCount; }

    /** Copia un lado especifico para evitar mutaciones externas. */
    public byte[] side(int index) {
        if (index < 0 || index >= sides.length) {
            throw new IndexOutOfBoundsException("Lado FDS fuera de rango: " + index);
        }
        return sides[index].clone();
    }

    /** Devuelve el payload FDS sin cabecera. */
    public byte[] rawDiskData() {
        byte[] raw = new byte[sides.length * SIDE_SIZE];
        for (int side = 0; side < sides.length; side++) {
            System.arraycopy(sides[side], 0, raw, side * SIDE_SIZE, SIDE_SIZE);
        }
        return raw;
    }

    /** Detecta la cabecera "FDS\x1A" sin depender de la extension. */
    private static boolean hasHeader(byte[] data) {
        // Needs more than 16 bytes, so that a raw image that happens to start with "FDS\x1A" and
        // has no payload is not mistaken for a headered one.
        return data.length > HEADER_SIZE && data[0] == 'F' && data[1] == 'D' && data[2] == 'S'
                && data[3] == 0x1A;
    }

    /** Copia lados completos hacia la salida concatenada. */
    private static int copySides(FdsDiskImage source, byte[][] destination, int out) {
        for (int side = 0; side < source.sideCount(); side++) {
            destination[out++] = source.side(side);
        }
        return out;
    }
}
