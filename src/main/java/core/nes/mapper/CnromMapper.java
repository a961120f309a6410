/*
 * Emulates a board with fixed PRG at $8000-$FFFF and one switchable 8 KiB CHR bank. Any CPU write
 * at $8000 or above sets the bank, which ppuRead then applies. There is no PRG RAM, so reads below
 * $8000 return 0.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 3: CNROM. PRG fijo, CHR ROM conmutado por banco completo.
 */
public final class CnromMapper implements Mapper {
    private final byte[] prgRom;
    private final byte[] chrRom;
    private final Mirroring mirroring;
    private int chrBank;

    public CnromMapper(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 0x4000) {
            throw new IllegalArgumentException("CNROM requiere PRG");
        }
        if (chrData == null || chrData.length < 0x2000) {
            throw new IllegalArgumentException("CNROM requiere CHR ROM");
        }
        this.prgRom = prgData.clone();
        this.chrRom = chrData.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }

        int offset = addr - 0x8000;
        // A 16 KiB PRG appears twice, once at $8000 and again at $C000.
        if (prgRom.length == 0x4000) {
            offset &= 0x3FFF;
        }
        return prgRom[offset % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int data) {
        int addr = address & 0xFFFF;
        if (addr >= 0x8000) {
            // The written value is ANDed with the PRG byte at the same address, as on a bus where
            // ROM and CPU drive the data lines together. A bank switches as asked only when that
            // ROM byte has the needed bits set.
            int busValue = prgRom[(addr - 0x8000) % prgRom.length] & 0xFF;
            chrBank = busValue & (data & 0xFF);
        }
    }

    @Override
    public int ppuRead(int address) {
        int maxBanks = Math.max(1, chrRom.length / 0x2000);
        // With 32 KiB of CHR (4 banks), a bank value of 6 wraps to 2, and reads start at $4000.
        int bank = chrBank % maxBanks;
        int offset = bank * 0x2000 + (address & 0x1FFF);
        return chrRom[offset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int data) {
        // CHR ROM es solo lectura en mapper 3.
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        chrBank = 0;
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }
}
