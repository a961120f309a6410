/*
 * Holds the register state of a TLCS-900H CPU model. It keeps four banks of four 32-bit general
 * registers chosen by the current bank index, four 32-bit dedicated registers shared by all banks,
 * 64 control registers, the program counter, the interrupt mask and six flags. Plain long, word
 * and byte codes reach the current bank and the dedicated registers. Extended codes go through
 * decodeRegisterSlot and can reach any bank, the previous bank, the current bank or the dedicated
 * registers. The flags are stored as booleans and packed on demand into a status word that
 * condition tests, saveState and loadState use.
 */
package core.neogeopocket.shared.cpu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Tlcs900hRegisters {
    private static final int REGISTER_BANKS = 4;
    private static final int DEDICATED_REGISTERS = 4;
    private static final int CONTROL_REGISTERS = 0x40;
    private static final int REGISTER_BANK_SHIFT = 8;
    private static final int INTERRUPT_MASK_SHIFT = 12;

    private static final int FLAG_SIGN = 0x80;
    private static final int FLAG_ZERO = 0x40;
    private static final int FLAG_HALF_CARRY = 0x10;
    private static final int FLAG_OVERFLOW = 0x04;
    private static final int FLAG_SUBTRACT = 0x02;
    private static final int FLAG_CARRY = 0x01;

    private static final int XSP_INDEX = 7;

    /**
     * Indexed as [bank][0..3]; long codes 0-3 land here for the current bank only, and
     * debugSummary labels them xwa, xbc, xde and xhl.
     */
    private final int[][] bankedRegisters = new int[REGISTER_BANKS][4];
    /**
     * Long codes 4-7 land here at index code-4 whatever the bank; index 3 is XSP.
     */
    private final int[] dedicatedRegisters = new int[DEDICATED_REGISTERS];
    private final int[] controlRegisters = new int[CONTROL_REGISTERS];

    private int pc;
    private int registerBank;
    private int interruptMask;
    private boolean carry;
    private boolean zero;
    private boolean sign;
    private boolean overflow;
    private boolean halfCarry;
    private boolean subtract;

    /**
     * Clears the bank index, flags and every banked and control register, and sets the mask to 7.
     * It then writes all four dedicated slots: indices 0-2 through setLongRegister codes 4-6,
     * which ignore the bank, and index 3 directly.
     */
    public void reset(int startPc) {
        pc = startPc;
        registerBank = 0;
        interruptMask = 0x07;
        carry = false;
        zero = false;
        sign = false;
        overflow = false;
        halfCarry = false;
        subtract = false;

        for (int bank = 0; bank < REGISTER_BANKS; bank++) {
            for (int reg = 0; reg < 4; reg++) {
                bankedRegisters[bank][reg] = 0;
            }
        }
        setLongRegister(4, 0xFF23C3);
        setLongRegister(5, 0xFF23DF);
        setLongRegister(6, 0x00006480);
        for (int i = 0; i < CONTROL_REGISTERS; i++) {
            controlRegisters[i] = 0;
        }
        dedicatedRegisters[XSP_INDEX - 4] = 0x00006C00;
    }

    public int pc() {
        return pc;
    }

    public void setPc(int value) {
        // Keeps only the low 24 bits, so 0x1FF0000 becomes 0xFF0000.
        pc = value & 0xFFFFFF;
    }

    /**
     * Only the low three bits of the code count, so code 9 reads the same register as code 1.
     */
    public int longRegister(int code) {
        int reg = code & 7;
        if (reg < 4) {
            return bankedRegisters[registerBank][reg];
        }
        return dedicatedRegisters[reg - 4];
    }

    public void setLongRegister(int code, int value) {
        int reg = code & 7;
        if (reg < 4) {
            bankedRegisters[registerBank][reg] = value;
        } else {
            dedicatedRegisters[reg - 4] = value;
        }
    }

    public int wordRegister(int code) {
        return longRegister(code) & 0xFFFF;
    }

    /**
     * Replaces only the low half; old 0x12345678 with value 0xABCD gives 0x1234ABCD.
     */
    public void setWordRegister(int code, int value) {
        int oldValue = longRegister(code);
        setLongRegister(code, (oldValue & 0xFFFF0000) | (value & 0xFFFF));
    }

    /**
     * opSize is a width in bytes: 4, 2 or 1; any other width throws.
     */
    public int registerValue(int opSize, int register) {
        switch (opSize) {
            case 4:
                return longRegister(register);
            case 2:
                return wordRegister(register);
            case 1:
                return byteRegister(register);
            default:
                throw new IllegalArgumentException("Tamano de registro TLCS-900H invalido: " + opSize);
        }
    }

    public void setRegisterValue(int opSize, int register, int value) {
        switch (opSize) {
            case 4:
                setLongRegister(register, value);
                break;
            case 2:
                setWordRegister(register, value);
                break;
            case 1:
                setByteRegister(register, value);
                break;
            default:
                throw new IllegalArgumentException("Tamano de registro TLCS-900H invalido: " + opSize);
        }
    }

    /**
     * Bits above bit 0 pick the long register and bit 0 picks the byte: code 2 gives bits 8-15 of
     * register 1, code 3 gives bits 0-7. Only the low 16 bits of a register are reachable this
     * way.
     */
    public int byteRegister(int code) {
        int register = code >> 1;
        int value = longRegister(register);
        if ((code & 1) == 0) {
            return (value >>> 8) & 0xFF;
        }
        return value & 0xFF;
    }

    /**
     * Rebuilds the long value with the other 24 bits unchanged, using the same even/odd byte
     * choice as byteRegister.
     */
    public void setByteRegister(int code, int value) {
        int register = code >> 1;
        int oldValue = longRegister(register);
        if ((code & 1) == 0) {
            setLongRegister(register, (oldValue & 0xFFFF00FF) | ((value & 0xFF) << 8));
        } else {
            setLongRegister(register, (oldValue & 0xFFFFFF00) | (value & 0xFF));
        }
    }

    /**
     * Reads through a decoded extended code, so it can reach banks other than the current one. An
     * invalid code reads as 0. part picks a byte lane 0-3 or a 16-bit half, counting from the low
     * end.
     */
    public int bankedRegisterValue(int opSize, int rrr) {
        RegisterSlot slot = decodeRegisterSlot(opSize, rrr);
        if (!slot.valid) {
            return 0;
        }
        int value;
        if (slot.dedicated) {
            value = dedicatedRegisters[slot.register];
        } else {
            value = bankedRegisters[slot.bank][slot.register];
        }
        if (opSize == 1) {
            return (value >>> (slot.part * 8)) & 0xFF;
        }
        if (opSize == 2) {
            return (value >>> (slot.part * 16)) & 0xFFFF;
        }
        return value;
    }

    /**
     * Invalid codes are ignored. Byte and word writes merge into the existing 32-bit value; 4-byte
     * writes replace it.
     */
    public void setBankedRegisterValue(int opSize, int rrr, int value) {
        RegisterSlot slot = decodeRegisterSlot(opSize, rrr);
        if (!slot.valid) {
            return;
        }
        int oldValue;
        if (slot.dedicated) {
            oldValue = dedicatedRegisters[slot.register];
        } else {
            oldValue = bankedRegisters[slot.bank][slot.register];
        }

        if (opSize == 1) {
            int shift = slot.part * 8;
            int mask = 0xFF << shift;
            oldValue = (oldValue & ~mask) | ((value & 0xFF) << shift);
        } else if (opSize == 2) {
            int shift = slot.part * 16;
            int mask = 0xFFFF << shift;
            oldValue = (oldValue & ~mask) | ((value & 0xFFFF) << shift);
        } else {
            oldValue = value;
        }

        if (slot.dedicated) {
            dedicatedRegisters[slot.register] = oldValue;
        } else {
            bankedRegisters[slot.bank][slot.register] = oldValue;
        }
    }

    public int xsp() {
        return dedicatedRegisters[XSP_INDEX - 4];
    }

    public void setXsp(int value) {
        dedicatedRegisters[XSP_INDEX - 4] = value;
    }

    /**
     * Bank arithmetic wraps modulo 4, so decrementing from 0 gives 3 because (-1) & 3 is 3.
     */
    public void setRegisterBank(int value) {
        registerBank = value & 3;
    }

    public void incrementRegisterBank() {
        registerBank = (registerBank + 1) & 3;
    }

    public void decrementRegisterBank() {
        registerBank = (registerBank - 1) & 3;
    }

    public int registerBank() {
        return registerBank;
    }

    public void setInterruptMask(int value) {
        interruptMask = value & 0x07;
    }

    public int interruptMask() {
        return interruptMask;
    }

    /**
     * The address wraps to 0-63, so 0x41 reaches the same entry as 0x01.
     */
    public int controlRegister(int address) {
        return controlRegisters[address & 0x3F];
    }

    public void setControlRegister(int address, int value) {
        controlRegisters[address & 0x3F] = value;
    }

    /**
     * Puts the mask in bits 12-14, the bank in bits 8-9 and the flags in the low byte. For
     * example, mask 7, bank 1, carry and zero give 0x7000 | 0x100 | 0x41 = 0x7141.
     */
    public int statusWord() {
        return ((interruptMask & 0x07) << INTERRUPT_MASK_SHIFT)
                | ((registerBank & 3) << REGISTER_BANK_SHIFT)
                | flagByte();
    }

    /**
     * Bits 3 and 5 of the result are always 0 because no flag maps to them.
     */
    public int flagByte() {
        int flags = 0;
        flags |= carry ? FLAG_CARRY : 0;
        flags |= zero ? FLAG_ZERO : 0;
        flags |= sign ? FLAG_SIGN : 0;
        flags |= overflow ? FLAG_OVERFLOW : 0;
        flags |= halfCarry ? FLAG_HALF_CARRY : 0;
        flags |= subtract ? FLAG_SUBTRACT : 0;
        return flags;
    }

    /**
     * Also switches the active register bank, which changes what the plain long, word and byte
     * accessors reach.
     */
    public void setStatusWord(int value) {
        interruptMask = (value >>> INTERRUPT_MASK_SHIFT) & 0x07;
        registerBank = (value >>> REGISTER_BANK_SHIFT) & 3;
        setFlagByte(value);
    }

    public void setFlagByte(int value) {
        carry = (value & FLAG_CARRY) != 0;
        zero = (value & FLAG_ZERO) != 0;
        sign = (value & FLAG_SIGN) != 0;
        overflow = (value & FLAG_OVERFLOW) != 0;
        halfCarry = (value & FLAG_HALF_CARRY) != 0;
        subtract = (value & FLAG_SUBTRACT) != 0;
    }

    /**
     * Only the low four bits count. Each code 8-15 is the negation of the code eight below it:
     * 0x09 (sign == overflow) is signed greater-or-equal, 0x0A is signed greater, and 0x0B is
     * unsigned greater.
     */
    public boolean condition(int cc) {
        switch (cc & 0x0F) {
            case 0x08: return true;
            case 0x00: return false;
            case 0x09: return sign == overflow;
            case 0x01: return sign != overflow;
            case 0x0A: return !zero && sign == overflow;
            case 0x02: return zero || sign != overflow;
            case 0x0B: return !carry && !zero;
            case 0x03: return carry || zero;
            case 0x0C: return !overflow;
            case 0x04: return overflow;
            case 0x0D: return !sign;
            case 0x05: return sign;
            case 0x0E: return !zero;
            case 0x06: return zero;
            case 0x0F: return !carry;
            case 0x07: return carry;
            default: return false;
        }
    }

    /**
     * Tests only the operand width; any opSize other than 1 or 2 is treated as 32 bits. For
     * example, opSize 1 with 0x180 masks to 0x80, giving zero false and sign true. Carry and the
     * other flags are left unchanged.
     */
    public void updateZeroSign(int value, int opSize) {
        int signBit = opSize == 1 ? 0x80 : opSize == 2 ? 0x8000 : 0x80000000;
        int masked = opSize == 1 ? (value & 0xFF) : opSize == 2 ? (value & 0xFFFF) : value;
        zero = masked == 0;
        sign = (masked & signBit) != 0;
    }

    public void setCarry(boolean value) {
        carry = value;
    }

    public boolean carry() {
        return carry;
    }

    public void setZero(boolean value) {
        zero = value;
    }

    public boolean zero() {
        return zero;
    }

    public void setOverflow(boolean value) {
        overflow = value;
    }

    public boolean halfCarry() {
        return halfCarry;
    }

    public void setHalfCarry(boolean value) {
        halfCarry = value;
    }

    public boolean subtract() {
        return subtract;
    }

    public void setSubtract(boolean value) {
        subtract = value;
    }

    /**
     * Shows only the current bank's four general registers, not the other three banks.
     */
    String debugSummary() {
        return String.format(
                "regs rb=%d iff=%d xwa=%08X xbc=%08X xde=%08X xhl=%08X xix=%08X xiy=%08X xiz=%08X xsp=%08X f=%02X",
                registerBank,
                interruptMask,
                bankedRegisters[registerBank][0],
                bankedRegisters[registerBank][1],
                bankedRegisters[registerBank][2],
                bankedRegisters[registerBank][3],
                dedicatedRegisters[0],
                dedicatedRegisters[1],
                dedicatedRegisters[2],
                dedicatedRegisters[3],
                flagByte());
    }

    /**
     * Writes big-endian ints in a fixed order: pc, bank, status word, 16 banked values, 4
     * dedicated values and 64 control values. That is 87 ints, 348 bytes in all. The bank is
     * stored twice, alone and inside the status word.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(pc);
            out.writeInt(registerBank);
            out.writeInt(statusWord());
            for (int bank = 0; bank < REGISTER_BANKS; bank++) {
                for (int reg = 0; reg < 4; reg++) {
                    out.writeInt(bankedRegisters[bank][reg]);
                }
            }
            for (int value : dedicatedRegisters) {
                out.writeInt(value);
            }
            for (int value : controlRegisters) {
                out.writeInt(value);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar registros TLCS-900H", e);
        }
    }

    /**
     * Reads in the same order saveState writes, so both must change together. setStatusWord sets
     * the bank again from the status word after the separately stored bank is read. Bytes past the
     * 348th are ignored. A short array raises an IOException, which clears the register arrays and
     * rethrows; pc, bank and flags keep whatever was already read.
     */
    public void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            pc = in.readInt() & 0xFFFFFF;
            registerBank = in.readInt() & 3;
            setStatusWord(in.readInt());
            for (int bank = 0; bank < REGISTER_BANKS; bank++) {
                for (int reg = 0; reg < 4; reg++) {
                    bankedRegisters[bank][reg] = in.readInt();
                }
            }
            for (int i = 0; i < dedicatedRegisters.length; i++) {
                dedicatedRegisters[i] = in.readInt();
            }
            for (int i = 0; i < controlRegisters.length; i++) {
                controlRegisters[i] = in.readInt();
            }
        } catch (IOException e) {
            for (int[] bank : bankedRegisters) {
                Arrays.fill(bank, 0);
            }
            Arrays.fill(dedicatedRegisters, 0);
            Arrays.fill(controlRegisters, 0);
            throw new IllegalArgumentException("Estado de registros TLCS-900H incompatible", e);
        }
    }

    /**
     * Codes below 0x40 take the bank from bits 4-5. 0xD0-0xDF select the bank before the current
     * one, 0xE0-0xEF the current bank and 0xF0-0xFF the dedicated registers; 0x40-0xCF are
     * invalid. For example, byte code 0x25 is bank 2 with low nibble 5, which is register 1, byte
     * lane 1 (bits 8-15).
     */
    private RegisterSlot decodeRegisterSlot(int opSize, int rrr) {
        int rr = rrr & 0xFF;
        if (rr < 0x40) {
            return bankedSlot(opSize, (rr >>> 4) & 3, rrr & 0x0F);
        }
        int rrSub = rr & 0x0F;
        if (rr >= 0xD0 && rr <= 0xDF) {
            return bankedSlot(opSize, (registerBank - 1) & 3, rrSub);
        }
        if (rr >= 0xE0 && rr <= 0xEF) {
            return bankedSlot(opSize, registerBank, rrSub);
        }
        if (rr >= 0xF0 && rr <= 0xFF) {
            return dedicatedSlot(opSize, rrSub);
        }
        return RegisterSlot.invalid();
    }

    private RegisterSlot bankedSlot(int opSize, int bank, int codeLow) {
        return slotForLowCode(opSize, false, bank, codeLow);
    }

    private RegisterSlot dedicatedSlot(int opSize, int codeLow) {
        return slotForLowCode(opSize, true, 0, codeLow);
    }

    /**
     * For every size, bits 2-3 of the low nibble pick the register. Bytes use bits 0-1 as the
     * lane, words use bit 1 as the half, and longs always use part 0. For example, word nibble 6
     * gives register 1, upper 16 bits.
     */
    private RegisterSlot slotForLowCode(int opSize, boolean dedicated, int bank, int codeLow) {
        int register;
        int part;
        if (opSize == 1) {
            register = (codeLow >>> 2) & 3;
            part = codeLow & 3;
        } else if (opSize == 2) {
            register = (codeLow >>> 2) & 3;
            part = (codeLow >>> 1) & 1;
        } else {
            register = (codeLow >>> 2) & 3;
            part = 0;
        }
        return new RegisterSlot(true, dedicated, bank & 3, register, part);
    }

    /**
     * Immutable decode result. When valid is false, no register is selected and the other fields
     * are zero.
     */
    private static final class RegisterSlot {
        final boolean valid;
        final boolean dedicated;
        final int bank;
        final int register;
        final int part;

        RegisterSlot(boolean valid, boolean dedicated, int bank, int register, int part) {
            this.valid = valid;
            this.dedicated = dedicated;
            this.bank = bank;
            this.register = register;
            this.part = part;
        }

        static RegisterSlot invalid() {
            return new RegisterSlot(false, false, 0, 0, 0);
        }
    }
}
