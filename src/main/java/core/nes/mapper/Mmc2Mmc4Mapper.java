package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Implementacion comun de Mapper 09/10 para MMC2 y MMC4. */
public final class Mmc2Mmc4Mapper implements Mapper {
    private static final int PRG_16K = 0x4000;
    private static final int PRG_8K = 0x2000;
    private static final int CHR_4K = 0x1000;

    private final byte[] prgRom;
    private final byte[] prgRam = new byte[0x2000];
    private final byte[] chrRom;
    private final boolean mmc4;

    private Mirroring mirroring;
    private int prgBank;
    private int chr0Fd;
    private int chr0Fe;
    private int chr1Fd;
    private int chr1Fe;
    private boolean latch0Fe;
    private boolean latch1Fe;

    /**
     * Crea un mapper MMC2/MMC4.
     *
     * @param prgData   PRG-ROM fisica; debe contener al menos 16 KiB
     * @param chrData   CHR-ROM fisica; si viene vacia se usa un buffer de 8 KiB inicializado a cero
     * @param mirroring mirroring inicial cableado en la cartridge
     * @param mmc4      true para modo MMC4 de 16 KiB, false para MMC2 de 8 KiB
     */
    public Mmc2Mmc4Mapper(byte[] prgData, byte[] chrData, Mirroring mirroring, boolean mmc4) {
        if (prgData == null || prgData.length < PRG_16K) {
            throw new IllegalArgumentException("MMC2/MMC4 requiere PRG valido");
        }
        this.prgRom = prgData.clone();
        // A zeroed buffer stands in for absent CHR. Since ppuWrite ignores writes, it always reads
        // zero.
        this.chrRom = chrData == null || chrData.length == 0 ? new byte[PRG_8K] : chrData.clone();
        this.mirroring = mirroring;
        this.mmc4 = mmc4;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            return prgRam[(addr - 0x6000)] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }
        if (mmc4) {
            // MMC4 uses a switchable 16 KiB bank at $8000 and the last 16 KiB bank fixed at $C000.
            int bank = addr < 0xC000 ? prgBank : lastPrg16kBank();
            return prgRom[bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K)] & 0xFF;
        }
        // MMC2 uses four 8 KiB slots; only slot 0 switches, and slots 1-3 are fixed to the last
        // three banks.
        int slot = (addr - 0x8000) / PRG_8K;
        int bank = switch (slot) {
            case 0 -> prgBank;
            case 1 -> lastPrg8kBank() - 2;
            case 2 -> lastPrg8kBank() - 1;
            default -> lastPrg8kBank();
        };
        return prgRom[bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_8K)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        value &= 0xFF;
        // PRG-RAM writes siempre a $6000-$7FFF
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            prgRam[addr - 0x6000] = (byte) value;
            return;
        }
        // The 0xF000 mask maps each 4 KiB region to one register; $8000-$9FFF falls to the default
        // and is ignored.
        switch (address & 0xF000) {
            case 0xA000 -> prgBank = value & 0x0F;
            case 0xB000 -> chr0Fd = value;
            case 0xC000 -> chr0Fe = value;
            case 0xD000 -> chr1Fd = value;
            case 0xE000 -> chr1Fe = value;
            case 0xF000 -> mirroring = (value & 0x01) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
            default -> {}
        }
    }

    @Override
    public int ppuRead(int address) {
        int addr = address & 0x1FFF;
        // The latch changes before the bank is chosen, so the fetch at a trigger address already
        // uses the new bank.
        updateLatch(addr);
        int bank = addr < CHR_4K
                ? (latch0Fe ? chr0Fe : chr0Fd)
                : (latch1Fe ? chr1Fe : chr1Fd);
        return chrRom[bankOffset(bank, address & 0x0FFF, chrRom.length, CHR_4K)] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        // CHR son ROM fija: las escrituras PPU se ignoran.
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        prgBank = 0;
        chr0Fd = 0;
        // The FE registers default to 1 so the two latch states point at different banks after
        // reset.
        chr0Fe = 1;
        chr1Fd = 0;
        chr1Fe = 1;
        latch0Fe = false;
        latch1Fe = false;
    }

    private void updateLatch(int address) {
        // On MMC2 the left pattern table triggers only on exact addresses (MMC4 uses 8-byte ranges),
        // while the right table triggers on 8-byte ranges.
        if (address >= 0x0FD8 && address <= (mmc4 ? 0x0FDF : 0x0FD8)) {
            latch0Fe = false;
        } else if (address >= 0x0FE8 && address <= (mmc4 ? 0x0FEF : 0x0FE8)) {
            latch0Fe = true;
        } else if (address >= 0x1FD8 && address <= 0x1FDF) {
            latch1Fe = false;
        } else if (address >= 0x1FE8 && address <= 0x1FEF) {
            latch1Fe = true;
        }
    }

    private int lastPrg8kBank() {
        return Math.max(0, prgRom.length / PRG_8K - 1);
    }

    private int lastPrg16kBank() {
        return Math.max(0, prgRom.length / PRG_16K - 1);
    }

    private int bankOffset(int bank, int offset, int size, int bankSize) {
        int count = Math.max(1, size / bankSize);
        // floorMod also wraps negative banks. With a 16 KiB ROM, slot 1 asks for bank -1, which
        // maps to bank 1 of 2.
        return Math.floorMod(bank, count) * bankSize + (offset & (bankSize - 1));
    }
}
