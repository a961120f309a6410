/*
 * Pairs each video standard with its scanlines per frame and CPU cycles per frame, taken from
 * SmsConstants.
 */
package core.mastersystem.common;

/** Region de temporizacion del sistema. */
public enum SmsRegion {
    /**
     * NTSC: 262 lines and 59659 cycles; PAL: 313 lines and 70937 cycles.
     */
    NTSC(SmsConstants.NTSC_TOTAL_SCANLINES, SmsConstants.NTSC_CPU_CYCLES_PER_FRAME),
    PAL(SmsConstants.PAL_TOTAL_SCANLINES, SmsConstants.PAL_CPU_CYCLES_PER_FRAME);

    private final int totalScanlines;
    private final int cpuCyclesPerFrame;

    SmsRegion(int totalScanlines, int cpuCyclesPerFrame) {
        this.totalScanlines = totalScanlines;
        this.cpuCyclesPerFrame = cpuCyclesPerFrame;
    }

    public int totalScanlines() {
        return totalScanlines;
    }

    public int cpuCyclesPerFrame() {
        return cpuCyclesPerFrame;
    }
}
