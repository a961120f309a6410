/*
 * Writes opcodes and raw bytes into the BIOS image, mapping CPU addresses to array offsets.
 */
package core.nes.fds;

final class FdsHleBiosWriter {
    static final int BIOS_BASE = 0xE000;

    private FdsHleBiosWriter() {
    }

    static void writeJump(byte[] bios, int origin, int target) {
        int offset = offset(origin);
        bios[offset] = 0x4C;
        bios[offset + 1] = (byte) (target & 0xFF);
        bios[offset + 2] = (byte) ((target >>> 8) & 0xFF);
    }

    static void writeBytes(byte[] bios, int origin, int[] values) {
        int offset = offset(origin);
        for (int index = 0; index < values.length; index++) {
            bios[offset + index] = (byte) values[index];
        }
    }

    static void writeRts(byte[] bios, int origin) {
        bios[offset(origin)] = 0x60;
    }

    /**
     * Only addresses $E000-$FFFF map inside the 8 KB array; lower ones give a negative offset and
     * the write throws.
     */
    private static int offset(int address) {
        return (address & 0xFFFF) - BIOS_BASE;
    }
}
