/*
 * Maps CPU reads at $8000-$FFFF to four 8 KiB PRG slots and PPU reads to eight 1 KiB CHR slots,
 * using a sixteen-entry register array. cpuWrite fills that array in two steps: a write to the
 * even $8000-range address picks an entry and sets mode flags, then a write to the odd address
 * stores the value. onPpuScanline counts an IRQ down from a latch, and isIrqAsserted reports the
 * flag it raises until an $E000 write clears it. The constructor stores the PRG before calling
 * reset, because the PRG defaults are derived from its size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper 64: RAMBO-1.
 */
public final class Rambo1Mapper64 implements Mapper {
    private static final int PRG_8K = 8 * 1024;
    private static final int CHR_1K = 1024;

    /**
     * Entries 0-5, 8 and 9 feed CHR banking, and entries 6, 7 and 15 feed PRG banking; the other
     * entries can be written but are never read.
     */
    private final int[] regs = new int[16];
    private final byte[] prgRom;
    private final byte[] chrStorage;

    /**
     * Index from the last $8000 write (0-15) that decides which regs entry a $8001 write replaces.
     */
    private int selected;
    private boolean chrInvert;
    private boolean prgMode;
    private boolean chrFull1k;
    private Mirroring mirroring;

    private int irqLatch;
    private int irqCounter;
    /**
     * Set by a $C001 write so that the next scanline loads the latch even when the counter is not
     * zero.
     */
    private boolean irqReload;
    private boolean irqEnabled;
    private boolean irqAsserted;

    public Rambo1Mapper64(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < 32 * 1024) {
            throw new IllegalArgumentException("RAMBO-1 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrStorage = chrData != null && chrData.length != 0 ? chrData.clone() : new byte[8 * 1024];
        this.mirroring = mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }
        // Slot 0-3 for each 8 KiB window, e.g. $A123 gives slot 1.
        int slot = (addr - 0x8000) / PRG_8K;
        int bank;
        // The prgMode flag swaps the sources of $8000 and $C000 between regs[6] and regs[15];
        // $E000 always reads the final 8 KiB bank.
        if (!prgMode) {
            bank = switch (slot) {
                case 0 -> regs[6];
                case 1 -> regs[7];
                case 2 -> regs[15];
                default -> lastPrgBank();
            };
        } else {
            bank = switch (slot) {
                case 0 -> regs[15];
                case 1 -> regs[7];
                case 2 -> regs[6];
                default -> lastPrgBank();
            };
        }
        return prgRom[bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_8K)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int data = value & 0xFF;
        // The mask keeps address bits 13-15 and bit 0, so each register pair answers across its
        // whole 8 KiB range, e.g. $9FFE decodes as $8000 and $9FFF as $8001.
        switch (address & 0xE001) {
            case 0x8000 -> {
                selected = value & 0x0F;
                chrFull1k = (value & 0x20) != 0;
                prgMode = (value & 0x40) != 0;
                chrInvert = (value & 0x80) != 0;
            }
            case 0x8001 -> regs[selected] = data;
            case 0xA000 -> mirroring = (value & 0x01) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
            case 0xC000 -> irqLatch = data;
            case 0xC001 -> {
                // Zeroing the counter together with the reload flag makes the next scanline load
                // the latch.
                irqCounter = 0;
                irqReload = true;
            }
            case 0xE000 -> {
                // Disabling the IRQ also acknowledges any IRQ already pending.
                irqEnabled = false;
                irqAsserted = false;
            }
            case 0xE001 -> irqEnabled = true;
            default -> {
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        int bank = chrBank((address & 0x1FFF));
        // The low 10 bits are the offset inside the selected 1 KiB bank.
        return chrStorage[bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K)] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        selected = 0;
        chrInvert = false;
        prgMode = false;
        chrFull1k = false;
        regs[0] = 0;
        regs[1] = 2;
        regs[2] = 4;
        regs[3] = 5;
        regs[4] = 6;
        regs[5] = 7;
        regs[6] = 0;
        regs[7] = 1;
        regs[8] = 1;
        regs[9] = 3;
        // Defaults $C000 to the second-to-last 8 KiB bank. With 32 KiB of PRG (banks 0-3) that is
        // bank 2, so $C000-$FFFF start as banks 2 and 3.
        regs[15] = Math.max(0, lastPrgBank() - 1);
        irqLatch = 0;
        irqCounter = 0;
        irqReload = false;
        irqEnabled = false;
        irqAsserted = false;
    }

    @Override
    public void onPpuScanline() {
        // Reloads on a zero count or a pending reload, and otherwise decrements with 8-bit wrap.
        // For example, with latch 2 the scanlines give 2, then 1, then 0, and the IRQ is raised on
        // the third scanline if enabled. With latch 0 the count stays at 0, so the IRQ is raised
        // on every scanline while enabled.
        if (irqCounter == 0 || irqReload) {
            irqCounter = irqLatch;
            irqReload = false;
        } else {
            irqCounter = (irqCounter - 1) & 0xFF;
        }
        if (irqCounter == 0 && irqEnabled) {
            irqAsserted = true;
        }
    }

    @Override
    public boolean isIrqAsserted() {
        return irqAsserted;
    }

    /**
     * Slot 0-7 is the 1 KiB window. With chrInvert set, $0000-$0FFF takes single banks from
     * regs[2..5], and $1000-$1FFF takes either 2 KiB pairs from regs[0]/regs[1] or, with
     * chrFull1k, single banks from regs 0, 8, 1 and 9.
     */
    private int chrBank(int addr) {
        int slot = (addr >>> 10) & 0x07;
        if (chrInvert) {
            if (slot < 4) {
                return regs[2 + slot];
            }
            if (chrFull1k) {
                return switch (slot) {
                    case 4 -> regs[0];
                    case 5 -> regs[8];
                    case 6 -> regs[1];
                    default -> regs[9];
                };
            }
            // For a 2 KiB pair, bit 0 of the register is cleared and the slot parity is added. For
            // example, regs[0]=5 maps slots 4 and 5 to banks 4 and 5.
            return slot < 6 ? (regs[0] & 0xFE) + (slot - 4) : (regs[1] & 0xFE) + (slot - 6);
        }
        // Without inversion, the lower half uses the 2 KiB pairs unless chrFull1k is set.
        if (!chrFull1k) {
            if (slot < 2) {
                return (regs[0] & 0xFE) + slot;
            }
            if (slot < 4) {
                return (regs[1] & 0xFE) + (slot - 2);
            }
        }
        return switch (slot) {
            case 0 -> regs[0];
            case 1 -> chrFull1k ? regs[8] : regs[0] + 1;
            case 2 -> regs[1];
            case 3 -> chrFull1k ? regs[9] : regs[1] + 1;
            // Slots 4-7 read regs[2] to regs[5].
            default -> regs[slot - 2];
        };
    }

    private int lastPrgBank() {
        return Math.max(0, prgRom.length / PRG_8K - 1);
    }

    /**
     * floorMod wraps the bank by the number of whole banks, so large or negative values stay
     * inside the ROM. The offset is masked to the bank size, which must be a power of two. For
     * example, bank 9 with 64 KiB of PRG (8 banks) becomes bank 1, at offset 0x2000.
     */
    private int bankOffset(int bank, int offset, int length, int size) {
        return Math.floorMod(bank, Math.max(1, length / size)) * size + (offset & (size - 1));
    }
}
