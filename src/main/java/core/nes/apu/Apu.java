/*
 * Emulates the NES audio unit. CPU writes to $4000-$4017 update a register image, the
 * length-counter channels and the per-voice generators, and clock() advances every unit one CPU
 * cycle at a time. The frame counter sequencer calls back into this class to clock envelopes, the
 * triangle linear counter, length counters and sweeps, and to raise the frame IRQ. Voice levels
 * are mixed through nonlinear lookup tables, averaged between output samples and high-pass
 * filtered. The result is buffered as 16-bit stereo PCM for drainAudioPcm16. saveState and
 * loadState serialise all of this in one fixed field order.
 */
package core.nes.apu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.IntUnaryOperator;

public final class Apu {
    private static final int AUDIO_SAMPLE_RATE_HZ = 44_100;

    /**
     * Fractional count of CPU cycles per output sample. clock() adds 1 per cycle and subtracts
     * this value at each sample, keeping the remainder. Samples therefore come out after 40 or 41
     * cycles, and the average spacing matches this value.
     */
    private static final double CPU_CYCLES_PER_AUDIO_SAMPLE = 40.584421768707486D;
    /**
     * Multiplier that turns the clamped filter output in -1..1 into a signed 16-bit sample; for
     * example, 0.5 becomes 7500.
     */
    private static final double PCM_SCALE = 15_000.0D;
    /**
     * Feedback of the one-pole DC blocker in mixedVoltageToPcm. A value closer to 1 keeps more
     * low-frequency content.
     */
    private static final double PCM_DC_BLOCKER_FEEDBACK = 0.999D;

    /**
     * Bits of debugOutputMask. Clearing a bit drops that source from currentMixedVoltage; the
     * default keeps all six.
     */
    private static final int DEBUG_MASK_PULSE1 = 1;
    private static final int DEBUG_MASK_PULSE2 = 1 << 1;
    private static final int DEBUG_MASK_TRIANGLE = 1 << 2;
    private static final int DEBUG_MASK_NOISE = 1 << 3;
    private static final int DEBUG_MASK_DMC = 1 << 4;
    private static final int DEBUG_MASK_EXPANSION = 1 << 5;
    private static final int DEFAULT_DEBUG_OUTPUT_MASK =
            DEBUG_MASK_PULSE1 | DEBUG_MASK_PULSE2 | DEBUG_MASK_TRIANGLE | DEBUG_MASK_NOISE | DEBUG_MASK_DMC
                    | DEBUG_MASK_EXPANSION;

    /**
     * Both tables are built once at class load and indexed by currentMixedVoltage.
     */
    private static final double[] PULSE_MIX_TABLE = buildPulseMixTable();
    private static final double[] TND_MIX_TABLE = buildTndMixTable();

    /**
     * Header written first by saveState. loadState rejects any other magic and any version outside
     * MIN_STATE_VERSION..STATE_VERSION.
     */
    private static final int STATE_MAGIC = 0x4E415055;
    private static final int STATE_VERSION = 5;
    private static final int MIN_STATE_VERSION = 1;

    /**
     * Read once per instance from a system property. Integer.getInteger returns the default when
     * the property is absent or not a valid integer.
     */
    private final int debugOutputMask = Integer.getInteger("nelkano.nes.apuMask", DEFAULT_DEBUG_OUTPUT_MASK);
    /**
     * Image of $4000-$4017, indexed by address minus 0x4000.
     */
    private final byte[] registers = new byte[0x18];
    private final LengthCounterChannel pulse1 = new LengthCounterChannel(0x01, 32);
    private final LengthCounterChannel pulse2 = new LengthCounterChannel(0x02, 32);
    private final LengthCounterChannel triangle = new LengthCounterChannel(0x04, 128);
    private final LengthCounterChannel noise = new LengthCounterChannel(0x08, 32);
    private final FrameCounterSequencer frameCounter = new FrameCounterSequencer();
    /**
     * These callbacks are held in fields, so clock() passes the same instances to the sequencer on
     * every cycle instead of creating method references each time.
     */
    private final Runnable quarterFrameClock = this::clockQuarterFrameUnits;
    private final Runnable lengthCounterClock = this::clockLengthCounters;
    private final Runnable frameIrqSetter = this::setFrameIrqFlag;

