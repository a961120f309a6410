/*
 * Emulates an MMC3 board: CPU $8000-$FFFF is seen through four 8 KiB PRG windows and PPU
 * $0000-$1FFF through eight 1 KiB CHR windows, all driven by eight bank registers. An even write
 * in $8000-$9FFF picks which register the next odd write fills and sets the PRG and CHR layout
 * modes. cpuRead and the PPU accessors translate each address through prgBankIndexFor or
 * chrBankIndexFor and then bankOffset. onPpuScanline, called once per scanline, runs a counter
 * reloaded from irqLatch, and irqAsserted stays set until a write to $E000. On TQROM boards, bit 6
 * of a CHR bank number routes access to a separate 8 KiB CHR-RAM.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Mapper 004 (MMC3) con bancos PRG de 8 KiB, CHR de 1 KiB e IRQ por scanline. */
public final class Mmc3Mapper implements Mapper {
    private static final int PRG_BANK_SIZE = 0x2000;
    private static final int CHR_BANK_SIZE = 0x0400;

    private final byte[] prgRom;
    private final byte[] prgRam = new byte[0x2000];
    private final boolean chrRam;
    private final byte[] chrStorage;
    private final boolean tqrom;
    private final byte[] tqromChrRam;
    /**
     * Non-null only for four-screen boards; mirroring register writes are then ignored.
     */
    private final Mirroring fixedMirroring;
    /**
     * R0-R1 select 2 KiB CHR banks, R2-R5 1 KiB CHR banks, and R6-R7 8 KiB PRG banks.
     */
    private final int[] bankRegisters = new int[8];

    private int bankSelect;
    private boolean prgMode;
    private boolean chrMode;
    private Mirroring currentMirroring;

    private int irqLatch;
    private int irqCounter;
    private boolean irqReloadPending;
    private boolean irqEnabled;
    private boolean irqAsserted;
    private boolean prgRamEnabled = true;
    private boolean prgRamWriteEnabled = true;

    /** Crea un MMC3 estándar sin la CHR-RAM adicional de TQROM. */
    public Mmc3Mapper(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        this(prgData, chrData, mirroring, false);
    }

