/*
 * Plays delta-modulated samples. writeStatus starts playback by pointing at the sample and
 * fetching the first byte through memoryReader. Each clock() counts down ratePeriod calls and then
 * steps the output unit. The output unit shifts one bit of the current byte into the 7-bit level.
 * After eight bits it takes the buffered byte and fetches the next. At the end of the sample it
 * either restarts (loop) or raises the IRQ flag. Apu reads mixedOutputLevel, statusBit and irqBit.
 */
package core.nes.apu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.IntUnaryOperator;

final class DmcChannel {
    /**
     * Calls of clock() between output-unit steps, indexed by the low four bits of $4010.
     */
    private static final int[] RATE_TABLE = {
            428, 380, 340, 320, 286, 254, 226, 214,
            190, 160, 142, 128, 106, 84, 72, 54
    };

    private boolean irqEnabled;
    private boolean loopEnabled;
    private boolean irqFlag;
    /**
     * Set while sampleBuffer holds a fetched byte that is not yet moved to shiftRegister.
     */
    private boolean sampleBufferFull;
    /**
     * While set, the output unit keeps shifting but leaves the level unchanged.
     */
    private boolean silenceFlag;
    private int ratePeriod;
    private int timerCounter;
    private int sampleAddress;
    private int sampleLength;
    private int currentAddress;
    private int bytesRemaining;
    private int bitsRemaining;
    private int outputLevel;
    private int sampleBuffer;
    private int shiftRegister;
    /** Reads sample bytes from CPU address space; with none set the fetched bytes read as 0. */
    private IntUnaryOperator memoryReader = address -> 0;

    void setMemoryReader(IntUnaryOperator memoryReader) {
        this.memoryReader = memoryReader;
    }

    void reset() {
        irqEnabled = false;
        loopEnabled = false;
        irqFlag = false;
        sampleBufferFull = false;
        silenceFlag = true;
        ratePeriod = RATE_TABLE[0];
        timerCounter = ratePeriod;
        sampleAddress = 0xC000;
        sampleLength = 1;
        currentAddress = 0xC000;
        bytesRemaining = 0;
        bitsRemaining = 8;
        outputLevel = 0;
        sampleBuffer = 0;
        shiftRegister = 0;
    }

    /**
     * Clearing the IRQ enable also drops a pending IRQ. The countdown is clamped to the new
     * period, so a switch to a faster rate takes effect within one new period.
     */
    void writeControl(int value) {
        irqEnabled = (value & 0x80) != 0;
        loopEnabled = (value & 0x40) != 0;
        ratePeriod = RATE_TABLE[value & 0x0F];
        if (!irqEnabled) {
            irqFlag = false;
        }
        if (timerCounter > ratePeriod) {
            timerCounter = ratePeriod;
        }
    }

    void writeSampleAddress(int value) {
        // 64-byte steps from $C000: 0x01 gives $C040 and 0xFF gives $FFC0.
        sampleAddress = 0xC000 | ((value & 0xFF) << 6);
    }

    void writeSampleLength(int value) {
        // 16-byte steps plus one: 0x00 gives 1 byte and 0xFF gives 4081.
        sampleLength = ((value & 0xFF) << 4) + 1;
    }

    void writeDirectLoad(int value) {
        outputLevel = value & 0x7F;
    }

    /**
     * Disabling drops the remaining bytes, but the byte already buffered still plays. Enabling
     * restarts only a finished sample, then fetches a byte at once if the buffer is empty.
     */
    void writeStatus(boolean enabled) {
        irqFlag = false;
        if (!enabled) {
            bytesRemaining = 0;
        } else {
            if (bytesRemaining == 0) {
                restartSample();
            }
            refillSampleBufferIfEmpty();
        }
    }

    int statusBit() {
        return bytesRemaining > 0 ? 0x10 : 0;
    }

    int irqBit() {
        return irqFlag ? 0x80 : 0;
    }

