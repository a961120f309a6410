package core.mastersystem.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * SN76489 sound generator as built into the Sega VDP: three square-wave tone channels and one
 * noise channel with 2 dB attenuation steps. It is clocked with Z80 cycles; every 16 cycles the
 * channel counters step once. Output is 16-bit little-endian stereo at 44100 Hz, the same signal
 * on both sides, each sample the average level over its time slice.
 */
public final class Psg {
    private static final int SAMPLE_RATE_HZ = 44_100;
    private static final int CHANNELS = 2;
    private static final double CPU_CLOCK_HZ = 3_579_545.0;
    private static final double CYCLES_PER_SAMPLE = CPU_CLOCK_HZ / SAMPLE_RATE_HZ;
    private static final int CYCLES_PER_TICK = 16;
    /** The Sega variant uses a 16-bit shift register tapped at bits 0 and 3 for white noise. */
    private static final int NOISE_INITIAL = 0x8000;
    private static final int NOISE_WHITE_TAPS = 0x0009;
    /** Full volume on all four channels sums to 4 * 2000 = 8000. */
    private static final double CHANNEL_GAIN = 2000.0;
    private static final double[] VOLUME_TABLE = buildVolumeTable();
    private static final int STATE_MAGIC = 0x50534753; // PSGS
    private static final int STATE_VERSION = 1;

    /** Registers: tone 0, vol 0, tone 1, vol 1, tone 2, vol 2, noise control, vol 3. */
    private final int[] registers = new int[8];
    private final int[] counters = new int[4];
    /** +1 or -1 per channel; the noise entry follows bit 0 of the shift register. */
    private final int[] outputs = new int[4];
    private final ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream(8192);

    private int latchedRegister;
    private int noiseShift;
    private int tickRemainder;
    private double sampleCycles;
    private double sampleSum;
    private double sampleWeight;
    private boolean audioEnabled;
    /** Mixed level of the four channels, recomputed after every step and register write. */
    private double level;

    private long writeCount;
    private long audibleConfigCount;
    private long generatedSamples;
    private long nonSilentSamples;
    private int peakAbsSample;
    private int lastWrite;

    public Psg() {
        reset();
    }

    public void reset() {
        Arrays.fill(registers, 0);
        // Every channel starts fully attenuated.
        registers[1] = registers[3] = registers[5] = registers[7] = 0x0F;
        Arrays.fill(counters, 0);
        Arrays.fill(outputs, 1);
        latchedRegister = 0;
        noiseShift = NOISE_INITIAL;
        tickRemainder = 0;
        sampleCycles = 0.0;
        sampleSum = 0.0;
        sampleWeight = 0.0;
        writeCount = 0;
        audibleConfigCount = 0;
        generatedSamples = 0;
        nonSilentSamples = 0;
        peakAbsSample = 0;
        lastWrite = 0;
        audioBuffer.reset();
        level = currentLevel();
    }

    /**
     * A byte with bit 7 set latches register bits 4-6 and writes the low nibble; a byte with bit 7
     * clear writes the latched register (bits 4-9 of a tone period, or the whole value of the
     * others). Any write to the noise register restarts the shift register.
     */
    public void write(int value) {
        int data = value & 0xFF;
        writeCount++;
        lastWrite = data;
        int reg;
        if ((data & 0x80) != 0) {
            reg = (data >>> 4) & 0x07;
            latchedRegister = reg;
            if ((reg & 1) == 0 && reg != 6) {
                registers[reg] = (registers[reg] & 0x3F0) | (data & 0x0F);
            } else {
                registers[reg] = data & 0x0F;
            }
        } else {
            reg = latchedRegister;
            if ((reg & 1) == 0 && reg != 6) {
                registers[reg] = (registers[reg] & 0x00F) | ((data & 0x3F) << 4);
            } else {
                registers[reg] = data & 0x0F;
            }
        }
        if (reg == 6) {
            registers[6] &= 0x07;
            noiseShift = NOISE_INITIAL;
        }
        if (registers[1] != 0x0F || registers[3] != 0x0F || registers[5] != 0x0F || registers[7] != 0x0F) {
            audibleConfigCount++;
        }
        level = currentLevel();
    }

    /** Advances the chip by the given number of Z80 cycles. */
    public void clock(int cycles) {
        for (int i = 0; i < cycles; i++) {
            if (++tickRemainder >= CYCLES_PER_TICK) {
                tickRemainder = 0;
                tick();
                level = currentLevel();
            }
            if (!audioEnabled) {
                continue;
            }
            sampleSum += level;
            sampleWeight += 1.0;
            sampleCycles += 1.0;
            if (sampleCycles >= CYCLES_PER_SAMPLE) {
                sampleCycles -= CYCLES_PER_SAMPLE;
                emitSample((int) Math.round(sampleSum / sampleWeight));
                sampleSum = 0.0;
                sampleWeight = 0.0;
            }
        }
    }

