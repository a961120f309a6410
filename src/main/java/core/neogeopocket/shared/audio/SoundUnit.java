/*
 * Connects main-CPU memory writes to a Z80 sound CPU and its bus, and paces that Z80 against the
 * main CPU's frame so that PCM is produced once per frame. Writes to the Port A address, the
 * 0x7000–0x7FFF window and the 0x00A0–0x00BF register window go to the bus and can restart, stop,
 * interrupt or NMI the Z80 through the soundCpuActive and soundCpuNeedsReset flags. Each frame
 * needs beginFrame, then setFrameCycle calls with growing main-cycle counts, then endFrame; after
 * that, drainAudioPcm16 hands over that frame's bytes once. saveState and loadState serialize
 * counters, pending PCM, the bus block and the CPU block, and loadState also accepts shorter
 * streams.
 */
package core.neogeopocket.shared.audio;

import core.mastersystem.cpu.Z80;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Shared Neo Geo Pocket sound board.
 *
 * The main CPU commands the onboard Z80 sound CPU through the sound RAM and
 * sound register windows. The Z80 is clocked alongside the main CPU each frame
 * and drives the shared sound bus, which renders the PCM output.
 */
public final class SoundUnit {

    private static final int AUDIO_SAMPLE_RATE_HZ = 44_100;

    // Sound CPU cycles budgeted per video frame.
    private static final int SOUND_CPU_CYCLES_PER_FRAME = 51_200;

    // Port A bit 3 (TO3): a rising edge raises the sound CPU interrupt.
    private static final int PORT_A_ADDRESS = 0x1E;
    private static final int PORT_A_TO3_MASK = 0x08;

    /**
     * When false, endFrame discards the bus output and pending PCM stays empty.
     */
    private boolean enabled = true;

    private final NgpSoundCpuBus soundBus = new NgpSoundCpuBus();
    /**
     * The Z80 is wired to soundBus, which the main CPU also writes through write8.
     */
    private final Z80 soundCpu = new Z80(soundBus);

    // Diagnostics for the PCM produced by the sound bus.
    private long generatedSamples;
    private long nonSilentSamples;
    private int peakAbsSample;

    /**
     * PCM of the last finished frame as little-endian 16-bit mono; each endFrame replaces it
     * rather than appending, so a frame not drained before the next endFrame is lost.
     */
    private byte[] pendingPcm = new byte[0];

    /**
     * If this is false, or soundCpuNeedsReset is true, the next runSoundCpuUntil resets the Z80
     * before stepping it.
     */
    private boolean soundCpuActive;
    private boolean soundCpuNeedsReset;
    /**
     * Last byte written to Port A, kept so that only a 0-to-1 change of TO3 raises an interrupt.
     */
    private int lastPortA;
    /**
     * Main-CPU cycles in the current frame, kept at 1 or more so the scaling divisor is never
     * zero.
     */
    private int mainFrameCycles;
    /**
     * Sound-CPU cycles already run this frame; the last Z80 step can overshoot the target by that
     * instruction's cycles.
     */
    private int soundFrameElapsed;

    /**
     * After reset the Z80 is inactive, so the first run with a boot program resets it again.
     */
    public void reset() {
        enabled = true;

        soundBus.reset();
        soundCpu.reset();

        generatedSamples = 0L;
        nonSilentSamples = 0L;
        peakAbsSample = 0;

        soundCpuActive = false;
        soundCpuNeedsReset = false;
        pendingPcm = new byte[0];
        lastPortA = 0;
        // Uses 1 rather than 0 to match the floor that beginFrame applies.
        mainFrameCycles = 1;
        soundFrameElapsed = 0;
    }

    public int read8(int address) {
        return soundBus.readMain(address);
    }

    public void write8(int address, int value) {
        // Only the Port A check uses the 24-bit masked address; the window checks below compare
        // the raw address.
        int a = address & 0x00FFFFFF;
        if (a == PORT_A_ADDRESS) {
            writePortA(value);
            return;
        }

        if (address >= 0x7000 && address < 0x8000) {
            boolean soundCpuResetWrite = address == 0x7000;
            soundBus.writeMain(address, value);
            if (soundCpuResetWrite) {
                // Writing the first sound RAM byte restarts the sound CPU on its next run.
                soundCpuNeedsReset = true;
            }
            return;
        }

        // The bus always receives the register byte first; only 0xB9 and 0xBA get extra handling.
        if (address >= 0x00A0 && address <= 0x00BF) {
            soundBus.writeMainSoundRegister(address, value);

            int reg = address & 0xFF;
            if (reg == 0xB9) {
                int command = value & 0xFF;
                if (command == 0x55) {
                    // Release: reset the Z80 and start it right away.
                    soundCpu.reset();
                    soundCpuActive = true;
                    // Clears any restart left pending by a 0x7000 write, since the Z80 was just
                    // reset.
                    soundCpuNeedsReset = false;
                } else if (command == 0xAA) {
                    // Stop the sound CPU.
                    soundCpuActive = false;
                }
            } else if (reg == 0xBA && soundBus.z80Enabled()) {
                // Request an NMI on the Z80.
                soundCpu.requestNmi();
                // Marking it active makes the next run step the Z80 without resetting it, unless a
                // 0x7000 write is still pending.
                soundCpuActive = true;
            }
            return;
        }
    }

