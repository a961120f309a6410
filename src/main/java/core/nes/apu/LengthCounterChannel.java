/*
 * Holds one APU voice's length count, which the caller loads through loadLength, clocks through
 * clockLength on half frames and reads back through statusBit or isActive. setEnabled and
 * setControl gate loading and counting.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Length counter of one voice: loaded from the length table on the voice's fourth register,
 * clocked each half frame unless halted, and cleared when the voice is disabled in $4015.
 */
final class LengthCounterChannel {
    /**
     * Indexed by the top five bits of the load value: 0x08 selects index 1, which is 254, and 0xF8
     * selects index 31, which is 30.
     */
    private static final int[] LENGTH_TABLE = {
            10, 254, 20, 2, 40, 4, 80, 6, 160, 8, 60, 10, 14, 12, 26, 14,
            12, 16, 24, 18, 48, 20, 96, 22, 192, 24, 72, 26, 16, 28, 32, 30
    };

    /** Bit this voice reports in $4015. */
    private final int statusMask;
    /** Bit of the control register that halts the counter (bit 5, or bit 7 for the triangle). */
    private final int haltMask;

    private boolean enabled;
    private boolean halted;
    private int length;

    LengthCounterChannel(int statusMask, int haltMask) {
        this.statusMask = statusMask;
        this.haltMask = haltMask;
    }

    void reset() {
        enabled = false;
        halted = false;
        length = 0;
    }

    void setControl(int value) {
        // While halted, clockLength leaves the count where it is.
        halted = (value & haltMask) != 0;
    }

    /**
     * The index is the top five bits of the written value; a disabled voice ignores the load.
     */
    void loadLength(int value) {
        if (enabled) {
            length = LENGTH_TABLE[(value >>> 3) & 0x1F];
        }
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Disabling clears the count at once, so statusBit reads 0 on the next poll.
            length = 0;
        }
    }

    int statusBit() {
        return length > 0 ? statusMask : 0;
    }

    boolean isActive() {
        return length > 0;
    }

    void clockLength() {
        if (!halted && length > 0) {
            length--;
        }
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(enabled);
        out.writeBoolean(halted);
        out.writeInt(length);
    }

    void readState(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        halted = in.readBoolean();
        // Clamped to 0-254, the largest table value.
        length = Math.max(0, Math.min(254, in.readInt()));
    }
}