    private final DmcChannel dmc = new DmcChannel();
    private final PulseVoice pulse1Voice = new PulseVoice(true);
    private final PulseVoice pulse2Voice = new PulseVoice(false);
    private final TriangleVoice triangleVoice = new TriangleVoice();
    private final NoiseVoice noiseVoice = new NoiseVoice();
    private final ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream(8192);

    /**
     * Optional; null means the mix has no expansion term.
     */
    private ExpansionAudioSource expansionAudioSource;
    private long cpuCycleCounter;
    private boolean frameIrqFlag;
    private boolean audioEnabled;
    /**
     * Counts cycles toward the next output sample. It is compared against
     * CPU_CYCLES_PER_AUDIO_SAMPLE and keeps its fractional remainder.
     */
    private double audioSampleAccumulator;
    /**
     * previousMixedSample and previousCoupledSample hold the DC blocker's last input and last
     * unclamped output.
     */
    private double previousMixedSample;
    private double previousCoupledSample;
    /**
     * Sum of the mixed voltages over integratedSampleCycles since the last emitted sample.
     * Dividing by the count gives a box-filtered sample.
     */
    private double integratedMixedSample;
    private int integratedSampleCycles;
    /**
     * When true, currentMixedVoltage redoes the table lookup. Every register, status, timer or
     * sequencer event that may change a voice level sets it.
     */
    private boolean baseVoltageDirty = true;
    private double cachedBaseVoltage;

    /**
     * Clears registers, every unit, the filter state and the PCM buffer. audioEnabled, the DMC
     * memory reader and the expansion source are kept, and loadState restores its saved fields
     * after calling this.
     */
    public void reset() {
        for (int i = 0; i < registers.length; i++) {
            registers[i] = 0;
        }
        pulse1.reset();
        pulse2.reset();
        triangle.reset();
        noise.reset();
        frameCounter.reset();
        dmc.reset();
        pulse1Voice.reset();
        pulse2Voice.reset();
        triangleVoice.reset();
        noiseVoice.reset();
        cpuCycleCounter = 0;
        frameIrqFlag = false;
        audioSampleAccumulator = 0.0D;
        previousMixedSample = 0.0D;
        previousCoupledSample = 0.0D;
        integratedMixedSample = 0.0D;
        integratedSampleCycles = 0;
        audioBuffer.reset();
        baseVoltageDirty = true;
    }

    /**
     * After masking to 16 bits, any address outside $4000-$4017 is ignored. In range, the byte is
     * stored in the image before it is routed. Writes to $4015 land in the default branch and are
     * only stored; channel enables go through writeStatus.
     */
    public void writeRegister(int addr, int value) {
        addr &= 0xFFFF;
        value &= 0xFF;

        if (addr < 0x4000 || addr > 0x4017) {
            return;
        }

        registers[addr - 0x4000] = (byte) value;
        baseVoltageDirty = true;

        switch (addr) {
            case 0x4000 -> {
                pulse1.setControl(value);
                pulse1Voice.setControl(value);
            }
            case 0x4001 -> pulse1Voice.setSweep(value);
            case 0x4002 -> pulse1Voice.setTimerLow(value);
            // $4003 reloads the pulse length counter and the high timer bits together; $4007 and
            // $400B do the same for their channels.
            case 0x4003 -> {
                pulse1.loadLength(value);
                pulse1Voice.setTimerHigh(value);
            }
            case 0x4004 -> {
                pulse2.setControl(value);
                pulse2Voice.setControl(value);
            }
            case 0x4005 -> pulse2Voice.setSweep(value);
            case 0x4006 -> pulse2Voice.setTimerLow(value);
            case 0x4007 -> {
                pulse2.loadLength(value);
                pulse2Voice.setTimerHigh(value);
            }
            case 0x4008 -> {
                triangle.setControl(value);
                triangleVoice.setControl(value);
            }
            case 0x400A -> triangleVoice.setTimerLow(value);
            case 0x400B -> {
                triangle.loadLength(value);
                triangleVoice.setTimerHigh(value);
            }
            case 0x400C -> {
                noise.setControl(value);
                noiseVoice.setControl(value);
            }
            case 0x400E -> noiseVoice.setPeriod(value);
            case 0x400F -> {
                noise.loadLength(value);
                // $400F reloads the noise length counter and restarts the noise voice.
                noiseVoice.restart();
            }
            case 0x4010 -> dmc.writeControl(value);
            case 0x4011 -> dmc.writeDirectLoad(value);
            case 0x4012 -> dmc.writeSampleAddress(value);
            case 0x4013 -> dmc.writeSampleLength(value);
            case 0x4017 -> writeFrameCounter(value);
            default -> {
                // All remaining APU registers are mirrored into the local register image only.
            }
        }
    }

