package core.nes.fds;

/**
 * Patches BIOS entry points so disk access routines return success at once instead of driving the
 * drive hardware.
 */
final class FdsHleDiskAccessRoutines {
    private static final int LOAD_FILES = 0xE1F8;
    private static final int LOAD_FILES_BODY = 0xE600;
    private static final int APPEND_FILE = 0xE237;
    private static final int WRITE_FILE = 0xE239;
    private static final int WRITE_FILE_BODY = 0xE620;

    private FdsHleDiskAccessRoutines() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, LOAD_FILES, LOAD_FILES_BODY);
        // Adds 4 to the return address on the stack so the caller resumes after its two inline
        // 16-bit pointers, then returns A=0 and Y=0.
        FdsHleBiosWriter.writeBytes(bios, LOAD_FILES_BODY, new int[]{
                // TSX / CLC / LDA $0101,X / ADC #$04 / STA $0101,X / LDA $0102,X / ADC #$00 / STA $0102,X
                // / LDA #$00 / LDY #$00 / RTS.
                0xBA, 0x18, 0xBD, 0x01, 0x01, 0x69, 0x04, 0x9D,
                0x01, 0x01, 0xBD, 0x02, 0x01, 0x69, 0x00, 0x9D,
                0x02, 0x01, 0xA9, 0x00, 0xA0, 0x00, 0x60
        });
        // Must run before the WRITE_FILE body is written; the five bytes at APPEND_FILE also cover
        // the three-byte WRITE_FILE entry at APPEND_FILE+2.
        installOverlappingWriteFileEntries(bios);
        installSkipInlineSuccess(bios, WRITE_FILE, WRITE_FILE_BODY, 4);
        // These raw disk entries become bare RTS; FdsHleRawDiskRoutines handles these same
        // addresses.
        FdsHleBiosWriter.writeRts(bios, 0xE484);
        FdsHleBiosWriter.writeRts(bios, 0xE4DA);
        FdsHleBiosWriter.writeRts(bios, 0xE4DC);
    }

    private static void installOverlappingWriteFileEntries(byte[] bios) {
        // APPEND_FILE runs through two NOPs into the WRITE_FILE entry, which
        // jumps to the shared body.
        FdsHleBiosWriter.writeBytes(bios, APPEND_FILE, new int[]{0xEA, 0xEA, 0x4C, 0x20, 0xE6});
    }

    /**
     * Adds argumentBytes to the stacked return address as a 16-bit sum, low byte then high byte
     * with carry, so the inline arguments are skipped.
     */
    private static void installSkipInlineSuccess(byte[] bios, int entryAddress, int bodyAddress, int argumentBytes) {
        // WRITE_FILE already has its jump from installOverlappingWriteFileEntries; writing it
        // again here would be redundant.
        if (entryAddress != 0xE239) {
            FdsHleBiosWriter.writeJump(bios, entryAddress, bodyAddress);
        }
        FdsHleBiosWriter.writeBytes(bios, bodyAddress, new int[]{
                // TSX / CLC / LDA $0101,X / ADC #lo / STA $0101,X / LDA $0102,X / ADC #hi / STA $0102,X
                // / LDA #$00 / LDY #$00 / RTS.
                0xBA, 0x18, 0xBD, 0x01, 0x01, 0x69, argumentBytes & 0xFF,
                0x9D, 0x01, 0x01, 0xBD, 0x02, 0x01,
                0x69, (argumentBytes >>> 8) & 0xFF, 0x9D, 0x02, 0x01, 0xA9, 0x00, 0xA0, 0x00, 0x60
        });
    }
}
