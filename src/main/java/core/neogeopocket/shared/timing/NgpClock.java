package core.neogeopocket.shared.timing;

import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cpu.Tlcs900h;
import core.neogeopocket.shared.memory.MemoryBus;
import core.neogeopocket.shared.video.VideoUnit;

import java.util.function.IntConsumer;

/**
 * Advances one frame of Neo Geo Pocket timing.
 *
 * <p>CPU cycles drive video line scheduling. Timer, DMA and VBlank interrupts are
 * raised from those events.
 */
public final class NgpClock {
    /**
     * One count of a standard timer lasts 4096 CPU cycles.
     */
    private static final int TIMER_BASE_CYCLES = 64 * 64;

    private final Tlcs900h cpu;
    private final VideoUnit video;
    private final SoundUnit sound;
    private final MemoryBus bus;
    /**
     * Bound once so every DMA request shares the same callback, which turns a channel number into
     * that channel's completion interrupt.
     */
    private final IntConsumer dmaCompletion = this::requestDmaCompletion;
    /**
     * Holds accumulated CPU cycles per channel, except for HBlank-clocked timer 0 and timer 1
     * cascading from timer 0, where it holds event counts.
     */
    private final long[] timerCycleCounters = new long[4];
    /**
     * Previous value of register 0x0020, compared to notice enable bits that changed between
     * steps.
     */
    private int lastTimerControl;
    private long soundTimer3CycleCounter;
    private int soundTimer3Counter;
    private boolean soundTo3Output;

    public NgpClock(Tlcs900h cpu, VideoUnit video, SoundUnit sound, MemoryBus bus) {
        this.cpu = cpu;
        this.video = video;
        this.sound = sound;
        this.bus = bus;
    }

    public void reset() {
        java.util.Arrays.fill(timerCycleCounters, 0L);
        lastTimerControl = 0;
        soundTimer3CycleCounter = 0;
        soundTimer3Counter = 0;
        soundTo3Output = false;
    }

    public int runFrame() {
        // 152 lines of 514 cycles end at cycle 78128, so the remainder of the 102400-cycle frame
        // runs with no line events.
        int lineCycles = Math.max(1, 514);
        video.beginFrameTiming();
        sound.beginFrame(102400);
        int frameCycle = 0;
        int nextLineCycle = lineCycles;
        int currentLine = 0;
        boolean vblankRaised = false;
        // The last instruction can overshoot 102400, and the returned cycle count includes that
        // overshoot.
        while (frameCycle < 102400) {
            video.setFrameCycle(frameCycle);
            sound.setFrameCycle(frameCycle);
            int cycles = cpu.step();
            frameCycle += cycles;
            requestTimerInterrupts(cycles);
            requestSoundTo3Interrupts(cycles);

            // Loops because one long instruction can cross more than one line boundary.
            while (currentLine < 152 && frameCycle >= nextLineCycle) {
                requestHBlankInterrupt();
                video.captureLineState(currentLine);
                // Fires at most once per frame; a trigger line of 152 is never reached here,
                // leaving VBlank to the check after the loop.
                if (!vblankRaised && currentLine >= vblankTriggerLine()) {
                    requestVBlankInterrupt();
                    vblankRaised = true;
                }
                currentLine++;
                nextLineCycle += lineCycles;
            }
        }
        // Video is clamped to its last valid cycle while sound is advanced to the full frame
        // length.
        video.setFrameCycle(102400 - 1);
        sound.setFrameCycle(102400);
        video.endFrame();
        if (!vblankRaised) {
            requestVBlankInterrupt();
        }
        sound.endFrame();
        return frameCycle;
    }

    private int vblankTriggerLine() {
        int start = bus.read8(0x8003);
        int length = bus.read8(0x8005);
        if (length == 0) {
            length = 1;
        }
        int line = start + length - 1;
        return line >= 0 && line < 152 ? line : 152;
    }

