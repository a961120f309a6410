/*
 * Emulates a cartridge board that decodes CPU registers at 0x5100-0x5206, 64 KiB of banked PRG
 * RAM, 1 KiB of extended RAM and four-mode PRG ROM banking, and serves PPU fetches through eight 1
 * KiB CHR slots and a per-nametable source selector. cpuWrite only stores register values.
 * prgBankFor, nametableSource and bankOffset read them on each later access, so a bank change
 * takes effect on the next read. onPpuScanline must run once per scanline; it advances the line
 * counter behind the scanline IRQ and the in-frame bit read at 0x5204.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class Mmc5Mapper implements Mapper {
    private static final int PRG_8K = 8192;
    private static final int CHR_1K = 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    /**
     * Eight 8 KiB banks chosen by prgRamBank; prgRamOffset masks with length-1, which works only
     * because the length is a power of two.
     */
    private final byte[] prgRam = new byte[0x10000];
    /**
     * Shared by three paths: CPU access at 0x5C00-0x5FFF, nametable fetches whose source is 2, and
     * per-tile attributes when exRamMode is 1.
     */
    private final byte[] exRam = new byte[CHR_1K];
    private final int[] prgBanks = new int[4];
    private final int[] chrBanks = new int[8];
    private final boolean chrRam;

    private Mirroring mirroring;
    /**
     * Four 2-bit fields, one per logical nametable, read by nametableSource: source 2 means exRam,
     * 3 means fill mode, and 0 or 1 leave the fetch to the PPU.
     */
    private int mirroringControl;
    private int exRamMode;
    /**
     * prgMode and chrMode start at 3, and reset() does not touch them, so a reset keeps their last
     * written values.
     */
    private int prgMode = 3;
    private int chrMode = 3;
    private int prgRamProtect1;
    private int prgRamProtect2;
    private int prgRamBank;
    private int fillTile;
    /**
     * Holds the 2-bit palette copied into all four quadrants of an attribute byte, so writing 2 to
     * 0x5107 stores 0xAA.
     */
    private int fillAttribute;
    private int irqScanline;
    private boolean irqEnabled;
    private boolean irqPending;
    private int currentScanline;
    private int multiplicand;
    private int multiplier;

    public Mmc5Mapper(byte[] prgRom, byte[] chrRom, Mirroring initialMirroring) {
        // At least two 8 KiB banks are required, so lastPrgBank() is at least 1.
        if (prgRom == null || prgRom.length < PRG_8K * 2) {
            throw new IllegalArgumentException("MMC5 requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prgRom.clone();
        this.chrRam = chrRom == null || chrRom.length == 0;
        this.chrStorage = chrRam ? new byte[8192] : chrRom.clone();
        this.mirroring = initialMirroring;
        // reset() reads prgRom through lastPrgBank(), so it must run after prgRom is assigned.
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            return prgRam[prgRamOffset(addr)] & 0xFF;
        }
        if (addr >= 0x5C00 && addr < 0x6000) {
            return exRam[address & 0x03FF] & 0xFF;
        }
        if (addr == 0x5204) {
            // Bit 7 reports a pending IRQ and bit 6 the in-frame state; the read acknowledges the
            // IRQ, so a second read shows bit 7 clear until another scanline matches.
            int status = (irqPending ? 0x80 : 0) | (isInFrame() ? 0x40 : 0);
            irqPending = false;
            return status;
        }
        if (addr == 0x5205) {
            // The product is split across two registers: 200 * 3 = 600 = 0x258 reads as 0x58 here
            // and 0x02 at 0x5206.
            return (multiplicand * multiplier) & 0xFF;
        }
        if (addr == 0x5206) {
            return ((multiplicand * multiplier) >>> 8) & 0xFF;
        }
        // Unhandled addresses below 0x8000, including write-only registers such as 0x5100, read as
        // 0.
        if (addr < 0x8000) {
            return 0;
        }
        int bank = prgBankFor(addr);
        int offset = bankOffset(bank, address & (PRG_8K - 1), prgRom.length, PRG_8K);
        return prgRom[offset] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        if (addr >= 0x6000 && addr < 0x8000) {
            // A write lands only when the two protect registers hold 2 and 1; any other write to
            // this range is dropped but not passed on.
            if (isPrgRamWriteEnabled()) {
                prgRam[prgRamOffset(addr)] = (byte) data;
            }
            return;
        }
        if (addr >= 0x5C00 && addr < 0x6000) {
            // CPU writes to exRam are accepted in every exRamMode.
            exRam[address & 0x03FF] = (byte) data;
            return;
        }

        switch (addr) {
            case 0x5100 -> prgMode = value & 0x03;
            case 0x5101 -> chrMode = value & 0x03;
            case 0x5102 -> prgRamProtect1 = value & 0x03;
            case 0x5103 -> prgRamProtect2 = value & 0x03;
            case 0x5104 -> exRamMode = value & 0x03;
            case 0x5105 -> {
                mirroringControl = value & 0xFF;
                // The raw byte is kept in mirroringControl for nametableSource, while
                // decodeMirroring reduces it to the Mirroring value returned by getMirroring.
                mirroring = decodeMirroring(data);
            }
            case 0x5106 -> fillTile = data;
            case 0x5107 -> {
                int attribute = value & 0x03;
                fillAttribute = attribute
                        | (attribute << 2)
                        | (attribute << 4)
                        | (attribute << 6);
            }
            case 0x5113 -> prgRamBank = value & 0x07;
            case 0x5114, 0x5115, 0x5116, 0x5117 -> prgBanks[addr - 0x5114] = value & 0x7F;
            case 0x5203 -> irqScanline = data;
            case 0x5204 -> {
                // Clearing the enable bit also drops a pending IRQ; setting it leaves the pending
                // flag alone.
                irqEnabled = (value & 0x80) != 0;
                if (!irqEnabled) {
                    irqPending = false;
                }
            }
            case 0x5205 -> multiplicand = data;
            case 0x5206 -> multiplier = data;
            default -> {
                // 0x5120-0x5127 set one slot each; 0x5128-0x512B set a pair of consecutive banks,
                // so writing 6 to 0x5129 sets slots 2 and 3 to banks 6 and 7.
                if (addr >= 0x5120 && addr <= 0x5127) {
                    chrBanks[addr - 0x5120] = data;
                } else if (addr >= 0x5128 && addr <= 0x512B) {
                    int pair = (addr - 0x5128) * 2;
                    chrBanks[pair] = data;
                    chrBanks[pair + 1] = data + 1;
                }
            }
        }
    }

    @Override
    public int ppuReadNametable(int address) {
        int source = nametableSource(address);
        // For fill mode, the first 960 bytes of a table return the fill tile and the last 64
        // return the replicated attribute byte.
        if (source == 2) {
            return exRam[address & 0x03FF] & 0xFF;
        }
        if (source == 3) {
            return (address & 0x03FF) < 960 ? fillTile : fillAttribute;
        }
        // -1 tells the caller that the mapper does not supply this byte.
        return -1;
    }

    @Override
    public boolean ppuWriteNametable(int address, int value) {
        // Returns true when the mapper takes the write; in exRamMode 2 or 3 the write is taken but
        // does not change exRam.
        if (nametableSource(address) != 2) {
            return false;
        }
        if (exRamMode < 2) {
            exRam[address & 0x03FF] = (byte) (value & 0xFF);
        }
        return true;
    }

    @Override
    public int ppuRead(int address) {
        // bankOffset wraps the bank number, so with 8 KiB of CHR RAM (8 banks) bank 10 reads bank
        // 2.
        int bank = chrBanks[chrSlot(address & 0x1FFF)];
        int offset = bankOffset(bank, address & (CHR_1K - 1), chrStorage.length, CHR_1K);
        return chrStorage[offset] & 0xFF;
    }

    @Override
    public int ppuReadPattern(int address) {
        // Addresses above the pattern range skip the bank slots and index chrStorage directly,
        // wrapped to its length.
        if (address > 0x1FFF) {
            return chrStorage[Math.floorMod(address, chrStorage.length)] & 0xFF;
        }
        return ppuRead(address);
    }

    @Override
    public int ppuReadExtendedAttribute(int address, int tileX, int tileY) {
        if (exRamMode != 1) {
            return -1;
        }
        // Indexes a 32x32 grid, one byte per tile; for example, tileY 30 and tileX 5 read
        // exRam[965].
        int offset = (tileY & 0x1F) * 32 + (tileX & 0x1F);
        return exRam[offset & 0x03FF] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        // With CHR ROM, writes are ignored.
        if (!chrRam) {
            return;
        }
        int bank = chrBanks[chrSlot(address & 0x1FFF)];
        int offset = bankOffset(bank, address & (CHR_1K - 1), chrStorage.length, CHR_1K);
        chrStorage[offset] = (byte) (value & 0xFF);
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void onPpuScanline() {
        // The comparison uses the counter value before the increment, so with irqScanline 5 the
        // sixth call after a wrap sets the IRQ.
        if (currentScanline == irqScanline && irqEnabled) {
            irqPending = true;
        }
        currentScanline++;
        // After 241 calls the counter wraps to 0 and clears any pending IRQ, so an irqScanline
        // above 240 never matches.
        if (currentScanline > 240) {
            currentScanline = 0;
            irqPending = false;
        }
    }

    @Override
    public boolean isIrqAsserted() {
        return irqPending && irqEnabled;
    }

    @Override
    public void reset() {
        // The last bank number comes from the ROM size alone; it does not depend on any register
        // state cleared below.
        int lastBank = lastPrgBank();
        mirroringControl = 0;
        exRamMode = 0;
        prgRamProtect1 = 0;
        prgRamProtect2 = 0;
        prgRamBank = 0;
        fillTile = 0;
        fillAttribute = 0;
        irqScanline = 0;
        currentScanline = 0;
        multiplicand = 0;
        multiplier = 0;
        irqEnabled = false;
        irqPending = false;
        // Defaults to the last four ROM banks; with a 16 KiB ROM (lastBank 1) this gives 0, 0, 0,
        // 1.
        prgBanks[0] = Math.max(0, lastBank - 3);
        prgBanks[1] = Math.max(0, lastBank - 2);
        prgBanks[2] = Math.max(0, lastBank - 1);
        prgBanks[3] = lastBank;
        for (int i = 0; i < chrBanks.length; i++) {
            chrBanks[i] = i;
        }
        for (int i = 0; i < exRam.length; i++) {
            exRam[i] = 0;
        }
    }

    private int prgBankFor(int addr) {
        // Maps 0x8000-0xFFFF onto slots 0-3, one per 8 KiB.
        int slot = (addr - 0x8000) / PRG_8K;
        int lastBank = lastPrgBank();
        return switch (prgMode) {
            // Mode 0 maps one 32 KiB block from prgBanks[3] rounded down to a multiple of 4, so
            // 0x0B maps banks 8-11.
            case 0 -> (prgBanks[3] & ~0x03) + slot;
            // Mode 1 maps two 16 KiB halves, taken from prgBanks[1] and prgBanks[3], each rounded
            // down to an even bank.
            case 1 -> {
                if (slot < 2) {
                    yield (prgBanks[1] & ~0x01) + slot;
                }
                yield (prgBanks[3] & ~0x01) + (slot - 2);
            }
            // Mode 2 maps 16 KiB from prgBanks[1], then the 8 KiB bank in prgBanks[2], then the
            // fixed last bank.
            case 2 -> {
                if (slot < 2) {
                    yield (prgBanks[1] & ~0x01) + slot;
                }
                if (slot == 2) {
                    yield prgBanks[2];
                }
                yield lastBank;
            }
            // Mode 3, and any other value, maps three 8 KiB banks and keeps the final ROM bank at
            // 0xE000, ignoring prgBanks[3].
            default -> slot == 3 ? lastBank : prgBanks[slot];
        };
    }

    // Always 1 KiB CHR slots; chrMode is stored but not applied.
    private int chrSlot(int address) {
        return (address >>> 10) & 0x07;
    }

    private int lastPrgBank() {
        return Math.max(0, prgRom.length / PRG_8K - 1);
    }

    /**
     * Only these four codes are recognised; any other code returns HORIZONTAL, while
     * nametableSource still follows the raw byte.
     */
    private Mirroring decodeMirroring(int value) {
        int code = value & 0xFF;
        if (code == 0x44) {
            return Mirroring.VERTICAL;
        }
        if (code == 0x50) {
            return Mirroring.HORIZONTAL;
        }
        if (code == 0x00) {
            return Mirroring.ONE_SCREEN_LOWER;
        }
        if (code == 0x55) {
            return Mirroring.ONE_SCREEN_UPPER;
        }
        return Mirroring.HORIZONTAL;
    }

    private int prgRamOffset(int addr) {
        // For example, bank 3 and address 0x6123 give 3 * 0x2000 + 0x123 = 0x6123.
        int offset = ((prgRamBank & 0x07) * PRG_8K) + (addr & (PRG_8K - 1));
        return offset & (prgRam.length - 1);
    }

    private boolean isPrgRamWriteEnabled() {
        return prgRamProtect1 == 0x02 && prgRamProtect2 == 0x01;
    }

    private boolean isInFrame() {
        // Scanlines 1-240 count as in-frame, and 0 does not.
        return currentScanline > 0 && currentScanline <= 240;
    }

    private int nametableSource(int address) {
        // Address bits 10-11 choose the logical table, so 0x2C00 is table 3 and reads bits 6-7 of
        // mirroringControl.
        int logicalTable = ((address & 0x0FFF) >>> 10) & 0x03;
        return (mirroringControl >>> (logicalTable * 2)) & 0x03;
    }

    private int bankOffset(int bank, int offset, int length, int bankSize) {
        // The max guards against storage smaller than one bank. floorMod also wraps negative or
        // too-large bank numbers, so bank 10 of 8 becomes bank 2.
        int count = Math.max(1, length / bankSize);
        return (Math.floorMod(bank, count) * bankSize) + (offset & (bankSize - 1));
    }
}
