/*
 * Emulates a four-channel sound unit: two square-wave channels (the first with a frequency sweep),
 * a wave channel that plays 4-bit samples from RAM, and a noise channel driven by a 15-bit shift
 * register. Register reads and writes for addresses 0x10-0x3F are mapped into one shared array
 * that all four inner channel classes read directly. tick() splits elapsed clocks into chunks that
 * end at frame-sequencer and sample boundaries. In each chunk it advances channel timers, clocks
 * length, sweep and envelope units every 8192 clocks (512 Hz), and mixes a stereo sample about
 * 44100 times per second. Callers collect the 16-bit PCM with drainPcm16; the PCM buffer is
 * transient and is recreated empty on deserialization.
 */
package core.gameboy.shared.apu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;

public final class Apu implements Serializable {

    /**
     * Output rate: sampleCounter gains n * SAMPLE_RATE per chunk and a sample is emitted each time
     * it passes CPU_CLOCK, so one sample comes about every 95.1 clocks.
     */
    public static final int SAMPLE_RATE = 44_100;

    /**
     * System clocks per second; 4_194_304 / 8192 gives 512 frame-sequencer steps per second.
     */
    private static final int CPU_CLOCK = 4_194_304;

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Eight-step duty waveforms read from bit 7 down by dutyStep; the 1, 2, 4 and 6 set bits give
     * 12.5%, 25%, 50% and 75% high time.
     */
    private static final int[] DUTY = {
            0b0000_0001,
            0b1000_0001,
            0b1000_0111,
            0b0111_1110
    };

    /**
     * Indexed by the low 3 bits of regs[0x12], then shifted left by its high nibble in
     * noisePeriod.
     */
    private static final int[] NOISE_DIVISORS = {8, 16, 32, 48, 64, 80, 96, 112};
    /**
     * Register file at index addr - 0x10: indices 0x00-0x1F hold NR10 through 0x2F, and 0x20-0x2F
     * hold the 16 bytes of wave RAM.
     */
    private final int[] regs = new int[48];
    /**
     * The true flag makes this channel use register base 0x00 and enables its sweep; square2 uses
     * base 0x05 and ignores sweep.
     */
    private final Square square1 = new Square(true);
    private final Square square2 = new Square(false);
    private final Wave wave = new Wave();
    private final Noise noise = new Noise();
    /**
     * Selects CGB behaviour: lengths are cleared on power-off, length writes are dropped while
     * off, wave RAM has no access window, and wave retrigger does not corrupt RAM.
     */
    private boolean cgb;

    /**
     * Mirrors NR52 bit 7; while false, channel timers and the frame sequencer do not run, and most
     * register writes are dropped.
     */
    private boolean powered;
    /**
     * Clocks since the last sequencer step, kept in 0-8191; bit 12 marks the upper half of that
     * span and is tested on DIV reset and on power-on.
     */
    private int frameCounter;
    /**
     * The sequencer step (0-7) that runs next; odd values mean the next step clocks no length
     * counters, which reloadLength and extraLengthClock use.
     */
    private int frameStep;
    /**
     * Fixed-point sample accumulator in units of SAMPLE_RATE per clock; it is below CPU_CLOCK at
     * the end of each tick chunk.
     */
    private int sampleCounter;
    private transient ByteArrayOutputStream pcm = new ByteArrayOutputStream(8192);

    public Apu() {
        this(false);
    }

    /**
     * reset() sets power, mixer defaults and idle channels, so the cgb flag only changes later
     * behaviour.
     */
    public Apu(boolean cgb) {
        this.cgb = cgb;
        reset();
    }

    /**
     * Toggles the differences that are specific to Game Boy Color APU hardware.
     * <p>
     * Parameters:
     * - cgb: whether APU quirks for CGB are enabled.
     */
    public void setCgbMode(boolean cgb) {
        this.cgb = cgb;
    }

    /**
     * Seeds the APU frame sequencer from the System DIV counter.
     * <p>
     * Parameters:
     * - phase: DIV counter value used to derive the next 512 Hz step.
     */
    public void setDividerPhase(int phase) {
        // Keeps the low 13 bits, the position within one 8192-clock step; e.g. phase 0x2345 gives
        // 837, so the next step comes after 8192 - 837 = 7355 clocks.
        frameCounter = phase & 8191;
    }

