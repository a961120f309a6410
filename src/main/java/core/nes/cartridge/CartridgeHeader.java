/*
 * Holds the decoded ROM header as immutable values and derives byte sizes from bank counts: PRG
 * ROM banks are 16 KiB and CHR ROM banks 8 KiB.
 */
package core.nes.cartridge;

/**
 * iNES/NES 2.0 header normalized to a small, immutable type.
 */
public final class CartridgeHeader {
    private final int prgRomBanks;
    private final int chrRomBanks;
    private final int mapperNumber;
    private final Mirroring mirroring;
    private final boolean batteryBackedRam;
    private final boolean trainerPresent;
    private final boolean nes2Format;

    public CartridgeHeader(int prgRomBanks, int chrRomBanks, int mapperNumber, Mirroring mirroring,
            boolean batteryBackedRam, boolean trainerPresent, boolean nes2Format) {
        this.prgRomBanks = prgRomBanks;
        this.chrRomBanks = chrRomBanks;
        this.mapperNumber = mapperNumber;
        this.mirroring = mirroring;
        this.batteryBackedRam = batteryBackedRam;
        this.trainerPresent = trainerPresent;
        this.nes2Format = nes2Format;
    }

    public int getPrgRomBanks() {
        return prgRomBanks;
    }

    public int getChrRomBanks() {
        return chrRomBanks;
    }

    public int getMapperNumber() {
        return mapperNumber;
    }

    public Mirroring getMirroring() {
        return mirroring;
    }

    public boolean hasBatteryBackedRam() {
        return batteryBackedRam;
    }

    public boolean hasTrainer() {
        return trainerPresent;
    }

    public boolean isNes2Format() {
        return nes2Format;
    }

    /**
     * Example: 2 PRG banks give 2 * 16 * 1024 = 32768 bytes, the length the loader slices right
     * after the header or trainer.
     */
    public int prgRomSizeBytes() {
        return prgRomBanks * 16 * 1024;
    }

    /**
     * Example: 1 CHR bank gives 8192 bytes; 0 banks gives 0, so the loader copies an empty CHR
     * array.
     */
    public int chrRomSizeBytes() {
        return chrRomBanks * 8 * 1024;
    }
}
