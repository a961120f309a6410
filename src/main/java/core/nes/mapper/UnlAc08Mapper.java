/*
 * Splits the PRG image into a fixed last 32 KiB, served at $8000-$FFFF, and a switchable area
 * whose 8 KiB bank appears at $6000-$7FFF. cpuWrite latches the bank number, and cpuRead applies
 * it on each access. CHR always comes from an internal 8 KiB RAM, whatever the chr argument holds.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Placa no oficial UNL-AC08: los últimos 32 KiB de PRG quedan fijos en
 * $8000-$FFFF y $6000-$7FFF muestra un banco conmutable de 8 KiB. El banco se
 * elige escribiendo en direcciones que cumplen (dirección & $E001) == $8001.
 * El CHR es RAM de 8 KiB y el mirroring es siempre vertical.
 */
public final class UnlAc08Mapper implements Mapper {
    public static final int MAPPER_NUMBER = 42008;

    private static final int SWITCHABLE_BANK_SIZE = 8 * 1024;
    private static final int FIXED_BANK_SIZE = 32 * 1024;

    private final byte[] chrRam = new byte[SWITCHABLE_BANK_SIZE];
    private final byte[] switchablePrg;
    private final byte[] fixedPrg;
    private int switchableBank;

    public UnlAc08Mapper(byte[] prg, byte[] chr, Mirroring mirroring) {
        if (prg == null || prg.length < FIXED_BANK_SIZE) {
            throw new IllegalArgumentException("UNL-AC08 requiere PRG fijo");
        }
        // Everything before the last 32 KiB is switchable. With exactly 32 KiB of PRG this is 0,
        // and the switchable array becomes 8 KiB of zeros.
        int switchableLength = prg.length - FIXED_BANK_SIZE;
        this.switchablePrg = new byte[Math.max(SWITCHABLE_BANK_SIZE, switchableLength)];
        System.arraycopy(prg, 0, switchablePrg, 0, switchableLength);
        this.fixedPrg = new byte[FIXED_BANK_SIZE];
        System.arraycopy(prg, switchableLength, fixedPrg, 0, FIXED_BANK_SIZE);
    }

    @Override
    public int cpuRead(int address) {
        int stableAddress = address & 0xFFFF;
        if (stableAddress >= 0x6000 && stableAddress < 0x8000) {
            // The bank wraps modulo the number of whole 8 KiB banks, at least 1. With 64 KiB of
            // PRG there are 4 banks, so a latched 5 reads bank 1 at offset 0x2000 plus the low 13
            // address bits.
            int bankCount = Math.max(1, switchablePrg.length / SWITCHABLE_BANK_SIZE);
            int offset = Math.floorMod(switchableBank, bankCount) * SWITCHABLE_BANK_SIZE
                    + (address & 0x1FFF);
            return switchablePrg[offset % switchablePrg.length] & 0xFF;
        }
        // Nothing is mapped below $6000, so these reads give 0.
        if (stableAddress < 0x8000) {
            return 0;
        }
        return fixedPrg[(stableAddress - 0x8000) & 0x7FFF] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        // The mask keeps bits 15-13 and bit 0, so only odd addresses in $8000-$9FFF match. Value
        // bits 1-4 become the bank, so 0x0A selects bank 5; all other writes are ignored.
        if ((address & 0xE001) == 0x8001) {
            switchableBank = (value >>> 1) & 0x0F;
        }
    }

    @Override
    public int ppuRead(int address) {
        return chrRam[address & 0x1FFF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        chrRam[address & 0x1FFF] = (byte) value;
    }

    @Override
    public Mirroring getMirroring() {
        return Mirroring.VERTICAL;
    }

    @Override
    public void reset() {
        // Reset leaves the PRG contents as they are.
        switchableBank = 0;
        for (int i = 0; i < chrRam.length; i++) {
            chrRam[i] = 0;
        }
    }
}
