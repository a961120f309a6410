/*
 * Maps a switchable 16 KB PRG bank at $8000, a fixed last bank at $C000 and eight 1 KB CHR
 * windows, with every register selected by the low address nibble of a write anywhere from $6000
 * up. Registers 0-7 hold CHR banks, 8 holds the PRG bank and 9 holds mirroring. Both PRG and CHR
 * reads pass through bankOffset, so any stored bank number wraps into the data size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Bandai FCG (mapper 16).
 *
 * <p>PRG: un banco de 16 KB conmutable en $8000 y el último fijo en $C000. CHR: ocho bancos de
 * 1 KB. Solo se atienden los registros de CHR, PRG y espejo; el resto de escrituras se ignora.</p>
 */
public final class BandaiFcgMapper16 implements Mapper {
    private static final int PRG_16K = 16 * 1024;
    private static final int CHR_1K = 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final int[] chrBanks = new int[8];
    private int prgBank;
    private Mirroring mirroring;

    public BandaiFcgMapper16(byte[] prg, byte[] chr, Mirroring mirroring) {
        if (prg == null || prg.length < PRG_16K * 2) {
            throw new IllegalArgumentException("Bandai FCG requiere al menos 32 KiB de PRG");
        }
        prgRom = prg.clone();
        // With no CHR data an 8 KB zero-filled array is used, and ppuWrite never fills it.
        chrStorage = chr == null || chr.length == 0 ? new byte[0x2000] : chr.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address < 0x8000) {
            return 0;
        }
        // With 256 KB of PRG the last bank is 15, so $C000-$FFFF always reads bank 15.
        int bank = address < 0xC000 ? prgBank : lastPrgBank();
        return prgRom[bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        value &= 0xFF;
        // Only the low nibble decodes the register, so $6008 and $8008 both set the PRG bank.
        int reg = address & 0x000F;
        if (address >= 0x6000 && address <= 0xFFFF) {
            if (reg <= 0x07) {
                chrBanks[reg] = value;
            } else if (reg == 0x08) {
                // Only 4 bits are kept, so at most banks 0-15 can be selected at $8000.
                prgBank = value & 0x0F;
            } else if (reg == 0x09) {
                switch (value & 0x03) {
                    case 0 -> mirroring = Mirroring.VERTICAL;
                    case 1 -> mirroring = Mirroring.HORIZONTAL;
                    case 2 -> mirroring = Mirroring.ONE_SCREEN_LOWER;
                    default -> mirroring = Mirroring.ONE_SCREEN_UPPER;
                }
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        // The window is the address divided by 1 KB, so for example $1400 uses register 5.
        int bank = chrBanks[(address & 0x1FFF) / CHR_1K];
        return chrStorage[bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K)] & 0xFF;
    }

    @Override public void ppuWrite(int address, int value) { /* CHR ROM */ }
    @Override public Mirroring getMirroring() { return mirroring; }

    /**
     * CHR windows start as banks 0-7 in order, and the mirroring set by register 9 is kept.
     */
    @Override
    public void reset() {
        prgBank = 0;
        for (int i = 0; i < chrBanks.length; i++) {
            chrBanks[i] = i;
        }
    }

    private int lastPrgBank() {
        // max keeps the result at 0 even if the PRG were smaller than 16 KB.
        return Math.max(0, prgRom.length / PRG_16K - 1);
    }

    private int bankOffset(int bank, int offset, int size, int bankSize) {
        // floorMod wraps both large and negative bank numbers into range, and the offset is masked
        // to the bank size.
        return Math.floorMod(bank, Math.max(1, size / bankSize)) * bankSize + (offset & (bankSize - 1));
    }
}
