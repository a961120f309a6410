/*
 * Models an envelope whose 6-bit gain steps toward 0 or 32 at a rate set by its control byte and a
 * caller-supplied speed register. A fractional accumulator makes each step land on the right
 * cycle. Either clockCpuCycle or clock advances it, and outputGain is the value read out.
 * writeState and readState persist all three fields in a fixed order.
 */
package core.nes.fds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class FdsEnvelopeUnit {
    private int control;
    private int gain;
    private double accumulator;

    void reset() {
        // Bit 7 set means fixed volume, so after reset the envelope does not step until a control
        // write clears that bit.
        control = 0x80;
        gain = 0;
        accumulator = 0.0;
    }

    void writeControl(int value) {
        control = value & 0xFF;
        if (fixedVolume()) {
            gain = control & 0x3F;
        }
        // Any control write restarts the step timing, even when only the direction bit changes.
        accumulator = 0.0;
    }

    int readGain() {
        return gain & 0x3F;
    }

    int control() {
        return control & 0xFF;
    }

    void clockCpuCycle(int speedRegister) {
        if (fixedVolume() || speedRegister <= 0) {
            return;
        }
        // Example: control 0x05 and speed register 0xE7 give 48 * 232 = 11136 CPU cycles per gain
        // step.
        int interval = ((control & 0x3F) + 1) * 8;
        int speed = (speedRegister & 0xFF) + 1;
        accumulator += 1.0 / (interval * (double) speed);
        while (accumulator >= 1.0) {
            accumulator -= 1.0;
            if (increase()) {
                if (gain < 32) {
                    gain++;
                }
            } else if (gain > 0) {
                gain--;
            }
        }
    }

    void clock(double masterClocksPerFdsCpuClock, double masterClocksPerFrameSequencerClock, int speedRegister) {
        if (fixedVolume() || masterClocksPerFrameSequencerClock <= 0.0 || speedRegister <= 0) {
            return;
        }
        int interval = (control & 0x3F) + 1;
        int speed = (speedRegister & 0xFF) + 1;
        // Each call adds the FDS CPU clock's share of one step, where one step lasts interval *
        // speed frame-sequencer clocks.
        accumulator += masterClocksPerFdsCpuClock
                / (masterClocksPerFrameSequencerClock * interval * (double) speed);
        while (accumulator >= 1.0) {
            accumulator -= 1.0;
            if (increase()) {
                if (gain < 32) {
                    gain++;
                }
            } else if (gain > 0) {
                gain--;
            }
        }
    }

    int outputGain() {
        return Math.min(gain, 32);
    }

    void resetClock() {
        accumulator = 0.0;
    }

    void writeState(DataOutputStream output) throws IOException {
        output.writeInt(control);
        output.writeInt(gain);
        output.writeDouble(accumulator);
    }

    void readState(DataInputStream input) throws IOException {
        control = input.readInt() & 0xFF;
        gain = input.readInt() & 0x3F;
        accumulator = input.readDouble();
    }

    private boolean fixedVolume() {
        return (control & 0x80) != 0;
    }

    private boolean increase() {
        return (control & 0x40) != 0;
    }
}
