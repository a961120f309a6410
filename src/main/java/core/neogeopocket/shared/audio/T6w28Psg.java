/*
 * Emulates a four-voice tone and noise generator with two register banks and turns byte writes
 * into 16-bit mono PCM at 44.1 kHz. write decodes latch and data bytes into sixteen registers,
 * eight per bank: registers 0, 2 and 4 hold 10-bit tone periods, register 6 holds the noise mode,
 * and the odd registers hold 4-bit attenuation. Rendering reads tone periods from bank 1 and noise
 * settings from bank 0, weights each voice by both banks' attenuation and averages the two sums.
 * Each voice is averaged over one sample period. Counters feed debugSummary, and saveState and
 * loadState carry a version-tagged copy of every register and oscillator phase.
 */
package core.neogeopocket.shared.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Minimal SN76489-compatible interpreter for the NGP T6W28 sound chip.
 *
 * Register writes arrive as 8-bit latch/data bytes at offsets 0 and 1. The
 * chip keeps independent channel and volume registers for left/right banks,
 * and the mono output mixes both banks.
 */
final class T6w28Psg {
    static final int SAMPLE_RATE_HZ = 44_100;
    /**
     * Gives 735 samples, since 44100/60 divides with no remainder.
     */
    static final int SAMPLES_PER_FRAME = SAMPLE_RATE_HZ / 60;

    private static final int CLOCK_HZ = 3_072_000;
    private static final int STATE_VERSION = 1;
    private static final int SIDE_COUNT = 2;
    /**
     * These choose which bank's attenuation weights the left and right sums; bit 0 of the write
     * offset chooses which bank a write goes to.
     */
    private static final int LEFT_BANK = 0x01;
    private static final int RIGHT_BANK = 0x00;
    private static final int REGISTERS_PER_SIDE = 8;
    private static final int TONE_CHANNELS = 3;
    /**
     * Tone periods are read from bank 1 and the noise register from bank 0.
     */
    private static final int TONE_SOURCE_BANK = 0x01;
    private static final int NOISE_SOURCE_BANK = 0x00;
    /**
     * debugMixMask bits 0–2 enable tone channels 0–2 and bit 3 enables noise.
     */
    private static final int MIX_TONE0 = 0x01;
    private static final int MIX_NOISE = 0x08;
    private static final int MIX_ALL = 0x0F;
    /**
     * Bit 15 of the shift register, where feedback enters and where the seed is placed.
     */
    private static final int NOISE_FEEDBACK_MASK = 0x8000;
    /**
     * Bits 1 and 2 of the shift register, whose XOR is the white-noise feedback.
     */
    private static final int WHITE_NOISE_TAPS = 0x06;
    private static final double MIX_GAIN = 1536.0;
    private static final double[] VOLUME_TABLE = buildVolumeTable();

    /**
     * Register r of bank b is stored at index b*8+r.
     */
    private final int[] registers = new int[SIDE_COUNT * REGISTERS_PER_SIDE];
    /**
     * Register index 0–7 last chosen by a latch byte on each bank; later data bytes go to it.
     */
    private final int[] latchedRegister = new int[SIDE_COUNT];
    /**
     * Phases stay in [0,1), one per bank and tone channel.
     */
    private final double[][] tonePhase = new double[SIDE_COUNT][TONE_CHANNELS];
    private final double[] noisePhase = new double[SIDE_COUNT];
    private final int[] noiseLfsr = new int[SIDE_COUNT];
    /**
     * Holds -1 or +1, taken from bit 0 of the shift register.
     */
    private final int[] noiseOutput = new int[SIDE_COUNT];

    private boolean audioEnabled = true;
    private int debugMixMask = MIX_ALL;

    private long writeCount;
    private long audibleConfigCount;
    private long generatedSamples;
    private long nonSilentSamples;
    private int peakAbsSample;
    private int lastOffset;
    private int lastValue;

    T6w28Psg() {
        reset();
    }

    /**
     * Also turns audio back on and restores the full mix mask, so a caller that disabled audio
     * must disable it again after a reset.
     */
    void reset() {
        Arrays.fill(registers, 0);
        for (int side = 0; side < SIDE_COUNT; side++) {
            int base = side * REGISTERS_PER_SIDE;
            // Volume 0x0F mutes every channel after reset.
            registers[base + 1] = 0x0F;
            registers[base + 3] = 0x0F;
            registers[base + 5] = 0x0F;
            registers[base + 7] = 0x0F;
            Arrays.fill(tonePhase[side], 0.0);
            latchedRegister[side] = 0;
            resetNoiseGenerator(side);
        }
        audioEnabled = true;
        writeCount = 0L;
        audibleConfigCount = 0L;
        generatedSamples = 0L;
        nonSilentSamples = 0L;
        peakAbsSample = 0;
        lastOffset = 0;
        lastValue = 0;
        debugMixMask = MIX_ALL;
    }

