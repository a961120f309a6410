/*
 * Produces the noise channel's level. clockTimer counts CPU cycles down from a table period and,
 * when the count expires, shifts the 15-bit register; clockEnvelope steps the envelope unit.
 * outputLevel combines the enable flag, the caller's length-counter state and register bit 0 with
 * the envelope volume. Register writes arrive through setControl, setPeriod and restart.
 * writeState and readState must keep the same field order.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Noise voice: a 15-bit linear feedback shift register clocked by a timer from the NTSC period
 * table, with the same envelope as the pulse voices. Mode 1 takes feedback from bit 6 instead of
 * bit 1, giving the short metallic sequence.
 */
final class NoiseVoice {
    /**
     * Indexed by the low four bits of the period write. Each entry is the number of clockTimer
     * calls between shifts, so index 0 shifts on every fourth call.
     */
    private static final int[] PERIOD_TABLE = {
            4, 8, 16, 32, 64, 96, 128, 160, 202, 254, 380, 508, 762, 1016, 2034, 4068
    };

    private final EnvelopeUnit envelope = new EnvelopeUnit();

    private boolean enabled;
    private boolean shortMode;
    private int timerPeriod;
    private int timerCounter;
    private int shiftRegister;

    void reset() {
        envelope.reset();
        enabled = false;
        shortMode = false;
        timerPeriod = PERIOD_TABLE[0];
        timerCounter = 0;
        // The seed must be non-zero. From 1, the first shift computes feedback 1 ^ 0 = 1 and the
        // register becomes 0x4000.
        shiftRegister = 1;
    }

    void setControl(int value) {
        envelope.writeControl(value);
    }

    void setPeriod(int value) {
        shortMode = (value & 0x80) != 0;
        timerPeriod = PERIOD_TABLE[value & 0x0F];
    }

    /** Writing $400F restarts the envelope. */
    void restart() {
        envelope.restart();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called every CPU cycle. Returns true when bit 0 of the shift register, which gates the
     * output, changed.
     */
    boolean clockTimer() {
        if (timerCounter > 0) {
            timerCounter--;
            return false;
        }
        // Reloading with period - 1 counts the expiring call as one of the period's cycles: with
        // period 4 the counter runs 3, 2, 1, 0, so the register shifts every fourth call.
        timerCounter = timerPeriod - 1;
        int before = shiftRegister & 1;
        // The XOR result enters at bit 14 while the rest shifts right, so the register never grows
        // past 15 bits.
        int feedback = (shiftRegister & 1) ^ ((shiftRegister >>> (shortMode ? 6 : 1)) & 1);
        shiftRegister = (shiftRegister >>> 1) | (feedback << 14);
        return before != (shiftRegister & 1);
    }

    void clockEnvelope() {
        envelope.clock();
    }

    int outputLevel(boolean lengthActive) {
        // A set bit 0 silences the voice, so the output follows the inverse of the register's low
        // bit.
        if (!enabled || !lengthActive || (shiftRegister & 1) != 0) {
            return 0;
        }
        return envelope.outputVolume();
    }

    void writeState(DataOutputStream out) throws IOException {
        envelope.writeState(out);
        out.writeBoolean(enabled);
        out.writeBoolean(shortMode);
        out.writeInt(timerPeriod);
        out.writeInt(timerCounter);
        out.writeInt(shiftRegister);
    }

    void readState(DataInputStream in) throws IOException {
        envelope.readState(in);
        enabled = in.readBoolean();
        shortMode = in.readBoolean();
        // The clamp keeps the reload value, period - 1, at 0 or above.
        timerPeriod = Math.max(1, in.readInt());
        timerCounter = Math.max(0, in.readInt());
        int savedShift = in.readInt() & 0x7FFF;
        // An all-zero register would never produce feedback, so it restarts at 1.
        shiftRegister = savedShift == 0 ? 1 : savedShift;
    }
}
