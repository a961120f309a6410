/*
 * Emulates the Game Boy processor one instruction at a time on top of a MemoryBus, which supplies
 * memory, the interrupt enable and flag values, STOP handling and a clock. step() first handles a
 * stopped state, then dispatches a pending interrupt when ime allows it, idles while halted, and
 * otherwise fetches and executes one opcode through execute() or executeCb(). Every memory access
 * goes through read8/write8, which tick the bus 4 T-cycles at once. finishInstruction then pads
 * the remaining cycles so each instruction or dispatch reaches its fixed total, which step
 * returns. The ALU and flag helpers share the a and f fields, and an optional trace keeps the
 * newest 80 executed lines.
 */
package core.gameboy.shared.cpu;

import core.gameboy.shared.HardwareMode;
import core.gameboy.shared.memory.MemoryBus;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class Cpu implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Flag bits live in the high nibble of f: Z is bit 7, N bit 6, H bit 5 and C bit 4. The low
     * nibble of f stays zero because every assignment to f is built only from these masks or is
     * masked with 0xF0.
     */
    private static final int ZERO_MASK = 0b1000_0000;
    private static final int SUBTRACT_MASK = 0b0100_0000;
    private static final int HALF_CARRY_MASK = 0b0010_0000;
    private static final int CARRY_MASK = 0b0001_0000;

    private final MemoryBus bus;
    private int a;
    private int f;
    private int b;
    private int c;
    private int d;
    private int e;
    private int h;
    private int l;
    private int pc;
    private int sp;
    private boolean ime;
    private boolean halted;
    /**
     * Set instead of halted when HALT runs with ime off and an interrupt already pending, and
     * cleared when an interrupt is dispatched.
     */
    private boolean haltBug;
    private boolean stopped;
    /**
     * Countdown after EI: EI sets it to 2 and updateImeDelay takes off one per executed
     * instruction, turning ime on at 0. Interrupts are therefore first served after the
     * instruction that follows EI; 0 means no enable is pending.
     */
    private int eiDelay;
    /**
     * Empty while running; otherwise text on why stopped was set or which STOP outcome ran last.
     */
    private String stopReason = "";
    /**
     * Running total of T-cycles since reset, fed by both tickMemory and tick.
     */
    private long cycles;
    private final ArrayDeque<String> trace = new ArrayDeque<>();
    private boolean traceEnabled;
    /**
     * T-cycles ticked so far in the current instruction or interrupt dispatch; it is zeroed at
     * each start and compared with the fixed total in finishInstruction.
     */
    private int instructionElapsed;

    public Cpu(MemoryBus bus) {
        this.bus = bus;
        reset();
    }

    /**
     * Loads the registers directly with the values the console holds at 0x0100 after its boot ROM,
     * so execution starts at the cartridge entry without running boot code. CGB mode gets one set
     * and every other mode another. Interrupt, halt, stop and trace state are cleared too, while
     * the bus itself is not touched.
     */
    public void reset() {
        if (bus.getHardwareMode() == HardwareMode.CGB) {
            a = 0x11;
            f = 0x80;
            b = 0x00;
            c = 0x00;
            d = 0xFF;
            e = 0x56;
            h = 0x00;
            l = 0x0D;
        } else {
            a = 0x01;
            f = 0xB0;
            b = 0x00;
            c = 0x13;
            d = 0x00;
            e = 0xD8;
            h = 0x01;
            l = 0x4D;
        }
        sp = 0xFFFE;
        pc = 0x0100;
        ime = false;
        halted = false;
        haltBug = false;
        stopped = false;
        eiDelay = 0;
        stopReason = "";
        cycles = 0;
        trace.clear();
    }

    /**
     * Returns the T-cycles this call consumed, which are already ticked into the bus. Interrupts
     * are checked before the halted test so a pending interrupt clears halted even with ime off;
     * in that case handleInterrupts returns 0 and the instruction after HALT runs in this same
     * call.
     */
    public int step() {
        // While stopped, each call only polls the bus for a wake request and idles 4 cycles. A
        // wake request clears the stop and falls through to normal execution in the same call.
        if (stopped) {
            if (bus.consumeStopWakeRequest()) {
                stopped = false;
                stopReason = "";
            } else {
                return tick(4);
            }
        }
        int interruptCycles = handleInterrupts();
        if (interruptCycles > 0) {
            return interruptCycles;
        }
        if (halted) {
            return tick(4);
        }

        // Zeroing here starts the per-instruction count that read8, write8 and tickMemory add to;
        // the opcode fetch itself supplies the first 4 cycles.
        instructionElapsed = 0;
        int instructionPc = pc;
        int opcode = fetch8();
        int target = execute(opcode);
        // The trace line pairs the address and opcode from before execution with the register
        // values after it.
        if (traceEnabled) {
            addTrace(String.format("%04X: %02X  AF=%02X%02X BC=%02X%02X DE=%02X%02X HL=%02X%02X SP=%04X",
                    instructionPc, opcode, a, f, b, c, d, e, h, l, sp));
        }
        // The EI countdown advances after the instruction runs, so EI itself only brings eiDelay
        // from 2 to 1.
        updateImeDelay();
        return finishInstruction(target);
    }

    /**
     * Runs one opcode and returns its fixed T-cycle total, not the cycles already ticked; step
     * passes that total to finishInstruction, which pads the difference. Example: INC BC (0x03)
     * ticks 4 for the opcode fetch and returns 8, so 4 idle cycles are added.
     */
    private int execute(int opcode) {
        // Opcodes 0x40-0x7F are loads encoded as 01 ddd sss, where index 6 means the byte at HL.
        // 0x78 (0111 1000) gives destination 7 (A) and source 0 (B) in 4 cycles, and 0x46 loads B
        // from (HL) in 8. The slot 0x76 is HALT instead.
        if (opcode >= 0x40 && opcode <= 0x7F) {
            if (opcode == 0x76) {
                // With ime off and an interrupt already pending, HALT does not halt: haltBug makes
                // the next fetch reuse the byte after HALT, so that byte is read twice. Otherwise
                // halted makes step idle until handleInterrupts sees a pending interrupt.
                if (!ime && hasPendingInterrupt()) {
                    haltBug = true;
                } else {
                    halted = true;
                }
                return 4;
            }
            int destination = (opcode >> 3) & 0x07;
            int source = opcode & 0x07;
            setReg(destination, getReg(source));
            return destination == 6 || source == 6 ? 8 : 4;
        }
        // Opcodes 0x80-0xBF are 10 ooo sss, where bits 5-3 pick the ALU operation and bits 2-0 the
        // operand register; 0xA9 (1010 1001) is XOR with C.
        if (opcode >= 0x80 && opcode <= 0xBF) {
            int source = opcode & 0x07;
            alu((opcode >> 3) & 0x07, getReg(source));
            return source == 6 ? 8 : 4;
        }
        switch (opcode) {
            case 0x00:
                return 4;
            case 0x01:
                setBC(fetch16());
                return 12;
            case 0x02:
                write8(getBC(), a);
                return 8;
            case 0x03:
                setBC(getBC() + 1);
                return 8;
            case 0x04:
                b = inc8(b);
                return 4;
            case 0x05:
                b = dec8(b);
                return 4;
            case 0x06:
                b = fetch8();
                return 8;
            // The accumulator rotates reuse the CB helpers but then keep only the carry, so Z
            // always ends cleared here, unlike the CB forms.
            case 0x07:
                a = rlc(a);
                setF(f & CARRY_MASK);
                return 4;
            // Stores SP little-endian at the operand address: 4 for the opcode, 8 for the operand
            // and 8 for the writes give the 20 returned.
            case 0x08:
                write16(fetch16(), sp);
                return 20;
            case 0x09:
                addHL(getBC());
                return 8;
            case 0x0A:
                a = read8(getBC());
                return 8;
            case 0x0B:
                setBC(getBC() - 1);
                return 8;
            case 0x0C:
                c = inc8(c);
                return 4;
            case 0x0D:
                c = dec8(c);
                return 4;
            case 0x0E:
                c = fetch8();
                return 8;
            case 0x0F:
                a = rrc(a);
                setF(f & CARRY_MASK);
                return 4;
            case 0x10:
                // STOP carries an operand byte that is skipped
                fetch8();
                // The bus decides the outcome. True enters the stopped state that step polls for a
                // wake request; false leaves the CPU running and only records a speed-switch
                // reason.
                if (bus.handleStopInstruction()) {
                    stopped = true;
                    stopReason = "STOP";
                } else {
                    stopReason = "STOP speed switch";
                }
                return 4;
            case 0x11:
                setDE(fetch16());
                return 12;
            case 0x12:
                write8(getDE(), a);
                return 8;
            case 0x13:
                setDE(getDE() + 1);
                return 8;
            case 0x14:
                d = inc8(d);
                return 4;
            case 0x15:
                d = dec8(d);
                return 4;
            case 0x16:
                d = fetch8();
                return 8;
            case 0x17:
                a = rl(a);
                setF(f & CARRY_MASK);
                return 4;
            case 0x18:
                return jr(true);
            case 0x19:
                addHL(getDE());
                return 8;
            case 0x1A:
                a = read8(getDE());
                return 8;
            case 0x1B:
                setDE(getDE() - 1);
                return 8;
            case 0x1C:
                e = inc8(e);
                return 4;
            case 0x1D:
                e = dec8(e);
                return 4;
            case 0x1E:
                e = fetch8();
                return 8;
            case 0x1F:
                a = rr(a);
                setF(f & CARRY_MASK);
                return 4;
            case 0x20:
                return jr(!flag(ZERO_MASK));
            case 0x21:
                setHL(fetch16());
                return 12;
            // HL moves after the access, and setHL masks it, so 0xFFFF wraps to 0x0000 and the
            // decrement forms below wrap the other way.
            case 0x22:
                write8(getHL(), a);
                setHL(getHL() + 1);
                return 8;
            case 0x23:
                setHL(getHL() + 1);
                return 8;
            case 0x24:
                h = inc8(h);
                return 4;
            case 0x25:
                h = dec8(h);
                return 4;
            case 0x26:
                h = fetch8();
                return 8;
            case 0x27:
                daa();
                return 4;
            case 0x28:
                return jr(flag(ZERO_MASK));
            case 0x29:
                addHL(getHL());
                return 8;
            case 0x2A:
                a = read8(getHL());
                setHL(getHL() + 1);
                return 8;
            case 0x2B:
                setHL(getHL() - 1);
                return 8;
            case 0x2C:
                l = inc8(l);
                return 4;
            case 0x2D:
                l = dec8(l);
                return 4;
            case 0x2E:
                l = fetch8();
                return 8;
            case 0x2F:
                // Complements A, sets N and H, and keeps Z and C.
                a ^= 0xFF;
                f = (f | SUBTRACT_MASK | HALF_CARRY_MASK) & 0xF0;
                return 4;
            case 0x30:
                return jr(!flag(CARRY_MASK));
            case 0x31:
                sp = fetch16();
                return 12;
            case 0x32:
                write8(getHL(), a);
                setHL(getHL() - 1);
                return 8;
            case 0x33:
                sp = (sp + 1) & 0xFFFF;
                return 8;
            // Read-modify-write on (HL): the opcode fetch, the read and the write tick 4 each,
            // giving 12 with no padding.
            case 0x34:
                write8(getHL(), inc8(read8(getHL())));
                return 12;
            case 0x35:
                write8(getHL(), dec8(read8(getHL())));
                return 12;
            case 0x36:
                write8(getHL(), fetch8());
                return 12;
            case 0x37:
                // Keeps Z, clears N and H, and sets C; CCF below does the same but inverts C.
                f = (f & ZERO_MASK) | CARRY_MASK;
                return 4;
            case 0x38:
                return jr(flag(CARRY_MASK));
            case 0x39:
                addHL(sp);
                return 8;
            case 0x3A:
                a = read8(getHL());
                setHL(getHL() - 1);
                return 8;
            case 0x3B:
                sp = (sp - 1) & 0xFFFF;
                return 8;
            case 0x3C:
                a = inc8(a);
                return 4;
            case 0x3D:
                a = dec8(a);
                return 4;
            case 0x3E:
                a = fetch8();
                return 8;
            case 0x3F:
                f = (f & ZERO_MASK) | (flag(CARRY_MASK) ? 0 : CARRY_MASK);
                return 4;

            case 0xC0:
                return ret(!flag(ZERO_MASK));
            case 0xC1:
                setBC(pop());
                return 12;
            case 0xC2:
                return jp(!flag(ZERO_MASK));
            case 0xC3:
                // The fetches tick 4 + 8, and finishInstruction pads 4 more to reach 16.
                pc = fetch16();
                return 16;
            case 0xC4:
                return call(!flag(ZERO_MASK));
            case 0xC5:
                // The 4 idle cycles before the two stack writes make PUSH 4 + 4 + 8 = 16 ticked
                // through memory timing, so nothing is padded.
                tickMemory(4);
                push(getBC());
                return 16;
            case 0xC6:
                add(fetch8(), false);
                return 8;
            case 0xC7:
                rst(0x00);
                return 16;
            case 0xC8:
                return ret(flag(ZERO_MASK));
            // An unconditional RET ticks 4 + 8 for the fetch and pop, and the last 4 of its 16 are
            // padded.
            case 0xC9:
                pc = pop();
                return 16;
            case 0xCA:
                return jp(flag(ZERO_MASK));
            case 0xCB:
                // The second CB byte is fetched here, so every CB instruction has already ticked 8
                // cycles before executeCb decodes it.
                return executeCb(fetch8());
            case 0xCC:
                return call(flag(ZERO_MASK));
            case 0xCD:
                return call(true);
            case 0xCE:
                add(fetch8(), true);
                return 8;
            case 0xCF:
                rst(0x08);
                return 16;

            case 0xD0:
                return ret(!flag(CARRY_MASK));
            case 0xD1:
                setDE(pop());
                return 12;
            case 0xD2:
                return jp(!flag(CARRY_MASK));
            case 0xD4:
                return call(!flag(CARRY_MASK));
            case 0xD5:
                tickMemory(4);
                push(getDE());
                return 16;
            case 0xD6:
                sub(fetch8(), false);
                return 8;
            case 0xD7:
                rst(0x10);
                return 16;
            case 0xD8:
                return ret(flag(CARRY_MASK));
            // RETI sets ime at once, without the EI countdown.
            case 0xD9:
                pc = pop();
                ime = true;
                return 16;
            case 0xDA:
                return jp(flag(CARRY_MASK));
            case 0xDC:
                return call(flag(CARRY_MASK));
            case 0xDE:
                sub(fetch8(), true);
                return 8;
            case 0xDF:
                rst(0x18);
                return 16;

            case 0xE0:
                // High-page access: the operand is ORed into 0xFF00, so operand 0x44 addresses
                // 0xFF44; the C-register forms use C the same way.
                write8(0xFF00 | fetch8(), a);
                return 12;
            case 0xE1:
                setHL(pop());
                return 12;
            case 0xE2:
                write8(0xFF00 | c, a);
                return 8;
            case 0xE5:
                tickMemory(4);
                push(getHL());
                return 16;
            case 0xE6:
                and(fetch8());
                return 8;
            case 0xE7:
                rst(0x20);
                return 16;
            case 0xE8:
                // Example: sp 0x00FF plus operand 0x01 sets H and C and gives 0x0100. sp 0x1000
                // plus 0xFF (-1) gives 0x0FFF with neither flag set.
                sp = addSigned(sp, fetchSigned());
                return 16;
            case 0xE9:
                pc = getHL();
                return 4;
            case 0xEA:
                write8(fetch16(), a);
                return 16;
            case 0xEE:
                xor(fetch8());
                return 8;
            case 0xEF:
                rst(0x28);
                return 16;

            case 0xF0:
                a = read8(0xFF00 | fetch8());
                return 12;
            case 0xF1:
                setAF(pop());
                return 12;
            case 0xF2:
                a = read8(0xFF00 | c);
                return 8;
            // DI also zeroes eiDelay, which cancels an EI that has not taken effect yet.
            case 0xF3:
                ime = false;
                eiDelay = 0;
                return 4;
            case 0xF5:
                tickMemory(4);
                push(getAF());
                return 16;
            case 0xF6:
                or(fetch8());
                return 8;
            case 0xF7:
                rst(0x30);
                return 16;
            case 0xF8:
                setHL(addSigned(sp, fetchSigned()));
                return 12;
            case 0xF9:
                sp = getHL();
                return 8;
            case 0xFA:
                a = read8(fetch16());
                return 16;
            case 0xFB:
                // EI starts the countdown only when interrupts are off and no countdown is
                // running, so a repeated EI does not postpone the enable.
                if (!ime && eiDelay == 0) {
                    eiDelay = 2;
                }
                return 4;
            case 0xFE:
                cp(fetch8());
                return 8;
            case 0xFF:
                rst(0x38);
                return 16;
            // Any opcode without a case stops the CPU and records the opcode and its address (pc -
            // 1, wrapped to 16 bits) in stopReason. step then idles until the bus reports a wake
            // request.
            default:
                stopped = true;
                stopReason = String.format("Opcode no implementado 0x%02X en %04X", opcode, (pc - 1) & 0xFFFF);
                return 4;
        }
    }

    /**
     * Decodes the CB byte as gg bbb rrr. Group 0 picks a rotate or shift by bbb, group 1 tests bit
     * bbb, group 2 clears it and group 3 sets it; rrr selects the register, with 6 meaning the
     * byte at HL. Example: 0x7C (01 111 100) is BIT 7,H. The operand is read before the group is
     * checked, so BIT (HL) reads memory once and ends at 12, while the other (HL) forms also write
     * back and end at 16.
     */
    private int executeCb(int opcode) {
        int register = opcode & 0x07;
        int value = getReg(register);
        int group = opcode >> 6;
        int bit = (opcode >> 3) & 0x07;
        if (group == 0) {
            int result = switch (bit) {
                case 0 -> rlc(value);
                case 1 -> rrc(value);
                case 2 -> rl(value);
                case 3 -> rr(value);
                case 4 -> sla(value);
                case 5 -> sra(value);
                case 6 -> swap(value);
                default -> srl(value);
            };
            setReg(register, result);
        } else if (group == 1) {
            // BIT keeps C, sets H, clears N, and sets Z only when the tested bit is 0.
            f = (f & CARRY_MASK) | HALF_CARRY_MASK;
            if ((value & (1 << bit)) == 0) {
                f |= ZERO_MASK;
            }
        } else if (group == 2) {
            setReg(register, value & ~(1 << bit));
        } else {
            setReg(register, value | (1 << bit));
        }
        return group == 1 ? (register == 6 ? 12 : 8) : (register == 6 ? 16 : 8);
    }

    /**
     * Returns 0 when nothing is dispatched, which lets step go on. A dispatch clears ime and
     * haltBug, spends 8 idle cycles, pushes pc high byte first and is padded to 20 T-cycles.
     */
    private int handleInterrupts() {
        int pending = bus.getInterruptEnable() & bus.getInterruptFlags();
        if (pending == 0) {
            return 0;
        }
        halted = false;
        if (!ime) {
            return 0;
        }

        haltBug = false;
        ime = false;
        instructionElapsed = 0;
        tickMemory(8);
        write8(sp = (sp - 1) & 0xFFFF, pc >> 8);
        // Pending is read again after the high-byte push because that write goes through the bus
        // and may change the enable or flag values. If nothing is left, no flag is cleared, only
        // the high byte has been pushed, and pc jumps to 0x0000.
        pending = bus.getInterruptEnable() & bus.getInterruptFlags();
        if (pending == 0) {
            pc = 0x0000;
            if (traceEnabled) {
                addTrace("INT cancelled -> 0000");
            }
            return finishInstruction(20);
        }
        // The lowest pending bit wins and its flag is cleared before the jump. Bit i maps to
        // vector 0x40 + 8 * i, so pending 0b00110 dispatches bit 1 to 0x48.
        int interrupt = firstPendingInterrupt(pending);
        bus.setInterruptFlags(bus.getInterruptFlags() & ~(1 << interrupt));
        write8(sp = (sp - 1) & 0xFFFF, pc);
        pc = 0x40 + (interrupt * 8);
        if (traceEnabled) {
            addTrace(String.format("INT%d -> %04X", interrupt, pc));
        }
        return finishInstruction(20);
    }

    /**
     * Maps the 3-bit operand field in the order B, C, D, E, H, L, (HL), A; index 6 is a bus read
     * and so costs 4 cycles.
     */
    private int getReg(int index) {
        return switch (index) {
            case 0 -> b;
            case 1 -> c;
            case 2 -> d;
            case 3 -> e;
            case 4 -> h;
            case 5 -> l;
            case 6 -> read8(getHL());
            default -> a;
        };
    }

    /**
     * Uses the same index order as getReg; the value is masked to 8 bits, and index 6 writes
     * memory at HL for 4 cycles.
     */
    private void setReg(int index, int value) {
        value &= 0xFF;
        switch (index) {
            case 0 -> b = value;
            case 1 -> c = value;
            case 2 -> d = value;
            case 3 -> e = value;
            case 4 -> h = value;
            case 5 -> l = value;
            case 6 -> write8(getHL(), value);
            default -> a = value;
        }
    }

    /**
     * Operation order is ADD, ADC, SUB, SBC, AND, XOR, OR, CP, matching bits 5-3 of opcodes
     * 0x80-0xBF.
     */
    private void alu(int operation, int value) {
        switch (operation) {
            case 0 -> add(value, false);
            case 1 -> add(value, true);
            case 2 -> sub(value, false);
            case 3 -> sub(value, true);
            case 4 -> and(value);
            case 5 -> xor(value);
            case 6 -> or(value);
            default -> cp(value);
        }
    }

    /**
     * Z comes from the 8-bit result and N is cleared. H marks a carry out of bit 3 and C a carry
     * out of bit 7, both counting the carry-in for ADC. Example: A 0x3A plus 0xC6 gives 0x100, so
     * A becomes 0x00 with Z, H and C set.
     */
    private void add(int value, boolean withCarry) {
        int carry = withCarry && flag(CARRY_MASK) ? 1 : 0;
        int source = a;
        int result = source + value + carry;
        f = (result & 0xFF) == 0 ? ZERO_MASK : 0;
        if ((source & 0x0F) + (value & 0x0F) + carry > 0x0F) {
            f |= HALF_CARRY_MASK;
        }
        if (result > 0xFF) {
            f |= CARRY_MASK;
        }
        a = result & 0xFF;
    }

    /**
     * N is always set. H marks a borrow from bit 4 and C a borrow past bit 7, both counting the
     * carry-in for SBC. Example: A 0x10 minus 0x01 gives 0x0F with H set and C clear.
     */
    private void sub(int value, boolean withCarry) {
        int carry = withCarry && flag(CARRY_MASK) ? 1 : 0;
        int source = a;
        int result = source - value - carry;
        f = SUBTRACT_MASK;
        if ((result & 0xFF) == 0) {
            f |= ZERO_MASK;
        }
        if ((source & 0x0F) - (value & 0x0F) - carry < 0) {
            f |= HALF_CARRY_MASK;
        }
        if (result < 0) {
            f |= CARRY_MASK;
        }
        a = result & 0xFF;
    }

    /**
     * AND always sets H and clears N and C; XOR and OR below clear every flag except Z.
     */
    private void and(int value) {
        a &= value;
        f = HALF_CARRY_MASK | (a == 0 ? ZERO_MASK : 0);
    }

    private void xor(int value) {
        a ^= value;
        f = a == 0 ? ZERO_MASK : 0;
    }

    private void or(int value) {
        a |= value;
        f = a == 0 ? ZERO_MASK : 0;
    }

    /**
     * Sets the same flags as sub without carry-in but leaves A unchanged; A 0x05 compared with
     * 0x05 gives only Z and N.
     */
    private void cp(int value) {
        int source = a;
        f = ((source - value) & 0xFF) == 0 ? (SUBTRACT_MASK | ZERO_MASK) : SUBTRACT_MASK;
        if ((source & 0x0F) < (value & 0x0F)) {
            f |= HALF_CARRY_MASK;
        }
        if (source < value) {
            f |= CARRY_MASK;
        }
    }

    /**
     * Keeps C. H is set when the low nibble rolls over, as 0x0F to 0x10, and 0xFF wraps to 0x00
     * with Z.
     */
    private int inc8(int value) {
        int result = (value + 1) & 0xFF;
        f = (f & CARRY_MASK) | (result == 0 ? ZERO_MASK : 0) | ((value & 0x0F) == 0x0F ? HALF_CARRY_MASK : 0);
        return result;
    }

    /**
     * Keeps C and sets N; H is set when the low nibble borrows, as 0x10 to 0x0F.
     */
    private int dec8(int value) {
        int result = (value - 1) & 0xFF;
        f = (f & CARRY_MASK) | SUBTRACT_MASK | (result == 0 ? ZERO_MASK : 0) | ((value & 0x0F) == 0 ? HALF_CARRY_MASK : 0);
        return result;
    }

    /**
     * Keeps Z, clears N, and takes H from a carry out of bit 11 and C from a carry out of bit 15.
     * HL 0x0FFF plus 0x0001 gives 0x1000 with only H; setHL drops any bit above 16.
     */
    private void addHL(int value) {
        int hl = getHL();
        int result = hl + value;
        f = (f & ZERO_MASK) | (((hl & 0x0FFF) + (value & 0x0FFF)) > 0x0FFF ? HALF_CARRY_MASK : 0) | (result > 0xFFFF ? CARRY_MASK : 0);
        setHL(result);
    }

    /**
     * signed is in -128..127, and masking it with 0x0F and 0xFF uses its two's-complement low
     * bits. Flags therefore come from an unsigned low-byte add with Z and N cleared, while the
     * result wraps to 16 bits.
     */
    private int addSigned(int value, int signed) {
        int result = (value + signed) & 0xFFFF;
        f = ((value & 0x0F) + (signed & 0x0F) > 0x0F ? HALF_CARRY_MASK : 0)
                | ((value & 0xFF) + (signed & 0xFF) > 0xFF ? CARRY_MASK : 0);
        return result;
    }

    /**
     * Corrects A to packed BCD using the N, H and C left by the previous add or subtract. After an
     * add, 0x06 fixes the low digit when H is set or that digit exceeds 9, and 0x60 fixes the high
     * digit when C is set or A exceeds 0x99, which also sets C. After a subtract, only H and C
     * pick the corrections. Example: 0x09 + 0x08 leaves 0x11 with H, and DAA adds 0x06 to give
     * 0x17. H always ends cleared.
     */
    private void daa() {
        boolean carry = flag(CARRY_MASK);
        boolean subtraction = flag(SUBTRACT_MASK);
        int adjustment = 0;

        if (!subtraction) {
            if (flag(HALF_CARRY_MASK) || (a & 0x0F) > 0x09) {
                adjustment |= 0x06;
            }
            if (carry || a > 0x99) {
                adjustment |= 0x60;
                carry = true;
            }
            a = (a + adjustment) & 0xFF;
        } else {
            if (flag(HALF_CARRY_MASK)) {
                adjustment |= 0x06;
            }
            if (carry) {
                adjustment |= 0x60;
            }
            a = (a - adjustment) & 0xFF;
        }

        f = (subtraction ? SUBTRACT_MASK : 0) | (a == 0 ? ZERO_MASK : 0) | (carry ? CARRY_MASK : 0);
    }

    /**
     * Bit 7 goes to both bit 0 and C, so 0x85 becomes 0x0B with C set.
     */
    private int rlc(int value) {
        int result = ((value << 1) | (value >> 7)) & 0xFF;
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 0x80) != 0 ? CARRY_MASK : 0);
        return result;
    }

    private int rrc(int value) {
        int result = ((value >> 1) | ((value & 1) << 7)) & 0xFF;
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 1) != 0 ? CARRY_MASK : 0);
        return result;
    }

    /**
     * Rotates through carry: the old C enters bit 0 and the old bit 7 becomes C.
     */
    private int rl(int value) {
        int result = ((value << 1) | (flag(CARRY_MASK) ? 1 : 0)) & 0xFF;
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 0x80) != 0 ? CARRY_MASK : 0);
        return result;
    }

    /**
     * The old C enters bit 7 and the old bit 0 becomes C.
     */
    private int rr(int value) {
        int result = (value >> 1) | (flag(CARRY_MASK) ? 0x80 : 0);
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 1) != 0 ? CARRY_MASK : 0);
        return result;
    }

    private int sla(int value) {
        int result = (value << 1) & 0xFF;
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 0x80) != 0 ? CARRY_MASK : 0);
        return result;
    }

    /**
     * Arithmetic shift that keeps bit 7, so 0x81 becomes 0xC0 with C set.
     */
    private int sra(int value) {
        int result = (value >> 1) | (value & 0x80);
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 1) != 0 ? CARRY_MASK : 0);
        return result;
    }

    /**
     * Exchanges the nibbles, as 0xF1 to 0x1F, and clears every flag except Z.
     */
    private int swap(int value) {
        int result = ((value & 0xF0) >> 4) | ((value & 0x0F) << 4);
        f = result == 0 ? ZERO_MASK : 0;
        return result;
    }

    /**
     * Logical shift: 0 enters bit 7 and bit 0 goes to C.
     */
    private int srl(int value) {
        int result = value >> 1;
        f = (result == 0 ? ZERO_MASK : 0) | ((value & 1) != 0 ? CARRY_MASK : 0);
        return result;
    }

    /**
     * The offset is added to pc after the operand byte, so JR at 0x0200 with operand 0xFE lands
     * back on 0x0200. A taken jump costs 12 and a skipped one 8, with the gap padded by
     * finishInstruction.
     */
    private int jr(boolean condition) {
        int offset = fetchSigned();
        if (condition) {
            pc = (pc + offset) & 0xFFFF;
            return 12;
        }
        return 8;
    }

    /**
     * The operand is always fetched, so pc moves past it even when the jump is not taken.
     */
    private int jp(boolean condition) {
        int destination = fetch16();
        if (condition) {
            pc = destination;
            return 16;
        }
        return 12;
    }

    /**
     * Taken: 4 fetch + 8 operand + 4 idle + 8 push = 24. The pushed pc already points past the
     * operand, so RET resumes at the next instruction.
     */
    private int call(boolean condition) {
        int destination = fetch16();
        if (condition) {
            tickMemory(4);
            push(pc);
            pc = destination;
            return 24;
        }
        return 12;
    }

    /**
     * Taken: 4 fetch + 4 idle + 8 pop = 16, padded to 20; not taken, 4 idle cycles are padded to
     * reach 8.
     */
    private int ret(boolean condition) {
        if (condition) {
            tickMemory(4);
            pc = pop();
            return 20;
        }
        return 8;
    }

    /**
     * 4 fetch + 4 idle + 8 push = 16, which matches what the RST cases return.
     */
    private void rst(int vector) {
        tickMemory(4);
        push(pc);
        pc = vector;
    }

    /**
     * While haltBug is set, one read leaves pc unchanged and clears the flag, which is how the
     * byte after HALT gets read twice.
     */
    private int fetch8() {
        int value = read8(pc);
        if (haltBug) {
            haltBug = false;
            return value;
        }
        pc = (pc + 1) & 0xFFFF;
        return value;
    }

    /**
     * Little-endian: Java evaluates the left operand first, so the bytes 0x34, 0x12 yield 0x1234.
     */
    private int fetch16() {
        return fetch8() | (fetch8() << 8);
    }

    /**
     * The byte cast sign-extends, so 0xFE becomes -2.
     */
    private int fetchSigned() {
        return (byte) fetch8();
    }

    /**
     * Stores the high byte at sp-1 and the low byte at sp-2, so pop, which reads low at sp and
     * high at sp+1, restores the same value.
     */
    private void push(int value) {
        write8(sp = (sp - 1) & 0xFFFF, value >> 8);
        write8(sp = (sp - 1) & 0xFFFF, value);
    }

    private int pop() {
        int low = read8(sp);
        int high = read8(sp = (sp + 1) & 0xFFFF);
        sp = (sp + 1) & 0xFFFF;
        return low | (high << 8);
    }

    /**
     * Each bus access costs 4 T-cycles, ticked right after the access, so the bus advances in step
     * with the instruction's memory timing.
     */
    private int read8(int address) {
        int value = bus.read8(address);
        tickMemory(4);
        return value;
    }

    private void write8(int address, int value) {
        bus.write8(address, value);
        tickMemory(4);
    }

    /**
     * Low byte at address, high byte at address + 1.
     */
    private void write16(int address, int value) {
        write8(address, value);
        write8(address + 1, value >> 8);
    }

    /**
     * Counts toward both the current instruction and the running total, and advances the bus.
     */
    private void tickMemory(int tcycles) {
        instructionElapsed += tcycles;
        cycles += tcycles;
        bus.tick(tcycles);
    }

    /**
     * Pads idle cycles up to the fixed total and returns what was ticked for the instruction; if
     * the accesses already reached the total, nothing is added.
     */
    private int finishInstruction(int targetCycles) {
        int remaining = targetCycles - instructionElapsed;
        if (remaining > 0) {
            tickMemory(remaining);
        }
        return instructionElapsed;
    }

    /**
     * Decrements only while a countdown runs, so eiDelay 0 leaves ime alone.
     */
    private void updateImeDelay() {
        if (eiDelay > 0 && --eiDelay == 0) {
            ime = true;
        }
    }

    private boolean hasPendingInterrupt() {
        return (bus.getInterruptEnable() & bus.getInterruptFlags()) != 0;
    }

    /**
     * Idle ticking for the stopped and halted states; it skips instructionElapsed because no
     * instruction is being timed.
     */
    private int tick(int tcycles) {
        cycles += tcycles;
        bus.tick(tcycles);
        return tcycles;
    }

    /**
     * Keeps a window of the 80 newest lines by dropping the oldest first.
     */
    private void addTrace(String line) {
        if (trace.size() == 80) {
            trace.removeFirst();
        }
        trace.addLast(line);
    }

    /**
     * Returns a copy, so callers can keep or change it without touching the stored window.
     */
    public List<String> getRecentTrace() {
        return new ArrayList<>(trace);
    }

    /**
     * Disabling also drops every stored line.
     */
    public void setTraceEnabled(boolean enabled) {
        this.traceEnabled = enabled;
        if (!enabled) {
            trace.clear();
        }
    }

    private boolean flag(int mask) {
        return (f & mask) != 0;
    }

    private void setF(int value) {
        f = value & 0xF0;
    }

    /**
     * The low nibble of f is already zero, so the pair carries no bits below the flags.
     */
    private int getAF() {
        return (a << 8) | f;
    }

    private int getBC() {
        return (b << 8) | c;
    }

    private int getDE() {
        return (d << 8) | e;
    }

    private int getHL() {
        return (h << 8) | l;
    }

    /**
     * POP AF forces the low flag nibble to zero.
     */
    private void setAF(int value) {
        a = (value >> 8) & 0xFF;
        f = value & 0xF0;
    }

    private void setBC(int value) {
        b = (value >> 8) & 0xFF;
        c = value & 0xFF;
    }

    private void setDE(int value) {
        d = (value >> 8) & 0xFF;
        e = value & 0xFF;
    }

    private void setHL(int value) {
        h = (value >> 8) & 0xFF;
        l = value & 0xFF;
    }

    /**
     * The getters expose raw register state; F holds only its high flag nibble.
     */
    public int getPc() {
        return pc;
    }

    public int getSp() {
        return sp;
    }

    public int getA() {
        return a;
    }

    public int getF() {
        return f;
    }

    public int getB() {
        return b;
    }

    public int getC() {
        return c;
    }

    public int getD() {
        return d;
    }

    public int getE() {
        return e;
    }

    public int getH() {
        return h;
    }

    public int getL() {
        return l;
    }

    public boolean isHalted() {
        return halted;
    }

    public boolean isImeEnabled() {
        return ime;
    }

    public long getCycles() {
        return cycles;
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getStopReason() {
        return stopReason;
    }

    /**
     * Scans bits 0 to 4 from the lowest, so lower bits have priority; it falls back to 0 when none
     * of those five bits is set.
     */
    private int firstPendingInterrupt(int pending) {
        for (int i = 0; i < 5; i++) {
            if ((pending & (1 << i)) != 0) {
                return i;
            }
        }
        return 0;
    }
}
