/*
 * Patches the BIOS image so the entry at $EA84 jumps to code assembled at VRAM_FILL_ROUTINE. That
 * code repeats one value through the PPU data port across a nametable and, on one of its paths,
 * then writes the attribute area. Its loops are built with named labels, and each branch names its
 * target instead of giving an offset.
 */
package core.nes.fds;

/**
 * VRAM fill HLE routine.
 *
 * <p>Fills a nametable, and optionally its attribute table, through the usual
 * $2007 write path.
 */
final class FdsHleVramFillRoutine {
    private static final int VRAM_FILL_ROUTINE = 0xF980;

    private FdsHleVramFillRoutine() {
    }

    static void install(byte[] r) {
        FdsHleBiosWriter.writeJump(r, 0xEA84, VRAM_FILL_ROUTINE);
        // The path that writes attributes and the path that skips them both end at label done, so
        // they share the closing bytes.
        FdsHleBiosProgram.at(VRAM_FILL_ROUTINE)
                .emit(0x85, 0x00)
                .emit(0x86, 0x01)
                .emit(0x84, 0x02)
                .emit(0xAD, 0x02, 0x20)
                .emit(0xA5, 0xFF, 0x29, 0xFB, 0x85, 0xFF, 0x8D, 0x00, 0x20)
                .emit(0xA5, 0x00, 0x8D, 0x06, 0x20)
                .emit(0xA0, 0x00, 0x8C, 0x06, 0x20)
                .emit(0xA2, 0x04, 0xC9, 0x20).branch(0xB0, "fill")
                .emit(0xA6, 0x02)
                .label("fill")
                .emit(0xA5, 0x01)
                .label("byte")
                .emit(0x8D, 0x07, 0x20, 0x88)
                .branch(0xD0, "byte")
                .emit(0xCA).branch(0xD0, "byte")
                .emit(0xA4, 0x02, 0xA5, 0x00, 0xC9, 0x20)
                .branch(0x90, "done")
                .emit(0x69, 0x02, 0x8D, 0x06, 0x20)
                .emit(0xA9, 0xC0, 0x8D, 0x06, 0x20)
                .emit(0xA2, 0x40)
                .label("attributes")
                .emit(0x8C, 0x07, 0x20, 0xCA)
                .branch(0xD0, "attributes")
                .label("done")
                .emit(0xA6, 0x01, 0x60)
                .install(r);
    }
}
