/*
 * Emulates a board with one 32 KiB PRG window and one 8 KiB CHR window. A single register selects
 * both banks and also the nametable mirroring. The register answers any address below $6000 that
 * has A14 and A8 set; writes elsewhere, including $8000 and up, change nothing, and reads below
 * $8000 return 0. Bank numbers are folded into the present ROM size by bankOffset.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 113 (HES). The register is written below $6000 at addresses with A14 and A8 set.
 */
public final class HesMapper113 implements Mapper {
    private static final int PRG_BANK_SIZE = 32 * 1024;
    private static final int CHR_BANK_SIZE = 8 * 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private Mirroring mirroring;

    private int prgBank;
    private int chrBank;

    public HesMapper113(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_BANK_SIZE) {
            throw new IllegalArgumentException("Mapper 113 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[CHR_BANK_SIZE] : chrData.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int cpuAddress = address & 0xFFFF;
        if (cpuAddress < 0x8000) return 0;
        return prgRom[bankOffset(prgBank, cpuAddress - 0x8000, prgRom.length, PRG_BANK_SIZE)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        // Example: $4100 and $5F00 both qualify. $4000 fails because A8 is clear, and $6100 fails
        // because it is not below $6000.
        if ((address & 0x4100) != 0x4100 || (address & 0xFFFF) >= 0x6000) return;
        int data = value & 0xFF;
        // CHR takes bits 0-2 plus bit 6 as its bit 3, PRG takes bits 3-5, and bit 7 picks
        // mirroring. Example: $C5 gives chrBank 5|8 = 13, prgBank 0, VERTICAL.
        chrBank = (data & 0x07) | ((data >>> 3) & 0x08);
        prgBank = (data >>> 3) & 0x07;
        mirroring = (data & 0x80) == 0 ? Mirroring.HORIZONTAL : Mirroring.VERTICAL;
    }

    @Override
    public int ppuRead(int address) {
        return chrStorage[bankOffset(chrBank, address & 0x1FFF, chrStorage.length, CHR_BANK_SIZE)] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) chrStorage[address & 0x1FFF] = (byte) (value & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        prgBank = 0;
        chrBank = 0;
    }

    /**
     * floorMod keeps negative bank numbers in range. The offset mask assumes bankSize is a power
     * of two, which holds for both constants here. Example: bank 5 with 2 banks of 32 KiB selects
     * bank 1.
     */
    private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
        int bankCount = Math.max(1, dataLength / bankSize);
        int normalized = Math.floorMod(bank, bankCount);
        return (normalized * bankSize) + (offset & (bankSize - 1));
    }
}
