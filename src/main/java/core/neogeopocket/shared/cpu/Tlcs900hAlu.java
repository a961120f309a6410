/*
 * Performs the CPU's arithmetic, logic, shift and decimal-adjust steps on values of width 1 or 2
 * bytes, with any other width meaning 32 bits. Each result is masked to that width, and the flags
 * are written through the shared register object. applyOperation dispatches the eight two-operand
 * codes to addValues, subtractValues and logicValue, while rotateShift and the increment helpers
 * work on one operand. ADC, SBC, RL, RR and the decimal adjust read flags left by an earlier call,
 * so the order of calls on the same registers matters.
 */
package core.neogeopocket.shared.cpu;

final class Tlcs900hAlu {

    private final Tlcs900hRegisters registers;

    Tlcs900hAlu(Tlcs900hRegisters registers) {
        this.registers = registers;
    }

    /**
     * Codes 0 to 7 select ADD, ADC, SUB, SBC, AND, XOR, OR and CP. Any other code returns
     * destination and leaves every flag as it was.
     */
    int applyOperation(int operation, int destination, int source, int width) {
        int result;
        switch (operation) {
            case 0: // ADD
                result = addValues(destination, source, width, false);
                break;
            case 1: // ADC
                result = addValues(destination, source, width, registers.carry());
                break;
            case 2: // SUB
                result = subtractValues(destination, source, width, false);
                break;
            case 3: // SBC
                result = subtractValues(destination, source, width, registers.carry());
                break;
            case 4: // AND
                result = logicValue(destination & source, width);
                break;
            case 5: // XOR
                result = logicValue(destination ^ source, width);
                break;
            case 6: // OR
                result = logicValue(destination | source, width);
                break;
            case 7: // CP
                // CP sets the flags of a subtraction but hands back destination unchanged.
                subtractValues(destination, source, width, false);
                result = destination;
                break;
            default:
                result = destination;
                break;
        }
        return result;
    }

    int rotateShift(int value, int width, int operation, int count) {
        int result = maskValue(value, width);
        // A zero count leaves the value and carry untouched but still sets the other flags from
        // the value.
        if (count == 0) {
            registers.updateZeroSign(result, width);
            registers.setHalfCarry(false);
            registers.setSubtract(false);
            registers.setOverflow(parityFlag(result, width));
            return result;
        }
        // One bit moves per pass, so carry ends up holding the last bit shifted out; for example,
        // RLC on byte 0x81 with count 1 gives 0x03 with carry set.
        for (int shiftIndex = 0; shiftIndex < count; shiftIndex++) {
            boolean carryOut;
            switch (operation) {
                case 0: // RLC
                    carryOut = (result & signBit(width)) != 0;
                    result = maskValue((result << 1) | (carryOut ? 1 : 0), width);
                    registers.setCarry(carryOut);
                    break;
                case 1: // RRC
                    carryOut = (result & 1) != 0;
                    result = maskValue((result >>> 1) | (carryOut ? signBit(width) : 0), width);
                    registers.setCarry(carryOut);
                    break;
                case 2: // RL
                    carryOut = (result & signBit(width)) != 0;
                    result = maskValue((result << 1) | (registers.carry() ? 1 : 0), width);
                    registers.setCarry(carryOut);
                    break;
                case 3: // RR
                    carryOut = (result & 1) != 0;
                    result = maskValue(
                            (result >>> 1) | (registers.carry() ? signBit(width) : 0),
                            width);
                    registers.setCarry(carryOut);
                    break;
                case 4: // SLA
                // SLA and SLL share this path, and both shift a zero in from the right.
                case 6: // SLL
                    carryOut = (result & signBit(width)) != 0;
                    result = maskValue(result << 1, width);
                    registers.setCarry(carryOut);
                    break;
                case 5: // SRA
                    carryOut = (result & 1) != 0;
                    // Keeping the old sign bit makes this an arithmetic shift, so 0x84 becomes
                    // 0xC2.
                    result = maskValue((result >>> 1) | (result & signBit(width)), width);
                    registers.setCarry(carryOut);
                    break;
                case 7: // SRL
                    carryOut = (result & 1) != 0;
                    result = maskValue(result >>> 1, width);
                    registers.setCarry(carryOut);
                    break;
                // An unknown operation leaves the value unchanged, but the flags below are still
                // written.
                default:
                    break;
            }
        }
        registers.updateZeroSign(result, width);
        registers.setHalfCarry(false);
        registers.setSubtract(false);
        // After any shift the overflow flag holds parity, not overflow.
        registers.setOverflow(parityFlag(result, width));
        return result;
    }

