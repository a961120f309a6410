/*
 * Emulates a board with 8 KiB of RAM at $6000-$7FFF, one switchable 16 KiB PRG window at $8000 and
 * the last 16 KiB PRG bank fixed at $C000. A write to $C000-$FFFF stores a bank number that
 * cpuRead applies to later reads at $8000-$BFFF. The PPU sees the first 8 KiB of CHR data, which
 * is writable only when no CHR data was supplied.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 71: Camerica/Codemasters UxROM-like board.
 *
 * <p>The last 16 KiB PRG bank is fixed at $C000 and writes to $C000-$FFFF select the PRG bank
 * mapped at $8000.</p>
 */
public final class CamericaMapper71 implements Mapper {
    private static final int BANK_SIZE_BYTES = 0x4000;
    private static final int CHR_BANK_SIZE_BYTES = 0x2000;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final byte[] prgRam = new byte[0x2000];
    private final boolean chrRam;
    private final Mirroring baseMirroring;
    private int selectedPrgBank;

    public CamericaMapper71(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < BANK_SIZE_BYTES) {
            throw new IllegalArgumentException("Mapper 71 requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        // Missing or empty CHR data switches on CHR RAM, and ppuWrite checks this flag before
        // storing anything.
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[CHR_BANK_SIZE_BYTES] : chrData.clone();
        this.baseMirroring = mirroring;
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
        if (addr < 0xC000) {
            // The bank number wraps to the PRG size: with 128 KiB (8 banks), a write of $0B
            // selects bank 11 % 8 = 3, read from offset $C000 upward.
            int bankCount = Math.max(1, prgRom.length / BANK_SIZE_BYTES);
            int bank = selectedPrgBank % bankCount;
            int offset = bank * BANK_SIZE_BYTES + (addr - 0x8000);
            // The modulo keeps the index inside PRG data whose length is not a multiple of 16 KiB.
            return prgRom[offset % prgRom.length] & 0xFF;
        }
        int lastBank = Math.max(1, prgRom.length / BANK_SIZE_BYTES) - 1;
        int offset = lastBank * BANK_SIZE_BYTES + (addr - 0xC000);
        return prgRom[offset % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int data) {
        int addr = address & 0xFFFF;
        int value = data & 0xFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            prgRam[addr - 0x6000] = (byte) value;
        } else if (addr >= 0xC000 && addr <= 0xFFFF) {
            // Only the low four bits are kept, so at most 16 banks can be chosen before cpuRead
            // wraps them.
            selectedPrgBank = data & 0x0F;
        }
    }

    @Override
    public int ppuRead(int address) {
        return chrStorage[address & 0x1FFF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int data) {
        if (!chrRam) {
            return;
        }
        chrStorage[address & 0x1FFF] = (byte) (data & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return baseMirroring;
    }

    @Override
    public void reset() {
        // Only the bank choice returns to zero; PRG RAM and CHR RAM keep their contents.
        selectedPrgBank = 0;
    }
}
