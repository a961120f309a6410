/*
 * Leaves PRG unbanked and switches two 4 KiB CHR ROM halves. One write at $6000 or above sets both
 * CHR banks, and PPU writes are ignored. The constructor does not call reset, so both halves read
 * bank 0 until reset runs.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 184: Sunsoft-1.
 */
public final class Sunsoft1Mapper184 implements Mapper {
    private static final int CHR_4K = 4 * 1024;

    private final byte[] prgRom;
    private final byte[] chrRom;
    private final Mirroring mirroring;
    private int chrBank0;
    private int chrBank1;

    public Sunsoft1Mapper184(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 16 * 1024 || chrData == null || chrData.length < 8 * 1024) {
            throw new IllegalArgumentException("Mapper 184 requiere PRG y CHR ROM");
        }
        this.prgRom = prgData.clone();
        this.chrRom = chrData.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }
        int offset = addr - 0x8000;
        // A 16 KiB PRG is mirrored, so $C000 reads the same bytes as $8000; larger images are
        // indexed by the offset modulo their length.
        int mapped = prgRom.length == 16 * 1024 ? offset & 0x3FFF : offset;
        return prgRom[mapped % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        if ((address & 0xFFFF) >= 0x6000) {
            // The low 3 bits select the $0000 half and bits 4-6 select the $1000 half; e.g. 0x21
            // gives banks 1 and 2.
            chrBank0 = value & 0x07;
            chrBank1 = (value & 0xFF) >>> 4 & 0x07;
        }
    }

    @Override
    public int ppuRead(int address) {
        int bank = (address & 0x1FFF) < CHR_4K ? chrBank0 : chrBank1;
        int bankCount = Math.max(1, chrRom.length / CHR_4K);
        // floorMod wraps bank numbers larger than the ROM, e.g. bank 5 with 16 KiB of CHR (4
        // banks) reads bank 1.
        int offset = Math.floorMod(bank, bankCount) * CHR_4K + (address & (CHR_4K - 1));
        return chrRom[offset % chrRom.length] & 0xFF;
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
        chrBank0 = 0;
        chrBank1 = 1;
    }
}
