/*
 * Produces one pulse channel's level from register writes and three clocks. clockTimer steps the
 * 8-step duty pattern when the period counter expires, clockEnvelope steps the volume, and
 * clockSweep retunes the period. outputLevel gates the current duty bit by the enable flag, the
 * caller's length-counter state and the sweep mute test, then returns the envelope volume.
 * firstChannel only changes the negated sweep target. writeState and readState must list the
 * fields in the same order.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pulse (square) voice: duty sequencer, 11-bit timer clocked every other CPU cycle, envelope and
 * sweep unit. The two pulse voices differ only in how the sweep negates: the first subtracts one
 * more (ones' complement).
 */
final class PulseVoice {
    /**
     * Rows are duty settings 0-3, each an 8-step pattern of high (1) and low (0) output; row 3 is
     * row 1 inverted.
     */
    private static final int[][] DUTY_TABLE = {
            {0, 1, 0, 0, 0, 0, 0, 0},
            {0, 1, 1, 0, 0, 0, 0, 0},
            {0, 1, 1, 1, 1, 0, 0, 0},
            {1, 0, 0, 1, 1, 1, 1, 1}
    };

    private final boolean firstChannel;
    private final EnvelopeUnit envelope = new EnvelopeUnit();

    private boolean enabled;
    private int duty;
    private int dutyStep;
    private int timerPeriod;
    private int timerCounter;
    private boolean sweepEnabled;
    private boolean sweepNegate;
    private boolean sweepReload;
    private int sweepPeriod;
    private int sweepShift;
    private int sweepDivider;

    PulseVoice(boolean firstChannel) {
        this.firstChannel = firstChannel;
    }

    void reset() {
        envelope.reset();
        enabled = false;
        duty = 0;
        dutyStep = 0;
        timerPeriod = 0;
        timerCounter = 0;
        sweepEnabled = false;
        sweepNegate = false;
        sweepReload = false;
        sweepPeriod = 0;
        sweepShift = 0;
        sweepDivider = 0;
    }

    void setControl(int value) {
        // The top two bits select the DUTY_TABLE row; the whole byte also goes to the envelope.
        duty = (value >>> 6) & 0x03;
        envelope.writeControl(value);
    }

    void setSweep(int value) {
        sweepEnabled = (value & 0x80) != 0;
        // Bit 7 enables, bits 4-6 give the divider period, bit 3 negates and bits 0-2 give the
        // shift. For example, 0x99 means enabled, period 1, negate and shift 1.
        sweepPeriod = (value >>> 4) & 0x07;
        sweepNegate = (value & 0x08) != 0;
        sweepShift = value & 0x07;
        // The divider is not reloaded here; the next clockSweep reloads it.
        sweepReload = true;
    }

    void setTimerLow(int value) {
        // Keeps the three high bits, so low and high writes can come in either order and the
        // period stays within 0-0x7FF.
        timerPeriod = (timerPeriod & 0x700) | (value & 0xFF);
    }

    /**
     * Writing the fourth register also restarts the envelope and the duty sequence.
     */
    void setTimerHigh(int value) {
        timerPeriod = (timerPeriod & 0xFF) | ((value & 0x07) << 8);
        dutyStep = 0;
        envelope.restart();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called every other CPU cycle. Returns true when the duty output bit changed.
     */
    boolean clockTimer() {
        if (timerCounter > 0) {
            timerCounter--;
            return false;
        }
        // Reloads with the full period, unlike the noise voice, so the step advances every period
        // + 1 calls.
        timerCounter = timerPeriod;
        int before = DUTY_TABLE[duty][dutyStep];
        // Masking wraps step 7 back to 0.
        dutyStep = (dutyStep + 1) & 0x07;
        return before != DUTY_TABLE[duty][dutyStep];
    }

    void clockEnvelope() {
        envelope.clock();
    }

    /**
     * Half-frame sweep clock: the period is updated when the divider expires, the shift is
     * non-zero and the voice is not muted.
     */
    void clockSweep() {
        if (sweepDivider == 0 && sweepEnabled && sweepShift > 0 && !isSweepMuting()) {
            timerPeriod = sweepTargetPeriod();
        }
        // A pending reload from setSweep takes precedence over counting down. With sweep period 2,
        // the divider runs 0, 2, 1, 0, so the period changes on every third clock.
        if (sweepDivider == 0 || sweepReload) {
            sweepDivider = sweepPeriod;
            sweepReload = false;
        } else {
            sweepDivider--;
        }
    }

    int outputLevel(boolean lengthActive) {
        // Any one of the four conditions mutes the voice before the envelope is consulted.
        if (!enabled || !lengthActive || isSweepMuting() || DUTY_TABLE[duty][dutyStep] == 0) {
            return 0;
        }
        return envelope.outputVolume();
    }

    /**
     * Periods below 8 and targets above 0x7FF silence the voice even when the sweep is off.
     */
    private boolean isSweepMuting() {
        // Only the additive target can exceed 0x7FF. With negate, the target is floored at 0, so
        // only the period < 8 test applies.
        return timerPeriod < 8 || (!sweepNegate && sweepTargetPeriod() > 0x7FF);
    }

    private int sweepTargetPeriod() {
        // For example, with period 0x100 and shift 1 the change is 0x80. The target is 0x180 when
        // adding, 0x80 when negated on the second voice, and 0x7F on the first.
        int change = timerPeriod >>> sweepShift;
        if (!sweepNegate) {
            return timerPeriod + change;
        }
        int target = timerPeriod - change - (firstChannel ? 1 : 0);
        return Math.max(0, target);
    }

    void writeState(DataOutputStream out) throws IOException {
        envelope.writeState(out);
        out.writeBoolean(enabled);
        out.writeInt(duty);
        out.writeInt(dutyStep);
        out.writeInt(timerPeriod);
        out.writeInt(timerCounter);
        out.writeBoolean(sweepEnabled);
        out.writeBoolean(sweepNegate);
        out.writeBoolean(sweepReload);
        out.writeInt(sweepPeriod);
        out.writeInt(sweepShift);
        out.writeInt(sweepDivider);
    }

    void readState(DataInputStream in) throws IOException {
        envelope.readState(in);
        enabled = in.readBoolean();
        // The masks bring each field back into the range its setter produces, so saved data can
        // never index outside DUTY_TABLE.
        duty = in.readInt() & 0x03;
        dutyStep = in.readInt() & 0x07;
        timerPeriod = in.readInt() & 0x7FF;
        // Negative counters become 0 before the mask.
        timerCounter = Math.max(0, in.readInt()) & 0x7FF;
        sweepEnabled = in.readBoolean();
        sweepNegate = in.readBoolean();
        sweepReload = in.readBoolean();
        sweepPeriod = in.readInt() & 0x07;
        sweepShift = in.readInt() & 0x07;
        sweepDivider = in.readInt() & 0x07;
    }
}
