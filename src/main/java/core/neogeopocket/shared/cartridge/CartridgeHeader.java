/*
 * Reads fixed little-endian fields near the start of a ROM image and checks whether it begins with
 * either of two license strings. A field that does not fit inside a short ROM gets a default
 * value, so any byte array can be parsed without an exception.
 */
package core.neogeopocket.shared.cartridge;

import java.nio.charset.StandardCharsets;

/**
 * Cabecera minima observable de ROMs Neo Geo Pocket.
 */
public final class CartridgeHeader {
    /**
     * Both strings are matched only at offset 0 of the ROM, byte for byte as ASCII.
     */
    private static final byte[] SNK_LICENSED = " LICENSED BY SNK CORPORATION"
            .getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SNK_COPYRIGHT = "COPYRIGHT BY SNK CORPORATION"
            .getBytes(StandardCharsets.US_ASCII);

    private final int entryPoint;
    private final int catalog;
    private final int subCatalog;
    private final int mode;
    private final String title;
    private final boolean validLicenseHeader;

    private CartridgeHeader(int entryPoint, int catalog, int subCatalog, int mode, String title,
            boolean validLicenseHeader) {
        this.entryPoint = entryPoint;
        this.catalog = catalog;
        this.subCatalog = subCatalog;
        this.mode = mode;
        this.title = title;
        this.validLicenseHeader = validLicenseHeader;
    }

    /**
     * Header layout: 32-bit entry point at 0x1C, 16-bit catalog at 0x20, sub-catalog byte at 0x22,
     * mode byte at 0x23, and a 12-byte title at 0x24.
     */
    public static CartridgeHeader parse(byte[] rom) {
        return new CartridgeHeader(
                read32(rom, 0x1C),
                read16(rom, 0x20),
                read8(rom, 0x22),
                read8(rom, 0x23),
                readAscii(rom, 0x24, 12),
                hasPrefix(rom, SNK_LICENSED) || hasPrefix(rom, SNK_COPYRIGHT)
        );
    }

    public int entryPoint() {
        return entryPoint;
    }

    public int catalog() {
        return catalog;
    }

    public int subCatalog() {
        return subCatalog;
    }

    public int mode() {
        return mode;
    }

    /**
     * An empty parsed title is replaced with "UNKNOWN" only when it is read, not when it is
     * stored.
     */
    public String title() {
        return title.isEmpty() ? "UNKNOWN" : title;
    }

    public boolean validLicenseHeader() {
        return validLicenseHeader;
    }

    /**
     * Little-endian. Example: bytes 00 00 20 00 give 0x00200000, the same value this method
     * returns when the field does not fit in the ROM.
     */
    private static int read32(byte[] data, int offset) {
        // All four bytes must exist, so offset + 3 has to be a valid index.
        if (offset < 0 || offset + 3 >= data.length) {
            return 0x200000;
        }
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    private static int read16(byte[] data, int offset) {
        if (offset < 0 || offset + 1 >= data.length) {
            return 0;
        }
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8);
    }

    private static int read8(byte[] data, int offset) {
        if (offset < 0 || offset >= data.length) {
            return 0;
        }
        return data[offset] & 0xFF;
    }

    /**
     * NUL padding becomes spaces and is trimmed away. A title cut off by the end of the ROM keeps
     * only the bytes present.
     */
    private static String readAscii(byte[] data, int offset, int length) {
        if (offset < 0 || offset >= data.length || length <= 0) {
            return "";
        }
        int end = Math.min(data.length, offset + length);
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII)
                .replace('\0', ' ')
                .trim();
    }

    private static boolean hasPrefix(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