    /**
     * Returns true only when this call stepped the output unit and the level changed, so Apu can
     * mark its mix dirty. With ratePeriod 428, a step happens on every 428th call.
     */
    boolean clock() {
        timerCounter--;
        if (timerCounter > 0) {
            return false;
        }
        timerCounter = ratePeriod;
        int previousOutput = mixedOutputLevel();
        advanceOutputUnit();
        return previousOutput != mixedOutputLevel();
    }

    private void restartSample() {
        currentAddress = sampleAddress;
        bytesRemaining = sampleLength;
    }

    /**
     * Each output clock moves the 7-bit level up or down by 2 following the next sample bit,
     * staying inside 0..127.
     */
    private void advanceOutputUnit() {
        if (!silenceFlag) {
            if ((shiftRegister & 1) != 0) {
                if (outputLevel <= 125) {
                    outputLevel += 2;
                }
            } else if (outputLevel >= 2) {
                outputLevel -= 2;
            }
        }
        shiftRegister >>>= 1;
        bitsRemaining--;
        if (bitsRemaining > 0) {
            return;
        }

        // Once all eight bits are shifted out, the buffered byte is loaded into the shift
        // register, or silence is set if no byte is buffered. A refill is then attempted.
        bitsRemaining = 8;
        if (sampleBufferFull) {
            sampleBufferFull = false;
            silenceFlag = false;
            shiftRegister = sampleBuffer;
        } else {
            silenceFlag = true;
        }
        refillSampleBufferIfEmpty();
    }

    private void refillSampleBufferIfEmpty() {
        // Nothing is fetched while a byte is still buffered or the sample is finished.
        if (sampleBufferFull || bytesRemaining == 0) {
            return;
        }

        sampleBufferFull = true;
        sampleBuffer = memoryReader.applyAsInt(currentAddress) & 0xFF;
        // Addresses stay inside $8000-$FFFF: $FFFF + 1 wraps to $8000.
        currentAddress = 0x8000 | ((currentAddress + 1) & 0xFFFF);
        bytesRemaining--;
        if (bytesRemaining == 0) {
            // At the end of the sample, looping restarts at sampleAddress. Otherwise the IRQ is
            // raised, but only if it is enabled.
            if (loopEnabled) {
                restartSample();
            } else if (irqEnabled) {
                irqFlag = true;
            }
        }
    }

    /**
     * Field order must match readState.
     */
    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(irqEnabled);
        out.writeBoolean(loopEnabled);
        out.writeBoolean(irqFlag);
        out.writeBoolean(sampleBufferFull);
        out.writeBoolean(silenceFlag);
        out.writeInt(ratePeriod);
        out.writeInt(timerCounter);
        out.writeInt(sampleAddress);
        out.writeInt(sampleLength);
        out.writeInt(currentAddress);
        out.writeInt(bytesRemaining);
        out.writeInt(bitsRemaining);
        out.writeInt(outputLevel);
        out.writeInt(sampleBuffer);
        out.writeInt(shiftRegister);
    }

    /**
     * Sample buffer and shift register were added in APU state version 5; older states start
     * them empty.
     */
    void readState(DataInputStream in, int version) throws IOException {
        irqEnabled = in.readBoolean();
        loopEnabled = in.readBoolean();
        irqFlag = in.readBoolean();
        sampleBufferFull = in.readBoolean();
        silenceFlag = in.readBoolean();
        // Clamps keep the period, countdown and bit count at least 1, and the masks keep addresses
        // at 16 bits and the level at 7 bits.
        ratePeriod = Math.max(1, in.readInt());
        timerCounter = Math.max(1, in.readInt());
        sampleAddress = in.readInt() & 0xFFFF;
        sampleLength = Math.max(1, in.readInt());
        currentAddress = in.readInt() & 0xFFFF;
        bytesRemaining = Math.max(0, in.readInt());
        bitsRemaining = Math.max(1, in.readInt());
        outputLevel = in.readInt() & 0x7F;
        if (version >= 5) {
            sampleBuffer = in.readInt() & 0xFF;
            shiftRegister = in.readInt() & 0xFF;
        } else {
            sampleBuffer = 0;
            shiftRegister = 0;
        }
    }

    int mixedOutputLevel() {
        return outputLevel;
    }
}
