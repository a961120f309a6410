/*
 * Static helpers that compute 8- and 16-bit Z80 arithmetic and logic results and rebuild F in the
 * shared Z80Registers. addA, subA, andA, xorA, orA and daa write A directly; inc8, dec8 and add16
 * only set F and return the result for the caller to store.
 */
package core.mastersystem.cpu;

/** Operaciones aritmeticas y logicas del Z80 con actualizacion de flags. */
final class Z80Alu {
    private Z80Alu() {}

    static int parityFlag(int value) {
        return Integer.bitCount(value & 0xFF) % 2 == 0 ? Z80Flags.PV : 0;
    }

    static int inc8(Z80Registers r, int value) {
        int result = (value + 1) & 0xFF;
        // Carry survives from the previous F; H marks a low-nibble wrap and PV the 0x7F to 0x80
        // overflow.
        r.f = (r.f & Z80Flags.C) | sz53(result);
        if ((value & 0x0F) == 0x0F) r.f |= Z80Flags.H;
        if (value == 0x7F) r.f |= Z80Flags.PV;
        return result;
    }

    static int dec8(Z80Registers r, int value) {
        int result = (value - 1) & 0xFF;
        r.f = (r.f & Z80Flags.C) | sz53(result) | Z80Flags.N;
        if ((value & 0x0F) == 0x00) r.f |= Z80Flags.H;
        if (value == 0x80) r.f |= Z80Flags.PV;
        return result;
    }

    static void addA(Z80Registers r, int value, int carry) {
        int a = r.a;
        int result = a + (value & 0xFF) + (carry != 0 ? 1 : 0);
        r.a = result & 0xFF;
        r.f = sz53(r.a);
        // Bit 4 of a ^ value ^ result is the carry into bit 4; PV needs equal operand signs and a
        // changed sign, so 0x7F + 0x01 sets S, H and PV but not C.
        int operandBits = a ^ value;
        if (((operandBits ^ result) & 0x10) != 0) r.f |= Z80Flags.H;
        if ((~(a ^ value) & (a ^ result) & 0x80) != 0) r.f |= Z80Flags.PV;
        if (result > 0xFF) r.f |= Z80Flags.C;
    }

    static void subA(Z80Registers r, int value, int carry) {
        int a = r.a;
        int result = a - (value & 0xFF) - (carry != 0 ? 1 : 0);
        r.a = result & 0xFF;
        r.f = sz53(r.a) | Z80Flags.N;
        int operandBits = a ^ value;
        if (((operandBits ^ result) & 0x10) != 0) r.f |= Z80Flags.H;
        // Subtraction overflows when the operand signs differ and the result's sign differs from
        // A; a negative result is the borrow.
        if (((a ^ value) & (a ^ result) & 0x80) != 0) r.f |= Z80Flags.PV;
        if (result < 0) r.f |= Z80Flags.C;
    }

    static void andA(Z80Registers r, int value) {
        r.a = (r.a & value) & 0xFF;
        r.f = sz53(r.a) | parityFlag(r.a) | Z80Flags.H;
    }

    static void xorA(Z80Registers r, int value) {
        r.a = (r.a ^ value) & 0xFF;
        r.f = sz53(r.a) | parityFlag(r.a);
    }

    static void orA(Z80Registers r, int value) {
        r.a = (r.a | value) & 0xFF;
        r.f = sz53(r.a) | parityFlag(r.a);
    }

    static void cpA(Z80Registers r, int value) {
        int a = r.a;
        int result = a - (value & 0xFF);
        // Like subA, but A is kept, and bits 5 and 3 come from the operand instead of the result.
        r.f = sz53(result & 0xFF) | Z80Flags.N | (value & (Z80Flags.X | Z80Flags.Y));
        int operandBits = a ^ value;
        if (((operandBits ^ result) & 0x10) != 0) r.f |= Z80Flags.H;
        if (((a ^ value) & (a ^ result) & 0x80) != 0) r.f |= Z80Flags.PV;
        if (result < 0) r.f |= Z80Flags.C;
    }

    static int add16(Z80Registers r, int left, int right) {
        int result = left + right;
        int masked = result & 0xFFFF;
        // S, Z and PV are kept; bits 5 and 3 come from the result's high byte and H from the carry
        // out of bit 11.
        r.f = (r.f & (Z80Flags.S | Z80Flags.Z | Z80Flags.PV))
                | ((masked >>> 8) & (Z80Flags.X | Z80Flags.Y));
        if (((left ^ right ^ masked) & 0x1000) != 0) r.f |= Z80Flags.H;
        if (result > 0xFFFF) r.f |= Z80Flags.C;
        return masked;
    }


    static int daa(Z80Registers r) {
        int a = r.a;
        int correction = 0;
        boolean carry = (r.f & Z80Flags.C) != 0;
        boolean halfCarry = (r.f & Z80Flags.H) != 0;
        boolean subtract = (r.f & Z80Flags.N) != 0;
        // With A = 0x9A after an add, a low nibble over 9 adds 0x06 and A over 0x99 adds 0x60 and
        // sets carry, giving 0x00 with Z, PV and C.
        if (halfCarry || (a & 0x0F) > 9) correction |= 0x06;
        if (carry || a > 0x99) {
            correction |= 0x60;
            carry = true;
        }
        a = subtract ? (a - correction) & 0xFF : (a + correction) & 0xFF;
        r.a = a;
        r.f = (r.f & Z80Flags.N) | sz53(a) | parityFlag(a);
        if (carry) r.f |= Z80Flags.C;
        return r.a;
    }
    static int sz53(int value) {
        int flags = value & (Z80Flags.S | Z80Flags.X | Z80Flags.Y);
        if ((value & 0xFF) == 0) flags |= Z80Flags.Z;
        return flags;
    }
}
