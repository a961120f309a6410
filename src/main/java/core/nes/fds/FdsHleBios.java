/*
 * Builds an 8 KB image for $E000-$FFFF in which the reset, NMI and IRQ vectors lead to small
 * stubs. Those stubs hand control to the disk program's own vectors in the $DFxx range. The helper
 * routines are installed first, then the stubs and the three CPU vectors at $FFFA-$FFFF are
 * written.
 */
package core.nes.fds;

public final class FdsHleBios {
    private static final int BIOS_BASE = 0xE000;
    private static final int HLE_NMI_STUB = BIOS_BASE + 0x0003;
    private static final int HLE_RESET_STUB = BIOS_BASE;
    private static final int HLE_IRQ_STUB = BIOS_BASE + 0x0006;
    private static final int HLE_NMI_BODY = 0xFC00;
    private static final int HLE_IRQ_BODY = 0xFC40;
    private static final int FDS_NMI_VECTOR_1 = 0xDFF6;
    private static final int FDS_NMI_VECTOR_2 = 0xDFF8;
    private static final int FDS_NMI_VECTOR = 0xDFFA;
    private static final int FDS_RESET_VECTOR = 0xDFFC;
    private static final int FDS_IRQ_VECTOR = 0xDFFE;
    private static final int FDS_NMI_MODE = 0x0100;
    private static final int FDS_IRQ_MODE = 0x0101;

    private FdsHleBios() {
    }

    public static byte[] create() {
        return create(null);
    }

    public static byte[] create(FdsHleBootPlan bootPlan) {
        byte[] bios = new byte[8192];
        // With a plan, reset may go through $DFFA instead of $DFFC when only the NMI vector points
        // at loaded code.
        int biosResetTarget = bootPlan == null ? FDS_RESET_VECTOR : bootPlan.resetVectorPointer();
        FdsHleBiosRoutines.install(bios);
        writeIndirectJump(bios, HLE_RESET_STUB, biosResetTarget);
        writeNmiStub(bios);
        writeIrqStub(bios);
        writeVector(bios, 0xFFFA, HLE_NMI_STUB);
        writeVector(bios, 0xFFFC, HLE_RESET_STUB);
        writeVector(bios, 0xFFFE, HLE_IRQ_STUB);
        return bios;
    }

    private static void writeIndirectJump(byte[] bios, int origin, int pointer) {
        // 0x6C is the 6502 JMP (indirect) opcode, so reset reads its target from the pointer's two
        // bytes at run time, after the disk files are in memory.
        bios[origin - BIOS_BASE] = 0x6C;
        bios[origin - BIOS_BASE + 1] = (byte) (pointer & 0xFF);
        bios[origin - BIOS_BASE + 2] = (byte) ((pointer >>> 8) & 0xFF);
    }

    private static void writeNmiStub(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, HLE_NMI_STUB, HLE_NMI_BODY);
        // BIT $0100 puts bit 7 of the mode byte in N and bit 6 in V. Modes 11, 10 and 01 jump
        // through $DFFA, $DFF8 and $DFF6, and mode 00 jumps to $FA40.
        FdsHleBiosProgram.at(HLE_NMI_BODY)
                .emit(0x2C, 0x00, 0x01)
                .branch(0x10, "lowModes")
                .branch(0x50, "vector2")
                .emit(0x6C, 0xFA, 0xDF)
                .label("vector2")
                .emit(0x6C, 0xF8, 0xDF)
                .label("lowModes")
                .branch(0x50, "biosNmi")
                .emit(0x6C, 0xF6, 0xDF)
                .label("biosNmi")
                .emit(0x4C, 0x40, 0xFA)
                .install(bios);
    }

    private static void writeIrqStub(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, HLE_IRQ_STUB, HLE_IRQ_BODY);
        // Saves P and A, then masks $0101 to its top two bits. Modes 00, 01 and 10 read $4030,
        // call the short delay and return with RTI; only mode 11 restores the registers and jumps
        // through $DFFE.
        FdsHleBiosProgram.at(HLE_IRQ_BODY)
                .emit(0x08, 0x48)
                .emit(0xAD, 0x01, 0x01)
                .emit(0x29, 0xC0)
                .branch(0xF0, "ackDelay")
                .emit(0xC9, 0x40)
                .branch(0xF0, "ackDelay")
                .emit(0xC9, 0xC0)
                .branch(0xF0, "gameIrq")
                .label("ackDelay")
                .emit(0xAD, 0x30, 0x40)
                .emit(0x20, 0x49, 0xE1)
                .emit(0x68, 0x28)
                .emit(0x40)
                .label("gameIrq")
                .emit(0x68, 0x28)
                .emit(0x6C, 0xFE, 0xDF)
                .install(bios);
    }

    /**
     * Stores the 16-bit value low byte first, the 6502 vector order.
     */
    private static void writeVector(byte[] bios, int address, int value) {
        bios[address - BIOS_BASE] = (byte) (value & 0xFF);
        bios[address - BIOS_BASE + 1] = (byte) ((value >>> 8) & 0xFF);
    }
}