    /** Crea un MMC3 indicando si la placa es TQROM (8 KiB de CHR-RAM seleccionables con el bit 6 del banco). */
    public Mmc3Mapper(byte[] prgData, byte[] chrData, Mirroring mirroring, boolean tqrom) {
        // At least 32 KiB means four or more 8 KiB banks, so lastA and lastB are distinct.
        if (prgData == null || prgData.length < 32_768) {
            throw new IllegalArgumentException("MMC3 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[8 * 1024] : chrData.clone();
        this.tqrom = tqrom;
        this.tqromChrRam = tqrom ? new byte[8 * 1024] : null;
        this.fixedMirroring = mirroring == Mirroring.FOUR_SCREEN ? Mirroring.FOUR_SCREEN : null;
        this.currentMirroring = mirroring == Mirroring.FOUR_SCREEN ? Mirroring.FOUR_SCREEN : mirroring;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            if (!prgRamEnabled) {
                // Disabled PRG-RAM reads as 0 and ignores writes.
                return 0;
            }
            return prgRam[addr - 0x6000] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }
        int bank = bankOffset(prgBankIndexFor(addr), address & (PRG_BANK_SIZE - 1),
                prgRom.length, PRG_BANK_SIZE);
        return prgRom[bank] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        value &= 0xFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            if (prgRamEnabled && prgRamWriteEnabled) {
                prgRam[addr - 0x6000] = (byte) value;
            }
            return;
        }
        if (addr < 0x8000) {
            return;
        }

        // The mask keeps the 8 KiB region and bit 0: $8003 becomes 0x8001 (bank data), $9FFE
        // becomes 0x8000 (bank select).
        switch (address & 0xE001) {
            case 0x8000 -> {
                bankSelect = value & 0x07;
                prgMode = (value & 0x40) != 0;
                chrMode = (value & 0x80) != 0;
            }
            // Fills the register last chosen by a $8000 write; R0 and R1 lose bit 0.
            case 0x8001 -> bankRegisters[bankSelect] = normalizedBankRegister(bankSelect, value);
            case 0xA000 -> {
                if (fixedMirroring == null) {
                    currentMirroring = (value & 0x01) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
                }
            }
            case 0xA001 -> {
                // RAM is enabled when bit 7 is set and also when the value is 0; bit 6 set makes
                // it read-only.
                prgRamEnabled = value == 0 || (value & 0x80) != 0;
                prgRamWriteEnabled = (value & 0x40) == 0;
            }
            case 0xC000 -> irqLatch = value;
            case 0xC001 -> {
                // The reload is deferred to the next onPpuScanline call.
                irqReloadPending = true;
            }
            case 0xE000 -> {
                // Disables the IRQ and also acknowledges one already pending.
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
        int bank = chrBankIndexFor(address & 0x1FFF);
        // normalizedChrBank keeps the raw number on TQROM, so bit 6 survives; bits 0-2 then choose
        // a 1 KiB slice of the CHR-RAM.
        if (tqrom && (bank & 0x40) != 0) {
            int offset = (bank & 0x07) * CHR_BANK_SIZE + (address & (CHR_BANK_SIZE - 1));
            return tqromChrRam[offset % tqromChrRam.length] & 0xFF;
        }
        int offset = bankOffset(bank, address & (CHR_BANK_SIZE - 1), chrStorage.length, CHR_BANK_SIZE);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        int bank = chrBankIndexFor(address & 0x1FFF);
        if (tqrom && (bank & 0x40) != 0) {
            int offset = (bank & 0x07) * CHR_BANK_SIZE + (address & (CHR_BANK_SIZE - 1));
            tqromChrRam[offset % tqromChrRam.length] = (byte) (value & 0xFF);
            return;
        }
        // CHR-ROM ignores writes.
        if (!chrRam) {
            return;
        }
        int offset = bankOffset(bank, address & (CHR_BANK_SIZE - 1), chrStorage.length, CHR_BANK_SIZE);
        chrStorage[offset] = (byte) (value & 0xFF);
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }

    @Override
    public Mirroring getMirroring() {
        return (fixedMirroring != null) ? fixedMirroring : currentMirroring;
    }

    @Override
    public void reset() {
        bankSelect = 0;
        prgMode = false;
        chrMode = false;
        currentMirroring = (fixedMirroring != null) ? fixedMirroring : Mirroring.VERTICAL;
        bankRegisters[0] = 0;
        bankRegisters[1] = 2;
        bankRegisters[2] = 4;
        bankRegisters[3] = 5;
        bankRegisters[4] = 6;
        bankRegisters[5] = 7;
        bankRegisters[6] = 0;
        bankRegisters[7] = 1;
        irqLatch = 0;
        irqCounter = 0;
        irqReloadPending = false;
        irqEnabled = false;
        irqAsserted = false;
        prgRamEnabled = true;
        prgRamWriteEnabled = true;
    }

    @Override
    public void onPpuScanline() {
        // Trace with latch 3: the call after a $C001 write loads 3, the next calls give 2, 1, 0,
        // and the fourth asserts if enabled; a fifth reloads 3. With latch 0, every call reloads 0
        // and asserts when enabled.
        if (irqCounter == 0 || irqReloadPending) {
            irqCounter = irqLatch & 0xFF;
            irqReloadPending = false;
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
     * Mode 0 maps R6, R7, second-last and last bank to $8000, $A000, $C000 and $E000; mode 1 swaps
     * R6 and the second-last bank. With 128 KiB (16 banks), lastA is 15 and lastB 14.
     */
    private int prgBankIndexFor(int address) {
        int total = Math.max(1, prgRom.length / PRG_BANK_SIZE);
        int lastA = total - 1;
        int lastB = Math.max(0, total - 2);
        int bankR6 = normalizedPrgBank(bankRegisters[6], total);
        int bankR7 = normalizedPrgBank(bankRegisters[7], total);

        if (!prgMode) {
            if (address < 0xA000) {
                return bankR6;
            }
            if (address < 0xC000) {
                return bankR7;
            }
            if (address < 0xE000) {
                return lastB;
            }
            return lastA;
        }

        if (address < 0xA000) {
            return lastB;
        }
        if (address < 0xC000) {
            return bankR7;
        }
        if (address < 0xE000) {
            return bankR6;
        }
        return lastA;
    }

    private int chrBankIndexFor(int address) {
        // offset is the 1 KiB slot 0-7; CHR mode XORs it with 4 to swap the halves, so with
        // chrMode set, $0400 is slot 1, effective 5, and reads R3.
        int offset = (address & 0x1FFF) >>> 10;
        int effective = chrMode ? (offset ^ 0x04) : offset;
        int chrCount = Math.max(1, chrStorage.length / CHR_BANK_SIZE);
        if (effective < 4) {
            // Effective slots 0-3 pair up on R0/R1 as even-aligned 2 KiB banks, the odd slot
            // taking the next bank; slots 4-7 map to R2-R5 through effective - 2.
            int bank2k = bankRegisters[effective >>> 1] & 0xFE;
            bank2k = normalizedChrBank(bank2k, chrCount);
            return ((effective & 1) == 0) ? bank2k : normalizedChrBank(bank2k + 1, chrCount);
        }
        int bankIndex = effective - 2;
        return normalizedChrBank(bankRegisters[bankIndex], chrCount);
    }

    private int normalizedPrgBank(int bank, int count) {
        return Math.floorMod(bank, Math.max(1, count));
    }

    private int normalizedChrBank(int bank, int count) {
        // TQROM keeps the raw bank number so bit 6 can select CHR-RAM; bankOffset wraps CHR-ROM.
        return tqrom ? bank : Math.floorMod(bank, Math.max(1, count));
    }

    private int bankOffset(int bank, int offset, int size, int bankSize) {
        // floorMod wraps any bank number into the ROM: bank 20 with 16 banks becomes bank 4.
        int count = Math.max(1, size / bankSize);
        return Math.floorMod(bank, count) * bankSize + (offset & (bankSize - 1));
    }

    private int normalizedBankRegister(int register, int value) {
        // R0 and R1 are forced even; every other register keeps all 8 bits.
        if (register <= 1) {
            return value & 0xFE;
        }
        if (register >= 6) {
            return value & 0xFF;
        }
        return value & 0xFF;
    }
}