    /**
     * Resets the APU copy of the DIV counter after a CPU write to DIV.
     */
    public void resetDivider() {
        // Clearing the counter while bit 12 is set counts as the edge that steps the sequencer, so
        // one step runs early; in the lower half no step runs.
        if (powered && (frameCounter & 4096) != 0) {
            clockFrameSequencer();
        }
        frameCounter = 0;
    }

    /**
     * Reads the current 4-bit PCM outputs from CH1 and CH2.
     * <p>
     * Returns:
     * CH1 on bits 0-3 and CH2 on bits 4-7.
     */
    public int readPcm12() {
        // Each digitalOutput is in 0-15, so the two nibbles fit in one byte.
        return square1.digitalOutput() | (square2.digitalOutput() << 4);
    }

    /**
     * Reads the current 4-bit PCM outputs from CH3 and CH4.
     * <p>
     * Returns:
     * CH3 on bits 0-3 and CH4 on bits 4-7.
     */
    public int readPcm34() {
        return wave.digitalOutput() | (noise.digitalOutput() << 4);
    }

    /**
     * Clears every register including wave RAM, powers on, and loads NR50 = 0x77 (both master
     * volumes 7) and NR51 = 0xF3 (channels 1-2 right, all four left).
     */
    public void reset() {
        for (int i = 0; i < regs.length; i++) {
            regs[i] = 0;
        }

        powered = true;
        regs[0x14] = 0x77;
        regs[0x15] = 0xF3;
        regs[0x16] = 0xF1;
        sampleCounter = 0;
        frameCounter = 0;
        frameStep = 0;
        square1.disable();
        square2.disable();
        wave.disable();
        noise.disable();
        pcm.reset();
    }

    /**
     * Reads an APU register.
     * <p>
     * Parameters:
     * - addr: APU register address.
     * <p>
     * Returns:
     * The register value, including forced high bits and writable channel state.
     */
    public int read(int addr) {
        // Only the low 7 bits select the register, so 0xFF26 and 0x26 both reach NR52; anything
        // outside 0x10-0x3F reads as 0xFF.
        int reg = addr & 0x7F;
        if (reg < 0x10 || reg > 0x3F) {
            return 0xFF;
        }

        // Built from live state, not regs: bit 7 is power, bits 0-3 are the channel enabled flags,
        // and bits 4-6 always read as 1.
        if (reg == 0x26) {
            return (powered ? 0x80 : 0) |
                    (square1.enabled ? 0x01 : 0) |
                    (square2.enabled ? 0x02 : 0) |
                    (wave.enabled ? 0x04 : 0) |
                    (noise.enabled ? 0x08 : 0) |
                    0x70;
        }

        // Wave RAM goes through the channel, which may expose a different byte while it is
        // playing.
        if (reg >= 0x30) {
            return wave.readWaveRam(reg - 0x30);
        }

        // Each case ORs in the bits that always read as 1; e.g. NR11 ORs 0x3F, so only the duty
        // bits show. Registers 0x13, 0x15, 0x18, 0x1B, 0x1D, 0x1F, 0x20 and 0x27-0x2F fall to the
        // default and read 0xFF.
        return switch (reg) {
            case 0x10 -> 0x80 | regs[0x00];
            case 0x11 -> 0x3F | regs[0x01];
            case 0x12 -> regs[0x02];
            case 0x14 -> 0xBF | regs[0x04];
            case 0x16 -> 0x3F | regs[0x06];
            case 0x17 -> regs[0x07];
            case 0x19 -> 0xBF | regs[0x09];
            case 0x1A -> 0x7F | regs[0x0A];
            case 0x1C -> 0x9F | regs[0x0C];
            case 0x1E -> 0xBF | regs[0x0E];
            case 0x21 -> regs[0x11];
            case 0x22 -> regs[0x12];
            case 0x23 -> 0xBF | regs[0x13];
            case 0x24 -> regs[0x14];
            case 0x25 -> regs[0x15];
            default -> 0xFF | regs[reg - 0x10];
        };
    }

