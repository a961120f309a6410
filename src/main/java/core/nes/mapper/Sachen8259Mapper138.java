/*
 * Emulates a board with one 32 KiB PRG bank switched as a whole and four 2 KiB CHR slots. cpuWrite
 * takes a register index at the $4100 address and a 3-bit value at $4101. writeSelectedRegister
 * routes that value into the four CHR registers, an outer CHR field, the PRG bank or a mode field.
 * When mode bit 0 is set, every slot uses CHR register 0 and mirroring is vertical. The mapper141
 * flag, fixed at construction, changes how CHR bank numbers are formed and what loadState passes
 * on.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Mappers 138 and 141: Sachen 8259.
 */
public final class Sachen8259Mapper138 implements Mapper {
    private static final int PRG_BANK_SIZE = 32 * 1024;
    private static final int CHR_BANK_SIZE = 2 * 1024;

    private final boolean mapper141;
    private final byte[] prgRom;
    /**
     * True when no CHR data is supplied; the mapper then uses 8 KiB of writable storage and
     * ppuWrite takes effect.
     */
    private final boolean chrRam;
    private final byte[] chrStorage;
    private final int[] chrRegs = new int[4];

    private int selectedRegister;
    private int chrOuter;
    private int prgBank;
    private int mode;

    public Sachen8259Mapper138(byte[] prgData, byte[] chrData) {
        this(prgData, chrData, false);
    }

    public Sachen8259Mapper138(byte[] prgData, byte[] chrData, boolean mapper141) {
        this.mapper141 = mapper141;
        if (prgData == null || prgData.length < PRG_BANK_SIZE) {
            throw new IllegalArgumentException("Mapper 138 requiere al menos 32 KiB de PRG");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[8 * 1024] : chrData.clone();
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }
        return prgRom[bankOffset(prgBank, addr - 0x8000, prgRom.length, PRG_BANK_SIZE)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        // The mask keeps address bits 15, 14, 8 and 0, so the register pair repeats throughout
        // $4000-$7FFF. For example, $5FFF decodes as $4101, while addresses from $8000 up never
        // match.
        int addr = address & 0xC101;
        switch (addr) {
            case 0x4100 -> selectedRegister = value & 0x07;
            // The value is cut to 3 bits here, before writeSelectedRegister masks it again.
            case 0x4101 -> writeSelectedRegister(value & 0x07);
            default -> {
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        // Shifting by 11 bits splits $0000-$1FFF into four 2 KiB slots (0-3).
        int slot = (address & 0x1FFF) >>> 11;
        int bank = chrBankForSlot(slot);
        return chrStorage[bankOffset(bank, address & (CHR_BANK_SIZE - 1), chrStorage.length, CHR_BANK_SIZE)] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (!chrRam) {
            return;
        }
        int slot = (address & 0x1FFF) >>> 11;
        int bank = chrBankForSlot(slot);
        chrStorage[bankOffset(bank, address & (CHR_BANK_SIZE - 1), chrStorage.length, CHR_BANK_SIZE)] = (byte) value;
    }

    @Override
    public Mirroring getMirroring() {
        // Mode bit 0 takes priority over bits 1-2.
        if ((mode & 0x01) != 0) {
            return Mirroring.VERTICAL;
        }
        int control = (mode >>> 1) & 0x03;
        return switch (control) {
            case 0 -> Mirroring.VERTICAL;
            case 1 -> Mirroring.HORIZONTAL;
            case 2 -> Mirroring.ONE_SCREEN_LOWER;
            default -> Mirroring.ONE_SCREEN_UPPER;
        };
    }

    @Override
    public void reset() {
        selectedRegister = 0;
        chrOuter = 0;
        prgBank = 0;
        mode = 0;
        // Slots start on banks 0-3 in order.
        for (int i = 0; i < chrRegs.length; i++) {
            chrRegs[i] = i;
        }
    }

    @Override
    public void loadState(byte[] data) {
        MapperStateUtil.loadState(this, data, mapper141 ? SimpleBankMapper.class.getName() : null);
    }

    private void writeSelectedRegister(int value) {
        // Register 6 has no branch, so writes to it have no effect.
        if (selectedRegister <= 3) {
            chrRegs[selectedRegister] = value & 0x07;
        } else if (selectedRegister == 4) {
            chrOuter = value & 0x07;
        } else if (selectedRegister == 5) {
            prgBank = value & 0x07;
        } else if (selectedRegister == 7) {
            mode = value & 0x07;
        }
    }

    private int chrBankForSlot(int slot) {
        int perSlot = (mode & 0x01) != 0 ? 0 : slot;
        int outer = (chrOuter & 0x07) << 3;
        // The outer field supplies bits 3-5. For example, chrOuter=2 and chrRegs[1]=5 give 16|5 =
        // 21; for mapper141, slot 1 becomes (21<<1)|1 = 43.
        int bank = outer | (chrRegs[perSlot & 0x03] & 0x07);
        return mapper141 ? (bank << 1) | (slot & 1) : bank;
    }

    private int bankOffset(int bank, int offset, int length, int size) {
        return Math.floorMod(bank, Math.max(1, length / size)) * size + (offset & (size - 1));
    }
}