    public void beginFrame(int cpuCyclesPerFrame) {
        // A zero or negative count is floored to 1 for scaling, but the bus receives the raw
        // value.
        mainFrameCycles = Math.max(1, cpuCyclesPerFrame);
        soundFrameElapsed = 0;
        soundBus.beginAudioFrame(SOUND_CPU_CYCLES_PER_FRAME, cpuCyclesPerFrame);
    }

    public void setFrameCycle(int elapsedMainCycles) {
        soundBus.setMainFrameCycle(elapsedMainCycles);
        // For example, with 100000 main cycles per frame, 25000 elapsed maps to 25000*51200/100000
        // = 12800 sound cycles.
        int targetSoundElapsed = scaleMainCyclesToSoundElapsed(elapsedMainCycles);
        runSoundCpuUntil(targetSoundElapsed);
    }

    public void endFrame() {
        // The final run goes to the full sound budget whatever the main CPU reported, so every
        // frame covers SOUND_CPU_CYCLES_PER_FRAME.
        soundBus.setMainFrameCycle(Integer.MAX_VALUE);
        runSoundCpuUntil(SOUND_CPU_CYCLES_PER_FRAME);

        byte[] frame = soundBus.endAudioFrame();
        // endAudioFrame is still called while disabled; its bytes are dropped and not counted in
        // the stats.
        if (!enabled) {
            pendingPcm = new byte[0];
            return;
        }

        recordPcmStats(frame);
        pendingPcm = frame;
    }

    public void setAudioEnabled(boolean enabled) {
        this.enabled = enabled;
        soundBus.setAudioEnabled(enabled);
        if (!enabled) {
            // Clearing here means a drain after disabling returns nothing, even if a frame was
            // pending.
            pendingPcm = new byte[0];
        }
    }

    public int audioSampleRateHz() {
        return AUDIO_SAMPLE_RATE_HZ;
    }

    public int audioChannelCount() {
        return 1;
    }

    /**
     * Leaves an empty array behind, so a second call before the next endFrame returns zero bytes.
     */
    public byte[] drainAudioPcm16() {
        byte[] out = pendingPcm;
        pendingPcm = new byte[0];
        return out;
    }

    /** Mono 16-bit samples generated since the last reset. */
    public long generatedSamples() {
        return generatedSamples;
    }

    /** Generated mono samples whose absolute value was above zero. */
    public long nonSilentSamples() {
        return nonSilentSamples;
    }

    /** Peak absolute signed sample observed since reset. */
    public int peakAbsSample() {
        return peakAbsSample;
    }

    /**
     * Raises the sound CPU interrupt as a TO3 edge would, if the Z80 is enabled.
     */
    public void requestZ80InterruptFromTo3() {
        if (soundBus.z80Enabled()) {
            soundBus.requestInterrupt();
            soundCpuActive = true;
        }
    }

    /**
     * Field order must match loadState: flag, stats, length-prefixed pending PCM, length-prefixed
     * bus and Z80 blocks, the two CPU flags, then lastPortA; mainFrameCycles and soundFrameElapsed
     * are not saved.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeBoolean(enabled);
            out.writeLong(generatedSamples);
            out.writeLong(nonSilentSamples);
            out.writeInt(peakAbsSample);
            out.writeInt(pendingPcm.length);
            out.write(pendingPcm);
            writeBlock(out, soundBus.saveState());
            writeBlock(out, soundCpu.saveState());
            out.writeBoolean(soundCpuActive);
            out.writeBoolean(soundCpuNeedsReset);
            out.writeInt(lastPortA);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado de audio NGP", e);
        }
    }

    /**
     * Restores what saveState wrote. If the stream ends after the PCM, the bus and Z80 are reset;
     * a lone 4096-byte block is loaded as old RAM; otherwise each later field is optional.
     * Malformed data resets the unit and throws IllegalArgumentException.
     */
    public void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            enabled = in.readBoolean();
            generatedSamples = in.readLong();
            nonSilentSamples = in.readLong();
            peakAbsSample = in.readInt();
            int pendingLength = in.readInt();
            byte[] pending = new byte[pendingLength];
            in.readFully(pending);
            pendingPcm = pending;

            // On a ByteArrayInputStream, available() is the exact count of unread bytes, so it can
            // gate the optional sections.
            if (in.available() <= 0) {
                soundBus.reset();
                soundCpu.reset();
                soundCpuActive = false;
                soundCpuNeedsReset = false;
                lastPortA = 0;
                return;
            }

