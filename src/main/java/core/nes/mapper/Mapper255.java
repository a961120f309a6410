/*
 * Implements a multicart whose whole configuration comes from the address of a CPU write to
 * $8000-$FFFF; the data byte is ignored. Each write sets the PRG mode, mirroring, PRG bank and an
 * 8 KiB CHR bank. cpuRead and ppuRead map through bankOffset, which wraps bank numbers to the ROM
 * size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 255: multicart con PRG de 16/32 KiB y CHR de 8 KiB seleccionados por la dirección escrita. */
public final class Mapper255 implements Mapper {
    private static final int PRG_16K = 0x4000;
    private static final int PRG_32K = 0x8000;
    private static final int CHR_8K = 0x2000;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    private Mirroring mirroring;

    private int prgBank;
    private int chrBank;
    private boolean prg16kMode;
    private boolean mirrorPrg16k;

    public Mapper255(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_16K) {
            throw new IllegalArgumentException("Mapper 255 requiere PRG valido");
        }
        prgRom = prgData.clone();
        chrRam = chrData == null || chrData.length == 0;
        chrStorage = chrRam ? new byte[CHR_8K] : chrData.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        address &= 0xFFFF;
        if (address < 0x8000) return 0;
        int value;
        if (!prg16kMode) {
            // 32 KiB mode drops the low bank bit: prgBank 6 selects 32 KiB bank 3.
            int bank32 = prgBank >>> 1;
            int offset = bankOffset(bank32, address - 0x8000, prgRom.length, PRG_32K);
            // The extra modulo covers 16 KiB PRG, where bankOffset counts one 32 KiB bank and
            // returns offsets up to 0x7FFF.
            value = prgRom[offset % prgRom.length];
        } else {
            int bank = prgBank;
            // Unless mirrored, $C000-$FFFF forces bank bit 0 on, so prgBank 6 shows bank 6 at
            // $8000 and bank 7 at $C000; when mirrored, bank 6 appears at both.
            if (!mirrorPrg16k && address >= 0xC000) bank |= 1;
            int offset = bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K);
            value = prgRom[offset];
        }
        return value & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        if (address < 0x8000) return;
        prg16kMode = (address & 0x4000) != 0;
        mirroring = (address & 0x2000) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
        mirrorPrg16k = (address & 0x1000) != 0;
        // A write to $C305 sets 16 KiB mode, vertical mirroring and no 16 KiB mirroring, with
        // prgBank = 0 | (3 << 1) = 6 and chrBank 5.
        prgBank = ((address >>> 6) & 1) | (((address >>> 8) & 0x0F) << 1);
        chrBank = address & 0x3F;
    }

    @Override
    public int ppuRead(int address) {
        int offset = bankOffset(chrBank, address & 0x1FFF, chrStorage.length, CHR_8K);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) chrStorage[address & 0x1FFF] = (byte) (value & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        // Mirroring is left as last set, so it keeps the constructor value until the first
        // register write.
        prgBank = 0;
        chrBank = 0;
        prg16kMode = false;
        mirrorPrg16k = false;
    }

    private int bankOffset(int bank, int localAddress, int romSize, int bankSize) {
        int banks = Math.max(1, romSize / bankSize);
        // With 64 KiB of PRG in 16 KiB banks there are 4 banks, so bank 6 wraps to 2 and the
        // offset starts at 0x8000.
        return Math.floorMod(bank, banks) * bankSize + (localAddress & (bankSize - 1));
    }
}
