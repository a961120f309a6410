/*
 * Emulates a simple latch cartridge board. CPU reads at $8000-$FFFF come from one 32 KiB window of
 * PRG ROM, PPU reads at $0000-$1FFF come from one 8 KiB window of CHR, and $6000-$7FFF is backed
 * by 8 KiB of RAM. Any write at $8000 or above is first ANDed with the ROM byte at that address,
 * and the result is then split into both bank numbers. Bank numbers are reduced modulo the count
 * of whole banks present, so an out-of-range selection wraps around instead of indexing past the
 * arrays.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * GxROM mapper: one 32 KiB PRG bank and one 8 KiB CHR bank selected by a single latch,
 * with bus conflicts on bank writes.
 */
public final class GxRomMapper implements Mapper {
    private static final int PRG_BANK_SIZE_BYTES = 32 * 1024;
    private static final int CHR_BANK_SIZE_BYTES = 8 * 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final Mirroring mirroring;
    private final byte[] prgRam = new byte[0x2000];

    private int prgBank;
    private int chrBank;

    public GxRomMapper(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_BANK_SIZE_BYTES) {
            throw new IllegalArgumentException("GxROM requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        // CHR counts as RAM only when no CHR data is supplied, and ppuWrite stores bytes only in
        // that case.
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[Math.max(1, CHR_BANK_SIZE_BYTES)] : chrData.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int wramAddress = address & 0xFFFF;
        if (wramAddress >= 0x6000 && wramAddress <= 0x7FFF) {
            return prgRam[wramAddress - 0x6000] & 0xFF;
        }
        if (wramAddress < 0x8000) {
            return 0;
        }
        int bankCount = Math.max(1, prgRom.length / PRG_BANK_SIZE_BYTES);
        // Example: 64 KiB of PRG gives 2 banks, so prgBank 3 reads bank 1, and $8010 maps to
        // offset 32768 + 16.
        int bankOffset = (prgBank % bankCount) * PRG_BANK_SIZE_BYTES + (wramAddress - 0x8000);
        return prgRom[bankOffset % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int wramAddress = address & 0xFFFF;
        if (wramAddress >= 0x6000 && wramAddress <= 0x7FFF) {
            prgRam[wramAddress - 0x6000] = (byte) (value & 0xFF);
            return;
        }
        if (wramAddress < 0x8000) {
            return;
        }

        // Bank bits come from the conflict-resolved value, not the raw one. Writing $31 over a ROM
        // byte of $0F gives $01, which selects CHR bank 1 and PRG bank 0.
        int resolved = resolveBusConflictValue(wramAddress, value) & 0xFF;
        chrBank = resolved & 0x03;
        prgBank = (resolved >>> 4) & 0x03;
    }

    // Bus conflict: the written value is ANDed with the ROM byte currently mapped at that address.
    private int resolveBusConflictValue(int address, int written) {
        int bankCount = Math.max(1, prgRom.length / PRG_BANK_SIZE_BYTES);
        // The old prgBank is used, so the ANDed byte comes from the bank that is visible before
        // this write switches it.
        int bankOffset = (prgBank % bankCount) * PRG_BANK_SIZE_BYTES + (address - 0x8000);
        int rom = prgRom[bankOffset % prgRom.length] & 0xFF;
        return rom & (written & 0xFF);
    }

    @Override
    public int ppuRead(int address) {
        int bankCount = Math.max(1, chrStorage.length / CHR_BANK_SIZE_BYTES);
        int bankOffset = (chrBank % bankCount) * CHR_BANK_SIZE_BYTES + (address & 0x1FFF);
        return chrStorage[bankOffset % chrStorage.length] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (!chrRam) return;
        chrStorage[address & 0x1FFF] = (byte) (value & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        // Only bank selection is cleared; WRAM contents and CHR RAM survive a reset.
        prgBank = 0;
        chrBank = 0;
    }
}
