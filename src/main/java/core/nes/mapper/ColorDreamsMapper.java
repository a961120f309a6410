/*
 * Emulates a board with 32 KiB PRG banks covering all of $8000-$FFFF and 8 KiB CHR banks. Both are
 * picked by a single write anywhere in $8000-$FFFF. It also maps 8 KiB of RAM at $6000-$7FFF. With
 * no CHR data, the CHR side is one writable 8 KiB RAM bank.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 11 (Color Dreams): discrete mapper with 32KB PRG and 8KB CHR switching.
 */
public final class ColorDreamsMapper implements Mapper {
    private static final int PRG_BANK_SIZE_BYTES = 0x8000;
    private static final int CHR_BANK_SIZE_BYTES = 0x2000;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final byte[] prgRam = new byte[0x2000];
    private final boolean chrRam;
    private final Mirroring mirroring;

    private int prgBank;
    private int chrBank;

    public ColorDreamsMapper(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_BANK_SIZE_BYTES) {
            throw new IllegalArgumentException("Color Dreams requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[CHR_BANK_SIZE_BYTES] : chrData.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            return prgRam[addr - 0x6000] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }

        // Bank numbers wrap to the PRG size: with 64 KiB (2 banks), a selected bank 3 reads bank
        // 1, starting at offset $8000.
        int bankCount = Math.max(1, prgRom.length / PRG_BANK_SIZE_BYTES);
        int bank = prgBank % bankCount;
        int offset = bank * PRG_BANK_SIZE_BYTES + (addr - 0x8000);
        return prgRom[offset % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int data) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            prgRam[addr - 0x6000] = (byte) (data & 0xFF);
            return;
        }
        if (addr < 0x8000 || addr > 0xFFFF) {
            return;
        }

        int value = data & 0xFF;
        // One value carries both choices: $52 gives CHR bank 5 from the high nibble and PRG bank 2
        // from the low two bits.
        chrBank = (value >>> 4) & 0x0F;
        prgBank = value & 0x03;
    }

    @Override
    public int ppuRead(int address) {
        // CHR RAM is a single 8 KiB bank, so it always resolves to bank 0; CHR ROM wraps the bank
        // number the same way PRG does.
        int bankCount = Math.max(1, chrStorage.length / CHR_BANK_SIZE_BYTES);
        int bank = chrBank % bankCount;
        int offset = bank * CHR_BANK_SIZE_BYTES + (address & 0x1FFF);
        return chrStorage[offset % chrStorage.length] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int data) {
        if (!chrRam) {
            return;
        }
        // Writing with the 13-bit address alone matches what ppuRead resolves, because CHR RAM has
        // only one bank.
        chrStorage[address & 0x1FFF] = (byte) (data & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        prgBank = 0;
        // PRG RAM and CHR RAM are not cleared here.
        chrBank = 0;
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }
}