    /**
     * Bits 0-3 enable pulse 1, pulse 2, triangle and noise in both the length channel and the
     * voice. Bit 4 starts or stops the DMC, and that call also clears the DMC IRQ flag.
     */
    public void writeStatus(int value) {
        baseVoltageDirty = true;
        registers[0x15] = (byte) (value & 0xFF);
        pulse1.setEnabled((value & 0x01) != 0);
        pulse2.setEnabled((value & 0x02) != 0);
        triangle.setEnabled((value & 0x04) != 0);
        noise.setEnabled((value & 0x08) != 0);
        pulse1Voice.setEnabled((value & 0x01) != 0);
        pulse2Voice.setEnabled((value & 0x02) != 0);
        triangleVoice.setEnabled((value & 0x04) != 0);
        noiseVoice.setEnabled((value & 0x08) != 0);
        dmc.writeStatus((value & 0x10) != 0);
    }

    /**
     * Combines the channel status bits with the frame IRQ (bit 6) and the DMC IRQ (bit 7, 0x80).
     * The read acknowledges only the frame IRQ, which is cleared after the value is built. The DMC
     * flag stays set until $4015 or $4010 clears it.
     */
    public int readStatus() {
        int status = pulse1.statusBit()
                | pulse2.statusBit()
                | triangle.statusBit()
                | noise.statusBit()
                | dmc.statusBit();
        if (frameIrqFlag) {
            status |= 1 << 6;
        }
        status |= dmc.irqBit();
        frameIrqFlag = false;
        return status & 0xFF;
    }

    /**
     * The APU drives the CPU's IRQ line while the frame or DMC interrupt flag is set.
     */
    public boolean isIrqAsserted() {
        return frameIrqFlag || dmc.irqBit() != 0;
    }

    /**
     * Order within each cycle: the frame sequencer runs first, so envelope and length updates
     * apply before that cycle's timers run. Triangle, noise and DMC timers run every cycle. Any
     * unit that reports a level change marks the mix dirty.
     */
    public void clock(int cycles) {
        for (int i = 0; i < cycles; i++) {
            cpuCycleCounter++;
            frameCounter.onCpuCycle(cpuCycleCounter, quarterFrameClock, lengthCounterClock, frameIrqSetter);
            if (triangleVoice.clockTimer(triangle.isActive())) {
                baseVoltageDirty = true;
            }
            if (noiseVoice.clockTimer()) {
                baseVoltageDirty = true;
            }
            // Pulse timers run only when the counter is even, which is half the CPU rate.
            if ((cpuCycleCounter & 1L) == 0L) {
                if (pulse1Voice.clockTimer()) {
                    baseVoltageDirty = true;
                }
                if (pulse2Voice.clockTimer()) {
                    baseVoltageDirty = true;
                }
            }
            if (dmc.clock()) {
                baseVoltageDirty = true;
            }
            // When audio is off the whole sampling path is skipped, so emulation continues without
            // producing PCM.
            if (audioEnabled) {
                integratedMixedSample += currentMixedVoltage();
                integratedSampleCycles++;
                audioSampleAccumulator += 1.0D;
                if (audioSampleAccumulator >= CPU_CYCLES_PER_AUDIO_SAMPLE) {
                    audioSampleAccumulator -= CPU_CYCLES_PER_AUDIO_SAMPLE;
                    // Emits the mean voltage over the cycles since the last sample, then starts a
                    // new sum.
                    writeMixedSample(integratedSampleCycles == 0
                            ? currentMixedVoltage()
                            : integratedMixedSample / integratedSampleCycles);
                    integratedMixedSample = 0.0D;
                    integratedSampleCycles = 0;
                }
            }
        }
    }

