/*
 * Produces a 4-bit volume. writeControl sets constant-volume mode, loop and the 0-15 period, and
 * restart() requests a reload on the next clock. Each clock() either reloads the decay level to 15
 * or counts the divider down. The decay level drops one step every period+1 clocks and wraps to 15
 * when looping. outputVolume returns the period itself in constant mode.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class EnvelopeUnit {
    private boolean constantVolume;
    private boolean loop;
    private boolean startFlag;
    private int period;
    private int divider;
    private int decayLevel;

    void reset() {
        constantVolume = false;
        loop = false;
        startFlag = false;
        period = 0;
        divider = 0;
        decayLevel = 0;
    }

    void writeControl(int value) {
        constantVolume = (value & 0x10) != 0;
        loop = (value & 0x20) != 0;
        period = value & 0x0F;
    }

    void restart() {
        startFlag = true;
    }

    /**
     * With period 3, a restart reloads on one clock. The next three clocks only count the divider
     * down, and the fourth lowers the level from 15 to 14. With period 0, the level drops on every
     * clock.
     */
    void clock() {
        if (startFlag) {
            startFlag = false;
            decayLevel = 15;
            divider = period;
            return;
        }

        if (divider > 0) {
            divider--;
            return;
        }

        divider = period;
        if (decayLevel > 0) {
            decayLevel--;
        } else if (loop) {
            decayLevel = 15;
        }
    }

    int outputVolume() {
        return constantVolume ? period : decayLevel;
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(constantVolume);
        out.writeBoolean(loop);
        out.writeBoolean(startFlag);
        out.writeInt(period);
        out.writeInt(divider);
        out.writeInt(decayLevel);
    }

    /**
     * Masks keep period and level within 0..15, and the divider cannot go negative.
     */
    void readState(DataInputStream in) throws IOException {
        constantVolume = in.readBoolean();
        loop = in.readBoolean();
        startFlag = in.readBoolean();
        period = in.readInt() & 0x0F;
        divider = Math.max(0, in.readInt());
        decayLevel = in.readInt() & 0x0F;
    }
}