            byte[] firstBlock = readBlock(in);
            if (firstBlock.length == 4096 && in.available() == 0) {
                // Legacy SoundUnit snapshots stored only the old 4 KiB RAM.
                soundBus.reset();
                soundBus.loadLegacyRam(firstBlock);
                soundCpu.reset();
                // The Z80 is marked active, and due for a reset, only if the loaded RAM holds a
                // boot program.
                soundCpuActive = soundBus.hasBootProgram();
                soundCpuNeedsReset = soundCpuActive;
                return;
            }

            soundBus.loadState(firstBlock);
            if (in.available() > 0) {
                byte[] cpuBlock = readBlock(in);
                soundCpu.loadState(cpuBlock);
            } else {
                soundCpu.reset();
            }
            // Missing fields default to active when a boot program exists, no pending reset, and
            // Port A 0.
            soundCpuActive = in.available() > 0 ? in.readBoolean() : soundBus.hasBootProgram();
            soundCpuNeedsReset = in.available() > 0 ? in.readBoolean() : false;
            // lastPortA is read only if four bytes remain, since it is an int.
            lastPortA = in.available() >= Integer.BYTES ? in.readInt() : 0;
        } catch (IOException | NegativeArraySizeException e) {
            reset();
            throw new IllegalArgumentException("Estado de audio NGP incompatible", e);
        }
    }

    public String debugSummary() {
        return String.format(
                "enabled=%s generated=%d nonSilent=%d peak=%d soundRamWrites=%d soundRegWrites=%d z80Cycles=%d z80Unsupported=%d %s z80=\"%s\"",
                enabled,
                generatedSamples,
                nonSilentSamples,
                peakAbsSample,
                soundBus.soundRamWrites(),
                soundBus.soundRegisterWrites(),
                soundBus.z80Cycles(),
                soundCpu.getUnsupportedCount(),
                soundBus.psgDebugSummary(),
                soundCpu.debugSummary());
    }

    /**
     * Without a boot program, or with the Z80 disabled, only the bus is clocked, by the cycle gap
     * clamped at 0. Otherwise the Z80 is stepped until the target is reached, for as long as its
     * unsupported count stays 0. Each step counts at least 1 cycle, so a zero return cannot loop
     * forever.
     */
    private void runSoundCpuUntil(int targetSoundElapsed) {
        if (!soundBus.hasBootProgram() || !soundBus.z80Enabled()) {
            int cycles = Math.max(0, targetSoundElapsed - soundFrameElapsed);
            soundBus.clock(cycles);
            soundFrameElapsed += cycles;
            return;
        }

        if (!soundCpuActive || soundCpuNeedsReset) {
            soundCpu.reset();
            soundCpuActive = true;
            soundCpuNeedsReset = false;
        }

        while (soundFrameElapsed < targetSoundElapsed && soundCpu.getUnsupportedCount() == 0) {
            int cycles = Math.max(1, soundCpu.step());
            soundFrameElapsed += cycles;
        }
    }

    private int scaleMainCyclesToSoundElapsed(int elapsedMainCycles) {
        int mainMax = Math.max(1, mainFrameCycles);
        // Values past the frame clamp to mainFrameCycles and map to the full budget; the long
        // product avoids int overflow, since, for example, 200000 * 51200 exceeds
        // Integer.MAX_VALUE.
        int clampedMain = Math.max(0, Math.min(mainFrameCycles, elapsedMainCycles));
        long scaled = ((long) clampedMain * SOUND_CPU_CYCLES_PER_FRAME) / mainMax;
        return (int) scaled;
    }

    private void writePortA(int value) {
        int masked = value & 0xFF;
        // For example, lastPortA 0x00 followed by 0x08 raises one interrupt, while a repeated 0x08
        // raises none.
        boolean risingTo3 = (lastPortA & PORT_A_TO3_MASK) == 0 && (value & PORT_A_TO3_MASK) != 0;
        lastPortA = masked;
        if (risingTo3 && soundBus.z80Enabled()) {
            soundBus.requestInterrupt();
            soundCpuActive = true;
        }
    }

    /**
     * Writes a 4-byte big-endian length followed by the bytes; readBlock reads the same layout.
     */
    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative length throws NegativeArraySizeException, which loadState catches.
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private void recordPcmStats(byte[] pcm) {
        // Decodes byte pairs as little-endian signed samples and ignores a trailing odd byte; for
        // example, bytes 0x00,0x80 give -32768, whose absolute value 32768 can push the peak above
        // Short.MAX_VALUE.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int lo = pcm[i] & 0xFF;
            int hi = pcm[i + 1];
            short sample = (short) ((hi << 8) | lo);
            generatedSamples++;
            int abs = Math.abs(sample);
            if (abs > 0) {
                nonSilentSamples++;
                if (abs > peakAbsSample) {
                    peakAbsSample = abs;
                }
            }
        }
    }
}
