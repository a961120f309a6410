/*
 * Emulates a cartridge mapper that maps CPU $6000-$7FFF to 8 KiB of work RAM, $8000-$FFFF to
 * switchable PRG-ROM banks of 16 or 32 KiB, and PPU $0000-$1FFF to CHR banks of 4 or 8 KiB.
 * Registers are loaded serially: each write to $8000-$FFFF shifts bit 0 into a 5-bit shift
 * register, and the fifth write commits the value to one of four registers chosen by that write's
 * address. onCpuCycle must run once per CPU cycle to drain the write cooldown that drops closely
 * spaced writes, and reset restores the power-on register values.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Implementacion MMC1 con NROM-compatible PRG-ROM/RAM y CHR ROM/RAM.
 *
 * <p>MMC1 usa una serie de escrituras seriales de 5 bits: cada escritura al rango PRG aporta un bit
 * y, tras cinco bits, el valor acumulado se interpreta como registro interno.</p>
 */
public final class Mmc1Mapper implements Mapper {
    /**
     * Read once at class load from a JVM system property; when true, every committed register
     * write is printed to standard output.
     */
    private static final boolean TRACE_WRITES = Boolean.getBoolean("nes.trace.mmc1Writes");

    private final byte[] prgRom;
    private final byte[] prgRam = new byte[0x2000];
    private final boolean chrRam;
    private final byte[] chrStorage;

    /**
     * Bit 4 alone is the empty marker: after four shifts it reaches bit 0, so the fifth write sees
     * bit 0 set and knows the value is complete.
     */
    private int shiftRegister = 0x10;
    /**
     * Set to 2 by each accepted write to $8000-$FFFF and decremented by onCpuCycle; while nonzero,
     * further writes there are dropped.
     */
    private int writeCooldownCycles;
    /**
     * Bits 0-1 pick mirroring, bits 2-3 the PRG mode and bit 4 the CHR mode; 0x0C starts in PRG
     * mode 3, with the last bank fixed at $C000.
     */
    private int control = 0x0C;
    private int chrBank0;
    private int chrBank1;
    private int prgBank;

