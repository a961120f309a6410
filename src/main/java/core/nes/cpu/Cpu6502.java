/*
 * Emulates a 6502-family processor one instruction per step call, with every byte read and written
 * through the CpuBus, and returns the instruction's nominal cycle count. Before decoding an
 * opcode, step services a pending NMI once its instruction delay has run out, or an IRQ when
 * interrupt-disable bit 0x04 is clear. requestNmi, requestIrq and clearIrq only set flags, and
 * step consumes them. While step runs, each bus access also increments a per-instruction counter
 * and notifies the optional cycle listener. The HLE helpers let outside code stand in for a
 * JSR-called subroutine and resume at its return point. saveState and loadState round-trip the
 * registers and interrupt state in one fixed binary layout.
 */
package core.nes.cpu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Cpu6502 {
    private static final int STATE_MAGIC = 0x4E435055; // NCPU
    /**
     * loadState rejects any other version, so this must change whenever the field order written by
     * saveState changes.
     */
    private static final int STATE_VERSION = 1;

    private final CpuBus bus;
    private final CpuRegisters registers = new CpuRegisters();
    private CpuCycleListener cycleListener;
    /**
     * Counts bus accesses (reads and writes) made by the current step call. It is reset at the
     * start of each step and is only advanced while executingInstruction is true.
     */
    private int cyclesConsumedThisInstruction;
    /**
     * Is true only inside step, so that bus traffic from reset, softReset or the HLE helpers is
     * neither counted nor reported to the listener.
     */
    private boolean executingInstruction;
    private boolean pendingNmi;
    /**
     * Sets how many more whole instructions run before a pending NMI is taken. A value of 0 means
     * the next step services it.
     */
    private int pendingNmiDelayInstructions;
    private boolean pendingIrq;
    /**
     * Once set by one of the jam opcodes, every later step returns 1 without fetching, until
     * reset, softReset or loadState clears it.
     */
    private boolean jammed;

    public Cpu6502(CpuBus bus) {
        this.bus = bus;
    }

    /**
     * Sets power-on register values and loads PC from the reset vector at 0xFFFC/0xFFFD,
     * little-endian. These vector reads happen outside step, so they add no cycles to the counter
     * and do not call the listener.
     */
    public void reset() {
        registers.setA(0);
        registers.setX(0);
        registers.setY(0);
        registers.setSp(0xFD);
        // Status 0x24 sets interrupt-disable (0x04) and the always-one bit 0x20.
        registers.setStatus(0x24);
        registers.setPc(read16(0xFFFC));
        pendingNmi = false;
        pendingNmiDelayInstructions = 0;
        pendingIrq = false;
        jammed = false;
    }

    /**
     * Unlike reset, this keeps A, X, Y and the other flags. It moves SP down by three, the same
     * amount an interrupt push would, sets interrupt-disable and reloads PC from the reset vector.
     */
    public void softReset() {
        registers.setSp(registers.getSp() - 3);
        registers.setFlag(0x04, true);
        registers.setPc(read16(0xFFFC));
        pendingNmi = false;
        pendingNmiDelayInstructions = 0;
        pendingIrq = false;
        jammed = false;
    }

    /**
     * Runs exactly one unit of work: a jam tick, an interrupt entry, or one decoded instruction.
     * It returns the cycle count taken from the opcode table, plus the page-cross and branch
     * penalties. That figure can differ from getCyclesConsumedThisInstruction, which counts actual
     * bus accesses.
     */
    public int step() {
        // Both fields are set before any bus access so the ticks of this call are counted from
        // zero. The finally block clears the flag again even when an exception escapes.
        cyclesConsumedThisInstruction = 0;
        executingInstruction = true;
        try {
            if (jammed) return 1;
            // The NMI is checked before the IRQ, and the interrupt-disable flag does not mask it.
            // With delay 1, this step decrements to 0 and still runs one instruction (or an IRQ),
            // and the following step enters the NMI.
            if (pendingNmi) {
                if (pendingNmiDelayInstructions > 0) {
                    pendingNmiDelayInstructions--;
                } else {
                    pendingNmi = false;
                    return serviceInterrupt(0xFFFA, false);
                }
            }
            // The IRQ is only taken while bit 0x04 is clear. pendingIrq is cleared here, so a
            // level-held source must call requestIrq again to fire again.
            if (pendingIrq && !registers.isFlagSet(0x04)) {
                pendingIrq = false;
                return serviceInterrupt(0xFFFE, false);
            }

            // The PC is captured before the fetch so the error message for an unhandled opcode
            // points at the opcode byte itself.
            int pc = registers.getPc();
            int opcode = fetch8();
            switch (opcode) {
                // BRK skips the padding byte after the opcode before pushing, so the pushed return
                // address is opcode + 2. It also pushes status with the break bit set.
                case 0x00: registers.setPc(registers.getPc() + 1); return serviceInterrupt(0xFFFE, true);
                case 0x01: ora(read8(indexedIndirectAddress())); return 6;
                // These opcodes stop the processor. The PC is left just past the opcode, and later
                // steps do nothing until a reset.
                case 0x02: case 0x12: case 0x22: case 0x32: case 0x42: case 0x52: case 0x62: case 0x72: case 0x92: case 0xB2: case 0xD2: case 0xF2: jammed = true; return 1;
                case 0x03: slo(indexedIndirectAddress()); return 8;
                // Undocumented NOPs still fetch their operand so that the PC advances past it and
                // the read is counted.
                case 0x04: case 0x44: case 0x64: fetch8(); return 3;
                case 0x05: ora(read8(zeroPageAddress())); return 3;
                case 0x06: asl(zeroPageAddress()); return 5;
                case 0x07: slo(zeroPageAddress()); return 5;
                case 0x08: push(composeStatus(true)); return 3;
                case 0x09: ora(fetch8()); return 2;
                case 0x0A: registers.setA(aslAccumulator(registers.getA())); return 2;
                case 0x0B: case 0x2B: anc(fetch8()); return 2;
                case 0x0C: fetch16(); return 4;
                case 0x0D: ora(read8(absoluteAddress())); return 4;
                case 0x0E: asl(absoluteAddress()); return 6;
                case 0x0F: slo(absoluteAddress()); return 6;
                case 0x10: return branch(!registers.isFlagSet(0x80));
                case 0x11: { AddressResult result = indirectIndexedAddress(); ora(read8(result.address)); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0x13: slo(indirectIndexedAddress().address); return 8;
                // Only the operand is fetched here. The zero-page,X address is computed but never
                // read.
                case 0x14: case 0x34: case 0x54: case 0x74: case 0xD4: case 0xF4: zeroPageXAddress(); return 4;
                case 0x15: ora(read8(zeroPageXAddress())); return 4;
                case 0x16: asl(zeroPageXAddress()); return 6;
                case 0x17: slo(zeroPageXAddress()); return 6;
                case 0x18: registers.setFlag(0x01, false); return 2;
                case 0x19: { AddressResult result = absoluteYAddress(); ora(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x1A: case 0x3A: case 0x5A: case 0x7A: case 0xDA: case 0xFA: return 2;
                case 0x1B: slo(absoluteYAddress().address); return 7;
                // These NOPs read the indexed target, so the access is ticked and the extra
                // page-cross cycle still applies.
                case 0x1C: case 0x3C: case 0x5C: case 0x7C: case 0xDC: case 0xFC: { AddressResult result = absoluteXAddress(); read8(result.address); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x1D: { AddressResult result = absoluteXAddress(); ora(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x1E: asl(absoluteXAddress().address); return 7;
                case 0x1F: slo(absoluteXAddress().address); return 7;
                // JSR pushes the address of its own last operand byte (PC - 1), high byte first.
                // RTS at 0x60 adds 1 back, and stackReturnAddress relies on this convention.
                case 0x20: { int target = fetch16(); push16((registers.getPc() - 1) & 0xFFFF); registers.setPc(target); return 6; }
                case 0x21: and(read8(indexedIndirectAddress())); return 6;
                case 0x23: rla(indexedIndirectAddress()); return 8;
                case 0x24: bit(read8(zeroPageAddress())); return 3;
                case 0x25: and(read8(zeroPageAddress())); return 3;
                case 0x26: rol(zeroPageAddress()); return 5;
                case 0x27: rla(zeroPageAddress()); return 5;
                // PLP clears bit 0x10 and forces bit 0x20, so the break bit never becomes a stored
                // flag.
                case 0x28: registers.setStatus((pull() & 0xEF) | 0x20); return 4;
                case 0x29: and(fetch8()); return 2;
                case 0x2A: registers.setA(rolAccumulator(registers.getA())); return 2;
                case 0x2C: bit(read8(absoluteAddress())); return 4;
                case 0x2D: and(read8(absoluteAddress())); return 4;
                case 0x2E: rol(absoluteAddress()); return 6;
                case 0x2F: rla(absoluteAddress()); return 6;
                case 0x30: return branch(registers.isFlagSet(0x80));
                case 0x31: { AddressResult result = indirectIndexedAddress(); and(read8(result.address)); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0x33: rla(indirectIndexedAddress().address); return 8;
                case 0x35: and(read8(zeroPageXAddress())); return 4;
                case 0x36: rol(zeroPageXAddress()); return 6;
                case 0x37: rla(zeroPageXAddress()); return 6;
                case 0x38: registers.setFlag(0x01, true); return 2;
                case 0x39: { AddressResult result = absoluteYAddress(); and(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x3B: rla(absoluteYAddress().address); return 7;
                case 0x3D: { AddressResult result = absoluteXAddress(); and(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x3E: rol(absoluteXAddress().address); return 7;
                case 0x3F: rla(absoluteXAddress().address); return 7;
                // RTI restores status the same way as PLP, then pulls PC without the +1 that RTS
                // applies.
                case 0x40: registers.setStatus((pull() & 0xEF) | 0x20); registers.setPc(pull16()); return 6;
                case 0x41: eor(read8(indexedIndirectAddress())); return 6;
                case 0x43: sre(indexedIndirectAddress()); return 8;
                case 0x45: eor(read8(zeroPageAddress())); return 3;
                case 0x46: lsr(zeroPageAddress()); return 5;
                case 0x47: sre(zeroPageAddress()); return 5;
                case 0x48: push(registers.getA()); return 3;
                case 0x49: eor(fetch8()); return 2;
                case 0x4A: registers.setA(lsrAccumulator(registers.getA())); return 2;
                case 0x4B: alr(fetch8()); return 2;
                case 0x4C: registers.setPc(fetch16()); return 3;
                case 0x4D: eor(read8(absoluteAddress())); return 4;
                case 0x4E: lsr(absoluteAddress()); return 6;
                case 0x4F: sre(absoluteAddress()); return 6;
                case 0x50: return branch(!registers.isFlagSet(0x40));
                case 0x51: { AddressResult result = indirectIndexedAddress(); eor(read8(result.address)); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0x53: sre(indirectIndexedAddress().address); return 8;
                case 0x55: eor(read8(zeroPageXAddress())); return 4;
                case 0x56: lsr(zeroPageXAddress()); return 6;
                case 0x57: sre(zeroPageXAddress()); return 6;
                case 0x58: registers.setFlag(0x04, false); return 2;
                case 0x59: { AddressResult result = absoluteYAddress(); eor(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x5B: sre(absoluteYAddress().address); return 7;
                case 0x5D: { AddressResult result = absoluteXAddress(); eor(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x5E: lsr(absoluteXAddress().address); return 7;
                case 0x5F: sre(absoluteXAddress().address); return 7;
                // RTS adds 1 to the pulled address to undo the PC - 1 pushed by JSR. The result is
                // masked to 16 bits, so 0xFFFF wraps to 0x0000.
                case 0x60: registers.setPc((pull16() + 1) & 0xFFFF); return 6;
                case 0x61: adc(read8(indexedIndirectAddress())); return 6;
                case 0x63: rra(indexedIndirectAddress()); return 8;
                case 0x65: adc(read8(zeroPageAddress())); return 3;
                case 0x66: ror(zeroPageAddress()); return 5;
                case 0x67: rra(zeroPageAddress()); return 5;
                case 0x68: registers.setA(pull()); registers.updateZeroAndNegative(registers.getA()); return 4;
                case 0x69: adc(fetch8()); return 2;
                case 0x6A: registers.setA(rorAccumulator(registers.getA())); return 2;
                case 0x6B: arr(fetch8()); return 2;
                // The indirect JMP pointer is resolved by indirectJumpAddress, which keeps the
                // high-byte read in the pointer's own page.
                case 0x6C: registers.setPc(indirectJumpAddress(fetch16())); return 5;
                case 0x6D: adc(read8(absoluteAddress())); return 4;
                case 0x6E: ror(absoluteAddress()); return 6;
                case 0x6F: rra(absoluteAddress()); return 6;
                case 0x70: return branch(registers.isFlagSet(0x40));
                case 0x71: { AddressResult result = indirectIndexedAddress(); adc(read8(result.address)); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0x73: rra(indirectIndexedAddress().address); return 8;
                case 0x75: adc(read8(zeroPageXAddress())); return 4;
                case 0x76: ror(zeroPageXAddress()); return 6;
                case 0x77: rra(zeroPageXAddress()); return 6;
                case 0x78: registers.setFlag(0x04, true); return 2;
                case 0x79: { AddressResult result = absoluteYAddress(); adc(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x7B: rra(absoluteYAddress().address); return 7;
                case 0x7D: { AddressResult result = absoluteXAddress(); adc(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0x7E: ror(absoluteXAddress().address); return 7;
                case 0x7F: rra(absoluteXAddress().address); return 7;
                case 0x81: write8(indexedIndirectAddress(), registers.getA()); return 6;
                case 0x80: case 0x82: case 0x89: case 0xC2: case 0xE2: fetch8(); return 2;
                case 0x83: write8(indexedIndirectAddress(), registers.getA() & registers.getX()); return 6;
                case 0x84: write8(zeroPageAddress(), registers.getY()); return 3;
                case 0x85: write8(zeroPageAddress(), registers.getA()); return 3;
                case 0x86: write8(zeroPageAddress(), registers.getX()); return 3;
                case 0x87: write8(zeroPageAddress(), registers.getA() & registers.getX()); return 3;
                case 0x88: registers.setY(registers.getY() - 1); registers.updateZeroAndNegative(registers.getY()); return 2;
                case 0x8A: registers.setA(registers.getX()); registers.updateZeroAndNegative(registers.getA()); return 2;
                case 0x8B: xaa(fetch8()); return 2;
                case 0x8C: write8(absoluteAddress(), registers.getY()); return 4;
                case 0x8D: write8(absoluteAddress(), registers.getA()); return 4;
                case 0x8E: write8(absoluteAddress(), registers.getX()); return 4;
                case 0x8F: write8(absoluteAddress(), registers.getA() & registers.getX()); return 4;
                case 0x90: return branch(!registers.isFlagSet(0x01));
                case 0x91: write8(indirectIndexedAddress().address, registers.getA()); return 6;
                // These unofficial stores go through storeHighMasked, which ANDs the stored value
                // with the target high byte + 1.
                case 0x93: storeHighMasked(indirectIndexedAddress(), registers.getA() & registers.getX()); return 6;
                case 0x94: write8(zeroPageXAddress(), registers.getY()); return 4;
                case 0x95: write8(zeroPageXAddress(), registers.getA()); return 4;
                case 0x96: write8(zeroPageYAddress(), registers.getX()); return 4;
                case 0x97: write8(zeroPageYAddress(), registers.getA() & registers.getX()); return 4;
                case 0x98: registers.setA(registers.getY()); registers.updateZeroAndNegative(registers.getA()); return 2;
                case 0x99: write8(absoluteYAddress().address, registers.getA()); return 5;
                case 0x9A: registers.setSp(registers.getX()); return 2;
                // SP is loaded with A & X before the store, and that same value is what gets
                // masked and stored.
                case 0x9B: { int sp = registers.getA() & registers.getX(); registers.setSp(sp); storeHighMasked(absoluteYAddress(), sp); return 5; }
                case 0x9C: storeHighMasked(absoluteXAddress(), registers.getY()); return 5;
                case 0x9D: write8(absoluteXAddress().address, registers.getA()); return 5;
                case 0x9E: storeHighMasked(absoluteYAddress(), registers.getX()); return 5;
                case 0x9F: storeHighMasked(absoluteYAddress(), registers.getA() & registers.getX()); return 5;
                case 0xA0: registers.setY(fetch8()); registers.updateZeroAndNegative(registers.getY()); return 2;
                case 0xA1: registers.setA(read8(indexedIndirectAddress())); registers.updateZeroAndNegative(registers.getA()); return 6;
                case 0xA2: registers.setX(fetch8()); registers.updateZeroAndNegative(registers.getX()); return 2;
                case 0xA3: lax(read8(indexedIndirectAddress())); return 6;
                case 0xA4: registers.setY(read8(zeroPageAddress())); registers.updateZeroAndNegative(registers.getY()); return 3;
                case 0xA5: registers.setA(read8(zeroPageAddress())); registers.updateZeroAndNegative(registers.getA()); return 3;
                case 0xA6: registers.setX(read8(zeroPageAddress())); registers.updateZeroAndNegative(registers.getX()); return 3;
                case 0xA7: lax(read8(zeroPageAddress())); return 3;
                case 0xA8: registers.setY(registers.getA()); registers.updateZeroAndNegative(registers.getY()); return 2;
                case 0xA9: registers.setA(fetch8()); registers.updateZeroAndNegative(registers.getA()); return 2;
                case 0xAA: registers.setX(registers.getA()); registers.updateZeroAndNegative(registers.getX()); return 2;
                case 0xAB: lax(fetch8()); return 2;
                case 0xAC: registers.setY(read8(absoluteAddress())); registers.updateZeroAndNegative(registers.getY()); return 4;
                case 0xAD: registers.setA(read8(absoluteAddress())); registers.updateZeroAndNegative(registers.getA()); return 4;
                case 0xAE: registers.setX(read8(absoluteAddress())); registers.updateZeroAndNegative(registers.getX()); return 4;
                case 0xAF: lax(read8(absoluteAddress())); return 4;
                case 0xB0: return branch(registers.isFlagSet(0x01));
                case 0xB1: { AddressResult result = indirectIndexedAddress(); registers.setA(read8(result.address)); registers.updateZeroAndNegative(registers.getA()); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0xB3: lax(read8(indirectIndexedAddress().address)); return 5;
                case 0xB4: registers.setY(read8(zeroPageXAddress())); registers.updateZeroAndNegative(registers.getY()); return 4;
                case 0xB5: registers.setA(read8(zeroPageXAddress())); registers.updateZeroAndNegative(registers.getA()); return 4;
                case 0xB6: registers.setX(read8(zeroPageYAddress())); registers.updateZeroAndNegative(registers.getX()); return 4;
                case 0xB7: lax(read8(zeroPageYAddress())); return 4;
                case 0xB8: registers.setFlag(0x40, false); return 2;
                case 0xB9: { AddressResult result = absoluteYAddress(); registers.setA(read8(result.address)); registers.updateZeroAndNegative(registers.getA()); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xBA: registers.setX(registers.getSp()); registers.updateZeroAndNegative(registers.getX()); return 2;
                // The value read from memory is ANDed with SP, then copied into A, X and SP
                // together. N and Z come from that shared value.
                case 0xBB: { AddressResult result = absoluteYAddress(); int value = read8(result.address) & registers.getSp(); registers.setA(value); registers.setX(value); registers.setSp(value); registers.updateZeroAndNegative(value); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xBC: { AddressResult result = absoluteXAddress(); registers.setY(read8(result.address)); registers.updateZeroAndNegative(registers.getY()); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xBD: { AddressResult result = absoluteXAddress(); registers.setA(read8(result.address)); registers.updateZeroAndNegative(registers.getA()); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xBE: { AddressResult result = absoluteYAddress(); registers.setX(read8(result.address)); registers.updateZeroAndNegative(registers.getX()); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xBF: { AddressResult result = absoluteYAddress(); lax(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xC0: compare(registers.getY(), fetch8()); return 2;
                case 0xC1: compare(registers.getA(), read8(indexedIndirectAddress())); return 6;
                case 0xC3: dcp(indexedIndirectAddress()); return 8;
                case 0xC4: compare(registers.getY(), read8(zeroPageAddress())); return 3;
                case 0xC5: compare(registers.getA(), read8(zeroPageAddress())); return 3;
                case 0xC6: dec(zeroPageAddress()); return 5;
                case 0xC7: dcp(zeroPageAddress()); return 5;
                case 0xC8: registers.setY(registers.getY() + 1); registers.updateZeroAndNegative(registers.getY()); return 2;
                case 0xC9: compare(registers.getA(), fetch8()); return 2;
                case 0xCA: registers.setX(registers.getX() - 1); registers.updateZeroAndNegative(registers.getX()); return 2;
                case 0xCB: axs(fetch8()); return 2;
                case 0xCC: compare(registers.getY(), read8(absoluteAddress())); return 4;
                case 0xCD: compare(registers.getA(), read8(absoluteAddress())); return 4;
                case 0xCE: dec(absoluteAddress()); return 6;
                case 0xCF: dcp(absoluteAddress()); return 6;
                case 0xD0: return branch(!registers.isFlagSet(0x02));
                case 0xD1: { AddressResult result = indirectIndexedAddress(); compare(registers.getA(), read8(result.address)); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0xD3: dcp(indirectIndexedAddress().address); return 8;
                case 0xD5: compare(registers.getA(), read8(zeroPageXAddress())); return 4;
                case 0xD6: dec(zeroPageXAddress()); return 6;
                case 0xD7: dcp(zeroPageXAddress()); return 6;
                case 0xD8: registers.setFlag(0x08, false); return 2;
                case 0xD9: { AddressResult result = absoluteYAddress(); compare(registers.getA(), read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xDB: dcp(absoluteYAddress().address); return 7;
                case 0xDD: { AddressResult result = absoluteXAddress(); compare(registers.getA(), read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xDE: dec(absoluteXAddress().address); return 7;
                case 0xDF: dcp(absoluteXAddress().address); return 7;
                case 0xE0: compare(registers.getX(), fetch8()); return 2;
                case 0xE1: sbc(read8(indexedIndirectAddress())); return 6;
                case 0xE3: isc(indexedIndirectAddress()); return 8;
                case 0xE4: compare(registers.getX(), read8(zeroPageAddress())); return 3;
                case 0xE5: sbc(read8(zeroPageAddress())); return 3;
                case 0xE6: inc(zeroPageAddress()); return 5;
                case 0xE7: isc(zeroPageAddress()); return 5;
                case 0xE8: registers.setX(registers.getX() + 1); registers.updateZeroAndNegative(registers.getX()); return 2;
                case 0xE9: case 0xEB: sbc(fetch8()); return 2;
                case 0xEA: return 2;
                case 0xEC: compare(registers.getX(), read8(absoluteAddress())); return 4;
                case 0xED: sbc(read8(absoluteAddress())); return 4;
                case 0xEE: inc(absoluteAddress()); return 6;
                case 0xEF: isc(absoluteAddress()); return 6;
                case 0xF0: return branch(registers.isFlagSet(0x02));
                case 0xF1: { AddressResult result = indirectIndexedAddress(); sbc(read8(result.address)); return 5 + pageCrossPenalty(result.pageCrossed); }
                case 0xF3: isc(indirectIndexedAddress().address); return 8;
                case 0xF5: sbc(read8(zeroPageXAddress())); return 4;
                case 0xF6: inc(zeroPageXAddress()); return 6;
                case 0xF7: isc(zeroPageXAddress()); return 6;
                case 0xF8: registers.setFlag(0x08, true); return 2;
                case 0xF9: { AddressResult result = absoluteYAddress(); sbc(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xFB: isc(absoluteYAddress().address); return 7;
                case 0xFD: { AddressResult result = absoluteXAddress(); sbc(read8(result.address)); return 4 + pageCrossPenalty(result.pageCrossed); }
                case 0xFE: inc(absoluteXAddress().address); return 7;
                case 0xFF: isc(absoluteXAddress().address); return 7;
                // Any opcode that reaches here throws, naming the opcode and the PC where it was
                // fetched. The finally block still clears executingInstruction.
                default: throw new IllegalStateException(String.format("Opcode 0x%02X no soportado todavia en PC=0x%04X", opcode, pc));
            }
        } finally {
            executingInstruction = false;
        }
    }

    /**
     * Returns true when step would decode an ordinary instruction right now, meaning no jam, no
     * NMI due at delay 0, and no unmasked IRQ. Outside code is expected to check this before
     * running an instruction itself instead of calling step.
     */
    public boolean canExecuteHleInstruction() {
        return !jammed
                && (!pendingNmi || pendingNmiDelayInstructions != 0)
                && (!pendingIrq || registers.isFlagSet(0x04));
    }

    /**
     * Mirrors the delay countdown that step does at the start of an instruction, so an NMI armed
     * with a delay still fires after the right number of instructions when some of them are run by
     * outside code.
     */
    public void completeHleInstructionBoundary() {
        if (pendingNmi && pendingNmiDelayInstructions > 0) {
            pendingNmiDelayInstructions--;
        }
    }

    public int getProgramCounter() {
        return registers.getPc();
    }

    /**
     * Hands out a copy, so callers can inspect the registers without changing the live set.
     */
    public CpuRegisters copyRegisters() {
        return registers.copy();
    }

    /**
     * The top of the stack holds the JSR return address minus one, so adding 1 gives the first
     * byte after the JSR operand, where inline arguments sit. For example, a JSR at 0x8000 pushes
     * 0x8002, and the arguments start at 0x8003.
     */
    public int subroutineInlineArgumentAddress() {
        return (stackReturnAddress() + 1) & 0xFFFF;
    }

    /**
     * Emula el RTS que terminaria una subrutina HLE y aplica los registros de
     * retorno.
     */
    public void completeHleSubroutine(int argumentBytesAfterReturnAddress, int accumulator, int y) {
        // Skips the inline arguments and returns the way RTS would. With a pushed 0x8002 and 2
        // argument bytes, the target is 0x8002 + 2 + 1 = 0x8005. Negative counts are treated as 0.
        int target = (stackReturnAddress() + Math.max(0, argumentBytesAfterReturnAddress) + 1) & 0xFFFF;
        // This pops the two return-address bytes without reading them through read8, so no cycles
        // are ticked.
        registers.setSp(registers.getSp() + 2);
        registers.setPc(target);
        registers.setA(accumulator);
        registers.setY(y);
        // N and Z reflect the returned A, as if the subroutine had ended with a load into A.
        registers.updateZeroAndNegative(registers.getA());
    }

    /**
     * Does the same as completeHleSubroutine but also sets X. Flags again come only from A.
     */
    public void completeHleSubroutineWithRegisters(int argumentBytesAfterReturnAddress, int accumulator, int x, int y) {
        int target = (stackReturnAddress() + Math.max(0, argumentBytesAfterReturnAddress) + 1) & 0xFFFF;
        registers.setSp(registers.getSp() + 2);
        registers.setPc(target);
        registers.setA(accumulator);
        registers.setX(x);
        registers.setY(y);
        registers.updateZeroAndNegative(registers.getA());
    }

    public void completeHleSubroutineWithRegistersAndStatus(int argumentBytesAfterReturnAddress, int accumulator, int x, int y, int status) {
        // The status is applied after the helper, so the given value replaces the N/Z that were
        // derived from A.
        completeHleSubroutineWithRegisters(argumentBytesAfterReturnAddress, accumulator, x, y);
        registers.setStatus(status);
    }

    public void completeHleSubroutinePreservingStatus(int argumentBytesAfterReturnAddress, int accumulator, int y) {
        // The status is saved before the helper runs and restored afterwards, which cancels the
        // N/Z update from A.
        int status = registers.getStatus();
        completeHleSubroutine(argumentBytesAfterReturnAddress, accumulator, y);
        registers.setStatus(status);
    }

    public void completeHleSubroutineWithStatus(int argumentBytesAfterReturnAddress, int accumulator, int y, int status) {
        completeHleSubroutine(argumentBytesAfterReturnAddress, accumulator, y);
        registers.setStatus(status);
    }

    /**
     * The layout is magic, version, A, X, Y, PC, SP and status as ints, then the NMI flag, NMI
     * delay, IRQ flag, jam flag, executing flag and cycle count. loadState reads the fields in
     * exactly this order.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeInt(registers.getA());
            out.writeInt(registers.getX());
            out.writeInt(registers.getY());
            out.writeInt(registers.getPc());
            out.writeInt(registers.getSp());
            out.writeInt(registers.getStatus());
            out.writeBoolean(pendingNmi);
            out.writeInt(pendingNmiDelayInstructions);
            out.writeBoolean(pendingIrq);
            out.writeBoolean(jammed);
            out.writeBoolean(executingInstruction);
            out.writeInt(cyclesConsumedThisInstruction);
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo guardar estado CPU NES", e);
        }
    }

    /**
     * Fields are applied as they are read. A truncated array therefore leaves the earlier fields
     * already overwritten before the exception is thrown.
     */
    public void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The magic is checked before the version. Thanks to short-circuit evaluation, the
            // version int is not read at all if the magic is wrong.
            if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION) {
                // This exception is raised inside the try, so the catch below wraps it in the
                // generic load failure.
                throw new IllegalArgumentException("Estado CPU NES incompatible");
            }
            registers.setA(in.readInt());
            registers.setX(in.readInt());
            registers.setY(in.readInt());
            registers.setPc(in.readInt());
            registers.setSp(in.readInt());
            registers.setStatus(in.readInt());
            pendingNmi = in.readBoolean();
            pendingNmiDelayInstructions = in.readInt();
            pendingIrq = in.readBoolean();
            jammed = in.readBoolean();
            executingInstruction = in.readBoolean();
            cyclesConsumedThisInstruction = in.readInt();
        } catch (Exception e) {
            // EOFException from short data and the mismatch error above both end up here as
            // IllegalArgumentException.
            throw new IllegalArgumentException("No se pudo cargar estado CPU NES", e);
        }
    }

    /**
     * Passing null disables notifications. tickCycle checks for null on each access.
     */
    public void setCycleListener(CpuCycleListener cycleListener) { this.cycleListener = cycleListener; }
    public int getCyclesConsumedThisInstruction() { return cyclesConsumedThisInstruction; }
    /**
     * A delay of 1 lets one more instruction finish before the NMI is entered.
     */
    public void requestNmi() { requestNmi(1); }

    /**
     * Programa una NMI con una demora configurable en instrucciones. Si ya hay
     * una pendiente, solo se acepta una demora menor.
     */
    public void requestNmi(int delayInstructions) {
        // Negative delays are clamped to 0. A second request can only shorten an existing delay:
        // with 2 pending, requestNmi(0) makes it 0, but requestNmi(5) is ignored.
        int normalized = Math.max(0, delayInstructions);
        if (!pendingNmi || normalized < pendingNmiDelayInstructions) {
            pendingNmi = true;
            pendingNmiDelayInstructions = normalized;
        }
    }

    public void requestIrq() { pendingIrq = true; }
    public void clearIrq() { pendingIrq = false; }

    /** Devuelve y consume los ciclos de espera pendientes del bus. */
    public int consumePendingBusStallCycles() {
        // Delegates entirely to the bus. This class keeps no stall state of its own.
        return bus.consumePendingStallCycles();
    }

    /**
     * Reads the 16-bit word just above SP on page 0x01, wrapping inside that page. With SP = 0xFF,
     * the low byte comes from 0x0100 and the high byte from 0x0101. It uses bus.read directly, so
     * there are no ticks and no listener calls.
     */
    private int stackReturnAddress() {
        int sp = registers.getSp();
        int low = bus.read(0x0100 | ((sp + 1) & 0x00FF));
        int high = bus.read(0x0100 | ((sp + 2) & 0x00FF));
        return (high << 8) | low;
    }

    private void ora(int value) { registers.setA(registers.getA() | value); registers.updateZeroAndNegative(registers.getA()); }
    private void and(int value) { registers.setA(registers.getA() & value); registers.updateZeroAndNegative(registers.getA()); }
    private void eor(int value) { registers.setA(registers.getA() ^ value); registers.updateZeroAndNegative(registers.getA()); }
    /**
     * Adds the operand and carry, setting carry on an unsigned overflow past 0xFF. V is set when
     * both inputs share a sign that the result lacks. For example, 0x50 + 0x50 with carry clear
     * gives 0xA0, with V set and carry clear.
     */
    private void adc(int value) {
        int a = registers.getA();
        int result = a + (value & 0xFF) + (registers.isFlagSet(0x01) ? 1 : 0);
        registers.setFlag(0x01, result > 0xFF);
        registers.setFlag(0x40, ((~(a ^ value) & (a ^ result)) & 0x80) != 0);
        registers.setA(result);
        registers.updateZeroAndNegative(registers.getA());
    }
    /**
     * Subtraction is addition of the one's complement, so carry acts as "no borrow". For example,
     * A = 5, M = 3 and C = 1 becomes 5 + 0xFC + 1 = 0x102, which leaves A = 0x02 with carry set.
     */
    private void sbc(int value) { adc((~value) & 0xFF); }
    /**
     * Z comes from A & value, while N and V are copied straight from bits 7 and 6 of the operand.
     * A is not changed.
     */
    private void bit(int value) { registers.setFlag(0x02, (registers.getA() & value) == 0); registers.setFlag(0x80, (value & 0x80) != 0); registers.setFlag(0x40, (value & 0x40) != 0); }
    /**
     * Carry means register >= value, unsigned. For example, Y = 0x10 against 0x20 clears carry,
     * and the masked difference 0x1F0 is what goes to the N/Z update.
     */
    private void compare(int register, int value) { int result = (register - value) & 0x1FF; registers.setFlag(0x01, register >= (value & 0xFF)); registers.updateZeroAndNegative(result); }
    /**
     * This is an AND that then copies the resulting N bit into carry.
     */
    private void anc(int value) { and(value); registers.setFlag(0x01, registers.isFlagSet(0x80)); }
    /**
     * This ANDs with the operand, then shifts A right. The shift sets carry from the old bit 0 and
     * updates N/Z.
     */
    private void alr(int value) { registers.setA(registers.getA() & value); registers.setA(lsrAccumulator(registers.getA())); }
    /**
     * This ANDs with the operand, then rotates A right through the old carry. Afterwards, carry
     * takes bit 6 of the rotated result and V takes bit 6 XOR bit 5.
     */
    private void arr(int value) { registers.setA(registers.getA() & value); int result = (registers.isFlagSet(0x01) ? 0x80 : 0x00) | (registers.getA() >> 1); registers.setA(result & 0xFF); registers.updateZeroAndNegative(registers.getA()); registers.setFlag(0x01, (result & 0x40) != 0); registers.setFlag(0x40, (((registers.getA() ^ (registers.getA() << 1)) & 0x40) != 0)); }
    /**
     * This subtracts the operand from A & X into X, comparing the same way compare does. A is left
     * untouched and carry means no borrow.
     */
    private void axs(int value) { int result = ((registers.getA() & registers.getX()) - value) & 0x1FF; registers.setFlag(0x01, (registers.getA() & registers.getX()) >= (value & 0xFF)); registers.setX(result); registers.updateZeroAndNegative(registers.getX()); }
    /**
     * A is loaded from X, then ANDed with the operand. The N/Z flags come from the AND.
     */
    private void xaa(int value) { registers.setA(registers.getX()); and(value); }
    /**
     * One value goes into both A and X, and N/Z are set once from it.
     */
    private void lax(int value) { registers.setA(value); registers.setX(value); registers.updateZeroAndNegative(value); }
    /**
     * Each read-modify-write helper reads the address once and writes the shifted result back, so
     * one call counts two bus accesses.
     */
    private void asl(int address) { write8(address, aslAccumulator(read8(address))); }
    private int aslAccumulator(int value) { registers.setFlag(0x01, (value & 0x80) != 0); value = (value << 1) & 0xFF; registers.updateZeroAndNegative(value); return value; }
    private void lsr(int address) { write8(address, lsrAccumulator(read8(address))); }
    private int lsrAccumulator(int value) { registers.setFlag(0x01, (value & 0x01) != 0); value = (value >>> 1) & 0xFF; registers.updateZeroAndNegative(value); return value; }
    private void rol(int address) { write8(address, rolAccumulator(read8(address))); }
    /**
     * The old carry is captured before carry is overwritten by bit 7, then shifted into bit 0.
     */
    private int rolAccumulator(int value) { int carry = registers.isFlagSet(0x01) ? 1 : 0; registers.setFlag(0x01, (value & 0x80) != 0); value = ((value << 1) | carry) & 0xFF; registers.updateZeroAndNegative(value); return value; }
    private void ror(int address) { write8(address, rorAccumulator(read8(address))); }
    /**
     * The old carry becomes bit 7 of the result. The new carry is the bit shifted out of bit 0.
     */
    private int rorAccumulator(int value) { int carry = registers.isFlagSet(0x01) ? 0x80 : 0; registers.setFlag(0x01, (value & 0x01) != 0); value = ((value >>> 1) | carry) & 0xFF; registers.updateZeroAndNegative(value); return value; }
    /**
     * The increment wraps from 0xFF to 0x00, which sets Z.
     */
    private void inc(int address) { int value = (read8(address) + 1) & 0xFF; write8(address, value); registers.updateZeroAndNegative(value); }
    private void dec(int address) { int value = (read8(address) - 1) & 0xFF; write8(address, value); registers.updateZeroAndNegative(value); }
    /**
     * These combined opcodes do the memory operation first, write the result back, then feed that
     * same result into the accumulator operation. Flags from the second operation replace those
     * from the first, except the carry that ORA, AND and EOR leave alone.
     */
    private void slo(int address) { int value = aslAccumulator(read8(address)); write8(address, value); ora(value); }
    private void rla(int address) { int value = rolAccumulator(read8(address)); write8(address, value); and(value); }
    private void sre(int address) { int value = lsrAccumulator(read8(address)); write8(address, value); eor(value); }
    private void rra(int address) { int value = rorAccumulator(read8(address)); write8(address, value); adc(value); }
    /**
     * The decrement wraps from 0x00 to 0xFF before the compare.
     */
    private void dcp(int address) { int value = (read8(address) - 1) & 0xFF; write8(address, value); compare(registers.getA(), value); }
    private void isc(int address) { int value = (read8(address) + 1) & 0xFF; write8(address, value); sbc(value); }

    /**
     * The offset is fetched even when the branch is not taken, so the PC always moves past the
     * operand. A taken branch costs 3 cycles, or 4 if the target lies on another page than the
     * next instruction. For example, a branch at 0x80FD with offset +2 leaves 0x80FF and lands at
     * 0x8101, which costs 4.
     */
    private int branch(boolean condition) {
        int offset = signed(fetch8());
        if (!condition) return 2;
        int oldPc = registers.getPc();
        int target = (oldPc + offset) & 0xFFFF;
        registers.setPc(target);
        return 3 + pageCrossPenalty((oldPc & 0xFF00) != (target & 0xFF00));
    }

    /**
     * The PC is pushed high byte first, then status, then interrupt-disable is set before the
     * vector is read. The fixed 7 does not depend on the number of ticks.
     */
    private int serviceInterrupt(int vector, boolean breakFlag) {
        push16(registers.getPc());
        push(composeStatus(breakFlag));
        registers.setFlag(0x04, true);
        registers.setPc(read16(vector));
        return 7;
    }

    private int composeStatus(boolean breakFlag) {
        int status = registers.getStatus();
        // Bit 0x20 is always set in the pushed copy. Bit 0x10 is set only for BRK and PHP, and
        // cleared for hardware interrupts.
        if (breakFlag) status |= 0x10 | 0x20; else status = (status | 0x20) & ~0x10;
        return status & 0xFF;
    }

    /**
     * The stored value is ANDed with the high byte of the un-indexed base plus one. If indexing
     * crossed a page, that masked value also replaces the target's high byte. For example, base
     * 0x12F0 with Y = 0x20 gives 0x1310 and a mask of 0x13. A value of 0x0F stores 0x03 at 0x0310.
     */
    private void storeHighMasked(AddressResult result, int value) {
        int highByte = ((result.baseAddress >>> 8) + 1) & 0xFF;
        int finalValue = value & highByte;
        int address = result.address;
        if (result.pageCrossed) {
            address = (address & 0x00FF) | ((finalValue & 0xFF) << 8);
        }
        write8(address, finalValue);
    }

    /**
     * The PC is read before it is advanced, so each call consumes exactly one byte.
     */
    private int fetch8() { int value = read8(registers.getPc()); registers.setPc(registers.getPc() + 1); return value; }
    /**
     * Java evaluates the left operand first, so the low byte is fetched first, which matches
     * little-endian order.
     */
    private int fetch16() { return fetch8() | (fetch8() << 8); }
    private int zeroPageAddress() { return fetch8(); }
    /**
     * The sum wraps inside the zero page. For example, 0xF0 + X = 0x20 gives 0x10, not 0x110.
     */
    private int zeroPageXAddress() { return (fetch8() + registers.getX()) & 0xFF; }
    private int zeroPageYAddress() { return (fetch8() + registers.getY()) & 0xFF; }
    private int absoluteAddress() { return fetch16(); }
    /**
     * The un-indexed base is kept alongside the final address. The page-cross penalty and
     * storeHighMasked both need it.
     */
    private AddressResult absoluteXAddress() { int baseAddress = fetch16(); int address = (baseAddress + registers.getX()) & 0xFFFF; return new AddressResult(baseAddress, address, pageCrossed(baseAddress, address)); }
    private AddressResult absoluteYAddress() { int baseAddress = fetch16(); int address = (baseAddress + registers.getY()) & 0xFFFF; return new AddressResult(baseAddress, address, pageCrossed(baseAddress, address)); }
    /**
     * The pointer index wraps in page zero, and so does the read of the pointer's second byte.
     */
    private int indexedIndirectAddress() { return readZeroPage16((fetch8() + registers.getX()) & 0xFF); }
    /**
     * Y is added after the pointer is read, so this sum may leave page zero and cross a page,
     * unlike the pointer.
     */
    private AddressResult indirectIndexedAddress() { int base = readZeroPage16(fetch8()); int address = (base + registers.getY()) & 0xFFFF; return new AddressResult(base, address, pageCrossed(base, address)); }
    /**
     * The high byte is read from the start of the same page when the pointer ends in 0xFF. For
     * example, pointer 0x02FF reads its low byte at 0x02FF and its high byte at 0x0200.
     */
    private int indirectJumpAddress(int pointer) { int low = read8(pointer); int high = read8((pointer & 0xFF00) | ((pointer + 1) & 0x00FF)); return (high << 8) | low; }
    /**
     * A pointer at 0xFF takes its high byte from 0x00.
     */
    private int readZeroPage16(int address) { int low = read8(address & 0xFF); int high = read8((address + 1) & 0xFF); return (high << 8) | low; }
    /**
     * The high byte is pushed first, so the low byte sits at the lower stack address. pull16 reads
     * the two bytes back low byte first.
     */
    private void push16(int value) { push((value >>> 8) & 0xFF); push(value & 0xFF); }
    private int pull16() { return pull() | (pull() << 8); }
    /**
     * This writes at the current SP and then decrements, so SP always points at the next free
     * slot. pull increments first and then reads.
     */
    private void push(int value) { write8(0x100 | registers.getSp(), value); registers.setSp(registers.getSp() - 1); }
    private int pull() { registers.setSp(registers.getSp() + 1); return read8(0x100 | registers.getSp()); }
    /**
     * The tick comes before the bus read, while in write8 the tick follows the bus write. The
     * listener therefore sees the cycle before a read takes effect but after a write does.
     */
    private int read8(int address) { tickCycle(); return bus.read(address) & 0xFF; }
    private void write8(int address, int value) { bus.write(address & 0xFFFF, value & 0xFF); tickCycle(); }
    private int read16(int address) { int low = read8(address); int high = read8(address + 1); return (high << 8) | low; }
    /**
     * Accesses made outside step are ignored here, so only instruction and interrupt traffic is
     * counted.
     */
    private void tickCycle() { if (executingInstruction) { cyclesConsumedThisInstruction++; if (cycleListener != null) cycleListener.onCpuCycle(); } }
    private static boolean pageCrossed(int firstAddress, int secondAddress) { return (firstAddress & 0xFF00) != (secondAddress & 0xFF00); }
    private static int pageCrossPenalty(boolean crossed) { return crossed ? 1 : 0; }
    /**
     * Bytes 0x80 to 0xFF map to -128 to -1, so 0xFE becomes -2.
     */
    private static int signed(int value) { return value < 0x80 ? value : value - 0x100; }

    /**
     * Holds the result of an indexed address calculation: the 16-bit base, the effective address,
     * and whether indexing changed the high byte.
     */
    private static final class AddressResult {
        final int baseAddress;
        final int address;
        final boolean pageCrossed;

        AddressResult(int baseAddress, int address, boolean pageCrossed) {
            this.baseAddress = baseAddress & 0xFFFF;
            this.address = address & 0xFFFF;
            this.pageCrossed = pageCrossed;
        }
    }
}
