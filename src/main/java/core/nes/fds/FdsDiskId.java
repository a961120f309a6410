package core.nes.fds;

/**
 * Identidad de lado leida del bloque Disk Info o de memoria CPU.
 */
public final class FdsDiskId {
    /** Tamano de la identidad en bytes. */
    public static final int SIZE = 10;
    /** Offset relativo a la identidad donde se almacena el numero de lado. */
    public static final int DISK_SIDE_OFFSET = 6;
    /**
     * Holds exactly SIZE bytes. It is cloned on the way in and on the way out, so no caller can
     * change it.
     */
    private final byte[] bytes;

    private FdsDiskId(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Crea una identidad a partir del bloque Disk Info. */
    static FdsDiskId fromDiskInfo(byte[] data, int diskInfoOffset) {
        byte[] value = new byte[SIZE];
        // The identity starts 15 bytes into the Disk Info block. The caller must make sure that
        // diskInfoOffset + 25 does not go past the end of data.
        System.arraycopy(data, diskInfoOffset + 15, value, 0, SIZE);
        return new FdsDiskId(value);
    }

    /** Lee una identidad desde memoria CPU. */
    static FdsDiskId fromMemory(FdsHleMemory memory, int address) {
        byte[] value = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Only the low byte of each CPU read is kept.
            value[i] = (byte) memory.readCpu(address + i);
        }
        return new FdsDiskId(value);
    }

    /** Numero de lado almacenado en la identidad. */
    public int sideNumber() {
        return bytes[DISK_SIDE_OFFSET] & 0xFF;
    }

    /** Compara tratando los bytes 0xFF de la identidad buscada como comodines. */
    public boolean matches(FdsDiskId wanted) {
        if (wanted == null) {
            return false;
        }
        for (int i = 0; i < SIZE; i++) {
            // Only bytes of the wanted identity can act as wildcards. A 0xFF byte in this identity
            // must still match exactly.
            int expected = wanted.bytes[i] & 0xFF;
            if (expected == 0xFF) {
                continue;
            }
            if (bytes[i] != wanted.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    /** Devuelve una copia defensiva de la identidad. */
    public byte[] bytes() {
        return bytes.clone();
    }
}
