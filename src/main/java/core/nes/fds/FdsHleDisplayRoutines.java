/*
 * Redirects six BIOS entry points to small routines. Each routine changes bits of the byte kept at
 * zero page $FE, saves the result back there and also writes it to PPU register $2001.
 */
package core.nes.fds;

final class FdsHleDisplayRoutines {
    private static final int DISPLAY_ROUTINE_BASE = 0xE020;
    private static final int DISPLAY_ROUTINE_SIZE = 10;

    private FdsHleDisplayRoutines() {
    }

    static void install(byte[] bios) {
        // Entries come in pairs on the same bits: AND #$E7 clears bits 3 and 4, which ORA #$18
        // sets. The next pair works on bit 4 alone, the last pair on bit 3 alone.
        installDisplayMaskRoutine(bios, 0xE161, 0, 0x29, 0xE7);
        installDisplayMaskRoutine(bios, 0xE16B, 1, 0x09, 0x18);
        installDisplayMaskRoutine(bios, 0xE171, 2, 0x29, 0xEF);
        installDisplayMaskRoutine(bios, 0xE178, 3, 0x09, 0x10);
        installDisplayMaskRoutine(bios, 0xE17E, 4, 0x29, 0xF7);
        installDisplayMaskRoutine(bios, 0xE185, 5, 0x09, 0x08);
    }

    private static void installDisplayMaskRoutine(byte[] bios, int entryAddress, int routineIndex, int maskOpcode, int maskValue) {
        // Slots sit back to back from $E020, so index 5 lands at $E020 + 5 × 10 = $E052.
        int routineAddress = DISPLAY_ROUTINE_BASE + routineIndex * DISPLAY_ROUTINE_SIZE;
        FdsHleBiosWriter.writeJump(bios, entryAddress, routineAddress);
        FdsHleBiosWriter.writeBytes(bios, routineAddress, new int[]{
                // LDA $FE / AND/ORA #imm / STA $FE / STA $2001 / RTS.
                0xA5, 0xFE, maskOpcode, maskValue, 0x85, 0xFE, 0x8D, 0x01, 0x20, 0x60
        });
    }
}
