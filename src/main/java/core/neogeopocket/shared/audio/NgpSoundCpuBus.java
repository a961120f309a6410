/*
 * Connects the sound Z80 and the main CPU to a shared 4 KiB RAM, a one-byte mailbox, the PSG and
 * the DAC, and builds each frame's 735-sample PCM. The main CPU sees RAM at 0x7000–0x7FFF and
 * reaches registers by their low address byte. The Z80 sees RAM at 0x0000–0x0FFF, the mailbox at
 * 0x8000 and the PSG at 0x4000/0x4001. Between beginAudioFrame and endAudioFrame, each PSG or DAC
 * write first renders samples up to the writer's current cycle, so earlier samples keep the old
 * register values.
 */
package core.neogeopocket.shared.audio;

import core.mastersystem.cpu.Z80Bus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Bus del Z80 de sonido NGP con PSG T6W28 y DAC. */
final class NgpSoundCpuBus implements Z80Bus {
    static final int MAIN_SOUND_RAM_BASE = 0x7000;
    static final int MAIN_SOUND_RAM_LIMIT = 0x8000;
    static final int MAIN_SOUND_COMM_ADDRESS = 0xBC;
    static final int SOUND_RAM_SIZE = 0x1000;

    private final byte[] ram = new byte[SOUND_RAM_SIZE];
    private final T6w28Psg psg = new T6w28Psg();
    private final NgpDac dac = new NgpDac();
    private final NgpAudioOutputFilter outputFilter = new NgpAudioOutputFilter();
    /**
     * Collects the mixed PCM of the open frame; 1470 bytes hold 735 16-bit samples.
     */
    private final ByteArrayOutputStream framePcm = new ByteArrayOutputStream(1470);
    private long soundRamWrites;
    private long soundRegisterWrites;
    private long z80Cycles;
    private int activityHash;
    private boolean interruptPending;
    private long interruptRequests;
    private boolean soundChipEnabled;
    private boolean z80Enabled;
    private int communicationByte;
    private long communicationReads;
    private long communicationWrites;
    private long mainInterruptSignals;
    /**
     * This field and the ones below track the frame in progress: its start in Z80 cycles, its
     * length in Z80 and main cycles (both at least 1), the main CPU's position, and how many
     * samples framePcm already holds.
     */
    private boolean audioFrameOpen;
    private long audioFrameStartCycle;
    private int audioFrameCycles;
    private int mainAudioFrameCycles;
    private int currentMainFrameCycle;
    private int audioFrameRenderedSamples;

    void reset() {
        // RAM is filled with 0xFF, the value hasBootProgram treats as empty; the chip and the Z80
        // both start enabled and the mailbox reads 0xFF.
        java.util.Arrays.fill(ram, (byte) 0xFF);
        soundRamWrites = 0L;
        soundRegisterWrites = 0L;
        z80Cycles = 0L;
        activityHash = 0;
        interruptPending = false;
        interruptRequests = 0L;
        psg.reset();
        dac.reset();
        outputFilter.reset();
        soundChipEnabled = true;
        z80Enabled = true;
        communicationByte = 0xFF;
        communicationReads = 0L;
        communicationWrites = 0L;
        mainInterruptSignals = 0L;
        framePcm.reset();
        audioFrameOpen = false;
        audioFrameStartCycle = 0L;
        audioFrameCycles = 1;
        mainAudioFrameCycles = 1;
        currentMainFrameCycle = 0;
        audioFrameRenderedSamples = 0;
    }

    int readMain(int address) {
        if (address >= MAIN_SOUND_RAM_BASE && address < MAIN_SOUND_RAM_LIMIT) return ram[address - MAIN_SOUND_RAM_BASE] & 0xFF;
        // Only the low 24 bits of the address are compared; mailbox reads from either side count
        // in communicationReads.
        if ((address & 0xFF_FFFF) == MAIN_SOUND_COMM_ADDRESS) { communicationReads++; return communicationByte; }
        return 0xFF;
    }

