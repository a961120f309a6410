/*
 * Maps two switchable 8 KiB PRG windows at 0x8000 and 0xA000, the last two ROM banks fixed at
 * 0xC000 and 0xE000, and four 2 KiB CHR slots. Registers are written in two steps: an even address
 * in 0x8000-0x9FFF selects register 0-7, then an odd address stores the data into it. The order of
 * the two writes therefore matters.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class Namcot3446Mapper76 implements Mapper {
    private static final int PRG_8K = 0x2000;
    private static final int CHR_2K = 0x0800;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final int[] chrBanks = new int[4];
    private final int[] prgBanks = new int[2];
    private final boolean chrRam;
    private final Mirroring mirroring;

    private int selectedRegister;

    public Namcot3446Mapper76(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
        // At least four 8 KiB banks are needed so the two fixed banks are distinct from banks 0
        // and 1.
        if (prgRom == null || prgRom.length < PRG_8K * 4) {
            throw new IllegalArgumentException("Mapper 76 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgRom.clone();
        this.chrRam = chrRom == null || chrRom.length == 0;
        // CHR RAM is 8 KiB, which fills the four 2 KiB slots.
        this.chrStorage = chrRam ? new byte[PRG_8K] : chrRom.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }
        int bank;
        if (addr < 0xA000) {
            bank = prgBanks[0];
        } else if (addr < 0xC000) {
            bank = prgBanks[1];
        } else if (addr < 0xE000) {
            // For a 128 KiB ROM (16 banks) this fixes banks 14 and 15 at 0xC000 and 0xE000.
            bank = prgRom.length / PRG_8K - 2;
        } else {
            bank = prgRom.length / PRG_8K - 1;
        }
        int offset = bankOffset(bank, address & (PRG_8K - 1), prgRom.length, PRG_8K);
        return prgRom[offset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        // The mask keeps bit 0 and the top three bits, so every address in 0x8000-0x9FFF acts as
        // 0x8000 or 0x8001; for example, 0x9FFE selects and 0x8003 writes data.
        switch (addr & 0xE001) {
            case 0x8000 -> selectedRegister = value & 0x07;
            case 0x8001 -> writeSelected(data);
            default -> { }
        }
    }

    @Override
    public int ppuRead(int address) {
        int slot = (address & 0x1FFF) / CHR_2K;
        int offset = bankOffset(chrBanks[slot], address & (CHR_2K - 1), chrStorage.length, CHR_2K);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (!chrRam) {
            return;
        }
        int slot = (address & 0x1FFF) / CHR_2K;
        int offset = bankOffset(chrBanks[slot], address & (CHR_2K - 1), chrStorage.length, CHR_2K);
        chrStorage[offset] = (byte) (value & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        selectedRegister = 0;
        chrBanks[0] = 0;
        chrBanks[1] = 1;
        chrBanks[2] = 2;
        chrBanks[3] = 3;
        prgBanks[0] = 0;
        prgBanks[1] = 1;
    }

    private void writeSelected(int data) {
        // Registers 0 and 1 are ignored; 2-5 set CHR slots 0-3 and 6-7 set the two PRG windows,
        // keeping 6 bits each.
        if (selectedRegister >= 2 && selectedRegister <= 5) {
            chrBanks[selectedRegister - 2] = data & 0x3F;
        } else if (selectedRegister == 6) {
            prgBanks[0] = data & 0x3F;
        } else if (selectedRegister == 7) {
            prgBanks[1] = data & 0x3F;
        }
    }

    private int bankOffset(int bank, int offset, int length, int bankSize) {
        int count = Math.max(1, length / bankSize);
        // floorMod wraps the 6-bit bank number into the banks actually present.
        return (Math.floorMod(bank, count) * bankSize) + (offset & (bankSize - 1));
    }
}
