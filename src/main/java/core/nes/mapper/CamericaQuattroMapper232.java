/*
 * Emulates PRG laid out as 64 KiB blocks of four 16 KiB banks. Writes to $8000-$BFFF pick the
 * block, writes to $C000-$FFFF pick which of its banks appears at $8000, and $C000 always shows
 * the block's last bank. cpuRead combines both registers on every access. CHR is the first 8 KiB
 * of CHR data, or writable RAM when none was given.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class CamericaQuattroMapper232 implements Mapper {
    private static final int PRG_16K = 0x4000;
    private final byte[] prgRom, prgRam = new byte[0x2000];
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final Mirroring mirroring;
    private int outerBank, innerBank;

    public CamericaQuattroMapper232(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 0x8000)
            throw new IllegalArgumentException("Mapper 232 requiere al menos 32 KiB de PRG");
        prgRom = prgData.clone();
        chrRam = chrData == null || chrData.length == 0;
        chrStorage = chrRam ? new byte[0x2000] : chrData.clone();
        this.mirroring = mirroring;
    }

    @Override public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address >= 0x6000 && address <= 0x7FFF) return prgRam[address - 0x6000] & 0xFF;
        if (address < 0x8000) return 0;
        // The block number is shifted left by two to give a base bank, then wrapped to the PRG
        // size. With 256 KiB (16 banks), block 2 and inner bank 1 give bank 9 at $8000 and 8|3 =
        // 11 at $C000.
        int banks = Math.max(1, prgRom.length / PRG_16K), outer = (outerBank << 2) % banks;
        int bank = address < 0xC000 ? (outer | innerBank) : (outer | 3);
        int offset = (bank % banks) * PRG_16K + (address & 0x3FFF);
        return prgRom[offset % prgRom.length] & 0xFF;
    }

    @Override public void cpuWrite(int address, int data) {
        address &= 0xFFFF; data &= 0xFF;
        // Bits 3-4 of a write to $8000-$BFFF select the block, and bits 0-1 of a write at $C000 or
        // above select the inner bank.
        if (address >= 0x6000 && address <= 0x7FFF) prgRam[address - 0x6000] = (byte) data;
        else if (address >= 0x8000 && address <= 0xBFFF) outerBank = (data >>> 3) & 0x03;
        else if (address >= 0xC000) innerBank = data & 0x03;
    }

    @Override public int ppuRead(int address) { return chrStorage[address & 0x1FFF] & 0xFF; }
    @Override public void ppuWrite(int address, int data) { if (chrRam) chrStorage[address & 0x1FFF] = (byte) (data & 0xFF); }
    @Override public Mirroring getMirroring() { return mirroring; }
    /**
     * PRG RAM and CHR RAM keep their contents across reset.
     */
    @Override public void reset() { outerBank = 0; innerBank = 0; }
    @Override public boolean hasSideEffectFreePpuReads() { return true; }
}
