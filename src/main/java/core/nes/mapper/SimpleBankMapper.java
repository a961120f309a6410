/*
 * Serves several simple boards through one class, with Variant choosing how cpuRead, cpuWrite and
 * ppuRead interpret a few shared bank fields. Most variants put a switchable 16 KiB bank at $8000,
 * the final 16 KiB bank at $C000, and one switchable 8 KiB CHR bank. VRC1_75 instead uses three
 * switchable 8 KiB PRG slots and two 4 KiB CHR banks. CRAZY_CLIMBER_180 switches $C000, and
 * UNLICENSED_32K switches all 32 KiB at once. cpuWrite checks the address only for VRC3_73 and
 * VRC1_75; the other variants decode every write they receive.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Implementacion fina para mappers simples sin IRQ ni registros opcionales complejos.
 */
final class SimpleBankMapper implements Mapper {
    private static final int PRG_16K = 16 * 1024;
    private static final int PRG_8K = 8 * 1024;
    private static final int CHR_8K = 8 * 1024;
    private static final int CHR_4K = 4 * 1024;
    private static final int CHR_1K = 1024;

    enum Variant {
        BANDICAI_70,
        JALECO_72,
        VRC3_73,
        VRC1_75,
        HOLY_DIVER_78,
        CRAZY_CLIMBER_180,
        UNLICENSED_32K,
        UNLICENSED_16K_CHR,
        UNLICENSED_LOW
    }

    private final Variant variant;
    private final byte[] prgRom;
    private final boolean chrRam;
    private final byte[] chrStorage;
    private Mirroring mirroring;

    private int prgBank;
    /**
     * prgBank1, prgBank2 and chrBank1 are read and written only by the VRC1_75 paths.
     */
    private int prgBank1;
    private int prgBank2;
    private int chrBank;
    private int chrBank1;

    SimpleBankMapper(byte[] prgData, byte[] chrData, Mirroring mirroring, Variant variant) {
        if (prgData == null || prgData.length < PRG_16K) {
            throw new IllegalArgumentException("Mapper simple requiere PRG valido");
        }
        this.prgRom = prgData.clone();
        this.chrRam = chrData == null || chrData.length == 0;
        this.chrStorage = chrRam ? new byte[CHR_8K] : chrData.clone();
        this.mirroring = mirroring;
        this.variant = variant;
        reset();
    }

    @Override
    public int cpuRead(int address) {
        int addr = address & 0xFFFF;
        if (addr < 0x8000) {
            return 0;
        }

        // VRC1 maps four 8 KiB slots, and the last slot is fixed to the final bank.
        if (variant == Variant.VRC1_75) {
            int slot = (addr - 0x8000) / PRG_8K;
            int bank = switch (slot) {
                case 0 -> prgBank;
                case 1 -> prgBank1;
                case 2 -> prgBank2;
                default -> lastPrg8kBank();
            };
            return prgRom[bankOffset(bank, address & 0x1FFF, prgRom.length, PRG_8K)] & 0xFF;
        }
        if (variant == Variant.CRAZY_CLIMBER_180) {
            // $8000 stays on the first 16 KiB bank, and only $C000 follows prgBank.
            int bank = addr >= 0xC000 ? prgBank : 0;
            return prgRom[bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K)] & 0xFF;
        }
        if (variant == Variant.UNLICENSED_32K) {
            return prgRom[bankOffset(prgBank, addr - 0x8000, prgRom.length, PRG_BANK_SIZE_32K)] & 0xFF;
        }