    void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * A byte with bit 7 set is a latch: bits 4–6 pick the register and bits 0–3 its low nibble.
     * Other bytes go to the latched register. For example, 0x85 then 0x12 on offset 0 leave bank 0
     * register 0 at (0x12<<4)|5 = 0x125.
     */
    void write(int offset, int value) {
        int side = offset & 1;
        int data = value & 0xFF;
        writeCount++;
        lastOffset = side;
        lastValue = data;

        int base = side * REGISTERS_PER_SIDE;
        if ((value & 0x80) != 0) {
            int reg = (value >>> 4) & 0x07;
            latchedRegister[side] = reg;
            writeLatchedValue(base, reg, value);
        } else {
            writeDataValue(base, latchedRegister[side], value);
        }
        // Any write while register 6 is latched, whether a latch or a data byte, restarts the
        // noise shift register and its phase.
        if (latchedRegister[side] == 6) {
            resetNoiseGenerator(side);
        }
        // Counts writes after which any attenuation in either bank is below mute, regardless of
        // tone periods or the mix mask.
        if (mixerMayBeAudible()) {
            audibleConfigCount++;
        }
    }

    byte[] renderFrame() {
        return renderSamples(SAMPLES_PER_FRAME);
    }

    /**
     * Samples are stored little-endian in two bytes each; disabled audio or a count of zero or
     * less returns an empty array without advancing any phase.
     */
    byte[] renderSamples(int sampleCount) {
        if (!audioEnabled) {
            return new byte[0];
        }
        if (sampleCount <= 0) {
            return new byte[0];
        }

        byte[] pcm = new byte[sampleCount * 2];
        for (int i = 0; i < sampleCount; i++) {
            int sample = nextMonoSample();
            int offset = i * 2;
            pcm[offset] = (byte) sample;
            pcm[offset + 1] = (byte) (sample >>> 8);
            recordSample(sample);
        }
        return pcm;
    }

    long writeCount() {
        return writeCount;
    }

    long audibleConfigCount() {
        return audibleConfigCount;
    }

    long generatedSamples() {
        return generatedSamples;
    }

    long nonSilentSamples() {
        return nonSilentSamples;
    }

    int peakAbsSample() {
        return peakAbsSample;
    }

    void setDebugMixMask(int mask) {
        // Only the low four bits are kept; for example, 0x13 becomes 0x03, which enables tones 0
        // and 1 only.
        debugMixMask = mask & MIX_ALL;
    }

