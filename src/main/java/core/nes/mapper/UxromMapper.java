/*
 * Emulates a board with a switchable 16 KiB PRG bank at $8000-$BFFF, the last 16 KiB bank fixed at
 * $C000-$FFFF, and 8 KiB of PRG RAM at $6000-$7FFF. Any CPU write at $8000 or above latches the
 * bank that cpuRead applies later. CHR is the given ROM, or an 8 KiB RAM when no CHR data is
 * given.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** UxROM: banco PRG de 16 KiB conmutable en $8000 y último banco fijo en $C000. */
public final class UxromMapper implements Mapper {
    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final byte[] prgRam = new byte[0x2000];
    private final Mirroring mirroring;
    private int selectedPrgBank;

    public UxromMapper(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
        if (prgRom == null || prgRom.length < 0x4000) {
            throw new IllegalArgumentException("UxROM requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prgRom.clone();
        // Null or empty CHR makes CHR writable; otherwise ppuWrite ignores writes.
        this.chrRam = chrRom == null || chrRom.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrRom.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int stable = address & 0xFFFF;
        if (stable >= 0x6000 && stable <= 0x7FFF) {
            return prgRam[stable - 0x6000] & 0xFF;
        }
        if (stable < 0x8000) {
            return 0;
        }
        int bankCount = Math.max(1, prgRom.length / 0x4000);
        // The selected bank wraps by the bank count. With 128 KiB there are 8 banks, so a latched
        // 10 reads bank 2, while $C000-$FFFF reads bank 7.
        int bank = stable < 0xC000 ? selectedPrgBank % bankCount : bankCount - 1;
        int index = bank * 0x4000 + (address & 0x3FFF);
        return prgRom[index % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int stable = address & 0xFFFF;
        if (stable >= 0x6000 && stable <= 0x7FFF) {
            prgRam[stable - 0x6000] = (byte) value;
        } else if (stable >= 0x8000) {
            // The whole byte is stored, and wrapping happens only at read time.
            selectedPrgBank = value & 0xFF;
        }
    }

    @Override
    public int ppuRead(int address) {
        return chrStorage[address & 0x1FFF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) {
            chrStorage[address & 0x1FFF] = (byte) value;
        }
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        // Only the bank register resets; PRG RAM and CHR RAM keep their contents.
        selectedPrgBank = 0;
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }
}