    /**
     * Writes an APU register.
     * <p>
     * Parameters:
     * - addr: APU register address.
     * - value: byte to write.
     * <p>
     * Returns:
     * Nothing. DMG length registers remain writable while the APU is powered off.
     */
    public void write(int addr, int value) {
        int reg = addr & 0x7F;
        int data = value & 0xFF;
        if (reg < 0x10 || reg > 0x3F) {
            return;
        }

        if (reg == 0x26) {
            // Only bit 7 is writable; the channel flags in bits 0-3 cannot be set this way.
            boolean wantPower = (value & 0x80) != 0;
            if (!wantPower && powered) {
                // Power-off clears indices 0x00-0x1F but not wave RAM; the four length counters
                // are saved because disable() zeroes them, and on DMG they are put back.
                int saved1 = square1.length;
                int saved2 = square2.length;
                int saved3 = wave.length;
                int saved4 = noise.length;
                for (int i = 0; i < 0x20; i++) {
                    regs[i] = 0;
                }
                powered = false;
                square1.disable();
                square2.disable();
                wave.disable();
                noise.disable();
                if (!cgb) {
                    square1.length = saved1;
                    square2.length = saved2;
                    wave.length = saved3;
                    noise.length = saved4;
                }
                return;
            }
            if (wantPower && !powered) {
                powered = true;
                // With bit 12 set, the first step runs as step 7 (envelope only, no length clock)
                // and wraps to 0; otherwise the first step is 0, which clocks lengths.
                frameStep = (frameCounter & 0x1000) != 0 ? 7 : 0;
            }
            return;
        }

        // While off, DMG still accepts length registers, keeping only their length bits: NR11/NR21
        // store bits 0-5 (duty dropped) and NR31/NR41 the whole byte. Wave RAM stays writable
        // because this branch excludes 0x30 and above.
        if (!powered && reg < 0x30) {
            if (cgb || !isLengthRegister(reg)) {
                return;
            }
            regs[reg - 0x10] = lengthRegisterValue(reg, data);
            updateLengthFromRegister(reg);
            return;
        }
        if (reg >= 0x30) {
            wave.writeWaveRam(reg - 0x30, data);
            return;
        }

        // The previous value is needed for the edge checks below: negate bit cleared, and
        // length-enable bit rising.
        int oldValue = regs[reg - 0x10];
        regs[reg - 0x10] = data;
        // A length write reloads the counter at once: e.g. NR11 = 0x3F leaves 64 - 63 = 1 step,
        // and 0 loads the full 64 through setLength.
        if (isLengthRegister(reg)) {
            updateLengthFromRegister(reg);
        }

        switch (reg) {
            case 0x10:
                // Clearing the negate bit after a sweep calculation has subtracted disables
                // channel 1.
                if ((oldValue & 0x08) != 0 && (value & 0x08) == 0 && square1.sweepNegateUsed) {
                    square1.enabled = false;
                }
                break;
            case 0x12:
                // Bits 3-7 all zero means initial volume 0 with a decreasing envelope; the channel
                // stops now, and trigger() also leaves it off.
                if ((value & 0xF8) == 0) {
                    square1.enabled = false;
                }
                break;
            case 0x14:
                // The extra clock runs before trigger, so a length that reaches 0 here is reloaded
                // by a trigger in the same write.
                if (extraLengthClock(oldValue, data)) {
                    square1.clockLength();
                }
                if ((value & 0x80) != 0) {
                    square1.trigger();
                }
                break;
            case 0x17:
                if ((value & 0xF8) == 0) {
                    square2.enabled = false;
                }
                break;
            case 0x19:
                if (extraLengthClock(oldValue, data)) {
                    square2.clockLength();
                }
                if ((value & 0x80) != 0) {
                    square2.trigger();
                }
                break;
            case 0x1A:
                // Clearing NR30 bit 7 stops the wave channel; a later trigger re-reads this bit.
                if ((value & 0x80) == 0) {
                    wave.enabled = false;
                }
                break;
            case 0x1E:
                if (extraLengthClock(oldValue, data)) {
                    wave.clockLength();
                }
                if ((value & 0x80) != 0) {
                    wave.trigger();
                }
                break;
            case 0x21:
                if ((value & 0xF8) == 0) {
                    noise.enabled = false;
                }
                break;
            case 0x23:
                if (extraLengthClock(oldValue, data)) {
                    noise.clockLength();
                }
                if ((value & 0x80) != 0) {
                    noise.trigger();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when the length-enable bit 6 rises while the next step is odd and clocks no
     * length; e.g. old 0x00, new 0x40 at frameStep 3 gives true.
     */
    private boolean extraLengthClock(int oldValue, int newValue) {
        return (oldValue & 0x40) == 0 && (newValue & 0x40) != 0 && (frameStep & 1) != 0;
    }

    /**
     * Gives one step less when length is enabled and the next step is odd; e.g. base 64 with bit 6
     * set at frameStep 1 gives 63.
     */
    private int reloadLength(int base, int regValue) {
        return ((regValue & 0x40) != 0 && (frameStep & 1) != 0) ? base - 1 : base;
    }

    /**
     * Period 0 is loaded as 8; one is added when step 7, which clocks envelopes, runs next. E.g.
     * period 3 at frameStep 7 gives 4.
     */
    private int reloadEnvelope(int nr2Bits) {
        int period = nr2Bits == 0 ? 8 : nr2Bits;
        return period + (frameStep == 7 ? 1 : 0);
    }

    /**
     * Square and noise lengths are 64 minus the low 6 bits, wave is 256 minus the full byte; e.g.
     * NR31 = 0xFF gives 1.
     */
    private void updateLengthFromRegister(int reg) {
        switch (reg) {
            case 0x11 -> square1.setLength(64 - (regs[0x01] & 0x3F));
            case 0x16 -> square2.setLength(64 - (regs[0x06] & 0x3F));
            case 0x1B -> wave.setLength(256 - (regs[0x0B] & 0xFF));
            case 0x20 -> noise.setLength(64 - (regs[0x10] & 0x3F));
            default -> {
            }
        }
    }

    /**
     * Advances the APU by a number of system clocks.
     * <p>
     * Parameters:
     * - cycles: number of system clocks to consume.
     * <p>
     * Returns:
     * Nothing. Output goes into the byte stream returned by drainPcm16.
     */
    public void tick(int cycles) {
        tick(cycles, true);
    }

    /**
     * Advances the APU and optionally bypasses PCM sample generation.
     * <p>
     * Parameters:
     * - cycles: number of system clocks to consume.
     * - keepPcm: whether generated samples should be appended to the output stream.
     * <p>
     * Returns:
     * Nothing. Disabling PCM skips mixer work.
     */
    public void tick(int cycles, boolean keepPcm) {
        while (cycles > 0) {
            // Each chunk ends no later than the next sequencer step, so channels tick up to that
            // point before lengths, sweep and envelopes are clocked.
            int n = Math.min(cycles, 8192 - frameCounter);
            // Samples are emitted about every 95.11 CPU cycles. Clamp the step so that it
            // ends at the next sample boundary.
            if (n > 95 || sampleCounter + n * SAMPLE_RATE >= CPU_CLOCK) {
                // Ceiling division gives the clocks needed to reach the next sample, so at most
                // one sample is emitted per chunk; from sampleCounter 0 this is (4194304 + 44099)
                // / 44100 = 96.
                n = Math.min(n, (CPU_CLOCK - sampleCounter + SAMPLE_RATE - 1) / SAMPLE_RATE);
            }
            // Channels only advance while powered, but frameCounter and sampleCounter keep
            // running, so the sequencer phase and output timing hold while off.
            if (powered) {
                square1.tick(n);
                square2.tick(n);
                wave.tick(n);
                noise.tick(n);
            }
            frameCounter += n;
            if (frameCounter >= 8192) {
                frameCounter -= 8192;
                if (powered) {
                    clockFrameSequencer();
                }
            }
            // n is at most 8192, so n * SAMPLE_RATE is at most 361,267,200 and stays within int.
            sampleCounter += n * SAMPLE_RATE;
            if (sampleCounter >= CPU_CLOCK) {
                sampleCounter -= CPU_CLOCK;
                if (keepPcm) {
                    writeSample();
                }
            }
            cycles -= n;
        }
    }

    /**
     * Returns and clears produced little-endian signed 16-bit stereo PCM bytes.
     */
    public byte[] drainPcm16() {
        // Each stereo frame is 4 bytes: left then right, low byte first.
        byte[] out = pcm.toByteArray();
        pcm.reset();
        return out;
    }

    /**
     * Length counters clock on steps 0, 2, 4 and 6 (256 Hz), sweep on 2 and 6 (128 Hz), and
     * envelopes on 7 (64 Hz).
     */
    private void clockFrameSequencer() {
        if ((frameStep & 1) == 0) {
            square1.clockLength();
            square2.clockLength();
            wave.clockLength();
            noise.clockLength();
        }
        if (frameStep == 2 || frameStep == 6) {
            square1.clockSweep();
        }
        if (frameStep == 7) {
            square1.clockEnvelope();
            square2.clockEnvelope();
            noise.clockEnvelope();
        }
        frameStep = (frameStep + 1) & 7;
    }

    private void writeSample() {
        // NR51 bits 0-3 route channels 1-4 to the right side, bits 4-7 to the left.
        int nr51 = regs[0x15];
        int c1 = square1.output();
        int c2 = square2.output();
        int c3 = wave.output();
        int c4 = noise.output();

        int right = 0;
        if ((nr51 & 0x01) != 0) right += c1;
        if ((nr51 & 0x02) != 0) right += c2;
        if ((nr51 & 0x04) != 0) right += c3;
        if ((nr51 & 0x08) != 0) right += c4;

        int left = 0;
        if ((nr51 & 0x10) != 0) left += c1;
        if ((nr51 & 0x20) != 0) left += c2;
        if ((nr51 & 0x40) != 0) left += c3;
        if ((nr51 & 0x80) != 0) left += c4;

        int nr50 = regs[0x14];
        // Master volume v (0-7) scales by (v + 1) / 4; e.g. four channels at +15 sum to 60, and
        // volume 7 gives 60 * 8 / 4 = 120, which becomes 30720 after * 256.
        left = left * (((nr50 & 0xFF) >> 4 & 7) + 1) / 4;
        right = right * ((nr50 & 7) + 1) / 4;

        writePcm(clamp(left * 256));
        writePcm(clamp(right * 256));
        // 176400 bytes is 44100 frames of 4 bytes, one second; if drainPcm16 is not called by
        // then, all buffered audio is discarded.
        if (pcm.size() > 176400) {
            pcm.reset();
        }
    }

    /**
     * Little-endian: the low byte is written first, then the high byte.
     */
    private void writePcm(int sample) {
        pcm.write(sample & 0xFF);
        pcm.write((sample >> 8) & 0xFF);
    }

    /**
     * 11-bit frequency: the low 3 bits of NRx4 above the NRx3 byte; e.g. hi 0x05 and lo 0x00 give
     * 0x500 = 1280.
     */
    private int frequency(int lo, int hi) {
        return ((regs[hi] & 7) << 8) | regs[lo];
    }

    private int squarePeriod(int lo, int hi) {
        // Clocks per duty step, at least 4; frequency 1280 gives (2048 - 1280) * 4 = 3072, so an
        // 8-step cycle of 24576 clocks is about 170.7 Hz.
        return Math.max(4, (2048 - frequency(lo, hi)) * 4);
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // pcm is transient, so it is rebuilt empty; samples buffered before serialization are not
        // restored.
        pcm = new ByteArrayOutputStream(8192);
    }

    private int clamp(int value) {
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        return value;
    }

    private boolean isLengthRegister(int reg) {
        return reg == 0x11 || reg == 0x16 || reg == 0x1B || reg == 0x20;
    }

    private int lengthRegisterValue(int reg, int data) {
        // NR11 and NR21 share their byte with the duty bits, so only bits 0-5 are kept; NR31 and
        // NR41 keep the whole byte.
        return (reg == 0x11 || reg == 0x16) ? data & 0x3F : data & 0xFF;
    }

    /**
     * timer counts clocks down to the next duty step. sweepShadow holds the frequency the sweep
     * works from, and sweepNegateUsed records whether a calculation subtracted.
     */
    private final class Square implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;
        private final boolean channel1;
        private boolean enabled;
        private int timer;
        private int dutyStep;
        private int length;
        private int volume;
        private int envelopeCounter;
        private int sweepTimer;
        private int sweepShadow;
        private boolean sweepEnabled;
        private boolean sweepNegateUsed;

        Square(boolean channel1) {
            this.channel1 = channel1;
        }

        void disable() {
            enabled = false;
            // Length is zeroed here too; the DMG power-off path in write() puts it back
            // afterwards.
            timer = dutyStep = length = volume = envelopeCounter = sweepTimer = sweepShadow = 0;
            sweepEnabled = false;
            sweepNegateUsed = false;
        }

        void trigger() {
            int base = channel1 ? 0x00 : 0x05;
            enabled = (regs[base + 0x02] & 0xF8) != 0;

            // Length is only reloaded when it has run out, so a retrigger keeps a partly used
            // length.
            if (length == 0) {
                length = reloadLength(64, regs[base + 0x04]);
            }
            volume = (regs[base + 0x02] >> 4) & 0x0F;

            envelopeCounter = reloadEnvelope(regs[base + 0x02] & 7);
            timer = squarePeriod(base + 0x03, base + 0x04);
            if (channel1) {
                sweepShadow = frequency(0x03, 0x04);
                // Sweep period 0 reloads the timer as 8. The sweep runs if period or shift is
                // nonzero, and a nonzero shift checks for overflow at once; e.g. shadow 2000 with
                // shift 1 adding gives 3000 > 2047, so the channel stays off.
                sweepTimer = sweepPeriod();
                if (sweepTimer == 0) {
                    sweepTimer = 8;
                }
                sweepEnabled = sweepPeriod() != 0 || sweepShift() != 0;
                sweepNegateUsed = false;
                if (sweepShift() != 0 && calculateSweepFrequency() > 2047) {
                    enabled = false;
                }
            }
        }

        void tick(int cycles) {
            if (!enabled) {
                return;
            }
            timer -= cycles;
            int base = channel1 ? 0x00 : 0x05;
            // Loops so a chunk longer than one period can advance several steps; the period is
            // re-read, so frequency writes apply at the next reload.
            while (timer <= 0) {
                timer += squarePeriod(base + 0x03, base + 0x04);
                dutyStep = (dutyStep + 1) & 7;
            }
        }

        void setLength(int value) {
            length = value == 0 ? 64 : value;
        }

        void clockLength() {
            int base = channel1 ? 0x00 : 0x05;
            // Counts down only while NRx4 bit 6 is set; a length already at 0 stays 0 and does not
            // disable again.
            if ((regs[base + 0x04] & 0x40) != 0 && length > 0 && --length == 0) {
                enabled = false;
            }
        }

        void clockSweep() {
            if (!channel1 || !sweepEnabled) {
                return;
            }
            // Counts sweep clocks from the sequencer; when it expires it reloads (0 as 8), but
            // period 0 changes no frequency.
            if (--sweepTimer > 0) {
                return;
            }
            sweepTimer = sweepPeriod();
            if (sweepTimer == 0) {
                sweepTimer = 8;
            }
            if (sweepPeriod() == 0) {
                return;
            }
            int frequency = calculateSweepFrequency();
            if (frequency > 2047) {
                enabled = false;
                return;
            }
            // With a nonzero shift the result goes into NR13/NR14 so squarePeriod uses it, then is
            // checked again; e.g. shadow 1024, shift 1 adding gives 1536, then 1536 + 768 = 2304 >
            // 2047 disables the channel.
            if (sweepShift() != 0) {
                sweepShadow = frequency;
                regs[0x03] = frequency & 0xFF;
                regs[0x04] = (regs[0x04] & 0xF8) | ((frequency >> 8) & 0x07);
                if (calculateSweepFrequency() > 2047) {
                    enabled = false;
                }
            }
        }

        void clockEnvelope() {
            int base = channel1 ? 0x00 : 0x05;
            int period = regs[base + 0x02] & 7;
            // Period 0 freezes the envelope. Otherwise, each time the counter runs out it reloads
            // and moves volume one step up (bit 3 set) or down, staying within 0-15.
            if (enabled && period != 0 && envelopeCounter > 0 && --envelopeCounter == 0) {
                envelopeCounter = period;
                if ((regs[base + 0x02] & 8) != 0 && volume < 15) {
                    volume++;
                } else if ((regs[base + 0x02] & 8) == 0 && volume > 0) {
                    volume--;
                }
            }
        }

        int output() {
            if (!enabled) {
                return 0;
            }
            int base = channel1 ? 0x00 : 0x05;
            int duty = (regs[base + 0x01] >> 6) & 3;
            // High steps give +volume and low steps -volume, so the mixer gets -15 to 15;
            // digitalOutput gives 0 or volume instead.
            int high = (DUTY[duty] >> (7 - dutyStep)) & 1;
            return high == 0 ? -volume : volume;
        }

        int digitalOutput() {
            if (!enabled) {
                return 0;
            }
            int base = channel1 ? 0x00 : 0x05;
            int duty = (regs[base + 0x01] >> 6) & 3;
            return ((DUTY[duty] >> (7 - dutyStep)) & 1) == 0 ? 0 : volume;
        }

        private int sweepPeriod() {
            return (regs[0x00] >> 4) & 7;
        }

        private int sweepShift() {
            return regs[0x00] & 7;
        }

        private int calculateSweepFrequency() {
            // Subtracting sets sweepNegateUsed, which a later NR10 write that clears the negate
            // bit uses to disable the channel.
            int delta = sweepShadow >> sweepShift();
            if ((regs[0x00] & 8) != 0) {
                sweepNegateUsed = true;
                return sweepShadow - delta;
            }
            return sweepShadow + delta;
        }
    }

    /**
     * position indexes the 32 nibbles of wave RAM and sampleBuffer holds the last fetched byte.
     * accessCycles is how many clocks remain in the window right after a fetch when DMG CPU access
     * reaches wave RAM.
     */
    private final class Wave implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;
        private boolean enabled;
        private int timer;
        private int position;
        private int length;
        private int sampleBuffer;
        private int accessCycles;

        void disable() {
            enabled = false;
            timer = position = length = sampleBuffer = accessCycles = 0;
        }

        /**
         * Reads wave RAM using hardware quirks for DMG-style access while the wave channel is active.
         * <p>
         * Parameters:
         * - index: wave RAM byte index from 0 to 15.
         * <p>
         * Returns:
         * The byte currently visible to CPU reads.
         */
        int readWaveRam(int index) {
            // While playing, the requested index is ignored: on CGB, or within the DMG window, the
            // byte at the current position is returned, and otherwise DMG reads 0xFF.
            if (!enabled) {
                return regs[0x20 + index] & 0xFF;
            }
            if (!cgb && accessCycles <= 0) {
                return 0xFF;
            }
            return regs[0x20 + (position >> 1)] & 0xFF;
        }

        /**
         * Writes wave RAM with the DMG active-channel write quirk.
         * <p>
         * Parameters:
         * - index: wave RAM byte index from 0 to 15.
         * - value: byte to write when wave RAM access is currently visible.
         * <p>
         * Returns:
         * Nothing. Writes are ignored outside the DMG access window while the channel is active.
         */
        void writeWaveRam(int index, int value) {
            if (enabled) {
                if (!cgb && accessCycles <= 0) {
                    return;
                }
                // While playing, an accepted write lands on the byte being played, not the
                // addressed one.
                index = position >> 1;
            }
            regs[0x20 + index] = value & 0xFF;
        }

        /**
         * Applies the DMG wave trigger read-bug and restarts wave playback.
         */
        void trigger() {
            if (!cgb && enabled && timer == 2) {
                // next is the byte holding the next position's nibble; e.g. position 9 gives byte
                // 5, so bytes 4-7 are copied over bytes 0-3, while bytes 0-3 overwrite only byte
                // 0.
                int next = ((position + 1) & 0x1F) >> 1;
                if (next < 4) {
                    regs[0x20] = regs[0x20 + next];
                } else {
                    System.arraycopy(regs, 0x20 + (next & ~3), regs, 0x20, 4);
                }
            }
            enabled = (regs[0x0A] & 0x80) != 0;
            if (length == 0) {
                length = reloadLength(256, regs[0x0E]);
            }
            // The first timer expiry after trigger advances position to 1, and until then output
            // still uses the old sampleBuffer.
            position = 0;
            // Wave steps take (2048 - f) * 2 clocks, at least 2, and the first step after trigger
            // waits 6 clocks more.
            timer = Math.max(2, (2048 - frequency(0x0D, 0x0E)) * 2) + 6;
            accessCycles = 0;
        }

        /**
         * Advances wave RAM playback, including the delayed DMG wave-access fetch behavior.
         * <p>
         * Parameters:
         * - cycles: number of elapsed system clocks to process.
         * <p>
         * Returns:
         * Nothing.
         */
        void tick(int cycles) {
            if (!enabled) {
                return;
            }
            // accessCycles counts down with the timer, so a window opened in an earlier chunk
            // closes as clocks pass.
            accessCycles -= cycles;
            timer -= cycles;
            while (timer <= 0) {
                timer += Math.max(2, (2048 - frequency(0x0D, 0x0E)) * 2);
                position = (position + 1) & 0x1F;
                sampleBuffer = regs[0x20 + (position >> 1)] & 0xFF;
                // period - timer is how many clocks of this chunk have passed since the fetch, so
                // the window is 2 clocks long; e.g. period 100 with timer 99 after reload leaves
                // 1.
                accessCycles = 2 - (Math.max(2, (2048 - frequency(0x0D, 0x0E)) * 2) - timer);
            }
        }

        void setLength(int value) {
            // A stored 0 stands for the full 256 steps.
            length = value == 0 ? 256 : value;
        }

        void clockLength() {
            if ((regs[0x0E] & 0x40) != 0 && length > 0 && --length == 0) {
                enabled = false;
            }
        }

        int output() {
            if (!enabled) {
                return 0;
            }
            // NR32 bits 5-6: 0 mutes, 1 is full, 2 half and 3 quarter; subtracting 8 centres full
            // volume on -8 to 7.
            int volume = (regs[0x0C] >> 5) & 0x03;
            if (volume == 0) {
                return 0;
            }
            int raw = sampleBuffer;
            // Even positions play the high nibble of the byte and odd ones the low nibble.
            int sample = (position & 1) == 0 ? (raw >> 4) : raw;
            sample &= 0x0F;
            sample = switch (volume) {
                case 1 -> sample;
                case 2 -> sample >> 1;
                default -> sample >> 2;
            };
            return sample - 8;
        }

        int digitalOutput() {
            if (!enabled) {
                return 0;
            }
            int volume = (regs[0x0C] >> 5) & 0x03;
            if (volume == 0) {
                return 0;
            }
            int raw = sampleBuffer;
            int sample = (position & 1) == 0 ? ((raw >> 4) & 0x0F) : (raw & 0x0F);
            // Volume code 1, 2 or 3 shifts the nibble by 0, 1 or 2; e.g. nibble 12 at code 2 gives
            // 6.
            return sample >> (volume - 1);
        }
    }

    private final class Noise implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;
        private boolean enabled;
        private int timer;
        private int length;
        private int volume;
        private int envelopeCounter;
        /**
         * The shift register starts all ones and is reset to that on each trigger and disable.
         */
        private int lfsr = 0x7FFF;

        void disable() {
            enabled = false;
            timer = length = volume = envelopeCounter = 0;
            lfsr = 0x7FFF;
        }

        void trigger() {
            enabled = (regs[0x11] & 0xF8) != 0;
            if (length == 0) {
                length = reloadLength(64, regs[0x13]);
            }
            volume = (regs[0x11] >> 4) & 0x0F;
            envelopeCounter = reloadEnvelope(regs[0x11] & 7);
            lfsr = 0x7FFF;
            timer = noisePeriod();
        }

        void tick(int cycles) {
            if (!enabled) {
                return;
            }
            timer -= cycles;
            while (timer <= 0) {
                timer += noisePeriod();
                // XOR of bits 0 and 1 is shifted in at bit 14, and also at bit 6 when NR43 bit 3
                // is set; e.g. 0x7FFF gives bit 0 and becomes 0x3FFF.
                int bit = (lfsr ^ (lfsr >> 1)) & 1;
                lfsr = (lfsr >> 1) | (bit << 14);
                if ((regs[0x12] & 0x08) != 0) {
                    lfsr = (lfsr & ~(1 << 6)) | (bit << 6);
                }
            }
        }

        void setLength(int value) {
            length = value == 0 ? 64 : value;
        }

        void clockLength() {
            if ((regs[0x13] & 0x40) != 0 && length > 0 && --length == 0) {
                enabled = false;
            }
        }

        void clockEnvelope() {
            int period = regs[0x11] & 7;
            if (enabled && period != 0 && envelopeCounter > 0 && --envelopeCounter == 0) {
                envelopeCounter = period;
                if ((regs[0x11] & 8) != 0 && volume < 15) {
                    volume++;
                } else if ((regs[0x11] & 8) == 0 && volume > 0) {
                    volume--;
                }
            }
        }

        int output() {
            if (!enabled) {
                return 0;
            }
            // Bit 0 clear gives +volume, set gives -volume.
            return (lfsr & 1) == 0 ? volume : -volume;
        }

        int digitalOutput() {
            if (!enabled) {
                return 0;
            }
            return (lfsr & 1) == 0 ? volume : 0;
        }

        private int noisePeriod() {
            int divisorCode = regs[0x12] & 7;
            int shift = (regs[0x12] & 0xFF) >> 4 & 0x0F;
            // The divisor is shifted left by the high nibble; e.g. code 3 with shift 2 gives 48 <<
            // 2 = 192 clocks per shift.
            return Math.max(4, NOISE_DIVISORS[divisorCode] << shift);
        }
    }
}