    private void requestVBlankInterrupt() {
        if ((bus.read8(0x8000) & 0x80) == 0) {
            return;
        }
        // When DMA takes the vector, no CPU interrupt is raised.
        if (bus.runDmaForVector(11, dmaCompletion)) {
            return;
        }
        cpu.requestInterrupt(5, 4, bus.read32(0x6FCC));
    }

    private void requestTimerInterrupts(int elapsedCycles) {
        int mode = bus.read8(0x0020);
        for (int channel = 0; channel < 4; channel++) {
            int bit = 1 << channel;
            if ((mode & bit) == 0) {
                timerCycleCounters[channel] = 0;
                continue;
            }
            // A channel whose enable bit differs from the previous step restarts its count from
            // zero.
            if ((mode & bit) != (lastTimerControl & bit)) {
                timerCycleCounters[channel] = 0;
            }
            // Timer 0 in HBlank mode is clocked per line and timer 1 in cascade mode by timer 0
            // overflows, so neither counts CPU cycles here.
            if (channel == 0 && timer0UsesHBlankClock()) {
                continue;
            }
            if (channel == 1 && timer1UsesTimer0Clock()) {
                continue;
            }
            requestTimerInterrupt(channel, elapsedCycles);
        }
        lastTimerControl = mode;
    }

    private void requestSoundTo3Interrupts(int elapsedCycles) {
        int mode = bus.read8(0x0020);
        // Counting needs bits 3 and 7 of 0x0020 together; otherwise both counters are cleared.
        if ((mode & 0x88) != 0x88) {
            soundTimer3CycleCounter = 0;
            soundTimer3Counter = 0;
            return;
        }
        int divisor = soundTimer3Divisor();
        if (divisor <= 0) {
            return;
        }
        // With divisor 128 and 300 accumulated cycles this yields 2 ticks and carries 44 cycles.
        soundTimer3CycleCounter += Math.max(0, elapsedCycles);
        int ticks = (int) (soundTimer3CycleCounter / divisor);
        soundTimer3CycleCounter %= divisor;
        // A threshold of 0 matches once the 8-bit counter wraps, so it toggles every 256 ticks.
        int threshold = bus.read8(0x0027) & 0xff;
        while (ticks-- > 0) {
            soundTimer3Counter = (soundTimer3Counter + 1) & 0xff;
            if (soundTimer3Counter == threshold) {
                soundTimer3Counter = 0;
                if ((bus.read8(0x0025) & 0x20) != 0) {
                    toggleSoundTo3();
                }
            }
        }
    }

    private int soundTimer3Divisor() {
        // Bits 2-3 of 0x0028 choose the divisor; value 0 gives 0, which pauses counting while
        // keeping the accumulated cycles.
        return switch ((bus.read8(0x0028) >>> 2) & 0x03) {
            case 1 -> 128;
            case 2 -> 2048;
            case 3 -> 32768;
            default -> 0;
        };
    }

    private void toggleSoundTo3() {
        // The Z80 is interrupted only on a rising edge seen at the pin, so a toggle while the port
        // is disabled raises nothing.
        boolean wirePinBefore = soundTo3Output && soundTo3PortEnabled();
        soundTo3Output = !soundTo3Output;
        boolean wirePinAfter = soundTo3Output && soundTo3PortEnabled();
        if (!wirePinBefore && wirePinAfter) {
            sound.requestZ80InterruptFromTo3();
        }
    }

    private boolean soundTo3PortEnabled() {
        return (bus.read8(0x002C) & 0x08) != 0 && (bus.read8(0x002D) & 0x08) != 0;
    }

    private void requestHBlankInterrupt() {
        if (!timer0UsesHBlankClock()) {
            return;
        }
        int channel = 0;
        int mode = bus.read8(0x0020);
        if ((mode & 0x01) == 0) {
            timerCycleCounters[channel] = 0;
            return;
        }
        int thresholdInLines = timerThreshold(channel);
        if (thresholdInLines == 0) {
            timerCycleCounters[channel] = 0;
            return;
        }
        timerCycleCounters[channel]++;
        if (timerCycleCounters[channel] >= thresholdInLines) {
            // Counts grow by one, so this sets the count back to zero after an overflow.
            timerCycleCounters[channel] %= thresholdInLines;
            requestTimerVector(channel);
        }
    }

