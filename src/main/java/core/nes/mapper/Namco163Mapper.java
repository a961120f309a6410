/*
 * Maps 8 KiB of always-writable PRG RAM at 0x6000, three switchable 8 KiB PRG windows plus the
 * fixed last bank at 0xE000, eight 1 KiB CHR slots and a 15-bit IRQ counter. cpuWrite decodes
 * address ranges into chrBanks, prgBanks and the counter, and reads wrap bank numbers through
 * bankOffset. onCpuCycle must be called every CPU cycle to advance the counter.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Namco 163 without expansion audio. */
public final class Namco163Mapper implements Mapper {
    private static final int PRG_BANK_SIZE = 0x2000;
    private static final int CHR_BANK_SIZE = 0x0400;

    private final byte[] prgRom, chrStorage, prgRam = new byte[0x2000];
    private final boolean chrRam;
    private final Mirroring mirroring;
    private final int[] chrBanks = new int[8], prgBanks = new int[3];
    /**
     * The IRQ counter is 15 bits; both counter registers clear irqAsserted when written.
     */
    private int irqCounter; private boolean irqEnabled, irqAsserted;

    public Namco163Mapper(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
        if (prgRom == null || prgRom.length < PRG_BANK_SIZE * 2)
            throw new IllegalArgumentException("Namco 163 requiere al menos 16 KiB de PRG");
        this.prgRom = prgRom.clone(); this.chrRam = chrRom == null || chrRom.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrRom.clone(); this.mirroring = mirroring; reset();
    }

    @Override public int cpuRead(int address) {
        int addr = address & 0xFFFF; if (addr >= 0x6000 && addr <= 0x7FFF) return prgRam[addr - 0x6000] & 0xFF;
        if (addr < 0x8000) return 0; int slot = (addr - 0x8000) / PRG_BANK_SIZE;
        int bank = slot < 3 ? prgBanks[slot] : lastPrgBank(); return prgRom[bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_BANK_SIZE)] & 0xFF;
    }

    @Override public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF, data = value & 0xFF; if (addr >= 0x6000 && addr <= 0x7FFF) { prgRam[addr - 0x6000] = (byte)data; return; }
        // 0x5000-0x57FF load the low 8 bits; 0x5800-0x5FFF load the high 7 bits, and bit 7 of the
        // value sets the enable flag.
        if (addr >= 0x5000 && addr <= 0x57FF) { irqCounter = (irqCounter & 0x7F00) | data; irqAsserted = false; return; }
        if (addr >= 0x5800 && addr <= 0x5FFF) { irqCounter = ((value & 0x7F) << 8) | (irqCounter & 0x00FF); irqEnabled = (value & 0x80) != 0; irqAsserted = false; return; }
        // Each 0x800 range picks one CHR slot, so a write to 0x9800 sets slot 3.
        if (addr >= 0x8000 && addr < 0xC000) { chrBanks[(addr - 0x8000) / 0x0800] = data; return; }
        // 0xE000-0xE7FF, 0xE800-0xEFFF and 0xF000-0xF7FF select the three PRG windows with 6 bits
        // each; 0xC000-0xDFFF and 0xF800 upward are ignored.
        if (addr >= 0xE000 && addr < 0xE800) { prgBanks[0] = value & 0x3F; return; } if (addr < 0xE000) return;
        if (addr < 0xF000) { prgBanks[1] = value & 0x3F; return; } if (addr < 0xF800) prgBanks[2] = value & 0x3F;
    }

    @Override public int ppuRead(int address) { int bank = chrBanks[(address & 0x1FFF) / CHR_BANK_SIZE]; return chrStorage[bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_BANK_SIZE)] & 0xFF; }
    @Override public void ppuWrite(int address, int value) { if (!chrRam) return; int bank = chrBanks[(address & 0x1FFF) / CHR_BANK_SIZE]; chrStorage[bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_BANK_SIZE)] = (byte)(value & 0xFF); }
    @Override public Mirroring getMirroring() { return mirroring; }
    @Override public boolean isIrqAsserted() { return irqAsserted; }
    @Override public void onCpuCycle() { tickIrq(); }

    @Override public void reset() {
        // Defaults to banks 0 and 1 and the second-to-last bank, with the last bank always fixed
        // at 0xE000.
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i; prgBanks[0] = 0; prgBanks[1] = 1; prgBanks[2] = Math.max(0, lastPrgBank() - 1);
        irqCounter = 0; irqEnabled = false; irqAsserted = false;
    }

    /**
     * Counts only while enabled and not yet asserted, and stops at 0x7FFF until a counter write
     * clears the flag; a load of 0x7FF0 asserts after 15 cycles.
     */
    private void tickIrq() { if (!irqEnabled || irqAsserted) return; irqCounter = (irqCounter + 1) & 0x7FFF; if (irqCounter == 0x7FFF) irqAsserted = true; }
    private int lastPrgBank() { return Math.max(0, prgRom.length / PRG_BANK_SIZE - 1); }
    /**
     * Wraps any bank number into the banks actually present, as in the other mappers here.
     */
    private int bankOffset(int bank, int offset, int len, int size) { int count = Math.max(1, len / size); return (Math.floorMod(bank, count) * size) + (offset & (size - 1)); }
    @Override public boolean hasSideEffectFreePpuReads() { return true; }
}
