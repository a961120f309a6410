/*
 * Emulates a board with a 16 KiB PRG bank switched at $8000, the last 16 KiB bank fixed at $C000,
 * eight 1 KiB CHR banks and register-chosen mirroring. Registers at $C000-$C00F set the CHR banks,
 * $C010 sets the PRG bank and $C014 sets mirroring. cpuWrite stores these values, and cpuRead and
 * ppuRead apply them through bankOffset, which wraps each bank number to the data size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 156 (Daou). */
public final class Daou156Mapper implements Mapper {
    private static final int PRG_16K = 0x4000;
    private static final int CHR_1K = 0x0400;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final byte[] prgRam = new byte[0x2000];

    private int prgBank;
    private final int[] chrBanks = new int[8];
    /**
     * Starts as one-screen mirroring and is kept across reset; only a write to $C014 changes it.
     */
    private Mirroring mirroring = Mirroring.ONE_SCREEN_LOWER;

    public Daou156Mapper(byte[] prgData, byte[] chrData) {
        if (prgData == null || prgData.length < PRG_16K) {
            throw new IllegalArgumentException("Mapper 156 requiere PRG valido");
        }
        this.prgRom = prgData.clone();
        // Empty or missing CHR data gets an 8 KiB zero-filled array, so CHR reads stay in range.
        this.chrStorage = chrData == null || chrData.length == 0 ? new byte[0x2000] : chrData.clone();
        // Called here to give the CHR slots their initial one-to-one bank layout.
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            return prgRam[addr - 0x6000] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }

        int bank = addr < 0xC000 ? prgBank : lastPrgBank();
        int offset = bankOffset(bank, addr & 0x3FFF, prgRom.length, PRG_16K);
        return prgRom[offset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int data) {
        int addr = address & 0xFFFF;
        int value = data & 0xFF;

        if (addr >= 0x6000 && addr < 0x8000) {
            prgRam[addr - 0x6000] = (byte) value;
            return;
        }

        if (addr >= 0xC000 && addr <= 0xC00F) {
            int reg = chrSlotForRegister(addr);
            if (reg >= 0) {
                // Bit 2 of the register address selects the low or high part of the CHR bank.
                if ((address & 0x04) == 0) {
                    // CHR banks are nine bits wide, and each half keeps the other's bits. Writing
                    // $34 to $C000 and then 1 to $C004 leaves slot 0 on bank $134.
                    chrBanks[reg] = (chrBanks[reg] & 0x100) | value;
                } else {
                    chrBanks[reg] = (chrBanks[reg] & 0xFF) | ((data & 0x01) << 8);
                }
            }
            return;
        }

        if (addr == 0xC010) {
            // Only four bits are taken, so up to 16 PRG banks can be chosen before bankOffset
            // wraps.
            prgBank = data & 0x0F;
            return;
        }

        if (addr == 0xC014) {
            // Values 2 and 3 both give one-screen mirroring.
            switch (data & 0x03) {
                case 0x00 -> mirroring = Mirroring.VERTICAL;
                case 0x01 -> mirroring = Mirroring.HORIZONTAL;
                default -> mirroring = Mirroring.ONE_SCREEN_LOWER;
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        int slot = (address & 0x1FFF) / CHR_1K;
        int bank = chrBanks[slot];
        int offset = bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        prgBank = 0;
        for (int i = 0; i < chrBanks.length; i++) {
            chrBanks[i] = i;
        }
    }

    private int lastPrgBank() {
        return Math.max(0, prgRom.length / PRG_16K - 1);
    }

    private int bankOffset(int bank, int inBankOffset, int romSize, int bankSize) {
        int maxBanks = Math.max(1, romSize / bankSize);
        // floorMod keeps the result non-negative and wraps large numbers. For example, bank $134
        // with 128 KiB of CHR (128 banks) lands on bank $34.
        int normalized = Math.floorMod(bank, maxBanks);
        return normalized * bankSize + (inBankOffset & (bankSize - 1));
    }

    private static int chrSlotForRegister(int address) {
        // Clearing bit 2 folds each low/high register pair onto one slot. $C000-$C003 and
        // $C004-$C007 map to slots 0-3, while $C008-$C00B and $C00C-$C00F map to slots 4-7.
        int slot = address & 0x0B;
        if (slot <= 0x03) {
            return slot;
        }
        if (slot >= 0x08 && slot <= 0x0B) {
            return slot - 0x04;
        }
        return -1;
    }

    @Override
    public void ppuWrite(int address, int data) {
        // CHR writes are ignored.
    }
}
