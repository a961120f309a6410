/*
 * Turns the mapper number from a parsed iNES header into a concrete Mapper built over the given
 * PRG and CHR arrays, and passes the header mirroring to the constructors that take it. Several
 * numbers share one class, and some of them add a flag or Variant value that selects behaviour
 * inside that class. Number 64 is the only case that also inspects the CHR data, choosing a class
 * by its size. Any number without a case throws IllegalArgumentException, so a caller gets either
 * a new mapper or an exception, never null.
 */
package core.nes.mapper;

import core.nes.cartridge.CartridgeHeader;

/**
 * Selecciona el mapper compatible segun el iNES cargado.
 */
public final class MapperFactory {
    /**
     * Private constructor, because the class only offers the static create method.
     */
    private MapperFactory() {
    }

    public static Mapper create(CartridgeHeader header, byte[] prgRom, byte[] chrRom) {
        // The number is read once for dispatch. Case order has no effect, because Java rejects
        // duplicate labels and each number can reach only one constructor.
        return switch (header.getMapperNumber()) {
            case 0 -> new NromMapper(prgRom, chrRom, header.getMirroring());
            // Mappers 1, 138, 141, 156 and 228 are built without the header mirroring; 218 gets
            // the mirroring but no CHR array.
            case 1 -> new Mmc1Mapper(prgRom, chrRom);
            case 2 -> new UxromMapper(prgRom, chrRom, header.getMirroring());
            case 3 -> new CnromMapper(prgRom, chrRom, header.getMirroring());
            // These six numbers use the plain Mmc3Mapper constructor; 119 uses the same class with
            // an extra true argument.
            case 4, 95, 116, 118, 154, 206 -> new Mmc3Mapper(prgRom, chrRom, header.getMirroring());
            case 119 -> new Mmc3Mapper(prgRom, chrRom, header.getMirroring(), true);
            case 5 -> new Mmc5Mapper(prgRom, chrRom, header.getMirroring());
            case 7 -> new AxromMapper(prgRom, chrRom, header.getMirroring());
            // Mappers 9 and 10 share one class and differ only in the final boolean.
            case 9 -> new Mmc2Mmc4Mapper(prgRom, chrRom, header.getMirroring(), false);
            case 10 -> new Mmc2Mmc4Mapper(prgRom, chrRom, header.getMirroring(), true);
            case 11 -> new ColorDreamsMapper(prgRom, chrRom, header.getMirroring());
            case 16 -> new BandaiFcgMapper16(prgRom, chrRom, header.getMirroring());
            case 17 -> new FfeMapper17(prgRom, chrRom, header.getMirroring());
            case 18 -> new JalecoSs88006Mapper(prgRom, chrRom, header.getMirroring());
            case 19 -> new Namco163Mapper(prgRom, chrRom, header.getMirroring());
            // The class also receives the mapper number itself, so it can tell 21, 22, 23 and 25
            // apart.
            case 21, 22, 23, 25 -> new KonamiVrcMapper(prgRom, chrRom, header.getMirroring(), header.getMapperNumber());
            case 24 -> new KonamiVrc6Mapper24(prgRom, chrRom, header.getMirroring());
            case 32 -> new IremG101Mapper32(prgRom, chrRom, header.getMirroring());
            case 33 -> new TaitoTc0190Mapper33(prgRom, chrRom, header.getMirroring());
            case 34 -> new Mapper34(prgRom, chrRom, header.getMirroring());
            // Mapper 48 reuses the mapper 33 class with an extra true flag.
            case 48 -> new TaitoTc0190Mapper33(prgRom, chrRom, header.getMirroring(), true);
            case 36 -> new TxcMapper36(prgRom, chrRom, header.getMirroring());
            // SimpleBankMapper cases differ only in their Variant value; 107, 112, 139 and 150 all
            // get UNLICENSED_32K.
            case 70 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(), SimpleBankMapper.Variant.BANDICAI_70);
            case 71 -> new CamericaMapper71(prgRom, chrRom, header.getMirroring());
            case 73 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(), SimpleBankMapper.Variant.VRC3_73);
            case 72 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(), SimpleBankMapper.Variant.JALECO_72);
            case 75 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(), SimpleBankMapper.Variant.VRC1_75);
            case 42008 -> new UnlAc08Mapper(prgRom, chrRom, header.getMirroring());
            case 76 -> new Namcot3446Mapper76(prgRom, chrRom, header.getMirroring());
            case 78 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(), SimpleBankMapper.Variant.HOLY_DIVER_78);
            case 107, 139, 150 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(),
                SimpleBankMapper.Variant.UNLICENSED_32K);
            case 79 -> new AveNinaMapper79(prgRom, chrRom, header.getMirroring());
            case 87 -> new JalecoMapper87(prgRom, chrRom, header.getMirroring());
            case 113 -> new HesMapper113(prgRom, chrRom, header.getMirroring());
            case 180 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(), SimpleBankMapper.Variant.CRAZY_CLIMBER_180);
            case 184 -> new Sunsoft1Mapper184(prgRom, chrRom, header.getMirroring());
            // Mapper 185 reuses the mapper 3 class with the same arguments.
            case 185 -> new CnromMapper(prgRom, chrRom, header.getMirroring());
            case 228 -> new Action52Mapper228(prgRom, chrRom);
            case 255 -> new Mapper255(prgRom, chrRom, header.getMirroring());
            case 69 -> new SunsoftFme7Mapper(prgRom, chrRom, header.getMirroring());
            case 91 -> new JyMapper91(prgRom, chrRom, header.getMirroring());
            // Mapper 64 picks its class by CHR size: a non-null CHR array of at most 0x10000 bytes
            // (64 KiB) uses JyMapper91, and a null or larger one uses Rambo1Mapper64. For example,
            // 128 KiB of CHR goes to Rambo1Mapper64, while an empty array of length 0 goes to
            // JyMapper91.
            case 64 -> (chrRom != null && chrRom.length <= 0x10000)
                ? new JyMapper91(prgRom, chrRom, header.getMirroring())
                : new Rambo1Mapper64(prgRom, chrRom, header.getMirroring());
            case 66 -> new GxRomMapper(prgRom, chrRom, header.getMirroring());
            case 67 -> new Sunsoft3Mapper67(prgRom, chrRom, header.getMirroring());
            case 68 -> new Sunsoft4Mapper68(prgRom, chrRom, header.getMirroring());
            case 189 -> new Mapper189(prgRom, chrRom, header.getMirroring());
            case 208 -> new Mapper208(prgRom, chrRom, header.getMirroring());
            // Mappers 211 and 90 both build JyMapper90 with the same arguments.
            case 211 -> new JyMapper90(prgRom, chrRom, header.getMirroring());
            case 232 -> new CamericaQuattroMapper232(prgRom, chrRom, header.getMirroring());
            case 65 -> new IremH3001Mapper(prgRom, chrRom, header.getMirroring());
            case 85 -> new KonamiVrc7Mapper85(prgRom, chrRom, header.getMirroring());
            case 90 -> new JyMapper90(prgRom, chrRom, header.getMirroring());
            case 156 -> new Daou156Mapper(prgRom, chrRom);
            case 218 -> new Mapper218(prgRom, header.getMirroring());
            // Mappers 141 and 138 share one class, and 141 adds a true flag.
            case 141 -> new Sachen8259Mapper138(prgRom, chrRom, true);
            case 138 -> new Sachen8259Mapper138(prgRom, chrRom);
            case 140 -> new JalecoJf11Mapper140(prgRom, chrRom, header.getMirroring());
            case 112 -> new SimpleBankMapper(prgRom, chrRom, header.getMirroring(),
                SimpleBankMapper.Variant.UNLICENSED_32K);
            case 132 -> new TxcMapper132(prgRom, chrRom, header.getMirroring());
            // An unsupported number throws rather than falling back to a default mapper, and the
            // message includes the number.
            default -> throw new IllegalArgumentException("Mapper " + header.getMapperNumber()
                + " no soportado todavia");
        };
    }
}
