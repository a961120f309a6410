/*
 * Replaces the BIOS reset handler with a stub that puts the stack top back at $01FF, leaves $53 at
 * $0103 and hands control to the address held in $DFFC–$DFFD.
 */
package core.nes.fds;

final class FdsHleResetRoutine {
    private static final int BIOS_RESET = 0xEE24;
    private static final int BIOS_RESET_BODY = 0xE5C0;

    private FdsHleResetRoutine() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, BIOS_RESET, BIOS_RESET_BODY);
        FdsHleBiosWriter.writeBytes(bios, BIOS_RESET_BODY, new int[]{
                // LDX #$FF / TXS / LDA #'S' / STA $0103 / JMP ($DFFC).
                0xA2, 0xFF, 0x9A, 0xA9, 0x53, 0x8D, 0x03, 0x01, 0x6C, 0xFC, 0xDF
        });
    }
}
