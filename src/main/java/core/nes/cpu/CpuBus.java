/*
 * Memory interface the CPU reads and writes through; implementations report no stall cycles unless
 * they override the default.
 */
package core.nes.cpu;

public interface CpuBus {
    int read(int address);

    void write(int address, int value);

    default int consumePendingStallCycles() {
        return 0;
    }
}
