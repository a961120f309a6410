/*
 * Maps a 32 KB PRG bank at $8000, an 8 KB CHR bank and 8 KB of PRG-RAM, with both bank numbers set
 * by one latch write. Mirroring stays fixed at the value given to the constructor. With no CHR
 * data, 8 KB of writable CHR-RAM is used instead.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * AVE NINA-03/06 (mapper 79): PRG/CHR de 32/8 KB, PRG-RAM en $6000-$7FFF y espejo heredado.
 */
public final class AveNinaMapper79 implements Mapper {
    private static final int PRG_BANK_SIZE = 32 * 1024;
    private static final int CHR_BANK_SIZE = 8 * 1024;

    private final byte[] prgRom;
    private final byte[] prgRam = new byte[0x2000];
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final Mirroring mirroring;
    private int prgBank;
    private int chrBank;

    public AveNinaMapper79(byte[] prg, byte[] chr, Mirroring mirroring) {
        if (prg == null || prg.length < PRG_BANK_SIZE) {
            throw new IllegalArgumentException("Mapper 79 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prg.clone();
        // CHR-RAM is chosen only when no CHR data is given.
        this.chrRam = chr == null || chr.length == 0;
        this.chrStorage = chrRam ? new byte[CHR_BANK_SIZE] : chr.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address >= 0x6000 && address <= 0x7FFF) {
            return prgRam[address - 0x6000] & 0xFF;
        }
        if (address < 0x8000) {
            return 0;
        }
        int banks = Math.max(1, prgRom.length / PRG_BANK_SIZE);
        // The bank is reduced modulo the bank count, so with only 32 KB of PRG both bank values
        // read the same data.
        int offset = (prgBank % banks) * PRG_BANK_SIZE + (address - 0x8000);
        return prgRom[offset % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        value &= 0xFF;
        if (address >= 0x6000 && address <= 0x7FFF) {
            prgRam[address - 0x6000] = (byte) value;
        } else if (address >= 0x4100 && address <= 0x5FFF) {
            chrBank = value & 0x07;
            prgBank = (value >>> 3) & 0x01;
        }
    }

    @Override
    public int ppuRead(int address) {
        int banks = Math.max(1, chrStorage.length / CHR_BANK_SIZE);
        // Banks past the CHR size wrap, so with 8 KB of CHR-RAM every bank number maps to the same
        // 8 KB.
        int offset = (chrBank % banks) * CHR_BANK_SIZE + (address & 0x1FFF);
        return chrStorage[offset % chrStorage.length] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) {
            chrStorage[address & 0x1FFF] = (byte) (value & 0xFF);
        }
    }

    @Override public Mirroring getMirroring() { return mirroring; }
    @Override public boolean hasSideEffectFreePpuReads() { return true; }

    /**
     * PRG-RAM, CHR contents and mirroring are left as they are.
     */
    @Override
    public void reset() {
        prgBank = 0;
        chrBank = 0;
    }
}
