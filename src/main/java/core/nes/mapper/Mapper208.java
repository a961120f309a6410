/*
 * Combines an MMC3 delegate with a 32 KiB PRG bank register, its own mirroring bit and four
 * protection registers. Writes to $4800-$4FFF or $6800-$6FFF set the PRG bank and mirroring. A
 * write to $5000-$57FF stores an index into PROTECTION_LUT, and a later write to $5800-$5FFF
 * stores that entry XOR the data into one of four registers, which reads of the same range return.
 * All other traffic, including PPU accesses and the scanline IRQ, goes to the delegate, except PRG
 * reads at $8000-$FFFF and getMirroring, which use this class's own state.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 208: envuelve un MMC3, conmuta la PRG en bancos de 32 KiB y añade registros
 * de protección en $5000-$5FFF.
 */
public final class Mapper208 implements Mapper {
    private static final int PRG_BANK_SIZE = 0x8000;

    /** Tabla de protección indexada por el último valor escrito en $5000-$57FF. */
    private static final int[] PROTECTION_LUT = {
            89, 89, 89, 89, 89, 89, 89, 89, 89, 73, 25, 9, 89, 73, 25, 9,
            89, 89, 89, 89, 89, 89, 89, 89, 81, 65, 17, 1, 81, 65, 17, 1,
            89, 89, 89, 89, 89, 89, 89, 89, 89, 73, 25, 9, 89, 73, 25, 9,
            89, 89, 89, 89, 89, 89, 89, 89, 81, 65, 17, 1, 81, 65, 17, 1,
            0, 16, 64, 80, 0, 16, 64, 80, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 24, 72, 88, 8, 24, 72, 88, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 16, 64, 80, 0, 16, 64, 80, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 24, 72, 88, 8, 24, 72, 88, 0, 0, 0, 0, 0, 0, 0, 0,
            89, 89, 89, 89, 89, 89, 89, 89, 88, 72, 24, 8, 88, 72, 24, 8,
            89, 89, 89, 89, 89, 89, 89, 89, 80, 64, 16, 0, 80, 64, 16, 0,
            89, 89, 89, 89, 89, 89, 89, 89, 88, 72, 24, 8, 88, 72, 24, 8,
            89, 89, 89, 89, 89, 89, 89, 89, 80, 64, 16, 0, 80, 64, 16, 0,
            1, 17, 65, 81, 1, 17, 65, 81, 0, 0, 0, 0, 0, 0, 0, 0,
            9, 25, 73, 89, 9, 25, 73, 89, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 17, 65, 81, 1, 17, 65, 81, 0, 0, 0, 0, 0, 0, 0, 0,
            9, 25, 73, 89, 9, 25, 73, 89, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] prgRom;
    private final Mmc3Mapper delegate;
    /**
     * Selected by A0-A1 alone, so $5800, $5804 and $5FFC all reach register 0.
     */
    private final int[] protectionRegs = new int[4];

    private int prgBank;
    /**
     * Latched by a $5000-$57FF write; it must come before the $5800-$5FFF write whose value it
     * transforms.
     */
    private int protectionIndex;
    private Mirroring mirroring;

    public Mapper208(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_BANK_SIZE) {
            throw new IllegalArgumentException("Mapper 208 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.delegate = new Mmc3Mapper(prgData, chrData, mirroring);
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x5800 && addr <= 0x5FFF) {
            // Returns the value stored by the last write to the same register, or 0 after reset.
            return protectionRegs[addr & 0x03] & 0xFF;
        }
        if (addr >= 0x8000) {
            // With 128 KiB of PRG there are 4 banks, so each prgBank value 0..3 selects a distinct
            // bank.
            int banks = Math.max(1, prgRom.length / PRG_BANK_SIZE);
            int index = Math.floorMod(prgBank, banks) * PRG_BANK_SIZE
                    + (addr - 0x8000);
            return prgRom[index % prgRom.length] & 0xFF;
        }
        return delegate.cpuRead(address);
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        // These ranges are handled before delegation, so writes there never reach the MMC3, while
        // $6000-$67FF and $7000-$7FFF still do.
        if ((addr >= 0x4800 && addr <= 0x4FFF)
                || (addr >= 0x6800 && addr <= 0x6FFF)) {
            // Data bit 4 becomes bank bit 1 and bit 0 stays bit 0: $11 gives bank 3, and $10 gives
            // bank 2.
            prgBank = ((data >>> 3) & 0x02) | (data & 0x01);
            // Bit 5 has only two outcomes and both are covered, so every bank write also sets
            // mirroring.
            switch (data & 0x20) {
                case 0x00 -> mirroring = Mirroring.VERTICAL;
                case 0x20 -> mirroring = Mirroring.HORIZONTAL;
            }
            return;
        }
        if (addr >= 0x5000 && addr <= 0x57FF) {
            protectionIndex = data;
            return;
        }
        if (addr >= 0x5800 && addr <= 0x5FFF) {
            // Masking the index keeps it inside the 256-entry table.
            protectionRegs[addr & 0x03] = PROTECTION_LUT[protectionIndex & 0xFF] ^ data;
            return;
        }
        delegate.cpuWrite(address, value);
    }

    @Override
    public int ppuRead(int address) {
        return delegate.ppuRead(address);
    }

    @Override
    public void ppuWrite(int address, int value) {
        delegate.ppuWrite(address, value);
    }

    @Override
    public Mirroring getMirroring() {
        // Mirroring comes from this class's own bit, so mirroring writes handled by the delegate
        // do not change the result.
        return mirroring;
    }

    @Override
    public void reset() {
        // Starts on the fourth 32 KiB bank, wrapped by floorMod when PRG is smaller, and forces
        // vertical mirroring, overriding the constructor argument.
        prgBank = 3;
        protectionIndex = 0;
        for (int i = 0; i < protectionRegs.length; i++) protectionRegs[i] = 0;
        mirroring = Mirroring.VERTICAL;
        delegate.reset();
    }

    @Override
    public void onPpuScanline() {
        delegate.onPpuScanline();
    }

    @Override
    public boolean isIrqAsserted() {
        return delegate.isIrqAsserted();
    }
}
