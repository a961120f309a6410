/*
 * Memory, I/O port, interrupt and clock hooks that the Z80 core calls; 16-bit accesses are
 * little-endian, with the low byte at address and the high byte at address + 1.
 */
package core.mastersystem.cpu;

/** Contrato de memoria y puertos de E/S usado por el Z80. */
public interface Z80Bus {
    int read(int address);

    void write(int address, int value);

    default int read16(int address) {
        int low = read(address);
        int high = read(address + 1);
        return low | (high << 8);
    }

    default void write16(int address, int value) {
        write(address, value);
        write(address + 1, value >>> 8);
    }

    boolean isInterruptPending();

    void acknowledgeInterrupt();

    void clock(int cycles);

    int input(int port);

    void output(int port, int value);
}
