/*
 * Selects a 32 KiB PRG bank and an 8 KiB CHR bank. It uses the same P/R register scheme at
 * 0x4100-0x4103, with its two-bit values and flags in data bits 4-5. A separate four-bit CHR bank
 * is latched by any write matching 0x4200 under mask 0xE200. A write at 0x8000 or above copies R
 * into the PRG bank, and reads at 0x4100 return R in bits 4-5.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 36 de TXC. */
public final class TxcMapper36 implements Mapper {
    private static final int PRG_32K = 0x8000;
    private static final int CHR_8K = 0x2000;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final Mirroring mirroring;
    private int pRegister;
    private int rRegister;
    private boolean incrementMode;
    private boolean invertMode;
    private int prgBank;
    private int chrBank;

    public TxcMapper36(byte[] prgData, byte[] chrData, Mirroring initialMirroring) {
        // 32 KiB is the smallest PRG accepted.
        if (prgData == null || prgData.length < PRG_32K) throw new IllegalArgumentException("Mapper 36 requiere PRG valido");
        prgRom = prgData.clone();
        chrRam = chrData == null || chrData.length == 0;
        chrStorage = chrRam ? new byte[CHR_8K] : chrData.clone();
        mirroring = initialMirroring;
    }

    @Override public int cpuRead(int rawAddress) {
        int address = rawAddress & 0xffff;
        if ((rawAddress & 0xe100) == 0x4100) return (rRegister & 3) << 4;
        if (address < 0x8000) return 0;
        return prgRom[bankOffset(prgBank, address - 0x8000, prgRom.length, PRG_32K)] & 0xff;
    }

    @Override public void cpuWrite(int rawAddress, int rawValue) {
        int value = rawValue & 0xff;
        // This check runs before register decode, so a write such as 0x4300, which would also
        // match 0x4100 under 0xE103, sets CHR only.
        if ((rawAddress & 0xe200) == 0x4200) {
            // The bank ranges over 0-15 and bankOffset wraps it to the CHR size.
            chrBank = rawValue & 0x0f;
            return;
        }
        switch (rawAddress & 0xe103) {
            case 0x4100 -> {
                // Stepping wraps from 3 to 0.
                if (incrementMode) rRegister = (rRegister + 1) & 3;
                else rRegister = invertMode ? (~pRegister & 3) : pRegister;
            }
            case 0x4101 -> invertMode = (rawValue & 0x10) != 0;
            // P comes from bits 4-5, so 0x30 gives 3.
            case 0x4102 -> pRegister = (value >>> 4) & 3;
            case 0x4103 -> incrementMode = (rawValue & 0x10) != 0;
            default -> {
                // Any unmatched write with A15 set, such as 0x8000, applies R.
                if ((rawAddress & 0x8000) != 0) prgBank = rRegister & 3;
            }
        }
    }

    @Override public int ppuRead(int address) {
        // Example: CHR bank 5 with 32 KiB of CHR (four banks) reads bank 1.
        return chrStorage[bankOffset(chrBank, address & 0x1fff, chrStorage.length, CHR_8K)] & 0xff;
    }

    @Override public void ppuWrite(int address, int value) {
        if (chrRam) chrStorage[address & 0x1fff] = (byte) (value & 0xff);
    }

    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        pRegister = 0;
        rRegister = 0;
        incrementMode = false;
        invertMode = false;
        prgBank = 0;
        chrBank = 0;
    }

    private int bankOffset(int bank, int offset, int size, int bankSize) {
        return Math.floorMod(bank, Math.max(1, size / bankSize)) * bankSize + (offset & bankSize - 1);
    }
}
