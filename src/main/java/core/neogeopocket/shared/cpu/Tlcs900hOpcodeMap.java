/*
 * Static lookups that classify a TLCS-900H first opcode byte into its prefix family and derive the
 * operand width and addressing mode number from it. The mode numbers match those that
 * Tlcs900hMemoryOperand.decode accepts. The class keeps no state.
 */
package core.neogeopocket.shared.cpu;

final class Tlcs900hOpcodeMap {

    private Tlcs900hOpcodeMap() {
    }

    static int b0MemoryAccessBytes(int opcode) {
        // Width in bytes of the memory access made by the sub-opcode.
        if (opcode == 0x01 || opcode == 0x02 || opcode == 0x05
                || opcode == 0x16 || (opcode >= 0x50 && opcode <= 0x57)) {
            return 2;
        }
        if (opcode >= 0x60 && opcode <= 0x67) {
            return 4;
        }
        return 1;
    }

    /**
     * 0xB0-0xBF give modes 0-15, and the remaining B0-family bytes 0xF0-0xF5 give 0x10-0x15 by
     * subtracting 0xE0.
     */
    static int b0MemoryMode(int opcode) {
        return opcode >= 0xB0 && opcode <= 0xBF ? opcode - 0xB0 : opcode - 0xE0;
    }

    /**
     * 0xC7 means a byte register, 0xD7 a word register, and any other byte a 32-bit register.
     */
    static int bankedRegisterPrefixSize(int opcode) {
        if (opcode == 0xC7) {
            return 1;
        }
        if (opcode == 0xD7) {
            return 2;
        }
        return 4;
    }

    static boolean isB0MemoryPrefix(int opcode) {
        return (opcode >= 0xB0 && opcode <= 0xBF) || (opcode >= 0xF0 && opcode <= 0xF5);
    }

    static boolean isMemoryAluPrefix(int opcode) {
        return (opcode >= 0x80 && opcode <= 0xAF) || (opcode >= 0xC0 && opcode <= 0xC5)
                || (opcode >= 0xD0 && opcode <= 0xD5) || (opcode >= 0xE0 && opcode <= 0xE5);
    }

    static boolean isRegisterPrefix(int opcode) {
        return (opcode >= 0xC8 && opcode <= 0xCF) || (opcode >= 0xD8 && opcode <= 0xDF)
                || (opcode >= 0xE8 && opcode <= 0xEF);
    }

    /**
     * Accepts the listed second-byte ranges; everything from 0x80 through 0xFF passes.
     */
    static boolean isSupportedMemoryAluSub(int sub) {
        return sub == 0x00
                || (sub >= 0x10 && sub <= 0x1B)
                || sub == 0x04
                || sub == 0x0E || sub == 0x0F
                || (sub >= 0x20 && sub <= 0x27)
                || (sub >= 0x30 && sub <= 0x37)
                || (sub >= 0x38 && sub <= 0x3F)
                || (sub >= 0x40 && sub <= 0x5F)
                || (sub >= 0x60 && sub <= 0x6F)
                || (sub >= 0x78 && sub <= 0x7F)
                || (sub >= 0x80 && sub <= 0xFF);
    }

    /**
     * 0x80-0xAF take the low nibble as mode 0-15; the C0, D0 and E0 groups map to 0x10-0x15, so
     * 0xD3 gives 0x13.
     */
    static int memoryAluMode(int opcode) {
        return opcode >= 0x80 && opcode <= 0xAF
                ? opcode & 0x0F
                : 0x10 + (opcode & 0x0F);
    }

    /**
     * The high nibble picks an index from 0 (0x80) to 6 (0xE0); any other nibble gives 7.
     */
    static int memoryAluOperation(int opcode) {
        return switch (opcode & 0xF0) {
            case 0x80 -> 0;
            case 0x90 -> 1;
            case 0xA0 -> 2;
            case 0xB0 -> 3;
            case 0xC0 -> 4;
            case 0xD0 -> 5;
            case 0xE0 -> 6;
            default -> 7;
        };
    }

    /**
     * 0x80-0x8F and 0xC0-0xC5 access bytes, 0x90-0x9F and 0xD0-0xD5 access words, and the rest
     * access 32-bit values.
     */
    static int memoryAluSize(int opcode) {
        if ((opcode >= 0x80 && opcode <= 0x8F) || (opcode >= 0xC0 && opcode <= 0xC5)) {
            return 1;
        }
        if ((opcode >= 0x90 && opcode <= 0x9F) || (opcode >= 0xD0 && opcode <= 0xD5)) {
            return 2;
        }
        return 4;
    }

    /**
     * 0xC8-0xCF select byte registers, 0xD8-0xDF select word registers, and other bytes select
     * 32-bit registers.
     */
    static int registerPrefixSize(int opcode) {
        if (opcode >= 0xC8 && opcode <= 0xCF) {
            return 1;
        }
        if (opcode >= 0xD8 && opcode <= 0xDF) {
            return 2;
        }
        return 4;
    }
}