    void writeMain(int address, int value) {
        // Writes outside the RAM window are ignored here; mailbox and register writes are handled
        // by writeMainSoundRegister.
        if (address >= MAIN_SOUND_RAM_BASE && address < MAIN_SOUND_RAM_LIMIT) writeRam(address - MAIN_SOUND_RAM_BASE, address, value);
    }

    void writeMainSoundRegister(int address, int value) {
        // Registers are decoded from the low byte only, and the hash is updated before decoding,
        // so ignored writes still change it.
        int low = address & 0xFF;
        mixActivity(address, value);
        if (low == 0xB8) { // Habilitación del chip de sonido
            renderAudioUntilCurrentMainCycle();
            // Only 0xAA disables the chip and any other value enables it; pending samples are
            // rendered first so the switch takes effect at the current main cycle.
            soundChipEnabled = (value & 0xFF) != 0xAA; psg.setAudioEnabled(soundChipEnabled); return;
        }
        if (low == 0xB9) { // Habilitación del Z80 de sonido
            renderAudioUntilCurrentMainCycle();
            // Only 0x55 enables the Z80; any other value disables it.
            z80Enabled = (value & 0xFF) == 0x55; return;
        }
        if (low == MAIN_SOUND_COMM_ADDRESS) { communicationByte = value & 0xFF; communicationWrites++; return; }
        // Low byte 0xA2 feeds the right DAC channel and 0xA3 the left, after rendering up to the
        // current main cycle.
        if (isDirectDacAddress(address)) { renderAudioUntilCurrentMainCycle(); dac.write(soundOffset(address), value); return; }
        if (!isDirectPsgAddress(address)) return;
        // Sólo con el Z80 desactivado la CPU principal escribe directamente en el PSG.
        if (soundChipEnabled && !z80Enabled) { soundRegisterWrites++; renderAudioUntilCurrentMainCycle(); psg.write(soundOffset(address), value); }
    }

    boolean hasBootProgram() {
        // True if any of the first three RAM bytes differs from the 0xFF fill that reset and
        // loadLegacyRam leave.
        return (ram[0] & 0xFF) != 0xFF || (ram[1] & 0xFF) != 0xFF || (ram[2] & 0xFF) != 0xFF;
    }

    long soundRamWrites() { return soundRamWrites; }
    long soundRegisterWrites() { return soundRegisterWrites; }
    long z80Cycles() { return z80Cycles; }
    boolean z80Enabled() { return z80Enabled; }
    int activityHash() { return activityHash; }

    void setAudioEnabled(boolean enabled) { psg.setAudioEnabled(enabled); }

    /**
     * Returns a raw PSG frame without DAC mixing, filtering or the open frame's buffer.
     */
    byte[] renderAudioFrame() { return psg.renderFrame(); }

    void beginAudioFrame(int z80CyclesPerFrame, int mainCyclesPerFrame) {
        framePcm.reset(); audioFrameOpen = true; audioFrameStartCycle = z80Cycles;
        // Both lengths are raised to at least 1 so the sample-position divisions never divide by
        // zero.
        audioFrameCycles = Math.max(1, z80CyclesPerFrame); mainAudioFrameCycles = Math.max(1, mainCyclesPerFrame);
        currentMainFrameCycle = 0; audioFrameRenderedSamples = 0;
    }

    /**
     * Clamped to 0..mainAudioFrameCycles; main-side PSG and DAC writes render up to this position,
     * so it should be set before them.
     */
    void setMainFrameCycle(int cycle) { currentMainFrameCycle = Math.max(0, Math.min(mainAudioFrameCycles, cycle)); }

    byte[] endAudioFrame() {
        // With no open frame, a whole PSG frame is mixed with the DAC level over at least 735
        // samples and then filtered.
        if (!audioFrameOpen) return outputFilter.apply(dac.mixInto(psg.renderFrame(), 735));
        // Otherwise the rest of the frame up to sample 735 is rendered with the current registers,
        // the frame closes, and the collected PCM is filtered.
        renderAudioUntilSample(735); audioFrameOpen = false;
        return outputFilter.apply(framePcm.toByteArray());
    }

    void requestInterrupt() { interruptPending = true; interruptRequests++; }

