/*
 * Emulates BIOS calls for the TLCS-900H at a high level instead of running BIOS code. handle
 * serves SWI 1 and SWI 7 by taking a vector number from bank-3 register W. handleVectorCall serves
 * a direct call to a BIOS vector address and then pops the 32-bit return address itself. Both
 * paths meet in performVector, which counts the call and snapshots sixteen bank-3 byte registers.
 * It then runs the flash write and erase, clock copy, interrupt level, font or game mode handler,
 * and passes any other vector to Tlcs900hCommunicationHle. saveState and loadState carry the call
 * counters and last-call fields but not the histogram or the register snapshot.
 */
package core.neogeopocket.shared.cpu;

import core.neogeopocket.shared.NgpBios;
import core.neogeopocket.shared.memory.MemoryBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class Tlcs900hBiosHle {
    private static final int HIGH_FLASH_BASE = 0x800000;
    private static final int FLASH_CHIP_BYTES = 0x200000;
    private static final int LEGACY_PACKED_BLOCK_BYTES = 0x4000;
    private static final int VECT_FLASHERS = 0x08;
    private static final int FLASH_WRITE_UNIT_BYTES = 0x100;
    private static final int BANK3_RA = 0x30;
    private static final int BANK3_RW = 0x31;
    private static final int BANK3_RBC = 0x34;
    private static final int BANK3_RB = 0x35;
    private static final int BANK3_XDE = 0x38;
    private static final int BANK3_XHL = 0x3C;
    private static final int VECT_FLASHWRITE = 0x06;
    private static final int FLASH_BLOCK_BYTES = 0x10000;
    /**
     * Sector starts inside the last 64 KiB flash block: consecutive pairs give a start and a size,
     * so the top block splits into sectors of 0x8000, 0x2000, 0x2000 and 0x4000 bytes; the final
     * 0x10000 entry only closes the last sector.
     */
    private static final int[] TOP_BLOCK_OFFSETS = {0x0000, 0x8000, 0xA000, 0xC000, 0x10000};

    private final MemoryBus bus;
    private final Tlcs900hCommunicationHle communicationHle;
    /**
     * Call counts indexed by vector number 0..26; performVector checks bounds because a vector
     * masked to five bits can reach 31.
     */
    private final int[] vectorHistogram = new int[27];
    /**
     * Bank-3 byte registers at codes 0x30..0x3F as they were when the latest vector started, shown
     * by debugSummary.
     */
    private final int[] lastVectorByteRegisters = new int[16];
    private int swi1Calls;
    private int swi7Calls;
    private int vectorCalls;
    private int lastSwi;
    private int lastSwiPc;
    private int lastVector;
    private int lastVectorPc;

    Tlcs900hBiosHle(MemoryBus bus) {
        this.bus = bus;
        this.communicationHle = new Tlcs900hCommunicationHle(bus);
    }

    void reset() {
        swi1Calls = 0;
        swi7Calls = 0;
        vectorCalls = 0;
        // -1 is the marker that debugSummary prints as "none".
        lastSwi = -1;
        lastSwiPc = 0;
        lastVector = -1;
        lastVectorPc = 0;
        Arrays.fill(vectorHistogram, 0);
        Arrays.fill(lastVectorByteRegisters, 0);
    }

    /**
     * Returns false for any SWI other than 1 or 7 so the caller handles it; for those two it
     * always resumes at returnPc, since no return address is popped on this path.
     */
    boolean handle(int swiNumber, int swiPc, int returnPc, Tlcs900hRegisters registers) {
        lastSwi = swiNumber;
        lastSwiPc = swiPc;
        if (swiNumber == 1) {
            swi1Calls++;
            // A call site at or above 0xFF0000 skips the vector, and so does a W value that
            // NgpBios gives no address for; both report carry clear and zero set without touching
            // A.
            if (swiPc >= 0xff0000 || !performRegisteredVector(registers)) {
                registers.setCarry(false);
                registers.setZero(true);
            }
            registers.setPc(returnPc);
            return true;
        }
        if (swiNumber == 7) {
            swi7Calls++;
            if (swiPc >= 0xff0000 || !performRegisteredVector(registers)) {
                registers.setCarry(false);
                registers.setZero(true);
            }
            registers.setPc(returnPc);
            return true;
        }
        return false;
    }

    /**
     * A negative index from NgpBios means the address is not a vector entry, so the caller
     * executes it normally; otherwise the handler runs and control returns to the pushed address.
     */
    boolean handleVectorCall(int address, Tlcs900hRegisters registers) {
        int vector = NgpBios.vectorIndexForAddress(address);
        if (vector < 0) {
            return false;
        }
        performVector(vector, registers);
        returnFromCall(registers);
        return true;
    }

    String debugSummary() {
        return String.format(
                "biosHle swi1=%d swi7=%d vectors=%d last=%s@%08X lastVector=%s@%08X vectorCounts=%s lastVectorRegs=%s system=%s",
                swi1Calls,
                swi7Calls,
                vectorCalls,
                lastSwi < 0 ? "none" : Integer.toString(lastSwi),
                lastSwiPc,
                lastVector >= 0 ? Integer.toString(lastVector) : "none",
                lastVectorPc,
                vectorCountsSummary(),
                lastVectorRegistersSummary(),
                bus.systemWorkSummary());
    }

    /**
     * Writes seven big-endian ints, 28 bytes, in the exact order loadState reads them.
     */
    byte[] saveState() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(swi1Calls);
            data.writeInt(swi7Calls);
            data.writeInt(lastSwi);
            data.writeInt(lastSwiPc);
            data.writeInt(vectorCalls);
            data.writeInt(lastVector);
            data.writeInt(lastVectorPc);
            return output.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar BIOS HLE NGP", e);
        }
    }

    void loadState(byte[] state) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(state));
            swi1Calls = data.readInt();
            swi7Calls = data.readInt();
            lastSwi = data.readInt();
            lastSwiPc = data.readInt();
            // A state holding only the first four ints, 16 bytes, still loads, with the vector
            // fields reset to 0, -1 and 0; available() on a byte-array stream reports the bytes
            // left.
            vectorCalls = data.available() >= 4 ? data.readInt() : 0;
            lastVector = data.available() >= 4 ? data.readInt() : -1;
            lastVectorPc = data.available() >= 4 ? data.readInt() : 0;
        } catch (IOException e) {
            throw new IllegalArgumentException("Estado BIOS HLE NGP incompatible", e);
        }
    }

    /**
     * The vector comes from the low five bits of W, so W = 0x26 selects vector 6, the flash write.
     */
    private boolean performRegisteredVector(Tlcs900hRegisters registers) {
        int vector = registers.bankedRegisterValue(1, BANK3_RW) & 0x1f;
        if (NgpBios.vectorAddress(vector) == 0) {
            return false;
        }
        performVector(vector, registers);
        return true;
    }

    private void performVector(int vector, Tlcs900hRegisters registers) {
        vectorCalls++;
        lastVector = vector;
        lastVectorPc = NgpBios.vectorAddress(vector);
        if (vector >= 0 && vector < vectorHistogram.length) {
            vectorHistogram[vector]++;
        }
        captureVectorRegisters(registers);
        // Each handled case ends in success, which clears A, clears carry and sets zero; 0x07,
        // 0x09, 0x0B and 0x0D do no work but still report success.
        switch (vector) {
            case 0x02:
                rtcGet(registers);
                success(registers);
                break;
            case 0x04:
                interruptLevelSet(registers);
                success(registers);
                return;
            case 0x05:
                systemFontSet(registers);
                success(registers);
                return;
            case VECT_FLASHWRITE:
                flashWrite(registers);
                success(registers);
                return;
            case 0x07:
            case 0x09:
            case 0x0B:
            case 0x0D:
                success(registers);
                return;
            case VECT_FLASHERS:
                flashEraseBlock(registers);
                success(registers);
                return;
            case 0x0E:
                gameModeSet(registers);
                success(registers);
                return;
            default:
                // A vector the communication handler rejects reports carry clear and zero set but
                // leaves A unchanged.
                if (!communicationHle.performVector(vector, registers)) {
                    registers.setCarry(false);
                    registers.setZero(true);
                }
        }
    }

    /**
     * Pops the 32-bit return address that a CALL left at XSP and moves XSP up by 4.
     */
    private void returnFromCall(Tlcs900hRegisters registers) {
        int sp = registers.xsp();
        registers.setPc(bus.read32(sp));
        registers.setXsp(sp + 4);
    }

    private void success(Tlcs900hRegisters registers) {
        registers.setBankedRegisterValue(1, BANK3_RA, 0);
        registers.setCarry(false);
        registers.setZero(true);
    }

    /**
     * BC counts 256-byte units, XDE is the destination and XHL the source. For example, XDE =
     * 0x200100 lies in the low window, so base = 0x200000 and offset = 0x100; count 2 gives 512
     * bytes, clipped to capacity minus offset.
     */
    private void flashWrite(Tlcs900hRegisters registers) {
        int count = registers.bankedRegisterValue(2, BANK3_RBC) & 0xFFFF;
        int rawOffset = registers.bankedRegisterValue(4, BANK3_XDE) & 0x00FFFFFF;
        int base;
        if (isFlashWindowAddress(rawOffset)) {
            // XDE may hold a CPU address inside one of the flash windows.
            base = rawOffset >= HIGH_FLASH_BASE ? HIGH_FLASH_BASE : 0x200000;
        } else {
            base = flashBase(registers);
        }
        int capacity = bus.cartridgeFlashCapacity(base);
        int offset = isFlashWindowAddress(rawOffset) ? rawOffset - base : rawOffset;
        // A raw offset outside both windows and past capacity is read as a block number in its
        // high 16 bits, packed at 16 KiB steps: 0x30010 becomes 3 * 0x4000 + 0x10 = 0xC010.
        if (!isFlashWindowAddress(rawOffset) && offset >= capacity) {
            offset = ((offset >>> 16) * LEGACY_PACKED_BLOCK_BYTES) + (offset & 0xFFFF);
        }
        // A zero count, or an offset still past capacity, writes nothing, though performVector
        // still reports success.
        if (count == 0 || offset >= capacity) {
            return;
        }
        int writeBytes = Math.min(count * FLASH_WRITE_UNIT_BYTES, capacity - offset);
        int source = registers.bankedRegisterValue(4, BANK3_XHL) & 0x00FFFFFF;
        for (int index = 0; index < writeBytes; index++) {
            // Bytes go one at a time through programCartridgeFlash, reading the source through the
            // bus.
            bus.programCartridgeFlash(base + offset + index, bus.read8(source + index));
        }
    }

    /**
     * B picks the block and A picks the chip. With capacity 0x80000 there are 8 regular blocks:
     * block 7 maps to offset 0x70000 with 0x8000 bytes, block 10 maps to 0x7C000 with 0x4000
     * bytes, and block 11 runs past the sector map to 11 * 0x4000 = 0x2C000.
     */
    private void flashEraseBlock(Tlcs900hRegisters registers) {
        int block = registers.bankedRegisterValue(1, BANK3_RB) & 0xFF;
        int base = flashBase(registers);
        int capacity = bus.cartridgeFlashCapacity(base);
        if (capacity == 0) {
            return;
        }
        int regularBlocks = capacity / FLASH_BLOCK_BYTES;
        int offset = block * FLASH_BLOCK_BYTES;
        int bytes = FLASH_BLOCK_BYTES;
        if (block >= regularBlocks - 1) {
            int topIndex = block - (regularBlocks - 1);
            if (topIndex < TOP_BLOCK_OFFSETS.length - 1) {
                offset = (regularBlocks - 1) * FLASH_BLOCK_BYTES + TOP_BLOCK_OFFSETS[topIndex];
                bytes = TOP_BLOCK_OFFSETS[topIndex + 1] - TOP_BLOCK_OFFSETS[topIndex];
            } else {
                // Indexes past the top sector map fall back to a 16 KiB packed slot.
                offset = block * LEGACY_PACKED_BLOCK_BYTES;
                bytes = LEGACY_PACKED_BLOCK_BYTES;
            }
        }
        // A block that lands past the chip's capacity erases nothing.
        if (offset >= capacity) {
            return;
        }
        bus.eraseCartridgeFlashRange(base + offset, bytes);
    }

    /**
     * A = 0 selects the flash window at 0x200000; any other low byte selects the one at
     * HIGH_FLASH_BASE.
     */
    private int flashBase(Tlcs900hRegisters registers) {
        int bankSelect = registers.bankedRegisterValue(1, BANK3_RA) & 0xFF;
        return bankSelect == 0 ? 0x200000 : HIGH_FLASH_BASE;
    }

    /**
     * Both windows span FLASH_CHIP_BYTES, 2 MiB each.
     */
    private static boolean isFlashWindowAddress(int address) {
        return (address >= 0x200000 && address < 0x200000 + FLASH_CHIP_BYTES)
                || (address >= HIGH_FLASH_BASE && address < HIGH_FLASH_BASE + FLASH_CHIP_BYTES);
    }

    /**
     * Copies seven bytes from 0x91..0x97 to the address in XHL, only when that address is in
     * 0..0xBFFF; otherwise nothing is written.
     */
    private void rtcGet(Tlcs900hRegisters registers) {
        int destination = registers.bankedRegisterValue(4, BANK3_XHL);
        if (destination < 0 || destination >= 0xC000) {
            return;
        }
        for (int i = 0; i < 7; i++) {
            bus.write8(destination + i, bus.read8(0x91 + i));
        }
    }

    /**
     * Each selector 0..9 maps to the low or high nibble of a priority byte at 0x70..0x7A, and the
     * level is the low three bits of B. For example, selector 3 with level 5 turns 0x12 at 0x73
     * into 0x52.
     */
    private void interruptLevelSet(Tlcs900hRegisters registers) {
        int source = registers.bankedRegisterValue(1, BANK3_RBC);
        int level = registers.bankedRegisterValue(1, BANK3_RB) & 0x07;
        switch (source) {
            case 0x00 -> setInterruptNibble(0x70, false, level);
            case 0x01 -> setInterruptNibble(0x71, true, level);
            case 0x02 -> setInterruptNibble(0x73, false, level);
            case 0x03 -> setInterruptNibble(0x73, true, level);
            case 0x04 -> setInterruptNibble(0x74, false, level);
            case 0x05 -> setInterruptNibble(0x74, true, level);
            case 0x06 -> setInterruptNibble(0x79, false, level);
            case 0x07 -> setInterruptNibble(0x79, true, level);
            case 0x08 -> setInterruptNibble(0x7A, false, level);
            case 0x09 -> setInterruptNibble(0x7A, true, level);
            default -> {
                // Other selectors are ignored.
            }
        }
    }

    /**
     * Read-modify-write, so the other nibble of the byte keeps its value.
     */
    private void setInterruptNibble(int address, boolean high, int level) {
        int value = bus.read8(address);
        if (high) {
            value = (value & 0x0F) | (level << 4);
        } else {
            value = (value & 0xF0) | level;
        }
        bus.write8(address, value);
    }

    private void gameModeSet(Tlcs900hRegisters registers) {
        bus.write8(0x87F0, 0xAA);
        bus.write8(0x87E2, registers.bankedRegisterValue(1, BANK3_RA));
    }

    /**
     * Bits 4-5 of A give the background color and bits 0-1 the foreground, so A = 0x31 gives back
     * 3 and front 1; 0x1000 recolored font bytes fill 0xA000..0xAFFF.
     */
    private void systemFontSet(Tlcs900hRegisters registers) {
        int colors = registers.bankedRegisterValue(1, BANK3_RA);
        int backColor = (colors >>> 4) & 0x03;
        int frontColor = colors & 0x03;
        for (int index = 0; index < 0x1000; index++) {
            int source = NgpSystemFont.sourceByte(index);
            bus.write8(0xA000 + index,
                    NgpSystemFont.recolorByte(source, backColor, frontColor));
        }
    }

    private void captureVectorRegisters(Tlcs900hRegisters registers) {
        for (int index = 0; index < lastVectorByteRegisters.length; index++) {
            lastVectorByteRegisters[index] = registers.bankedRegisterValue(1, 0x30 + index) & 0xFF;
        }
    }

    /**
     * Lists only nonzero counts as "vector:count" joined by ';', such as "2:1;6:4", or returns
     * "none" when no vector has run.
     */
    private String vectorCountsSummary() {
        var builder = new StringBuilder();
        for (int index = 0; index < vectorHistogram.length; index++) {
            if (vectorHistogram[index] == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(index).append(':').append(vectorHistogram[index]);
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    /**
     * Sixteen two-digit hex bytes joined by commas, in register code order from 0x30.
     */
    private String lastVectorRegistersSummary() {
        var builder = new StringBuilder();
        for (int index = 0; index < lastVectorByteRegisters.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(String.format("%02X", lastVectorByteRegisters[index] & 0xFF));
        }
        return builder.toString();
    }
}
