/*
 * Puts a switchable 16 KiB bank at $8000 and the final 16 KiB bank at $C000, and splits CHR into
 * four 2 KiB slots that each have their own bank. cpuWrite decodes registers from address bits
 * 11-15 only. PPU writes are ignored, even when the 8 KiB of zeroed storage is used because no CHR
 * data was given.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 67: Sunsoft-3.
 */
public final class Sunsoft3Mapper67 implements Mapper {
    private static final int PRG_16K = 16 * 1024;
    private static final int CHR_2K = 2 * 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final Mirroring mirroring;

    private int prgBank;
    private final int[] chrBanks = new int[4];

    public Sunsoft3Mapper67(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 32 * 1024) {
            throw new IllegalArgumentException("Sunsoft-3 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrStorage = chrData != null && chrData.length != 0 ? chrData.clone() : new byte[8 * 1024];
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }
        int bank = addr < 0xC000 ? prgBank : lastPrgBank();
        return prgRom[bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int reg = address & 0xF800;
        int data = value & 0xFF;
        // $8800, $9800, $A800 and $B800 set slots 0-3.
        if ((reg & 0x0800) != 0 && reg >= 0x8800 && reg <= 0xB800) {
            // Bits 12-13 select the slot, e.g. $9800 gives 1 and $B800 gives 3.
            int slot = (reg - 0x8800) >> 12;
            // All 8 bits are stored; bankOffset wraps any value larger than the CHR size.
            chrBanks[slot] = data;
        } else if (reg == 0xF800) {
            // Any write to $F800-$FFFF sets the PRG bank from the low nibble.
            prgBank = value & 0x0F;
        }
    }

    @Override
    public int ppuRead(int address) {
        // Slot 0-3 for each 2 KiB window.
        int slot = (address & 0x1FFF) / CHR_2K;
        int offset = bankOffset(chrBanks[slot], address & (CHR_2K - 1), chrStorage.length, CHR_2K);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        prgBank = 0;
        // Slots start on banks 0-3 in order.
        for (int i = 0; i < chrBanks.length; i++) {
            chrBanks[i] = i;
        }
    }

    private int lastPrgBank() {
        return Math.max(0, prgRom.length / PRG_16K - 1);
    }

    /**
     * Wraps the bank by the number of whole banks and masks the offset to the power-of-two bank
     * size.
     */
    private int bankOffset(int bank, int offset, int length, int size) {
        return Math.floorMod(bank, Math.max(1, length / size)) * size + (offset & (size - 1));
    }
}