    int addValues(int first, int second, int width, boolean carry) {
        long mask = maskLong(width);
        // The long sum keeps the bit carried out even of a 32-bit add; for example, byte 0xF0 +
        // 0x20 = 0x110 yields 0x10 with carry set.
        long sum = (first & mask) + (second & mask) + (carry ? 1 : 0);
        int result = (int) (sum & mask);
        registers.updateZeroSign(result, width);
        registers.setCarry((sum & ~mask) != 0);
        // Half-carry is the carry out of the low 4, 12 or 28 bits for byte, word and 32-bit
        // widths.
        registers.setHalfCarry(
                (first & halfCarryMask(width)) + (second & halfCarryMask(width))
                        + (carry ? 1 : 0) > halfCarryMask(width));
        registers.setSubtract(false);
        // Overflow is set when both operands share a sign and the result's sign differs, so byte
        // 0x70 + 0x10 = 0x80 sets it.
        registers.setOverflow(((first ^ result) & ~(second ^ first) & signBit(width)) != 0);
        return result;
    }

    int subtractValues(int first, int second, int width, boolean borrow) {
        long mask = maskLong(width);
        long left = first & mask;
        // Adding the borrow to the subtrahend lets one comparison decide carry; for example, byte
        // 0x10 - 0x20 gives 0xF0 with carry set as a borrow.
        long right = (second & mask) + (borrow ? 1 : 0);
        int result = (int) ((left - right) & mask);
        registers.updateZeroSign(result, width);
        registers.setCarry(left < right);
        registers.setHalfCarry(
                (first & halfCarryMask(width)) < (second & halfCarryMask(width))
                        + (borrow ? 1 : 0));
        registers.setSubtract(true);
        // Overflow here needs operands of opposite sign and a result whose sign differs from
        // first, as in byte 0x80 - 0x01 = 0x7F.
        registers.setOverflow(((first ^ result) & (second ^ first) & signBit(width)) != 0);
        return result;
    }

    int logicValue(int value, int width) {
        int result = maskValue(value, width);
        setLogicFlags(result, width);
        return result;
    }

    /**
     * Corrects the byte left by an earlier byte add or subtract into packed BCD. It uses the
     * half-carry, subtract and carry flags set by that operation and leaves the subtract flag
     * unchanged.
     */
    int decimalAdjustAfterAddition(int value) {
        int source = value & 0xff;
        int correction = 0;
        boolean decimalCarry = registers.carry();
        if (registers.halfCarry() || (!registers.subtract() && (value & 0x0f) > 0x09)) {
            correction |= 0x06;
        }
        // The 0x99 test uses the byte before correction, and once carry is set here it stays set.
        if (decimalCarry || (!registers.subtract() && source > 0x99)) {
            correction |= 0x60;
            decimalCarry = true;
        }
        // For example, after 0x15 + 0x27 = 0x3C with no half-carry, the low nibble C exceeds 9, so
        // 6 is added and the result is 0x42.
        int result = registers.subtract() ? source - correction : source + correction;
        result &= 0xff;
        registers.updateZeroSign(result, 1);
        registers.setCarry(decimalCarry);
        registers.setHalfCarry(false);
        registers.setOverflow(parityFlag(result, 1));
        return result;
    }

