/*
 * Assembles and drives an 8-bit console emulation: a VDP, a PSG, two joypads, a memory bus wiring
 * them, a Z80 on that bus and a clock running CPU and VDP per frame. A cartridge must be inserted
 * first. Loading picks the machine variant, configures bus and VDP for it and resets everything.
 * Until then, running, frame-buffer and save-state calls throw IllegalStateException. Save states
 * serialize each component into one versioned stream in a fixed order that loadState reads back.
 */
package core.mastersystem;

import core.mastersystem.audio.Psg;
import core.mastersystem.cartridge.Cartridge;
import core.mastersystem.cartridge.CartridgeLoader;
import core.mastersystem.common.SmsMachine;
import core.mastersystem.common.SmsRegion;
import core.mastersystem.cpu.Z80;
import core.mastersystem.cpu.Z80Registers;
import core.mastersystem.input.Joypad;
import core.mastersystem.input.SmsButton;
import core.mastersystem.memory.MemoryBus;
import core.mastersystem.timing.MasterSystemClock;
import core.mastersystem.vdp.Vdp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MasterSystem {
    /**
     * Marker written first in every state and compared on load; a mismatch rejects the data as
     * incompatible.
     */
    private static final int STATE_MAGIC = 0x4E534D53;
    /**
     * Version written by saveState. loadState also accepts 1 and 2, which lack the machine name
     * and, for version 1, the region.
     */
    private static final int STATE_VERSION = 3;

    private final CartridgeLoader cartridgeLoader = new CartridgeLoader();
    private final Vdp vdp = new Vdp();
    private final Psg psg = new Psg();
    private final Joypad joypad1 = new Joypad();
    private final Joypad joypad2 = new Joypad();
    /**
     * Field initializers run top to bottom, so VDP, PSG and joypads must be declared before the
     * bus, and the bus before CPU and clock, or they would receive null.
     */
    private final MemoryBus bus = new MemoryBus(vdp, psg, joypad1, joypad2);
    private final Z80 cpu = new Z80(bus);
    private final MasterSystemClock clock = new MasterSystemClock(cpu, vdp);

    /**
     * Null until a ROM is loaded; ensureCartridge guards the calls that need it.
     */
    private Cartridge cartridge;
    private SmsMachine machine = SmsMachine.MASTER_SYSTEM;
    /**
     * Null means no explicit region, which lets reset switch PAL-timed Master System cartridges to
     * PAL. Once setRegion runs it is never null again, since null input maps to NTSC.
     */
    private SmsRegion regionOverride;

    public void loadRom(String path) throws IOException {
        insertCartridge(cartridgeLoader.load(path), inferMachine(path));
    }

    /**
     * Without a file name no extension can be inspected, so raw bytes always load as Master
     * System.
     */
    public void loadRom(byte[] romData) {
        insertCartridge(cartridgeLoader.load(romData), SmsMachine.MASTER_SYSTEM);
    }

    public void loadRom(byte[] romData, String fileName) {
        insertCartridge(cartridgeLoader.load(romData), inferMachine(fileName));
    }

    public void loadGameGearRom(String path) throws IOException {
        insertCartridge(cartridgeLoader.load(path), SmsMachine.GAME_GEAR);
    }

    public void loadGameGearRom(byte[] romData) {
        insertCartridge(cartridgeLoader.load(romData), SmsMachine.GAME_GEAR);
    }

    /**
     * Peripherals are reset first and the CPU last. The PAL switch needs the Master System
     * machine, a PAL-timed cartridge and no override. Boot table addresses are restored after
     * vdp.reset(), so they sit on top of the VDP's reset state.
     */
    public void reset() {
        vdp.reset();
        psg.reset();
        joypad1.reset();
        joypad2.reset();
        bus.reset();
        if (cartridge != null) {
            if (machine == SmsMachine.MASTER_SYSTEM
                    && cartridge.usesPalTiming()
                    && regionOverride == null) {
                vdp.setRegion(SmsRegion.PAL);
            }
            cartridge.reset();
            restoreCartridgeBootTables();
        }
        cpu.reset();
    }

    public void setRegion(SmsRegion region) {
        if (region == null) {
            region = SmsRegion.NTSC;
        }
        this.regionOverride = region;
        this.vdp.setRegion(region);
    }

    public SmsRegion getRegion() {
        return this.vdp.getRegion();
    }

    public SmsMachine getMachine() {
        return machine;
    }

    public int stepInstruction() {
        ensureCartridge();
        return cpu.step();
    }

    /**
     * Paddle input is advanced before the frame and input is finalized after it. The returned
     * count is whatever clock.runFrame() reports.
     */
    public int runFrame() {
        ensureCartridge();
        bus.advancePaddleFrame();
        int t = clock.runFrame();
        bus.finishInputFrame();
        return t;
    }

    public int[] getFrameBuffer() {
        ensureCartridge();
        return vdp.getFrameBuffer();
    }

    public void copyFrameBufferTo(int[] target) {
        ensureCartridge();
        vdp.copyFrameBufferTo(target);
    }

    public void setAudioEnabled(boolean enabled) {
        psg.setAudioEnabled(enabled);
    }

    public int audioSampleRateHz() {
        return psg.audioSampleRateHz();
    }

    public int audioChannelCount() {
        return psg.audioChannelCount();
    }

    public byte[] drainAudioPcm16() {
        return psg.drainAudioPcm16();
    }

    public long getAudioWriteCount() {
        return psg.writeCount();
    }

    public long getAudibleAudioConfigCount() {
        return psg.audibleConfigCount();
    }

    public long getGeneratedAudioSampleCount() {
        return psg.generatedSamples();
    }

    public long getNonSilentAudioSampleCount() {
        return psg.nonSilentSamples();
    }

    public int getAudioPeakAbsSample() {
        return psg.peakAbsSample();
    }

    public long getDebugConsoleCharCount() {
        return bus.debugConsoleCharCount();
    }

    public boolean isDisplayEnabled() {
        return bus.isDisplayEnabled();
    }

    public long getVramWriteCount() {
        return bus.vramWriteCount();
    }

    public long getCramWriteCount() {
        return bus.cramWriteCount();
    }

    public long getNonZeroCramWriteCount() {
        return bus.nonZeroCramWriteCount();
    }

    public boolean hasLightPhaser() {
        return bus.hasLightPhaser();
    }

    public void pointLightPhaser(int x, int y, boolean trigger) {
        bus.pointLightPhaser(x, y, trigger);
    }

    /**
     * Any player other than 2 selects joypad 1, but the NMI needs player exactly 1, so player 3
     * pressing START updates joypad 1 without an NMI. The NMI fires only on the
     * released-to-pressed edge, so repeated pressed=true calls while held fire it once. On Game
     * Gear the bus must also allow it.
     */
    public void setButtonPressed(int player, SmsButton button, boolean pressed) {
        Joypad joypad = player == 2 ? joypad2 : joypad1;
        boolean wasPressed = joypad.isPressed(button);
        joypad.setPressed(button, pressed);
        if (player == 1
                && button == SmsButton.START
                && pressed
                && !wasPressed
                && (machine != SmsMachine.GAME_GEAR || bus.shouldGameGearStartTriggerPauseNmi())) {
            cpu.requestNmi();
        }
    }

    public void releaseAllButtons() {
        bus.clearPhaser();
        joypad1.reset();
        joypad2.reset();
    }

    public byte[] saveRam() {
        // With no cartridge this returns an empty array instead of throwing; loadRam likewise
        // ignores data when nothing is inserted.
        return cartridge == null ? new byte[0] : cartridge.saveRam();
    }

    public void loadRam(byte[] saveRam) {
        if (cartridge != null) {
            cartridge.loadRam(saveRam);
        }
    }

    /**
     * Layout: magic int, version int, machine and region names as modified UTF-8, then seven
     * length-prefixed blocks in the order CPU, bus, VDP, PSG, joypad 1, joypad 2, cartridge.
     */
    public byte[] saveState() {
        ensureCartridge();
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeUTF(machine.name());
            out.writeUTF(vdp.getRegion().name());
            writeBlock(out, cpu.saveState());
            writeBlock(out, bus.saveState());
            writeBlock(out, vdp.saveState());
            writeBlock(out, psg.saveState());
            writeBlock(out, joypad1.saveState());
            writeBlock(out, joypad2.saveState());
            writeBlock(out, cartridge.saveState());
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado Master System", e);
        }
    }

    public void loadState(byte[] saveState) {
        ensureCartridge();
        try {
            var in = new DataInputStream(new ByteArrayInputStream(saveState));
            if (in.readInt() != STATE_MAGIC) {
                throw new IllegalArgumentException("Estado Master System incompatible");
            }
            int version = in.readInt();
            if (version != 1 && version != 2 && version != 3) {
                throw new IllegalArgumentException("Estado Master System incompatible");
            }
            // Versions 1 and 2 carry no machine name, so the current machine is kept. An
            // unrecognized name makes valueOf throw IllegalArgumentException.
            SmsMachine stateMachine = version >= 3
                    ? SmsMachine.valueOf(in.readUTF())
                    : machine;
            machine = stateMachine == null ? SmsMachine.MASTER_SYSTEM : stateMachine;
            // Bus and VDP take the machine before any block is read, so a failure in a later block
            // leaves earlier components already in their new state.
            bus.setMachine(machine);
            vdp.setMachine(machine);
            // Version 1 states have no region and fall back to NTSC; regionOverride is not touched
            // here.
            vdp.setRegion(version >= 2 ? SmsRegion.valueOf(in.readUTF()) : SmsRegion.NTSC);
            cpu.loadState(readBlock(in));
            bus.loadState(readBlock(in));
            vdp.loadState(readBlock(in));
            psg.loadState(readBlock(in));
            joypad1.loadState(readBlock(in));
            joypad2.loadState(readBlock(in));
            cartridge.loadState(readBlock(in));
            // Rerun after the cartridge block so boot table addresses hold on top of the loaded
            // VDP state, as on reset.
            restoreCartridgeBootTables();
        } catch (IOException e) {
            // A truncated stream ends in EOFException from readInt or readFully, reported here as
            // IllegalArgumentException.
            throw new IllegalArgumentException("No se pudo cargar estado Master System", e);
        }
    }

    /**
     * Acts only for the Master System machine and cartridges that ask for it; callers must ensure
     * the cartridge is non-null.
     */
    private void restoreCartridgeBootTables() {
        if (machine == SmsMachine.MASTER_SYSTEM && cartridge.usesBootTableAddresses()) {
            vdp.restoreBootTableAddresses();
        }
    }

    public Z80Registers getCpuRegisters() {
        return cpu.copyRegisters();
    }

    public int getPc() {
        return cpu.getPc();
    }

    public int getUnsupportedOpcodeCount() {
        return cpu.getUnsupportedCount();
    }

    /**
     * Unlike the guarded calls, this returns a fixed message when no cartridge is loaded.
     */
    public String getDebugInfo() {
        if (cartridge == null) {
            return "Sin ROM Master System cargada";
        }
        return "machine=" + machine + System.lineSeparator()
                + cpu.debugSummary() + System.lineSeparator()
                + bus.debugSummary() + System.lineSeparator()
                + psg.debugSummary() + System.lineSeparator()
                + cartridge.debugSummary();
    }

    public boolean hasCartridge() {
        return cartridge != null;
    }

    public int getScreenWidth() {
        return vdp.screenWidth();
    }

    public int getScreenHeight() {
        return vdp.screenHeight();
    }

    /**
     * The cartridge and machine are stored and bus and VDP are configured before reset, so reset
     * sees the new cartridge and machine. A null machine falls back to Master System.
     */
    private void insertCartridge(Cartridge cartridge, SmsMachine machine) {
        this.cartridge = cartridge;
        this.machine = machine == null ? SmsMachine.MASTER_SYSTEM : machine;
        bus.setMachine(this.machine);
        vdp.setMachine(this.machine);
        vdp.setRegion(regionOverride == null ? SmsRegion.NTSC : regionOverride);
        vdp.setFullTmsSprites(cartridge.usesFullTmsSprites());
        bus.insertCartridge(cartridge);
        reset();
    }

    /**
     * Matches the extension case-insensitively: GAME.GG gives Game Gear, game.sc gives SC-3000,
     * and a null name or game.sms gives Master System.
     */
    private static SmsMachine inferMachine(String fileName) {
        String lower = fileName == null ? "" : fileName.toLowerCase();
        if (lower.endsWith(".sc")) {
            return SmsMachine.SC_3000;
        }
        if (lower.endsWith(".sg")) {
            return SmsMachine.SG_1000;
        }
        if (lower.endsWith(".gg")) {
            return SmsMachine.GAME_GEAR;
        }
        return SmsMachine.MASTER_SYSTEM;
    }

    private void ensureCartridge() {
        if (cartridge == null) {
            throw new IllegalStateException("Master System no tiene cartucho cargado");
        }
    }

    /**
     * Writes a 4-byte big-endian length and then the bytes, so a 3-byte block takes 7 bytes.
     */
    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * A negative stored length throws NegativeArraySizeException, which is not wrapped like the
     * IOException cases.
     */
    private static byte[] readBlock(DataInputStream in) throws IOException {
        var data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    /**
     * Fixed 256 by 192 size, independent of the VDP; getScreenWidth and getScreenHeight ask the
     * VDP instead.
     */
    public static int screenHeight() {
        return 192;
    }

    public static int screenWidth() {
        return 256;
    }
}
