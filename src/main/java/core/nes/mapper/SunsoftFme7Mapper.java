/*
 * Emulates a command/data register pair: a write to 0x8000-0x9FFF picks one of sixteen commands
 * and a write to 0xA000-0xBFFF applies a value to it. The commands set eight 1 KiB CHR banks,
 * three 8 KiB PRG banks, the 0x6000 window, mirroring and a 16-bit IRQ counter. The top 8 KiB at
 * 0xE000 always shows the last PRG bank. onCpuCycle counts down while counting is enabled; on wrap
 * it sets irqAsserted, which stays set until command 13 or reset.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/** Sunsoft FME-7. */
public final class SunsoftFme7Mapper implements Mapper {
    private static final int PRG_8K = 0x2000;
    private static final int CHR_1K = 0x0400;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final boolean chrRam;
    /**
     * A single 8 KiB array; prgRamBank selects a ROM bank, not a part of this array.
     */
    private final byte[] prgRam = new byte[0x2000];
    private final int[] chrBanks = new int[8];
    private final int[] prgBanks = new int[3];
    private Mirroring mirroring;
    private int command;
    private boolean prgRamEnabled;
    private boolean prgRamSelectedAt6000;
    private int prgRamBank;
    private boolean irqCounterEnabled;
    private boolean irqEnabled;
    private int irqCounter;
    private boolean irqAsserted;

    public SunsoftFme7Mapper(byte[] prgData, byte[] chrData, Mirroring initialMirroring) {
        if (prgData == null || prgData.length < PRG_8K * 4) {
            throw new IllegalArgumentException("FME-7 requiere al menos 32 KiB de PRG");
        }
        prgRom = prgData.clone();
        chrRam = chrData == null || chrData.length == 0;
        chrStorage = chrRam ? new byte[0x2000] : chrData.clone();
        mirroring = initialMirroring;
        reset();
    }

    @Override public int cpuRead(int rawAddress) {
        int address = rawAddress & 0xffff;
        if (address >= 0x6000 && address <= 0x7fff) {
            if (prgRamSelectedAt6000 && prgRamEnabled) return prgRam[address - 0x6000] & 0xff;
            // Unless RAM is both selected and enabled, the window shows the PRG ROM bank held in
            // prgRamBank.
            return readPrgBank(prgRamBank, rawAddress & 0x1fff);
        }
        if (address < 0x8000) return 0;
        if (address < 0xa000) return readPrgBank(prgBanks[0], rawAddress & 0x1fff);
        if (address < 0xc000) return readPrgBank(prgBanks[1], rawAddress & 0x1fff);
        if (address < 0xe000) return readPrgBank(prgBanks[2], rawAddress & 0x1fff);
        return readPrgBank(Math.max(0, prgRom.length / PRG_8K - 1), rawAddress & 0x1fff);
    }

    @Override public void cpuWrite(int rawAddress, int rawValue) {
        int address = rawAddress & 0xffff;
        int value = rawValue & 0xff;
        if (address >= 0x6000 && address <= 0x7fff) {
            // Writes land only when RAM is selected and enabled, and the return keeps them from
            // reaching the registers below.
            if (prgRamSelectedAt6000 && prgRamEnabled) prgRam[address - 0x6000] = (byte) value;
            return;
        }
        if (address >= 0x8000 && address <= 0x9fff) {
            // Only the low nibble is kept, so every command 0-15 reaches a branch in
            // writeCommandData.
            command = rawValue & 0x0f;
        } else if (address >= 0xa000 && address <= 0xbfff) {
            writeCommandData(value);
        }
    }

    @Override public int ppuRead(int address) {
        int slot = (address & 0x1fff) / CHR_1K;
        // Example: with 128 KiB of CHR (128 banks), a bank value of 130 reads bank 2.
        int bank = Math.floorMod(chrBanks[slot], Math.max(1, chrStorage.length / CHR_1K));
        int offset = bank * CHR_1K + (address & CHR_1K - 1);
        return chrStorage[offset % chrStorage.length] & 0xff;
    }

    @Override public void ppuWrite(int address, int value) {
        // Writes index the 8 KiB RAM by the raw PPU address.
        if (chrRam) chrStorage[address & 0x1fff] = (byte) (value & 0xff);
    }

    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        command = 0;
        // After reset the 0x6000 window shows RAM.
        prgRamEnabled = true;
        prgRamSelectedAt6000 = true;
        prgRamBank = 0;
        prgBanks[0] = 0;
        prgBanks[1] = 1;
        prgBanks[2] = 2;
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
        irqCounterEnabled = false;
        irqEnabled = false;
        irqCounter = 0;
        irqAsserted = false;
    }

    @Override public void onCpuCycle() {
        if (!irqCounterEnabled) return;
        // From a counter of N it takes N+1 enabled cycles to assert; the counter then reloads to
        // 0x10000 and drops to 0xFFFF in the same call.
        if (irqCounter == 0) {
            if (irqEnabled) irqAsserted = true;
            irqCounter = 0x10000;
        }
        // Subtraction binds first, so the result is (counter - 1) & 0xFFFF.
        irqCounter = irqCounter - 1 & 0xffff;
    }

    @Override public boolean isIrqAsserted() { return irqAsserted; }

    private void writeCommandData(int value) {
        // Commands 0-7 load the 1 KiB CHR window of the same number.
        if (command <= 7) {
            chrBanks[command] = value;
        } else switch (command) {
            case 8 -> {
                // Bits 0-5 select the ROM bank, bit 6 selects RAM and bit 7 enables it.
                prgRamBank = value & 0x3f;
                prgRamSelectedAt6000 = (value & 0x40) != 0;
                prgRamEnabled = (value & 0x80) != 0;
            }
            case 9 -> prgBanks[0] = value & 0x3f;
            case 10 -> prgBanks[1] = value & 0x3f;
            case 11 -> prgBanks[2] = value & 0x3f;
            case 12 -> mirroring = switch (value & 3) {
                case 0 -> Mirroring.VERTICAL;
                case 1 -> Mirroring.HORIZONTAL;
                case 2 -> Mirroring.ONE_SCREEN_LOWER;
                default -> Mirroring.ONE_SCREEN_UPPER;
            };
            case 13 -> {
                irqCounterEnabled = (value & 0x80) != 0;
                irqEnabled = (value & 0x01) != 0;
                // Writing this command also clears any pending IRQ.
                irqAsserted = false;
            }
            // Commands 14 and 15 replace the low and high byte of the counter, leaving the other
            // byte as it was.
            case 14 -> irqCounter = irqCounter & 0xff00 | value;
            case 15 -> irqCounter = irqCounter & 0x00ff | value << 8;
            default -> { }
        }
    }

    private int readPrgBank(int bank, int offset) {
        int normalized = Math.floorMod(bank, Math.max(1, prgRom.length / PRG_8K));
        // Bank numbers wrap modulo the 8 KiB bank count, so 0x3F on 128 KiB (16 banks) reads bank
        // 15.
        return prgRom[(normalized * PRG_8K + offset) % prgRom.length] & 0xff;
    }
}