    void setLogicFlags(int value, int width) {
        registers.updateZeroSign(value, width);
        registers.setCarry(false);
        registers.setHalfCarry(false);
        registers.setSubtract(false);
        registers.setOverflow(parityFlag(value, width));
    }

    int incrementDecrementValue(int original, int delta, int width) {
        return incrementDecrementValue(original, delta, width, true);
    }

    int incrementDecrementValue(
            int original, int delta, int width, boolean updateOverflowFlag) {
        int source = maskValue(original, width);
        int result = maskValue(source + delta, width);
        // When updateOverflowFlag is false, no flag at all is written and only the masked result
        // comes back.
        if (updateOverflowFlag) {
            updateIncrementDecrementFlags(source, delta, result, width);
        }
        return result;
    }

    private void updateIncrementDecrementFlags(
            int source, int delta, int result, int width) {
        // Carry is saved here and written back at the end, so increment and decrement never change
        // it.
        boolean carry = registers.carry();
        registers.updateZeroSign(result, width);
        registers.setOverflow(((result ^ source) & ~(delta ^ source) & signBit(width)) != 0);
        int mask = halfCarryMask(width);
        // A negative delta counts as subtracting its magnitude for half-carry and sets the
        // subtract flag.
        if (delta >= 0) {
            registers.setHalfCarry((source & mask) + (delta & mask) > mask);
            registers.setSubtract(false);
        } else {
            registers.setHalfCarry((source & mask) < ((-delta) & mask));
            registers.setSubtract(true);
        }
        registers.setCarry(carry);
    }

    static boolean parityFlag(int value, int width) {
        // Returns true for an even count of set bits in byte or word values, such as 0x03. A
        // 32-bit value always gives false.
        return width < 4 && (Integer.bitCount(maskValue(value, width)) & 1) == 0;
    }

    static int maskValue(int value, int width) {
        return (int) (value & maskLong(width));
    }

    static int extendedRegisterValue(int value, int registerCode, boolean signed) {
        // Register code 2 selects a byte and every other code selects a word. Signed widening then
        // copies the top bit upward.
        int width = registerCode == 2 ? 1 : 2;
        int narrow = maskValue(value, width);
        return signed ? signExtend(narrow, width) : narrow;
    }

    static int bitMask(int bit, int width) {
        // The bit number wraps at the width in bits, so bit 9 of a byte gives 9 % 8 = 1 and the
        // mask 0x02.
        return maskValue(1 << (bit % (width * 8)), width);
    }

    static int halfCarryMask(int width) {
        return width == 1 ? 0x0f : width == 2 ? 0x0fff : 0x0fff_ffff;
    }

    static long maskLong(int width) {
        return width == 1 ? 0xffL : width == 2 ? 0xffffL : 0xffff_ffffL;
    }

    /**
     * Steps a 16-bit counter by count but wraps it inside the block given by the width argument,
     * which is used as a 16-bit mask. With mask 0x0007 and count 1, incrementing 0x1007 gives
     * 0x1000 and decrementing 0x1000 gives 0x1007.
     */
    static int maskedCounter(int value, int width, int count, boolean decrement) {
        int counter = value & 0xffff;
        int mask = width & 0xffff;
        int masked = counter & ((mask + count - 1) & 0xffff);
        if (decrement) {
            return (masked == 0 ? counter + mask : counter - count) & 0xffff;
        }
        return (masked == mask ? counter - mask : counter + count) & 0xffff;
    }

    static int signBit(int width) {
        return width == 1 ? 0x80 : width == 2 ? 0x8000 : 0x8000_0000;
    }

    static int signExtend(int value, int width) {
        // The narrowing casts copy the top bit upward, so signExtend(0x80, 1) returns -128, while
        // width 4 returns the value as it is.
        return width == 1 ? (byte) value : width == 2 ? (short) value : value;
    }
}
