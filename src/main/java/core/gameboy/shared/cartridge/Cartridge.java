/*
 * Wraps a Game Boy ROM image and decodes its header once at construction. The constructor first
 * cleans the raw bytes by dropping a copier header or BOM prefix and by re-expanding one specific
 * packed 1 MiB dump. It then fills every final field from the resulting image. Several detectors
 * read fields set earlier, so the assignment order in the constructor matters. Deserialization
 * goes through readResolve, which re-runs the expansion. Callers then query banking, RAM, battery
 * and board flags through the getters.
 */
package core.gameboy.shared.cartridge;

import java.io.Serializable;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Representa un cartucho de Game Boy: la imagen ROM y los metadatos de su cabecera.
 *
 * <p>Tambien detecta placas no licenciadas, multicartuchos MBC1 y otros
 * formatos especiales a partir del contenido de la ROM.</p>
 */
public final class Cartridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Forty-eight-byte reference sequence compared byte for byte at header offset 0x0104 by
     * copierHeaderOffset, logoMatches and, through the scrambled addresses, detectSachenMmc1.
     */
    private static final byte[] NINTENDO_LOGO = {
            (byte) 0xCE, (byte) 0xED, 0x66, 0x66, (byte) 0xCC, 0x0D, 0x00, 0x0B,
            0x03, 0x73, 0x00, (byte) 0x83, 0x00, 0x0C, 0x00, 0x0D,
            0x00, 0x08, 0x11, 0x1F, (byte) 0x88, (byte) 0x89, 0x00, 0x0E,
            (byte) 0xDC, (byte) 0xCC, 0x6E, (byte) 0xE6, (byte) 0xDD, (byte) 0xDD, (byte) 0xD9, (byte) 0x99,
            (byte) 0xBB, (byte) 0xBB, 0x67, 0x63, 0x6E, 0x0E, (byte) 0xEC, (byte) 0xCC,
            (byte) 0xDD, (byte) 0xDC, (byte) 0x99, (byte) 0x9F, (byte) 0xBB, (byte) 0xB9, 0x33, 0x3E
    };

    /**
     * Image after prefix stripping and possible expansion; every query reads this array, and
     * getRomCopy hands out a copy so callers cannot alter it.
     */
    private final byte[] rom;
    private final String title;
    private final int cartridgeType;
    private final int romSizeCode;
    private final int ramSizeCode;

    private final boolean cgb;
    private final boolean sgb;
    private final String licensee;
    private final boolean headerChecksumOk;
    private final int globalChecksum;
    private final boolean mbc1Multicart;
    private final boolean wisdomTree;
    private final boolean sachenMmc1;
    private final boolean sintax;
    private final int unlicensedBoard;
    /**
     * True for a header type 0 image larger than 32 KiB that is not the wisdomTree case; such
     * images are banked as MBC1 using their real length.
     */
    private final boolean fallbackMbc1;
    private final String stableId;

    /**
     * The length check guarantees header reads up to 0x014F stay in bounds; copierHeaderOffset
     * only strips a prefix when at least 0x150 bytes remain. Order matters: title and
     * globalChecksum must exist before buildStableId, and wisdomTree before
     * detectFallbackMbc1Header, which reads it.
     */
    public Cartridge(byte[] data) {
        if (data == null || data.length < 0x0150) {
            throw new IllegalArgumentException("ROM GB invalida: cabecera incompleta");
        }

        // Strips any prefix first, then tries the expansion on the stripped bytes, so an
        // expandable dump with a 512-byte copier header is still recognised.
        this.rom = expandPackedMortalKombat(
                java.util.Arrays.copyOfRange(data, copierHeaderOffset(data), data.length));
        this.title = readTitle(this.rom);
        this.cartridgeType = readRomByte(0x0147);
        this.romSizeCode = readRomByte(0x0148);
        this.ramSizeCode = readRomByte(0x0149);

        this.cgb = (readRomByte(0x0143) & 0x80) != 0;
        this.sgb = readRomByte(0x0146) == 0x03;
        this.licensee = readLicensee();
        this.headerChecksumOk = computeHeaderChecksum() == readRomByte(0x014D);
        // Big-endian: byte 0x014E is the high half, so 0x12 then 0x34 gives 0x1234.
        this.globalChecksum = (readRomByte(0x014E) << 8) | readRomByte(0x014F);
        this.mbc1Multicart = detectMbc1Multicart();
        this.wisdomTree = detectWisdomTree();
        this.sachenMmc1 = detectSachenMmc1();
        this.sintax = detectSintax();
        this.unlicensedBoard = detectUnlicensedBoard();
        this.fallbackMbc1 = detectFallbackMbc1Header();
        this.stableId = buildStableId();
    }

    /**
     * Reconstruye la imagen de 1 MiB de un volcado recortado de Mortal Kombat I&II
     * cuando la suma global coincide con la de la imagen completa rellenada con 0xFF.
     */
    private static byte[] expandPackedMortalKombat(byte[] data) {
        // Applies only to an image of exactly 540,672 bytes (33 banks of 0x4000) with type 1, size
        // code 5 (64 banks, 1 MiB) and the given title. It also needs logo copies in banks 0, 1
        // and 17; any other input is returned as the same array.
        if (data.length != 540_672
                || data[0x0147] != 1
                || data[0x0148] != 5
                || !readTitle(data).equals("MORTALKOMBATI&II")
                || !logoMatches(data, 0x0104)
                || !logoMatches(data, 0x4104)
                || !logoMatches(data, 0x44104)) {
            return data;
        }

        int declaredSum = ((data[0x014E] & 0xFF) << 8) | (data[0x014F] & 0xFF);
        // Counts the 1,048,576 − 540,672 = 507,904 missing bytes as 0xFF, then adds every present
        // byte. The two checksum bytes are excluded, and only the low 16 bits are compared.
        int sum = ((0x100000 - data.length) * 0xFF);
        for (byte value : data) {
            sum += (value & 0xFF);
        }
        sum -= (data[0x014E] & 0xFF) + (data[0x014F] & 0xFF);
        if ((sum & 0xFFFF) != declaredSum) {
            return data;
        }

        byte[] expanded = new byte[0x100000];
        java.util.Arrays.fill(expanded, (byte) 0xFF);
        // Bank 0 stays in place, and the remaining 0x80000 bytes land at 0x40000–0xBFFFF. The gap
        // 0x4000–0x3FFFF and the tail from 0xC0000 keep the 0xFF fill.
        System.arraycopy(data, 0, expanded, 0, 0x4000);
        System.arraycopy(data, 0x4000, expanded, 0x40000, data.length - 0x4000);
        return expanded;
    }

    /**
     * The reference comparison works because expandPackedMortalKombat returns its argument
     * unchanged when it does not apply; otherwise a fresh Cartridge recomputes every derived
     * field.
     */
    private Object readResolve() {
        byte[] repaired = expandPackedMortalKombat(rom);
        if (repaired == rom) {
            return this;
        }
        return new Cartridge(repaired);
    }

    /**
     * A 16 KiB image is mirrored across 0x0000–0x7FFF, so address 0x4010 reads byte 0x0010. Any
     * address outside the array reads as 0xFF instead of throwing.
     */
    public int readRom(int address) {
        int normalized = rom.length == 0x4000 && address >= 0 && address < 0x8000
                ? address & 0x3FFF
                : address;
        if (normalized < 0 || normalized >= rom.length) {
            return 0xFF;
        }

        return rom[normalized] & 0xFF;
    }

    /**
     * Devuelve cuantos bytes iniciales hay que descartar: una cabecera de copiador
     * de 512 bytes o marcas BOM UTF-8, siempre que tras ellas haya una cabecera valida.
     */
    private static int copierHeaderOffset(byte[] data) {
        // A length of whole banks plus 0x200, such as 0x8200, means a 512-byte prefix. Otherwise
        // repeated EF BB BF triples are skipped, so two BOMs give offset 6.
        int offset = ((data.length & 0x3FFF) == 0x200) ? 0x200 : 0;
        if (offset == 0) {
            while (offset + 3 <= data.length
                    && (data[offset] & 0xFF) == 0xEF
                    && (data[offset + 1] & 0xFF) == 0xBB
                    && (data[offset + 2] & 0xFF) == 0xBF) {
                offset += 3;
            }
        }
        // Keeps the offset only if the rest is a whole number of banks, is at least 0x150 bytes
        // long and carries the logo. Only the 512-byte case must also pass the header checksum.
        if (offset == 0
                || data.length < offset + 0x0150
                || ((data.length - offset) & 0x3FFF) != 0) {
            return 0;
        }

        for (int i = 0; i < NINTENDO_LOGO.length; i++) {
            if (data[offset + 0x0104 + i] != NINTENDO_LOGO[i]) {
                return 0;
            }
        }

        int sum = 0;
        for (int i = 0x134; i <= 0x14C; i++) {
            // Each header byte from 0x134 to 0x14C is subtracted along with 1, modulo 256;
            // computeHeaderChecksum repeats this on the final image.
            sum = (sum - (data[offset + i] & 0xFF) - 1) & 0xFF;
        }
        if (offset == 0x200
                && sum != (data[offset + 0x14D] & 0xFF)) {
            return 0;
        }
        return offset;
    }

    public byte[] getRomCopy() {
        return Arrays.copyOf(rom, rom.length);
    }

    public int getRomLength() {
        return rom.length;
    }

    /**
     * Derived from the header size code, so it can differ from getRomLength for overdumped or
     * trimmed images.
     */
    public int getHeaderRomLength() {
        return getRomBankCount() * 0x4000;
    }

    /**
     * Codes 0 to 8 give 2 << code banks, so 0x05 gives 64 banks. Unknown codes fall back to the
     * real length, which is never less than one bank.
     */
    public int getRomBankCount() {
        if (romSizeCode <= 0x08) {
            return 2 << romSizeCode;
        }
        switch (romSizeCode) {
            case 0x52:
                return 72;
            case 0x53:
                return 80;
            case 0x54:
                return 96;
            default:
                return Math.max(1, rom.length / 0x4000);
        }
    }

    /**
     * Fallback images have type 0, whose size code says nothing useful, so the real length decides
     * the bank count.
     */
    public int getMappedRomBankCount() {
        if (fallbackMbc1) {
            return Math.max(1, rom.length / 0x4000);
        }
        return getRomBankCount();
    }

    /**
     * Counts 8 KiB banks; code 0x01 falls to 0 banks here, while getRamSizeBytes reports 0x0800
     * for it.
     */
    public int getRamBankCount() {
        switch (ramSizeCode) {
            case 0x02:
                return 1;
            case 0x03:
                return 4;
            case 0x04:
                return 16;
            case 0x05:
                return 8;
            default:
                return 0;
        }
    }

    public int getRamSizeBytes() {
        // Type 0x22 ignores the RAM size code and always reports 256 bytes.
        if (cartridgeType == 0x22) {
            return 0x0100;
        }
        switch (ramSizeCode) {
            case 0x01:
                return 0x0800;
            case 0x02:
                return 0x2000;
            case 0x03:
                return 0x8000;
            case 0x04:
                return 0x2_0000;
            case 0x05:
                return 0x1_0000;
            default:
                return 0;
        }
    }

    public boolean hasBattery() {
        // Besides the +BATTERY types, this includes the MBC3 timer types 0x0F and 0x10 and every
        // type from 0xFC to 0xFF.
        return cartridgeType == 0x03
                || cartridgeType == 0x06
                || cartridgeType == 0x09
                || cartridgeType == 0x13
                || cartridgeType == 0x1B
                || cartridgeType == 0x1E
                || cartridgeType == 0x22
                || cartridgeType == 0x0F
                || cartridgeType == 0x10
                || cartridgeType == 0xFF
                || cartridgeType == 0xFE
                || cartridgeType == 0xFD
                || cartridgeType == 0xFC;
    }

    public boolean hasMbc1() {
        return cartridgeType >= 0x01 && cartridgeType <= 0x03;
    }

    public boolean hasMbc1CompatibleBanking() {
        return hasMbc1() || fallbackMbc1;
    }

    public boolean hasWisdomTree() {
        return wisdomTree;
    }

    public boolean hasSachenMmc1() {
        return sachenMmc1;
    }

    public boolean hasSintax() {
        return sintax;
    }

    public int getUnlicensedBoard() {
        return unlicensedBoard;
    }

    /**
     * Matches a CRC32 of the whole image together with an exact size, testing in the order shown.
     * It returns 1, 2 or 3 for the first match and 0 when none match.
     */
    private int detectUnlicensedBoard() {
        CRC32 crc = new CRC32();
        crc.update(rom);
        long hash = crc.getValue();
        if (rom.length == 0x40_000 && hash == 2_884_356_904L) {
            return 1;
        }
        if (rom.length == 0x40_000 && hash == 1_694_492_360L) {
            return 2;
        }
        if (rom.length == 0x20_000 && hash == 2_560_253_920L) {
            return 3;
        }
        return 0;
    }

    private boolean detectSintax() {
        // Requires more than 32 KiB and a byte at 0x7FFF other than 1. It then hashes the 48 bytes
        // starting at 0x0184 and compares the result with two CRC32 values.
        if (rom.length <= 0x8000 || readRomByte(0x7FFF) == 1) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(rom, 0x0184, 48);
        long hash = crc.getValue();
        return hash == 1_813_892_909L || hash == 2_581_808_285L;
    }

    private boolean detectSachenMmc1() {
        // The minimum of 0x200 keeps every scrambled logo address in range; the highest, from
        // 0x0133, maps to 0x0172.
        if (rom.length < 0x0200) {
            return false;
        }
        for (int i = 0; i < NINTENDO_LOGO.length; i++) {
            if (rom[sachenHeaderAddress(0x0104 + i)] != NINTENDO_LOGO[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isMbc1Multicart() {
        return mbc1Multicart;
    }

    public boolean hasMbc2() {
        return cartridgeType >= 0x05 && cartridgeType <= 0x06;
    }

    public boolean hasMbc3() {
        return cartridgeType >= 0x0F && cartridgeType <= 0x13;
    }

    public boolean hasRtc() {
        return cartridgeType == 0x0F || cartridgeType == 0x10;
    }

    public boolean hasMbc30() {
        // A bank count above 128 or more than 32 KiB of RAM marks an MBC3 header as MBC30.
        return hasMbc3() && (getRomBankCount() > 128 || getRamSizeBytes() > 0x8000);
    }

    public boolean hasMbc5() {
        return cartridgeType >= 0x19 && cartridgeType <= 0x1E;
    }

    public boolean hasGameBoyCamera() {
        return cartridgeType == 0xFC;
    }

    public boolean hasTama5() {
        return cartridgeType == 0xFD;
    }

    public boolean hasMbc7() {
        return cartridgeType == 0x22;
    }

    public boolean hasHuc3() {
        return cartridgeType == 0xFE;
    }

    public boolean hasHuc1() {
        return cartridgeType == 0xFF;
    }

    public String getTitle() {
        return title;
    }

    public int getCartridgeType() {
        return cartridgeType;
    }

    public String getCartridgeTypeName() {
        switch (cartridgeType) {
            case 0x00:
                return "ROM ONLY";
            case 0x01:
                return "MBC1";
            case 0x02:
                return "MBC1+RAM";
            case 0x03:
                return "MBC1+RAM+BATTERY";
            case 0x05:
                return "MBC2";
            case 0x06:
                return "MBC2+BATTERY";
            case 0x08:
                return "ROM+RAM";
            case 0x09:
                return "ROM+RAM+BATTERY";
            case 0x0F:
                return "MBC3+TIMER+BATTERY";
            case 0x10:
                return "MBC3+TIMER+RAM+BATTERY";
            case 0x11:
                return "MBC3";
            case 0x12:
                return "MBC3+RAM";
            case 0x13:
                return "MBC3+RAM+BATTERY";
            case 0x19:
                return "MBC5";
            case 0x1A:
                return "MBC5+RAM";
            case 0x1B:
                return "MBC5+RAM+BATTERY";
            case 0x1C:
                return "MBC5+RUMBLE";
            case 0x1D:
                return "MBC5+RUMBLE+RAM";
            case 0x1E:
                return "MBC5+RUMBLE+RAM+BATTERY";
            case 0x22:
                return "MBC7+SENSOR+RUMBLE+RAM+BATTERY";
            case 0xFC:
                return "POCKET CAMERA";
            case 0xFD:
                return "TAMA5";
            case 0xFE:
                return "HuC3";
            case 0xFF:
                return "HuC1+RAM+BATTERY";
            default:
                // Unlisted types render in hex, so 0x0B becomes "UNKNOWN (0x0B)".
                return String.format("UNKNOWN (0x%02X)", cartridgeType);
        }
    }

    public boolean hasFallbackMbc1() {
        return fallbackMbc1;
    }

    public boolean isCgb() {
        return cgb;
    }

    public boolean isSgb() {
        return sgb;
    }

    public String getLicensee() {
        return licensee;
    }

    public boolean isHeaderChecksumOk() {
        return headerChecksumOk;
    }

    public int getGlobalChecksum() {
        return globalChecksum;
    }

    public String getStableId() {
        return stableId;
    }

    /**
     * Returns the byte unsigned but, unlike readRom, has no bounds check, so an out-of-range
     * address throws ArrayIndexOutOfBoundsException.
     */
    private int readRomByte(int address) {
        return rom[address] & 0xFF;
    }

    private int computeHeaderChecksum() {
        int checksum = 0;
        for (int address = 0x134; address <= 0x14C; address++) {
            checksum = (checksum - readRomByte(address) - 1) & 0xFF;
        }
        return checksum;
    }

    private String readLicensee() {
        // Any value other than 0x33 at 0x014B is shown as a hex code; 0x33 switches to the two
        // ASCII characters at 0x0144 and 0x0145.
        if (readRomByte(0x014B) != 0x33) {
            return String.format("0x%02X", readRomByte(0x014B));
        }

        return "" + (char) readRomByte(0x0144) + (char) readRomByte(0x0145);
    }

    private String buildStableId() {
        // Runs of other characters collapse into one underscore. Title "MY GAME", type 0x13, size
        // code 0x05 and checksum 0x1234 give "MY_GAME-13-05-1234"; an empty title uses "gameboy".
        String normalizedTitle = title.replaceAll("[^A-Za-z0-9._-]+", "_");
        return String.format(
                "%s-%02X-%02X-%04X",
                normalizedTitle.isEmpty() ? "gameboy" : normalizedTitle,
                cartridgeType,
                romSizeCode,
                globalChecksum
        );
    }

    private boolean detectMbc1Multicart() {
        if (!isMbc1MulticartCandidate() || rom.length < 0x100000) {
            return false;
        }

        int logoCount = 0;
        // Probes offset 0x0104 in each 256 KiB block, so a 1 MiB image checks four places; more
        // than one hit marks a multicart.
        for (int offset = 0x0104; offset < rom.length; offset += 0x40000) {
            if (logoMatches(rom, offset)) {
                logoCount++;
            }
        }

        return logoCount > 1;
    }

    private boolean detectFallbackMbc1Header() {
        // Only type 0 images above 32 KiB need banking. Below 1 MiB they are accepted outright,
        // while larger ones must show logos in two 256 KiB blocks.
        if (wisdomTree || cartridgeType != 0 || rom.length <= 0x8000) {
            return false;
        }

        if (rom.length < 0x100000) {
            return true;
        }

        return detectBootlegMbc1Header();
    }

    private boolean detectWisdomTree() {
        // Type 0xC0 with 0xD1 at 0x014A is accepted at once; every later test requires type 0,
        // size code 0 and more than 32 KiB.
        if (cartridgeType == 0xC0 && readRomByte(0x014A) == 0xD1) {
            return true;
        }
        if (cartridgeType != 0 || romSizeCode != 0 || rom.length <= 0x8000) {
            return false;
        }
        String headerTitle = title.replace('\0', ' ');
        if (headerTitle.equals("WISDOM TREE")) {
            return true;
        }
        // The next checks require bytes 0x134–0x14C and 0x00F0–0x00FF to be zero. Twenty-five zero
        // header bytes give the checksum 256 − 25 = 0xE7, which the following test expects.
        for (int address = 0x134; address <= 0x14C; address++) {
            if (rom[address] != 0) {
                return false;
            }
        }
        for (int address = 0x00F0; address < 0x0100; address++) {
            if (rom[address] != 0) {
                return false;
            }
        }
        if (readRomByte(0x014D) != 0xE7) {
            return false;
        }
        byte[] wisdom = {'W', 'I', 'S', 'D', 'O', 'M'};
        byte[] tree = {'T', 'R', 'E', 'E'};
        // Looks from 0x0300 on for "WISDOM", one unchecked byte, then "TREE" at offset 7. A match
        // needs 11 bytes, which sets the loop bound.
        for (int offset = 0x0300; offset + 11 <= rom.length; offset++) {
            boolean found = true;
            for (int index = 0; index < wisdom.length; index++) {
                found &= rom[offset + index] == wisdom[index];
            }
            for (int index = 0; index < tree.length; index++) {
                found &= rom[offset + 7 + index] == tree[index];
            }
            if (found) {
                return true;
            }
        }
        return false;
    }

    private boolean isMbc1MulticartCandidate() {
        return hasMbc1() || cartridgeType == 0x00;
    }

    private boolean detectBootlegMbc1Header() {
        int logoCount = 0;
        // Returns as soon as two blocks match, so a large image is scanned no further than needed.
        for (int offset = 0x0104; offset < rom.length; offset += 0x40000) {
            if (logoMatches(rom, offset)) {
                logoCount++;
            }
            if (logoCount >= 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean logoMatches(byte[] source, int offset) {
        // A logo that would run past the end counts as absent instead of throwing, so callers can
        // probe offsets freely.
        if (offset < 0 || offset + NINTENDO_LOGO.length > source.length) {
            return false;
        }
        for (int index = 0; index < NINTENDO_LOGO.length; index++) {
            if (source[offset + index] != NINTENDO_LOGO[index]) {
                return false;
            }
        }
        return true;
    }

    private static String readTitle(byte[] source) {
        int end = 0x0134;
        // Reads at most 16 bytes (0x134–0x143), stopping at the first zero, and decodes them with
        // the platform default charset before trimming.
        while (end < 0x0144 && source[end] != 0) {
            end++;
        }
        return new String(source, 0x0134, end - 0x0134).trim();
    }

    /**
     * Traduce una direccion de cabecera a la que ve una placa Sachen MMC1,
     * que intercambia las lineas de direccion A0/A6 y A1/A4.
     */
    public static int sachenHeaderAddress(int address) {
        // Swaps bit 0 with bit 6 and bit 1 with bit 4 and leaves all other bits alone. For example
        // 0x0105 becomes 0x0144 and 0x0102 becomes 0x0110; applying it twice gives back the
        // original address.
        return ((address & 0x01) << 6)
                | (address & ~0x53)
                | ((address & 0x40) >> 6)
                | ((address & 0x10) >> 3)
                | ((address & 0x02) << 3);
    }
}
