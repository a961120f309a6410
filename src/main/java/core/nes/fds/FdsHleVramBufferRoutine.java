package core.nes.fds;

/**
 * VRAM record/buffer HLE routines.
 *
 * <p>Covers record decoding, nametable buffer application, and multi-row
 * nametable queue production into the in-RAM VRAM buffer.
 */
final class FdsHleVramBufferRoutine {
    /**
     * CPU addresses where each routine body is emitted. The jumps written in install point at
     * them, so changing one constant moves both the body and every jump to it.
     */
    private static final int WRITE = 0xFA80;
    private static final int PREPARE = 0xFB00;
    private static final int PREPARE_ROWS = 0xFB20;
    private static final int PRODUCER = 0xFB60;

    private FdsHleVramBufferRoutine() {
    }

    /**
     * Redirects BIOS entry points in r to the bodies below and then writes those bodies. r is
     * changed in place.
     */
    static void install(byte[] r) {
        FdsHleBiosWriter.writeJump(r, 0xE86A, WRITE);
        FdsHleBiosWriter.writeJump(r, 0xE8D2, PREPARE);
        FdsHleBiosWriter.writeJump(r, 0xE8E1, PREPARE_ROWS);
        // The last three bytes of this program are a jump whose operand bytes spell PRODUCER's
        // address (0x60, 0xFB). Moving PRODUCER means editing those bytes by hand.
        FdsHleBiosProgram.at(PREPARE)
                .emit(0x85, 0x03, 0x86, 0x02, 0x84, 0x04)
                .emit(0x20, 0x44, 0xE8)
                .emit(0xA0, 0xFF, 0xA9, 0x01)
                .emit(0x4C, 0x60, 0xFB)
                .install(r);
        // Like PREPARE, this ends by jumping into PRODUCER with hard-coded operand bytes, so it
        // must change together with PRODUCER.
        FdsHleBiosProgram.at(PREPARE_ROWS)
                .emit(0x85, 0x03, 0x86, 0x02, 0x20, 0x44, 0xE8)
                .emit(0xA0, 0x00, 0xB1, 0x00, 0x29, 0x0F, 0x85, 0x04)
                .emit(0xB1, 0x00, 0x4A, 0x4A, 0x4A, 0x4A)
                .emit(0x4C, 0x60, 0xFB)
                .install(r);

        // Appends rows to the VRAM buffer at $0302 (end index in $0301).
        // Inputs:
        //   A -> $05 = row count
        //   $02/$03 = PPU address (low/high) of the first row, advanced by 32 per row
        //   $04     = row data length
        //   $00/$01 = source pointer read through ($00),Y
        // The buffer is terminated with $FF.
        FdsHleBiosProgram.at(PRODUCER)
                .emit(0x85, 0x05, 0xAE, 0x01, 0x03)
                .label("row")
                    .emit(0xA5, 0x03, 0x9D, 0x02, 0x03, 0x20, 0x3C, 0xE9)
                    .emit(0xA5, 0x02, 0x9D, 0x02, 0x03, 0x20, 0x3C, 0xE9)
                    .emit(0xA5, 0x04, 0x85, 0x06, 0x9D, 0x02, 0x03)
                    .label("byte")
                        .emit(0x20, 0x3C, 0xE9, 0xC8, 0xB1, 0x00, 0x9D, 0x02, 0x03, 0xC6, 0x06)
                        .branch(0xD0, "byte")
                    .emit(0x20, 0x3C, 0xE9, 0x8E, 0x01, 0x03)
                    .emit(0x18, 0xA9, 0x20, 0x65, 0x02, 0x85, 0x02, 0xA9, 0x00, 0x65, 0x03, 0x85, 0x03)
                    .emit(0xC6, 0x05)
                    .branch(0xD0, "row")
                .emit(0xA9, 0xFF, 0x9D, 0x02, 0x03, 0x60)
                .install(r);

        // Flushes the VRAM buffer at $0302 to the PPU and resets it.
        FdsHleBiosProgram.at(WRITE)
                .emit(0xA5, 0xFF, 0x29, 0xFB, 0x85, 0xFF, 0x8D, 0x00, 0x20)
                .emit(0xAE, 0x02, 0x20)
                .emit(0xA0, 0x00)
                .label("entry")
                    .emit(0xB9, 0x02, 0x03).branch(0x30, "done")
                    .emit(0x48, 0x8D, 0x06, 0x20, 0xC8, 0xB9, 0x02, 0x03, 0x8D, 0x06, 0x20)
                    .emit(0xC8, 0xBE, 0x02, 0x03)
                    .label("byte")
                        .emit(0xC8, 0xB9, 0x02, 0x03, 0x8D, 0x07, 0x20, 0xCA)
                        .branch(0xD0, "byte")
                    .emit(0x68, 0xC9, 0x3F).branch(0xD0, "advance")
                    .emit(0x8D, 0x06, 0x20, 0x8E, 0x06, 0x20, 0x8E, 0x06, 0x20, 0x8E, 0x06, 0x20)
                    .label("advance")
                    .emit(0xC8)
                    .absoluteLabel(0x4C, "entry")
                .label("done")
                .emit(0x8D, 0x02, 0x03, 0xA9, 0x00, 0x8D, 0x01, 0x03, 0x60)
                .install(r);
    }
}
