/*
 * Executes the opcode that follows a DD or FD prefix against IX (useIx) or IY and returns its
 * T-states. Memory forms use cpu.indexedAddress, and CB forms hand that address to Z80BitOps.
 * Anything else goes to a fallback that works on the index halves or, failing that, runs the
 * opcode as an unprefixed instruction with 4 extra T-states. Every index update goes through
 * cpu.setIndex.
 */
package core.mastersystem.cpu;

/** Subopcodes DD/FD para IX/IY. El caso indexado de memoria conserva M=19T; registros puros usan IXH/IXL. */
final class Z80IndexOps {
    private Z80IndexOps() {}

    static int execute(Z80 cpu, boolean useIx) {
        int opcode = cpu.fetch8();
        Z80Registers r = cpu.registers();
        int index = useIx ? r.ix : r.iy;
        return switch (opcode) {
            // Bits 5-4 pick the addend, so 0x29 doubles the index; with IX = 0x8000 the sum wraps
            // to 0x0000 and add16 sets C.
            case 0x09, 0x19, 0x29, 0x39 -> {
                int rhs = switch (opcode) {
                    case 0x09 -> r.bc();
                    case 0x19 -> r.de();
                    case 0x29 -> index;
                    default -> r.sp;
                };
                cpu.setIndex(useIx, Z80Alu.add16(r, index, rhs));
                yield 15;
            }
            case 0x21 -> { cpu.setIndex(useIx, cpu.fetch16()); yield 14; }
            case 0x22 -> { cpu.bus().write16(cpu.fetch16(), index); yield 20; }
            // 16-bit increment and decrement leave F unchanged, unlike the 8-bit forms.
            case 0x23 -> { cpu.setIndex(useIx, index + 1); yield 10; }
            case 0x2A -> { cpu.setIndex(useIx, cpu.bus().read16(cpu.fetch16())); yield 20; }
            case 0x2B -> { cpu.setIndex(useIx, index - 1); yield 10; }
            // The displaced address is resolved once and used for both the read and the
            // write-back.
            case 0x34 -> { int a = cpu.indexedAddress(index); cpu.bus().write(a, Z80Alu.inc8(r, cpu.bus().read(a))); yield 23; }
            case 0x35 -> { int a = cpu.indexedAddress(index); cpu.bus().write(a, Z80Alu.dec8(r, cpu.bus().read(a))); yield 23; }
            // The address is resolved before the immediate byte is fetched.
            case 0x36 -> { int a = cpu.indexedAddress(index); cpu.bus().write(a, cpu.fetch8()); yield 19; }
            // Bits 5-3 choose the destination register; field 6 (0x76) is absent from this list
            // and goes to the fallback.
            case 0x46, 0x4E, 0x56, 0x5E, 0x66, 0x6E, 0x7E -> {
                int a = cpu.indexedAddress(index);
                cpu.writeReg((opcode >>> 3) & 7, cpu.bus().read(a));
                yield 19;
            }
            // Bits 2-0 choose the source; 0x76 is again left to the fallback.
            case 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x77 -> {
                int a = cpu.indexedAddress(index);
                cpu.bus().write(a, cpu.readReg(opcode & 7));
                yield 19;
            }
            case 0x86 -> { Z80Alu.addA(r, cpu.bus().read(cpu.indexedAddress(index)), 0); yield 19; }
            case 0x8E -> { Z80Alu.addA(r, cpu.bus().read(cpu.indexedAddress(index)), r.f & Z80Flags.C); yield 19; }
            case 0x96 -> { Z80Alu.subA(r, cpu.bus().read(cpu.indexedAddress(index)), 0); yield 19; }
            case 0x9E -> { Z80Alu.subA(r, cpu.bus().read(cpu.indexedAddress(index)), r.f & Z80Flags.C); yield 19; }
            case 0xA6 -> { Z80Alu.andA(r, cpu.bus().read(cpu.indexedAddress(index))); yield 19; }
            case 0xAE -> { Z80Alu.xorA(r, cpu.bus().read(cpu.indexedAddress(index))); yield 19; }
            case 0xB6 -> { Z80Alu.orA(r, cpu.bus().read(cpu.indexedAddress(index))); yield 19; }
            case 0xBE -> { Z80Alu.cpA(r, cpu.bus().read(cpu.indexedAddress(index))); yield 19; }
            // The address is resolved before the CB sub-opcode is fetched, and Z80BitOps' count is
            // returned as it is.
            case 0xCB -> { int a = cpu.indexedAddress(index); yield Z80BitOps.execute(cpu, cpu.fetch8(), a); }
            case 0xE1 -> { cpu.setIndex(useIx, cpu.pop16()); yield 14; }
            case 0xE3 -> {
                // The old stack word is read before it is overwritten with the index.
                int value = cpu.bus().read16(r.sp);
                cpu.bus().write16(r.sp, index);
                cpu.setIndex(useIx, value);
                yield 23;
            }
            case 0xE5 -> { cpu.push16(index); yield 15; }
            // Jumps to the address held in the index register itself; no memory is read.
            case 0xE9 -> { r.pc = index & 0xFFFF; yield 8; }
            case 0xF9 -> { r.sp = index & 0xFFFF; yield 10; }
            default -> executeIndexHighLowFallback(cpu, useIx, opcode);
        };
    }

