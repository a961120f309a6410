/*
 * Maps a fixed PRG ROM with no bank switching, 8 KiB of PRG RAM at 0x6000-0x7FFF and a fixed 8 KiB
 * CHR area, which is writable only when there is no CHR ROM.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** NROM: PRG ROM de 16/32/48 KiB, CHR ROM o 8 KiB de CHR RAM y PRG RAM 6000-7FFF. */
public final class NromMapper implements Mapper {
    private final byte[] prgRom;
    private final byte[] prgRam = new byte[0x2000];
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final boolean nrom368;
    private final Mirroring mirroring;

    public NromMapper(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
        if (prgRom == null || (prgRom.length != 0x4000 && prgRom.length != 0x8000 && prgRom.length != 0xC000)) {
            throw new IllegalArgumentException("NROM requiere 16 KiB o 32 KiB de PRG");
        }
        this.prgRom = prgRom.clone();
        this.chrRam = chrRom == null || chrRom.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrRom.clone();
        // A 48 KiB image is read starting at 0x4000, so its data begins appearing at 0x4800.
        this.nrom368 = prgRom.length == 0xC000;
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) return prgRam[addr - 0x6000] & 0xFF;
        // This check comes after the RAM check, so 0x6000-0x7FFF still reads RAM; 0x5000 reads
        // prgRom[0x1000].
        if (nrom368 && addr >= 0x4800) {
            int offset = addr - 0x4000;
            return offset < 0 || offset >= prgRom.length ? 0 : prgRom[offset] & 0xFF;
        }
        if (addr < 0x8000) return 0;
        int offset = addr - 0x8000;
        // A 16 KiB image is mirrored into both halves, so 0xC123 reads offset 0x0123.
        if (prgRom.length == 0x4000) offset &= 0x3FFF;
        return prgRom[offset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        // Writes outside PRG RAM are ignored, since there are no registers.
        if (addr >= 0x6000 && addr <= 0x7FFF) prgRam[addr - 0x6000] = (byte) value;
    }

    @Override
    public int ppuRead(int address) {
        // The mask limits the address to the single 8 KiB CHR area.
        return chrStorage[address & 0x1FFF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) chrStorage[address & 0x1FFF] = (byte) value;
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }
}
