/*
 * Maps one 32 KB PRG bank at $8000, chosen by any write at $8000 or above, which also picks the
 * single nametable screen. The low 8 KB of CHR is mapped directly, and it is writable only when no
 * CHR data is given. reset restores bank 0 and the mirroring that was passed to the constructor.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * AxROM (mapper 7): bancos PRG de 32 KiB, espejo de una pantalla elegido por el bit 4 del
 * registro y PRG-RAM en $6000-$7FFF.
 */
public final class AxromMapper implements Mapper {
    private static final int PRG_BANK_SIZE_BYTES = 32 * 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final byte[] prgRam = new byte[0x2000];
    private final boolean chrRam;
    private final Mirroring baseMirroring;
    private int selectedPrgBank;
    private Mirroring currentMirroring;

    public AxromMapper(byte[] prg, byte[] chr, Mirroring mirroring) {
        // 16 KB is accepted; then the bank count rounds up to 1 and the final modulo mirrors the
        // 16 KB into both halves of $8000-$FFFF.
        if (prg == null || prg.length < PRG_BANK_SIZE_BYTES / 2) {
            throw new IllegalArgumentException("AXROM requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prg.clone();
        this.chrRam = chr == null || chr.length == 0;
        this.chrStorage = this.chrRam ? new byte[0x2000] : chr.clone();
        this.baseMirroring = mirroring;
        this.currentMirroring = mirroring;
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address >= 0x6000 && address <= 0x7FFF) {
            return prgRam[address - 0x6000] & 0xFF;
        }
        if (address < 0x8000) return 0;
        int banks = Math.max(1, prgRom.length / PRG_BANK_SIZE_BYTES);
        int bank = selectedPrgBank % banks;
        return prgRom[(bank * PRG_BANK_SIZE_BYTES + address - 0x8000) % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        value &= 0xFF;
        if (address >= 0x6000 && address <= 0x7FFF) {
            prgRam[address - 0x6000] = (byte) value;
        } else if (address >= 0x8000) {
            // The whole byte is stored and reduced modulo the bank count on each read; for example
            // 0x13 with 128 KB of PRG selects bank 3 and, because bit 4 is set, the upper screen.
            selectedPrgBank = value;
            currentMirroring = (value & 0x10) != 0
                    ? Mirroring.ONE_SCREEN_UPPER
                    : Mirroring.ONE_SCREEN_LOWER;
        }
    }

    @Override
    public int ppuRead(int address) {
        // Only the first 8 KB of CHR is ever addressed, whatever its size.
        return chrStorage[address & 0x1FFF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) {
            chrStorage[address & 0x1FFF] = (byte) (value & 0xFF);
        }
    }

    @Override
    public Mirroring getMirroring() { return currentMirroring; }

    @Override
    public void reset() {
        selectedPrgBank = 0;
        currentMirroring = baseMirroring;
    }
}
