/*
 * Emulates a board with two switchable 8 KiB PRG banks, two fixed banks, and eight independently
 * selectable 1 KiB CHR banks. $6000-$7FFF is 8 KiB of RAM. Writes to $8000-$BFFF are decoded by
 * their top address nibble into bank, mode and mirroring registers. A mode bit swaps where the
 * first switchable bank and the second-to-last fixed bank appear. reset() runs from the
 * constructor, so mappings start as the identity.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Irem G-101 mapper (mapper 32): two switchable 8 KiB PRG banks with a swap mode
 * and eight 1 KiB CHR banks.
 */
public final class IremG101Mapper32 implements Mapper {
    private static final int PRG_8K = 8 * 1024;
    private static final int CHR_1K = 1024;

    private final byte[] prgRom;
    private final byte[] prgRam = new byte[PRG_8K];
    private final boolean chrRam;
    private final byte[] chrStorage;
    private final int[] chrBanks = new int[8];
    private Mirroring mirroring;

    private int prgBank0;
    private int prgBank1;
    private boolean prgMode;

    public IremG101Mapper32(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_8K * 4) {
            throw new IllegalArgumentException("Mapper 32 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[PRG_8K] : chrData.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override public int cpuRead(int address) {
        int a = address & 0xFFFF;
        if (a >= 0x6000 && a <= 0x7FFF) {
            return prgRam[a - 0x6000] & 0xFF;
        }
        if (a < 0x8000) return 0;
        int bankCount = Math.max(1, prgRom.length / PRG_8K);
        // The constructor requires at least four 8 KiB banks, so last2 is always a real bank here.
        int last2 = Math.max(0, bankCount - 2);
        int last = bankCount - 1;
        int bank;
        // In normal mode the layout is $8000 prgBank0, $A000 prgBank1, $C000 second-to-last, $E000
        // last. Swap mode exchanges the $8000 and $C000 slots, and $E000 always stays on the last
        // bank.
        if (!prgMode) {
            if (a < 0xA000) bank = prgBank0;
            else if (a < 0xC000) bank = prgBank1;
            else if (a < 0xE000) bank = last2;
            else bank = last;
        } else {
            if (a < 0xA000) bank = last2;
            else if (a < 0xC000) bank = prgBank1;
            else if (a < 0xE000) bank = prgBank0;
            else bank = last;
        }
        // Example: $C123 with 4 banks in normal mode reads bank 2, giving offset 2*8192 + $0123.
        int bankOffset = (Math.floorMod(bank, bankCount) * PRG_8K) + (address & 0x1FFF);
        return prgRom[bankOffset % prgRom.length] & 0xFF;
    }

    @Override public void cpuWrite(int address, int value) {
        int a = address & 0xFFFF;
        int v = value & 0xFF;
        if (a >= 0x6000 && a <= 0x7FFF) {
            prgRam[a - 0x6000] = (byte) v;
            return;
        }
        // Only the $8000, $9000, $A000 and $B000 pages act. $C000 and above fall to the empty
        // default.
        switch (address & 0xF000) {
            // Five bits allow up to 32 PRG banks; larger selections wrap in cpuRead through
            // floorMod.
            case 0x8000 -> prgBank0 = value & 0x1F;
            case 0x9000 -> {
                // Bit 1 selects the PRG swap mode. Bit 0 selects mirroring: clear means VERTICAL,
                // set means HORIZONTAL.
                prgMode = (value & 0x02) != 0;
                mirroring = (value & 0x01) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
            }
            case 0xA000 -> prgBank1 = value & 0x1F;
            // The low three address bits pick the CHR slot, so $B005 sets slot 5 (PPU
            // $1400-$17FF).
            case 0xB000 -> chrBanks[address & 0x07] = v;
            default -> {
            }
        }
    }

    @Override public int ppuRead(int address) {
        // Example: $1C40 is slot 7 at offset $040 inside the selected 1 KiB bank.
        int slot = (address & 0x1FFF) / CHR_1K;
        int bankCount = Math.max(1, chrStorage.length / CHR_1K);
        int bankOffset = (Math.floorMod(chrBanks[slot], bankCount) * CHR_1K) + (address & 0x03FF);
        return chrStorage[bankOffset % chrStorage.length] & 0xFF;
    }

    @Override public boolean hasSideEffectFreePpuReads() { return true; }
    /**
     * CHR RAM writes go straight to the raw address and ignore chrBanks. Under the identity
     * mapping set by reset, reads see the same bytes.
     */
    @Override public void ppuWrite(int address, int value) { if (chrRam) chrStorage[address & 0x1FFF] = (byte) value; }
    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        prgBank0 = 0;
        // prgBank1 starts at 1 and CHR slot i at bank i, so the default layout shows the first
        // banks in order.
        prgBank1 = 1;
        prgMode = false;
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
    }
}
