/*
 * Answers the BIOS communication vectors 0x10 through 0x1A with fixed results, so a program sees a
 * link that never delivers data. Some vectors clear bank-3 registers, 0x15 and 0x16 write the
 * status byte at 0xB2, and the flags report success with zero set or no data with zero clear.
 * performVector returns false for any other vector so the caller can apply its own default.
 */
package core.neogeopocket.shared.cpu;

import core.neogeopocket.shared.memory.MemoryBus;

final class Tlcs900hCommunicationHle {
    private static final int COM_STATUS_ADDRESS = 0xB2;
    private static final int COM_BUF_OK = 0;
    private static final int COM_BUF_EMPTY = 1;

    private final MemoryBus bus;

    Tlcs900hCommunicationHle(MemoryBus bus) {
        this.bus = bus;
    }

    boolean performVector(int vector, Tlcs900hRegisters registers) {
        switch (vector) {
            case 0x10 -> {
                setByte(registers, 0x30, 0);
                ok(registers);
            }
            case 0x11, 0x12, 0x13 -> ok(registers);
            // Marks the buffer empty in byte register 0x30 and clears zero to signal that no data
            // was received.
            case 0x14 -> {
                setByte(registers, 0x30, COM_BUF_EMPTY);
                noData(registers);
            }
            case 0x15 -> {
                bus.write8(COM_STATUS_ADDRESS, COM_BUF_OK);
                ok(registers);
            }
            case 0x16 -> {
                bus.write8(COM_STATUS_ADDRESS, COM_BUF_EMPTY);
                ok(registers);
            }
            // Size 2 at code 0x30 clears a 16-bit register in one write.
            case 0x17, 0x18 -> {
                setWord(registers, 0x30, 0);
                ok(registers);
            }
            case 0x19 -> {
                setByte(registers, 0x35, 0);
                ok(registers);
            }
            case 0x1A -> noData(registers);
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void ok(Tlcs900hRegisters registers) {
        registers.setCarry(false);
        registers.setZero(true);
    }

    private static void noData(Tlcs900hRegisters registers) {
        registers.setCarry(false);
        registers.setZero(false);
    }

    /**
     * Size 1 writes a bank-3 byte register, and setWord below uses size 2 for a 16-bit register.
     */
    private static void setByte(Tlcs900hRegisters registers, int register, int value) {
        registers.setBankedRegisterValue(1, register, value);
    }

    private static void setWord(Tlcs900hRegisters registers, int register, int value) {
        registers.setBankedRegisterValue(2, register, value);
    }
}
