/*
 * Wraps one emulated handheld. Loading a ROM builds a cartridge, then a memory bus bound to the
 * fixed hardware mode, then a CPU on that bus, and restores battery-backed RAM through an optional
 * save store. Nearly every public method first checks that a CPU exists, then forwards to the CPU,
 * the bus or the bus's picture unit. State snapshots serialize the whole object; restoring one
 * copies cartridge, bus, CPU and save id back while keeping the current save store, which is not
 * serialized. Subclasses pass the hardware mode to the constructor.
 */
package core.gameboy.shared;

import core.gameboy.shared.cartridge.Cartridge;
import core.gameboy.shared.cpu.Cpu;
import core.gameboy.shared.joypad.Button;
import core.gameboy.shared.memory.MemoryBus;
import core.gameboy.shared.save.SaveStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public abstract class BaseGameBoy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * During state loading this admits classes under the core packages plus java.lang and
     * java.util, and rejects every other class.
     */
    private static final ObjectInputFilter STATE_FILTER =
            ObjectInputFilter.Config.createFilter("core.**;java.lang.*;java.util.*;!*");

    /**
     * Serialized with the state, and compared in loadState so that a snapshot taken in the other
     * mode is refused rather than copied in.
     */
    private final HardwareMode hardwareMode;
    private Cartridge cartridge;
    private MemoryBus bus;
    private Cpu cpu;
    private String saveId;
    /**
     * Transient, so snapshots never contain it; loadState keeps the instance that was set before
     * the read.
     */
    private transient SaveStore saveStore;

    protected BaseGameBoy(HardwareMode hardwareMode) {
        this.hardwareMode = hardwareMode;
    }

    public void loadRom(String path) throws IOException {
        loadRom(Files.readAllBytes(Paths.get(path)), null);
    }

    public void loadRom(String path, String saveId) throws IOException {
        loadRom(Files.readAllBytes(Paths.get(path)), saveId);
    }

    public void loadRom(byte[] rom) {
        loadRom(rom, null);
    }

    /**
     * The order matters because the bus needs the cartridge and the CPU needs the bus. The save id
     * is assigned before loadSaveRam so that the RAM is read under the right key; a null id falls
     * back to the cartridge's stable id.
     */
    public void loadRom(byte[] rom, String saveId) {
        cartridge = new Cartridge(rom);
        bus = new MemoryBus(cartridge, hardwareMode);
        cpu = new Cpu(bus);
        this.saveId = saveId;
        loadSaveRam();
    }

    public int step() {
        ensureLoaded();
        return cpu.step();
    }

    /**
     * Executes whole instructions until at least the requested number of base-clock cycles has
     * passed, so it can overshoot; it returns the count actually elapsed. For example, a request
     * for 10 when each step adds 8 runs two steps and returns 16. Zero or a negative request runs
     * nothing and returns 0.
     */
    public int runCycles(int cycles) {
        ensureLoaded();
        long before = bus.getBaseClockCycles();
        while (bus.getBaseClockCycles() - before < cycles) {
            cpu.step();
        }
        return (int) (bus.getBaseClockCycles() - before);
    }

    /**
     * Copies battery RAM out before the bus is replaced and loads it into the fresh bus, so a
     * reset keeps save data while the CPU and the rest of the bus start over.
     */
    public void reset() {
        ensureLoaded();
        byte[] ram = bus.hasBatteryBackedRam() ? bus.getBatterySaveCopy() : null;
        bus = new MemoryBus(cartridge, hardwareMode);
        cpu = new Cpu(bus);
        if (ram != null) {
            bus.loadBatterySave(ram);
        }
    }

    public int[] getFrameBuffer() {
        ensureLoaded();
        return bus.getPpu().getFrameBuffer();
    }

    public void copyFrameBufferTo(int[] target) {
        ensureLoaded();
        bus.getPpu().copyFrameBufferTo(target);
    }

    public void setAudioEnabled(boolean enabled) {
        ensureLoaded();
        bus.setAudioEnabled(enabled);
    }

    public void setTraceEnabled(boolean enabled) {
        ensureLoaded();
        cpu.setTraceEnabled(enabled);
    }

    public byte[] drainAudioPcm16() {
        ensureLoaded();
        return bus.drainAudioPcm16();
    }

    public void setTilt(int x, int y) {
        ensureLoaded();
        bus.setTilt(x, y);
    }

    public void pressButton(Button button) {
        ensureLoaded();
        bus.pressButton(button);
    }

    public void releaseButton(Button button) {
        ensureLoaded();
        bus.releaseButton(button);
    }

    /**
     * If a ROM is already loaded, battery RAM is read from the new store at once. Otherwise the
     * store is only remembered, and the next loadRom performs the read.
     */
    public void setSaveStore(SaveStore saveStore) {
        this.saveStore = saveStore;
        loadSaveRam();
    }

    /**
     * This affects only later saves and loads; RAM that is already loaded is not re-read under the
     * new key.
     */
    public void setSaveId(String saveId) {
        this.saveId = saveId;
    }

    /**
     * This returns silently when there is no store, no ROM or no battery RAM; I/O failures reach
     * the caller unchecked.
     */
    public void saveRam() {
        if (saveStore == null || bus == null || !bus.hasBatteryBackedRam()) {
            return;
        }
        try {
            saveStore.save(currentSaveId(), bus.getBatterySaveCopy());
        } catch (IOException e) {
            // Los errores al guardar la SRAM se propagan al llamador.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The transient save store is left out of the bytes, so a snapshot can be restored into an
     * instance wired to any store.
     */
    public byte[] saveState() throws IOException {
        ensureLoaded();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ObjectOutputStream objectOutput = new ObjectOutputStream(output)) {
            objectOutput.writeObject(this);
        }
        return output.toByteArray();
    }

    /**
     * Reads into a separate instance and copies its fields, so the reference that callers hold
     * stays valid. Empty or null input, a non-matching class, the wrong object type or a different
     * hardware mode each end in IOException, and this object is left unchanged in those cases.
     */
    public void loadState(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("Save state vacio");
        }
        SaveStore currentStore = saveStore;
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data))) {
            input.setObjectInputFilter(STATE_FILTER);
            Object loaded = input.readObject();
            if (!(loaded instanceof BaseGameBoy)) {
                throw new IOException("Save state incompatible");
            }
            BaseGameBoy state = (BaseGameBoy) loaded;
            if (state.hardwareMode != hardwareMode) {
                throw new IOException("Save state de otro modo de hardware");
            }
            cartridge = state.cartridge;
            bus = state.bus;
            cpu = state.cpu;
            saveId = state.saveId;
            saveStore = currentStore;
        } catch (ClassNotFoundException e) {
            throw new IOException("Save state incompatible", e);
        }
    }

    public Cartridge getCartridge() {
        ensureLoaded();
        return cartridge;
    }

    /**
     * Unlike most methods here, this answers false instead of throwing when no ROM is loaded.
     */
    public boolean isCameraRequested() {
        return bus != null && bus.isCameraRequested();
    }

    public void setCameraFrame(int width, int height, int[] pixels) {
        ensureLoaded();
        bus.setCameraFrame(width, height, pixels);
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    /**
     * This works without a ROM and returns a placeholder. The mode line combines the machine's
     * hardware mode with the cartridge's CGB flag.
     */
    public String getStatus() {
        if (cartridge == null) {
            return "Sin ROM GB cargada";
        }
        String mode;
        if (hardwareMode == HardwareMode.CGB) {
            mode = cartridge.isCgb() ? "CGB base compartida" : "CGB en compatibilidad DMG";
        } else {
            mode = cartridge.isCgb() ? "DMG compatibility for now" : "DMG";
        }
        return String.format(
                "Title: %s%n" +
                        "Type: %s (0x%02X)%n" +
                        "ROM: %d bytes (header says %d)%n" +
                        "RAM: %d bytes%n" +
                        "Mode: %s%n" +
                        "CGB: %s%n" +
                        "SGB: %s%n" +
                        "Licensee: %s%n" +
                        "Header checksum: %s%n" +
                        "Save ID: %s",
                cartridge.getTitle(),
                cartridge.getCartridgeTypeName(),
                cartridge.getCartridgeType(),
                cartridge.getRomLength(),
                cartridge.getHeaderRomLength(),
                cartridge.getRamSizeBytes(),
                mode,
                cartridge.isCgb() ? "yes" : "no",
                cartridge.isSgb() ? "yes" : "no",
                cartridge.getLicensee(),
                cartridge.isHeaderChecksumOk() ? "OK" : "BAD",
                currentSaveId()
        );
    }

    /**
     * This falls back to the status alone before a CPU exists. Each register pair is printed as
     * two hex bytes, and the stop reason is appended only while the CPU is stopped.
     */
    public String getDebugInfo() {
        if (cpu == null) {
            return getStatus();
        }
        return getStatus() + String.format(
                "%n%nPC=%04X SP=%04X AF=%02X%02X BC=%02X%02X DE=%02X%02X HL=%02X%02X cycles=%d halted=%s ime=%s%n%s%s",
                cpu.getPc(),
                cpu.getSp(),
                cpu.getA(),
                cpu.getF(),
                cpu.getB(),
                cpu.getC(),
                cpu.getD(),
                cpu.getE(),
                cpu.getH(),
                cpu.getL(),
                cpu.getCycles(),
                cpu.isHalted(),
                cpu.isImeEnabled(),
                bus.debugSummary(),
                cpu.isStopped() ? System.lineSeparator() + "STOP: " + cpu.getStopReason() : ""
        );
    }

    public List<String> getRecentTrace() {
        ensureLoaded();
        return cpu.getRecentTrace();
    }

    public String getSerialOutput() {
        ensureLoaded();
        return bus.getSerialOutput();
    }

    public int getPc() {
        ensureLoaded();
        return cpu.getPc();
    }

    public int getB() {
        ensureLoaded();
        return cpu.getB();
    }

    public int getC() {
        ensureLoaded();
        return cpu.getC();
    }

    public int getD() {
        ensureLoaded();
        return cpu.getD();
    }

    public int getE() {
        ensureLoaded();
        return cpu.getE();
    }

    public int getH() {
        ensureLoaded();
        return cpu.getH();
    }

    public int getL() {
        ensureLoaded();
        return cpu.getL();
    }

    public int read8(int address) {
        ensureLoaded();
        return bus.read8(address);
    }

    public void write8(int address, int value) {
        ensureLoaded();
        bus.write8(address, value);
    }

    public int readPpuRawLy() {
        ensureLoaded();
        return bus.getPpu().readRawLy();
    }

    public int readPpuDot() {
        ensureLoaded();
        return bus.getPpu().getDot();
    }

    public int debugReadByte(int address, int vramBank) {
        ensureLoaded();
        return bus.debugReadByte(address, vramBank);
    }

    public int debugReadVramByte(int address, int vramBank) {
        ensureLoaded();
        return bus.debugReadVramByte(address, vramBank);
    }

    /**
     * This uses the same guards as saveRam, so it does nothing before a ROM or store is present or
     * when the cartridge has no battery RAM.
     */
    private void loadSaveRam() {
        if (saveStore == null || bus == null || !bus.hasBatteryBackedRam()) {
            return;
        }
        try {
            bus.loadBatterySave(saveStore.load(currentSaveId()));
        } catch (IOException e) {
            // Los errores al cargar la SRAM se propagan al llamador.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The key is chosen in priority order: a non-empty explicit save id, then the cartridge's
     * stable id, then the fixed name "gameboy" when no cartridge exists.
     */
    private String currentSaveId() {
        if (saveId != null && !saveId.isEmpty()) {
            return saveId;
        }
        if (cartridge != null) {
            return cartridge.getStableId();
        }
        return "gameboy";
    }

    /**
     * The CPU is assigned last in loadRom and is copied in loadState from a snapshot that
     * saveState only writes once loaded, so a non-null CPU stands for a complete machine.
     */
    private void ensureLoaded() {
        if (cpu == null) {
            throw new IllegalStateException("No hay ROM GB cargada");
        }
    }
}
