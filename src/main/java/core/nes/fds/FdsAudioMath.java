/*
 * Fixed-point pitch math for the disk-system wave channel. A 12-bit frequency times 0x40 gives the
 * unmodulated per-cycle pitch. Modulation swaps that 0x40 for a factor derived from the two gains,
 * and the result is masked to 20 bits.
 */
package core.nes.fds;

final class FdsAudioMath {
    static final double CPU_CLOCK_HZ = 1_789_773.0;
    static final double ENVELOPE_CLOCK_HZ = CPU_CLOCK_HZ / 8.0;
    static final int ENVELOPE_CPU_DIVIDER = 8;
    static final long WAVE_ACCUMULATOR_PERIOD = 0x40_0000L;
    static final long MODULATION_ACCUMULATOR_PERIOD = 0x1_0000L;
    private static final int WAVE_PITCH_MASK = 0x0F_FFFF;
    private static final int WAVE_PITCH_MULTIPLIER = 0x40;

    private FdsAudioMath() {
    }

    /**
     * Example: modulatorGain 2 and control gain 1 give 2; the low nibble is nonzero and bit 11 is
     * clear, so 0x20 is added (0x22); adding 0x400 gives 0x422, whose bits 4 to 11 are 0x42. A
     * period of 0x100 then gives 0x4200 instead of the unmodulated 0x4000.
     */
    static int modulatedWavePitch(int waveFrequency, int modulatorGain, int modulationControl) {
        int period = waveFrequency & 0x0FFF;
        int gain = modulationControl & 0x3F;
        if (gain == 0 || modulatorGain == 0) {
            return wavePitch(period);
        }

        int modulation = modulatorGain * gain;
        if ((modulation & 0x000F) != 0 && (modulation & 0x0800) == 0) {
            modulation += 0x0020;
        }
        modulation += 0x0400;
        int overflow = (modulation >> 4) & 0x00FF;
        return (period * overflow) & WAVE_PITCH_MASK;
    }

    static int wavePitch(int waveFrequency) {
        return (waveFrequency & 0x0FFF) * WAVE_PITCH_MULTIPLIER;
    }

    /**
     * Returns wave-table entries stepped per second, that is pitch × CPU clock ÷ accumulator
     * period; dividing by 64 gives full passes per second.
     */
    static double waveTableFrequencyHz(int wavePitch) {
        double bytesPerSecond = ((wavePitch & WAVE_PITCH_MASK) * CPU_CLOCK_HZ) / WAVE_ACCUMULATOR_PERIOD;
        return bytesPerSecond;
    }
}
