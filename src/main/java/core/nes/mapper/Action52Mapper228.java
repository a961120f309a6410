/*
 * Maps 16 KB PRG banks and one 8 KB CHR bank from a single register whose fields come almost
 * entirely from the written address. Only the low two bits of the value are used, as the bottom of
 * the CHR bank. Each PRG read goes through the chip base, then the page and mode, then bankOffset,
 * which wraps any bank number into the ROM size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Action 52 (mapper 228).
 *
 * <p>Con 96 o mas bancos PRG de 16 KB, el chip 2 no esta presente (sus lecturas devuelven 0xFF)
 * y el chip 3 empieza en el banco 64.</p>
 */
public final class Action52Mapper228 implements Mapper {
    private static final int PRG_16K = 16 * 1024;
    private static final int CHR_8K = 8 * 1024;

    private final byte[] prgRom;
    private final byte[] chrRom;
    private int prgChip;
    private int prgPage;
    private boolean prgMode16k;
    private int chrBank;
    private Mirroring mirroring = Mirroring.VERTICAL;

    public Action52Mapper228(byte[] prg, byte[] chr) {
        if (prg == null || prg.length < PRG_16K) {
            throw new IllegalArgumentException("Mapper 228 requiere PRG valido");
        }
        prgRom = prg.clone();
        chrRom = chr == null || chr.length == 0 ? new byte[CHR_8K] : chr.clone();
        reset();
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address < 0x8000) {
            return 0;
        }
        int bank = selectedPrgBank(address);
        if (bank < 0) {
            return 0xFF;
        }
        return prgRom[bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        if (address < 0x8000) {
            return;
        }
        // For example, a write of 1 to $A8A5 selects chip 1, page 2, 16 KB mode, CHR bank 1 | (5
        // << 2) = 21 and, because bit 13 is set, horizontal mirroring.
        prgChip = (address >>> 11) & 0x03;
        prgPage = (address >>> 6) & 0x1F;
        prgMode16k = (address & 0x20) != 0;
        chrBank = (value & 0x03) | ((address & 0x0F) << 2);
        mirroring = (address & 0x2000) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
    }

    @Override
    public int ppuRead(int address) {
        return chrRom[bankOffset(chrBank, address & 0x1FFF, chrRom.length, CHR_8K)] & 0xFF;
    }

    @Override public void ppuWrite(int address, int value) { /* CHR ROM */ }
    @Override public Mirroring getMirroring() { return mirroring; }

    @Override
    public void reset() {
        prgChip = 0;
        prgPage = 0;
        prgMode16k = false;
        chrBank = 0;
        mirroring = Mirroring.VERTICAL;
    }

    private int selectedPrgBank(int address) {
        int chipFirstBank = prgChipBase();
        if (chipFirstBank < 0) {
            return -1;
        }
        // In 16 KB mode both halves show the same bank; in 32 KB mode A14 replaces the page's low
        // bit, so chip 1 page 5 gives bank 36 at $8000 and bank 37 at $C000.
        return prgMode16k ? chipFirstBank + prgPage
                : chipFirstBank + ((prgPage & 0xFE) | ((address >>> 14) & 1));
    }

    private int prgChipBase() {
        // Each chip covers 32 banks; below 96 banks the chip number simply scales, and from 96
        // banks up chip 2 returns -1 and chip 3 starts at bank 64.
        int internalBanks = Math.max(1, prgRom.length / PRG_16K);
        if (internalBanks < 96) {
            return prgChip * 32;
        }
        return switch (prgChip) {
            case 0, 1 -> prgChip * 32;
            case 2 -> -1;
            default -> 64;
        };
    }

    private int bankOffset(int bank, int offset, int size, int bankSize) {
        // floorMod wraps bank numbers past the ROM, so bank 100 of a 64-bank ROM reads bank 36;
        // the offset is masked into the bank.
        return Math.floorMod(bank, Math.max(1, size / bankSize)) * bankSize + (offset & (bankSize - 1));
    }
}
