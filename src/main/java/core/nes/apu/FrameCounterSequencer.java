/*
 * Counts CPU cycles through the APU frame sequence and calls the caller's quarter-frame,
 * half-frame and IRQ actions at fixed step cycles. configure records the mode and the cycle at
 * which the sequence restarts. onCpuCycle must then be called once per CPU cycle with a rising
 * cycle number so that the pending restart and the step positions line up.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Frame counter ($4017): the 4-step or 5-step sequence that clocks envelopes and the triangle's
 * linear counter (quarter frames), length counters and sweeps (half frames) and, in 4-step mode,
 * raises the frame IRQ. Step positions are NTSC CPU cycles since the sequencer was reset.
 */
final class FrameCounterSequencer {
    private static final int STEP1 = 7457;
    private static final int STEP2 = 14913;
    private static final int STEP3 = 22371;
    private static final int STEP4_IRQ = 29828;
    private static final int STEP4 = 29829;
    private static final int STEP4_END = 29830;
    private static final int STEP5 = 37281;
    private static final int STEP5_END = 37282;

    private boolean fiveStepMode;
    private boolean irqInhibit;
    /**
     * Counts cycles since the last restart; 0 means the sequence has just restarted, and the first
     * onCpuCycle afterwards counts cycle 1.
     */
    private int cycleInSequence;
    /** CPU cycle at which a $4017 write takes effect, or -1 when none is pending. */
    private long pendingResetCycle = -1L;

    void reset() {
        fiveStepMode = false;
        irqInhibit = false;
        cycleInSequence = 0;
        pendingResetCycle = -1L;
    }

    /**
     * The mode bits apply at once; the sequencer restarts 3 or 4 CPU cycles after the write,
     * depending on whether it lands on an even or odd cycle.
     */
    void configure(int value, long cpuCycle) {
        fiveStepMode = (value & 0x80) != 0;
        irqInhibit = (value & 0x40) != 0;
        // Example: a write at cycle 100 restarts the sequence on cycle 103, and a write at cycle
        // 101 restarts it on cycle 105.
        pendingResetCycle = cpuCycle + ((cpuCycle & 1L) == 0L ? 3L : 4L);
    }

    boolean isIrqInhibit() {
        return irqInhibit;
    }

    void onCpuCycle(long cpuCycle, Runnable quarter, Runnable half, Runnable irq) {
        if (pendingResetCycle >= 0L && cpuCycle >= pendingResetCycle) {
            pendingResetCycle = -1L;
            cycleInSequence = 0;
            if (fiveStepMode) {
                // Selecting 5-step mode clocks both units immediately.
                quarter.run();
                half.run();
            }
            // The restart cycle itself does not advance the count.
            return;
        }

        cycleInSequence++;
        switch (cycleInSequence) {
            case STEP1, STEP3 -> quarter.run();
            case STEP2 -> {
                quarter.run();
                half.run();
            }
            // In 4-step mode the irq action runs on three cycles in a row, 29828 to 29830, and
            // this method calls it without checking irqInhibit.
            case STEP4_IRQ -> {
                if (!fiveStepMode) {
                    irq.run();
                }
            }
            case STEP4 -> {
                if (!fiveStepMode) {
                    quarter.run();
                    half.run();
                    irq.run();
                }
            }
            case STEP4_END -> {
                if (!fiveStepMode) {
                    irq.run();
                    // Wrapping here means 4-step mode never reaches STEP5.
                    cycleInSequence = 0;
                }
            }
            case STEP5 -> {
                quarter.run();
                half.run();
            }
            // The 5-step sequence is 37282 cycles long and has no IRQ anywhere in it.
            case STEP5_END -> cycleInSequence = 0;
            default -> {
                // No unit is clocked between steps.
            }
        }
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(fiveStepMode);
        out.writeBoolean(irqInhibit);
        out.writeInt(cycleInSequence);
        out.writeLong(pendingResetCycle);
    }

    void readState(DataInputStream in, int version) throws IOException {
        fiveStepMode = in.readBoolean();
        irqInhibit = in.readBoolean();
        // Clamped to the longest sequence; a larger count would never match a step or wrap back to
        // 0.
        cycleInSequence = Math.max(0, Math.min(STEP5_END, in.readInt()));
        pendingResetCycle = in.readLong();
    }
}
