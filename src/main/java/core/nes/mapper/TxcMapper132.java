/*
 * Chooses a 32 KiB PRG bank and an 8 KiB CHR bank through registers at 0x4100-0x4103, decoded from
 * address bits 15-13, 8 and 1-0. 0x4102 loads P and S, 0x4101 and 0x4103 set the invert and
 * increment flags, and a write to 0x4100 either copies P, inverted or not, into R or steps R. Any
 * other write at 0x8000 or above then applies R to both banks. Reads at 0x4100 return S in bit 3
 * and R in the low three bits. Mirroring never changes.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 132 de TXC. */
public final class TxcMapper132 implements Mapper {
    private static final int PRG_BANK_SIZE = 0x8000;
    private static final int CHR_BANK_SIZE = 0x2000;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final Mirroring mirroring;
    private int pRegister;
    private int sRegister;
    private int rRegister;
    private boolean incrementMode;
    private boolean invertMode;
    private int prgBank;
    private int chrBank;

    public TxcMapper132(byte[] prgData, byte[] chrData, Mirroring initialMirroring) {
        // 16 KiB is the smallest PRG accepted.
        if (prgData == null || prgData.length < PRG_BANK_SIZE / 2) {
            throw new IllegalArgumentException("Mapper 132 requiere PRG valido");
        }
        prgRom = prgData.clone();
        chrRam = chrData == null || chrData.length == 0;
        chrStorage = chrRam ? new byte[CHR_BANK_SIZE] : chrData.clone();
        mirroring = initialMirroring;
    }

    @Override public int cpuRead(int rawAddress) {
        int address = rawAddress & 0xffff;
        // This mask also matches mirrors such as 0x5100.
        if ((rawAddress & 0xe100) == 0x4100) return (sRegister << 3) | (rRegister & 7);
        // Other addresses below 0x8000 read as 0.
        if (address < 0x8000) return 0;
        // A PRG of 16 KiB is mirrored across the 32 KiB window
        return prgRom[bankOffset(prgBank, address - 0x8000, prgRom.length, PRG_BANK_SIZE) % prgRom.length] & 0xff;
    }

    @Override public void cpuWrite(int rawAddress, int rawValue) {
        int address = rawAddress & 0xffff;
        int value = rawValue & 0xff;
        int reg = rawAddress & 0xe103;
        switch (reg) {
            case 0x4100 -> {
                // Stepping wraps from 7 to 0.
                if (incrementMode) rRegister = (rRegister + 1) & 7;
                else {
                    // Example: with P = 5 (101), inverting gives R = 2 (010).
                    int r = invertMode ? (~pRegister & 7) : pRegister;
                    rRegister = r;
                }
            }
            case 0x4101 -> invertMode = (rawValue & 1) != 0;
            // S comes from bit 3 of the value.
            case 0x4102 -> { pRegister = rawValue & 7; sRegister = (value >>> 3) & 1; }
            case 0x4103 -> incrementMode = (rawValue & 1) != 0;
            default -> {
                if (address >= 0x8000) {
                    // Bit 2 of R picks the PRG bank and bits 0-1 pick the CHR bank; for example R
                    // = 6 gives PRG 1 and CHR 2.
                    prgBank = (rRegister >>> 2) & 1;
                    chrBank = rRegister & 3;
                }
            }
        }
    }

    @Override public int ppuRead(int address) {
        return chrStorage[bankOffset(chrBank, address & 0x1fff, chrStorage.length, CHR_BANK_SIZE)] & 0xff;
    }

    @Override public void ppuWrite(int address, int value) {
        if (chrRam) chrStorage[address & 0x1fff] = (byte) (value & 0xff);
    }

    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        pRegister = 0;
        sRegister = 0;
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
