/*
 * Produces the triangle channel's 0-15 level. clockTimer advances a 32-entry step sequence on each
 * timer expiry, but only while the caller's length counter and the linear counter are both
 * non-zero. clockLinearCounter reloads or counts down the linear counter; a write to the high
 * timer byte requests the reload, and controlFlag keeps that request pending. outputLevel returns
 * the held step, so a stopped sequencer keeps emitting its last value.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Triangle voice: a 32-step sequence advanced by an 11-bit timer clocked every CPU cycle, gated
 * by the linear counter and the length counter. It has no volume control; when gated the
 * sequencer stops and holds its last step.
 */
final class TriangleVoice {
    /**
     * Falls from 15 to 0, then rises back. 0 and 15 each appear on two consecutive steps, so the
     * wave is symmetric.
     */
    private static final int[] SEQUENCE = {
            15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };

    private boolean enabled;
    private boolean controlFlag;
    private int linearReloadValue;
    private int linearCounter;
    private boolean linearReload;
    private int timerPeriod;
    private int timerCounter;
    private int step;

    void reset() {
        enabled = false;
        controlFlag = false;
        linearReloadValue = 0;
        linearCounter = 0;
        linearReload = false;
        timerPeriod = 0;
        timerCounter = 0;
        step = 0;
    }

    void setControl(int value) {
        controlFlag = (value & 0x80) != 0;
        // Bits 0-6 give the reload value, 0-127.
        linearReloadValue = value & 0x7F;
    }

    void setTimerLow(int value) {
        timerPeriod = (timerPeriod & 0x700) | (value & 0xFF);
    }

    void setTimerHigh(int value) {
        timerPeriod = (timerPeriod & 0xFF) | ((value & 0x07) << 8);
        // The linear counter is not loaded here; the next clockLinearCounter loads it.
        linearReload = true;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called every CPU cycle; the sequence only advances while both counters are non-zero.
     * Returns true when the output step value changed.
     */
    boolean clockTimer(boolean lengthActive) {
        if (timerCounter > 0) {
            timerCounter--;
            return false;
        }
        // The timer keeps reloading even while gated, so when the gate opens the sequencer resumes
        // on a period boundary.
        timerCounter = timerPeriod;
        if (!lengthActive || linearCounter == 0) {
            return false;
        }
        int before = SEQUENCE[step];
        // Masking with 0x1F wraps step 31 to 0.
        step = (step + 1) & 0x1F;
        return before != SEQUENCE[step];
    }

    void clockLinearCounter() {
        // With controlFlag set, the reload flag never clears, so every call reloads and the
        // counter reaches zero only when the reload value is 0.
        if (linearReload) {
            linearCounter = linearReloadValue;
        } else if (linearCounter > 0) {
            linearCounter--;
        }
        if (!controlFlag) {
            linearReload = false;
        }
    }

    /**
     * Periods below 2 would play above hearing range; like most players, they output the middle
     * level instead of aliasing noise.
     */
    int outputLevel(boolean lengthActive) {
        // For example, a period of 0 or 1 with both counters active returns 7 instead of the
        // current step.
        if (timerPeriod < 2 && enabled && lengthActive && linearCounter > 0) {
            return 7;
        }
        return SEQUENCE[step];
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(enabled);
        out.writeBoolean(controlFlag);
        out.writeInt(linearReloadValue);
        out.writeInt(linearCounter);
        out.writeBoolean(linearReload);
        out.writeInt(timerPeriod);
        out.writeInt(timerCounter);
        out.writeInt(step);
    }

    void readState(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        controlFlag = in.readBoolean();
        linearReloadValue = in.readInt() & 0x7F;
        linearCounter = in.readInt() & 0x7F;
        linearReload = in.readBoolean();
        timerPeriod = in.readInt() & 0x7FF;
        // Negative counters become 0 before the mask.
        timerCounter = Math.max(0, in.readInt()) & 0x7FF;
        step = in.readInt() & 0x1F;
    }
}
