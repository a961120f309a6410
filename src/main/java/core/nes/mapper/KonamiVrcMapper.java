/*
 * Emulates a Konami VRC bank-switching cartridge on the CPU and PPU buses. CPU writes at
 * $8000-$FFFF are split into register groups by their top nibble, and into four subregisters by
 * vrcSubAddress, whose bit wiring depends on mapperNumber. Those registers hold the two switchable
 * PRG banks, the control bits, eight 1 KiB CHR slots and the IRQ state, and cpuRead and ppuRead
 * translate addresses through them. The IRQ counter advances through onPpuScanline and raises a
 * flag that the host polls with isIrqAsserted.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mapper Konami VRC compartido por varios números de mapper; el número decide qué líneas de dirección
 * seleccionan cada subregistro.
 */
public final class KonamiVrcMapper implements Mapper {
    private static final int PRG_8K = 0x2000;
    private static final int CHR_1K = 0x0400;

    /**
     * True when no CHR data was supplied; an 8 KiB writable buffer then stands in for CHR-ROM, and
     * ppuWrite only stores while this is set.
     */
    private final boolean chrRam;
    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final byte[] prgRam = new byte[0x2000];
    /**
     * Bank number for each 1 KiB PPU slot, built from a 4-bit low half and a 5-bit high half, so
     * it ranges over 0..0x1FF before being wrapped to the CHR size.
     */
    private final int[] chrBanks = new int[8];
    private final int mapperNumber;

    private int prgBank0;
    private int prgBank1;
    private boolean prgMode;
    private Mirroring mirroring;

    private int irqLatch;
    private int irqCounter;
    private int irqPrescaler;
    private boolean irqEnabled;
    private boolean irqEnabledAfterAck;
    private boolean irqCycleMode;
    private boolean irqAsserted;

