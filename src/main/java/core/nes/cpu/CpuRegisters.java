/*
 * Register file of accumulator, X, Y, program counter, stack pointer and status byte. Every setter
 * masks its input, to 8 bits for most registers and 16 bits for the PC, so callers may pass raw
 * arithmetic results: setA(0x100) stores 0x00. The FLAG_ constants are single-bit masks into the
 * status byte, used by the flag helpers.
 */
package core.nes.cpu;

import core.nes.common.NesConstants;

public final class CpuRegisters {
    public static final int FLAG_CARRY = 0x01;
    public static final int FLAG_ZERO = 0x02;
    public static final int FLAG_INTERRUPT_DISABLE = 0x04;
    public static final int FLAG_DECIMAL = 0x08;
    public static final int FLAG_BREAK = 0x10;
    public static final int FLAG_UNUSED = 0x20;
    public static final int FLAG_OVERFLOW = 0x40;
    public static final int FLAG_NEGATIVE = 0x80;

    private int accumulator;
    private int x;
    private int y;
    private int pc;
    private int sp;
    private int status;

    /**
     * Returns an independent snapshot; later setter calls on either object do not affect the
     * other.
     */
    public CpuRegisters copy() {
        CpuRegisters copy = new CpuRegisters();
        copy.accumulator = accumulator;
        copy.x = x;
        copy.y = y;
        copy.pc = pc;
        copy.sp = sp;
        copy.status = status;
        return copy;
    }

    public int getA() {
        return accumulator;
    }

    public void setA(int value) {
        accumulator = value & 0xFF;
    }

    public int getX() {
        return x;
    }

    public void setX(int value) {
        x = value & 0xFF;
    }

    public int getY() {
        return y;
    }

    public void setY(int value) {
        y = value & 0xFF;
    }

    public int getPc() {
        return pc & NesConstants.CPU_ADDRESS_MASK;
    }

    public void setPc(int value) {
        pc = value & NesConstants.CPU_ADDRESS_MASK;
    }

    public int getSp() {
        return sp & 0xFF;
    }

    public void setSp(int value) {
        sp = value & 0xFF;
    }

    public int getStatus() {
        return status & 0xFF;
    }

    public void setStatus(int value) {
        status = value & 0xFF;
    }

    /**
     * With a mask that combines several flags, returns true if any one of those bits is set.
     */
    public boolean isFlagSet(int flag) {
        return (status & flag) != 0;
    }

    /**
     * Sets or clears every bit in flag at once; the final mask keeps status within 8 bits even if
     * a wider flag value was ORed in.
     */
    public void setFlag(int flag, boolean enabled) {
        if (enabled) {
            status |= flag;
        } else {
            status &= ~flag;
        }
        status &= 0xFF;
    }

    /**
     * Zero follows the low 8 bits and Negative follows bit 7. For example, 0x100 sets Zero and
     * clears Negative, and 0x80 clears Zero and sets Negative. Other flags are untouched.
     */
    public void updateZeroAndNegative(int value) {
        setFlag(FLAG_ZERO, (value & 0xFF) == 0);
        setFlag(FLAG_NEGATIVE, (value & 0x80) != 0);
    }
}
