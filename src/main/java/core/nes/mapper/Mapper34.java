/*
 * Emulates iNES mapper 34 by accepting both register layouts at once. Writes to $7FFD-$7FFF set
 * the 32 KiB PRG bank and the two 4 KiB CHR banks, and are also stored in PRG-RAM. Any write at
 * $8000 or above sets the PRG bank as well. CPU reads in $8000-$FFFF and PPU reads take the
 * current bank numbers modulo the bank count, so large values wrap instead of going out of range.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper iNES 34 (NINA-001 / BxROM).
 *
 * <ul>
 *   <li>NINA-001: $7FFD=PRG 32K, $7FFE=CHR 4K izq, $7FFF=CHR 4K der.</li>
 *   <li>BxROM: write a $8000-$FFFF → PRG 32K bank.</li>
 * </ul>
 *
 * <p>Vista CPU:</p>
 * <pre>
 * $6000-$7FFF PRG-RAM 8KB (siempre activa).
 * $8000-$FFFF PRG ROM 32KB switcheable.
 * </pre>
 * <p>Vista PPU:</p>
 * <pre>
 * $0000-$0FFF CHR 4KB izquierdo.
 * $1000-$1FFF CHR 4KB derecho.
 * </pre>
 */
public final class Mapper34 implements Mapper {
    private static final int PRG_32K = 32 * 1024;
    private static final int CHR_4K = 4 * 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private final Mirroring mirroring;
    private final byte[] prgRam = new byte[8 * 1024];
    private int prgBank;
    private int chrBank0;
    private int chrBank1;

    public Mapper34(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
        // PRG must hold at least one full 32 KiB bank; a null or shorter array is rejected.
        if (prgRom == null || prgRom.length < PRG_32K) {
            throw new IllegalArgumentException("Mapper 34 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgRom.clone();
        // A null or empty CHR array selects 8 KiB of writable CHR-RAM, which is read flat and
        // ignores both CHR bank registers.
        this.chrRam = chrRom == null || chrRom.length == 0;
        this.chrStorage = chrRam ? new byte[8 * 1024] : chrRom.clone();
        this.mirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address >= 0x6000 && address <= 0x7FFF) {
            return prgRam[address - 0x6000] & 0xFF;
        }
        if (address < 0x8000) {
            return 0;
        }
        // Example: 128 KiB of PRG gives 4 banks, so prgBank 5 selects bank 1 and $8000 reads
        // offset 32768. The final modulo keeps a PRG size that is not a multiple of 32 KiB in
        // range.
        int bankCount = Math.max(1, prgRom.length / PRG_32K);
        int bank = prgBank % bankCount;
        return prgRom[(bank * PRG_32K + (address - 0x8000)) % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int data) {
        address &= 0xFFFF;
        data &= 0xFF;
        // Register writes also land in PRG-RAM, so reading $7FFD-$7FFF returns the last value
        // written there.
        if (address == 0x7FFD) {
            prgBank = data;
            prgRam[address - 0x6000] = (byte) data;
            return;
        }
        if (address == 0x7FFE) {
            chrBank0 = data;
            prgRam[address - 0x6000] = (byte) data;
            return;
        }
        if (address == 0x7FFF) {
            chrBank1 = data;
            prgRam[address - 0x6000] = (byte) data;
            return;
        }
        if (address >= 0x6000 && address <= 0x7FFF) {
            prgRam[address - 0x6000] = (byte) data;
            return;
        }
        // Writes anywhere in $8000-$FFFF act as the BxROM bank select and use all 8 data bits.
        if (address >= 0x8000) {
            prgBank = data;
        }
    }

    @Override
    public int ppuRead(int address) {
        address &= 0x1FFF;
        if (chrRam) {
            return chrStorage[address] & 0xFF;
        }
        // Example: 16 KiB of CHR gives 4 banks, so chrBank1 = 6 maps $1000-$1FFF to bank 2, which
        // starts at offset 8192.
        int bankCount = Math.max(1, chrStorage.length / CHR_4K);
        int bank = (address < 0x1000 ? chrBank0 : chrBank1) % bankCount;
        return chrStorage[(bank * CHR_4K + (address & 0x0FFF)) % chrStorage.length] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int data) {
        // CHR ROM is read-only, so writes are dropped.
        if (chrRam) {
            chrStorage[address & 0x1FFF] = (byte) data;
        }
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        // PRG-RAM is left untouched; only the bank registers return to their defaults.
        prgBank = 0;
        chrBank0 = 0;
        // Putting bank 1 in the right half makes the default layout show the first 8 KiB of CHR in
        // order.
        chrBank1 = 1;
    }
}
