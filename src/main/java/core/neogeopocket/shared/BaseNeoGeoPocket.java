/*
 * Wires the CPU, memory bus, video, sound, joypad and clock into one machine and exposes running,
 * input, audio, debug and save-state operations. The bus is built first because the CPU and clock
 * take it. Loading a ROM inserts the cartridge into the bus and resets every unit. Run and
 * inspection calls guarded by ensureCartridge throw until a ROM is loaded. A save state is a
 * header (magic, version, mode name, ROM length and CRC32) followed by length-prefixed blocks from
 * each unit, in a fixed order that loadState reads back the same way.
 */
package core.neogeopocket.shared;

import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.cartridge.CartridgeLoader;
import core.neogeopocket.shared.cpu.Tlcs900h;
import core.neogeopocket.shared.input.Joypad;
import core.neogeopocket.shared.input.NgpButton;
import core.neogeopocket.shared.memory.MemoryBus;
import core.neogeopocket.shared.timing.NgpClock;
import core.neogeopocket.shared.video.VideoUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Neo Geo Pocket / Color runtime coordinator. */
public abstract class BaseNeoGeoPocket {
    /**
     * Header tag checked first on load; any other value is rejected.
     */
    private static final int STATE_MAGIC = 0x4E475053;
    /**
     * Only states with exactly this version load; there is no conversion.
     */
    private static final int STATE_VERSION = 1;
    public static int screenWidth() { return 160; }
    public static int screenHeight() { return 152; }

    private final HardwareMode hardwareMode;
    private final CartridgeLoader cartridgeLoader = new CartridgeLoader();
    private final VideoUnit video = new VideoUnit();
    private final SoundUnit sound = new SoundUnit();
    private final Joypad joypad = new Joypad();
    private final MemoryBus bus;
    private final Tlcs900h cpu;
    /**
     * null until the first loadRom; most members guard on it through ensureCartridge.
     */
    private Cartridge cartridge;
    private final NgpClock clock;

    /**
     * Construction order matters: the bus needs the video, sound and joypad fields, and the CPU
     * and clock need the bus.
     */
    protected BaseNeoGeoPocket(HardwareMode hardwareMode) {
        this.hardwareMode = hardwareMode;
        this.bus = new MemoryBus(video, sound, joypad);
        this.cpu = new Tlcs900h(bus);
        this.clock = new NgpClock(cpu, video, sound, bus);
    }

    public void loadRom(String romPath) throws IOException {
        // Reads the whole file into memory; I/O errors propagate to the caller.
        loadRom(Files.readAllBytes(Paths.get(romPath)));
    }

    public void loadRom(byte[] romBytes) {
        insertCartridge(cartridgeLoader.load(romBytes));
    }

    /**
     * Works without a cartridge: cartridge.reset is skipped, and initializeCharacterRam returns at
     * once on null. The RAM copy runs after bus.reset and cpu.reset.
     */
    public void reset() {
        video.reset(hardwareMode);
        sound.reset();
        joypad.reset();
        bus.reset(hardwareMode);
        if (cartridge != null) {
            cartridge.reset();
        }
        clock.reset();
        cpu.reset(cartridge);
        NgpBios.initializeCharacterRam(cartridge, bus);
    }

    public int stepInstruction() {
        ensureCartridge();
        // Returns whatever cpu.step reports for the executed instruction.
        return cpu.step();
    }

    public int runFrame() {
        ensureCartridge();
        return clock.runFrame();
    }

    public int[] getFrameBuffer() {
        ensureCartridge();
        return video.getFrameBuffer();
    }

    public void copyFrameBufferTo(int[] destination) {
        ensureCartridge();
        video.copyFrameBufferTo(destination);
    }

    /**
     * The audio, counter and input members below do not require a cartridge.
     */
    public byte[] drainAudioPcm16() {
        return sound.drainAudioPcm16();
    }

    public void setAudioEnabled(boolean enabled) {
        sound.setAudioEnabled(enabled);
    }

    public int audioSampleRateHz() {
        return sound.audioSampleRateHz();
    }

    public int audioChannelCount() {
        return sound.audioChannelCount();
    }

    public long getVideoFrameCount() {
        return video.frameCount();
    }

    public boolean hasVideoRenderActivity() {
        return video.hasRenderActivity();
    }

    public long getGeneratedAudioSampleCount() {
        return sound.generatedSamples();
    }

    public long getNonSilentAudioSampleCount() {
        return sound.nonSilentSamples();
    }

    public int getAudioPeakAbsSample() {
        return sound.peakAbsSample();
    }

    public void setButtonPressed(NgpButton button, boolean pressed) {
        joypad.setPressed(button, pressed);
    }

    public void releaseAllButtons() {
        // Releasing all buttons reuses the joypad reset.
        joypad.reset();
    }

    public boolean hasCartridge() {
        return cartridge != null;
    }

