/*
 * Combines an MMC3 delegate with a 32 KiB outer PRG register. Reads at $8000-$FFFF bypass the
 * delegate and index PRG directly by outerBank. Lower reads, all PPU traffic, mirroring and the
 * IRQ come from the delegate. Writes to $4020-$7FFF set outerBank, and every other write reaches
 * the delegate, so its registers still drive CHR banking and the scanline IRQ.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 189: envuelve un MMC3 y conmuta la PRG en bancos de 32 KiB.
 * Las escrituras en $4020-$7FFF seleccionan el banco exterior mapeado en $8000-$FFFF.
 */
public final class Mapper189 implements Mapper {
    private static final int OUTER_BANK_SIZE = 0x8000;

    private final byte[] prgRom;
    private final byte[] chrRom;
    private final Mirroring mirroring;
    private Mmc3Mapper delegate;
    private int outerBank;

    public Mapper189(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < OUTER_BANK_SIZE) {
            throw new IllegalArgumentException("Mapper 189 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRom = (chrData == null) ? new byte[0] : chrData.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x8000) {
            int banks = Math.max(1, prgRom.length / OUTER_BANK_SIZE);
            // With 128 KiB of PRG there are 4 outer banks, so outerBank 5 wraps to bank 1 and
            // $8000 reads PRG offset 0x8000.
            int index = Math.floorMod(outerBank, banks) * OUTER_BANK_SIZE
                    + (addr - 0x8000);
            return prgRom[index % prgRom.length] & 0xFF;
        }
        return delegate.cpuRead(address);
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        if (addr >= 0x4020 && addr < 0x8000) {
            int data = value & 0xFF;
            // The two nibbles are ORed and kept to three bits: $21 gives 3, and $48 gives 0x0C,
            // masked to 4.
            outerBank = ((data & 0xF0) >>> 4) | (data & 0x0F);
            outerBank &= 0x07;
            return;
        }
        // Writes from $8000 up keep programming the MMC3, whose PRG choice is then ignored by
        // cpuRead.
        delegate.cpuWrite(address, value);
    }

    @Override
    public int ppuRead(int address) {
        return delegate.ppuRead(address);
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return delegate.hasSideEffectFreePpuReads();
    }

    @Override
    public void ppuWrite(int address, int value) {
        delegate.ppuWrite(address, value);
    }

    @Override
    public Mirroring getMirroring() {
        return delegate.getMirroring();
    }

    @Override
    public void reset() {
        outerBank = 0;
        // Reset discards all MMC3 state by building a new delegate from the stored PRG and CHR.
        delegate = new Mmc3Mapper(prgRom, chrRom, mirroring);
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