    /**
     * Crea el mapper MMC1.
     *
     * @param prgData PRG-ROM fisica; debe contener al menos 16 KiB
     * @param chrData CHR-ROM fisica; si viene vacia se usa CHR-RAM de 8 KiB
     */
    public Mmc1Mapper(byte[] prgData, byte[] chrData) {
        if (prgData == null || prgData.length < 0x4000) {
            throw new IllegalArgumentException("MMC1 requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        // Null or empty CHR data gives 8 KiB of writable CHR-RAM; with CHR-ROM, ppuWrite ignores
        // all writes.
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[0x2000] : chrData.clone();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            return prgRam[(addr - 0x6000)] & 0xFF;
        }
        if (addr < 0x8000) {
            return 0;
        }
        // The modulo keeps the offset inside the array when the PRG size is not a multiple of the
        // 16 KiB bank.
        return prgRom[prgOffset(addr) % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        value &= 0xFF;

        // PRG-RAM writes siempre a $6000-$7FFF
        if (addr >= 0x6000 && addr <= 0x7FFF) {
            prgRam[addr - 0x6000] = (byte) value;
            return;
        }
        if (addr < 0x8000) {
            return;
        }
        // Ignorar escrituras back-to-back: el shift register de MMC1 evita
        // rearmarse durante el estrobo redundante de instrucciones RMW.
        if (writeCooldownCycles > 0) {
            return;
        }
        // The cooldown is armed before the reset-bit check, so a reset write also blocks writes in
        // the next two cycles.
        writeCooldownCycles = 2;

        // Bit 7 clears the serial state and forces PRG mode 3 by setting bits 2-3, keeping the
        // mirroring and CHR mode bits.
        if ((value & 0x80) != 0) {
            shiftRegister = 0x10;
            control |= 0x0C;
            return;
        }

        // Checked before shifting: bit 0 set means this write supplies the fifth bit.
        boolean full = (shiftRegister & 0x01) != 0;
        // New bits enter at bit 4 and earlier bits move right, so writes with bit 0 equal to
        // 1,0,1,1,0 leave 0b01101 = 0x0D.
        shiftRegister = ((shiftRegister >> 1) & 0x0F) | ((value & 0x01) << 4);
        if (!full) {
            return;
        }

        int completed = shiftRegister & 0x1F;
        // Only the address of the fifth write matters: $8000-$9FFF is control, $A000-$BFFF chr0,
        // $C000-$DFFF chr1 and $E000-$FFFF prg, which keeps the low 4 bits.
        if (addr <= 0x9FFF) {
            control = completed;
            traceWrite("control", addr, completed);
        } else if (addr <= 0xBFFF) {
            chrBank0 = completed;
            traceWrite("chr0", addr, completed);
        } else if (addr <= 0xDFFF) {
            chrBank1 = completed;
            traceWrite("chr1", addr, completed);
        } else {
            prgBank = completed & 0x0F;
            traceWrite("prg", addr, prgBank);
        }
        shiftRegister = 0x10;
    }

    private void traceWrite(String reg, int address, int value) {
        if (TRACE_WRITES) {
            System.out.printf("MMC1WRITE reg=%s address=%04X value=%02X control=%02X chr0=%02X chr1=%02X prg=%02X%n",
                    reg, address & 0xFFFF, value & 0x1F, control, chrBank0, chrBank1, prgBank);
        }
    }

    @Override
    public int ppuRead(int address) {
        int addr = address & 0x1FFF;
        return chrStorage[chrOffset(addr) % chrStorage.length] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (!chrRam) {
            return;
        }
        int addr = address & 0x1FFF;
        chrStorage[chrOffset(addr) % chrStorage.length] = (byte) value;
    }

    @Override
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }

    @Override
    public Mirroring getMirroring() {
        return switch (control & 0x03) {
            case 0 -> Mirroring.ONE_SCREEN_LOWER;
            case 1 -> Mirroring.ONE_SCREEN_UPPER;
            case 2 -> Mirroring.VERTICAL;
            default -> Mirroring.HORIZONTAL;
        };
    }

    @Override
    public void onCpuCycle() {
        if (writeCooldownCycles > 0) {
            writeCooldownCycles--;
        }
    }

    @Override
    public void reset() {
        shiftRegister = 0x10;
        control = 0x0C;
        chrBank0 = 0;
        chrBank1 = 0;
        prgBank = 0;
        writeCooldownCycles = 0;
    }

    private int prgOffset(int address) {
        // Trace: mode 3 with 256 KiB of PRG gives 16 banks and outerBase 0; with prgBank 5, $8000
        // reads offset 0x14000 and $C000 reads bank 15. Modes 0 and 1 map one 32 KiB window whose
        // low bank bit is ignored.
        int mode = (control >>> 2) & 0x03;
        int bankCount = Math.max(1, prgRom.length / 0x4000);
        int outerBase = outerPrgBankBase(bankCount);
        int bank = (outerBase | (prgBank & 0x0F)) % bankCount;
        int bank32Base = (bank & ~1) % Math.max(1, bankCount);
        if (mode == 0 || mode == 1) {
            return bank32Base * 0x4000 + (address - 0x8000);
        }
        if (mode == 2) {
            return address < 0xC000
                    ? (outerBase % bankCount) * 0x4000 + (address - 0x8000)
                    : bank * 0x4000 + (address - 0xC000);
        }
        return address < 0xC000
                ? bank * 0x4000 + (address - 0x8000)
                : fixedLastPrgBank(bankCount, outerBase) * 0x4000 + (address - 0xC000);
    }

    private int outerPrgBankBase(int bankCount) {
        // Only above 16 banks (256 KiB) does bit 4 of chrBank0 select the outer 256 KiB half,
        // adding 16 to the bank number.
        return bankCount <= 16 ? 0 : ((chrBank0 & 0x10) % bankCount);
    }

    private int fixedLastPrgBank(int bankCount, int outerBase) {
        return bankCount <= 16 ? Math.max(0, bankCount - 1) : Math.floorMod(outerBase | 0x0F, bankCount);
    }

    private int chrOffset(int address) {
        // With CHR mode 0, one 8 KiB bank comes from chrBank0 with its low bit dropped; otherwise
        // chrBank0 and chrBank1 each map 4 KiB.
        if (((control >>> 4) & 1) == 0) {
            int bankCount = Math.max(1, chrStorage.length / 0x2000);
            return ((chrBank0 >>> 1) % bankCount) * 0x2000 + address;
        }
        int bankCount = Math.max(1, chrStorage.length / 0x1000);
        if (address < 0x1000) {
            return (chrBank0 % bankCount) * 0x1000 + address;
        }
        return (chrBank1 % bankCount) * 0x1000 + (address - 0x1000);
    }
}
