/*
 * Turns a TLCS-900H memory addressing mode and its extension bytes into an effective address, plus
 * the count of extension bytes used so the caller can advance past them. decode applies
 * pre-decrement to the register at once but only records post-increment. The caller then accesses
 * memory through read or write and calls finish to apply the recorded step. A combination that
 * cannot be decoded yields an operand with a non-empty reason, which isSupported reports, and an
 * address of 0.
 */
package core.neogeopocket.shared.cpu;

import core.neogeopocket.shared.memory.MemoryBus;

final class Tlcs900hMemoryOperand {
    final int address;
    /**
     * Extension bytes consumed after the mode, counting the qualifier byte where there is one.
     */
    final int extensionBytes;
    /**
     * Register code that finish increments, or -1 when the mode has no post-increment.
     */
    final int postIncrementRegisterCode;
    final int postIncrementBytes;
    final String unsupportedReason;

    private Tlcs900hMemoryOperand(int address, int extensionBytes,
            int postIncrementRegisterCode, int postIncrementBytes,
            String unsupportedReason) {
        this.address = address;
        this.extensionBytes = extensionBytes;
        this.postIncrementRegisterCode = postIncrementRegisterCode;
        this.postIncrementBytes = postIncrementBytes;
        this.unsupportedReason = unsupportedReason;
    }

    static Tlcs900hMemoryOperand decode(MemoryBus bus,
            Tlcs900hRegisters registers, int mode, int extensionAddress,
            int instructionPc) {
        // Modes 0-7 use the 32-bit register named by the mode as the address, with no extension
        // bytes.
        if (mode >= 0x00 && mode <= 0x07) {
            return supported(registers.longRegister(mode), 0);
        }
        if (mode >= 0x08 && mode <= 0x0F) {
            // The displacement is sign-extended, so 0xF0 adds -16.
            int displacement = (byte) bus.read8(extensionAddress);
            return supported(registers.longRegister(mode & 0x07) + displacement, 1);
        }
        // Modes 0x10-0x12 take an absolute 8-, 16- or 24-bit address from the extension.
        if (mode == 0x10) {
            return supported(bus.read8(extensionAddress), 1);
        }
        if (mode == 0x11) {
            return supported(bus.read16(extensionAddress), 2);
        }
        if (mode == 0x12) {
            return supported(bus.read24(extensionAddress), 3);
        }
        // The qualifier's low two bits choose the form and its upper six bits choose the 32-bit
        // banked register. Form 0 is plain, form 1 adds a signed 16-bit displacement and uses 3
        // bytes, and form 2 adds a signed 8-bit displacement and uses 2 bytes.
        if (mode == 0x13) {
            int qualifier = bus.read8(extensionAddress);
            int base = qualifier & 3;
            int bankedIndex = qualifier & 0xFC;
            int value = registers.bankedRegisterValue(4, bankedIndex);
            if (base == 0) {
                return supported(value, 1);
            }
            if (base == 1) {
                return supported(value + (short) bus.read16(extensionAddress + 1), 3);
            }
            if (base == 2) {
                return supported(value + (byte) bus.read8(extensionAddress + 1), 2);
            }
            // PC-relative from the byte after the three extension bytes; & binds looser than +, so
            // the mask wraps the sum to 24 bits: next 0x200010 with displacement -0x20 gives
            // 0x1FFFF0.
            if (qualifier == 0x13) {
                int next = extensionAddress + 3;
                return supported(0x00FFFFFF & next + (short) bus.read16(extensionAddress + 1), 3);
            }
            // Base register plus a sign-extended byte register (0x03) or a sign-extended word
            // register (0x07), both named by the next two extension bytes.
            if (qualifier == 0x03) {
                int xrr = bus.read8(extensionAddress + 1);
                int r = bus.read8(extensionAddress + 2);
                return supported(registers.bankedRegisterValue(4, xrr)
                        + (byte) registers.bankedRegisterValue(1, r), 3);
            }
            if (qualifier == 0x07) {
                int xrr = bus.read8(extensionAddress + 1);
                int rr = bus.read8(extensionAddress + 2);
                return supported(registers.bankedRegisterValue(4, xrr)
                        + (short) registers.bankedRegisterValue(2, rr), 3);
            }
            return unsupported("unsupported ARI memory qualifier "
                    + String.format("%02X", qualifier & 0xFF));
        }
        // Pre-decrement writes the register back before returning, so the operand uses the
        // decremented value.
        if (mode == 0x14) {
            int qualifier = bus.read8(extensionAddress);
            int registerCode = qualifier & 0xFC;
            int delta = autoIncrementDelta(qualifier);
            if (delta == 0) {
                return unsupported("undefined auto-decrement stride "
                        + String.format("%02X", qualifier & 0xFF));
            }
            int decremented = registers.bankedRegisterValue(4, registerCode) - delta;
            registers.setBankedRegisterValue(4, registerCode, decremented);
            return supported(decremented, 1);
        }
        // Post-increment addresses the current value; the step is applied later by finish.
        if (mode == 0x15) {
            int qualifier = bus.read8(extensionAddress);
            int registerCode = qualifier & 0xFC;
            int delta = autoIncrementDelta(qualifier);
            if (delta == 0) {
                return unsupported("undefined auto-increment stride "
                        + String.format("%02X", qualifier & 0xFF));
            }
            return new Tlcs900hMemoryOperand(registers.bankedRegisterValue(4, registerCode),
                    1, registerCode, delta, "");
        }
        return unsupported("unsupported memory addressing mode "
                + String.format("%02X", mode & 0xFF));
    }

    boolean isSupported() {
        return unsupportedReason.isEmpty();
    }

    /**
     * Adds postIncrementBytes to the recorded register once for each call, and does nothing for
     * other modes.
     */
    void finish(Tlcs900hRegisters registers) {
        if (postIncrementRegisterCode >= 0) {
            registers.setBankedRegisterValue(4, postIncrementRegisterCode,
                    registers.bankedRegisterValue(4, postIncrementRegisterCode)
                            + postIncrementBytes);
        }
    }

    /**
     * Accepts widths 1, 2 and 4 only; any other width throws.
     */
    int read(MemoryBus bus, int sizeBytes) {
        return switch (sizeBytes) {
            case 1 -> bus.read8(address);
            case 2 -> bus.read16(address);
            case 4 -> bus.read32(address);
            default -> throw new IllegalArgumentException("Tamano de memoria TLCS-900H invalido: "
                    + sizeBytes);
        };
    }

    void write(MemoryBus bus, int sizeBytes, int value) {
        switch (sizeBytes) {
            case 1 -> bus.write8(address, value);
            case 2 -> bus.write16(address, value);
            case 4 -> bus.write32(address, value);
            default -> throw new IllegalArgumentException("Tamano de memoria TLCS-900H invalido: "
                    + sizeBytes);
        }
    }

    private static Tlcs900hMemoryOperand supported(int address, int extensionBytes) {
        return new Tlcs900hMemoryOperand(address, extensionBytes, -1, 0, "");
    }

    private static Tlcs900hMemoryOperand unsupported(String reason) {
        return new Tlcs900hMemoryOperand(0, 0, -1, 0, reason);
    }

    /**
     * Qualifier low bits 0, 1 and 2 give steps of 1, 2 and 4 bytes; 3 gives 0, which decode
     * reports as unsupported.
     */
    private static int autoIncrementDelta(int qualifier) {
        return switch (qualifier & 0x03) {
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 4;
            default -> 0;
        };
    }
}