    public KonamiVrcMapper(byte[] prgData, byte[] chrData, Mirroring mirroring, int mapperNumber) {
        if (prgData == null || prgData.length < PRG_8K * 2) {
            throw new IllegalArgumentException("VRC requiere PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[PRG_8K] : chrData.clone();
        this.mirroring = mirroring;
        this.mapperNumber = mapperNumber;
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

        // With 128 KiB of PRG there are 16 banks, so last is 15 and secondLast is 14; mode 0 shows
        // bank 14 at $C000, and mode 1 swaps the roles of $8000 and $C000.
        int banks = Math.max(1, prgRom.length / PRG_8K);
        int last = banks - 1;
        int secondLast = Math.max(0, banks - 2);
        int bank;
        if (!prgMode) {
            if (address < 0xA000) bank = prgBank0;
            else if (address < 0xC000) bank = prgBank1;
            else if (address < 0xE000) bank = secondLast;
            else bank = last;
        } else {
            if (address < 0xA000) bank = secondLast;
            else if (address < 0xC000) bank = prgBank1;
            else if (address < 0xE000) bank = prgBank0;
            else bank = last;
        }
        // floorMod wraps register values past the ROM size: prgBank0 = 0x1F with 16 banks reads
        // bank 15.
        int index = Math.floorMod(bank, banks) * PRG_8K + (address & 0x1FFF);
        return prgRom[index % prgRom.length] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        value &= 0xFF;
        if (address >= 0x6000 && address <= 0x7FFF) {
            prgRam[address - 0x6000] = (byte) value;
            return;
        }
        if (address < 0x8000) return;

        // The top nibble picks the register group and vrcSubAddress picks the subregister inside
        // it, so the same write can mean different registers under different mapper numbers.
        int reg = address & 0xF000;
        int sub = vrcSubAddress(address);
        switch (reg) {
            // Five bits allow up to 32 banks of 8 KiB.
            case 0x8000 -> prgBank0 = value & 0x1F;
            case 0xA000 -> prgBank1 = value & 0x1F;
            case 0x9000 -> writeControl(sub, value);
            case 0xB000, 0xC000, 0xD000, 0xE000 -> writeChr(reg, sub, value);
            case 0xF000 -> writeIrq(sub, value);
            default -> {
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        int slot = (address & 0x1FFF) / CHR_1K;
        int banks = Math.max(1, chrStorage.length / CHR_1K);
        // Each slot is wrapped on its own; with 8 KiB of CHR there are 8 banks, so a slot value of
        // 9 reads bank 1.
        int index = Math.floorMod(chrBanks[slot], banks) * CHR_1K + (address & 0x03FF);
        return chrStorage[index % chrStorage.length] & 0xFF;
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
    public boolean hasSideEffectFreePpuReads() {
        return true;
    }

    @Override
    public void reset() {
        // $8000 and $A000 show the first two banks until the program switches them.
        prgBank0 = 0;
        prgBank1 = 1;
        prgMode = false;
        irqLatch = 0;
        irqCounter = 0;
        irqPrescaler = 341;
        irqEnabled = false;
        irqEnabledAfterAck = false;
        irqCycleMode = false;
        irqAsserted = false;
        // Identity CHR mapping: slot i shows 1 KiB bank i.
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
    }

    @Override
    public void onPpuScanline() {
        // Only the scanline-counting mode is clocked here, and only while enabled.
        if (!irqEnabled || irqCycleMode) {
            return;
        }
        clockIrq();
    }

    @Override
    public boolean isIrqAsserted() {
        return irqAsserted;
    }

    private void writeControl(int sub, int value) {
        if (sub == 2) {
            prgMode = (value & 0x02) != 0;
            return;
        }
        switch (value & 0x03) {
            case 0 -> mirroring = Mirroring.VERTICAL;
            case 1 -> mirroring = Mirroring.HORIZONTAL;
            case 2 -> mirroring = Mirroring.ONE_SCREEN_LOWER;
            default -> mirroring = Mirroring.ONE_SCREEN_UPPER;
        }
        // Sub 0 only sets mirroring and leaves prgMode; other subs besides 2 set both from
        // one value.
        if (sub != 0) prgMode = (value & 0x02) != 0;
    }

    private void writeChr(int reg, int sub, int value) {
        // $B000..$E000 give pairs 0..3, and the subaddress halves pick the slot within the pair:
        // $D000 with sub 3 targets slot 5, high half.
        int pair = (reg - 0xB000) >>> 12;
        int slot = pair * 2 + (sub >>> 1);
        if (slot < 0 || slot >= chrBanks.length) return;
        // An even subaddress replaces the low 4 bits and keeps bits 4-8; an odd one replaces bits
        // 4-8 with 5 bits of the value and keeps the low nibble.
        if ((sub & 1) == 0) {
            chrBanks[slot] = (chrBanks[slot] & 0x1F0) | (value & 0x0F);
        } else {
            chrBanks[slot] = (chrBanks[slot] & 0x00F) | ((value & 0x1F) << 4);
        }
    }

    private void writeIrq(int sub, int value) {
        switch (sub) {
            case 0 -> irqLatch = (irqLatch & 0xF0) | (value & 0x0F);
            case 1 -> irqLatch = (irqLatch & 0x0F) | ((value & 0x0F) << 4);
            // Control write: bit 1 enables, bit 0 is the enable restored on acknowledge, bit 2
            // selects cycle mode; it clears any pending IRQ and, when enabling, reloads the
            // counter from the latch.
            case 2 -> {
                irqEnabled = (value & 0x02) != 0;
                irqEnabledAfterAck = (value & 0x01) != 0;
                irqCycleMode = (value & 0x04) != 0;
                irqAsserted = false;
                if (irqEnabled) {
                    irqCounter = irqLatch;
                    irqPrescaler = 341;
                }
            }
            // Acknowledge clears the pending IRQ and restores the enable saved by the last control
            // write.
            case 3 -> {
                irqAsserted = false;
                irqEnabled = irqEnabledAfterAck;
            }
            default -> {
            }
        }
    }

    private void clockIrq() {
        // The counter counts up and fires on the clock after 0xFF: with latch 0xFC it goes FD, FE,
        // FF, then asserts and reloads on the fourth clock, so the period is 0x100 minus the
        // latch.
        if (irqCounter == 0xFF) {
            irqCounter = irqLatch;
            irqAsserted = true;
        } else {
            irqCounter = (irqCounter + 1) & 0xFF;
        }
    }

    private int vrcSubAddress(int address) {
        int a0;
        int a1;
        switch (mapperNumber) {
            // Mapper 21 takes A1 and A2 as subaddress bits 0 and 1.
            case 21 -> {
                a0 = (address >>> 1) & 1;
                a1 = (address >>> 2) & 1;
            }
            // Mapper 25 ORs two lines per bit: A1 or A3 gives bit 0, A0 or A2 gives bit 1, so
            // $B008 yields sub 1.
            case 25 -> {
                a0 = ((address >>> 1) | (address >>> 3)) & 1;
                a1 = (address | (address >>> 2)) & 1;
            }
            // Any other mapper number uses A0 and A1 directly.
            default -> {
                a0 = address & 1;
                a1 = (address >>> 1) & 1;
            }
        }
        return (a1 << 1) | a0;
    }
}
