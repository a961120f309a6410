/*
 * Redirects the BIOS entry at VRAM_STRUCT_WRITE to a body assembled at VRAM_STRUCT_BODY, and
 * overwrites the bytes at $E93C with a buffer-full check. The body loops at label main over a
 * stream of PPU write entries. Each entry leads to one of four places: done, callStruct,
 * returnStruct, or a normal entry. A normal entry either copies bytes (copyLoop) or repeats one
 * byte (fillLoop). After a normal entry, advancePointerByA moves the stream pointer past it and
 * control returns to main. callStruct switches the stream to another struct and returnStruct
 * switches back, which is what lets structs nest.
 */
package core.nes.fds;

/**
 * VRAM struct HLE routines.
 *
 * <p>Implements the BIOS writer for compact PPU write streams, including
 * nested struct calls and returns, and patches the VRAM buffer overflow check.
 */
final class FdsHleVramStructRoutine {
    /**
     * Start of the assembled body; the body runs from here for as many bytes as vramStructProgram
     * emits.
     */
    private static final int VRAM_STRUCT_BODY = 0xF200;
    /**
     * BIOS entry that receives the jump, so any code calling this address runs VRAM_STRUCT_BODY
     * instead.
     */
    private static final int VRAM_STRUCT_WRITE = 0xE7BB;

    private FdsHleVramStructRoutine() {
    }

    /**
     * Writes three separate regions of rom: the jump, the body, and the bytes at $E93C. None of
     * them overlap, so the order of the writes does not affect the result.
     */
    static void install(byte[] rom) {
        FdsHleBiosWriter.writeJump(rom, VRAM_STRUCT_WRITE, VRAM_STRUCT_BODY);
        // vramStructProgram only builds the program; nothing reaches rom until install is called
        // on the result.
        vramStructProgram().install(rom);
        // Buffer-full check: terminate the buffer and return 1 to the caller's caller.
        FdsHleBiosWriter.writeBytes(rom, 0xE93C, new int[]{
                0xE8, 0xEC, 0x00, 0x03, 0x90, 0x0C,
                0xAE, 0x01, 0x03, 0xA9, 0xFF, 0x9D, 0x02, 0x03,
                0x68, 0x68, 0xA9, 0x01, 0x60});
    }

    /**
     * Each dispatch test branches over an absoluteLabel jump. This means done, callStruct and
     * returnStruct are reached by absolute address, whatever their distance from the test.
     */
    private static FdsHleBiosProgram vramStructProgram() {
        // Code ahead of label main runs once per call. main is the re-entry point after every
        // entry, including after callStruct and returnStruct, so any per-entry step must come
        // after it. advancePointerByA sits after done and is reached only through absoluteLabel
        // calls, never by falling through.
        return FdsHleBiosProgram.at(VRAM_STRUCT_BODY)
                .emit(0xBA)
                .emit(0xBD, 0x01, 0x01)
                .emit(0x18)
                .emit(0x69, 0x01)
                .emit(0x85, 0x00)
                .emit(0xBD, 0x02, 0x01)
                .emit(0x69, 0x00)
                .emit(0x85, 0x01)
                .emit(0xBD, 0x01, 0x01)
                .emit(0x18)
                .emit(0x69, 0x02)
                .emit(0x9D, 0x01, 0x01)
                .emit(0xBD, 0x02, 0x01)
                .emit(0x69, 0x00)
                .emit(0x9D, 0x02, 0x01)
                .emit(0xA0, 0x00)
                .emit(0xB1, 0x00)
                .emit(0xAA)
                .emit(0xC8)
                .emit(0xB1, 0x00)
                .emit(0x85, 0x01)
                .emit(0x86, 0x00)
                .emit(0xA5, 0xFF)
                .emit(0x29, 0xFB)
                .emit(0x85, 0xFF)
                .emit(0x8D, 0x00, 0x20)
                .label("main")
                .emit(0xAE, 0x02, 0x20)
                .emit(0xA0, 0x00)
                .emit(0xB1, 0x00)
                .branch(0x10, "notTerminator")
                .absoluteLabel(0x4C, "done")
                .label("notTerminator")
                .emit(0xC9, 0x4C)
                .branch(0xD0, "notCall")
                .absoluteLabel(0x4C, "callStruct")
                .label("notCall")
                .emit(0xC9, 0x60)
                .branch(0xD0, "normalEntry")
                .absoluteLabel(0x4C, "returnStruct")
                .label("normalEntry")
                .emit(0x8D, 0x06, 0x20)
                .emit(0xC8)
                .emit(0xB1, 0x00)
                .emit(0x8D, 0x06, 0x20)
                .emit(0xC8)
                .emit(0xB1, 0x00)
                .emit(0x85, 0x02)
                .emit(0x29, 0x3F)
                .branch(0xD0, "countReady")
                .emit(0xA9, 0x40)
                .label("countReady")
                .emit(0x85, 0x03)
                .emit(0xA5, 0x02)
                .emit(0x29, 0x80)
                .branch(0xF0, "incrementOne")
                .emit(0xA5, 0xFF)
                .emit(0x09, 0x04)
                .absoluteLabel(0x4C, "storeCtrl")
                .label("incrementOne")
                .emit(0xA5, 0xFF)
                .emit(0x29, 0xFB)
                .label("storeCtrl")
                .emit(0x85, 0xFF)
                .emit(0x8D, 0x00, 0x20)
                .emit(0xA5, 0x02)
                .emit(0x29, 0x40)
                .branch(0xD0, "fillEntry")
                .emit(0xC8)
                .label("copyLoop")
                .emit(0xB1, 0x00)
                .emit(0x8D, 0x07, 0x20)
                .emit(0xC8)
                .emit(0xC6, 0x03)
                .branch(0xD0, "copyLoop")
                .emit(0x98)
                .absoluteLabel(0x20, "advancePointerByA")
                .absoluteLabel(0x4C, "main")
                .label("fillEntry")
                .emit(0xC8)
                .emit(0xB1, 0x00)
                .emit(0x85, 0x04)
                .emit(0xC8)
                .emit(0xA5, 0x04)
                .label("fillLoop")
                .emit(0x8D, 0x07, 0x20)
                .emit(0xC6, 0x03)
                .branch(0xD0, "fillLoop")
                .emit(0x98)
                .absoluteLabel(0x20, "advancePointerByA")
                .absoluteLabel(0x4C, "main")
                .label("callStruct")
                .emit(0xA5, 0x00)
                .emit(0x18)
                .emit(0x69, 0x03)
                .emit(0xAA)
                .emit(0xA5, 0x01)
                .emit(0x69, 0x00)
                .emit(0x48)
                .emit(0x8A)
                .emit(0x48)
                .emit(0xA0, 0x01)
                .emit(0xB1, 0x00)
                .emit(0xAA)
                .emit(0xC8)
                .emit(0xB1, 0x00)
                .emit(0x85, 0x01)
                .emit(0x86, 0x00)
                .absoluteLabel(0x4C, "main")
                .label("returnStruct")
                .emit(0x68)
                .emit(0x85, 0x00)
                .emit(0x68)
                .emit(0x85, 0x01)
                .absoluteLabel(0x4C, "main")
                .label("done")
                .emit(0x60)
                .label("advancePointerByA")
                .emit(0x18)
                .emit(0x65, 0x00)
                .emit(0x85, 0x00)
                .branch(0x90, "advanceDone")
                .emit(0xE6, 0x01)
                .label("advanceDone")
                .emit(0x60);
    }

}
