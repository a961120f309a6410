/*
 * Emulates a board with one 32 KiB PRG window and one 8 KiB CHR ROM window, both chosen by a latch
 * written anywhere in $6000-$7FFF. There is no RAM and no CHR RAM, so PPU writes are dropped.
 * Reads below $8000 return 0, and bank numbers wrap modulo the banks present.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Jaleco JF-11/JF-14 style 32 KiB PRG + 8 KiB CHR latch, mapper 140.
 */
public final class JalecoJf11Mapper140 implements Mapper {
    private static final int PRG_32K = 32 * 1024;
    private static final int CHR_8K = 8 * 1024;

    private final byte[] prgRom;
    private final byte[] chrRom;
    private final Mirroring mirroring;
    private int prgBank;
    private int chrBank;

    public JalecoJf11Mapper140(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        // Both ROMs are mandatory, with at least one full bank of each. There is no CHR RAM
        // fallback.
        if (prgData == null || prgData.length < PRG_32K || chrData == null || chrData.length < CHR_8K) {
            throw new IllegalArgumentException("Mapper 140 requiere PRG y CHR ROM");
        }
        this.prgRom = prgData.clone();
        this.chrRom = chrData.clone();
        this.mirroring = mirroring;
    }

    @Override public int cpuRead(int address) {
        int a = address & 0xFFFF;
        if (a < 0x8000) return 0;
        int bankCount = Math.max(1, prgRom.length / PRG_32K);
        // Example: 64 KiB of PRG gives 2 banks, so prgBank 3 reads bank 1 at offset 32768 + (a -
        // $8000).
        int off = Math.floorMod(prgBank, bankCount) * PRG_32K + (a - 0x8000);
        return prgRom[off % prgRom.length] & 0xFF;
    }

    @Override public void cpuWrite(int address, int value) {
        int a = address & 0xFFFF;
        if (a >= 0x6000 && a < 0x8000) {
            // Bits 0-3 select the CHR bank and bits 4-5 the PRG bank. Example: $25 gives CHR bank
            // 5 and PRG bank 2.
            chrBank = value & 0x0F;
            prgBank = (value >>> 4) & 0x03;
        }
    }

    @Override public int ppuRead(int address) {
        int bankCount = Math.max(1, chrRom.length / CHR_8K);
        int off = Math.floorMod(chrBank, bankCount) * CHR_8K + (address & 0x1FFF);
        return chrRom[off % chrRom.length] & 0xFF;
    }

    @Override public void ppuWrite(int address, int value) { }
    @Override public Mirroring getMirroring() { return mirroring; }
    @Override public void reset() { prgBank = 0; chrBank = 0; }
}
