/*
 * Decodes each CPU address into internal RAM, PPU registers, APU, joypads or the cartridge. Ranges
 * are checked in a fixed order, so I/O addresses are claimed before the cartridge sees them. A
 * write to $4014 copies a 256-byte page into PPU OAM through this bus's own read path and adds
 * stall cycles, which the CPU collects with consumePendingStallCycles. Until a cartridge is
 * inserted, cartridge-space reads give 0 and writes are dropped.
 */
package core.nes.memory;

import core.nes.apu.Apu;
import core.nes.cartridge.Cartridge;
import core.nes.cpu.CpuBus;
import core.nes.input.Joypad;
import core.nes.ppu.Ppu;

/** Mapa principal de memoria vista por la CPU 6502 de la NES. */
public final class CpuMemoryBus implements CpuBus {
    private final InternalRam internalRam;
    private final Ppu ppu;
    private final Apu apu;
    private final Joypad joypad1;
    private final Joypad joypad2;
    /**
     * A single buffer is reused by every DMA and refilled before each PPU copy.
     */
    private final byte[] dmaPage = new byte[256];
    private Cartridge cartridge;
    /**
     * Stall cycles added by OAM DMA that the CPU has not yet taken.
     */
    private int pendingStallCycles;

    public CpuMemoryBus(Ppu ppu, Apu apu, Joypad joypad1, Joypad joypad2) {
        this.internalRam = new InternalRam();
        this.ppu = ppu;
        this.apu = apu;
        this.joypad1 = joypad1;
        this.joypad2 = joypad2;
    }

    public void insertCartridge(Cartridge cartridge) {
        this.cartridge = cartridge;
    }

    /** Limpia la RAM interna y descarta los ciclos de espera pendientes. */
    public void reset() {
        internalRam.clear();
        pendingStallCycles = 0;
    }

    @Override
    public int read(int rawAddress) {
        int address = rawAddress & 0xFFFF;

        if (address <= 0x1FFF) {
            return internalRam.read(address);
        }
        if (address <= 0x3FFF) {
            return ppu.readRegister(address);
        }
        // In $4000-$401F only $4015-$4017 are read here; the other addresses in that range fall
        // through to the cartridge.
        if (address == 0x4015) {
            return apu.readStatus();
        }
        if (address == 0x4016) {
            return joypad1.readSerial();
        }
        // Reads of $4017 go to the second joypad, while writes to the same address go to the APU.
        if (address == 0x4017) {
            return joypad2.readSerial();
        }
        if (cartridge != null) {
            return cartridge.cpuRead(address);
        }
        return 0;
    }

    @Override
    public void write(int rawAddress, int rawValue) {
        int address = rawAddress & 0xFFFF;
        int value = rawValue & 0xFF;

        if (address <= 0x1FFF) {
            internalRam.write(address, value);
            return;
        }
        if (address <= 0x3FFF) {
            ppu.writeRegister(address, value);
            return;
        }
        if (address == 0x4014) {
            copyOamDmaPage(value);
            return;
        }
        if (address == 0x4015) {
            apu.writeStatus(value);
            return;
        }
        // One strobe write latches both controllers.
        if (address == 0x4016) {
            joypad1.writeStrobe(value);
            joypad2.writeStrobe(value);
            return;
        }
        if ((address >= 0x4000 && address <= 0x4013) || address == 0x4017) {
            apu.writeRegister(address, value);
            return;
        }
        if (cartridge != null) {
            cartridge.cpuWrite(address, value);
        }
    }

    @Override
    public int consumePendingStallCycles() {
        // Reading and clearing happen together, so each stall is charged to the CPU once.
        int cycles = pendingStallCycles;
        pendingStallCycles = 0;
        return cycles;
    }

    public byte[] saveRamState() {
        return internalRam.saveState();
    }

    public void loadRamState(byte[] ramState) {
        internalRam.loadState(ramState);
    }

    public int getPendingStallCycles() {
        return pendingStallCycles;
    }

    public void setPendingStallCycles(int pendingStallCycles) {
        // Negative values are clamped to 0.
        this.pendingStallCycles = Math.max(0, pendingStallCycles);
    }

    /**
     * Copia la página indicada a la OAM de la PPU y suma 513 ciclos de espera
     * para la CPU.
     */
    private void copyOamDmaPage(int page) {
        // The page number becomes the high byte, so writing 0x02 copies $0200-$02FF. Because bytes
        // come through read(), the source can be RAM, registers or the cartridge.
        int start = (page & 0xFF) << 8;
        for (int i = 0; i < dmaPage.length; i++) {
            dmaPage[i] = (byte) read(start | i);
        }
        ppu.writeOamDma(dmaPage);
        // DMAs that happen before the CPU consumes the stall add to it instead of overwriting it.
        pendingStallCycles += 513;
    }
}