    /**
     * Field order must match loadState, and STATE_VERSION tags the layout.
     */
    byte[] saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(STATE_VERSION);
            out.writeBoolean(audioEnabled);
            out.writeLong(writeCount);
            out.writeLong(audibleConfigCount);
            out.writeLong(generatedSamples);
            out.writeLong(nonSilentSamples);
            out.writeInt(peakAbsSample);
            out.writeInt(lastOffset);
            out.writeInt(lastValue);
            for (int reg : registers) {
                out.writeInt(reg);
            }
            for (int latch : latchedRegister) {
                out.writeInt(latch);
            }
            for (int side = 0; side < SIDE_COUNT; side++) {
                for (int channel = 0; channel < TONE_CHANNELS; channel++) {
                    out.writeDouble(tonePhase[side][channel]);
                }
                out.writeDouble(noisePhase[side]);
                out.writeInt(noiseLfsr[side]);
                out.writeInt(noiseOutput[side]);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado PSG NGP", e);
        }
    }

    /**
     * Any other version, or a stream that ends early, resets the chip and throws
     * IllegalArgumentException.
     */
    void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int version = in.readInt();
            if (version != STATE_VERSION) {
                throw new IOException("version=" + version);
            }

            audioEnabled = in.readBoolean();
            writeCount = in.readLong();
            audibleConfigCount = in.readLong();
            generatedSamples = in.readLong();
            nonSilentSamples = in.readLong();
            peakAbsSample = in.readInt();
            lastOffset = in.readInt();
            lastValue = in.readInt();
            for (int i = 0; i < registers.length; i++) {
                registers[i] = in.readInt();
            }
            for (int i = 0; i < latchedRegister.length; i++) {
                latchedRegister[i] = in.readInt();
            }
            for (int side = 0; side < SIDE_COUNT; side++) {
                for (int channel = 0; channel < TONE_CHANNELS; channel++) {
                    tonePhase[side][channel] = in.readDouble();
                }
                noisePhase[side] = in.readDouble();
                noiseLfsr[side] = in.readInt();
                noiseOutput[side] = in.readInt();
            }
        } catch (IOException | NegativeArraySizeException e) {
            reset();
            throw new IllegalArgumentException("Estado PSG NGP incompatible", e);
        }
    }

    String debugSummary() {
        return "psgWrites=" + writeCount
                + " psgAudibleConfigs=" + audibleConfigCount
                + " psgSamples=" + generatedSamples
                + " psgNonSilent=" + nonSilentSamples
                + " psgPeak=" + peakAbsSample
                + " psgLast=" + lastOffset + ":" + lastValue
                + " psgRegs=" + registerDump();
    }

    /**
     * Keeps bits 4–9 of even registers while replacing bits 0–3; odd registers are replaced
     * entirely by the 4-bit attenuation.
     */
    private void writeLatchedValue(int base, int reg, int value) {
        if ((reg & 1) == 0) {
            int index = base + reg;
            registers[index] = (registers[index] & 0x03F0) | (value & 0x0F);
        } else {
            registers[base + reg] = value & 0x0F;
        }
    }

    /**
     * On even registers the low six bits become bits 4–9 and the nibble is kept; odd registers
     * take the low four bits.
     */
    private void writeDataValue(int base, int reg, int value) {
        if ((reg & 1) == 0) {
            int index = base + reg;
            registers[index] = (registers[index] & 0x000F) | ((value & 0x3F) << 4);
        } else {
            registers[base + reg] = value & 0x0F;
        }
    }

    /**
     * Each tone is weighted by its channel's attenuation in both banks, and noise by channel 3's.
     * The mono value is the mean of the two sums times MIX_GAIN: one full-level tone gives at most
     * 1536, and all four voices at most 6144.
     */
    private int nextMonoSample() {
        double leftMix = 0.0;
        double rightMix = 0.0;
        for (int channel = 0; channel < TONE_CHANNELS; channel++) {
            if ((debugMixMask & (MIX_TONE0 << channel)) != 0) {
                double tone = nextToneSample(TONE_SOURCE_BANK, channel);
                leftMix += tone * sideVolume(LEFT_BANK, channel);
                rightMix += tone * sideVolume(RIGHT_BANK, channel);
            }
        }
        if ((debugMixMask & MIX_NOISE) != 0) {
            double noise = nextNoiseSample(NOISE_SOURCE_BANK);
            leftMix += noise * sideVolume(LEFT_BANK, 3);
            rightMix += noise * sideVolume(RIGHT_BANK, 3);
        }
        double mono = (leftMix + rightMix) * 0.5;
        int sample = (int) Math.round(mono * MIX_GAIN);
        return clamp16(sample);
    }

    private double nextToneSample(int side, int channel) {
        // Frequency is CLOCK_HZ/(32*period); for example, period 256 gives 3072000/8192 = 375 Hz,
        // a phase step of about 0.0085 per sample. Period 0 is silent and leaves the phase
        // unchanged.
        int tone = registers[side * REGISTERS_PER_SIDE + channel * 2] & 0x03FF;
        if (tone == 0) {
            return 0.0;
        }
        double frequency = CLOCK_HZ / (32.0 * tone);
        double phaseStep = frequency / SAMPLE_RATE_HZ;
        double sample = averageSquareWave(tonePhase[side][channel], phaseStep);
        tonePhase[side][channel] = wrapUnit(tonePhase[side][channel] + phaseStep);
        return sample;
    }

    private double nextNoiseSample(int side) {
        // Bits 0–1 pick a fixed rate or, when 3, tone channel 2's rate; bit 2 selects white noise
        // in advanceNoiseGenerator.
        int noise = registers[side * REGISTERS_PER_SIDE + (TONE_CHANNELS * 2)] & 0x07;
        double frequency;
        switch (noise & 0x03) {
            case 0:
                frequency = CLOCK_HZ / 512.0;
                break;
            case 1:
                frequency = CLOCK_HZ / 1024.0;
                break;
            case 2:
                frequency = CLOCK_HZ / 2048.0;
                break;
            default:
                // Rate follows tone channel 2 of bank 0.
                int tone2 = registers[4] & 0x03FF;
                if (tone2 == 0) {
                    return 0.0;
                }
                frequency = CLOCK_HZ / (32.0 * tone2);
                break;
        }
        double phaseStep = frequency / SAMPLE_RATE_HZ;
        if (phaseStep <= 0.0) {
            return 0.0;
        }

        // Walks the sample interval in pieces that end at each phase wrap, adding the ±1 output
        // times each piece's length and shifting the register at each wrap. For example,
        // 3072000/512 = 6000 Hz gives a step of about 0.136, so one shift every 7.35 samples or
        // so.
        double position = noisePhase[side];
        double remaining = phaseStep;
        double sum = 0.0;
        int guard = 0;
        // The guard caps the walk at 64 pieces per sample.
        while (remaining > 0.0 && guard++ < 64) {
            double step = Math.min(remaining, Math.max(0.0, 1.0 - position));
            sum += noiseOutput[side] * step;
            remaining -= step;
            position += step;
            // A position within 1e-12 of 1 counts as a completed period, so rounding in the
            // additions still triggers a shift.
            if (position >= 1.0 - 1.0e-12) {
                position = wrapUnit(position);
                advanceNoiseGenerator(side, noise);
            }
        }
        noisePhase[side] = position;
        // Dividing by the step gives the mean output over the sample, between -1 and 1.
        return sum / phaseStep;
    }

    /**
     * Both modes shift right and insert feedback at bit 15; the new bit 0 sets the output. In
     * periodic mode the seed's single 1 reaches bit 0 after 15 shifts and is fed back to bit 15 on
     * the next, a 16-step cycle.
     */
    private void advanceNoiseGenerator(int side, int noise) {
        boolean feedback;
        if ((noise & 0x04) != 0) {
            int taps = noiseLfsr[side] & WHITE_NOISE_TAPS;
            feedback = (taps == 0 || taps == WHITE_NOISE_TAPS) ? false : true;
            noiseLfsr[side] >>>= 1;
            if (feedback) {
                noiseLfsr[side] |= NOISE_FEEDBACK_MASK;
            }
        } else {
            feedback = (noiseLfsr[side] & 0x01) != 0;
            noiseLfsr[side] >>>= 1;
            if (feedback) {
                noiseLfsr[side] |= NOISE_FEEDBACK_MASK;
            }
        }
        noiseOutput[side] = noiseOutputFromBit(noiseLfsr[side] & 0x01);
    }

    /**
     * Only bit 15 is seeded; bit 0 is 0, so the output starts at -1.
     */
    private void resetNoiseGenerator(int side) {
        noiseLfsr[side] = NOISE_FEEDBACK_MASK;
        noisePhase[side] = 0.0;
        noiseOutput[side] = noiseOutputFromBit(0x8000 & 0x01);
    }

    private boolean mixerMayBeAudible() {
        for (int side = 0; side < SIDE_COUNT; side++) {
            for (int channel = 0; channel < (TONE_CHANNELS + 1); channel++) {
                if (sideVolume(side, channel) > 0.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Channel c's attenuation is register 2c+1; channel 3 uses register 7, the noise attenuation.
     */
    private double sideVolume(int side, int channel) {
        int reg = side * REGISTERS_PER_SIDE + (channel * 2 + 1);
        int volume = registers[reg] & 0x0F;
        return VOLUME_TABLE[volume];
    }

    private void recordSample(int sample) {
        generatedSamples++;
        int abs = Math.abs(sample);
        if (abs > 0) {
            nonSilentSamples++;
            if (abs > peakAbsSample) {
                peakAbsSample = abs;
            }
        }
    }

    private String registerDump() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < registers.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(registers[i]);
        }
        return sb.toString();
    }

    /**
     * Mean of a ±1 square wave over [start, start+step], taken from its running integral. For
     * example, start 0.45 and step 0.1 give (0.45-0.45)/0.1 = 0, half high and half low.
     */
    private static double averageSquareWave(double startPhase, double phaseStep) {
        if (phaseStep <= 0.0) {
            return startPhase < 0.5 ? 1.0 : -1.0;
        }
        double endPhase = startPhase + phaseStep;
        return (squareIntegral(endPhase) - squareIntegral(startPhase)) / phaseStep;
    }

    private static double squareIntegral(double phase) {
        // The integral rises to 0.5 at mid-period and returns to 0, so wrapping the phase does not
        // change differences, even across whole periods.
        phase = wrapUnit(phase);
        return phase < 0.5 ? phase : (1.0 - phase);
    }

    /**
     * The >= 1.0 check catches rounding: for -1e-20, value minus floor(value) rounds to exactly
     * 1.0.
     */
    private static double wrapUnit(double value) {
        double wrapped = value - Math.floor(value);
        return wrapped >= 1.0 ? 0.0 : wrapped;
    }

    /**
     * Entry i is 10^(-2i/20), 2 dB per step; entry 0 is 1.0, entry 3 is about 0.501, and entry 15
     * is forced to 0.
     */
    private static double[] buildVolumeTable() {
        double[] table = new double[16];
        for (int i = 0; i < 15; i++) {
            table[i] = Math.pow(10.0, (-2.0 * i) / 20.0);
        }
        table[15] = 0.0;
        return table;
    }

    private static int clamp16(int sample) {
        if (sample < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        if (sample > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        return sample;
    }

    private static int noiseOutputFromBit(int bit) {
        return bit == 0 ? -1 : 1;
    }
}
