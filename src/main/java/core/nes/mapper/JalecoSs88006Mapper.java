/*
 * Emulates a board with three switchable 8 KiB PRG slots, a fixed last bank at $E000, and eight 1
 * KiB CHR banks. Each bank number is written four bits at a time: an even address stores the low
 * nibble and the following odd address stores the high nibble. Writes are decoded after masking
 * with $F003, and register pairs outside the PRG and CHR ranges do nothing. Mirroring never
 * changes after construction, and CHR writes are dropped.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Jaleco SS88006 mapper.
 * PRG uses three switchable 8 KiB slots plus the last fixed bank; CHR uses eight 1 KiB banks.
 */
public final class JalecoSs88006Mapper implements Mapper {
    private static final int PRG_8K = 8 * 1024;
    private static final int CHR_1K = 1024;

    private final byte[] prgRom;
    private final byte[] chrStorage;
    private final Mirroring mirroring;
    private final int[] prgBanks = new int[3];
    private final int[] chrBanks = new int[8];

    public JalecoSs88006Mapper(byte[] prgData, byte[] chrData, Mirroring mirroring) {
        if (prgData == null || prgData.length < PRG_8K * 2) {
            throw new IllegalArgumentException("Jaleco SS88006 requiere al menos 16 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrStorage = chrData == null || chrData.length == 0 ? new byte[PRG_8K] : chrData.clone();
        this.mirroring = mirroring;
        reset();
    }

    @Override public int cpuRead(int address) {
        int a = address & 0xFFFF;
        if (a < 0x8000) return 0;
        int slot = (a - 0x8000) / PRG_8K;
        // Slot 3 ($E000-$FFFF) is always the last PRG bank.
        int bank = slot < 3 ? prgBanks[slot] : lastPrgBank();
        return prgRom[bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_8K)] & 0xFF;
    }

    @Override public void cpuWrite(int address, int value) {
        // The mask keeps the top nibble and the low two bits, so $8004 acts as $8000 and $A00E as
        // $A002.
        int reg = address & 0xF003;
        // Only the low four data bits are used, because each write supplies one nibble.
        int data = value & 0x0F;
        switch (reg) {
            // Example: $05 to $8000, then $01 to $8001, gives prgBanks[0] = $15.
            case 0x8000 -> prgBanks[0] = setNibble(prgBanks[0], address & 1, data);
            case 0x8001 -> prgBanks[0] = setNibble(prgBanks[0], address & 1, data);
            case 0x8002 -> prgBanks[1] = setNibble(prgBanks[1], address & 1, data);
            case 0x8003 -> prgBanks[1] = setNibble(prgBanks[1], address & 1, data);
            case 0x9000 -> prgBanks[2] = setNibble(prgBanks[2], address & 1, data);
            case 0x9001 -> prgBanks[2] = setNibble(prgBanks[2], address & 1, data);
            default -> {
                // Other values fall through here. $9002, $9003 and everything from $E000 up match
                // neither the PRG cases nor this range.
                if (reg >= 0xA000 && reg <= 0xD003) {
                    int bankIndex = chrBankIndex(reg);
                    if (bankIndex < chrBanks.length) {
                        chrBanks[bankIndex] = setNibble(chrBanks[bankIndex], address & 1, data);
                    }
                }
            }
        }
    }

    private int chrBankIndex(int reg) {
        // Bit 1 picks the second bank of each page, and bit 0 has already chosen the nibble.
        // Example: $B003 gives index 3 with the high nibble.
        return switch (reg & 0xF002) {
            case 0xA000 -> 0;
            case 0xA002 -> 1;
            case 0xB000 -> 2;
            case 0xB002 -> 3;
            case 0xC000 -> 4;
            case 0xC002 -> 5;
            case 0xD000 -> 6;
            case 0xD002 -> 7;
            // Returning the array length tells the caller to skip the write.
            default -> chrBanks.length;
        };
    }

    @Override public int ppuRead(int address) {
        int bank = chrBanks[(address & 0x1FFF) / CHR_1K];
        return chrStorage[bankOffset(bank, address & 0x03FF, chrStorage.length, CHR_1K)] & 0xFF;
    }

    @Override public void ppuWrite(int address, int value) { }
    @Override public Mirroring getMirroring() { return mirroring; }

    @Override public void reset() {
        prgBanks[0] = 0;
        prgBanks[1] = 1;
        // The third slot starts on the second-to-last bank, clamped at 0.
        prgBanks[2] = Math.max(0, lastPrgBank() - 1);
        for (int i = 0; i < chrBanks.length; i++) chrBanks[i] = i;
    }

    private int lastPrgBank() { return Math.max(0, prgRom.length / PRG_8K - 1); }
    private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
        int bankCount = Math.max(1, dataLength / bankSize);
        int normalized = Math.floorMod(bank, bankCount);
        return (normalized * bankSize) + (offset & (bankSize - 1));
    }
    // lowSelector 0 replaces the low nibble, otherwise the high nibble.
    private int setNibble(int current, int lowSelector, int data) {
        // Masking with $F0 or $0F keeps only the other nibble, so bank numbers stay within 8 bits.
        return lowSelector == 0 ? (current & 0xF0) | data : (current & 0x0F) | (data << 4);
    }
}
