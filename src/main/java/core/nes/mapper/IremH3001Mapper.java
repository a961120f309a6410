/*
 * Emulates a board with 8 KiB PRG switching, eight 1 KiB CHR banks, mirroring control, and a
 * 16-bit IRQ counter. The counter is decremented once per onCpuCycle call. Registers are matched
 * by exact address only, so mirrored addresses such as $8001 are ignored. Two PRG banks are
 * switchable, and the remaining slots use the last two banks of ROM, with a swap bit exchanging
 * the $8000 and $C000 slots. Once isIrqAsserted reports true, it stays true until the program
 * writes $9003 or $9004.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Irem H-3001 mapper with a 16-bit IRQ counter clocked by CPU cycles.
 */
public final class IremH3001Mapper implements Mapper {
    private static final int PRG_8K = 8 * 1024;
    private static final int CHR_1K = 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final int[] prgBanks = new int[3];
    private final int[] chrBanks = new int[8];

    private Mirroring mirroring;
    private boolean swapPrgBank0;
    private int irqReload;
    private int irqCounter;
    private boolean irqEnabled;
    private boolean irqAsserted;

    public IremH3001Mapper(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_8K * 2) {
            throw new IllegalArgumentException("Irem H3001 requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrStorage = chrData == null || chrData.length == 0 ? new byte[PRG_8K] : chrData.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override public int cpuRead(int address) {
        int a = address & 0xFFFF;
        if (a < 0x8000) return 0;
        // slot is 0 to 3 for $8000, $A000, $C000 and $E000.
        int slot = (a - 0x8000) / PRG_8K;
        int bank;
        if (!swapPrgBank0) {
            bank = switch (slot) {
                case 0 -> prgBanks[0];
                case 1 -> prgBanks[1];
                case 2 -> fixedSecondLastBank();
                default -> lastPrgBank();
            };
        } else {
            bank = switch (slot) {
                // In swap mode the second-to-last bank moves to $8000, and prgBanks[0] appears at
                // $C000 instead.
                case 0 -> fixedSecondLastBank();
                case 1 -> prgBanks[1];
                case 2 -> prgBanks[0];
                default -> lastPrgBank();
            };
        }
        return prgRom[bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_8K)] & 0xFF;
    }

    @Override public void cpuWrite(int address, int value) {
        int a = address & 0xFFFF;
        int v = value & 0xFF;
        if (a == 0x8000) { prgBanks[0] = v; return; }
        if (a == 0xA000) { prgBanks[1] = v; return; }
        if (a == 0x9000) { swapPrgBank0 = (value & 0x80) != 0; return; }
        if (a == 0x9001) {
            // Bits 6-7 select mirroring: 0 gives VERTICAL, 2 gives HORIZONTAL, and 1 or 3 give
            // ONE_SCREEN_LOWER.
            switch ((v >>> 6) & 0x03) {
                case 0 -> mirroring = Mirroring.VERTICAL;
                case 2 -> mirroring = Mirroring.HORIZONTAL;
                default -> mirroring = Mirroring.ONE_SCREEN_LOWER;
            }
            return;
        }
        if (a >= 0xB000 && a <= 0xB007) { chrBanks[address & 0x07] = v; return; }
        // Writing $9003 sets or clears enable, and it also acknowledges any pending IRQ.
        if (a == 0x9003) { irqEnabled = (value & 0x80) != 0; irqAsserted = false; return; }
        // Writing $9004 reloads the counter from irqReload and acknowledges a pending IRQ without
        // changing enable.
        if (a == 0x9004) { irqCounter = irqReload; irqAsserted = false; return; }
        // $9005 holds the high byte and $9006 the low byte of the reload. Writing $12 then $34
        // gives $1234.
        if (a == 0x9005) { irqReload = (irqReload & 0x00FF) | ((value & 0xFF) << 8); return; }
        if (a == 0x9006) { irqReload = (irqReload & 0xFF00) | v; return; }
    }

    @Override public int ppuRead(int address) {
        int bank = chrBanks[(address & 0x1FFF) / CHR_1K];
        return chrStorage[bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K)] & 0xFF;
    }
    @Override public void ppuWrite(int address, int value) { }
    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void onCpuCycle() {
        // While asserted, the counter freezes until a write acknowledges the IRQ.
        if (!irqEnabled || irqAsserted) return;
        // If the counter is already 0 when enabled, the IRQ asserts on the next cycle without any
        // decrement.
        if (irqCounter == 0) {
            irqAsserted = true;
            return;
        }
        // The mask keeps the counter in 16 bits. Example: a reload of 2 decrements to 1, then to 0
        // on the second cycle, which asserts the IRQ.
        irqCounter = (irqCounter - 1) & 0xFFFF;
        if (irqCounter == 0) {
            irqAsserted = true;
        }
    }

    @Override public boolean isIrqAsserted() { return irqAsserted; }

    @Override public void reset() {
        prgBanks[0] = 0;
        prgBanks[1] = 1;
        prgBanks[2] = Math.max(0, lastPrgBank() - 1);
        swapPrgBank0 = false;
        irqReload = 0;
        irqCounter = 0;
        irqEnabled = false;
        irqAsserted = false;
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
    }

    /**
     * Both helpers clamp at 0 so small ROMs still give valid bank numbers. The constructor already
     * requires at least two banks.
     */
    private int lastPrgBank() { return Math.max(0, prgRom.length / PRG_8K - 1); }
    private int fixedSecondLastBank() { return Math.max(0, lastPrgBank() - 1); }
    private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
        int bankCount = Math.max(1, dataLength / bankSize);
        int normalized = Math.floorMod(bank, bankCount);
        return (normalized * bankSize) + (offset & (bankSize - 1));
    }
}
