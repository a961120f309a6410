/*
 * Emulates a Game Boy style 16-bit address bus: it routes each CPU read and write to cartridge
 * ROM/RAM, banked video and work RAM, sprite attribute memory, the I/O register block, high RAM or
 * the interrupt-enable byte. The io array, vram and oam are shared with the Ppu, timer, serial and
 * DMA units, so registers updated there are seen directly by reads here. tick() advances those
 * units in a fixed order and turns their results into interrupt-flag bits. In CGB mode, extra
 * registers for VRAM/WRAM banking, palettes, speed switching and HDMA are forwarded to their
 * controllers, and a copy of each one's value is kept in io.
 */
package core.gameboy.shared.memory;

import core.gameboy.gbc.CgbInfraredPort;
import core.gameboy.gbc.CgbKey0Register;
import core.gameboy.gbc.CgbUndocumentedRegisters;
import core.gameboy.gbc.ColorPaletteRam;
import core.gameboy.gbc.HdmaController;
import core.gameboy.gbc.SpeedSwitch;
import core.gameboy.gbc.VramBankController;
import core.gameboy.gbc.WramBankController;
import core.gameboy.shared.HardwareMode;
import core.gameboy.shared.apu.Apu;
import core.gameboy.shared.cartridge.Cartridge;
import core.gameboy.shared.joypad.Button;
import core.gameboy.shared.ppu.Ppu;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class MemoryBus implements Serializable {
    /**
     * Offset of the interrupt flag register inside io, not a full bus address.
     */
    private static final int IF = 0x0F;
    /**
     * Full bus address of the interrupt-enable register; read8 and write8 keep that byte in
     * interruptEnable rather than in io.
     */
    private static final int IE = 0xFFFF;
    private static final long serialVersionUID = 1L;

    /**
     * Holds VRAM bank 0 and is handed to the Ppu; every bank-0 write also goes to
     * vramBanks.bankData(0) so the two copies stay identical.
     */
    private final byte[] vram = new byte[0x2000];
    /**
     * Covers 0xC000-0xDFFF: the first 0x1000 bytes are the fixed bank and the second 0x1000 are
     * bank 1, each mirrored into wramBanks on write.
     */
    private final byte[] wram = new byte[0x2000];
    private final byte[] oam = new byte[0x00A0];
    /**
     * Backing store for 0xFF00-0xFF7F, indexed by address minus 0xFF00 and shared with the Ppu,
     * timer, serial unit and joypad logic.
     */
    private final byte[] io = new byte[0x80];
    /**
     * High RAM for 0xFF80-0xFFFE; 0xFFFF is interruptEnable instead.
     */
    private final byte[] hram = new byte[0x7F];

    private final CartridgeController cartridgeController;
    private final Ppu ppu;
    private final Apu apu;
    private final TimerUnit timer = new TimerUnit();
    private final DmaUnit dma = new DmaUnit();
    /**
     * Transient because a method reference cannot be serialized; readObject rebuilds it after a
     * state is loaded.
     */
    private transient DmaUnit.SourceReader dmaSourceReader = this::readDmaSource;
    private final JoypadUnit joypad = new JoypadUnit();
    private final SerialUnit serial = new SerialUnit();
    /**
     * Collects bytes the serial unit emits; getSerialOutput returns its whole contents.
     */
    private final StringBuilder serialOutput = new StringBuilder();

    private final WramBankController wramBanks = new WramBankController();
    private final VramBankController vramBanks = new VramBankController();
    private final ColorPaletteRam colorPalettes = new ColorPaletteRam();
    private final CgbKey0Register key0Register = new CgbKey0Register();
    private final CgbInfraredPort infraredPort = new CgbInfraredPort();
    private final CgbUndocumentedRegisters undocumentedRegisters = new CgbUndocumentedRegisters();
    private final SpeedSwitch speedSwitch = new SpeedSwitch();
    private final HdmaController hdma = new HdmaController();
    private final HardwareMode hardwareMode;

    /**
     * Stored as the full written byte, but getInterruptEnable and debugSummary expose only the low
     * five bits.
     */
    private int interruptEnable;
    /**
     * Running total of cycles at the PPU/APU rate, so in double speed it grows by half the CPU
     * cycles passed to tick.
     */
    private long baseClockCycles;
    /**
     * Either 0 or 1: the odd CPU cycle left over from halving in double speed, added to the next
     * tick.
     */
    private int baseClockRemainder;
    private boolean audioEnabled = true;
    /**
     * Set by any button press and cleared by handleStopInstruction or consumeStopWakeRequest.
     */
    private boolean stopWakeRequested;

    /**
     * Order matters: the Ppu must receive the same vram, oam and io arrays used here, and the
     * Sachen tiles must be written into vram before initializeSharedBanks copies vram into bank 0.
     * resetIo runs last because it reads the cartridge's CGB flag and sets the APU divider phase.
     */
    public MemoryBus(Cartridge cartridge, HardwareMode hardwareMode) {
        this.hardwareMode = hardwareMode;
        this.cartridgeController = new CartridgeController(cartridge);
        this.ppu = new Ppu(vram, oam, io, hardwareMode, vramBanks, colorPalettes);
        this.apu = new Apu(hardwareMode == HardwareMode.CGB);
        initializeSachenBootstrapTiles(cartridge);
        initializeSharedBanks();
        resetIo();
    }

    /**
     * Only the low 16 bits of the address are used, so 0x10000 reads as 0x0000. The echo area is
     * handled by its own branches: 0xE000-0xEFFF reads the fixed WRAM bank and 0xF000-0xFDFF the
     * switchable one, so 0xE123 returns the same byte as 0xC123.
     */
    public int read8(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x4000) {
            return cartridgeController.readLowerRom(addr);
        }
        if (addr < 0x8000) {
            return cartridgeController.readSwitchableRom(addr);
        }
        if (addr < 0xA000) {
            // While the Ppu reports VRAM as busy, the read returns 0xFF without touching memory.
            if (!ppu.canAccessVram()) {
                return 0x00FF;
            }
            return readVram(addr - 0x8000);
        }
        if (addr < 0xC000) {
            return cartridgeController.readExternalRam(addr - 0xA000);
        }
        if (addr < 0xD000) {
            return readWramFixed(addr - 0xC000);
        }
        if (addr < 0xE000) {
            return readWramSwitchable(addr - 0xD000);
        }
        if (addr < 0xF000) {
            return readWramFixed(addr - 0xE000);
        }
        if (addr < 0xFE00) {
            return readWramSwitchable(addr - 0xF000);
        }
        if (addr < 0xFEA0) {
            // OAM is closed if either an OAM DMA is running or the Ppu blocks it.
            if (!canAccessOam()) {
                return 0x00FF;
            }
            return oam[addr - 0xFE00] & 0xFF;
        }
        // 0xFEA0-0xFEFF is unusable and always reads 0xFF.
        if (addr < 0xFF00) {
            return 0x00FF;
        }
        if (addr < 0xFF80) {
            return readIo(addr - 0xFF00);
        }
        if (addr < 0xFFFF) {
            return hram[addr - 0xFF80] & 0xFF;
        }
        return interruptEnable & 0xFF;
    }

    /**
     * Mirrors read8's map; writes below 0x8000 never change ROM and are passed to the cartridge as
     * control writes. VRAM and OAM writes made while access is blocked are dropped without effect.
     */
    public void write8(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        if (addr < 0x8000) {
            cartridgeController.writeControl(addr, data);
        } else if (addr < 0xA000) {
            if (ppu.canAccessVram()) {
                writeVram(addr - 0x8000, data);
            }
        } else if (addr < 0xC000) {
            cartridgeController.writeExternalRam(addr - 0xA000, data);
        } else if (addr < 0xD000) {
            writeWramFixed(addr - 0xC000, data);
        } else if (addr < 0xE000) {
            writeWramSwitchable(addr - 0xD000, data);
        } else if (addr < 0xF000) {
            writeWramFixed(addr - 0xE000, data);
        } else if (addr < 0xFE00) {
            writeWramSwitchable(addr - 0xF000, data);
        } else if (addr < 0xFEA0) {
            if (canAccessOam()) {
                oam[addr - 0xFE00] = (byte) data;
                // The Ppu is told OAM changed so it does not keep using stale sprite data.
                ppu.invalidateOam();
            }
        } else if (addr < 0xFF00) {
            // Writes to 0xFEA0-0xFEFF are ignored.
            return;
        } else if (addr < 0xFF80) {
            writeIo(addr - 0xFF00, data);
        } else if (addr < 0xFFFF) {
            hram[addr - 0xFF80] = (byte) data;
        } else {
            interruptEnable = data;
        }
    }

    /**
     * Little-endian: with 0x34 at A and 0x12 at A+1 the result is 0x1234. A+1 wraps through
     * read8's mask, so reading at 0xFFFF takes the high byte from 0x0000.
     */
    public int read16(int address) {
        int low = read8(address);
        int high = read8(address + 1);
        return (high << 8) | low;
    }

    /**
     * Low byte first, then high; write8 masks each to eight bits, so value 0x1234 stores 0x34 then
     * 0x12.
     */
    public void write16(int address, int value) {
        write8(address, value);
        write8(address + 1, value >> 8);
    }

    /**
     * Cycles are CPU cycles. Camera, timer, serial and OAM DMA advance at the full CPU rate; the
     * PPU, HDMA and APU get a count halved in double speed. The APU divider phase is taken before
     * the timer ticks, with the counter halved in double speed to match the slower rate.
     */
    public void tick(int cycles) {
        cartridgeController.tickCamera(cycles);
        apu.setDividerPhase(timer.dividerCounter() >> (speedSwitch.isDoubleSpeed() ? 1 : 0));
        if (timer.tick(cycles, io)) {
            // A timer result raises interrupt bit 2 and a serial result bit 3.
            requestInterrupt(2);
        }
        if (serial.tick(cycles, io, serialOutput)) {
            requestInterrupt(3);
        }
        // OAM DMA reads through dmaSourceReader, which skips the VRAM and OAM access locks that
        // read8 applies.
        if (dma.tick(cycles, dmaSourceReader, oam)) {
            ppu.invalidateOam();
        }
        int baseCycles = cycles;
        // In double speed the PPU, HDMA and APU run at half the CPU rate; carry the odd cycle over.
        if (speedSwitch.isDoubleSpeed()) {
            // Example: with remainder 1 and cycles 3, divided is 4, so 2 cycles go to the PPU and
            // the remainder becomes 0; with remainder 0 and cycles 3, 1 cycle goes through and 1
            // carries over.
            int divided = baseClockRemainder + cycles;
            baseCycles = divided / 2;
            baseClockRemainder = divided & 0x01;
        }
        baseClockCycles += baseCycles;
        updatePpu(baseCycles);
        tickHdma();
        apu.tick(baseCycles, audioEnabled);
    }

    /**
     * Only runs for Sachen MMC1 cartridges. It expands 48 header bytes into tile data starting at
     * VRAM offset 0x10.
     */
    private void initializeSachenBootstrapTiles(Cartridge cartridge) {
        if (!cartridge.hasSachenMmc1()) {
            return;
        }
        int tileAddress = 0x10;
        for (int i = 0; i < 48; i++) {
            int packed = cartridge.readRom(Cartridge.sachenHeaderAddress(0x0184 + i));
            // The high nibble is expanded first, then the low nibble, so each byte produces two
            // 4-byte groups.
            for (int shift = 4; shift >= 0; shift -= 4) {
                int nibble = (packed >> shift) & 0x0F;
                int expanded = 0;
                // Each nibble bit becomes two set bits: nibble 0b1010 sets bits 1 and 3, giving
                // 0x0C | 0xC0 = 0xCC.
                for (int bit = 0; bit < 4; bit++) {
                    if ((nibble & (1 << bit)) != 0) {
                        expanded |= 0x03 << (bit * 2);
                    }
                }
                // The same byte goes into both bit-plane bytes at offset 0 and offset 2, and the
                // bytes at offsets 1 and 3 stay zero. 48 bytes times two nibbles times 4 bytes
                // fills VRAM up to offset 0x190.
                vram[tileAddress + 2] = (byte) expanded;
                vram[tileAddress] = (byte) expanded;
                tileAddress += 4;
            }
        }
    }

    public long getBaseClockCycles() {
        return baseClockCycles;
    }

    public Ppu getPpu() {
        return ppu;
    }

    public byte[] drainAudioPcm16() {
        return apu.drainPcm16();
    }

    /**
     * After default deserialization, it rebuilds the transient DMA reader and puts the APU's CGB
     * mode and divider phase back as tick would set them.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        dmaSourceReader = this::readDmaSource;
        apu.setCgbMode(hardwareMode == HardwareMode.CGB);
        apu.setDividerPhase(timer.dividerCounter() >> (speedSwitch.isDoubleSpeed() ? 1 : 0));
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * Sets one flag bit and keeps only bits 0-4. This also clears the upper bits that resetIo's
     * initial 0xE1 put in io[IF].
     */
    public void requestInterrupt(int bit) {
        io[IF] = (byte) ((io[IF] | (1 << bit)) & 0x1F);
    }

    public int getInterruptFlags() {
        return io[IF] & 0x1F;
    }

    public void setInterruptFlags(int flags) {
        io[IF] = (byte) (flags & 0x1F);
    }

    public int getInterruptEnable() {
        return interruptEnable & 0x1F;
    }

    public void setTilt(int x, int y) {
        cartridgeController.setTilt(x, y);
    }

    /**
     * Any press arms the stop wake flag, even if the joypad unit raises no interrupt. joypad.press
     * is given the current select register so it can decide whether interrupt bit 4 is raised.
     */
    public void pressButton(Button button) {
        stopWakeRequested = true;
        if (joypad.press(button, io[0] & 0xFF)) {
            requestInterrupt(4);
        }
    }

    public void releaseButton(Button button) {
        joypad.release(button);
    }

    public boolean isCameraRequested() {
        return cartridgeController.cameraRequested();
    }

    public void setCameraFrame(int width, int height, int[] pixels) {
        cartridgeController.cameraFrame(width, height, pixels);
    }

    public byte[] getExternalRamCopy() {
        return cartridgeController.getExternalRamCopy();
    }

    public void loadExternalRam(byte[] data) {
        cartridgeController.loadExternalRam(data);
    }

    public boolean hasBatteryBackedRam() {
        return cartridgeController.hasBatteryBackedRam();
    }

    public byte[] getBatterySaveCopy() {
        return cartridgeController.getBatterySaveCopy();
    }

    public void loadBatterySave(byte[] data) {
        cartridgeController.loadBatterySave(data);
    }

    /**
     * Fields come from the io mirrors, except JOYP, VBK, SVBK and KEY1, which are computed the
     * same way the CPU would read them.
     */
    public String debugSummary() {
        return String.format(
                "%s IE=%02X IF=%02X JOYP=%02X DIV=%02X TIMA=%02X TMA=%02X TAC=%02X LCDC=%02X STAT=%02X LY=%d LYC=%d SCX=%d SCY=%d VBK=%d SVBK=%d KEY1=%02X",
                cartridgeController.debugSummary(),
                interruptEnable & 0x1F,
                io[IF] & 0x1F,
                readJoypad(),
                io[0x04] & 0xFF,
                io[0x05] & 0xFF,
                io[0x06] & 0xFF,
                io[0x07] & 0xFF,
                io[0x40] & 0xFF,
                io[0x41] & 0xFF,
                io[0x44] & 0xFF,
                io[0x45] & 0xFF,
                io[0x43] & 0xFF,
                io[0x42] & 0xFF,
                vramBanks.readCurrentBank(),
                wramBanks.readBankRegister(),
                readKey1()
        );
    }

    public String getSerialOutput() {
        return serialOutput.toString();
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    /**
     * Debug reads that bypass the VRAM/OAM locks and only allow some ranges. A negative bank means
     * "use the bank currently selected." Anything else, including ROM, external RAM, echo RAM and
     * most I/O, throws.
     */
    public int debugReadByte(int address, int bank) {
        if (address >= 0x8000 && address < 0xA000) {
            int selectedBank = bank >= 0 ? bank : vramBanks.readCurrentBank();
            if (selectedBank < 0 || selectedBank > 1) {
                throw new IllegalArgumentException("invalid-vram-bank");
            }
            return debugReadVramByte(selectedBank, address - 0x8000);
        }
        if (address >= 0xC000 && address < 0xD000) {
            return readWramFixed(address - 0xC000);
        }
        if (address >= 0xD000 && address < 0xE000) {
            int selectedBank = bank >= 0 ? bank : wramBanks.readBankRegister();
            if (selectedBank < 1 || selectedBank > 7) {
                throw new IllegalArgumentException("invalid-wram-bank");
            }
            // Outside CGB mode, or with bank 1, the shared wram array is read, so in DMG mode
            // every bank from 1 to 7 returns the same byte.
            if (hardwareMode == HardwareMode.CGB && selectedBank != 1) {
                return wramBanks.bankData(selectedBank)[address - 0xD000] & 0xFF;
            }
            return wram[address - 0xC000] & 0xFF;
        }
        if (address >= 0xFE00 && address < 0xFEA0) {
            return oam[address - 0xFE00] & 0xFF;
        }
        // 0xFF40-0xFF4B come straight from the io array, not through readIo, so LY here is the
        // stored value rather than ppu.readLy().
        if (address >= 0xFF40 && address < 0xFF4C) {
            return io[address - 0xFF00] & 0xFF;
        }
        if (address >= 0xFF80 && address < 0xFFFF) {
            return hram[address - 0xFF80] & 0xFF;
        }
        // Addresses 0x10000-0x1003F are synthetic and select object palette bytes: eight bytes per
        // palette, two per 15-bit color, low byte first. Example: 0x1000B gives raw 11, palette 1,
        // color 1, high byte.
        if (address >= 0x10000 && address < 0x10040) {
            int raw = address - 0x10000;
            int paletteIndex = raw / 8;
            int colorIndex = (raw % 8) / 2;
            int color = colorPalettes.readObjectColor15(paletteIndex, colorIndex);
            return (color >> ((raw & 0x01) * 8)) & 0xFF;
        }
        throw new IllegalArgumentException("memory-range-denied");
    }

    /**
     * The offset is masked to 0x1FFF. Only the low bit of the bank is used, so bank 2 reads bank 0
     * and bank 3 reads bank 1.
     */
    public int debugReadVramByte(int bank, int address) {
        int offset = address & 0x1FFF;
        return (bank == 0) ? (vramBanks.bankData(0)[offset] & 0xFF) : (vramBanks.bankData(bank & 0x1)[offset] & 0xFF);
    }

    /**
     * The divider is always reset. On CGB with a pending speed toggle, the request is consumed,
     * the KEY1 copy in io is updated and false is returned. Otherwise any earlier wake request is
     * discarded, so only a button press after this call counts for consumeStopWakeRequest.
     */
    public boolean handleStopInstruction() {
        resetDivider();
        if (hardwareMode == HardwareMode.CGB && speedSwitch.consumeSpeedToggleRequest()) {
            io[0x4D] = (byte) readKey1();
            return false;
        }
        stopWakeRequested = false;
        return true;
    }

    /**
     * Read-and-clear: a second call without a new button press returns false.
     */
    public boolean consumeStopWakeRequest() {
        boolean requested = stopWakeRequested;
        stopWakeRequested = false;
        return requested;
    }

    /**
     * Writes initial register values into io. The timer sets its own registers, and the APU
     * divider phase is taken from the freshly reset counter. CGB-only registers are set only in
     * CGB mode, with their io copies read back from each controller.
     */
    private void resetIo() {
        io[0x00] = (byte) 0xCF;
        timer.reset(io);
        apu.setDividerPhase(timer.dividerCounter());
        io[IF] = (byte) 0xE1;
        io[0x40] = (byte) 0x91;
        io[0x41] = (byte) 0x85;
        io[0x44] = 0x00;
        io[0x47] = (byte) 0xFC;
        io[0x48] = (byte) 0xFF;
        io[0x49] = (byte) 0xFF;
        if (hardwareMode == HardwareMode.CGB) {
            // The KEY0 controller is reset with true when the cartridge does not report CGB
            // support.
            key0Register.reset(!cartridgeController.isCgbCapable());
            infraredPort.reset();
            undocumentedRegisters.reset();
            io[0x4C] = (byte) key0Register.read();
            io[0x4D] = (byte) readKey1();
            io[0x4F] = (byte) readVbk();
            io[0x51] = 0x00;
            io[0x52] = 0x00;
            io[0x53] = 0x00;
            io[0x54] = 0x00;
            io[0x55] = (byte) hdma.readControl();
            io[0x56] = (byte) infraredPort.read();
            io[0x68] = (byte) colorPalettes.readBgIndex();
            io[0x69] = 0x00;
            io[0x6A] = (byte) colorPalettes.readObjIndex();
            io[0x6B] = 0x00;
            io[0x70] = (byte) readSvbk();
            io[0x6C] = (byte) undocumentedRegisters.read6c();
            io[0x72] = (byte) undocumentedRegisters.read72();
            io[0x73] = (byte) undocumentedRegisters.read73();
            io[0x74] = (byte) undocumentedRegisters.read74();
            io[0x75] = (byte) undocumentedRegisters.read75();
        }
    }

    /**
     * The checks run in a set order. First, registers computed the same way in both modes are
     * handled: unused SC bits and STAT bit 7 read as 1, and LY comes from the Ppu. Next, CGB
     * registers are answered from their controllers. Then the APU range 0x10-0x3F goes to the APU,
     * unmapped offsets read 0xFF, and IF reads with its top three bits set.
     */
    private int readIo(int address) {
        switch (address) {
            case 0x00:
                return readJoypad();
            case 0x44:
                return ppu.readLy();
            case 0x02:
                return (io[0x02] & 0x83) | 0x7C;
            case 0x41:
                return (io[0x41] & 0x7F) | 0x80;
            default:
                break;
        }
        if (hardwareMode == HardwareMode.CGB) {
            switch (address) {
                case 0x4C:
                    return key0Register.read();
                case 0x4D:
                    return readKey1();
                case 0x4F:
                    return readVbk();
                case 0x70:
                    return readSvbk();
                case 0x51:
                case 0x52:
                case 0x53:
                case 0x54:
                    return io[address] & 0xFF;
                case 0x55:
                    return hdma.readControl();
                case 0x56:
                    return infraredPort.read();
                case 0x68:
                    return colorPalettes.readBgIndex();
                case 0x69:
                    return colorPalettes.readBgData();
                case 0x6A:
                    return colorPalettes.readObjIndex();
                case 0x6B:
                    return colorPalettes.readObjData();
                case 0x6C:
                    return undocumentedRegisters.read6c();
                case 0x72:
                    return undocumentedRegisters.read72();
                case 0x73:
                    return undocumentedRegisters.read73();
                case 0x74:
                    return undocumentedRegisters.read74();
                case 0x75:
                    return undocumentedRegisters.read75();
                case 0x76:
                    // 0x76 and 0x77 are answered here in CGB mode. Without this, isUnmappedIo
                    // would make them read 0xFF, as they do in DMG mode.
                    return apu.readPcm12();
                case 0x77:
                    return apu.readPcm34();
                default:
                    break;
            }
        }
        if (address >= 0x10 && address <= 0x3F) {
            return apu.read(address);
        }
        // Checked after the APU range, so in DMG mode every offset from 0x4C up reads 0xFF.
        if (isUnmappedIo(address)) {
            return 0xFF;
        }
        if (address == 0x0F) {
            return 0xE0 | (io[address] & 0xFF);
        }
        return io[address] & 0xFF;
    }

    /**
     * Any APU register write goes to the APU and is not stored in io. Every other case updates io
     * itself or through a unit that is given io. In DMG mode the CGB-only offsets are simply
     * stored raw.
     */
    private void writeIo(int address, int value) {
        if (address >= 0x10 && address <= 0x3F) {
            apu.write(address, value);
            return;
        }
        switch (address) {
            case 0x00:
                // The joypad lines are read before the select bits change. Example: lines go from
                // 0x0F to 0x0E after the write, so interrupt bit 4 is requested.
                int before = joypad.read(io[0x00] & 0xFF);
                io[0x00] = (byte) joypad.writeSelect(io[0x00] & 0xFF, value);
                // A select change that pulls an input line low raises the joypad interrupt.
                if (((before & 0x0F) == 0x0F) && ((joypad.read(io[0x00] & 0xFF) & 0x0F) != 0x0F)) {
                    requestInterrupt(4);
                }
                break;
            case 0x02:
                serial.writeControl(io, value);
                break;
            case 0x0F:
                io[0x0F] = (byte) (value & 0x1F);
                break;
            case 0x4C:
                if (hardwareMode == HardwareMode.CGB) {
                    key0Register.write(value);
                    io[0x4C] = (byte) key0Register.read();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x4D:
                if (hardwareMode == HardwareMode.CGB) {
                    speedSwitch.writeKey1(value);
                    io[0x4D] = (byte) readKey1();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x4F:
                if (hardwareMode == HardwareMode.CGB) {
                    vramBanks.writeCurrentBank(value);
                    io[0x4F] = (byte) readVbk();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x70:
                if (hardwareMode == HardwareMode.CGB) {
                    wramBanks.writeBankRegister(value);
                    io[0x70] = (byte) readSvbk();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x04:
                // Any value written to DIV resets the divider rather than being stored.
                resetDivider();
                break;
            case 0x05:
                timer.writeTima(io, value);
                break;
            case 0x06:
                timer.writeTma(io, value);
                break;
            case 0x07:
                timer.writeTac(io, value);
                break;
            case 0x40:
                // LCDC, STAT and LYC writes return PPU interrupt flags, which are turned into
                // interrupt requests right away.
                requestPpuInterrupts(ppu.writeLcdc(value));
                break;
            case 0x41:
                requestPpuInterrupts(ppu.writeStat(value));
                break;
            case 0x44:
                // Writes to LY always reset its copy in io to 0.
                io[0x44] = 0x00;
                break;
            case 0x45:
                requestPpuInterrupts(ppu.writeLyc(value));
                break;
            case 0x46:
                // The source value is stored so it reads back, then OAM DMA starts from it.
                io[0x46] = (byte) value;
                dma.start(value);
                break;
            case 0x51:
                if (hardwareMode == HardwareMode.CGB) {
                    hdma.writeSourceHigh(value);
                }
                io[0x51] = (byte) value;
                break;
            case 0x52:
                if (hardwareMode == HardwareMode.CGB) {
                    hdma.writeSourceLow(value);
                }
                // The io copies of the HDMA address registers keep only the bits the masks allow,
                // in either mode. Low bytes drop their low nibble and the destination high byte
                // keeps five bits.
                io[0x52] = (byte) (value & 0xF0);
                break;
            case 0x53:
                if (hardwareMode == HardwareMode.CGB) {
                    hdma.writeDestinationHigh(value);
                }
                io[0x53] = (byte) (value & 0x1F);
                break;
            case 0x54:
                if (hardwareMode == HardwareMode.CGB) {
                    hdma.writeDestinationLow(value);
                }
                io[0x54] = (byte) (value & 0xF0);
                break;
            case 0x55:
                if (hardwareMode == HardwareMode.CGB) {
                    hdma.writeControl(value);
                    // A general-purpose transfer runs to completion inside this write; an HBlank
                    // transfer only moves blocks from updatePpu.
                    if (!hdma.isHblankMode() && hdma.isActive()) {
                        runGeneralHdma();
                    }
                    io[0x55] = (byte) hdma.readControl();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x56:
                if (hardwareMode == HardwareMode.CGB) {
                    infraredPort.write(value);
                    io[0x56] = (byte) infraredPort.read();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x68:
                if (hardwareMode == HardwareMode.CGB) {
                    colorPalettes.writeBgIndex(value);
                    io[0x68] = (byte) colorPalettes.readBgIndex();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x69:
                if (hardwareMode == HardwareMode.CGB) {
                    colorPalettes.writeBgData(value);
                    // The index is read again after a data write, so any change the palette RAM
                    // makes to it shows in the io copy.
                    io[0x68] = (byte) colorPalettes.readBgIndex();
                    io[0x69] = (byte) colorPalettes.readBgData();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x6A:
                if (hardwareMode == HardwareMode.CGB) {
                    colorPalettes.writeObjIndex(value);
                    io[0x6A] = (byte) colorPalettes.readObjIndex();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x6B:
                if (hardwareMode == HardwareMode.CGB) {
                    colorPalettes.writeObjData(value);
                    io[0x6A] = (byte) colorPalettes.readObjIndex();
                    io[0x6B] = (byte) colorPalettes.readObjData();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x6C:
                if (hardwareMode == HardwareMode.CGB) {
                    undocumentedRegisters.write6c(value);
                    io[0x6C] = (byte) undocumentedRegisters.read6c();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x72:
                if (hardwareMode == HardwareMode.CGB) {
                    undocumentedRegisters.write72(value);
                    io[0x72] = (byte) undocumentedRegisters.read72();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x73:
                if (hardwareMode == HardwareMode.CGB) {
                    undocumentedRegisters.write73(value);
                    io[0x73] = (byte) undocumentedRegisters.read73();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x74:
                if (hardwareMode == HardwareMode.CGB) {
                    undocumentedRegisters.write74(value);
                    io[0x74] = (byte) undocumentedRegisters.read74();
                } else {
                    io[address] = (byte) value;
                }
                break;
            case 0x75:
                if (hardwareMode == HardwareMode.CGB) {
                    undocumentedRegisters.write75(value);
                    io[0x75] = (byte) undocumentedRegisters.read75();
                } else {
                    io[address] = (byte) value;
                }
                break;
            default:
                io[address] = (byte) value;
                break;
        }
    }

    /**
     * The APU divider phase is captured from the counter before timer.writeDiv clears it, so the
     * APU sees the value DIV had when it was reset.
     */
    private void resetDivider() {
        apu.setDividerPhase(timer.dividerCounter() >> (speedSwitch.isDoubleSpeed() ? 1 : 0));
        apu.resetDivider();
        timer.writeDiv(io);
    }

    private int readJoypad() {
        return joypad.read(io[0x00] & 0xFF);
    }

    /**
     * The mode is sampled before the tick. An HBlank HDMA block moves only on a change from a
     * non-zero mode to mode 0, not on every tick spent in mode 0.
     */
    private void updatePpu(int cycles) {
        int previousMode = ppu.readMode();
        requestPpuInterrupts(ppu.tick(cycles));
        // HBlank HDMA moves one block each time the PPU enters mode 0.
        if (hardwareMode == HardwareMode.CGB && hdma.isActive() && hdma.isHblankMode()
                && previousMode != 0 && ppu.readMode() == 0) {
            transferHdmaBlock();
        }
    }

    /**
     * Flag bit 0 from the Ppu maps to interrupt 0 and flag bit 1 to interrupt 1; other bits are
     * ignored.
     */
    private void requestPpuInterrupts(int flags) {
        if ((flags & 0x01) != 0) {
            requestInterrupt(0);
        }
        if ((flags & 0x02) != 0) {
            requestInterrupt(1);
        }
    }

    private boolean canAccessOam() {
        return dma.canAccessOam() && ppu.canAccessOam();
    }

    /**
     * Source reader for OAM DMA and HDMA: the same map as read8 but without the VRAM/OAM locks.
     * Any address from 0xFEA0 up, including I/O and high RAM, reads 0xFF.
     */
    private int readDmaSource(int address) {
        int normalized = address & 0xFFFF;
        if (normalized < 0x4000) {
            return cartridgeController.readLowerRom(normalized);
        }
        if (normalized < 0x8000) {
            return cartridgeController.readSwitchableRom(normalized);
        }
        if (normalized < 0xA000) {
            return readVram(normalized - 0x8000);
        }
        if (normalized < 0xC000) {
            return cartridgeController.readExternalRam(normalized - 0xA000);
        }
        if (normalized < 0xD000) {
            return readWramFixed(normalized - 0xC000);
        }
        if (normalized < 0xE000) {
            return readWramSwitchable(normalized - 0xD000);
        }
        if (normalized < 0xF000) {
            return readWramFixed(normalized - 0xE000);
        }
        if (normalized < 0xFE00) {
            return readWramSwitchable(normalized - 0xF000);
        }
        if (normalized < 0xFEA0) {
            return oam[normalized - 0xFE00] & 0xFF;
        }
        return 0xFF;
    }

    /**
     * Does no copying; it only updates the io[0x55] copy while a general-purpose HDMA is active.
     */
    private void tickHdma() {
        if (hardwareMode != HardwareMode.CGB || !hdma.isActive() || hdma.isHblankMode()) {
            return;
        }
        io[0x55] = (byte) hdma.readControl();
    }

    /**
     * Loops until the controller reports the transfer inactive or switched to HBlank mode, so it
     * depends on advance() eventually ending the transfer.
     */
    private void runGeneralHdma() {
        while (hdma.isActive() && !hdma.isHblankMode()) {
            transferHdmaBlock();
        }
    }

    /**
     * Copies one block byte by byte from source to destination, then advances the controller's
     * addresses and count and updates the HDMA control register's copy in io.
     */
    private void transferHdmaBlock() {
        int sourceAddress = hdma.getSource();
        int destinationAddress = hdma.getDestination();
        int blockLength = hdma.currentBlockLength();
        for (int i = 0; i < blockLength; i++) {
            writeHdmaDestination(destinationAddress + i, readDmaSource(sourceAddress + i));
        }
        hdma.advance(blockLength);
        io[0x55] = (byte) hdma.readControl();
    }

    /**
     * Bytes aimed outside 0x8000-0x9FFF are dropped. A bank-0 write updates both vram and
     * bankData(0) so the Ppu's array stays in step.
     */
    private void writeHdmaDestination(int address, int value) {
        if (address < 0x8000 || address >= 0xA000) {
            return;
        }
        int vramAddress = address - 0x8000;
        if (vramBanks.readCurrentBank() == 0) {
            vram[vramAddress] = (byte) value;
            vramBanks.bankData(0)[vramAddress] = (byte) value;
        } else {
            vramBanks.currentBankData()[vramAddress] = (byte) value;
        }
    }

    /**
     * In CGB mode the listed banking, HDMA, infrared, palette and undocumented registers count as
     * mapped. Every other offset from 0x4C up is unmapped in both modes, as are 0x03, 0x08-0x0E
     * and the listed APU gaps.
     */
    private boolean isUnmappedIo(int address) {
        if (hardwareMode == HardwareMode.CGB) {
            if (address == 0x4D
                    || address == 0x4C
                    || address == 0x4F
                    || (address >= 0x51 && address <= 0x55)
                    || address == 0x56
                    || (address >= 0x68 && address <= 0x6B)
                    || address == 0x6C
                    || (address >= 0x72 && address <= 0x75)
                    || address == 0x70) {
                return false;
            }
        }
        return address == 0x03
                || (address >= 0x08 && address <= 0x0E)
                || address == 0x15
                || address == 0x1F
                || (address >= 0x27 && address <= 0x29)
                || (address >= 0x4C);
    }

    /**
     * Copies the initial vram and wram contents, including any Sachen tiles, into the bank
     * controllers so both copies start out equal.
     */
    private void initializeSharedBanks() {
        System.arraycopy(vram, 0, vramBanks.bankData(0), 0, vram.length);
        System.arraycopy(wram, 0, wramBanks.fixedBank(), 0, 0x1000);
        System.arraycopy(wram, 0x1000, wramBanks.bankData(1), 0, 0x1000);
    }

    /**
     * In DMG mode, or with bank 0 selected, the shared vram array is read; only CGB bank 1 reads
     * come from the controller.
     */
    private int readVram(int address) {
        byte value = hardwareMode == HardwareMode.CGB && vramBanks.readCurrentBank() != 0
                ? vramBanks.currentBankData()[address]
                : vram[address];
        return value & 0xFF;
    }

    private void writeVram(int address, int value) {
        if (hardwareMode == HardwareMode.CGB && vramBanks.readCurrentBank() != 0) {
            vramBanks.currentBankData()[address] = (byte) value;
        } else {
            vram[address] = (byte) value;
            vramBanks.bankData(0)[address] = (byte) value;
        }
    }

    /**
     * Reads only wram; writeWramFixed keeps wramBanks.fixedBank() equal to it.
     */
    private int readWramFixed(int address) {
        return wram[address] & 0xFF;
    }

    private void writeWramFixed(int address, int value) {
        wram[address] = (byte) value;
        wramBanks.fixedBank()[address] = (byte) value;
    }

    /**
     * Bank 1 lives in the second half of wram, so offset 0x123 reads wram[0x1123]; other CGB banks
     * come from the controller.
     */
    private int readWramSwitchable(int address) {
        byte value = hardwareMode == HardwareMode.CGB && wramBanks.readBankRegister() != 1
                ? wramBanks.switchableBank()[address]
                : wram[address + 0x1000];
        return value & 0xFF;
    }

    private void writeWramSwitchable(int address, int value) {
        // Bank 1 writes go to both wram and bankData(1), keeping the two copies of bank 1 equal.
        if (hardwareMode == HardwareMode.CGB && wramBanks.readBankRegister() != 1) {
            wramBanks.switchableBank()[address] = (byte) value;
        } else {
            wram[address + 0x1000] = (byte) value;
            wramBanks.bankData(1)[address] = (byte) value;
        }
    }

    /**
     * Bits 1-6 always read as 1; only the bits from the speed switch vary.
     */
    private int readKey1() {
        return 0x7E | speedSwitch.readKey1();
    }

    /**
     * Only bit 0 holds the bank; bits 1-7 read as 1.
     */
    private int readVbk() {
        return 0xFE | vramBanks.readCurrentBank();
    }

    /**
     * The low three bits hold the bank register; bits 3-7 read as 1.
     */
    private int readSvbk() {
        return 0xF8 | wramBanks.readBankRegister();
    }
}
