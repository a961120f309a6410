/*
 * Emulates a board with PRG only, where 2 KiB of CIRAM backs both pattern fetches and nametables.
 * Every PPU access is folded into that array by ciramIndex, which keeps A0-A9 and takes CIRAM A10
 * from one address bit chosen once, from the mirroring mode, in the constructor. CPU writes are
 * ignored, so the layout never changes after construction.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 218: sin CHR propia; los 2 KiB de CIRAM sirven de memoria de patrones y de
 * nametables. La línea A10 de CIRAM se toma de un bit de la dirección del PPU elegido
 * según el modo de mirroring. Hasta 32 KiB de PRG en un bloque único en $8000-$FFFF.
 */
public final class Mapper218 implements Mapper {
    private final byte[] prgRom;
    private final byte[] ciram = new byte[2048];
    private final Mirroring mode;
    private final int ciramA10SourceBit;

    public Mapper218(byte[] prgData, Mirroring mirroringMode) {
        if (prgData == null || prgData.length == 0 || prgData.length > 0x8000) {
            throw new IllegalArgumentException("Mapper 218 requiere hasta 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.mode = mirroringMode;
        this.ciramA10SourceBit = ciramA10SourceBit(mode);
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address < 0x8000) return 0;
        // PRG smaller than 32 KiB repeats: 16 KiB shows the same data at $8000 and $C000.
        return prgRom[(address - 0x8000) % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
    }

    @Override
    public int ppuRead(int address) {
        return ciram[ciramIndex(address)] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        ciram[ciramIndex(address)] = (byte) value;
    }

    @Override
    public int ppuReadNametable(int address) {
        return ciram[ciramIndex(normalizeNametableAddress(address))] & 0xFF;
    }

    @Override
    public boolean ppuWriteNametable(int address, int value) {
        ciram[ciramIndex(normalizeNametableAddress(address))] = (byte) value;
        // Returning true keeps the PPU from also writing its internal VRAM.
        return true;
    }

    @Override
    public Mirroring getMirroring() {
        return mode;
    }

    @Override
    public void reset() {
        // Clearing CIRAM erases both tile data and nametables.
        for (int i = 0; i < ciram.length; i++) ciram[i] = 0;
    }

    private int ciramIndex(int address) {
        // Vertical (bit 10): $2400 maps to 0x400 and $2800 to 0. One-screen lower (bit 12):
        // nametables $2xxx land in the low 1 KiB while patterns $1000-$1FFF land in the high one.
        // One-screen upper (bit 13): nametables land in the high 1 KiB and all patterns in the low
        // one.
        return (address & 0x03FF) | (((address & 0x3FFF) >>> ciramA10SourceBit) & 1) << 10;
    }

    private static int ciramA10SourceBit(Mirroring mirroringMode) {
        return switch (mirroringMode) {
            case HORIZONTAL -> 11;
            case VERTICAL -> 10;
            case ONE_SCREEN_LOWER -> 12;
            case ONE_SCREEN_UPPER -> 13;
            default -> throw new IllegalArgumentException("Mapper 218 no usa modo de mirroring " + mirroringMode);
        };
    }

    private static int normalizeNametableAddress(int address) {
        address &= 0x3FFF;
        // Folding $3000-$3EFF down clears bit 12, so in one-screen lower mode these mirrors reach
        // the same half as $2000-$2EFF instead of the other.
        if (address >= 0x3000 && address <= 0x3EFF) return address - 0x1000;
        return address;
    }
}
