/*
 * Wires an NES/Famicom emulator around one CPU memory bus shared by the PPU, the APU and two
 * joypads, with a 6502 CPU on that bus and a clock that advances all three. Every ROM or disk load
 * sets a profile, installs the cartridge into the PPU, the bus and the APU, then resets every
 * component. In disk HLE mode, a catalog and boot plan seed work RAM, startup graphics and the
 * first side, and stepInstruction lets native routines replace BIOS code at $E000 and above. Save
 * states write each component as a length-prefixed block in a fixed order that loadState reads
 * back in the same order.
 */
package core.nes;

import core.nes.apu.Apu;
import core.nes.apu.ExpansionAudioSource;
import core.nes.cartridge.Cartridge;
import core.nes.cartridge.CartridgeLoader;
import core.nes.cpu.Cpu6502;
import core.nes.cpu.CpuRegisters;
import core.nes.fds.FdsBios;
import core.nes.fds.FdsCartridgeFactory;
import core.nes.fds.FdsDiskCatalog;
import core.nes.fds.FdsDiskControl;
import core.nes.fds.FdsDiskFileLoader;
import core.nes.fds.FdsDiskImage;
import core.nes.fds.FdsHleBios;
import core.nes.fds.FdsHleBiosWorkRam;
import core.nes.fds.FdsHleBootLoader;
import core.nes.fds.FdsHleBootPlan;
import core.nes.fds.FdsHleFileLoadTarget;
import core.nes.fds.FdsHleLoadFiles;
import core.nes.fds.FdsHleMemory;
import core.nes.fds.FdsHleRawDiskRoutines;
import core.nes.fds.FdsHleRoutineDispatcher;
import core.nes.fds.FdsHleStartupGraphics;
import core.nes.input.Joypad;
import core.nes.input.JoypadButton;
import core.nes.memory.CpuMemoryBus;
import core.nes.ppu.Ppu;
import core.nes.profile.NesProfile;
import core.nes.timing.NesClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Nes {
    private static final int STATE_MAGIC = 0x4E455353; // NESS
    /**
     * Current state format. loadState reads the profile id only from version 3 on, and the
     * raw-disk-routine block only from version 4 on.
     */
    private static final int STATE_VERSION = 4;
    /**
     * Version 2 states carry no profile id, so loading one keeps whatever profile is already set.
     */
    private static final int MIN_SUPPORTED_STATE_VERSION = 2;

    private final CartridgeLoader cartridgeLoader = new CartridgeLoader();
    private final Ppu ppu = new Ppu();
    private final Apu apu = new Apu();
    private final Joypad joypad1 = new Joypad();
    private final Joypad joypad2 = new Joypad();
    /**
     * The CPU reads and writes only through this bus, and the constructor points the APU's DMC
     * reads at it too, so every memory access sees the same cartridge mapping.
     */
    private final CpuMemoryBus cpuBus = new CpuMemoryBus(ppu, apu, joypad1, joypad2);
    private final Cpu6502 cpu = new Cpu6502(cpuBus);
    private final NesClock clock = new NesClock(cpu, ppu, apu);

    /**
     * Null until the first load. ensureCartridge and requireFdsDiskControl throw while it is null.
     */
    private Cartridge cartridge;
    /**
     * Non-null only after loadFdsHleImage, so it doubles as the HLE-mode flag checked by
     * stepFdsHleRoutine, replaceFdsDisk and loadState. insertCartridge nulls it on every load.
     */
    private FdsHleLoadFiles fdsHleLoadFiles;
    /**
     * Kept on the same side as the disk control through syncFdsHleRawDiskSide.
     */
    private FdsHleRawDiskRoutines fdsHleRawDiskRoutines;
    private NesProfile profile;

    /**
     * setProfile runs first, so a null profile is rejected before any wiring happens.
     */
    public Nes(NesProfile profile) {
        setProfile(profile);
        apu.setDmcMemoryReader(cpuBus::read);
    }
    public Nes() { this(NesProfile.NES); }

    public void loadRom(String romPath) throws IOException { insertCartridge(cartridgeLoader.load(romPath)); }
    /**
     * The profile is changed before the file is read, so if the load throws, the new profile stays
     * set.
     */
    public void loadRom(String romPath, NesProfile profile) throws IOException { setProfile(profile); loadRom(romPath); }
    public void loadRom(byte[] rom) { insertCartridge(cartridgeLoader.load(rom)); }
    public void loadRom(byte[] rom, NesProfile profile) { setProfile(profile); loadRom(rom); }

    public void loadFds(String path, String biosPath) throws IOException {
        // The whole disk file is read into memory, and the BIOS comes from
        // FdsBios.readPlausibleDefault on the given path.
        loadFds(Files.readAllBytes(Paths.get(path)), FdsBios.readPlausibleDefault(Paths.get(biosPath)));
    }

    public void loadFds(byte[] rom, byte[] bios) {
        // Disk loads always switch to the FAMICOM profile, whatever profile was set before.
        setProfile(NesProfile.FAMICOM);
        insertCartridge(FdsCartridgeFactory.create(rom, bios));
    }

    public void loadFdsHle(String path) throws IOException {
        loadFdsHle(Files.readAllBytes(Paths.get(path)));
    }

    public void loadFdsHle(byte[] rom) {
        loadFdsHleImage(FdsDiskImage.parse(rom));
    }

    /**
     * A null or empty varargs array falls back to the single-image path. Otherwise each image is
     * parsed on its own and then combined after the first, so firstSide plus two arrays means
     * three parses before combine.
     */
    public void loadFdsHle(byte[] firstSide, byte[]... additionalSides) {
        if (additionalSides == null || additionalSides.length == 0) {
            loadFdsHle(firstSide);
            return;
        }
        FdsDiskImage[] parsedAdditionalSides = new FdsDiskImage[additionalSides.length];
        for (int i = 0; i < additionalSides.length; i++) {
            parsedAdditionalSides[i] = FdsDiskImage.parse(additionalSides[i]);
        }
        loadFdsHleImage(FdsDiskImage.combine(FdsDiskImage.parse(firstSide), parsedAdditionalSides));
    }

    /**
     * Order matters: insertCartridge nulls both HLE fields and resets every component, so the
     * fields are assigned and RAM and graphics are seeded only after that reset. The boot side is
     * preloaded last.
     */
    private void loadFdsHleImage(FdsDiskImage image) {
        setProfile(NesProfile.FAMICOM);
        FdsDiskCatalog catalog = FdsDiskCatalog.parse(image);
        FdsHleBootPlan bootPlan = FdsHleBootPlan.from(catalog);
        insertCartridge(FdsCartridgeFactory.create(image, FdsHleBios.create(bootPlan)));
        // With auto cycling off, side changes come only from explicit calls or from HLE side
        // selection.
        requireFdsDiskControl().setAutoDiskCyclingEnabled(false);
        fdsHleLoadFiles = new FdsHleLoadFiles(catalog);
        fdsHleRawDiskRoutines = new FdsHleRawDiskRoutines(image);
        seedFdsHleBiosWorkRam();
        seedFdsHleStartupGraphics();
        preloadFdsHleBootSide(catalog, bootPlan);
    }

    public NesProfile getProfile() { return profile; }

    public void setProfile(NesProfile profile) {
        if (profile == null) throw new IllegalArgumentException("Perfil NES requerido");
        this.profile = profile;
    }

    /**
     * The cartridge is reset after the bus, and the CPU is reset last, once everything it reads
     * through has been reset.
     */
    public void reset() {
        ppu.reset();
        apu.reset();
        joypad1.reset();
        joypad2.reset();
        cpuBus.reset();
        if (cartridge != null) cartridge.reset();
        cpu.reset();
    }

    /**
     * Only the CPU is reset. PPU, APU, RAM, joypad and cartridge state all stay as they were.
     */
    public void softReset() { cpu.softReset(); }

    /**
     * If an HLE routine handled the current instruction, it reports a positive cycle count. The
     * CPU boundary is then closed and the clock advances by that many cycles without fetching an
     * opcode. Otherwise a normal instruction runs. The result is whatever the clock returns.
     */
    public int stepInstruction() {
        // The CPU decides whether an HLE dispatch may happen at this point. When it says no, the
        // cycle count is 0 and normal execution follows.
        int hleCpuCycles = cpu.canExecuteHleInstruction() ? stepFdsHleRoutine() : 0;
        if (hleCpuCycles > 0) {
            cpu.completeHleInstructionBoundary();
            return clock.stepCpuCycles(hleCpuCycles);
        }
        return clock.stepCpuInstruction();
    }

    public int[] getFrameBuffer() { return ppu.getFrameBuffer(); }
    public void setAudioEnabled(boolean enabled) { apu.setAudioEnabled(enabled); }
    public int audioSampleRateHz() { return apu.audioSampleRateHz(); }
    public byte[] drainAudioPcm16() { return apu.drainAudioPcm16(); }
    public CpuRegisters getCpuRegisters() { return cpu.copyRegisters(); }
    /**
     * Reads through the same cpuBus.read path the CPU uses.
     */
    public int peekCpuMemory(int address) { return cpuBus.read(address); }
    public int peekPpuMemory(int address) { return ppu.peekMemory(address); }
    /**
     * Any player number other than 2 selects joypad 1.
     */
    public void setButtonPressed(int player, JoypadButton button, boolean pressed) { player(player).setPressed(button, pressed); }
    public void releaseAllButtons() { joypad1.reset(); joypad2.reset(); }
    /**
     * With no cartridge this returns an empty array, and loadRam quietly ignores the call when
     * there is no cartridge or the array is null.
     */
    public byte[] saveRam() { return cartridge == null ? new byte[0] : cartridge.saveRam(); }
    public void loadRam(byte[] ram) { if (cartridge != null && ram != null) cartridge.loadRam(ram); }

    /**
     * These disk accessors throw IllegalStateException when no cartridge is loaded or the
     * cartridge is not a disk system.
     */
    public int fdsSideCount() { return requireFdsDiskControl().sideCount(); }
    public int currentFdsSide() { return requireFdsDiskControl().currentSide(); }
    public boolean isFdsDiskInserted() { return requireFdsDiskControl().isDiskInserted(); }

    /**
     * After the side changes, the HLE raw-disk routines are moved to the same side. Outside HLE
     * mode that sync does nothing.
     */
    public void insertFdsSide(int sideIndex) {
        requireFdsDiskControl().insertSide(sideIndex);
        syncFdsHleRawDiskSide();
    }

    public void insertNextFdsSide() {
        requireFdsDiskControl().insertNextSide();
        syncFdsHleRawDiskSide();
    }

    /**
     * Ejecting does not touch the raw-disk routines, because syncFdsHleRawDiskSide acts only while
     * a disk is inserted.
     */
    public void ejectFdsDisk() { requireFdsDiskControl().ejectDisk(); }
    public void setFdsAutoDiskCyclingEnabled(boolean enabled) { requireFdsDiskControl().setAutoDiskCyclingEnabled(enabled); }
    public byte[] fdsDiskFingerprint() { return requireFdsDiskControl().diskFingerprint(); }

    /**
     * Requires an ejected disk. The image, catalog and HLE helpers are all built before
     * replaceDisk, so a parse failure leaves the old disk in place. The helpers are swapped only
     * in HLE mode, so a non-HLE disk load stays non-HLE.
     */
    public void replaceFdsDisk(byte[] rom) {
        FdsDiskControl control = requireFdsDiskControl();
        if (control.isDiskInserted()) {
            throw new IllegalStateException("Expulsa el disco antes de reemplazarlo");
        }
        FdsDiskImage image = FdsDiskImage.parse(rom);
        FdsDiskCatalog catalog = FdsDiskCatalog.parse(image);
        FdsHleLoadFiles nextLoadFiles = new FdsHleLoadFiles(catalog);
        FdsHleRawDiskRoutines nextRawDiskRoutines = new FdsHleRawDiskRoutines(image);
        control.replaceDisk(image);
        if (fdsHleLoadFiles != null) {
            fdsHleLoadFiles = nextLoadFiles;
            fdsHleRawDiskRoutines = nextRawDiskRoutines;
        }
    }

    /**
     * Layout: magic, version, profile UTF, CPU block, bus RAM block, stall-cycle int, then PPU,
     * APU, both joypads, cartridge and raw-disk blocks. Any failure is wrapped in
     * IllegalStateException.
     */
    public byte[] saveState() {
        ensureCartridge();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeUTF(profile.stateId());
            writeBlock(out, cpu.saveState());
            writeBlock(out, cpuBus.saveRamState());
            out.writeInt(cpuBus.getPendingStallCycles());
            writeBlock(out, ppu.saveState());
            writeBlock(out, apu.saveState());
            writeBlock(out, joypad1.saveState());
            writeBlock(out, joypad2.saveState());
            writeBlock(out, cartridge.saveState());
            // Without HLE this block has length 0, and loadState treats a zero-length block as
            // nothing to restore.
            writeBlock(out, fdsHleRawDiskRoutines == null ? new byte[0] : fdsHleRawDiskRoutines.saveState());
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo guardar estado NES", e);
        }
    }

    /**
     * Reads blocks in exactly the order saveState writes them. Any exception, including a
     * truncated stream, is rethrown as IllegalArgumentException, and the components restored
     * before the failure keep their new state.
     */
    public void loadState(byte[] state) {
        ensureCartridge();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            int magic = in.readInt();
            int version = in.readInt();
            // Accepts only versions 2 through 4 with the matching magic.
            if (magic != STATE_MAGIC || version < MIN_SUPPORTED_STATE_VERSION || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado NES incompatible");
            }
            // For version 2 this read is skipped, so the CPU block begins right after the version
            // int.
            if (version >= 3) profile = NesProfile.fromStateId(in.readUTF());
            cpu.loadState(readBlock(in));
            cpuBus.loadRamState(readBlock(in));
            cpuBus.setPendingStallCycles(in.readInt());
            ppu.loadState(readBlock(in));
            apu.loadState(readBlock(in));
            joypad1.loadState(readBlock(in));
            joypad2.loadState(readBlock(in));
            cartridge.loadState(readBlock(in));
            // The HLE helpers are rebuilt from the disk image the cartridge state has just
            // restored, so the catalog and raw routines match that disk rather than the one loaded
            // before.
            if (fdsHleLoadFiles != null) {
                FdsDiskImage image = requireFdsDiskControl().diskImage();
                fdsHleLoadFiles = new FdsHleLoadFiles(FdsDiskCatalog.parse(image));
                fdsHleRawDiskRoutines = new FdsHleRawDiskRoutines(image);
                // The raw routines are set to the inserted side here, and a version 4 block read
                // just below can then overwrite their state.
                syncFdsHleRawDiskSide();
            }
            if (version >= 4) {
                byte[] rawDiskRoutineState = readBlock(in);
                if (fdsHleRawDiskRoutines != null && rawDiskRoutineState.length != 0) {
                    fdsHleRawDiskRoutines.loadState(rawDiskRoutineState);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("No se pudo cargar estado NES", e);
        }
    }

    public boolean hasCartridge() { return cartridge != null; }

    /**
     * Both HLE fields are cleared first, so a plain ROM or BIOS disk load always leaves HLE mode
     * off. The reset at the end starts every component against the new cartridge.
     */
    private void insertCartridge(Cartridge cartridge) {
        fdsHleLoadFiles = null;
        fdsHleRawDiskRoutines = null;
        this.cartridge = cartridge;
        ppu.insertCartridge(cartridge);
        cpuBus.insertCartridge(cartridge);
        // The expansion audio source is taken from the cartridge mapper through the same mapperAs
        // lookup used for disk control.
        apu.setExpansionAudioSource(cartridge.mapperAs(ExpansionAudioSource.class));
        reset();
    }

    /**
     * Only side 0 of the catalog is preloaded, and a catalog with no sides skips the preload.
     * Writes go straight to the bus and PPU memory through the sideEffectFree wrapper.
     */
    private void preloadFdsHleBootSide(FdsDiskCatalog catalog, FdsHleBootPlan bootPlan) {
        if (catalog.sides().isEmpty()) {
            return;
        }
        FdsHleBootLoader.loadSide(catalog.sides().get(0), bootPlan, FdsHleFileLoadTarget.sideEffectFree(new FdsDiskFileLoader.Target() {
            @Override
            public void writeCpu(int address, int value) { cpuBus.write(address, value); }

            @Override
            public void writePpu(int address, int value) { ppu.writeMemory(address, value); }
        }));
    }

    /**
     * Writes the startup graphics directly through the bus and PPU memory before any CPU
     * instruction runs.
     */
    private void seedFdsHleStartupGraphics() {
        FdsHleStartupGraphics.seed(new FdsDiskFileLoader.Target() {
            @Override
            public void writeCpu(int address, int value) { cpuBus.write(address, value); }

            @Override
            public void writePpu(int address, int value) { ppu.writeMemory(address, value); }
        });
    }

    /**
     * Seeds the BIOS work-RAM values through the CPU bus, because the HLE BIOS is not executed to
     * set them up.
     */
    private void seedFdsHleBiosWorkRam() {
        FdsHleBiosWorkRam.seed(new FdsDiskFileLoader.Target() {
            @Override
            public void writeCpu(int address, int value) { cpuBus.write(address, value); }

            @Override
            public void writePpu(int address, int value) { ppu.writeMemory(address, value); }
        });
    }

    /**
     * Memory view handed to the HLE dispatcher. PPU reads go through peekMemory and CPU reads
     * through the normal bus path.
     */
    private final FdsHleMemory fdsHleMemoryAccess = new FdsHleMemory() {
        @Override
        public int readCpu(int address) { return cpuBus.read(address); }

        @Override
        public void writeCpu(int address, int value) { cpuBus.write(address, value); }

        @Override
        public void writePpu(int address, int value) { ppu.writeMemory(address, value); }

        @Override
        public int readPpu(int address) { return ppu.peekMemory(address); }
    };

    private final FdsHleRoutineDispatcher fdsHleRoutineDispatcher = new FdsHleRoutineDispatcher();

    /**
     * Lets the dispatcher read registers, find inline arguments after a subroutine call, and
     * finish the routine with the register and status values each variant passes to the CPU.
     */
    private final FdsHleRoutineDispatcher.CpuAccess fdsHleCpuAccess = new FdsHleRoutineDispatcher.CpuAccess() {
        @Override
        public CpuRegisters copyRegisters() { return cpu.copyRegisters(); }

        @Override
        public int subroutineInlineArgumentAddress() { return cpu.subroutineInlineArgumentAddress(); }

        @Override
        public void completeSubroutine(int quotientLow, int quotientHigh, int remainder) {
            cpu.completeHleSubroutine(quotientLow, quotientHigh, remainder);
        }

        @Override
        public void completeSubroutineWithRegisters(int quotientLow, int quotientHigh, int a, int y) {
            cpu.completeHleSubroutineWithRegisters(quotientLow, quotientHigh, a, y);
        }

        @Override
        public void completeSubroutineWithRegistersAndStatus(int quotientLow, int quotientHigh, int a, int x, int y) {
            cpu.completeHleSubroutineWithRegistersAndStatus(quotientLow, quotientHigh, a, x, y);
        }

        @Override
        public void completeSubroutinePreservingStatus(int quotientLow, int quotientHigh, int accumulator) {
            cpu.completeHleSubroutinePreservingStatus(quotientLow, quotientHigh, accumulator);
        }

        @Override
        public void completeSubroutineWithStatus(int statusAccumulator, int statusX, int statusY, int carry) {
            cpu.completeHleSubroutineWithStatus(statusAccumulator, statusX, statusY, carry);
        }
    };

    /**
     * The inserted side index is -1 while the disk is ejected. Side selection from HLE routines
     * passes through syncFdsHleSelectedSide.
     */
    private final FdsHleRoutineDispatcher.SideSelection fdsHleSideSelection = new FdsHleRoutineDispatcher.SideSelection() {
        @Override
        public int insertedSideIndex() {
            FdsDiskControl diskControl = requireFdsDiskControl();
            return diskControl.isDiskInserted() ? diskControl.currentSide() : -1;
        }

        @Override
        public void syncRawDiskSide() { syncFdsHleRawDiskSide(); }

        @Override
        public void selectLoadedSide(int sideIndex) { syncFdsHleSelectedSide(sideIndex); }
    };

    /**
     * A return of 0 means no routine ran, and stepInstruction then executes a normal CPU
     * instruction.
     */
    private int stepFdsHleRoutine() {
        // HLE routines are only dispatched while executing in the BIOS range ($E000-$FFFF)
        if (fdsHleLoadFiles == null || cpu.getProgramCounter() < 0xE000) return 0;
        return fdsHleRoutineDispatcher.step(
            fdsHleMemory(),
            fdsHleLoadFiles,
            fdsHleRawDiskRoutines,
            fdsHleCpuAccess,
            fdsHleSideSelection);
    }

    /**
     * A negative index is ignored. The disk is reinserted only when it is ejected or on a
     * different side, and the raw routines are synced in every other case.
     */
    private void syncFdsHleSelectedSide(int sideIndex) {
        if (sideIndex < 0) return;
        FdsDiskControl diskControl = requireFdsDiskControl();
        if (!diskControl.isDiskInserted() || diskControl.currentSide() != sideIndex) {
            diskControl.insertSide(sideIndex);
        }
        syncFdsHleRawDiskSide();
    }

    /**
     * Does nothing outside HLE mode or while the disk is ejected.
     */
    private void syncFdsHleRawDiskSide() {
        if (fdsHleRawDiskRoutines == null) return;
        FdsDiskControl diskControl = requireFdsDiskControl();
        if (diskControl.isDiskInserted()) {
            fdsHleRawDiskRoutines.selectSide(diskControl.currentSide());
        }
    }

    private FdsHleMemory fdsHleMemory() { return fdsHleMemoryAccess; }

    private Joypad player(int player) { return player == 2 ? joypad2 : joypad1; }

    private void ensureCartridge() {
        if (cartridge == null) throw new IllegalStateException("NES no tiene cartucho cargado");
    }

    /**
     * Throws if there is no cartridge, or if its mapper does not provide disk control.
     */
    private FdsDiskControl requireFdsDiskControl() {
        ensureCartridge();
        FdsDiskControl control = cartridge.mapperAs(FdsDiskControl.class);
        if (control == null) {
            throw new IllegalStateException("El cartucho cargado no es Famicom Disk System");
        }
        return control;
    }

    /**
     * Writes an int length followed by the bytes, so a 3-byte block takes 7 bytes in the stream.
     */
    private static void writeBlock(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    /**
     * Allocates the array from the stored length, and readFully throws if the stream ends before
     * that many bytes.
     */
    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] value = new byte[in.readInt()];
        in.readFully(value);
        return value;
    }
}