    /**
     * In either direction, resets sample timing, filter history, the averaging sum and buffered
     * PCM, so output restarts from a fresh state.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        baseVoltageDirty = true;
        this.audioEnabled = audioEnabled;
        audioSampleAccumulator = 0.0D;
        previousMixedSample = 0.0D;
        previousCoupledSample = 0.0D;
        integratedMixedSample = 0.0D;
        integratedSampleCycles = 0;
        audioBuffer.reset();
    }

    /**
     * Gives the DMC the CPU bus it fetches sample bytes from ($8000-$FFFF).
     */
    public void setDmcMemoryReader(IntUnaryOperator memoryReader) {
        dmc.setMemoryReader(memoryReader);
    }

    public void setExpansionAudioSource(ExpansionAudioSource expansionAudioSource) {
        this.expansionAudioSource = expansionAudioSource;
        baseVoltageDirty = true;
    }

    public int audioSampleRateHz() {
        return AUDIO_SAMPLE_RATE_HZ;
    }

    /**
     * Returns all PCM produced since the last drain, four bytes per stereo frame, and empties the
     * buffer. The array is empty when nothing was produced.
     */
    public byte[] drainAudioPcm16() {
        byte[] audio = audioBuffer.toByteArray();
        audioBuffer.reset();
        return audio;
    }