        // Default layout: switchable bank at $8000 and the final 16 KiB bank at $C000.
        int bank = addr < 0xC000 ? prgBank : lastPrg16kBank();
        return prgRom[bankOffset(bank, address & 0x3FFF, prgRom.length, PRG_16K)] & 0xFF;
    }

    @Override
    public void cpuWrite(int address, int value) {
        int addr = address & 0xFFFF;
        int data = value & 0xFF;
        switch (variant) {
            case BANDICAI_70 -> {
                // Bits 4-6 select PRG and the low nibble selects CHR; e.g. 0x35 gives PRG 3 and
                // CHR 5.
                prgBank = (data >>> 4) & 0x07;
                chrBank = value & 0x0F;
            }
            case JALECO_72 -> {
                // Bit 7 latches the low nibble into PRG and bit 6 latches it into CHR. If both
                // bits are set, both banks change, e.g. 0xC3 sets both to 3.
                if ((value & 0x80) != 0) {
                    prgBank = value & 0x0F;
                }
                if ((value & 0x40) != 0) {
                    chrBank = value & 0x0F;
                }
            }
            case VRC3_73 -> {
                if (addr >= 0xF000) {
                    prgBank = value & 0x0F;
                }
            }
            case VRC1_75 -> writeVrc1(addr, data);
            case HOLY_DIVER_78 -> {
                // Bits 0-2 select PRG, bits 4-7 select CHR, and bit 3 chooses the mirroring (clear
                // gives horizontal, set gives vertical).
                prgBank = data & 0x07;
                chrBank = (data >>> 4) & 0x0F;
                mirroring = (value & 0x08) == 0 ? Mirroring.HORIZONTAL : Mirroring.VERTICAL;
            }
            case CRAZY_CLIMBER_180 -> prgBank = value & 0x07;
            // These two variants take PRG from the low nibble and CHR from the high nibble;
            // UNLICENSED_LOW below uses the opposite order.
            case UNLICENSED_32K, UNLICENSED_16K_CHR -> {
                prgBank = value & 0x0F;
                chrBank = (data >>> 4) & 0x0F;
            }
            case UNLICENSED_LOW -> {
                prgBank = (data >>> 4) & 0x0F;
                chrBank = value & 0x0F;
            }
        }
    }

    @Override
    public int ppuRead(int address) {
        int addr = address & 0x1FFF;
        if (variant == Variant.VRC1_75) {
            // VRC1 gives each 4 KiB half of pattern space its own bank.
            int bank = addr < CHR_4K ? chrBank : chrBank1;
            return chrStorage[bankOffset(bank, address & 0x0FFF, chrStorage.length, CHR_4K)] & 0xFF;
        }
        return chrStorage[bankOffset(chrBank, addr, chrStorage.length, CHR_8K)] & 0xFF;
    }

    @Override
    public void ppuWrite(int address, int value) {
        if (chrRam) {
            // Writes go to the 8 KiB RAM without banking.
            chrStorage[address & 0x1FFF] = (byte) value;
        }
    }

    @Override
    public Mirroring getMirroring() {
        return mirroring;
    }

    @Override
    public void reset() {
        prgBank = 0;
        // These defaults give the VRC1 slots banks 0, 1 and 2, and its CHR halves banks 0 and 1.
        prgBank1 = 1;
        prgBank2 = 2;
        chrBank = 0;
        chrBank1 = 1;
    }

    private static final int PRG_BANK_SIZE_32K = 32 * 1024;

    private void writeVrc1(int addr, int data) {
        if (addr >= 0x8000 && addr <= 0x8FFF) {
            prgBank = data & 0x0F;
        } else if (addr >= 0xA000 && addr <= 0xAFFF) {
            prgBank1 = data & 0x0F;
        } else if (addr >= 0xC000 && addr <= 0xCFFF) {
            prgBank2 = data & 0x0F;
        } else if (addr >= 0x9000 && addr <= 0x9FFF) {
            mirroring = (data & 0x01) == 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
            // A $9xxx write also supplies bit 4 of each CHR bank: data bit 1 goes to chrBank and
            // data bit 2 goes to chrBank1. For example, data 0x06 sets 0x10 in both. The $E000 and
            // $F000 writes keep that bit and replace the low nibble.
            chrBank = (chrBank & 0x0F) | ((data & 0x02) << 3);
            chrBank1 = (chrBank1 & 0x0F) | ((data & 0x04) << 2);
        } else if (addr >= 0xE000 && addr <= 0xEFFF) {
            chrBank = (chrBank & 0x10) | (data & 0x0F);
        } else if (addr >= 0xF000) {
            chrBank1 = (chrBank1 & 0x10) | (data & 0x0F);
        }
    }

    private int lastPrg16kBank() {
        return Math.max(0, prgRom.length / PRG_16K - 1);
    }

    private int lastPrg8kBank() {
        return Math.max(0, prgRom.length / PRG_8K - 1);
    }

    /**
     * Wraps the bank modulo the number of whole banks and masks the offset to the power-of-two
     * bank size.
     */
    private int bankOffset(int bank, int offset, int length, int size) {
        return Math.floorMod(bank, Math.max(1, length / size)) * size + (offset & (size - 1));
    }
}
