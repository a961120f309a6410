/*
 * Runs one CB-prefixed opcode, rotating, testing, clearing or setting a bit of a register or
 * memory operand through Z80's accessors, and returns its T-states.
 */
package core.mastersystem.cpu;

/** Prefijos CB para el Z80: rotaciones, desplazamientos, BIT, RES y SET. */
final class Z80BitOps {
    private Z80BitOps() {}

    static int execute(Z80 cpu, int opcode, int indexedAddress) {
        // Bits 7-6 pick the group (0 shift or rotate, 1 BIT, 2 RES, 3 SET), bits 5-3 the bit or
        // shift kind, and bits 2-0 the register, with 6 taking the longer memory timings.
        int group = opcode >>> 6;
        int bit = (opcode >>> 3) & 0x07;
        int reg = opcode & 0x07;
        if (group == 0) {
            int value = cpu.readRegOrIndexed(reg, indexedAddress);
            int rotated = rotate(cpu.registers(), bit, value);
            cpu.writeRegOrIndexed(reg, indexedAddress, rotated);
            return indexedAddress >= 0 && reg == 6 ? 23 : (reg == 6 ? 15 : 8);
        }
        if (group == 1) {
            int value = cpu.readRegOrIndexed(reg, indexedAddress);
            // BIT keeps C, sets H, clears N and copies bits 5 and 3 from the operand; Z and PV
            // mark a clear bit, and S is set only when bit 7 is tested and set.
            int f = (cpu.registers().f & Z80Flags.C) | Z80Flags.H | (value & (Z80Flags.X | Z80Flags.Y));
            int tested = value & (1 << bit);
            if (tested == 0) f |= Z80Flags.Z | Z80Flags.PV;
            if (bit == 7 && tested != 0) f |= Z80Flags.S;
            cpu.registers().f = f;
            return indexedAddress >= 0 ? 20 : (reg == 6 ? 12 : 8);
        }
        int value = cpu.readRegOrIndexed(reg, indexedAddress);
        // Group 2 clears the bit and group 3 sets it; flags are untouched.
        int result = group == 2 ? value & ~(1 << bit) : value | (1 << bit);
        cpu.writeRegOrIndexed(reg, indexedAddress, result);
        return indexedAddress >= 0 && reg == 6 ? 23 : (reg == 6 ? 15 : 8);
    }

    private static int rotate(Z80Registers r, int op, int value) {
        int carryOut;
        int result;
        switch (op) {
            case 0 -> { carryOut = value >>> 7 & 1; result = ((value << 1) | carryOut) & 0xFF; }
            case 1 -> { carryOut = value & 1; result = ((value >>> 1) | (carryOut << 7)) & 0xFF; }
            case 2 -> { carryOut = value >>> 7 & 1; result = ((value << 1) | (r.f & Z80Flags.C)) & 0xFF; }
            case 3 -> { carryOut = value & 1; result = ((value >>> 1) | ((r.f & Z80Flags.C) << 7)) & 0xFF; }
            case 4 -> { carryOut = value >>> 7 & 1; result = (value << 1) & 0xFF; }
            case 5 -> { carryOut = value & 1; result = (value >>> 1) | (value & 0x80); }
            case 6 -> { carryOut = value >>> 7 & 1; result = ((value << 1) | 1) & 0xFF; }
            default -> { carryOut = value & 1; result = (value >>> 1) & 0xFF; }
        }
        // Every shift rebuilds F, so H and N end cleared; for example, rotating 0x81 left
        // circularly gives 0x03 with PV and C.
        r.f = Z80Alu.sz53(result) | Z80Alu.parityFlag(result);
        if (carryOut != 0) r.f |= Z80Flags.C;
        return result;
    }
}
