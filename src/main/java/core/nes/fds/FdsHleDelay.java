/*
 * Gives cycle costs and status results used to model two BIOS delay routines at fixed addresses.
 */
package core.nes.fds;

public final class FdsHleDelay {
    public static final int DELAY_MS = 0xE153;
    public static final int SHORT_DELAY = 0xE149;
    public static final int SHORT_DELAY_CYCLES = 0x83;
    private static final int OVERHEAD_CYCLES = 5;
    private static final int CYCLES_PER_MS = 1790;

    private FdsHleDelay() {
    }

    public static int delayCycles(int delayMilliseconds) {
        int milliseconds = delayMilliseconds & 0xFF;
        if (milliseconds == 0) {
            // A count of 0 means 256 ms: 5 + 256 * 1790 = 458245 cycles, while 10 ms gives 17905.
            milliseconds = 256;
        }
        return OVERHEAD_CYCLES + (milliseconds * CYCLES_PER_MS);
    }

    public static int shortDelayStatus(int currentStatus, int diskStatus) {
        // Example: current $40 with disk status 0 gives $03; with disk status $80 it gives $81.
        int status = (currentStatus | 0x01) & ~0x40;
        if ((diskStatus & 0xFF) == 0) {
            status |= 0x02;
        } else {
            status &= ~0x42;
        }
        if ((diskStatus & 0x80) != 0) {
            status |= 0x80;
        } else {
            status &= ~0x80;
        }
        return status;
    }
}