    /**
     * The field order here must match loadState exactly. Any exception is rethrown as
     * IllegalStateException.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(STATE_MAGIC);
            data.writeInt(STATE_VERSION);
            data.writeInt(registers.length);
            data.write(registers);
            data.writeLong(cpuCycleCounter);
            data.writeBoolean(frameIrqFlag);
            data.writeBoolean(audioEnabled);
            data.writeDouble(audioSampleAccumulator);
            data.writeDouble(previousMixedSample);
            data.writeDouble(previousCoupledSample);
            data.writeDouble(integratedMixedSample);
            data.writeInt(integratedSampleCycles);

            pulse1.writeState(data);
            pulse2.writeState(data);
            triangle.writeState(data);
            noise.writeState(data);
            frameCounter.writeState(data);
            dmc.writeState(data);
            pulse1Voice.writeState(data);
            pulse2Voice.writeState(data);
            triangleVoice.writeState(data);
            noiseVoice.writeState(data);

            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo guardar estado APU NES", e);
        }
    }

    /**
     * Header and sample-timing fields are read into locals first, because reset() below would
     * clear them. Any failure, including a short stream, is rethrown as IllegalArgumentException.
     */
    public void loadState(byte[] state) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(state));
            int magic = data.readInt();
            int version = data.readInt();
            if (magic != STATE_MAGIC || version < MIN_STATE_VERSION || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado APU NES incompatible");
            }

            // A negative size throws here. Saved bytes beyond 0x18 are skipped, and a shorter
            // image leaves the remaining registers zero.
            int size = data.readInt();
            byte[] saved = new byte[size];
            data.readFully(saved);
            long savedCycleCounter = data.readLong();
            boolean savedFrameIrqFlag = data.readBoolean();
            boolean savedAudioEnabled = data.readBoolean();
            double savedAudioSampleAccumulator = data.readDouble();

            reset();
            cpuCycleCounter = savedCycleCounter;
            frameIrqFlag = savedFrameIrqFlag;
            audioEnabled = savedAudioEnabled;
            audioSampleAccumulator = savedAudioSampleAccumulator;
            // Version 2 and later copy the register image raw and let each unit read its own saved
            // state. Version 3 adds the averaging fields.
            if (version >= 2) {
                for (int i = 0; i < size && i < registers.length; i++) {
                    registers[i] = saved[i];
                }
                previousMixedSample = data.readDouble();
                previousCoupledSample = data.readDouble();
                if (version >= 3) {
                    integratedMixedSample = data.readDouble();
                    // Clamped so that a corrupt negative count cannot drive the averaging divisor
                    // below zero.
                    integratedSampleCycles = Math.max(0, data.readInt());
                }
                pulse1.readState(data);
                pulse2.readState(data);
                triangle.readState(data);
                noise.readState(data);
                // The frame counter and DMC receive the version so they can read older layouts.
                frameCounter.readState(data, version);
                dmc.readState(data, version);
                pulse1Voice.readState(data);
                pulse2Voice.readState(data);
                triangleVoice.readState(data);
                noiseVoice.readState(data);
            } else {
                for (int i = 0; i < size && i < registers.length; i++) {
                    int addr = 0x4000 + i;
                    int value = saved[i] & 0xFF;
                    if (addr == 0x4015) {
                        writeStatus(value);
                    } else {
                        writeRegister(addr, value);
                    }
                    registers[i] = (byte) value;
                }
                previousMixedSample = 0.0D;
                previousCoupledSample = 0.0D;
            }
            audioBuffer.reset();
            baseVoltageDirty = true;
        } catch (Exception e) {
            throw new IllegalArgumentException("No se pudo cargar estado APU NES", e);
        }
    }

    /**
     * Bit 6 set clears any pending frame IRQ at once. The sequencer receives the current cycle
     * count along with the value.
     */
    private void writeFrameCounter(int value) {
        if ((value & 0x40) != 0) {
            frameIrqFlag = false;
        }
        frameCounter.configure(value, cpuCycleCounter);
    }

    private void clockQuarterFrameUnits() {
        baseVoltageDirty = true;
        pulse1Voice.clockEnvelope();
        pulse2Voice.clockEnvelope();
        triangleVoice.clockLinearCounter();
        noiseVoice.clockEnvelope();
    }

    private void clockLengthCounters() {
        baseVoltageDirty = true;
        pulse1.clockLength();
        pulse2.clockLength();
        triangle.clockLength();
        noise.clockLength();
        pulse1Voice.clockSweep();
        pulse2Voice.clockSweep();
    }

    /**
     * Frame IRQ is latched only while the sequencer's inhibit is clear.
     */
    private void setFrameIrqFlag() {
        if (!frameCounter.isIrqInhibit()) {
            frameIrqFlag = true;
        }
    }

    /**
     * The sum of both pulse levels indexes PULSE_MIX_TABLE, and the packed triangle/noise/DMC
     * index reads TND_MIX_TABLE. This sum is cached until something marks it dirty. The expansion
     * term is outside that cache and is sampled on every call, scaled by 0.22, and the total is
     * clamped to -1..1.
     */
    private double currentMixedVoltage() {
        if (baseVoltageDirty) {
            int pulseLevel = ((debugOutputMask & DEBUG_MASK_PULSE1) != 0 ? pulse1Voice.outputLevel(pulse1.isActive()) : 0)
                    + ((debugOutputMask & DEBUG_MASK_PULSE2) != 0 ? pulse2Voice.outputLevel(pulse2.isActive()) : 0);
            int triangleLevel = (debugOutputMask & DEBUG_MASK_TRIANGLE) != 0 ? triangleVoice.outputLevel(triangle.isActive()) : 0;
            int noiseLevel = (debugOutputMask & DEBUG_MASK_NOISE) != 0 ? noiseVoice.outputLevel(noise.isActive()) : 0;
            int dmcLevel = (debugOutputMask & DEBUG_MASK_DMC) != 0 ? dmc.mixedOutputLevel() : 0;
            cachedBaseVoltage = PULSE_MIX_TABLE[pulseLevel] + TND_MIX_TABLE[tndIndex(triangleLevel, noiseLevel, dmcLevel)];
            baseVoltageDirty = false;
        }
        double voltage = cachedBaseVoltage;
        if ((debugOutputMask & DEBUG_MASK_EXPANSION) != 0 && expansionAudioSource != null) {
            voltage += expansionAudioSource.sample(AUDIO_SAMPLE_RATE_HZ) * 0.22D;
        }
        return Math.max(-1.0D, Math.min(1.0D, voltage));
    }

    private void writeMixedSample(double mixedSample) {
        writeLittleEndianStereo(mixedVoltageToPcm(mixedSample));
    }

    /**
     * Computes y = x - previous x + 0.999 * previous y, which removes any constant offset. For a
     * step from 0 to 0.4, the output is 0.4, then 0.3996, and it keeps decaying. The feedback
     * stores the unclamped value; only the returned sample is clamped.
     */
    private short mixedVoltageToPcm(double mixedSample) {
        double highPassed = mixedSample - previousMixedSample + previousCoupledSample * PCM_DC_BLOCKER_FEEDBACK;
        previousMixedSample = mixedSample;
        previousCoupledSample = highPassed;
        highPassed = Math.max(-1.0D, Math.min(1.0D, highPassed));
        return (short) Math.round(highPassed * PCM_SCALE);
    }

    /**
     * Writes the same sample to left and right, low byte first. For example, -2 becomes FE FF FE
     * FF.
     */
    private void writeLittleEndianStereo(short sample) {
        int value = sample & 0xFFFF;
        int low = value & 0xFF;
        int high = (value >>> 8) & 0xFF;
        audioBuffer.write(low);
        audioBuffer.write(high);
        audioBuffer.write(low);
        audioBuffer.write(high);
    }

    /**
     * Index 0 stays 0 because the loop starts at 1, which avoids dividing by zero. For i = 30:
     * 8128/30 + 100 = 370.93, and 95.88/370.93 ≈ 0.2585.
     */
    private static double[] buildPulseMixTable() {
        double[] table = new double[31];
        for (int i = 1; i < table.length; i++) {
            table[i] = 95.88D / ((8128.0D / i) + 100.0D);
        }
        return table;
    }

    /**
     * 16*16*128 entries cover every tndIndex value. The denominator is zero only when all three
     * levels are zero. For triangle 15 alone: 1/(15/8227) + 100 = 648.47, and 159.79/648.47 ≈
     * 0.2464.
     */
    private static double[] buildTndMixTable() {
        double[] table = new double[16 * 16 * 128];
        for (int triangle = 0; triangle < 16; triangle++) {
            for (int noise = 0; noise < 16; noise++) {
                for (int dmc = 0; dmc < 128; dmc++) {
                    double denominator = triangle / 8227.0D + noise / 12241.0D + dmc / 22638.0D;
                    table[tndIndex(triangle, noise, dmc)] = denominator == 0.0D
                            ? 0.0D
                            : 159.79D / ((1.0D / denominator) + 100.0D);
                }
            }
        }
        return table;
    }

    /**
     * Packs triangle into bits 11-14, noise into 7-10 and DMC into 0-6. The masks keep any input
     * within 0..32767; for example, (15, 15, 127) gives 32767.
     */
    private static int tndIndex(int triangle, int noise, int dmc) {
        return ((triangle & 0x0F) << 11) | ((noise & 0x0F) << 7) | (dmc & 0x7F);
    }
}
