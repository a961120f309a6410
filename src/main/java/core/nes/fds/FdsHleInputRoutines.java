/*
 * Points seven BIOS controller entry points at routines assembled from $F800. The raw read strobes
 * $4016, then eight times shifts bit 0 of $4016/$4017 into $F5/$F6 and bit 1 into $00/$01. The
 * merge ORs $00/$01 into $F5/$F6. The edge step keeps in $F5/$F6 only the bits set now but not in
 * the previous reading held in $F7/$F8. Each entry chains these with JSR and, where needed, ends
 * with a JMP into the edge step.
 */
package core.nes.fds;

final class FdsHleInputRoutines {
    private static final int READ_PADS_BODY = 0xF800;
    private static final int OR_PADS_BODY = 0xF806;
    private static final int READ_DOWN_BODY = 0xF80C;
    private static final int READ_OR_DOWN_BODY = 0xF812;
    private static final int MERGE_BODY = 0xF860;
    private static final int DETECT_BODY = 0xF880;
    private static final int RAW_BODY = 0xF8A0;
    private static final int FOUR_BODY = 0xF900;
    private static final int VERIFY_BODY = 0xF940;
    private static final int VERIFY_OR_BODY = 0xF960;

    private FdsHleInputRoutines() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, 0xE9EB, READ_PADS_BODY);
        FdsHleBiosWriter.writeJump(bios, 0xEA0D, OR_PADS_BODY);
        FdsHleBiosWriter.writeJump(bios, 0xEA1A, READ_DOWN_BODY);
        FdsHleBiosWriter.writeJump(bios, 0xEA1F, READ_OR_DOWN_BODY);
        FdsHleBiosWriter.writeJump(bios, 0xEA36, VERIFY_BODY);
        FdsHleBiosWriter.writeJump(bios, 0xEA4C, VERIFY_OR_BODY);
        FdsHleBiosWriter.writeJump(bios, 0xEA68, FOUR_BODY);

        // The JSR and JMP operands below are hard-coded copies of RAW_BODY ($F8A0), MERGE_BODY
        // ($F860) and DETECT_BODY ($F880). Moving a body means updating them.
        FdsHleBiosProgram.at(READ_PADS_BODY)
                .emit(0x20, 0xA0, 0xF8) // JSR to the raw pad read.
                .emit(0x60)
                .install(bios);
        // This body only forwards to the merge, which ORs whatever is already in $00/$01 into
        // $F5/$F6 without a fresh read.
        FdsHleBiosWriter.writeJump(bios, OR_PADS_BODY, MERGE_BODY);
        FdsHleBiosProgram.at(READ_DOWN_BODY)
                .emit(0x20, 0xA0, 0xF8)
                .emit(0x4C, 0x80, 0xF8)
                .install(bios);
        FdsHleBiosProgram.at(READ_OR_DOWN_BODY)
                .emit(0x20, 0xA0, 0xF8)
                .emit(0x20, 0x60, 0xF8)
                .emit(0x4C, 0x80, 0xF8)
                .install(bios);
        FdsHleBiosProgram.at(MERGE_BODY)
                .emit(0xA5, 0x00, 0x05, 0xF5, 0x85, 0xF5)
                .emit(0xA5, 0x01, 0x05, 0xF6, 0x85, 0xF6, 0x60)
                .install(bios);
        // For X = 1 then 0, it computes new = current AND (current XOR previous) and stores
        // current as previous through Y. For example, previous $01 and current $03 leave $02.
        FdsHleBiosProgram.at(DETECT_BODY)
                .emit(0xA2, 0x01)
                .label("edge")
                .emit(0xB5, 0xF5, 0xA8, 0x55, 0xF7, 0x35, 0xF5, 0x95, 0xF5)
                .emit(0x94, 0xF7, 0xCA)
                .branch(0x10, "edge")
                .emit(0x60)
                .install(bios);
        // Writes $FB + 1 and then $FB to $4016 before shifting, and X counts the eight bits. A and
        // X are clobbered while Y is left alone.
        FdsHleBiosProgram.at(RAW_BODY)
                .emit(0xA6, 0xFB, 0xE8)
                .emit(0x8E, 0x16, 0x40, 0xCA, 0x8E, 0x16, 0x40)
                .emit(0xA2, 0x08)
                .label("bit")
                .emit(0xAD, 0x16, 0x40, 0x4A, 0x26, 0xF5, 0x4A, 0x26, 0x00)
                .emit(0xAD, 0x17, 0x40, 0x4A, 0x26, 0xF6, 0x4A, 0x26, 0x01)
                .emit(0xCA)
                .branch(0xD0, "bit")
                .emit(0x60)
                .install(bios);
        // Copies the bit-1 reads from $00/$01 into $F7/$F8. It then runs the edge step over the
        // four bytes $F5–$F8 against previous values kept at $F1–$F4.
        FdsHleBiosProgram.at(FOUR_BODY)
                .emit(0x20, 0xA0, 0xF8)
                .emit(0xA5, 0x00, 0x85, 0xF7)
                .emit(0xA5, 0x01, 0x85, 0xF8)
                .emit(0xA2, 0x03)
                .label("edge")
                .emit(0xB5, 0xF5, 0xA8, 0x55, 0xF1, 0x35, 0xF5, 0x95, 0xF5)
                .emit(0x94, 0xF1, 0xCA)
                .branch(0x10, "edge")
                .emit(0x60)
                .install(bios);
        verifyProgram(VERIFY_BODY, false).install(bios);
        verifyProgram(VERIFY_OR_BODY, true).install(bios);
    }

    /**
     * Repeats raw reads until two in a row give the same $F5/$F6, holding the earlier $F5 in Y and
     * $F6 on the stack. This relies on the raw read and the merge leaving Y intact. The agreed
     * reading then goes through the edge step.
     */
    private static FdsHleBiosProgram verifyProgram(int address, boolean orPads) {
        FdsHleBiosProgram program = FdsHleBiosProgram.at(address)
                .emit(0x20, 0xA0, 0xF8);
        if (orPads) {
            program.emit(0x20, 0x60, 0xF8);
        }
        program.label("sample")
                .emit(0xA4, 0xF5, 0xA5, 0xF6, 0x48)
                .emit(0x20, 0xA0, 0xF8);
        if (orPads) {
            program.emit(0x20, 0x60, 0xF8);
        }
        return program
                .emit(0x68, 0xC5, 0xF6)
                .branch(0xD0, "sample")
                .emit(0xC4, 0xF5)
                .branch(0xD0, "sample")
                .emit(0x4C, 0x80, 0xF8);
    }
}