    private void requestTimerInterrupt(int channel, int elapsedCycles) {
        int threshold;
        int clockCycles;
        // Channel 2 uses its own prescaler unless bits 6-7 of 0x0028 equal 01, in which case it
        // behaves like the other channels.
        if (channel == 2 && (bus.read8(0x0028) & 0xC0) != 0x40) {
            int clock = (bus.read8(0x0028) & 0x03);
            if (clock == 0) {
                return;
            }
            int mode = bus.read8(0x0020);
            if ((mode & 0x80) == 0) {
                return;
            }
            int prescaler = switch (clock) {
                case 1 -> 32 * 4;
                case 2 -> 128 * 4;
                default -> 512 * 4;
            };
            // With clock 1 and a zero threshold (read as 256), an overflow takes 128 × 256 = 32768
            // cycles.
            threshold = bus.read8(0x0026);
            if (threshold == 0) {
                threshold = 256;
            }
            clockCycles = prescaler;
        } else {
            threshold = timerThreshold(channel);
            if (threshold == 0) {
                timerCycleCounters[channel] = 0;
                return;
            }
            clockCycles = TIMER_BASE_CYCLES;
        }
        // A threshold of 10 on the base clock gives 40960 cycles; keeping the remainder preserves
        // overshoot, but at most one overflow is raised per call.
        long threshold64 = threshold * (long) clockCycles;
        timerCycleCounters[channel] += Math.max(0, elapsedCycles);
        if (timerCycleCounters[channel] >= threshold64) {
            timerCycleCounters[channel] %= threshold64;
            requestTimerVector(channel);
        }
    }

    private void requestTimerVector(int channel) {
        // In cascade mode each timer 0 overflow counts once toward timer 1, whose overflow is
        // raised before timer 0's own.
        if (channel == 0 && timer1UsesTimer0Clock()) {
            int mode = bus.read8(0x0020);
            if ((mode & 0x02) != 0) {
                int threshold = bus.read8(0x0023);
                if (threshold > 0) {
                    timerCycleCounters[1]++;
                    if (timerCycleCounters[1] >= threshold) {
                        timerCycleCounters[1] = 0;
                        requestTimerVector(1);
                    }
                }
            }
        }
        // Timer channels map to DMA vectors 16 to 19.
        if (bus.runDmaForVector(16 + channel, dmaCompletion)) {
            return;
        }
        int priorityAddress = channel < 2 ? 0x73 : 0x74;
        // Channels 0 and 2 use the low nibble and channels 1 and 3 the high nibble; priority 0
        // suppresses the interrupt.
        int priority = (bus.read8(priorityAddress) >>> ((channel & 1) * 4)) & 0x0F;
        if (priority > 0) {
            // Channel 2 maps to vector 9, with its handler address at 0x6FB8 + 36 = 0x6FDC.
            int vector = 7 + channel;
            cpu.requestInterrupt(vector, priority, bus.read32(0x6FB8 + vector * 4));
        }
    }

    private void requestDmaCompletion(int channel) {
        // Completion uses priority 7; channel 0 reads its handler address at 0x6FB8 + 56 = 0x6FF0.
        cpu.requestInterrupt(24 + channel, 7, bus.read32(0x6FB8 + (14 + channel) * 4));
    }

    private boolean timer1UsesTimer0Clock() {
        return (bus.read8(0x0024) & 0x0C) == 0;
    }

    private boolean timer0UsesHBlankClock() {
        return (bus.read8(0x0025) & 0x80) != 0 && (bus.read8(0x0024) & 0x03) == 0;
    }

    private int timerThreshold(int channel) {
        int[] offsets = {0x0022, 0x0023, 0x0026, 0x0027};
        int address = offsets[channel];
        // Channel 2 reads 16 bits starting at 0x0026, so it also covers 0x0027.
        return channel != 2 ? bus.read8(address) : bus.read16(address);
    }

}
