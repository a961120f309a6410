/*
 * Maps CPU and PPU reads onto copies of the PRG and CHR data, with four 2 KiB CHR windows, one
 * switchable 16 KiB PRG window at 0x8000 and the last 16 KiB fixed at 0xC000. CPU writes pick a
 * register by the top nibble of the address and latch CHR banks, two nametable banks, the PRG bank
 * or a control byte. All reads then resolve through bankOffset, which wraps any bank number modulo
 * the bank count. When the control flag is set, nametable reads come from one of two 1 KiB CHR
 * banks, chosen through the current mirroring.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 68 / Sunsoft-4: CHR 4x2K, PRG 16K conmutable + 16K fija y VROM nametables opcionales. */
public final class Sunsoft4Mapper68 implements Mapper {
    private static final int PRG_16K = 0x4000;
    private static final int CHR_2K = 0x0800;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final int[] chrBanks = new int[4];
    private final int[] nametableChrBanks = new int[2];
    private Mirroring mirroring;
    private int prgBank;
    private boolean chrRomNametables;

    public Sunsoft4Mapper68(byte[] prgData, byte[] chrData, Mirroring initialMirroring) {
        if (prgData == null || prgData.length < PRG_16K * 2) {
            throw new IllegalArgumentException("Sunsoft-4 requiere al menos 32 KiB de PRG");
        }
        prgRom = prgData.clone();
        // An absent or empty CHR becomes 8 KiB of zeros so reads still resolve; ppuWrite never
        // stores into it.
        chrStorage = chrData == null || chrData.length == 0 ? new byte[0x2000] : chrData.clone();
        mirroring = initialMirroring;
        reset();
    }

    @Override public int cpuRead(int rawAddress) {
        int address = rawAddress & 0xffff;
        if (address < 0x8000) return 0;
        int bank = address < 0xc000 ? prgBank : lastPrgBank();
        // Subtraction binds tighter than &, so the offset is rawAddress & 0x3FFF.
        return prgRom[bankOffset(bank, rawAddress & PRG_16K - 1, prgRom.length, PRG_16K)] & 0xff;
    }

    @Override public void cpuWrite(int rawAddress, int rawValue) {
        int register = rawAddress & 0xf000;
        int value = rawValue & 0xff;
        if (register >= 0x8000 && register <= 0xb000) {
            // Each register from 0x8000 to 0xB000 feeds one 2 KiB window; for example 0xA000 sets
            // index 2, which covers PPU 0x1000-0x17FF.
            chrBanks[(register - 0x8000) / 0x1000] = value;
        } else if (register == 0xc000) {
            // Bit 7 is always set here and in reset; bankOffset later reduces the value modulo the
            // number of 1 KiB banks.
            nametableChrBanks[0] = rawValue & 0x7f | 0x80;
        } else if (register == 0xd000) {
            nametableChrBanks[1] = rawValue & 0x7f | 0x80;
        } else if (register == 0xf000) {
            // Only the low four bits are kept, for the window at 0x8000-0xBFFF.
            prgBank = rawValue & 0x0f;
        } else if (register == 0xe000) {
            // Bit 4 turns on nametable reads from CHR, and bits 0-1 pick the mirroring.
            chrRomNametables = (rawValue & 0x10) != 0;
            mirroring = switch (rawValue & 3) {
                case 0 -> Mirroring.VERTICAL;
                case 1 -> Mirroring.HORIZONTAL;
                case 2 -> Mirroring.ONE_SCREEN_LOWER;
                default -> Mirroring.ONE_SCREEN_UPPER;
            };
        }
    }

    @Override public int ppuRead(int address) {
        // Example: address 0x1A05 gives slot 3 (0x1A05 / 0x800) and offset 0x205 within that bank.
        int bank = chrBanks[(address & 0x1fff) / CHR_2K];
        return chrStorage[bankOffset(bank, address & CHR_2K - 1, chrStorage.length, CHR_2K)] & 0xff;
    }

    @Override public void ppuWrite(int address, int value) { /* Sunsoft-4 usa CHR ROM. */ }

    @Override public int ppuReadNametable(int ntramAddress) {
        // Returns -1 while the flag is off; otherwise it returns a byte from 0 to 255.
        if (!chrRomNametables) return -1;
        // The quadrant 0-3 comes from bits 10-11 of the nametable address.
        int slot = nametableSlot((ntramAddress & 0x0fff) / 0x0400);
        int bank = nametableChrBanks[slot];
        return chrStorage[bankOffset(bank, ntramAddress & 0x03ff, chrStorage.length, 0x0400)] & 0xff;
    }

    /**
     * The value is never stored; only the flag is reported.
     */
    @Override public boolean ppuWriteNametable(int ntramAddress, int value) { return chrRomNametables; }
    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        prgBank = 0;
        chrRomNametables = false;
        nametableChrBanks[0] = 0x80;
        nametableChrBanks[1] = 0x81;
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
    }

    private int nametableSlot(int quadrant) {
        return switch (mirroring) {
            // Vertical sends quadrants 0 and 2 to slot 0 and quadrants 1 and 3 to slot 1;
            // horizontal splits 0-1 from 2-3.
            case VERTICAL -> quadrant & 1;
            case HORIZONTAL -> quadrant >>> 1 & 1;
            case ONE_SCREEN_UPPER -> 1;
            default -> 0;
        };
    }

    /**
     * Example: 48 KiB of PRG holds three banks, so the fixed bank is 2.
     */
    private int lastPrgBank() { return Math.max(0, prgRom.length / PRG_16K - 1); }
    private int bankOffset(int bank, int offset, int size, int bankSize) {
        // Example: bank 5 among four banks gives bank 1, and the offset is masked to the bank
        // size.
        return Math.floorMod(bank, Math.max(1, size / bankSize)) * bankSize + (offset & bankSize - 1);
    }
}