    @Override public int read(int address) {
        // The Z80 address is cut to 16 bits; anything outside RAM and the 0x8000 mailbox reads
        // 0xFF.
        int cpuAddress = address & 0xFFFF;
        if (cpuAddress < SOUND_RAM_SIZE) return ram[cpuAddress] & 0xFF;
        if (cpuAddress == 0x8000) { communicationReads++; return communicationByte; }
        return 0xFF;
    }
    @Override public void write(int address, int value) {
        int cpuAddress = address & 0xFFFF;
        // Bit 16 is added to the logical address so Z80 RAM writes hash differently from main-side
        // writes to the same byte.
        if (cpuAddress < SOUND_RAM_SIZE) { writeRam(cpuAddress, cpuAddress | 0x1_0000, value); return; }
        if (cpuAddress == 0x4000 || cpuAddress == 0x4001) {
            // Bit 0 of the address picks the PSG register, and samples up to the current Z80 cycle
            // are rendered first.
            soundRegisterWrites++; mixActivity(cpuAddress | 0x1_0000, value); renderAudioUntilCurrentSoundCycle(); psg.write(address & 1, value); return;
        }
        if (cpuAddress == 0x8000) { communicationByte = value & 0xFF; communicationWrites++; return; }
        if (cpuAddress == 0xC000) mainInterruptSignals++;
    }
    @Override public int input(int port) { return 0xFF; }
    /**
     * Any port output is hashed with bit 17 set and clears the pending interrupt.
     */
    @Override public void output(int port, int value) { mixActivity((port & 0xFF) | 0x2_0000, value); interruptPending = false; }
    @Override public void clock(int z80Cycles) { this.z80Cycles += Math.max(0, z80Cycles); }
    @Override public boolean isInterruptPending() { return interruptPending; }
    @Override public void acknowledgeInterrupt() { interruptPending = false; }

    byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(buffer);
            // Layout: RAM with its length, counters, the hash and the pending flag, then a
            // length-prefixed PSG block, the enable flags, the mailbox and its counters, interrupt
            // counts, and length-prefixed DAC and filter blocks.
            out.writeInt(ram.length); out.write(ram); out.writeLong(soundRamWrites); out.writeLong(soundRegisterWrites); out.writeLong(z80Cycles); out.writeInt(activityHash);
            out.writeBoolean(interruptPending);
            writeBlock(out, psg.saveState());
            out.writeBoolean(soundChipEnabled); out.writeBoolean(z80Enabled); out.writeInt(communicationByte);
            out.writeLong(communicationReads); out.writeLong(communicationWrites); out.writeLong(mainInterruptSignals);
            out.writeLong(interruptRequests);
            writeBlock(out, dac.saveState());
            writeBlock(out, outputFilter.saveState());
            return buffer.toByteArray();
        } catch (IOException e) { throw new IllegalStateException("No se pudo guardar bus de sonido NGP", e); }
    }

    void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The RAM length comes from the data; loadLegacyRam pads a shorter copy with 0xFF and
            // drops bytes past 4 KiB, while a negative length throws NegativeArraySizeException,
            // which is caught below.
            byte[] loadedRam = new byte[in.readInt()]; in.readFully(loadedRam); loadLegacyRam(loadedRam);
            soundRamWrites = in.readLong(); soundRegisterWrites = in.readLong();
            // Each field from here on is read only if enough bytes remain and otherwise takes its
            // reset default, so shorter snapshots still load.
            z80Cycles = in.readLong(); activityHash = in.readInt(); interruptPending = in.available() > 0 && in.readBoolean(); interruptRequests = 0L;
            if (in.available() >= Integer.BYTES) psg.loadState(readBlock(in)); else psg.reset();
            // The DAC and the filter start from reset and are overwritten only when their blocks
            // are present.
            dac.reset();
            outputFilter.reset();
            soundChipEnabled = in.available() > 0 ? in.readBoolean() : true;
            z80Enabled = in.available() > 0 ? in.readBoolean() : true;
            communicationByte = in.available() >= Integer.BYTES ? in.readInt() : 0xFF;
            communicationReads = in.available() >= Long.BYTES ? in.readLong() : 0L;
            communicationWrites = in.available() >= Long.BYTES ? in.readLong() : 0L;
            mainInterruptSignals = in.available() >= Long.BYTES ? in.readLong() : 0L;
            interruptRequests = in.available() >= Long.BYTES ? in.readLong() : 0L;
            if (in.available() >= Integer.BYTES) dac.loadState(readBlock(in));
            if (in.available() >= Integer.BYTES) outputFilter.loadState(readBlock(in));
            // Syncs the PSG's audio switch with the restored chip flag, after the PSG block has
            // been loaded.
            psg.setAudioEnabled(soundChipEnabled);
        } catch (IOException | NegativeArraySizeException e) { reset(); throw new IllegalArgumentException("Estado de bus de sonido NGP incompatible", e); }
    }

    void loadLegacyRam(byte[] loaded) { java.util.Arrays.fill(ram, (byte) 0xFF); if (loaded != null) System.arraycopy(loaded, 0, ram, 0, Math.min(ram.length, loaded.length)); }

    private void writeRam(int offset, int logicalAddress, int value) {
        // The offset is masked to 12 bits, which keeps every index inside the 4 KiB array.
        ram[offset & 0xFFF] = (byte) value;
        soundRamWrites++;
        mixActivity(logicalAddress, value);
    }

    private void mixActivity(int address, int value) {
        // Multiplies by 33 and XORs with the address shifted above the data byte; int overflow
        // wraps. Example from 0: address 0x7000 with value 0x12 gives 0x700012.
        activityHash = (activityHash * 33) ^ ((address << 8) | (value & 0xFF));
    }

    private void renderAudioUntilCurrentSoundCycle() {
        if (!audioFrameOpen) return;
        long frameCycle = z80Cycles - audioFrameStartCycle;
        if (frameCycle <= 0L) return;
        // Elapsed Z80 cycles are scaled to 735 samples per frame and capped at the frame end.
        // Example: 30,000 of 60,000 cycles gives 367, truncated from 367.5.
        int targetSample = (int) (Math.min(frameCycle, audioFrameCycles) * 735L / audioFrameCycles);
        renderAudioUntilSample(targetSample);
    }

    private void renderAudioUntilCurrentMainCycle() {
        if (!audioFrameOpen) return;
        // The same scaling by main cycles: with 102,400 cycles per frame, cycle 51,200 gives
        // sample 367.
        int targetSample = (int) (currentMainFrameCycle * 735L / mainAudioFrameCycles);
        renderAudioUntilSample(targetSample);
    }

    private void renderAudioUntilSample(int targetSample) {
        targetSample = Math.max(0, Math.min(735, targetSample));
        // Samples are only appended: a target at or behind what is already rendered does nothing,
        // so the output never rewinds.
        int missingSamples = targetSample - audioFrameRenderedSamples;
        if (missingSamples <= 0) return;
        byte[] psgChunk = psg.renderSamples(missingSamples);
        // The DAC level is added to the whole chunk, which is padded to missingSamples if the PSG
        // returned fewer.
        byte[] mixedChunk = dac.mixInto(psgChunk, missingSamples);
        framePcm.write(mixedChunk, 0, mixedChunk.length);
        audioFrameRenderedSamples = targetSample;
    }

    String psgDebugSummary() {
        return "soundEnabled=" + soundChipEnabled + " z80Enabled=" + z80Enabled + " z80IrqRequests=" + interruptRequests
                + " comm=" + communicationByte + " commReads=" + communicationReads + " commWrites=" + communicationWrites
                + " mainIrqSignals=" + mainInterruptSignals + " " + psg.debugSummary() + " " + dac.debugSummary()
                + " " + outputFilter.debugSummary();
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException { out.writeInt(block.length); out.write(block); }
    private static byte[] readBlock(DataInputStream in) throws IOException { byte[] block = new byte[in.readInt()]; in.readFully(block); return block; }

    private static boolean isDirectDacAddress(int address) { int low = address & 0xFF; return low == 0xA2 || low == 0xA3; }

    private static boolean isDirectPsgAddress(int address) { int low = address & 0xFF; return low == 0xA0 || low == 0xA1; }

    private static int soundOffset(int address) { return address & 1; }
}
