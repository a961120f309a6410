/*
 * Emulates a board with four 8 KiB PRG windows, eight 1 KiB CHR windows, 32 KiB of paged RAM
 * behind $6000-$7FFF, extra RAM at $5000-$5FFF and a CPU-cycle IRQ counter. Its registers sit
 * below $8000, so cpuWrite routes writes there by address and drops writes at $8000 or above.
 * Reads and CHR writes turn window numbers into offsets with bankOffset. onCpuCycle advances the
 * counter, and isIrqAsserted reports when it overflows.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * FFE mapper 17.
 *
 * <p>Los registros se ubican en $42FC-$42FF (mirroring) y $4500-$4517 (modo, IRQ y bancos).</p>
 */
public final class FfeMapper17 implements Mapper {
    private static final int PRG_8K = 0x2000;
    private static final int CHR_1K = 0x0400;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;

    /**
     * 32 KiB of RAM, shown 8 KiB at a time at $6000-$7FFF through the page that mode selects.
     */
    private final byte[] prgRam = new byte[0x8000];
    /**
     * 4 KiB of extra RAM at $5000-$5FFF, cleared on reset.
     */
    private final byte[] scratchRam = new byte[0x1000];
    private final int[] prgBanks = new int[4];
    private final int[] chrBanks = new int[8];

    private Mirroring mirroring;
    private int irqCounter;
    private boolean irqEnabled;
    private boolean irqAsserted;
    /**
     * Holds the last value written to $4500; wramOffset reads its bits 4-5 as the RAM page.
     */
    private int mode;

    public FfeMapper17(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 0x8000) {
            throw new IllegalArgumentException("FFE mapper 17 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrData.clone();
        this.mirroring = mirroring;
        // Run here so the bank tables, mode and IRQ state start out with their reset values.
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x5000 && addr <= 0x5FFF) {
            return scratchRam[addr - 0x5000] & 0xFF;
        }
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            return prgRam[wramOffset(addr)] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }

        int slot = (addr - 0x8000) / PRG_8K;
        int bank = prgBanks[slot];
        int offset = bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_8K);
        return prgRom[offset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int data) {
        int addr = address & 0xFFFF;
        int value = data & 0xFF;

        if (addr >= 0x5000 && addr <= 0x5FFF) {
            scratchRam[addr - 0x5000] = (byte) value;
            return;
        }
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            prgRam[wramOffset(addr)] = (byte) value;
            return;
        }
        if (addr >= 0x8000) {
            return;
        }

        switch (addr) {
            case 0x42FC, 0x42FD, 0x42FE, 0x42FF -> writeMirroring(addr, value);
            case 0x4500 -> mode = value;
            case 0x4501 -> {
                // Stops counting and clears a pending IRQ, but leaves the counter value unchanged.
                irqEnabled = false;
                irqAsserted = false;
            }
            case 0x4502 -> {
                // Setting the low byte acknowledges the IRQ but leaves irqEnabled as it was, so a
                // running counter keeps counting.
                irqCounter = (irqCounter & 0xFF00) | value;
                irqAsserted = false;
            }
            case 0x4503 -> {
                // Setting the high byte also starts counting. Writing $F0 to $4502 and then $FF to
                // $4503 gives $FFF0, which raises the IRQ 16 cycles later.
                irqCounter = (irqCounter & 0x00FF) | (value << 8);
                irqEnabled = true;
                irqAsserted = false;
            }
            // Six bits allow page numbers up to 63; bankOffset wraps them to the PRG size.
            case 0x4504, 0x4505, 0x4506, 0x4507 -> prgBanks[addr - 0x4504] = data & 0x3F;
            default -> {
                if (addr >= 0x4510 && addr <= 0x4517) {
                    chrBanks[addr - 0x4510] = value;
                }
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        int slot = (address & 0x1FFF) / CHR_1K;
        int bank = chrBanks[slot];
        int offset = bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int data) {
        if (!chrRam) {
            return;
        }
        int slot = (address & 0x1FFF) / CHR_1K;
        int bank = chrBanks[slot];
        int offset = bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K);
        chrStorage[offset] = (byte) (data & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void onCpuCycle() {
        if (!irqEnabled || irqAsserted) {
            return;
        }

        // The counter runs upward and wraps at 16 bits. Reaching zero asserts the IRQ, and the
        // check above then holds the counter until $4501, $4502 or $4503 is written.
        irqCounter = (irqCounter + 1) & 0xFFFF;
        if (irqCounter == 0) {
            irqAsserted = true;
        }
    }

    @Override
    public boolean isIrqAsserted() {
        return irqAsserted;
    }

    @Override
    public void reset() {
        // $47 puts RAM page 0 in the $6000 window, since (0x47 >>> 4) & 3 = 0.
        mode = 0x47;
        int lastPrgPage = Math.max(0, (prgRom.length / PRG_8K) - 1);
        // The last four PRG pages are mapped in order: pages 28-31 for 256 KiB (32 pages), and
        // pages 0-3 for 32 KiB.
        prgBanks[0] = Math.max(0, lastPrgPage - 3);
        prgBanks[1] = Math.max(0, lastPrgPage - 2);
        prgBanks[2] = Math.max(0, lastPrgPage - 1);
        prgBanks[3] = lastPrgPage;

        for (int i = 0; i < chrBanks.length; i++) {
            chrBanks[i] = i;
        }
        irqCounter = 0;
        irqEnabled = false;
        irqAsserted = false;

        // Only the extra RAM is cleared; the paged RAM and the current mirroring are kept.
        for (int i = 0; i < scratchRam.length; i++) {
            scratchRam[i] = 0;
        }
    }

    private int wramOffset(int address) {
        int page = (mode >>> 4) & 0x03;
        return page * PRG_8K + (address & 0x1FFF);
    }

    private void writeMirroring(int address, int data) {
        int selector = address & 0x03;
        // Bit 4 of the value flips the low selector bit, so writing $10 to $42FE turns selector 2
        // into 3 and gives horizontal mirroring.
        if ((data & 0x10) != 0) {
            selector ^= 0x01;
        }
        switch (selector) {
            case 0x00 -> mirroring = Mirroring.ONE_SCREEN_LOWER;
            case 0x01 -> mirroring = Mirroring.ONE_SCREEN_UPPER;
            case 0x02 -> mirroring = Mirroring.VERTICAL;
            default -> mirroring = Mirroring.HORIZONTAL;
        }
    }

    private int bankOffset(int bank, int inBankOffset, int romSize, int bankSize) {
        int maxBanks = Math.max(1, romSize / bankSize);
        int normalized = Math.floorMod(bank, maxBanks);
        return normalized * bankSize + (inBankOffset & (bankSize - 1));
    }
}