    /** Turning output on or off drops buffered samples and the partial sample in progress. */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        sampleCycles = 0.0;
        sampleSum = 0.0;
        sampleWeight = 0.0;
        audioBuffer.reset();
    }

    public int audioSampleRateHz() {
        return SAMPLE_RATE_HZ;
    }

    public int audioChannelCount() {
        return CHANNELS;
    }

    /** Returns the interleaved stereo PCM produced since the last call and empties the buffer. */
    public byte[] drainAudioPcm16() {
        byte[] pcm = audioBuffer.toByteArray();
        audioBuffer.reset();
        return pcm;
    }

    public long writeCount() {
        return writeCount;
    }

    public long audibleConfigCount() {
        return audibleConfigCount;
    }

    public long generatedSamples() {
        return generatedSamples;
    }

    public long nonSilentSamples() {
        return nonSilentSamples;
    }

    public int peakAbsSample() {
        return peakAbsSample;
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            for (int value : registers) out.writeInt(value);
            for (int value : counters) out.writeInt(value);
            for (int value : outputs) out.writeInt(value);
            out.writeInt(latchedRegister);
            out.writeInt(noiseShift);
            out.writeInt(tickRemainder);
            out.writeDouble(sampleCycles);
            out.writeBoolean(audioEnabled);
            out.writeLong(writeCount);
            out.writeLong(audibleConfigCount);
            out.writeLong(generatedSamples);
            out.writeLong(nonSilentSamples);
            out.writeInt(peakAbsSample);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado PSG", e);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION) {
                throw new IllegalArgumentException("Estado PSG incompatible");
            }
            int[] savedRegisters = new int[registers.length];
            for (int i = 0; i < savedRegisters.length; i++) savedRegisters[i] = in.readInt() & 0x3FF;
            int[] savedCounters = new int[counters.length];
            for (int i = 0; i < savedCounters.length; i++) savedCounters[i] = Math.max(0, in.readInt() & 0x3FF);
            int[] savedOutputs = new int[outputs.length];
            for (int i = 0; i < savedOutputs.length; i++) savedOutputs[i] = in.readInt() >= 0 ? 1 : -1;
            int savedLatch = in.readInt() & 0x07;
            int savedShift = in.readInt() & 0xFFFF;
            int savedTick = Math.floorMod(in.readInt(), CYCLES_PER_TICK);
            double savedSampleCycles = in.readDouble();
            boolean savedEnabled = in.readBoolean();
            long savedWrites = in.readLong();
            long savedAudible = in.readLong();
            long savedGenerated = in.readLong();
            long savedNonSilent = in.readLong();
            int savedPeak = in.readInt();
            System.arraycopy(savedRegisters, 0, registers, 0, registers.length);
            System.arraycopy(savedCounters, 0, counters, 0, counters.length);
            System.arraycopy(savedOutputs, 0, outputs, 0, outputs.length);
            latchedRegister = savedLatch;
            noiseShift = savedShift == 0 ? NOISE_INITIAL : savedShift;
            tickRemainder = savedTick;
            sampleCycles = Double.isFinite(savedSampleCycles) ? Math.max(0.0, Math.min(CYCLES_PER_SAMPLE, savedSampleCycles)) : 0.0;
            sampleSum = 0.0;
            sampleWeight = 0.0;
            audioEnabled = savedEnabled;
            writeCount = savedWrites;
            audibleConfigCount = savedAudible;
            generatedSamples = savedGenerated;
            nonSilentSamples = savedNonSilent;
            peakAbsSample = savedPeak;
            audioBuffer.reset();
            level = currentLevel();
        } catch (IOException e) {
            throw new IllegalArgumentException("Estado PSG incompatible", e);
        }
    }

    public String debugSummary() {
        return String.format(
                "psg writes=%d audibleConfigs=%d samples=%d nonSilent=%d peak=%d last=%02X tone=%03X/%03X/%03X noise=%X vol=%X/%X/%X/%X",
                writeCount, audibleConfigCount, generatedSamples, nonSilentSamples, peakAbsSample, lastWrite,
                registers[0], registers[2], registers[4], registers[6],
                registers[1], registers[3], registers[5], registers[7]);
    }

    /**
     * One step of the channel counters (CPU clock / 16). Tone periods of 0 or 1 hold the output
     * high, which games use to play samples through the volume registers.
     */
    private void tick() {
        for (int channel = 0; channel < 3; channel++) {
            int period = registers[channel * 2];
            if (period <= 1) {
                outputs[channel] = 1;
                continue;
            }
            if (--counters[channel] <= 0) {
                counters[channel] = period;
                outputs[channel] = -outputs[channel];
            }
        }
        if (--counters[3] <= 0) {
            int rate = registers[6] & 0x03;
            counters[3] = rate == 3 ? Math.max(1, registers[4]) : 0x10 << rate;
            // The shift register advances on every other flip of the noise counter's output.
            outputs[3] = -outputs[3];
            if (outputs[3] > 0) {
                int feedback = (registers[6] & 0x04) != 0
                        ? Integer.bitCount(noiseShift & NOISE_WHITE_TAPS) & 1
                        : noiseShift & 1;
                noiseShift = (noiseShift >>> 1) | (feedback << 15);
            }
        }
    }

    private double currentLevel() {
        double mix = 0.0;
        for (int channel = 0; channel < 3; channel++) {
            mix += outputs[channel] * VOLUME_TABLE[registers[channel * 2 + 1] & 0x0F];
        }
        mix += ((noiseShift & 1) != 0 ? 1 : -1) * VOLUME_TABLE[registers[7] & 0x0F];
        return mix * CHANNEL_GAIN;
    }

    private void emitSample(int sample) {
        int clamped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        generatedSamples++;
        int abs = Math.abs(clamped);
        if (abs > 0) {
            nonSilentSamples++;
            peakAbsSample = Math.max(peakAbsSample, abs);
        }
        int low = clamped & 0xFF;
        int high = (clamped >>> 8) & 0xFF;
        for (int i = 0; i < CHANNELS; i++) {
            audioBuffer.write(low);
            audioBuffer.write(high);
        }
    }

    private static double[] buildVolumeTable() {
        double[] table = new double[16];
        for (int i = 0; i < 15; i++) {
            table[i] = Math.pow(10.0, (-2.0 * i) / 20.0);
        }
        table[15] = 0.0;
        return table;
    }
}
