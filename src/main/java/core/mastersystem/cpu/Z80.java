/*
 * Emulates a Z80 processor one step at a time. step decides whether to take an NMI, take a
 * maskable interrupt, idle in HALT, or fetch and execute one opcode. It then adds the T-states to
 * totalCycles and passes them to the bus. execute decodes unprefixed opcodes: irregular ones go
 * through an explicit switch, and the rest through the x/y/z fields of the opcode. CB, DD/FD and
 * ED prefixes are handed to Z80BitOps, Z80IndexOps and executeEd. All of them share the register
 * file and the package-private fetch, register and stack helpers. saveState and loadState snapshot
 * the registers together with the halt, interrupt and counter state.
 */
package core.mastersystem.cpu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Zilog Z80 core: main, CB, ED and DD/FD instruction sets with T-state counts, the R refresh
 * counter, HALT, NMI and maskable interrupts in modes 0, 1 and 2. Every instruction reports its
 * cycles to {@link Z80Bus#clock(int)}, which drives the devices behind the bus.
 */
public final class Z80 {
    private static final int STATE_MAGIC = 0x5A383053; // Z80S
    private static final int STATE_VERSION = 1;

    private final Z80Bus bus;
    /**
     * Shared with Z80BitOps and Z80IndexOps through registers(); they change it in place.
     */
    private final Z80Registers r = new Z80Registers();
    /**
     * Set by HALT, and cleared only when an NMI or maskable interrupt is accepted, or by reset.
     */
    private boolean halted;
    private boolean nmiPending;
    /** Set by EI: interrupts are accepted only after the instruction that follows it. */
    private boolean interruptDelay;
    private int unsupportedCount;
    private long totalCycles;

    public Z80(Z80Bus bus) {
        this.bus = bus;
        reset();
    }

    public void reset() {
        r.reset();
        halted = false;
        nmiPending = false;
        interruptDelay = false;
        unsupportedCount = 0;
        totalCycles = 0;
    }

    /** Raises the edge-triggered non-maskable interrupt, taken before the next instruction. */
    public void requestNmi() {
        nmiPending = true;
    }

    /**
     * Runs one instruction, or one interrupt acknowledge, or one HALT cycle, and returns its
     * T-states after clocking the bus with them.
     */
    public int step() {
        int cycles;
        // An NMI is checked before maskable interrupts and ignores IFF1. It clears IFF1 but leaves
        // IFF2, so RETN can bring back the earlier enable state.
        if (nmiPending) {
            nmiPending = false;
            halted = false;
            r.iff1 = false;
            incrementRefresh();
            // HALT has already moved PC past itself, so the pushed address resumes after the HALT.
            push16(r.pc);
            r.pc = 0x66;
            cycles = 11;
        } else if (!interruptDelay && r.iff1 && bus.isInterruptPending()) {
            cycles = acceptInterrupt();
        } else {
            // The delay is cleared only on this path, so the instruction after EI always runs
            // before a maskable interrupt can be taken.
            interruptDelay = false;
            if (halted) {
                // While halted, PC does not move and no byte is fetched; each step spends 4
                // T-states and still advances R.
                incrementRefresh();
                cycles = 4;
            } else {
                incrementRefresh();
                cycles = execute(fetch8());
            }
        }
        totalCycles += cycles;
        // The bus is clocked after the whole instruction has run, so devices see its cycles in one
        // batch.
        bus.clock(cycles);
        return cycles;
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            byte[] registers = r.saveState();
            // The register block is length-prefixed, so loadState can size its buffer.
            out.writeInt(registers.length);
            out.write(registers);
            // Z80Registers keeps 7 bits of R; bit 7, set only by LD R,A, is stored here.
            out.writeInt(r.r & 0xFF);
            out.writeBoolean(halted);
            out.writeBoolean(nmiPending);
            out.writeBoolean(interruptDelay);
            out.writeInt(unsupportedCount);
            out.writeLong(totalCycles);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado Z80", e);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION) {
                throw new IllegalArgumentException("Estado Z80 incompatible");
            }
            // A negative length throws NegativeArraySizeException, which is caught below as an
            // incompatible state.
            byte[] registers = new byte[in.readInt()];
            in.readFully(registers);
            // Every field is read before any is stored, so a failing stream leaves the CPU
            // unchanged.
            int refresh = in.readInt() & 0xFF;
            boolean savedHalted = in.readBoolean();
            boolean savedNmi = in.readBoolean();
            boolean savedDelay = in.readBoolean();
            int savedUnsupported = in.readInt();
            long savedCycles = in.readLong();
            r.loadState(registers);
            // Set after r.loadState, so that the full byte, including bit 7, replaces whatever the
            // register block restored.
            r.r = refresh;
            halted = savedHalted;
            nmiPending = savedNmi;
            interruptDelay = savedDelay;
            unsupportedCount = savedUnsupported;
            totalCycles = savedCycles;
        } catch (IOException | NegativeArraySizeException e) {
            throw new IllegalArgumentException("Estado Z80 incompatible", e);
        }
    }

    public Z80Registers copyRegisters() {
        Z80Registers copy = new Z80Registers();
        // Copies by a saveState/loadState round trip, so the result does not share state with the
        // live register file.
        copy.loadState(r.saveState());
        return copy;
    }

    public int getPc() {
        return r.pc & 0xFFFF;
    }

    /** Undefined ED opcodes met so far; they run as 8-cycle no-operations. */
    public int getUnsupportedCount() {
        return unsupportedCount;
    }

    public String debugSummary() {
        return String.format(
                "z80 pc=%04X sp=%04X af=%04X bc=%04X de=%04X hl=%04X ix=%04X iy=%04X i=%02X r=%02X im=%d iff=%d%d halted=%s cycles=%d unsupported=%d",
                r.pc & 0xFFFF, r.sp & 0xFFFF, r.af(), r.bc(), r.de(), r.hl(), r.ix & 0xFFFF, r.iy & 0xFFFF,
                r.i & 0xFF, r.r & 0xFF, r.im, r.iff1 ? 1 : 0, r.iff2 ? 1 : 0, halted, totalCycles, unsupportedCount);
    }

    // ---- helpers shared with Z80BitOps and Z80IndexOps ----

    Z80Registers registers() {
        return r;
    }

    Z80Bus bus() {
        return bus;
    }

    int fetch8() {
        int value = bus.read(r.pc) & 0xFF;
        r.pc = (r.pc + 1) & 0xFFFF;
        return value;
    }

    int fetch16() {
        int low = fetch8();
        // Little-endian: the low byte comes first, and PC advances by 2.
        return low | (fetch8() << 8);
    }

    /** Fetches the signed displacement byte and returns index+d within 16 bits. */
    int indexedAddress(int index) {
        // The cast sign-extends the byte. Example: IX=0x1000 with d=0xFE gives 0x1000 - 2 =
        // 0x0FFE.
        return (index + (byte) fetch8()) & 0xFFFF;
    }

    void setIndex(boolean useIx, int value) {
        if (useIx) {
            r.ix = value & 0xFFFF;
        } else {
            r.iy = value & 0xFFFF;
        }
    }

    /** Register codes 0-7 are B, C, D, E, H, L, (HL), A. */
    int readReg(int reg) {
        return switch (reg & 7) {
            case 0 -> r.b;
            case 1 -> r.c;
            case 2 -> r.d;
            case 3 -> r.e;
            case 4 -> r.h;
            case 5 -> r.l;
            // Code 6 is a memory access. A read-modify-write on (HL) therefore reads and writes
            // the bus at the same address.
            case 6 -> bus.read(r.hl()) & 0xFF;
            default -> r.a;
        };
    }

    void writeReg(int reg, int value) {
        int v = value & 0xFF;
        switch (reg & 7) {
            case 0 -> r.b = v;
            case 1 -> r.c = v;
            case 2 -> r.d = v;
            case 3 -> r.e = v;
            case 4 -> r.h = v;
            case 5 -> r.l = v;
            case 6 -> bus.write(r.hl(), v);
            default -> r.a = v;
        }
    }

    /** A non-negative indexedAddress means (IX+d)/(IY+d) replaces the register operand. */
    int readRegOrIndexed(int reg, int indexedAddress) {
        // A value of -1 means there is no index displacement.
        return indexedAddress >= 0 ? bus.read(indexedAddress) & 0xFF : readReg(reg);
    }

    /**
     * Indexed CB forms write memory and, for register codes other than 6, also copy the result
     * into that register, as the chip does.
     */
    void writeRegOrIndexed(int reg, int indexedAddress, int value) {
        if (indexedAddress < 0) {
            writeReg(reg, value);
            return;
        }
        bus.write(indexedAddress, value & 0xFF);
        // With code 6, the memory write is the only effect; with other codes, the same value also
        // lands in that register.
        if ((reg & 7) != 6) {
            writeReg(reg, value);
        }
    }

    void push16(int value) {
        // SP is decremented first, and the low byte goes to the lower address. Example: SP=0x0000
        // and value 0x1234 give SP=0xFFFE, with 0x34 at 0xFFFE and 0x12 at 0xFFFF.
        r.sp = (r.sp - 2) & 0xFFFF;
        bus.write(r.sp, value & 0xFF);
        bus.write((r.sp + 1) & 0xFFFF, (value >>> 8) & 0xFF);
    }

    int pop16() {
        int low = bus.read(r.sp) & 0xFF;
        int high = bus.read((r.sp + 1) & 0xFFFF) & 0xFF;
        r.sp = (r.sp + 2) & 0xFFFF;
        return low | (high << 8);
    }

    // ---- decoding ----

    /** Executes an unprefixed opcode already fetched and returns its T-states. */
    int execute(int opcode) {
        // This switch handles the opcodes whose layout is irregular. Everything else falls through
        // to the field decoding below.
        switch (opcode) {
            case 0x00: return 4;
            // The upper nibble is the pair code. Example: 0x31 >>> 4 = 3, which is SP.
            case 0x01: case 0x11: case 0x21: case 0x31: setPair(opcode >>> 4, fetch16()); return 10;
            case 0x02: bus.write(r.bc(), r.a); return 7;
            case 0x12: bus.write(r.de(), r.a); return 7;
            case 0x03: case 0x13: case 0x23: case 0x33: setPair(opcode >>> 4, pair(opcode >>> 4) + 1); return 6;
            case 0x0B: case 0x1B: case 0x2B: case 0x3B: setPair(opcode >>> 4, pair(opcode >>> 4) - 1); return 6;
            case 0x07: rotateA((r.a >>> 7) & 1, ((r.a << 1) | (r.a >>> 7)) & 0xFF); return 4;
            case 0x0F: rotateA(r.a & 1, ((r.a >>> 1) | (r.a << 7)) & 0xFF); return 4;
            case 0x17: rotateA((r.a >>> 7) & 1, ((r.a << 1) | (r.f & Z80Flags.C)) & 0xFF); return 4;
            case 0x1F: rotateA(r.a & 1, ((r.a >>> 1) | ((r.f & Z80Flags.C) << 7)) & 0xFF); return 4;
            case 0x08: r.exchangeAf(); return 4;
            case 0x09: case 0x19: case 0x29: case 0x39: r.hl(Z80Alu.add16(r, r.hl(), pair(opcode >>> 4))); return 11;
            case 0x0A: r.a = bus.read(r.bc()) & 0xFF; return 7;
            case 0x1A: r.a = bus.read(r.de()) & 0xFF; return 7;
            case 0x10: {
                // The displacement is fetched before B is decremented, so it is relative to the
                // next instruction. Example: at 0x0100 with d=0xFE, PC is 0x0102 after the fetch,
                // and 0x0102 - 2 jumps back to 0x0100.
                int d = (byte) fetch8();
                r.b = (r.b - 1) & 0xFF;
                if (r.b != 0) {
                    r.pc = (r.pc + d) & 0xFFFF;
                    return 13;
                }
                return 8;
            }
            case 0x18: { int d = (byte) fetch8(); r.pc = (r.pc + d) & 0xFFFF; return 12; }
            case 0x20: case 0x28: case 0x30: case 0x38: {
                int d = (byte) fetch8();
                // Example: 0x20 gives field 4 & 3 = 0 (NZ), 0x28 gives 1 (Z), 0x30 gives 2 (NC),
                // and 0x38 gives 3 (C).
                if (condition((opcode >>> 3) & 3)) {
                    r.pc = (r.pc + d) & 0xFFFF;
                    return 12;
                }
                return 7;
            }
            case 0x22: bus.write16(fetch16(), r.hl()); return 16;
            case 0x2A: r.hl(bus.read16(fetch16())); return 16;
            case 0x27: Z80Alu.daa(r); return 4;
            case 0x2F:
                r.a = (~r.a) & 0xFF;
                // CPL sets H and N, keeps S, Z, P/V and C, and takes bits 3 and 5 from the new A.
                r.f = (r.f & (Z80Flags.S | Z80Flags.Z | Z80Flags.PV | Z80Flags.C))
                        | Z80Flags.H | Z80Flags.N | (r.a & (Z80Flags.X | Z80Flags.Y));
                return 4;
            case 0x32: bus.write(fetch16(), r.a); return 13;
            case 0x3A: r.a = bus.read(fetch16()) & 0xFF; return 13;
            case 0x37:
                // SCF clears H and N.
                r.f = (r.f & (Z80Flags.S | Z80Flags.Z | Z80Flags.PV)) | Z80Flags.C | (r.a & (Z80Flags.X | Z80Flags.Y));
                return 4;
            case 0x3F: {
                int carry = r.f & Z80Flags.C;
                // CCF inverts the carry and moves the old carry into H. Example: with C set, the
                // result has H set and C clear.
                r.f = (r.f & (Z80Flags.S | Z80Flags.Z | Z80Flags.PV)) | (r.a & (Z80Flags.X | Z80Flags.Y))
                        | (carry != 0 ? Z80Flags.H : Z80Flags.C);
                return 4;
            }
            case 0x76: halted = true; return 4;
            case 0xC3: r.pc = fetch16(); return 10;
            case 0xC9: r.pc = pop16(); return 10;
            // The target is fetched first, so the PC that gets pushed is the address of the next
            // instruction.
            case 0xCD: { int target = fetch16(); push16(r.pc); r.pc = target; return 17; }
            // A prefix counts as a second opcode fetch, so R goes up once more.
            case 0xCB: incrementRefresh(); return Z80BitOps.execute(this, fetch8(), -1);
            case 0xDD: incrementRefresh(); return Z80IndexOps.execute(this, true);
            case 0xFD: incrementRefresh(); return Z80IndexOps.execute(this, false);
            case 0xED: incrementRefresh(); return executeEd(fetch8());
            // The port address carries A in its high byte and n in its low byte.
            case 0xD3: { int n = fetch8(); bus.output((r.a << 8) | n, r.a); return 11; }
            case 0xDB: { int n = fetch8(); r.a = bus.input((r.a << 8) | n) & 0xFF; return 11; }
            case 0xD9: r.exchangeMain(); return 4;
            case 0xE3: {
                int value = bus.read16(r.sp);
                bus.write16(r.sp, r.hl());
                r.hl(value);
                return 19;
            }
            case 0xE9: r.pc = r.hl(); return 4;
            case 0xEB: { int de = r.de(); r.de(r.hl()); r.hl(de); return 4; }
            case 0xF3: r.iff1 = false; r.iff2 = false; return 4;
            // Both flip-flops are set now, but interruptDelay holds off acceptance for one more
            // instruction.
            case 0xFB: r.iff1 = true; r.iff2 = true; interruptDelay = true; return 4;
            case 0xF9: r.sp = r.hl(); return 6;
            default: break;
        }

        int y = (opcode >>> 3) & 7;
        int z = opcode & 7;
        switch (opcode >>> 6) {
            case 0:
                // Every opcode in 0x00-0x3F with z of 0-3 or 7 is handled in the first switch, so
                // only z values 4, 5 and 6 reach this point.
                if (z == 4) { writeReg(y, Z80Alu.inc8(r, readReg(y))); return y == 6 ? 11 : 4; }
                if (z == 5) { writeReg(y, Z80Alu.dec8(r, readReg(y))); return y == 6 ? 11 : 4; }
                // z == 6: LD r,n
                writeReg(y, fetch8());
                return y == 6 ? 10 : 7;
            case 1:
                // 0x76 is caught as HALT earlier, so LD (HL),(HL) never runs here.
                writeReg(y, readReg(z));
                return (y == 6 || z == 6) ? 7 : 4;
            case 2:
                alu(y, readReg(z));
                return z == 6 ? 7 : 4;
            default:
                return executeGroup3(opcode, y, z);
        }
    }

    private int executeGroup3(int opcode, int y, int z) {
        switch (z) {
            case 0:
                // Returns 11 T-states when taken and 5 when not.
                if (condition(y)) { r.pc = pop16(); return 11; }
                return 5;
            case 1: {
                // POP; codes 0xC1, 0xD1, 0xE1, 0xF1 (AF in place of SP).
                int value = pop16();
                int p = y >>> 1;
                if (p == 3) r.af(value); else setPair(p, value);
                return 10;
            }
            case 2: {
                int target = fetch16();
                if (condition(y)) r.pc = target;
                return 10;
            }
            case 4: {
                int target = fetch16();
                if (condition(y)) {
                    push16(r.pc);
                    r.pc = target;
                    return 17;
                }
                return 10;
            }
            case 5: {
                int p = y >>> 1;
                // Only PUSH reaches this case: 0xCD and the 0xDD, 0xED and 0xFD prefixes are taken
                // earlier.
                push16(p == 3 ? r.af() : pair(p));
                return 11;
            }
            case 6:
                alu(y, fetch8());
                return 7;
            case 7:
                push16(r.pc);
                // The restart address is y*8. Example: 0xFF has y=7 and jumps to 0x38.
                r.pc = y * 8;
                return 11;
            default:
                // Every z=3 opcode (0xC3, 0xCB, 0xD3, 0xDB, 0xE3, 0xEB, 0xF3, 0xFB) is handled in
                // the first switch, so execute never reaches this branch.
                throw new IllegalStateException("Opcode Z80 no decodificado: " + opcode);
        }
    }

    private int executeEd(int opcode) {
        int y = (opcode >>> 3) & 7;
        if (opcode >= 0x40 && opcode < 0x80) {
            switch (opcode & 7) {
                case 0: {
                    int value = bus.input(r.bc()) & 0xFF;
                    // With y=6 the byte only sets flags and is not stored.
                    if (y != 6) writeReg(y, value);
                    r.f = (r.f & Z80Flags.C) | Z80Alu.sz53(value) | Z80Alu.parityFlag(value);
                    return 12;
                }
                case 1:
                    // With y=6, OUT (C) sends 0.
                    bus.output(r.bc(), y == 6 ? 0 : readReg(y));
                    return 12;
                case 2:
                    // Even y is SBC and odd y is ADC; y>>>1 is the pair. Example: ED 42 is SBC
                    // HL,BC, and ED 4A is ADC HL,BC.
                    if ((y & 1) == 0) sbcHl(pair(y >>> 1)); else adcHl(pair(y >>> 1));
                    return 15;
                case 3: {
                    int address = fetch16();
                    // Even y stores the pair at nn, and odd y loads it from nn.
                    if ((y & 1) == 0) bus.write16(address, pair(y >>> 1)); else setPair(y >>> 1, bus.read16(address));
                    return 20;
                }
                case 4: {
                    int value = r.a;
                    // Clearing A and then subtracting the old value produces 0 - A, with the flags
                    // of that subtraction.
                    r.a = 0;
                    Z80Alu.subA(r, value, 0);
                    return 8;
                }
                case 5:
                    // RETN and RETI both restore IFF1 from IFF2.
                    r.iff1 = r.iff2;
                    r.pc = pop16();
                    return 14;
                case 6:
                    // Example: ED 46 (y=0) and ED 4E (y=1) select mode 0, ED 56 (y=2) selects mode
                    // 1, and ED 5E (y=3) selects mode 2.
                    r.im = switch (y & 3) { case 2 -> 1; case 3 -> 2; default -> 0; };
                    return 8;
                default:
                    return executeEdMisc(y);
            }
        }
        return switch (opcode) {
            case 0xA0, 0xA8, 0xB0, 0xB8 -> blockLoad(opcode);
            case 0xA1, 0xA9, 0xB1, 0xB9 -> blockCompare(opcode);
            case 0xA2, 0xAA, 0xB2, 0xBA -> blockIn(opcode);
            case 0xA3, 0xAB, 0xB3, 0xBB -> blockOut(opcode);
            default -> {
                unsupportedCount++;
                yield 8;
            }
        };
    }

    private int executeEdMisc(int y) {
        switch (y) {
            case 0: r.i = r.a; return 9;
            // Stores all 8 bits of A, so this is the only instruction that can set bit 7 of R.
            case 1: r.r = r.a; return 9;
            case 2:
            case 3: {
                int value = y == 2 ? r.i & 0xFF : r.r & 0xFF;
                r.a = value;
                // P/V reports IFF2, so code can read back the interrupt enable state.
                r.f = (r.f & Z80Flags.C) | Z80Alu.sz53(value) | (r.iff2 ? Z80Flags.PV : 0);
                return 9;
            }
            case 4: {
                // RRD
                int value = bus.read(r.hl()) & 0xFF;
                // Example: A=0x12 and (HL)=0x34 become (HL)=0x23 and A=0x14.
                bus.write(r.hl(), ((r.a << 4) | (value >>> 4)) & 0xFF);
                r.a = (r.a & 0xF0) | (value & 0x0F);
                r.f = (r.f & Z80Flags.C) | Z80Alu.sz53(r.a) | Z80Alu.parityFlag(r.a);
                return 18;
            }
            case 5: {
                // RLD
                int value = bus.read(r.hl()) & 0xFF;
                // Example: A=0x12 and (HL)=0x34 become (HL)=0x42 and A=0x13.
                bus.write(r.hl(), ((value << 4) | (r.a & 0x0F)) & 0xFF);
                r.a = (r.a & 0xF0) | (value >>> 4);
                r.f = (r.f & Z80Flags.C) | Z80Alu.sz53(r.a) | Z80Alu.parityFlag(r.a);
                return 18;
            }
            default:
                // ED 77 and ED 7F are no-operations.
                return 8;
        }
    }

    private int blockLoad(int opcode) {
        // Bit 3 selects the decrementing form (0xA8, 0xB8), and bit 4 the repeating form (0xB0,
        // 0xB8). The same rule holds in the other block handlers.
        int step = (opcode & 0x08) == 0 ? 1 : -1;
        int value = bus.read(r.hl()) & 0xFF;
        bus.write(r.de(), value);
        r.hl(r.hl() + step);
        r.de(r.de() + step);
        r.bc(r.bc() - 1);
        // Bits 3 and 5 of F come from A plus the copied byte, not from the result.
        int n = (value + r.a) & 0xFF;
        r.f = (r.f & (Z80Flags.S | Z80Flags.Z | Z80Flags.C))
                | (r.bc() != 0 ? Z80Flags.PV : 0)
                | (n & Z80Flags.X) | ((n << 4) & Z80Flags.Y);
        if ((opcode & 0x10) != 0 && r.bc() != 0) {
            // Moving PC back 2 makes the next step run the ED prefix and opcode again. Interrupts
            // can therefore be taken between iterations, and each repeat returns to step as a
            // separate instruction.
            r.pc = (r.pc - 2) & 0xFFFF;
            return 21;
        }
        return 16;
    }

    private int blockCompare(int opcode) {
        int step = (opcode & 0x08) == 0 ? 1 : -1;
        int value = bus.read(r.hl()) & 0xFF;
        int result = (r.a - value) & 0xFF;
        boolean half = ((r.a ^ value ^ result) & 0x10) != 0;
        r.hl(r.hl() + step);
        r.bc(r.bc() - 1);
        // For bits 3 and 5, n is the result minus the half-carry.
        int n = (result - (half ? 1 : 0)) & 0xFF;
        r.f = (r.f & Z80Flags.C) | Z80Flags.N
                | (result & Z80Flags.S) | (result == 0 ? Z80Flags.Z : 0)
                | (half ? Z80Flags.H : 0)
                | (r.bc() != 0 ? Z80Flags.PV : 0)
                | (n & Z80Flags.X) | ((n << 4) & Z80Flags.Y);
        // CPIR and CPDR stop when BC reaches zero or when a byte equals A. Example: A=0x41 and a
        // byte 0x41 give result 0, which sets Z and ends the loop.
        if ((opcode & 0x10) != 0 && r.bc() != 0 && result != 0) {
            r.pc = (r.pc - 2) & 0xFFFF;
            return 21;
        }
        return 16;
    }

    private int blockIn(int opcode) {
        int step = (opcode & 0x08) == 0 ? 1 : -1;
        // The port address uses B before the decrement below, whereas blockOut decrements B before
        // it outputs.
        int value = bus.input(r.bc()) & 0xFF;
        bus.write(r.hl(), value);
        r.hl(r.hl() + step);
        r.b = (r.b - 1) & 0xFF;
        // For INI/IND, k is the input byte plus C stepped by one in the block direction.
        blockIoFlags(value, value + ((r.c + step) & 0xFF));
        return repeatIo(opcode);
    }

    private int blockOut(int opcode) {
        int step = (opcode & 0x08) == 0 ? 1 : -1;
        int value = bus.read(r.hl()) & 0xFF;
        r.b = (r.b - 1) & 0xFF;
        bus.output(r.bc(), value);
        r.hl(r.hl() + step);
        // For OUTI/OUTD, k is the byte plus L after HL has been stepped.
        blockIoFlags(value, value + r.l);
        return repeatIo(opcode);
    }

    private void blockIoFlags(int value, int k) {
        // S, Z, bits 3 and 5, and parity are taken from the decremented B and from k. H and C are
        // set together when k exceeds 8 bits.
        r.f = Z80Alu.sz53(r.b)
                | ((value & 0x80) != 0 ? Z80Flags.N : 0)
                | (k > 0xFF ? Z80Flags.H | Z80Flags.C : 0)
                | Z80Alu.parityFlag((k & 7) ^ r.b);
    }

    private int repeatIo(int opcode) {
        // The repeating forms continue until B is zero.
        if ((opcode & 0x10) != 0 && r.b != 0) {
            r.pc = (r.pc - 2) & 0xFFFF;
            return 21;
        }
        return 16;
    }

    private void adcHl(int value) {
        int hl = r.hl();
        // The carry is 0 or 1 because C is bit 0 of F. Bit 12 gives the half-carry, and bit 16
        // gives the carry.
        int result = hl + value + (r.f & Z80Flags.C);
        int masked = result & 0xFFFF;
        r.hl(masked);
        r.f = ((masked >>> 8) & (Z80Flags.S | Z80Flags.X | Z80Flags.Y))
                | (masked == 0 ? Z80Flags.Z : 0)
                | (((hl ^ value ^ result) & 0x1000) != 0 ? Z80Flags.H : 0)
                | ((~(hl ^ value) & (hl ^ result) & 0x8000) != 0 ? Z80Flags.PV : 0)
                | (result > 0xFFFF ? Z80Flags.C : 0);
    }

    private void sbcHl(int value) {
        int hl = r.hl();
        // Example: HL=0x0000, value=0x0001 and C clear give -1, so HL=0xFFFF with S and C set.
        int result = hl - value - (r.f & Z80Flags.C);
        int masked = result & 0xFFFF;
        r.hl(masked);
        r.f = ((masked >>> 8) & (Z80Flags.S | Z80Flags.X | Z80Flags.Y))
                | (masked == 0 ? Z80Flags.Z : 0)
                | Z80Flags.N
                | (((hl ^ value ^ result) & 0x1000) != 0 ? Z80Flags.H : 0)
                | (((hl ^ value) & (hl ^ result) & 0x8000) != 0 ? Z80Flags.PV : 0)
                | (result < 0 ? Z80Flags.C : 0);
    }

    /** ALU operation y of the 0x80-0xBF and 0xC6-0xFE groups: ADD ADC SUB SBC AND XOR OR CP. */
    private void alu(int op, int value) {
        switch (op) {
            case 0 -> Z80Alu.addA(r, value, 0);
            case 1 -> Z80Alu.addA(r, value, r.f & Z80Flags.C);
            case 2 -> Z80Alu.subA(r, value, 0);
            case 3 -> Z80Alu.subA(r, value, r.f & Z80Flags.C);
            case 4 -> Z80Alu.andA(r, value);
            case 5 -> Z80Alu.xorA(r, value);
            case 6 -> Z80Alu.orA(r, value);
            default -> Z80Alu.cpA(r, value);
        }
    }

    /** RLCA, RRCA, RLA and RRA keep S, Z and P/V and take bits 3 and 5 from the new A. */
    private void rotateA(int carry, int result) {
        r.a = result;
        r.f = (r.f & (Z80Flags.S | Z80Flags.Z | Z80Flags.PV)) | (result & (Z80Flags.X | Z80Flags.Y)) | carry;
    }

    /** Conditions 0-7: NZ, Z, NC, C, PO, PE, P, M. */
    private boolean condition(int cc) {
        return switch (cc & 7) {
            case 0 -> (r.f & Z80Flags.Z) == 0;
            case 1 -> (r.f & Z80Flags.Z) != 0;
            case 2 -> (r.f & Z80Flags.C) == 0;
            case 3 -> (r.f & Z80Flags.C) != 0;
            case 4 -> (r.f & Z80Flags.PV) == 0;
            case 5 -> (r.f & Z80Flags.PV) != 0;
            case 6 -> (r.f & Z80Flags.S) == 0;
            default -> (r.f & Z80Flags.S) != 0;
        };
    }

    /** Pair codes 0-3: BC, DE, HL, SP. */
    private int pair(int p) {
        return switch (p & 3) {
            case 0 -> r.bc();
            case 1 -> r.de();
            case 2 -> r.hl();
            default -> r.sp & 0xFFFF;
        };
    }

    private void setPair(int p, int value) {
        switch (p & 3) {
            case 0 -> r.bc(value);
            case 1 -> r.de(value);
            case 2 -> r.hl(value);
            default -> r.sp = value & 0xFFFF;
        }
    }

    private int acceptInterrupt() {
        // The bus is told of the acknowledge first. Both IFFs are then cleared, unlike the NMI
        // path, which keeps IFF2.
        bus.acknowledgeInterrupt();
        halted = false;
        r.iff1 = false;
        r.iff2 = false;
        incrementRefresh();
        push16(r.pc);
        if (r.im == 2) {
            // The data bus floats high, so the vector is read from (I << 8) | 0xFF.
            r.pc = bus.read16(((r.i & 0xFF) << 8) | 0xFF) & 0xFFFF;
            return 19;
        }
        // Mode 0 sees 0xFF on the floating bus, which is RST 38h, the same as mode 1.
        r.pc = 0x38;
        return 13;
    }

    private void incrementRefresh() {
        // Only the low 7 bits count, and bit 7 is kept. Example: R=0xFF becomes 0x80.
        r.r = (r.r & 0x80) | ((r.r + 1) & 0x7F);
    }
}