    private static int executeIndexHighLowFallback(Z80 cpu, boolean useIx, int opcode) {
        Z80Registers r = cpu.registers();
        int index = useIx ? r.ix : r.iy;
        // The halves are edited as separate bytes and then rejoined, so carries never cross
        // between them: with IX = 0x12FF, opcode 0x2C makes the low byte 0x00 (H and Z set) and IX
        // becomes 0x1200.
        int high = (index >>> 8) & 0xFF;
        int low = index & 0xFF;
        boolean handled = true;
        switch (opcode) {
            case 0x24 -> high = Z80Alu.inc8(r, high);
            case 0x25 -> high = Z80Alu.dec8(r, high);
            case 0x26 -> high = cpu.fetch8();
            case 0x2C -> low = Z80Alu.inc8(r, low);
            case 0x2D -> low = Z80Alu.dec8(r, low);
            case 0x2E -> low = cpu.fetch8();
            case 0x60 -> high = r.b;
            case 0x61 -> high = r.c;
            case 0x62 -> high = r.d;
            case 0x63 -> high = r.e;
            case 0x65 -> high = low;
            case 0x67 -> high = r.a;
            case 0x68 -> low = r.b;
            case 0x69 -> low = r.c;
            case 0x6A -> low = r.d;
            case 0x6B -> low = r.e;
            case 0x6C -> low = high;
            case 0x6F -> low = r.a;
            // Reads into the main registers still rewrite the index, using its unchanged halves.
            case 0x44 -> r.b = high;
            case 0x45 -> r.b = low;
            case 0x4C -> r.c = high;
            case 0x4D -> r.c = low;
            case 0x54 -> r.d = high;
            case 0x55 -> r.d = low;
            case 0x5C -> r.e = high;
            case 0x5D -> r.e = low;
            case 0x7C -> r.a = high;
            case 0x7D -> r.a = low;
            case 0x84 -> Z80Alu.addA(r, high, 0);
            case 0x85 -> Z80Alu.addA(r, low, 0);
            case 0x8C -> Z80Alu.addA(r, high, r.f & Z80Flags.C);
            case 0x8D -> Z80Alu.addA(r, low, r.f & Z80Flags.C);
            case 0x94 -> Z80Alu.subA(r, high, 0);
            case 0x95 -> Z80Alu.subA(r, low, 0);
            case 0x9C -> Z80Alu.subA(r, high, r.f & Z80Flags.C);
            case 0x9D -> Z80Alu.subA(r, low, r.f & Z80Flags.C);
            case 0xA4 -> Z80Alu.andA(r, high);
            case 0xA5 -> Z80Alu.andA(r, low);
            case 0xAC -> Z80Alu.xorA(r, high);
            case 0xAD -> Z80Alu.xorA(r, low);
            case 0xB4 -> Z80Alu.orA(r, high);
            case 0xB5 -> Z80Alu.orA(r, low);
            case 0xBC -> Z80Alu.cpA(r, high);
            case 0xBD -> Z80Alu.cpA(r, low);
            default -> handled = false;
        }
        if (handled) {
            cpu.setIndex(useIx, (high << 8) | low);
            return 8;
        }
        // Any opcode not matched runs through cpu.execute as the plain instruction, with 4
        // T-states added to its count.
        return cpu.execute(opcode) + 4;
    }
}
