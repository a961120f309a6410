/*
 * Holds the CPU's 2 KiB work RAM. Masking with 0x07FF mirrors it, so $0000, $0800 and $1800 all
 * reach index 0.
 */
package core.nes.memory;

/** Los 2 KiB de RAM interna se espejan hasta $1FFF en el bus NES. */
public final class InternalRam {
    private final byte[] data = new byte[2 * 1024];

    public int read(int address) {
        return data[address & 0x07FF] & 0xFF;
    }

    public void write(int address, int value) {
        data[address & 0x07FF] = (byte) value;
    }

    public void clear() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
    }

    public byte[] saveState() {
        return data.clone();
    }

    public void loadState(byte[] saved) {
        if (saved == null) {
            return;
        }
        // Null is ignored, and a short array overwrites only its prefix, leaving the rest
        // unchanged.
        System.arraycopy(saved, 0, data, 0, Math.min(saved.length, data.length));
    }
}
