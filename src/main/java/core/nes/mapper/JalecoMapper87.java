/*
 * Emulates a board with fixed PRG ROM and one 8 KiB CHR ROM window. The window is chosen by writes
 * to $6000-$7FFF, whose low two data bits are swapped before use. A 16 KiB PRG image appears in
 * both halves of $8000-$FFFF. Mirroring is fixed at construction, and PPU writes are dropped.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Simple CHR latch used by mapper 87. Bits 0-1 are swapped.
 */
public final class JalecoMapper87 implements Mapper {
    private final byte[] prgRom;
    private final byte[] chrRom;
    private final Mirroring mirroring;
    private int chrBank;

    public JalecoMapper87(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 16 * 1024) {
            throw new IllegalArgumentException("Mapper 87 requiere PRG");
        }
        if (chrData == null || chrData.length < 8 * 1024) {
            throw new IllegalArgumentException("Mapper 87 requiere CHR ROM");
        }
        this.prgRom = prgData.clone();
        this.chrRom = chrData.clone();
        this.mirroring = mirroring;
    }

    @Override public int cpuRead(int address) {
        int a = address & 0xFFFF;
        if (a < 0x8000) return 0;
        int offset = a - 0x8000;
        // With 16 KiB of PRG, $C000 reads the same byte as $8000.
        if (prgRom.length == 16 * 1024) offset &= 0x3FFF;
        return prgRom[offset % prgRom.length] & 0xFF;
    }

    @Override public void cpuWrite(int address, int value) {
        int a = address & 0xFFFF;
        if (a < 0x6000 || a > 0x7FFF) return;
        // Example: value 1 selects bank 2, value 2 selects bank 1, and value 3 stays 3. Higher
        // bits are dropped.
        chrBank = ((value & 0x01) << 1) | ((value & 0x02) >>> 1);
    }

    @Override public int ppuRead(int address) {
        int bankCount = Math.max(1, chrRom.length / 0x2000);
        // chrBank can reach 3, so a 16 KiB CHR ROM (2 banks) maps bank 3 to bank 1.
        int offset = (chrBank % bankCount) * 0x2000 + (address & 0x1FFF);
        return chrRom[offset % chrRom.length] & 0xFF;
    }

    @Override public void ppuWrite(int address, int value) { }
    @Override public Mirroring getMirroring() { return mirroring; }
    @Override public void reset() { chrBank = 0; }
}