    public Cartridge getCartridge() {
        ensureCartridge();
        return cartridge;
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    public byte[] saveRam() {
        // Without a cartridge this returns an empty array; loadRam below is likewise ignored.
        return cartridge == null ? new byte[0] : cartridge.saveRam();
    }

    public void loadRam(byte[] data) {
        if (cartridge != null) {
            cartridge.loadRam(data);
        }
    }

    public byte[] saveState() {
        ensureCartridge();
        // Layout: magic, version, mode name as UTF, ROM length, CRC32 as long, then six blocks in
        // the order cpu, bus, video, sound, joypad, cartridge.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(STATE_MAGIC);
            output.writeInt(STATE_VERSION);
            output.writeUTF(hardwareMode.name());
            output.writeInt(cartridge.getRomLength());
            output.writeLong(cartridge.getRomCrc32());
            writeBlock(output, cpu.saveState());
            writeBlock(output, bus.saveState());
            writeBlock(output, video.saveState());
            writeBlock(output, sound.saveState());
            writeBlock(output, joypad.saveState());
            writeBlock(output, cartridge.saveState());
            return bytes.toByteArray();
        } catch (IOException error) {
            throw new IllegalStateException("No se pudo guardar estado Neo Geo Pocket", error);
        }
    }

    public void loadState(byte[] state) {
        ensureCartridge();
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(state));
            // The header and ROM identity are checked before any unit is touched, so a mismatch
            // leaves the machine unchanged. A truncated block list throws partway through, after
            // earlier units have already loaded.
            HardwareMode stateMode = readStateHardwareMode(input);
            int romLength = input.readInt();
            long romCrc32 = input.readLong();
            if (stateMode != hardwareMode || romLength != cartridge.getRomLength()
                    || romCrc32 != cartridge.getRomCrc32()) {
                throw new IllegalArgumentException("Estado Neo Geo Pocket de otra ROM o modo");
            }
            cpu.loadState(readBlock(input));
            bus.loadState(readBlock(input));
            video.loadState(readBlock(input));
            sound.loadState(readBlock(input));
            joypad.loadState(readBlock(input));
            cartridge.loadState(readBlock(input));
        } catch (IOException error) {
            throw new IllegalArgumentException("No se pudo cargar estado Neo Geo Pocket", error);
        }
    }

    /**
     * Reads only the header, so it works without a machine or cartridge.
     */
    public static HardwareMode stateHardwareMode(byte[] state) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(state))) {
            return readStateHardwareMode(input);
        } catch (IOException error) {
            throw new IllegalArgumentException("Estado Neo Geo Pocket incompatible", error);
        }
    }

    private static HardwareMode readStateHardwareMode(DataInputStream input) throws IOException {
        if (input.readInt() != STATE_MAGIC) {
            throw new IllegalArgumentException("Estado Neo Geo Pocket incompatible");
        }
        if (input.readInt() != STATE_VERSION) {
            throw new IllegalArgumentException("Version de estado Neo Geo Pocket incompatible");
        }
        // valueOf throws IllegalArgumentException for an unknown mode name.
        return HardwareMode.valueOf(input.readUTF());
    }

    public int getPc() {
        ensureCartridge();
        return cpu.getPc();
    }

    /**
     * Unlike the neighbouring CPU getters, this one skips the cartridge check.
     */
    public int getUnsupportedOpcodeCount() {
        return cpu.getUnsupportedOpcodeCount();
    }

    public int getLastOpcode() {
        ensureCartridge();
        return cpu.getLastOpcode();
    }

    public int getLastOpcodeAddress() {
        ensureCartridge();
        return cpu.getLastOpcodeAddress();
    }

    public boolean isCpuStopped() {
        ensureCartridge();
        return cpu.isStopped();
    }

    public boolean isCpuHalted() {
        ensureCartridge();
        return cpu.isHalted();
    }

    public String getCpuStopReason() {
        ensureCartridge();
        return cpu.getStopReason();
    }

    public int read8(int address) {
        ensureCartridge();
        return bus.read8(address);
    }

    public void write8(int address, int value) {
        ensureCartridge();
        bus.write8(address, value);
    }

    public String getDebugInfo() {
        if (cartridge == null) {
            return "Sin ROM Neo Geo Pocket cargada";
        }
        return String.format("Title: %s%nMode: %s%nROM: %d bytes%nEntry: %08X%nHeader: %s%n%s%n%s",
                cartridge.getTitle(), hardwareMode.displayName(), cartridge.getRomLength(),
                cartridge.getEntryPoint(), cartridge.hasValidLicenseHeader() ? "SNK" : "unknown",
                cpu.debugSummary(), bus.debugSummary());
    }

    private void insertCartridge(Cartridge inserted) {
        cartridge = inserted;
        // The bus must hold the cartridge before reset runs, because reset walks the bus and CPU.
        bus.insertCartridge(inserted);
        reset();
    }

    private void ensureCartridge() {
        if (cartridge == null) {
            throw new IllegalStateException("Neo Geo Pocket no tiene cartucho cargado");
        }
    }

    private static void writeBlock(DataOutputStream output, byte[] block) throws IOException {
        // Big-endian 4-byte length, then the raw bytes; readBlock mirrors this.
        output.writeInt(block.length);
        output.write(block);
    }

    private static byte[] readBlock(DataInputStream input) throws IOException {
        byte[] block = new byte[input.readInt()];
        // readFully throws EOFException if the state ends early.
        input.readFully(block);
        return block;
    }
}
