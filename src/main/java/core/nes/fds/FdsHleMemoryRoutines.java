package core.nes.fds;

final class FdsHleMemoryRoutines {
    private static final int MEM_FILL_BODY = 0xE500;
    private static final int JUMP_ENGINE_BODY = 0xE540;
    private static final int MEM_FILL = 0xEAD2;
    private static final int JUMP_ENGINE = 0xEAFD;

    private FdsHleMemoryRoutines() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, MEM_FILL, MEM_FILL_BODY);
        memFillProgram().install(bios);

        FdsHleBiosWriter.writeJump(bios, JUMP_ENGINE, JUMP_ENGINE_BODY);
        jumpEngineProgram().install(bios);
    }

    /**
     * Inputs are A=value, X=first page and Y=last page. Zero page $00-$03 is used as a pointer and
     * counters.
     */
    private static FdsHleBiosProgram memFillProgram() {
        return FdsHleBiosProgram.at(MEM_FILL_BODY)
                .emit(0x85, 0x03) // STA $03
                .emit(0x86, 0x01) // STX $01
                .emit(0x84, 0x02) // STY $02
                .emit(0xA9, 0x00) // LDA #0
                .emit(0x85, 0x00) // STA $00
                .emit(0xE4, 0x02) // CPX $02
                .branch(0xF0, "fillPage") // BEQ: first page equals last page ...
                .branch(0x90, "fillPage") // BCC: ... or is below it, then fill.
                .emit(0x60) // RTS
                .label("fillPage")
                .emit(0xA0, 0x00) // LDY #0 (page start)
                .emit(0xA5, 0x03) // LDA $03 (value)
                .label("fillByte")
                .emit(0x91, 0x00) // STA ($00),Y
                .emit(0xC8) // INY
                .branch(0xD0, "fillByte") // BNE: 256 bytes per page.
                .emit(0xA5, 0x01) // LDA $01 (current page)
                .emit(0xC5, 0x02) // CMP $02 (last page)
                .branch(0xF0, "done")
                .emit(0xE6, 0x01) // INC $01
                .absoluteLabel(0x4C, "fillPage") // JMP fillPage
                .label("done")
                .emit(0x60);
    }

    /**
     * Reached by JSR; A selects an entry in the two-byte address table right after the JSR.
     */
    private static FdsHleBiosProgram jumpEngineProgram() {
        return FdsHleBiosProgram.at(JUMP_ENGINE_BODY)
                .emit(0x0A) // ASL A
                .emit(0xA8) // TAY
                .emit(0x68) // PLA pulls the low return byte.
                .emit(0x85, 0x00)
                .emit(0x68)
                .emit(0x85, 0x01)
                .emit(0xE6, 0x00)
                .branch(0xD0, "tableReady")
                .emit(0xE6, 0x01)
                .label("tableReady")
                .emit(0xB1, 0x00) // routine address, low byte
                .emit(0x85, 0x02)
                .emit(0xC8)
                .emit(0xB1, 0x00) // routine address, high byte
                .emit(0x85, 0x03)
                .emit(0x6C, 0x02, 0x00); // JMP indirect
    }
}
