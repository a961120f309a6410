/*
 * Interprets TLCS-900H machine code read through a MemoryBus, one instruction per step call, and
 * returns and accumulates a cycle count for each. step works in a fixed order: idle if stopped,
 * take a pending interrupt, idle if halted, hand the PC to the BIOS high-level emulation, return
 * from a low stub, or fetch and execute an opcode. execute dispatches on the first byte and sends
 * prefix bytes to the memory, memory-ALU, register and banked-register decoders, which read their
 * own sub-opcode and operands and set the PC themselves. Flag arithmetic lives in a Tlcs900hAlu
 * that shares this register file. saveState and loadState serialize the whole CPU, including
 * pending interrupts, into one byte array.
 */
package core.neogeopocket.shared.cpu;

import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.memory.MemoryBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Tlcs900h {
    /**
     * The two-argument requestInterrupt maps level L to source 16 + (L & 7), so legacy requests
     * for levels 1 to 7 occupy sources 17 to 23 of the 32 source slots.
     */
    private static final int LEGACY_IRQ_SOURCE_BASE = 16;
    /**
     * Exclusive upper bound of the nonzero low address range in which returnFromLowFakeBiosCall
     * may treat the PC as a stub and return straight to the caller.
     */
    private static final int LOW_BIOS_STUB_LIMIT = 0x00001000;

    private final Tlcs900hRegisters registers = new Tlcs900hRegisters();
    private final Tlcs900hAlu alu = new Tlcs900hAlu(registers);
    /**
     * Indexed by interrupt level 0 to 7; each element is a bitmask with bit n set while source n
     * is pending at that level. Level 0 is never set, because requestInterrupt rejects it.
     */
    private final int[] pendingSourcesByLevel = new int[8];
    /**
     * Indexed by source 0 to 31; holds that source's 24-bit vector, or 0 when nothing is pending.
     * A nonzero slot makes requestInterrupt ignore a second request from the same source until the
     * first is serviced.
     */
    private final int[] pendingInterruptVectors = new int[32];
    private final MemoryBus bus;
    private final Tlcs900hBiosHle biosHle;
    /**
     * Sum of every cycle count step has added since reset; reported by debugSummary and saved with
     * the state.
     */
    private long cycles;
    private int unsupportedOpcodeCount;
    private int lastOpcode;
    private int lastOpcodeAddress;
    /**
     * Set by an unsupported opcode, an unmapped fetch or a missing SWI vector. It is cleared only
     * by reset or by the recovery check in loadState, and while set step only burns 4 cycles.
     */
    private boolean stopped;
    /**
     * Set by opcode 0x05 and cleared only when servicePendingInterrupt takes an interrupt, or by
     * reset and loadState.
     */
    private boolean halted;
    /**
     * Holds the text for a stop or for a halt wait; servicePendingInterrupt clears it when it
     * takes an interrupt.
     */
    private String stopReason;
    private int haltAddress;
    private long servicedInterrupts;
    /**
     * These four fields record the last instruction that changed long register 5 (printed as xiy
     * in the traces): its PC, its opcode, and the value before and after. Only debugSummary reads
     * them, and saveState does not write them.
     */
    private int lastXiyChangePc;
    private int lastXiyChangeOpcode;
    private int lastXiyBefore;
    private int lastXiyAfter;
    /**
     * Last value of long register 2 seen at the watched PC; reset sets it to -1 so that the first
     * visit always prints.
     */
    private int report1WatchLastXde;
    /**
     * Number of trace lines still allowed; reset sets it to 400, so at most 400 lines are printed
     * per reset.
     */
    private int report1TraceBudget;

    public Tlcs900h(MemoryBus bus) {
        this.bus = bus;
        // The BIOS emulation gets the same bus as the CPU, so its memory accesses and the CPU's go
        // to the same address space.
        this.biosHle = new Tlcs900hBiosHle(bus);
    }

    public void reset(Cartridge cartridge) {
        // A null cartridge starts execution at address 0 instead of at the cartridge entry point.
        registers.reset(cartridge == null ? 0 : cartridge.getEntryPoint());
        cycles = 0;
        unsupportedOpcodeCount = 0;
        lastOpcode = 0;
        // Read after registers.reset, so that it holds the new starting PC and not the old one.
        lastOpcodeAddress = registers.pc();
        stopped = false;
        halted = false;
        haltAddress = 0;
        // Drops every pending source and vector, so nothing requested before reset is delivered
        // afterwards.
        clearPendingInterrupts();
        servicedInterrupts = 0;
        lastXiyChangePc = 0;
        lastXiyChangeOpcode = 0;
        lastXiyBefore = 0;
        lastXiyAfter = 0;
        report1WatchLastXde = -1;
        report1TraceBudget = 400;
        stopReason = "";
        biosHle.reset();
    }

    /**
     * Runs at most one instruction or one interrupt entry and returns its cycle count. Interrupts
     * are checked before halted, so a pending interrupt above the mask wakes a halted CPU within
     * the same call. A stopped CPU is never woken by an interrupt.
     */
    public int step() {
        // The bus receives the PC before any access in this step, including the idle paths.
        bus.setCurrentCpuPc(registers.pc());
        if (stopped) {
            cycles += 4;
            return 4;
        }
        if (servicePendingInterrupt()) {
            cycles += 18;
            return 18;
        }
        if (halted) {
            cycles += 4;
            return 4;
        }
        int pc = registers.pc();
        // Prints the PC, the next four bytes, the bank and the long registers while the PC lies in
        // this fixed range, spending one unit of budget per line.
        if (pc >= 0x236760 && pc <= 0x2367b6 && report1TraceBudget > 0) {
            System.err.printf("REPORT1_TRACE pc=%08X op=%02X %02X %02X %02X rb=%d xwa=%08X xbc=%08X xde=%08X xhl=%08X xix=%08X xiy=%08X xsp=%08X%n",
                    pc,
                    bus.read8(pc), bus.read8(pc + 1), bus.read8(pc + 2), bus.read8(pc + 3),
                    registers.registerBank(),
                    registers.longRegister(0), registers.longRegister(1),
                    registers.longRegister(2), registers.longRegister(3),
                    registers.longRegister(4), registers.longRegister(5),
                    registers.xsp());
            report1TraceBudget--;
        }
        // At this one PC a line is printed on the first visit, whenever long register 2 is not the
        // previous value plus one, and for three listed values. For example, visits with 0x100,
        // 0x101 and 0x103 print the first and the third. The value is stored whether or not it
        // printed.
        if (pc == 0x23688b) {
            int xde = registers.longRegister(2);
            if (report1WatchLastXde < 0 || xde != report1WatchLastXde + 1
                    || xde == 0x0000c000 || xde == 0x00200000 || xde == 0x00800000) {
                System.err.printf("REPORT1_WATCH pc=%08X rb=%d xwa=%08X xbc=%08X xde=%08X xhl=%08X xix=%08X xiy=%08X xiz=%08X xsp=%08X ret=%08X%n",
                        pc, registers.registerBank(),
                        registers.longRegister(0), registers.longRegister(1),
                        xde, registers.longRegister(3),
                        registers.longRegister(4), registers.longRegister(5),
                        registers.longRegister(6), registers.xsp(),
                        bus.read32(registers.xsp()));
            }
            report1WatchLastXde = xde;
        }
        // When the BIOS emulation claims this PC, no opcode is fetched: 0x1f is recorded as the
        // last opcode and the call costs 8 cycles. This method does not move the PC itself on this
        // path.
        if (biosHle.handleVectorCall(pc, registers)) {
            lastOpcodeAddress = pc;
            lastOpcode = 0x1f;
            cycles += 8;
            return 8;
        }
        // Tried after the BIOS emulation and before the executable check, so that a low stub
        // address that may not be executable can still return to its caller.
        if (returnFromLowFakeBiosCall(pc)) {
            lastOpcodeAddress = pc;
            lastOpcode = bus.read8(pc);
            cycles += 19;
            return 19;
        }
        // An unmapped fetch stops the CPU without executing anything and leaves the PC in place.
        // Unlike the other paths, it does not add its 4 cycles to the total.
        if (!bus.isExecutableAddress(pc)) {
            lastOpcodeAddress = pc;
            lastOpcode = bus.read8(pc);
            unsupportedOpcodeCount++;
            stopped = true;
            stopReason = String.format("unmapped TLCS-900H fetch %02X at %08X", lastOpcode, pc);
            return 4;
        }
        int opcode = bus.read8(pc);
        lastOpcodeAddress = pc;
        lastOpcode = opcode;
        // Long register 5 is sampled before and after execute, so that any instruction changing it
        // is logged for debugSummary.
        int xiyBefore = registers.longRegister(5);
        int cycleCount = execute(opcode);
        int xiyAfter = registers.longRegister(5);
        if (xiyAfter != xiyBefore) {
            lastXiyChangePc = pc;
            lastXiyChangeOpcode = opcode;
            lastXiyBefore = xiyBefore;
            lastXiyAfter = xiyAfter;
        }
        cycles += cycleCount;
        return cycleCount;
    }

    /**
     * Decodes the opcode at the PC. Each branch sets the PC to the end of its own instruction or
     * to a jump target, and returns a fixed cycle count. If nothing matches, the CPU stops with
     * the PC still on the opcode, and loadState's recovery check depends on that.
     */
    private int execute(int opcode) {
        if (opcode == 0x00) {
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        // 0x01 and 0x04 are decoded as one-byte no-ops, the same as 0x00.
        if (opcode == 0x01 || opcode == 0x04) {
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x02) {
            // Pushes the 16-bit status word; opcode 0x03 pops it back.
            push16(registers.statusWord());
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode == 0x03) {
            registers.setStatusWord(pop16());
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode == 0x05) {
            // The PC moves past the opcode before returning, so an interrupt taken while halted
            // pushes the following instruction's address, and returning from it resumes after the
            // halt.
            halted = true;
            haltAddress = registers.pc();
            stopReason = String.format("TLCS-900H HALT wait at %08X", haltAddress);
            registers.setPc(registers.pc() + 1);
            return 6;
        }
        if (opcode == 0x06) {
            // The whole byte after the opcode is passed to setInterruptMask; the stored mask is
            // what highestPendingInterruptLevel compares against.
            int maskByte = bus.read8(registers.pc() + 1);
            registers.setInterruptMask(maskByte);
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (opcode == 0x07) {
            // Pops the status word first and then a 32-bit PC, the reverse of the order in which
            // servicePendingInterrupt and executeSwi push them.
            registers.setStatusWord(pop16());
            registers.setPc(pop32());
            return 14;
        }
        if (opcode == 0x09) {
            // Pushes the one-byte immediate, so xsp drops by 1; opcode 0x0B pushes a 16-bit
            // immediate instead.
            pushValue(bus.read8(registers.pc() + 1), 1);
            registers.setPc(registers.pc() + 2);
            return 8;
        }
        if (opcode == 0x0B) {
            push16(bus.read16(registers.pc() + 1));
            registers.setPc(registers.pc() + 3);
            return 10;
        }
        if (opcode == 0x0C) {
            registers.incrementRegisterBank();
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x0D) {
            registers.decrementRegisterBank();
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x0E) {
            // Plain return: pops a 32-bit PC with no status word.
            registers.setPc(pop32());
            return 12;
        }
        if (opcode == 0x0F) {
            // The signed 16-bit adjust is read before setPc, because it is addressed from the old
            // PC. After popping the return address the stack moves by it; an adjust of 4 leaves
            // xsp 8 bytes higher than before the return.
            short adjust = (short) bus.read16(registers.pc() + 1);
            registers.setPc(pop32());
            registers.setXsp(registers.xsp() + adjust);
            return 14;
        }
        if (opcode == 0x10) {
            registers.setCarry(false);
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x11) {
            registers.setCarry(true);
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x12) {
            registers.setCarry(!registers.carry());
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x13) {
            // The carry takes the inverse of the zero flag.
            registers.setCarry(!registers.zero());
            registers.setPc(registers.pc() + 1);
            return 4;
        }
        if (opcode == 0x14) {
            // Opcodes 0x14 and 0x15 push and pop byte register 1 as a single byte.
            pushValue(registers.byteRegister(1), 1);
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode == 0x15) {
            registers.setByteRegister(1, popValue(1));
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode == 0x18) {
            // Opcodes 0x18 and 0x19 push and pop the flag byte alone, as one byte, rather than the
            // full status word.
            pushValue(registers.flagByte(), 1);
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode == 0x19) {
            registers.setFlagByte(popValue(1));
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode == 0x08) {
            // The address is a single byte, so only addresses 0x00 to 0xFF are reachable; the
            // instruction is 3 bytes long, or 4 for the word form 0x0A.
            int address = bus.read8(registers.pc() + 1);
            int value = bus.read8(registers.pc() + 2);
            bus.write8(address, value);
            registers.setPc(registers.pc() + 3);
            return 8;
        }
        if (opcode == 0x0A) {
            int address = bus.read8(registers.pc() + 1);
            int value = bus.read16(registers.pc() + 2);
            bus.write16(address, value);
            registers.setPc(registers.pc() + 4);
            return 10;
        }
        if (opcode == 0x17) {
            // Sets the register bank directly from the immediate byte; 0x0C and 0x0D step it
            // instead.
            registers.setRegisterBank(bus.read8(registers.pc() + 1));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (opcode == 0x1A) {
            // Jumps to a 16-bit absolute address taken from the two bytes after the opcode; 0x1B
            // takes 24 bits.
            int target = bus.read16(registers.pc() + 1);
            registers.setPc(target);
            return 8;
        }
        if (opcode == 0x1B) {
            registers.setPc(bus.read24(registers.pc() + 1));
            return 8;
        }
        if (opcode == 0x1C) {
            // The target is read and pc+3 is pushed before setPc, because both are addressed from
            // the old PC.
            int target = bus.read16(registers.pc() + 1);
            push32(registers.pc() + 3);
            registers.setPc(target);
            return 12;
        }
        if (opcode == 0x1D) {
            // The return address is pc+4 because of the 24-bit operand. The push and the read24
            // both happen before setPc, so both use the old PC.
            push32(registers.pc() + 4);
            registers.setPc(bus.read24(registers.pc() + 1));
            return 12;
        }
        if (opcode == 0x1E) {
            // The displacement is relative to the end of the 3-byte instruction. At 0x200000 a
            // displacement of 0xFFFD (-3) calls 0x200003 - 3 = 0x200000, after pushing 0x200003.
            int returnAddress = registers.pc() + 3;
            short displacement = (short) bus.read16(registers.pc() + 1);
            push32(returnAddress);
            registers.setPc(returnAddress + displacement);
            return 12;
        }
        // In this block of opcodes the low three bits select register 0 to 7 of the given width.
        if (opcode >= 0x20 && opcode <= 0x27) {
            registers.setByteRegister(opcode - 0x20, bus.read8(registers.pc() + 1));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (opcode >= 0x28 && opcode <= 0x2F) {
            push16(registers.wordRegister(opcode - 0x28));
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode >= 0x30 && opcode <= 0x37) {
            registers.setWordRegister(opcode - 0x30, bus.read16(registers.pc() + 1));
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (opcode >= 0x38 && opcode <= 0x3F) {
            push32(registers.longRegister(opcode - 0x38));
            registers.setPc(registers.pc() + 1);
            return 10;
        }
        if (opcode >= 0x40 && opcode <= 0x47) {
            // Loads a 32-bit immediate, so the instruction is 5 bytes long.
            registers.setLongRegister(opcode - 0x40, bus.read32(registers.pc() + 1));
            registers.setPc(registers.pc() + 5);
            return 8;
        }
        if (opcode >= 0x48 && opcode <= 0x4F) {
            registers.setWordRegister(opcode - 0x48, pop16());
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode >= 0x50 && opcode <= 0x57) {
            registers.setByteRegister(opcode - 0x50, popValue(1));
            registers.setPc(registers.pc() + 1);
            return 8;
        }
        if (opcode >= 0x58 && opcode <= 0x5F) {
            registers.setLongRegister(opcode - 0x58, pop32());
            registers.setPc(registers.pc() + 1);
            return 10;
        }
        if (opcode >= 0x60 && opcode <= 0x6F) {
            // The low nibble is the condition code, and the signed byte displacement counts from
            // the end of the 2-byte instruction. At 0x200010, displacement 0xFE gives 0x200012 - 2
            // = 0x200010, a jump to itself when the condition holds.
            int nextPc = registers.pc() + 2;
            byte displacement = (byte) bus.read8(registers.pc() + 1);
            registers.setPc(registers.condition(opcode - 0x60) ? nextPc + displacement : nextPc);
            return 6;
        }
        if (opcode >= 0x70 && opcode <= 0x7F) {
            // Same as the short form, but with a signed 16-bit displacement counted from the end
            // of the 3-byte instruction.
            int nextPc = registers.pc() + 3;
            short displacement = (short) bus.read16(registers.pc() + 1);
            registers.setPc(registers.condition(opcode - 0x70) ? nextPc + displacement : nextPc);
            return 8;
        }
        // The prefix tests run in this order. A byte accepted by an earlier test never reaches a
        // later one, so 0xC7, 0xD7 and 0xE7 go to the banked decoder before isRegisterPrefix is
        // consulted.
        if (isB0MemoryPrefix(opcode)) {
            return executeB0Memory(opcode);
        }
        if (shouldUseMemoryAluPrefix(opcode)) {
            return executeMemoryAlu(opcode);
        }
        if (opcode == 0xC7 || opcode == 0xD7 || opcode == 0xE7) {
            return executeBankedRegisterPrefix(opcode);
        }
        if (isRegisterPrefix(opcode)) {
            return executeRegisterPrefix(opcode);
        }
        // 0xF8 to 0xFF are software interrupts with vectors 0 to 7.
        if (opcode >= 0xF8 && opcode <= 0xFF) {
            return executeSwi(opcode - 0xF8);
        }

        // PC is left on the failing opcode; step adds the returned 4 cycles.
        unsupportedOpcodeCount++;
        stopped = true;
        stopReason = String.format("unsupported TLCS-900H opcode %02X at %08X", opcode, registers.pc());
        return 4;
    }

    /**
     * Decodes a memory-destination instruction. It finds the operand's extension length, reads the
     * sub-opcode that follows, decodes the operand with the access width that sub-opcode needs,
     * and performs one store, address load, bit operation or control transfer. In every branch
     * finish is called after the operand has been used and before the PC is set.
     */
    private int executeB0Memory(int opcode) {
        int memoryMode = b0MemoryMode(opcode);
        int operandStart = registers.pc() + 1;
        // The extension length must be known before decode, because the sub-opcode comes after
        // those bytes and decode needs the width that the sub-opcode selects. A negative value
        // marks an unsupported mode.
        int extensionBytes = memoryOperandExtensionBytes(memoryMode, operandStart);
        if (extensionBytes < 0) {
            return stopUnsupported(String.format("unsupported TLCS-900H opcode %02X: unsupported memory addressing mode %02X at %08X",
                    opcode, memoryMode, registers.pc()));
        }
        int subOpcodeAddress = operandStart + extensionBytes;
        int subOpcode = bus.read8(subOpcodeAddress);
        Tlcs900hMemoryOperand operand = Tlcs900hMemoryOperand.decode(bus, registers, memoryMode, operandStart,
                b0MemoryAccessBytes(subOpcode));
        if (!operand.isSupported()) {
            return stopUnsupported(String.format("unsupported TLCS-900H opcode %02X: %s at %08X",
                    opcode, operand.unsupportedReason, registers.pc()));
        }

        int afterSubOpcode = subOpcodeAddress + 1;
        if (subOpcode == 0x00) {
            // Sub-opcode 0x00 stores the byte immediate that follows it, so the instruction ends
            // two bytes after the sub-opcode.
            operand.write(bus, 1, bus.read8(afterSubOpcode));
            operand.finish(registers);
            registers.setPc(subOpcodeAddress + 2);
            return 10;
        }
        if (subOpcode == 0x04) {
            // Sub-opcodes 0x04 and 0x06 pop a byte or a word from the stack straight into the
            // operand.
            operand.write(bus, 1, popValue(1));
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        if (subOpcode == 0x06) {
            operand.write(bus, 2, popValue(2));
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 12;
        }
        if (subOpcode == 0x01 || subOpcode == 0x02) {
            // Sub-opcodes 0x01 and 0x02 both store the 16-bit immediate that follows, ending three
            // bytes after the sub-opcode.
            operand.write(bus, 2, bus.read16(afterSubOpcode));
            operand.finish(registers);
            registers.setPc(subOpcodeAddress + 3);
            return 12;
        }
        if (subOpcode == 0x14) {
            // Sub-opcodes 0x14 and 0x16 copy a byte or a word from a 16-bit absolute address into
            // the operand.
            int address = bus.read16(afterSubOpcode);
            operand.write(bus, 1, bus.read8(address));
            operand.finish(registers);
            registers.setPc(subOpcodeAddress + 3);
            return 12;
        }
        if (subOpcode == 0x16) {
            int address = bus.read16(afterSubOpcode);
            operand.write(bus, 2, bus.read16(address));
            operand.finish(registers);
            registers.setPc(subOpcodeAddress + 3);
            return 14;
        }
        if (subOpcode >= 0x40 && subOpcode <= 0x47) {
            // Sub-opcodes 0x40, 0x50 and 0x60 onward store a byte, word or long register, with the
            // register chosen by the low three bits.
            operand.write(bus, 1, registers.byteRegister(subOpcode - 0x40));
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        if (subOpcode >= 0x50 && subOpcode <= 0x57) {
            operand.write(bus, 2, registers.wordRegister(subOpcode - 0x50));
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 12;
        }
        if (subOpcode >= 0x60 && subOpcode <= 0x67) {
            operand.write(bus, 4, registers.longRegister(subOpcode - 0x60));
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 14;
        }
        if (subOpcode >= 0x20 && subOpcode <= 0x27) {
            // Loads the operand's effective address itself, not the memory at it, into a word
            // register; 0x30 to 0x37 load it into a long register.
            registers.setWordRegister(subOpcode - 0x20, operand.address);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 8;
        }
        if (subOpcode >= 0x30 && subOpcode <= 0x37) {
            registers.setLongRegister(subOpcode - 0x30, operand.address);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 8;
        }
        if (subOpcode >= 0x28 && subOpcode <= 0x2C) {
            // Carry bit operations on the operand byte. The bit number comes from byte register 1;
            // the operations match executeMemoryCarryBitOperation's cases 0 to 4.
            executeMemoryCarryBitOperation(operand, subOpcode - 0x28, registers.byteRegister(1));
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        if (subOpcode >= 0x80 && subOpcode <= 0xCF) {
            // The sub-opcode carries both the operation group and, in its low three bits, the bit
            // number.
            executeMemoryBitOperation(operand, subOpcode);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        if (subOpcode >= 0xD0 && subOpcode <= 0xDF) {
            // Conditional jump to the operand's address, costing 12 cycles when taken and 8 when
            // not; finish runs in both cases.
            boolean condition = registers.condition(subOpcode - 0xD0);
            operand.finish(registers);
            registers.setPc(condition ? b0ControlTransferTarget(operand, memoryMode) : afterSubOpcode);
            return condition ? 12 : 8;
        }
        if (subOpcode >= 0xE0 && subOpcode <= 0xEF) {
            boolean condition = registers.condition(subOpcode - 0xE0);
            operand.finish(registers);
            if (condition) {
                // Conditional call: pushes the address just after the sub-opcode, then jumps to
                // the operand's address.
                push32(afterSubOpcode);
                registers.setPc(b0ControlTransferTarget(operand, memoryMode));
                return 16;
            }
            registers.setPc(afterSubOpcode);
            return 8;
        }
        // Conditional return is accepted only for modes 0 to 7; F0 to FF with any other mode falls
        // through to the unsupported stop.
        if (memoryMode >= 0x0 && memoryMode <= 0x07 && subOpcode >= 0xF0 && subOpcode <= 0xFF) {
            boolean condition = registers.condition(subOpcode - 0xF0);
            operand.finish(registers);
            registers.setPc(condition ? pop32() : afterSubOpcode);
            return condition ? 12 : 8;
        }
        return stopUnsupported(String.format("unsupported TLCS-900H opcode %02X %02X at %08X",
                opcode, subOpcode, registers.pc()));
    }

    /**
     * The control-transfer target is the operand's effective address.
     */
    private int b0ControlTransferTarget(Tlcs900hMemoryOperand operand, int memoryMode) {
        return operand.address;
    }

    /**
     * Decodes an instruction whose source or destination is memory. The operation width and
     * addressing mode come from the opcode; the operand is decoded once with that width, and the
     * sub-opcode after its extension bytes selects push, nibble rotate, bit search, copy, block
     * move or compare, load, exchange, ALU, multiply or divide, increment or decrement, or shift.
     */
    private int executeMemoryAlu(int opcode) {
        int size = memoryAluSize(opcode);
        int mode = memoryAluMode(opcode);
        Tlcs900hMemoryOperand operand = Tlcs900hMemoryOperand.decode(bus, registers, mode, registers.pc() + 1, size);
        if (!operand.isSupported()) {
            return stopUnsupported(String.format("unsupported TLCS-900H opcode %02X: %s at %08X",
                    opcode, operand.unsupportedReason, registers.pc()));
        }
        // The sub-opcode position uses the extension length that decode reports.
        int subOpcodeAddress = registers.pc() + 1 + operand.extensionBytes;
        int subOpcode = bus.read8(subOpcodeAddress);
        int afterSubOpcode = subOpcodeAddress + 1;
        // Sub-opcodes 0x00 and 0x04 both push the memory value at the operation width.
        if (subOpcode == 0x00 || subOpcode == 0x04) {
            pushValue(operand.read(bus, size), size);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10 + size;
        }
        // Swaps nibbles between byte register 1 and the memory byte. With register 0x12 and memory
        // 0x34 the register becomes 0x13 (its high nibble plus memory's high nibble) and memory
        // becomes 0x42 (register's low nibble plus memory's low nibble shifted up). Flags then
        // follow the new register value.
        if (size == 1 && subOpcode == 0x06) {
            int before = registers.byteRegister(1);
            int value = operand.read(bus, 1);
            int after = (before & 0xF0) | (value >>> 4);
            operand.write(bus, 1, ((before & 0x0F) | ((value << 4) & 0xF0)));
            registers.setByteRegister(1, after);
            registers.updateZeroSign(after, 1);
            registers.setOverflow(parityFlag(after, 1));
            registers.setHalfCarry(false);
            registers.setSubtract(false);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            // Cycles depend on the mode. Mode 0x13 looks again at the operand's first extension
            // byte, found by stepping back from the sub-opcode, and costs 20 when its low two bits
            // are 3 and 17 otherwise.
            if (mode <= 0x07) {
                return 12;
            }
            if (mode <= 0x11) {
                return 14;
            }
            if (mode == 0x13) {
                int b0Mode = bus.read8(subOpcodeAddress - operand.extensionBytes) & 0x03;
                return b0Mode == 0x03 ? 20 : 17;
            }
            return 15;
        }
        // 0x0E finds the lowest set bit and 0x0F the highest. The index, or -1 when none is set,
        // is written to byte register 1, and the zero flag is set only in the -1 case. For 0x0028,
        // forward gives 3 and backward gives 5.
        if (subOpcode == 0x0E || subOpcode == 0x0F) {
            int value = operand.read(bus, size);
            int bit = subOpcode == 0x0E ? firstSetBitForward(value, size) : firstSetBitBackward(value, size);
            registers.setByteRegister(1, bit);
            registers.setZero(bit < 0);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10 + size;
        }
        // Copies the operand (byte or word only) to the 16-bit absolute address after the
        // sub-opcode.
        if (subOpcode == 0x19 && size <= 2) {
            int address = bus.read16(afterSubOpcode);
            if (size == 1) {
                bus.write8(address, operand.read(bus, 1));
            } else {
                bus.write16(address, operand.read(bus, 2));
            }
            operand.finish(registers);
            registers.setPc(subOpcodeAddress + 3);
            return 12 + size;
        }
        // Block transfer. Mode 0x05 moves from long register 5 to long register 4; every other
        // mode moves from 3 to 2. The operand decode only selects the form here, because
        // executeBlockInstruction reads the addresses from those registers.
        if (subOpcode >= 0x10 && subOpcode <= 0x13) {
            boolean xiySource = mode == 0x05;
            boolean completed = executeBlockInstruction(subOpcode, size,
                    xiySource ? 4 : 2, xiySource ? 5 : 3);
            operand.finish(registers);
            // An unfinished repeat leaves the PC on this instruction, so the next step runs one
            // more element; a long block therefore takes one step per element.
            if (completed) {
                registers.setPc(afterSubOpcode);
            }
            return blockInstructionCycles(subOpcode, completed);
        }
        // Block compare. The source pointer is the long register given by mode & 7. Destination
        // register 0 is passed but never read, because compare does not write.
        if (subOpcode >= 0x14 && subOpcode <= 0x17) {
            boolean completed = executeBlockInstruction(subOpcode, size, 0, mode & 0x07);
            operand.finish(registers);
            if (completed) {
                registers.setPc(afterSubOpcode);
            }
            return blockInstructionCycles(subOpcode, completed);
        }
        // Loads the operand into the register chosen by the low three bits, at the operation
        // width.
        if (subOpcode >= 0x20 && subOpcode <= 0x27) {
            int value = operand.read(bus, size);
            operand.finish(registers);
            registers.setRegisterValue(size, subOpcode - 0x20, value);
            registers.setPc(afterSubOpcode);
            return 8 + size;
        }
        // Exchanges memory with a byte or word register; both values are read before either is
        // written.
        if (subOpcode >= 0x30 && subOpcode <= 0x37 && size <= 2) {
            int register = subOpcode & 0x07;
            int memoryValue = operand.read(bus, size);
            operand.write(bus, size, registers.registerValue(size, register));
            registers.setRegisterValue(size, register, memoryValue);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10 + size;
        }
        // ALU with an immediate of the operation width after the sub-opcode. Operation 7's result
        // is not written back, so it leaves only the flags that applyOperation sets. The PC skips
        // the immediate.
        if (subOpcode >= 0x38 && subOpcode <= 0x3F) {
            int memoryValue = operand.read(bus, size);
            int immediate = readImmediate(afterSubOpcode, size);
            int operation = subOpcode - 0x38;
            int result = applyAluOperation(operation, memoryValue, immediate, size);
            if (operation != 7) {
                operand.write(bus, size, result);
            }
            operand.finish(registers);
            registers.setPc(afterSubOpcode + size);
            return 10 + (size * 2);
        }
        // The register given by the low three bits is the destination; the memory operand supplies
        // the multiplier or divisor at the same width.
        if (subOpcode >= 0x40 && subOpcode <= 0x5F) {
            int multiplierSize = memoryMultiplySourceSize(size);
            executeMultiplyDivide(subOpcode, size, subOpcode & 7, operand.read(bus, multiplierSize), multiplierSize);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 16;
        }
        if (subOpcode >= 0x60 && subOpcode <= 0x67) {
            int low = subOpcode & 7;
            // A low value of 0 means 8, so 0x60 adds 8 and 0x63 adds 3; 0x68 to 0x6F subtract in
            // the same way.
            int delta = low == 0 ? 8 : low;
            int value = incrementDecrementValue(operand.read(bus, size), delta, size);
            operand.write(bus, size, value);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        if (subOpcode >= 0x68 && subOpcode <= 0x6F) {
            int low = subOpcode & 7;
            int delta = low == 0 ? 8 : low;
            int value = incrementDecrementValue(operand.read(bus, size), -delta, size);
            operand.write(bus, size, value);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        // Rotates or shifts the memory value by exactly one bit; byte and word widths only.
        if (subOpcode >= 0x78 && subOpcode <= 0x7F && size <= 2) {
            int operation = subOpcode - 0x78;
            int value = operand.read(bus, size);
            int result = rotateShift(value, size, operation, 1);
            operand.write(bus, size, result);
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10;
        }
        // Register-with-memory ALU. Bit 3 of the sub-opcode picks the direction. For 0x89,
        // register 1 is the right operand and memory receives the result; for 0x81, memory is the
        // right operand and register 1 receives it. Operation 7 writes nothing.
        if ((subOpcode >= 0x80 && subOpcode <= 0xBF) || (subOpcode >= 0xC0 && subOpcode <= 0xFF)) {
            int register = subOpcode & 7;
            int operation = memoryAluOperation(subOpcode);
            int left = registers.registerValue(size, register);
            int right = operand.read(bus, size);
            boolean memoryDestination = (subOpcode & 8) != 0;
            int result = applyAluOperation(operation, memoryDestination ? right : left, memoryDestination ? left : right, size);
            if (operation != 7) {
                if (memoryDestination) {
                    operand.write(bus, size, result);
                } else {
                    registers.setRegisterValue(size, register, result);
                }
            }
            operand.finish(registers);
            registers.setPc(afterSubOpcode);
            return 10 + size;
        }
        return stopUnsupported(String.format("unsupported TLCS-900H opcode %02X %02X at %08X",
                opcode, subOpcode, registers.pc()));
    }

    /**
     * Decodes operations on the register named by the low three bits of the prefix, at the width
     * the prefix gives. The sub-opcode at pc+1 selects the operation; any immediate follows at
     * pc+2. Sub-opcodes that name a second register use it as the destination for ALU and
     * multiply, and as the other side for moves, exchange and compare.
     */
    private int executeRegisterPrefix(int opcode) {
        int register = opcode & 0x07;
        int size = registerPrefixSize(opcode);
        int subOpcode = bus.read8(registers.pc() + 1);
        // Sub-opcodes 0x00 and 0x03 both load an immediate of the register's width; they differ
        // only in cycle cost.
        if (subOpcode == 0x00) {
            int address = registers.pc() + 2;
            int value = readImmediate(address, size);
            registers.setRegisterValue(size, register, value);
            registers.setPc(address + size);
            return 4 + size;
        }
        if (subOpcode == 0x03) {
            int address = registers.pc() + 2;
            int value = readImmediate(address, size);
            registers.setRegisterValue(size, register, value);
            registers.setPc(address + size);
            return 6 + size;
        }
        if (subOpcode == 0x04) {
            pushValue(registers.registerValue(size, register), size);
            registers.setPc(registers.pc() + 2);
            return 8 + size;
        }
        if (subOpcode == 0x05) {
            registers.setRegisterValue(size, register, popValue(size));
            registers.setPc(registers.pc() + 2);
            return 8 + size;
        }
        if (subOpcode == 0x06) {
            // Complements the register, masked to its width so that the upper bits stay clear,
            // then sets the logic flags.
            int value = maskValue(~registers.registerValue(size, register), size);
            registers.setRegisterValue(size, register, value);
            setLogicFlags(value, size);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode == 0x07) {
            // Negates the register by subtracting it from zero, so the flags are those of that
            // subtraction.
            int value = subtractValues(0, registers.registerValue(size, register), size, false);
            registers.setRegisterValue(size, register, value);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode == 0x08 || subOpcode == 0x09) {
            int address = registers.pc() + 2;
            // Multiply by immediate: a 32-bit operation reads only a 16-bit immediate (see
            // multiplyImmediateSize); 0x09 is the signed form.
            int multiplierSize = multiplyImmediateSize(size);
            int multiplier = readImmediate(address, multiplierSize);
            executePlainMultiply(size, register, multiplier, multiplierSize, subOpcode == 0x09);
            registers.setPc(address + multiplierSize);
            return 12 + multiplierSize;
        }
        if (subOpcode == 0x0A || subOpcode == 0x0B) {
            int address = registers.pc() + 2;
            int divisorSize = multiplyImmediateSize(size);
            int divisor = readImmediate(address, divisorSize);
            executePlainDivide(size, register, divisor, divisorSize, subOpcode == 0x0B);
            registers.setPc(address + divisorSize);
            return 16 + divisorSize;
        }
        if (subOpcode == 0x0C && size == 4) {
            // Pushes the register, copies the new xsp into it, then adds the signed 16-bit offset
            // to xsp. An offset of 0xFFF0 reserves 16 bytes below the saved value.
            int offset = bus.read16(registers.pc() + 2);
            push32(registers.longRegister(register));
            registers.setLongRegister(register, registers.xsp());
            registers.setXsp(registers.xsp() + (short) offset);
            registers.setPc(registers.pc() + 4);
            return 14;
        }
        if (subOpcode == 0x0D && size == 4) {
            // Reverses 0x0C: xsp is restored from the register, then the register is popped.
            registers.setXsp(registers.longRegister(register));
            registers.setLongRegister(register, pop32());
            registers.setPc(registers.pc() + 2);
            return 12;
        }
        if (subOpcode == 0x0E && size == 2) {
            // Word bit search. The index goes to byte register 1, and the overflow flag, not the
            // zero flag, is set when no bit is found.
            executeBitSearchOne(registers.wordRegister(register), true);
            registers.setPc(registers.pc() + 2);
            return 8;
        }
        if (subOpcode == 0x0F && size == 2) {
            executeBitSearchOne(registers.wordRegister(register), false);
            registers.setPc(registers.pc() + 2);
            return 8;
        }
        if (subOpcode == 0x10 && size == 1) {
            registers.setByteRegister(register, decimalAdjustAfterAddition(registers.byteRegister(register)));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (subOpcode == 0x19 && size == 2) {
            // Multiply-accumulate into the prefix register; see executeMultiplyAccumulate.
            executeMultiplyAccumulate(register);
            registers.setPc(registers.pc() + 2);
            return 19;
        }
        if (subOpcode == 0x12 && size >= 2) {
            // 0x12 zero-extends and 0x13 sign-extends within the word or long register, as
            // extendedRegisterValue defines.
            int value = extendedRegisterValue(registers.registerValue(size, register), size, false);
            registers.setRegisterValue(size, register, value);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode == 0x13 && size >= 2) {
            int value = extendedRegisterValue(registers.registerValue(size, register), size, true);
            registers.setRegisterValue(size, register, value);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode == 0x14 && size >= 2) {
            // Adds the lowest bit to the value, so odd values move up to the next even one: 5
            // becomes 6 and 6 stays 6.
            int before = registers.registerValue(size, register);
            registers.setRegisterValue(size, register, before + (before & 1));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (subOpcode == 0x16 && size == 2) {
            // Integer.reverse places the 16 reversed bits in the upper half, and >>> 16 brings
            // them down; 0x0001 becomes 0x8000.
            registers.setWordRegister(register, Integer.reverse(registers.wordRegister(register)) >>> 16);
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (subOpcode == 0x1C) {
            // Decrement and jump if nonzero. The value is masked to the register width, so 0 wraps
            // to all ones and jumps. A register at 1 becomes 0 and falls through after the 3-byte
            // instruction.
            int value = maskValue(registers.registerValue(size, register) - 1, size);
            registers.setRegisterValue(size, register, value);
            int nextPc = registers.pc() + 3;
            byte displacement = (byte) bus.read8(registers.pc() + 2);
            registers.setPc(value != 0 ? nextPc + displacement : nextPc);
            return value != 0 ? 12 : 8;
        }
        if (subOpcode >= 0x20 && subOpcode <= 0x24) {
            // Carry bit operations with the bit number in the byte after the sub-opcode; 0x28 to
            // 0x2C take it from byte register 1 instead.
            int bit = bus.read8(registers.pc() + 2);
            executeRegisterCarryBitOperation(size, register, subOpcode - 0x20, bit);
            registers.setPc(registers.pc() + 3);
            return 8;
        }
        if (subOpcode >= 0x28 && subOpcode <= 0x2C) {
            executeRegisterCarryBitOperation(size, register, subOpcode - 0x28, registers.byteRegister(1));
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode == 0x2E) {
            int controlRegister = bus.read8(registers.pc() + 2);
            // The width passed on is capped at 4. writeControlRegister always updates the register
            // file, and also the bus for the offsets isDmaControlRegister accepts.
            writeControlRegister(controlRegister, registers.registerValue(Math.min(size, 4), register), Math.min(size, 4));
            registers.setPc(registers.pc() + 3);
            return 8;
        }
        if (subOpcode == 0x2F) {
            int controlRegister = bus.read8(registers.pc() + 2);
            // Reads from the bus or from the register file as isDmaControlRegister decides, then
            // updates only the zero and sign flags.
            int value = readControlRegister(controlRegister, size);
            registers.setRegisterValue(size, register, value);
            registers.updateZeroSign(value, size);
            registers.setPc(registers.pc() + 3);
            return 8;
        }
        if (subOpcode >= 0x30 && subOpcode <= 0x34) {
            // Reset, set, change, test, and test-and-set of the bit number given in the next byte.
            executeRegisterBitOperation(size, register, subOpcode - 0x30, bus.read8(registers.pc() + 2));
            registers.setPc(registers.pc() + 3);
            return 8;
        }
        if (size == 2 && ((subOpcode >= 0x38 && subOpcode <= 0x3A) || (subOpcode >= 0x3C && subOpcode <= 0x3E))) {
            int immediate = bus.read16(registers.pc() + 2);
            // 0x38 and 0x3C count over 1, 0x39 and 0x3D over 2, and 0x3A and 0x3E over 4; the 0x3C
            // group counts down. Word registers only, with a 16-bit immediate mask.
            int counterSize = subOpcode == 0x38 || subOpcode == 0x3C ? 1 : (subOpcode == 0x39 || subOpcode == 0x3D ? 2 : 4);
            int value = executeMaskedCounter(registers.wordRegister(register), immediate, counterSize, subOpcode >= 0x3C);
            registers.setWordRegister(register, value);
            registers.setPc(registers.pc() + 4);
            return 8;
        }
        if (subOpcode >= 0x40 && subOpcode <= 0x5F) {
            // The prefix register supplies the multiplier or divisor at the operation width; the
            // register in the sub-opcode's low three bits receives the result.
            int multiplierSize = registerMultiplySourceSize(size);
            int multiplier = registers.registerValue(multiplierSize, register);
            executeMultiplyDivide(subOpcode, size, subOpcode & 7, multiplier, multiplierSize);
            registers.setPc(registers.pc() + 2);
            return 12;
        }
        if (subOpcode >= 0x60 && subOpcode <= 0x67) {
            int low = subOpcode & 7;
            int delta = low == 0 ? 8 : low;
            incrementRegisterByDelta(size, register, delta);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0x68 && subOpcode <= 0x6F) {
            int low = subOpcode & 7;
            int delta = low == 0 ? 8 : low;
            incrementRegisterByDelta(size, register, -delta);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0x70 && subOpcode <= 0x7F) {
            // Sets the register to 1 if the condition holds and to 0 otherwise, then updates zero
            // and sign from that value.
            int value = registers.condition(subOpcode - 0x70) ? 1 : 0;
            registers.setRegisterValue(size, register, value);
            registers.updateZeroSign(value, size);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0x80 && subOpcode <= 0x87) {
            // The register in the sub-opcode is the destination and left operand; the prefix
            // register is the right operand.
            applyRegisterAlu(size, subOpcode - 0x80, register, 0);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0x88 && subOpcode <= 0x8F) {
            // Copies the prefix register into the register named by the sub-opcode; 0x98 to 0x9F
            // copy in the other direction.
            registers.setRegisterValue(size, subOpcode - 0x88, registers.registerValue(size, register));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (subOpcode >= 0x90 && subOpcode <= 0x97) {
            applyRegisterAlu(size, subOpcode - 0x90, register, 1);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0x98 && subOpcode <= 0x9F) {
            registers.setRegisterValue(size, register, registers.registerValue(size, subOpcode - 0x98));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (subOpcode >= 0xA0 && subOpcode <= 0xA7) {
            applyRegisterAlu(size, subOpcode - 0xA0, register, 2);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xA8 && subOpcode <= 0xAF) {
            // Loads the constant 0 to 7 taken from the sub-opcode's low three bits.
            registers.setRegisterValue(size, register, (subOpcode & 0x07));
            registers.setPc(registers.pc() + 2);
            return 4;
        }
        if (subOpcode >= 0xB0 && subOpcode <= 0xB7) {
            applyRegisterAlu(size, subOpcode - 0xB0, register, 3);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xB8 && subOpcode <= 0xBF) {
            Tlcs900hRegisterExchange.exchangePlain(registers, size, register, subOpcode - 0xB8);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xC0 && subOpcode <= 0xC7) {
            applyRegisterAlu(size, subOpcode - 0xC0, register, 4);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        // ALU with an immediate of the register's width; operation 7 leaves the register
        // unchanged.
        if (subOpcode >= 0xC8 && subOpcode <= 0xCF) {
            int operation = subOpcode - 0xC8;
            int address = registers.pc() + 2;
            int immediate = readImmediate(address, size);
            int left = registers.registerValue(size, register);
            int result = applyAluOperation(operation, left, immediate, size);
            if (operation != 7) {
                registers.setRegisterValue(size, register, result);
            }
            registers.setPc(address + size);
            return 6 + size;
        }
        if (subOpcode >= 0xD0 && subOpcode <= 0xD7) {
            applyRegisterAlu(size, subOpcode - 0xD0, register, 5);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xD8 && subOpcode <= 0xDF) {
            // Compares the register with the constant 0 to 7 from the sub-opcode; only the flags
            // change.
            int left = registers.registerValue(size, register);
            subtractValues(left, subOpcode & 7, size, false);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xE0 && subOpcode <= 0xE7) {
            applyRegisterAlu(size, subOpcode - 0xE0, register, 6);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xE8 && subOpcode <= 0xEF) {
            // The shift count comes from the low nibble of the next byte, with 0 meaning 16, and
            // the cycle cost grows by one per bit.
            int count = rotateShiftCount(bus.read8(registers.pc() + 2));
            int value = registers.registerValue(size, register);
            value = rotateShift(value, size, subOpcode - 0xE8, count);
            registers.setRegisterValue(size, register, value);
            registers.setPc(registers.pc() + 3);
            return 8 + count;
        }
        if (subOpcode >= 0xF0 && subOpcode <= 0xF7) {
            int left = registers.registerValue(size, register);
            int right = registers.registerValue(size, subOpcode - 0xF0);
            // Subtracts the prefix register from the register named by the sub-opcode, keeping
            // only the flags.
            subtractValues(right, left, size, false);
            registers.setPc(registers.pc() + 2);
            return 6;
        }
        if (subOpcode >= 0xF8 && subOpcode <= 0xFF) {
            // Same shift or rotate, but with the count taken from byte register 1.
            int count = rotateShiftCount(registers.byteRegister(1));
            int value = registers.registerValue(size, register);
            value = rotateShift(value, size, subOpcode - 0xF8, count);
            registers.setRegisterValue(size, register, value);
            registers.setPc(registers.pc() + 2);
            return 8 + count;
        }
        // No sub-opcode matched: the CPU stops with the PC on the prefix byte.
        unsupportedOpcodeCount++;
        stopped = true;
        stopReason = String.format("unsupported TLCS-900H opcode %02X %02X at %08X",
                opcode, subOpcode, registers.pc());
        return 4;
    }

    /**
     * Software interrupt. The BIOS emulation gets the first chance, and otherwise the handler
     * address is read from swiVectorAddress. The 24-bit return address and the status word are
     * pushed before the handler is checked, so a missing handler stops the CPU with that frame
     * already on the stack and the PC unchanged.
     */
    private int executeSwi(int vector) {
        int currentPc = registers.pc();
        int returnPc = (currentPc + 1) & 0x00FFFFFF;
        if (biosHle.handle(vector, currentPc, returnPc, registers)) {
            // For vector 7 executed at 0xFF0000 or above, control leaves the emulated BIOS call at
            // once through the caller's stack frame.
            if (vector == 7 && currentPc >= 0x00FF0000) {
                returnFromFakeBios();
            }
            return 19;
        }
        int vectorAddress = swiVectorAddress(vector);
        int handler = bus.read32(vectorAddress);
        push32(returnPc);
        push16(registers.statusWord());
        // A handler whose low 24 bits are all ones counts as missing, and so does a handler of
        // zero for vectors 3 to 6.
        if ((handler & 0x00FFFFFF) == 0x00FFFFFF || (handler == 0 && vector >= 3 && vector <= 6)) {
            stopped = true;
            stopReason = String.format("missing Neo Geo Pocket BIOS vector for SWI %d at %08X",
                    vector, registers.pc());
            return 19;
        }
        registers.setPc(handler);
        return 19;
    }

    /**
     * Unwinds a frame whose shape is not known in advance. With a status word pushed after the
     * return address, the 32-bit value at xsp+2 is the return address. If the value at xsp already
     * looks like a high code address, or xsp+2 does not, only a bare 32-bit return address is
     * popped; otherwise the status word and then the address are popped.
     */
    private void returnFromFakeBios() {
        int xsp = registers.xsp();
        int dword0 = bus.read32(xsp);
        int dword1 = bus.read32(xsp + 2);
        if (isHighExecutableAddress(dword0) || !isHighExecutableAddress(dword1)) {
            registers.setPc(pop32());
            return;
        }
        registers.setStatusWord(pop16());
        registers.setPc(pop32());
    }

    /**
     * True only for a 24-bit address in [0x200000, 0xFF0000) that the bus reports as executable;
     * the upper byte is ignored.
     */
    private boolean isHighExecutableAddress(int address) {
        int normalized = address & 0x00FFFFFF;
        return normalized >= 0x00200000 && normalized < 0x00FF0000 && bus.isExecutableAddress(normalized);
    }

    /**
     * Treats a nonzero PC below 0x1000 as a stub and returns to the caller, but only when the
     * 32-bit value on top of the stack is a high executable address. Otherwise the PC is left
     * alone and false is returned.
     */
    private boolean returnFromLowFakeBiosCall(int pc) {
        int normalized = pc & 0x00FFFFFF;
        if (normalized == 0 || normalized >= LOW_BIOS_STUB_LIMIT) {
            return false;
        }
        if (!isHighExecutableAddress(bus.read32(registers.xsp()))) {
            return false;
        }
        registers.setPc(pop32());
        return true;
    }

    private boolean isB0MemoryPrefix(int opcode) {
        return Tlcs900hOpcodeMap.isB0MemoryPrefix(opcode);
    }

    private boolean isRegisterPrefix(int opcode) {
        return Tlcs900hOpcodeMap.isRegisterPrefix(opcode);
    }

    private int registerPrefixSize(int opcode) {
        return Tlcs900hOpcodeMap.registerPrefixSize(opcode);
    }

    private int b0MemoryMode(int opcode) {
        return Tlcs900hOpcodeMap.b0MemoryMode(opcode);
    }

    private boolean isMemoryAluPrefix(int opcode) {
        return Tlcs900hOpcodeMap.isMemoryAluPrefix(opcode);
    }

    /**
     * Memory-ALU prefixes 0xD0 to 0xD5 are taken only when the sub-opcode after their extension
     * bytes is one this decoder supports. Otherwise this returns false and execute goes on to its
     * later tests for the same byte.
     */
    private boolean shouldUseMemoryAluPrefix(int opcode) {
        if (!isMemoryAluPrefix(opcode)) {
            return false;
        }
        if (opcode >= 0xD0 && opcode <= 0xD5) {
            int extensionBytes = memoryAluExtensionBytes(opcode);
            return extensionBytes >= 0 && isSupportedMemoryAluSub(bus.read8(registers.pc() + 1 + extensionBytes));
        }
        return true;
    }

    private int memoryAluExtensionBytes(int opcode) {
        return memoryOperandExtensionBytes(memoryAluMode(opcode), registers.pc() + 1);
    }

    /**
     * Number of operand bytes between the prefix and the sub-opcode, or -1 for an unknown mode.
     * Mode 0x13 reads the first of those bytes: low bits 0 give 1 byte, 2 give 2, and 1 or 3 give
     * 3.
     */
    private int memoryOperandExtensionBytes(int mode, int address) {
        return switch (mode) {
            case 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 -> 0;
            case 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
                    0x14, 0x15 -> 1;
            case 0x10 -> 1;
            case 0x11 -> 2;
            case 0x12 -> 3;
            case 0x13 -> {
                int indexed = bus.read8(address) & 0x03;
                yield indexed == 0 ? 1 : (indexed == 2 ? 2 : 3);
            }
            default -> -1;
        };
    }

    private int b0MemoryAccessBytes(int subOpcode) {
        return Tlcs900hOpcodeMap.b0MemoryAccessBytes(subOpcode);
    }

    private boolean isSupportedMemoryAluSub(int subOpcode) {
        return Tlcs900hOpcodeMap.isSupportedMemoryAluSub(subOpcode);
    }

    /**
     * Like executeRegisterPrefix, but the byte at pc+1 is a register code passed to the banked
     * accessors, and the sub-opcode sits at pc+2. Every PC and immediate address is therefore one
     * byte later than in the plain decoder.
     */
    private int executeBankedRegisterPrefix(int opcode) {
        int size = bankedRegisterPrefixSize(opcode);
        int bank = bus.read8(registers.pc() + 1);
        int subOpcode = bus.read8(registers.pc() + 2);
        if (subOpcode == 0x03) {
            int address = registers.pc() + 3;
            int value = readImmediate(address, size);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(address + size);
            // The same immediate load as sub-opcode 0x00 in the plain decoder, costing 2 cycles
            // more.
            return 4 + size + 2;
        }
        if (subOpcode == 0x04) {
            pushValue(registers.bankedRegisterValue(size, bank), size);
            registers.setPc(registers.pc() + 3);
            return 8 + size;
        }
        if (subOpcode == 0x05) {
            registers.setBankedRegisterValue(size, bank, popValue(size));
            registers.setPc(registers.pc() + 3);
            return 8 + size;
        }
        if (subOpcode == 0x06) {
            int value = maskValue(~registers.bankedRegisterValue(size, bank), size);
            registers.setBankedRegisterValue(size, bank, value);
            setLogicFlags(value, size);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode == 0x07) {
            int value = subtractValues(0, registers.bankedRegisterValue(size, bank), size, false);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if ((subOpcode == 0x08 || subOpcode == 0x09) && size <= 2) {
            // Reads the double-width register under the same code and keeps its low byte or word
            // as the left factor, then writes the double-width product. For a byte operation, 0x10
            // × 0x20 stores 0x0200. In the signed form 0x09, 0xFF × 0x02 is -1 × 2 = -2.
            int multiplierSize = size * 2;
            int left = maskValue(registers.bankedRegisterValue(multiplierSize, bank), size);
            int address = registers.pc() + 3;
            int right = readImmediate(address, size);
            if (subOpcode == 0x09) {
                left = signExtend(left, size);
                right = signExtend(right, size);
            }
            registers.setBankedRegisterValue(multiplierSize, bank, left * right);
            registers.setPc(address + size);
            return size == 1 ? 19 : 27;
        }
        if ((subOpcode == 0x0A || subOpcode == 0x0B) && size <= 2) {
            int address = registers.pc() + 3;
            int divisor = readImmediate(address, size);
            // Divide by an immediate of the operation width; see executeBankedDivide for how the
            // register code is aligned.
            executeBankedDivide(size, bank, divisor, size, subOpcode == 0x0B);
            registers.setPc(address + size);
            return 12 + size;
        }
        // Banked link: the same steps as plain sub-opcode 0x0C, with the offset read at pc+3.
        if (subOpcode == 0x0C && size == 4) {
            int address = registers.pc() + 3;
            int offset = bus.read16(address);
            push32(registers.bankedRegisterValue(4, bank));
            registers.setBankedRegisterValue(4, bank, registers.xsp());
            registers.setXsp(registers.xsp() + (short) offset);
            registers.setPc(registers.pc() + 5);
            return 14;
        }
        if (subOpcode == 0x0D && size == 4) {
            registers.setXsp(registers.bankedRegisterValue(4, bank));
            registers.setBankedRegisterValue(4, bank, pop32());
            registers.setPc(registers.pc() + 3);
            return 12;
        }
        if (subOpcode == 0x10 && size == 1) {
            int value = decimalAdjustAfterAddition(registers.bankedRegisterValue(1, bank));
            registers.setBankedRegisterValue(1, bank, value);
            registers.setPc(registers.pc() + 3);
            return 4;
        }
        if (subOpcode == 0x12 && size >= 2) {
            int value = extendedRegisterValue(registers.bankedRegisterValue(size, bank), size, false);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode == 0x13 && size >= 2) {
            int value = extendedRegisterValue(registers.bankedRegisterValue(size, bank), size, true);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode == 0x14 && size >= 2) {
            int before = registers.bankedRegisterValue(size, bank);
            registers.setBankedRegisterValue(size, bank, before + (before & 1));
            registers.setPc(registers.pc() + 3);
            return 4;
        }
        if (subOpcode == 0x16 && size == 2) {
            int value = registers.bankedRegisterValue(2, bank);
            registers.setBankedRegisterValue(2, bank, Integer.reverse(value) >>> 16);
            registers.setPc(registers.pc() + 3);
            return 4;
        }
        // Here, unlike the plain decoder, decrement-and-jump is limited to byte and word widths.
        // The displacement counts from the end of the 4-byte instruction.
        if (subOpcode == 0x1C && size <= 2) {
            int value = maskValue(registers.bankedRegisterValue(size, bank) - 1, size);
            registers.setBankedRegisterValue(size, bank, value);
            int nextPc = registers.pc() + 4;
            byte displacement = (byte) bus.read8(registers.pc() + 3);
            registers.setPc(value != 0 ? nextPc + displacement : nextPc);
            return value != 0 ? 12 : 8;
        }
        if (subOpcode >= 0x20 && subOpcode <= 0x24) {
            executeBankedRegisterCarryBitOperation(size, bank, subOpcode - 0x20, bus.read8(registers.pc() + 3));
            registers.setPc(registers.pc() + 4);
            return 8;
        }
        if (subOpcode >= 0x28 && subOpcode <= 0x2C) {
            executeBankedRegisterCarryBitOperation(size, bank, subOpcode - 0x28, registers.byteRegister(1));
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode == 0x2E) {
            int controlRegister = bus.read8(registers.pc() + 3);
            int value = registers.bankedRegisterValue(Math.min(size, 4), bank);
            writeControlRegister(controlRegister, value, Math.min(size, 4));
            registers.setPc(registers.pc() + 4);
            return 8;
        }
        if (subOpcode == 0x2F) {
            int controlRegister = bus.read8(registers.pc() + 3);
            int value = readControlRegister(controlRegister, size);
            registers.setBankedRegisterValue(size, bank, value);
            registers.updateZeroSign(value, size);
            registers.setPc(registers.pc() + 4);
            return 8;
        }
        if (subOpcode >= 0x30 && subOpcode <= 0x34) {
            executeBankedRegisterBitOperation(size, bank, subOpcode - 0x30, bus.read8(registers.pc() + 3));
            registers.setPc(registers.pc() + 4);
            return 8;
        }
        if (size == 2 && ((subOpcode >= 0x38 && subOpcode <= 0x3A) || (subOpcode >= 0x3C && subOpcode <= 0x3E))) {
            int immediate = bus.read16(registers.pc() + 3);
            int counterSize = subOpcode == 0x38 || subOpcode == 0x3C ? 1 : (subOpcode == 0x39 || subOpcode == 0x3D ? 2 : 4);
            // The same masked counter as the plain decoder, applied to the banked word.
            int value = executeMaskedCounter(registers.bankedRegisterValue(2, bank), immediate, counterSize,
                    subOpcode >= 0x3C);
            registers.setBankedRegisterValue(2, bank, value);
            registers.setPc(registers.pc() + 5);
            return 8;
        }
        if (subOpcode >= 0x40 && subOpcode <= 0x5F) {
            int multiplierSize = registerMultiplySourceSize(size);
            int multiplier = registers.bankedRegisterValue(multiplierSize, bank);
            executeMultiplyDivide(subOpcode, size, subOpcode & 7, multiplier, multiplierSize);
            registers.setPc(registers.pc() + 3);
            return 12;
        }
        if (subOpcode >= 0x60 && subOpcode <= 0x67) {
            int low = subOpcode & 7;
            int delta = low == 0 ? 8 : low;
            // The four-argument form updates the carry only for byte width.
            int value = incrementDecrementValue(registers.bankedRegisterValue(size, bank), delta, size, size == 1);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0x68 && subOpcode <= 0x6F) {
            int low = subOpcode & 7;
            int delta = low == 0 ? 8 : low;
            int value = incrementDecrementValue(registers.bankedRegisterValue(size, bank), -delta, size, size == 1);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0x70 && subOpcode <= 0x7F) {
            int value = registers.condition(subOpcode - 0x70) ? 1 : 0;
            registers.setBankedRegisterValue(size, bank, value);
            registers.updateZeroSign(value, size);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0x80 && subOpcode <= 0x87) {
            // In these groups a plain register from the sub-opcode is the destination and left
            // operand, and the banked register is the right operand.
            applyBankedSourceAlu(size, bank, subOpcode - 0x80, 0);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0x88 && subOpcode <= 0x8F) {
            // Copies the banked register into the plain register in the sub-opcode; 0x98 to 0x9F
            // copy the other way.
            registers.setRegisterValue(size, subOpcode - 0x88, registers.bankedRegisterValue(size, bank));
            registers.setPc(registers.pc() + 3);
            return 4;
        }
        if (subOpcode >= 0x90 && subOpcode <= 0x97) {
            applyBankedSourceAlu(size, bank, subOpcode - 0x90, 1);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0x98 && subOpcode <= 0x9F) {
            registers.setBankedRegisterValue(size, bank, registers.registerValue(size, subOpcode - 0x98));
            registers.setPc(registers.pc() + 3);
            return 4;
        }
        if (subOpcode >= 0xA0 && subOpcode <= 0xA7) {
            applyBankedSourceAlu(size, bank, subOpcode - 0xA0, 2);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xA8 && subOpcode <= 0xAF) {
            registers.setBankedRegisterValue(size, bank, subOpcode & 0x07);
            registers.setPc(registers.pc() + 3);
            return 4;
        }
        if (subOpcode >= 0xB0 && subOpcode <= 0xB7) {
            applyBankedSourceAlu(size, bank, subOpcode - 0xB0, 3);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xB8 && subOpcode <= 0xBF) {
            // Swaps the banked register with the plain register given by the sub-opcode.
            Tlcs900hRegisterExchange.exchangeBankedWithPlain(registers, size, bank, subOpcode - 0xB8);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xC0 && subOpcode <= 0xC7) {
            applyBankedSourceAlu(size, bank, subOpcode - 0xC0, 4);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xC8 && subOpcode <= 0xCF) {
            int address = registers.pc() + 3;
            int immediate = readImmediate(address, size);
            int before = registers.bankedRegisterValue(size, bank);
            int result = applyAluOperation(subOpcode - 0xC8, before, immediate, size);
            // 0xCF is operation 7, whose result is not written back.
            if (subOpcode != 0xCF) {
                registers.setBankedRegisterValue(size, bank, result);
            }
            registers.setPc(address + size);
            return 6 + size;
        }
        if (subOpcode >= 0xD0 && subOpcode <= 0xD7) {
            applyBankedSourceAlu(size, bank, subOpcode - 0xD0, 5);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xD8 && subOpcode <= 0xDF) {
            // Compares the banked register with the constant 0 to 7; only the flags change.
            subtractValues(registers.bankedRegisterValue(size, bank), subOpcode & 7, size, false);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xE0 && subOpcode <= 0xE7) {
            applyBankedSourceAlu(size, bank, subOpcode - 0xE0, 6);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xE8 && subOpcode <= 0xEF) {
            int count = rotateShiftCount(bus.read8(registers.pc() + 3));
            int value = registers.bankedRegisterValue(size, bank);
            value = rotateShift(value, size, subOpcode - 0xE8, count);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 4);
            return 8 + count;
        }
        if (subOpcode >= 0xF0 && subOpcode <= 0xF7) {
            // Operation 7 through applyBankedSourceAlu compares the plain register with the banked
            // one and writes nothing.
            applyBankedSourceAlu(size, bank, subOpcode - 0xF0, 7);
            registers.setPc(registers.pc() + 3);
            return 6;
        }
        if (subOpcode >= 0xF8 && subOpcode <= 0xFF) {
            int count = rotateShiftCount(registers.byteRegister(1));
            int value = registers.bankedRegisterValue(size, bank);
            value = rotateShift(value, size, subOpcode - 0xF8, count);
            registers.setBankedRegisterValue(size, bank, value);
            registers.setPc(registers.pc() + 3);
            return 8 + count;
        }
        return stopUnsupported(String.format("unsupported TLCS-900H opcode %02X %02X %02X at %08X",
                opcode, bank, subOpcode, registers.pc()));
    }

    private int bankedRegisterPrefixSize(int opcode) {
        return Tlcs900hOpcodeMap.bankedRegisterPrefixSize(opcode);
    }

    private int memoryAluSize(int opcode) {
        return Tlcs900hOpcodeMap.memoryAluSize(opcode);
    }

    private int memoryAluMode(int opcode) {
        return Tlcs900hOpcodeMap.memoryAluMode(opcode);
    }

    private int memoryAluOperation(int opcode) {
        return Tlcs900hOpcodeMap.memoryAluOperation(opcode);
    }

    /**
     * The register file is always updated. Offsets that isDmaControlRegister accepts for this
     * width are also written to the bus, so both copies stay equal.
     */
    private void writeControlRegister(int controlRegister, int value, int size) {
        registers.setControlRegister(controlRegister, value);
        if (isDmaControlRegister(controlRegister, size)) {
            bus.writeControlRegister(controlRegister, value, size);
        }
    }

    /**
     * Offsets accepted for this width are read from the bus; all others come from the register
     * file.
     */
    private int readControlRegister(int controlRegister, int size) {
        return isDmaControlRegister(controlRegister, size)
                ? bus.readControlRegister(controlRegister, size)
                : registers.controlRegister(controlRegister);
    }

    /**
     * Cases 0 to 3 AND, OR or XOR the carry with the chosen bit, or load the carry from it; case 4
     * stores the carry into the bit. Any other operation does nothing.
     */
    private void executeRegisterCarryBitOperation(int size, int register, int operation, int bitNumber) {
        int value = registers.registerValue(size, register);
        int mask = bitMask(bitNumber, size);
        boolean set = (value & mask) != 0;
        switch (operation) {
            case 0:
                registers.setCarry(registers.carry() && set);
                break;
            case 1:
                registers.setCarry(registers.carry() || set);
                break;
            case 2:
                registers.setCarry(registers.carry() ^ set);
                break;
            case 3:
                registers.setCarry(set);
                break;
            case 4:
                registers.setRegisterValue(size, register, registers.carry() ? value | mask : value & ~mask);
                break;
            default:
                break;
        }
    }

    /**
     * Same carry bit operations as the plain version, applied to a banked register.
     */
    private void executeBankedRegisterCarryBitOperation(int size, int register, int operation, int bitNumber) {
        int value = registers.bankedRegisterValue(size, register);
        int mask = bitMask(bitNumber, size);
        boolean set = (value & mask) != 0;
        switch (operation) {
            case 0:
                registers.setCarry(registers.carry() && set);
                break;
            case 1:
                registers.setCarry(registers.carry() || set);
                break;
            case 2:
                registers.setCarry(registers.carry() ^ set);
                break;
            case 3:
                registers.setCarry(set);
                break;
            case 4:
                registers.setBankedRegisterValue(size, register, registers.carry() ? value | mask : value & ~mask);
                break;
            default:
                break;
        }
    }

    /**
     * Same carry bit operations on one memory byte; only case 4 writes memory.
     */
    private void executeMemoryCarryBitOperation(Tlcs900hMemoryOperand operand, int operation, int bitNumber) {
        int value = operand.read(bus, 1);
        int mask = bitMask(bitNumber, 1);
        boolean set = (value & mask) != 0;
        switch (operation) {
            case 0:
                registers.setCarry(registers.carry() && set);
                break;
            case 1:
                registers.setCarry(registers.carry() || set);
                break;
            case 2:
                registers.setCarry(registers.carry() ^ set);
                break;
            case 3:
                registers.setCarry(set);
                break;
            case 4:
                operand.write(bus, 1, registers.carry() ? value | mask : value & ~mask);
                break;
            default:
                break;
        }
    }

    /**
     * Cases 0 to 2 reset, set or flip the bit. Case 3 sets zero when the bit is clear. Case 4 does
     * that test and then sets the bit, and the flag reflects the value before the write.
     */
    private void executeRegisterBitOperation(int size, int register, int operation, int bitNumber) {
        int registerValue = registers.registerValue(size, register);
        int mask = bitMask(bitNumber, size);
        switch (operation) {
            case 0:
                registers.setRegisterValue(size, register, registerValue & ~mask);
                break;
            case 1:
                registers.setRegisterValue(size, register, registerValue | mask);
                break;
            case 2:
                registers.setRegisterValue(size, register, registerValue ^ mask);
                break;
            case 3:
                registers.setZero((registerValue & mask) == 0);
                break;
            case 4:
                registers.setZero((registerValue & mask) == 0);
                registers.setRegisterValue(size, register, registerValue | mask);
                break;
            default:
                break;
        }
    }

    /**
     * Same bit operations as executeRegisterBitOperation, applied to a banked register.
     */
    private void executeBankedRegisterBitOperation(int size, int register, int operation, int bitNumber) {
        int registerValue = registers.bankedRegisterValue(size, register);
        int mask = bitMask(bitNumber, size);
        switch (operation) {
            case 0:
                registers.setBankedRegisterValue(size, register, registerValue & ~mask);
                break;
            case 1:
                registers.setBankedRegisterValue(size, register, registerValue | mask);
                break;
            case 2:
                registers.setBankedRegisterValue(size, register, registerValue ^ mask);
                break;
            case 3:
                registers.setZero((registerValue & mask) == 0);
                break;
            case 4:
                registers.setZero((registerValue & mask) == 0);
                registers.setBankedRegisterValue(size, register, registerValue | mask);
                break;
            default:
                break;
        }
    }

    /**
     * Moves or compares one byte or word and advances the pointers by the width (decrementing for
     * 0x12, 0x13, 0x16 and 0x17), then decrements word register 1 as the counter. Returns true
     * when the instruction is finished: a single form, a counter that reached 0, or a compare that
     * set zero.
     */
    private boolean executeBlockInstruction(int opcode, int size, int destinationRegister, int sourceRegister) {
        boolean word = size == 2;
        boolean decrement = opcode == 0x12 || opcode == 0x13 || opcode == 0x16 || opcode == 0x17;
        boolean repeat = opcode == 0x11 || opcode == 0x13 || opcode == 0x15 || opcode == 0x17;
        boolean compare = opcode >= 0x14 && opcode <= 0x17;
        int source = registers.longRegister(sourceRegister);
        int value = word ? bus.read16(source) : bus.read8(source);
        if (compare) {
            int accumulator = word ? registers.wordRegister(0) : registers.byteRegister(1);
            // The compare subtracts the memory value from word register 0 or byte register 1, and
            // only the flags are kept.
            subtractValues(accumulator, value, word ? 2 : 1, false);
        } else {
            int destination = registers.longRegister(destinationRegister);
            if (word) {
                bus.write16(destination, value);
            } else {
                bus.write8(destination, value);
            }
            registers.setLongRegister(destinationRegister, destination + (decrement ? -size : size));
        }
        registers.setLongRegister(sourceRegister, source + (decrement ? -size : size));
        // A counter of 0 wraps to 0xFFFF here, so a repeat started with 0 runs a full 65536
        // iterations.
        registers.setWordRegister(1, registers.wordRegister(1) - 1);
        if (compare) {
            registers.setOverflow(registers.wordRegister(1) != 0);
        } else {
            registers.setHalfCarry(false);
            registers.setSubtract(false);
            registers.setOverflow(registers.wordRegister(1) != 0);
        }
        return !repeat || registers.wordRegister(1) == 0 || (compare && registers.zero());
    }

    /**
     * The upper five bits of the sub-opcode choose the operation and the low three bits the bit.
     * 0xB3 is group 0xB0 on bit 3, which clears it; 0xA8 tests the bit into zero and then sets it.
     */
    private void executeMemoryBitOperation(Tlcs900hMemoryOperand operand, int opcode) {
        int value = operand.read(bus, 1);
        int mask = 1 << (opcode & 7);
        int group = opcode & 0xF8;
        if (group == 0x80) {
            registers.setCarry(registers.carry() && (value & mask) != 0);
        } else if (group == 0x88) {
            registers.setCarry(registers.carry() || (value & mask) != 0);
        } else if (group == 0x90) {
            registers.setCarry(registers.carry() ^ ((value & mask) != 0));
        } else if (group == 0x98) {
            registers.setCarry((value & mask) != 0);
        } else if (group == 0xA0) {
            operand.write(bus, 1, registers.carry() ? value | mask : value & ~mask);
        } else if (group == 0xA8) {
            registers.setZero((value & mask) == 0);
            operand.write(bus, 1, value | mask);
        } else if (group == 0xB0) {
            operand.write(bus, 1, value & ~mask);
        } else if (group == 0xB8) {
            operand.write(bus, 1, value | mask);
        } else if (group == 0xC0) {
            operand.write(bus, 1, value ^ mask);
        } else if (group == 0xC8) {
            registers.setZero((value & mask) == 0);
        }
    }

    /**
     * Stores the result in the destination register unless the operation is 7.
     */
    private void applyRegisterAlu(int size, int destinationRegister, int sourceRegister, int operation) {
        int left = registers.registerValue(size, destinationRegister);
        int right = registers.registerValue(size, sourceRegister);
        int value = applyAluOperation(operation, left, right, size);
        if (operation != 0x07) {
            registers.setRegisterValue(size, destinationRegister, value);
        }
    }

    /**
     * Computes plain op banked, with the plain register as left operand, and writes it back to the
     * plain register unless the operation is 7.
     */
    private void applyBankedSourceAlu(int size, int bank, int destinationRegister, int operation) {
        int left = registers.bankedRegisterValue(size, bank);
        int right = registers.registerValue(size, destinationRegister);
        int value = applyAluOperation(operation, right, left, size);
        if (operation != 0x07) {
            registers.setRegisterValue(size, destinationRegister, value);
        }
    }

    /**
     * Bits 3 and 4 of the sub-opcode select the operation: 0x40 unsigned multiply, 0x48 signed
     * multiply, 0x50 unsigned divide and 0x58 signed divide.
     */
    private void executeMultiplyDivide(int opcode, int size, int register, int multiplier, int multiplierSize) {
        int operation = (opcode >>> 3) & 3;
        if (operation == 0 || operation == 1) {
            executePlainMultiply(size, register, multiplier, multiplierSize, operation == 1);
            return;
        }
        executePlainDivide(size, register, multiplier, multiplierSize, operation == 3);
    }

    /**
     * Byte operations write the product to word register register >>> 1, and word operations write
     * it to the long register with the same index. A 32-bit operation keeps only the low 32 bits
     * of the 64-bit product.
     */
    private void executePlainMultiply(int size, int register, int multiplier, int multiplierSize,
                                      boolean signed) {
        if (size == 1) {
            int left = registers.byteRegister(register);
            int product = signed ? signExtend(left, 1) * signExtend(multiplier, multiplierSize)
                    : (int) ((left & 0xFFL) * (maskLong(multiplierSize) & multiplier));
            registers.setWordRegister(register >>> 1, product);
            return;
        }
        if (size == 2) {
            int left = registers.wordRegister(register);
            int product = signed ? signExtend(left, 2) * signExtend(multiplier, multiplierSize)
                    : (int) ((left & 0xFFFFL) * (maskLong(multiplierSize) & multiplier));
            registers.setLongRegister(register, product);
            return;
        }
        int left = registers.registerValue(size, register);
        long productLong = signed
                ? signExtend(left, size) * (long) signExtend(multiplier, multiplierSize)
                : (left & maskLong(size)) * (maskLong(multiplierSize) & multiplier);
        int product = (int) productLong;
        registers.setRegisterValue(size, register, product);
    }

    /**
     * Divides by the masked divisor. A zero divisor or a quotient too large for the result half
     * sets overflow and leaves the register unchanged. Byte division reads word register register
     * >>> 1: 0x0107 (263) / 0x10 leaves quotient 16 in the low byte and remainder 7 in the high
     * byte, giving 0x0710. Word division packs the quotient and remainder into a long register in
     * the same way.
     */
    private void executePlainDivide(int size, int register, int divisor, int divisorSize, boolean signed) {
        if (size == 1) {
            int maskedDivisor = maskValue(divisor, divisorSize);
            if (maskedDivisor == 0) {
                registers.setOverflow(true);
                return;
            }
            int registerIndex = register >>> 1;
            int dividend = registers.wordRegister(registerIndex);
            int quotient;
            int remainder;
            if (signed) {
                quotient = signExtend(dividend, 2) / signExtend(maskedDivisor, divisorSize);
                remainder = signExtend(dividend, 2) % signExtend(maskedDivisor, divisorSize);
                if (quotient < -128 || quotient > 127) {
                    registers.setOverflow(true);
                    return;
                }
            } else {
                quotient = (int) ((dividend & 0xFFFFL) / (maskLong(divisorSize) & maskedDivisor));
                remainder = (int) ((dividend & 0xFFFFL) % (maskLong(divisorSize) & maskedDivisor));
                if (quotient > 0xFF) {
                    registers.setOverflow(true);
                    return;
                }
            }
            registers.setWordRegister(registerIndex, (quotient & 0xFF) | ((remainder & 0xFF) << 8));
            registers.setOverflow(false);
            return;
        }
        if (size == 2) {
            int maskedDivisor = maskValue(divisor, divisorSize);
            if (maskedDivisor == 0) {
                registers.setOverflow(true);
                return;
            }
            int register32 = registers.longRegister(register);
            int quotient;
            int remainder;
            if (signed) {
                quotient = register32 / signExtend(maskedDivisor, divisorSize);
                remainder = register32 % signExtend(maskedDivisor, divisorSize);
                if (quotient < -32768 || quotient > 32767) {
                    registers.setOverflow(true);
                    return;
                }
            } else {
                quotient = (int) ((register32 & 0xFFFFFFFFL) / (maskLong(divisorSize) & maskedDivisor));
                remainder = (int) ((register32 & 0xFFFFFFFFL) % (maskLong(divisorSize) & maskedDivisor));
                if ((quotient & 0xFFFF0000) != 0) {
                    registers.setOverflow(true);
                    return;
                }
            }
            registers.setLongRegister(register, (quotient & 0xFFFF) | ((remainder & 0xFFFF) << 16));
            registers.setOverflow(false);
            return;
        }
        int maskedDivisor = maskValue(divisor, divisorSize);
        if (maskedDivisor == 0) {
            registers.setOverflow(true);
            return;
        }
        // At 32-bit width only the quotient is kept; the remainder is dropped.
        int dividend = registers.registerValue(size, register);
        int quotient = signed
                ? signExtend(dividend, size) / signExtend(maskedDivisor, divisorSize)
                : (int) ((dividend & maskLong(size)) / (maskLong(divisorSize) & maskedDivisor));
        registers.setRegisterValue(size, register, quotient);
        registers.setOverflow(false);
    }

    /**
     * Banked version of executePlainDivide. The register code is aligned down with & 0xFE for a
     * byte divide and & 0xFC for a word divide, so that it names the double-width register holding
     * the dividend.
     */
    private void executeBankedDivide(int size, int bank, int divisor, int divisorSize, boolean signed) {
        if (size == 1) {
            int maskedDivisor = maskValue(divisor, divisorSize);
            if (maskedDivisor == 0) {
                registers.setOverflow(true);
                return;
            }
            int bankIndex = bank & 0xFE;
            int dividend = registers.bankedRegisterValue(2, bankIndex);
            int quotient;
            int remainder;
            if (signed) {
                quotient = signExtend(dividend, 2) / signExtend(maskedDivisor, divisorSize);
                remainder = signExtend(dividend, 2) % signExtend(maskedDivisor, divisorSize);
                if (quotient < -128 || quotient > 127) {
                    registers.setOverflow(true);
                    return;
                }
            } else {
                quotient = (int) ((dividend & 0xFFFFL) / (maskLong(divisorSize) & maskedDivisor));
                remainder = (int) ((dividend & 0xFFFFL) % (maskLong(divisorSize) & maskedDivisor));
                if (quotient > 0xFF) {
                    registers.setOverflow(true);
                    return;
                }
            }
            registers.setBankedRegisterValue(2, bankIndex, (quotient & 0xFF) | ((remainder & 0xFF) << 8));
            registers.setOverflow(false);
            return;
        }
        if (size == 2) {
            int maskedDivisor = maskValue(divisor, divisorSize);
            if (maskedDivisor == 0) {
                registers.setOverflow(true);
                return;
            }
            int bankIndex = bank & 0xFC;
            int register32 = registers.bankedRegisterValue(4, bankIndex);
            int quotient;
            int remainder;
            if (signed) {
                quotient = register32 / signExtend(maskedDivisor, divisorSize);
                remainder = register32 % signExtend(maskedDivisor, divisorSize);
                if (quotient < -32768 || quotient > 32767) {
                    registers.setOverflow(true);
                    return;
                }
            } else {
                quotient = (int) ((register32 & 0xFFFFFFFFL) / (maskLong(divisorSize) & maskedDivisor));
                remainder = (int) ((register32 & 0xFFFFFFFFL) % (maskLong(divisorSize) & maskedDivisor));
                if ((quotient & 0xFFFF0000) != 0) {
                    registers.setOverflow(true);
                    return;
                }
            }
            registers.setBankedRegisterValue(4, bankIndex, (quotient & 0xFFFF) | ((remainder & 0xFFFF) << 16));
            registers.setOverflow(false);
            return;
        }
        int maskedDivisor = maskValue(divisor, divisorSize);
        if (maskedDivisor == 0) {
            registers.setOverflow(true);
            return;
        }
        int dividend = registers.bankedRegisterValue(size, bank);
        int quotient = signed
                ? signExtend(dividend, size) / signExtend(maskedDivisor, divisorSize)
                : (int) ((dividend & maskLong(size)) / (maskLong(divisorSize) & maskedDivisor));
        registers.setBankedRegisterValue(size, bank, quotient);
        registers.setOverflow(false);
    }

    /**
     * Multiplies the signed words at the addresses in long registers 2 and 3 and adds the product
     * to the given long register. Long register 3 then moves back by 2, and zero, sign and
     * overflow follow the 32-bit sum.
     */
    private void executeMultiplyAccumulate(int register) {
        int accumulator = registers.longRegister(register);
        int left = signExtend(bus.read16(registers.longRegister(2)), 2);
        int address = registers.longRegister(3);
        int right = signExtend(bus.read16(address), 2);
        int product = left * right;
        int result = accumulator + product;
        registers.setLongRegister(register, result);
        registers.setLongRegister(3, address - 2);
        registers.updateZeroSign(result, 4);
        registers.setOverflow(signedAddOverflow(accumulator, product, result));
    }

    private static int executeMaskedCounter(int current, int mask, int counterSize, boolean decrement) {
        return Tlcs900hAlu.maskedCounter(current, mask, counterSize, decrement);
    }

    private int applyAluOperation(int operation, int left, int right, int size) {
        return alu.applyOperation(operation, left, right, size);
    }

    private int rotateShift(int value, int size, int operation, int count) {
        return alu.rotateShift(value, size, operation, count);
    }

    private int addValues(int left, int right, int size, boolean addCarry) {
        return alu.addValues(left, right, size, addCarry);
    }

    private int subtractValues(int left, int right, int size, boolean subtractBorrow) {
        return alu.subtractValues(left, right, size, subtractBorrow);
    }

    private int logicValue(int value, int size) {
        return alu.logicValue(value, size);
    }

    private int decimalAdjustAfterAddition(int value) {
        return alu.decimalAdjustAfterAddition(value);
    }

    private void setLogicFlags(int value, int size) {
        alu.setLogicFlags(value, size);
    }

    private boolean parityFlag(int value, int size) {
        return Tlcs900hAlu.parityFlag(value, size);
    }

    private int maskValue(int value, int size) {
        return Tlcs900hAlu.maskValue(value, size);
    }

    private long maskLong(int size) {
        return Tlcs900hAlu.maskLong(size);
    }

    private int signBit(int size) {
        return Tlcs900hAlu.signBit(size);
    }

    private int halfCarryMask(int size) {
        return Tlcs900hAlu.halfCarryMask(size);
    }

    private int signExtend(int value, int size) {
        return Tlcs900hAlu.signExtend(value, size);
    }

    private int extendedRegisterValue(int value, int size, boolean signed) {
        return Tlcs900hAlu.extendedRegisterValue(value, size, signed);
    }

    private int bitMask(int bitNumber, int size) {
        return Tlcs900hAlu.bitMask(bitNumber, size);
    }

    /**
     * Unlike the memory bit search, this signals not found through the overflow flag.
     */
    private void executeBitSearchOne(int value, boolean forward) {
        int bit = forward ? firstSetBitForward(value, 2) : firstSetBitBackward(value, 2);
        registers.setByteRegister(1, bit);
        registers.setOverflow(bit < 0);
    }

    /**
     * Legacy entry point: each level gets one fixed source slot (16 + level), so only one legacy
     * request per level can be pending at a time.
     */
    public void requestInterrupt(int level, int vector) {
        requestInterrupt(LEGACY_IRQ_SOURCE_BASE + (level & 0x07), level, vector);
    }

    /**
     * Queues a request. Level 0, vector 0 (after masking to 24 bits), and a source that is already
     * pending are all ignored. The source must be 0 to 31, because it indexes a 32-slot array and
     * a bit of an int mask.
     */
    public void requestInterrupt(int source, int level, int vector) {
        int normalizedLevel = level & 0x07;
        int normalizedVector = vector & 0x00FFFFFF;
        if (normalizedLevel == 0 || normalizedVector == 0 || pendingInterruptVectors[source] != 0) {
            return;
        }
        pendingSourcesByLevel[normalizedLevel] |= 1 << source;
        pendingInterruptVectors[source] = normalizedVector;
    }

    private void clearPendingInterrupts() {
        Arrays.fill(pendingSourcesByLevel, 0);
        Arrays.fill(pendingInterruptVectors, 0);
    }

    /**
     * Returns the vector of the lowest-numbered pending source at this level. The level must be 0
     * or have at least one source set, since an empty mask would give index 32.
     */
    private int firstPendingVector(int level) {
        if (level == 0) {
            return 0;
        }
        int source = Integer.numberOfTrailingZeros(pendingSourcesByLevel[level]);
        return pendingInterruptVectors[source];
    }

    /**
     * Takes the highest level above the interrupt mask, and within it the lowest source. Vectors
     * the bus does not report as executable are discarded and the next candidate is tried. The PC
     * and then the status word are pushed, the mask is raised to one above the level (capped at
     * 7), and the halt is cleared.
     */
    private boolean servicePendingInterrupt() {
        int interruptLevel;
        while ((interruptLevel = highestPendingInterruptLevel()) != 0) {
            int source = Integer.numberOfTrailingZeros(pendingSourcesByLevel[interruptLevel]);
            pendingSourcesByLevel[interruptLevel] &= ~(1 << source);
            int vector = pendingInterruptVectors[source];
            pendingInterruptVectors[source] = 0;
            if (!bus.isExecutableAddress(vector)) {
                continue;
            }
            int savedStatus = registers.statusWord();
            push32(registers.pc());
            push16(savedStatus);
            registers.setInterruptMask(Math.min(7, interruptLevel + 1));
            registers.setPc(vector);
            halted = false;
            stopReason = "";
            servicedInterrupts++;
            return true;
        }
        return false;
    }

    private int highestPendingInterruptLevel() {
        int currentMask = registers.interruptMask();
        // Only levels strictly above the current mask are checked, from 7 downwards; with mask 3,
        // levels 7 to 4 are checked.
        for (int level = pendingSourcesByLevel.length - 1; level > currentMask; level--) {
            if (pendingSourcesByLevel[level] != 0) {
                return level;
            }
        }
        return 0;
    }

    /**
     * Ignores the mask; used for saving and debug output.
     */
    private int highestPendingInterruptLevelIncludingMasked() {
        for (int level = pendingSourcesByLevel.length - 1; level > 0; level--) {
            if (pendingSourcesByLevel[level] != 0) {
                return level;
            }
        }
        return 0;
    }

    /**
     * Leaves the PC on the instruction and returns 4 cycles.
     */
    private int stopUnsupported(String reason) {
        unsupportedOpcodeCount++;
        stopped = true;
        stopReason = reason;
        return 4;
    }

    /**
     * The stack pointer is lowered and wrapped to 24 bits before the write, so the value occupies
     * the two bytes at the new xsp.
     */
    private void push16(int value) {
        int address = (registers.xsp() - 2) & 0x00FFFFFF;
        registers.setXsp(address);
        bus.write16(address, value);
    }

    private void pushValue(int value, int size) {
        if (size == 1) {
            int address = (registers.xsp() - 1) & 0x00FFFFFF;
            registers.setXsp(address);
            bus.write8(address, value);
        } else if (size == 2) {
            push16(value);
        } else {
            push32(value);
        }
    }

    /**
     * Pops do not wrap xsp to 24 bits the way pushes do.
     */
    private int popValue(int size) {
        if (size == 1) {
            int address = registers.xsp();
            int value = bus.read8(address);
            registers.setXsp(address + 1);
            return value;
        }
        if (size == 2) {
            return pop16();
        }
        return pop32();
    }

    /**
     * Any size other than 1 or 2 reads 32 bits.
     */
    private int readImmediate(int address, int size) {
        return size == 1 ? bus.read8(address) : (size == 2 ? bus.read16(address) : bus.read32(address));
    }

    private void incrementRegisterByDelta(int size, int register, int delta) {
        int before = registers.registerValue(size, register);
        int value = incrementDecrementValue(before, delta, size, size == 1);
        registers.setRegisterValue(size, register, value);
    }

    private int incrementDecrementValue(int value, int delta, int size) {
        return alu.incrementDecrementValue(value, delta, size);
    }

    private int incrementDecrementValue(int value, int delta, int size, boolean updateCarry) {
        return alu.incrementDecrementValue(value, delta, size, updateCarry);
    }

    private void push32(int value) {
        int address = (registers.xsp() - 4) & 0x00FFFFFF;
        registers.setXsp(address);
        bus.write32(address, value);
    }

    private int pop16() {
        int address = registers.xsp();
        int value = bus.read16(address);
        registers.setXsp(address + 2);
        return value;
    }

    private int pop32() {
        int address = registers.xsp();
        int value = bus.read32(address);
        registers.setXsp(address + 4);
        return value;
    }

    public int getPc() {
        return registers.pc();
    }

    public int getUnsupportedOpcodeCount() {
        return unsupportedOpcodeCount;
    }

    public int getLastOpcode() {
        return lastOpcode;
    }

    public int getLastOpcodeAddress() {
        return lastOpcodeAddress;
    }

    /**
     * Also returns true while halted, so callers see a halt as stopped.
     */
    public boolean isStopped() {
        return stopped || halted;
    }

    public boolean isHalted() {
        return halted;
    }

    public String getStopReason() {
        return stopReason;
    }

    /**
     * Writes the register and BIOS blocks (each length-prefixed), the counters and flags, and the
     * highest pending level with its first vector including masked levels. Then come the serviced
     * count and the stop text, followed by one (source byte, level byte, vector int) record per
     * pending source until the end of the array. The long register 5 change fields and the trace
     * counters are not saved.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            writeBlock(data, registers.saveState());
            writeBlock(data, biosHle.saveState());
            data.writeLong(cycles);
            data.writeInt(unsupportedOpcodeCount);
            data.writeInt(lastOpcode);
            data.writeInt(lastOpcodeAddress);
            data.writeBoolean(stopped);
            data.writeBoolean(halted);
            data.writeInt(haltAddress);
            int pendingLevel = highestPendingInterruptLevelIncludingMasked();
            data.writeInt(pendingLevel);
            data.writeInt(firstPendingVector(pendingLevel));
            data.writeLong(servicedInterrupts);
            data.writeUTF(stopReason == null ? "" : stopReason);
            for (int level = 1; level < pendingSourcesByLevel.length; level++) {
                int mask = pendingSourcesByLevel[level];
                while (mask != 0) {
                    int source = Integer.numberOfTrailingZeros(mask);
                    data.writeByte(source);
                    data.writeByte(level);
                    data.writeInt(pendingInterruptVectors[source]);
                    mask &= mask - 1;
                }
            }
            return output.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo guardar estado TLCS-900H", exception);
        }
    }

    /**
     * Reads the fields in the order saveState writes them, discarding all pending interrupts
     * before restoring them. Records that fail the source, level or vector checks, or that repeat
     * a source, make the whole load throw IllegalArgumentException. Fields saveState skips keep
     * their current values.
     */
    public void loadState(byte[] state) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(state));
            registers.loadState(readBlock(data));
            biosHle.loadState(readBlock(data));
            cycles = data.readLong();
            unsupportedOpcodeCount = data.readInt();
            lastOpcode = data.readInt();
            lastOpcodeAddress = data.readInt();
            stopped = data.readBoolean();
            halted = data.readBoolean();
            haltAddress = data.readInt();
            clearPendingInterrupts();
            int legacyLevel = data.readInt();
            int legacyVector = data.readInt();
            servicedInterrupts = data.readLong();
            stopReason = data.readUTF();
            // A stop on one of the messages isRecoveredDecodeStop lists, with the PC still on the
            // failed instruction, is cleared, and the unsupported count drops by one (not below
            // 0). The instruction is then decoded again on the next step.
            if (stopped && lastOpcodeAddress == registers.pc() && isRecoveredDecodeStop()) {
                stopped = false;
                stopReason = "";
                unsupportedOpcodeCount = Math.max(0, unsupportedOpcodeCount - 1);
            }
            // With no per-source records left, only the single saved level and vector are
            // restored, through the legacy source for that level.
            if (data.available() == 0) {
                if (legacyLevel > 0 && legacyLevel < pendingSourcesByLevel.length) {
                    requestInterrupt(legacyLevel, legacyVector);
                }
                return;
            }
            while (data.available() > 0) {
                int source = data.readUnsignedByte();
                int level = data.readUnsignedByte();
                int vector = data.readInt();
                if (source >= pendingInterruptVectors.length || level == 0
                        || level >= pendingSourcesByLevel.length || vector <= 0
                        || vector > 0x00FFFFFF || pendingInterruptVectors[source] != 0) {
                    throw new IOException("Invalid pending interrupt");
                }
                requestInterrupt(source, level, vector);
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado TLCS-900H incompatible", exception);
        }
    }

    /**
     * Matches the stop text exactly against a fixed set of messages built from the same formats
     * execute and its decoders use, for particular prefixes and sub-opcodes, at lastOpcodeAddress.
     */
    private boolean isRecoveredDecodeStop(){
        String unsupportedPrefix=String.format("unsupported TLCS-900H opcode %02X",lastOpcode);
        String locationSuffix=String.format(" at %08X",lastOpcodeAddress);
        if(stopReason.equals(unsupportedPrefix+": unsupported ARI memory qualifier 13"+locationSuffix)){return true;}
        if((lastOpcode==0xC7||lastOpcode==0xD7)
                &&stopReason.matches(unsupportedPrefix+" [0-9A-F]{2} 0[89]"+locationSuffix)){return true;}
        if(lastOpcode==0xC5&&stopReason.equals(unsupportedPrefix+" 06"+locationSuffix)){return true;}
        if((lastOpcode>=0xD8&&lastOpcode<=0xDF)||(lastOpcode>=0xE8&&lastOpcode<=0xEF)){
            if(stopReason.equals(unsupportedPrefix+" 14"+locationSuffix)){return true;}
        }
        if((lastOpcode==0xD7||lastOpcode==0xE7)
                &&stopReason.matches(unsupportedPrefix+" [0-9A-F]{2} 14"+locationSuffix)){return true;}
        if(lastOpcode>=0xD8&&lastOpcode<=0xDF){
            return stopReason.equals(unsupportedPrefix+" 16"+locationSuffix);
        }
        return lastOpcode==0xD7
                &&stopReason.matches(unsupportedPrefix+" [0-9A-F]{2} 16"+locationSuffix);
    }

    /**
     * Pending information shows the highest level even when it is masked.
     */
    public String debugSummary() {
        int pendingLevel = highestPendingInterruptLevelIncludingMasked();
        int pendingVector = firstPendingVector(pendingLevel);
        return String.format("tlcs900h pc=%08X cycles=%d lastOp=%02X@%08X unsupported=%d stopped=%s halted=%s pendingIrq=%d@%08X servicedIrq=%d lastXiyChange=%02X@%08X:%08X->%08X reason=%s %s %s",
                registers.pc(), cycles, lastOpcode, lastOpcodeAddress, unsupportedOpcodeCount, stopped, halted,
                pendingLevel, pendingVector, servicedInterrupts,
                lastXiyChangeOpcode, lastXiyChangePc, lastXiyBefore, lastXiyAfter,
                stopReason, registers.debugSummary(), biosHle.debugSummary());
    }

    /**
     * Blocks are a 4-byte length followed by the bytes; readBlock reverses this.
     */
    private static void writeBlock(DataOutputStream output, byte[] value) throws IOException {
        output.writeInt(value.length);
        output.write(value);
    }

    private static byte[] readBlock(DataInputStream input) throws IOException {
        byte[] value = new byte[input.readInt()];
        input.readFully(value);
        return value;
    }

    /**
     * A single form costs 8. Repeat transfers cost 7 per unfinished step and 8 on the last; repeat
     * compares cost 6 and 7.
     */
    private static int blockInstructionCycles(int opcode, boolean completed) {
        boolean repeat = opcode == 0x11 || opcode == 0x13 || opcode == 0x15 || opcode == 0x17;
        boolean compare = opcode >= 0x14 && opcode <= 0x17;
        if (!repeat) {
            return 8;
        }
        int base = compare ? 6 : 7;
        return completed ? base + 1 : base;
    }

    /**
     * Highest set bit within size × 8 bits, or -1.
     */
    private int firstSetBitBackward(int value, int size) {
        for (int bit = (size * 8) - 1; bit >= 0; bit--) {
            if ((value & (1 << bit)) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * Lowest set bit within size × 8 bits, or -1.
     */
    private int firstSetBitForward(int value, int size) {
        int bits = size * 8;
        for (int bit = 0; bit < bits; bit++) {
            if ((value & (1 << bit)) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * Uses only the low six bits of the control register number. Width 4 accepts multiples of 4
     * from 0x00 to 0x1C, width 2 accepts 0x20, 0x24, 0x28 and 0x2C, and width 1 accepts 0x22,
     * 0x26, 0x2A and 0x2E.
     */
    private static boolean isDmaControlRegister(int controlRegister, int size) {
        int register = controlRegister & 0x3F;
        if (size == 4) {
            return register == 0x00 || register == 0x04 || register == 0x08 || register == 0x0C
                    || register == 0x10 || register == 0x14 || register == 0x18 || register == 0x1C;
        }
        if (size == 2) {
            return register == 0x20 || register == 0x24 || register == 0x28 || register == 0x2C;
        }
        if (size == 1) {
            return register == 0x22 || register == 0x26 || register == 0x2A || register == 0x2E;
        }
        return false;
    }

    private int memoryMultiplySourceSize(int operationSize) {
        return operationSize;
    }

    /**
     * A 32-bit multiply or divide by immediate reads a 16-bit immediate; other widths read their
     * own width.
     */
    private int multiplyImmediateSize(int operationSize) {
        return operationSize == 4 ? 2 : operationSize;
    }

    private int registerMultiplySourceSize(int operationSize) {
        return operationSize;
    }

    /**
     * Uses the low nibble, with 0 meaning 16: 0x23 gives 3 and 0x10 gives 16.
     */
    private static int rotateShiftCount(int value) {
        int count = value & 0x0F;
        return count == 0 ? 16 : count;
    }

    /**
     * True when both operands have the same sign and the result's sign differs. 0x7FFFFFFF + 1 =
     * 0x80000000 sets it.
     */
    private static boolean signedAddOverflow(int left, int right, int result) {
        return (((left ^ result) & ~(left ^ right)) & 0x80000000) != 0;
    }

    /**
     * Vectors 3 to 6 read from a low table at 4-byte steps (3 at 0x6FB8, 6 at 0x6FC4); every other
     * vector reads 0xFFFF00 + 4 × vector.
     */
    private static int swiVectorAddress(int vector) {
        if (vector >= 3 && vector <= 6) {
            return 0x00006FB8 + ((vector - 3) * 4);
        }
        return 0x00FFFF00 + (vector * 4);
    }
}
