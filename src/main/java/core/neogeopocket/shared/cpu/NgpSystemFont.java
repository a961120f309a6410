/*
 * Builds a 4096-byte 2bpp glyph table once, when the class is initialised, by decoding an embedded
 * Base64 block of 95 printable glyphs into an otherwise zero-filled array. Callers read raw bytes
 * from it with sourceByte and pass each byte to recolorByte to map it onto a background and
 * foreground colour. A size or encoding mismatch throws during class initialisation, so a bad
 * block shows up on first use of the class.
 */
package core.neogeopocket.shared.cpu;

/** Fuente interna de la BIOS NGPC. */
final class NgpSystemFont {
    /**
     * Table size is 256 character slots of 16 bytes each, and slots outside the printable range
     * stay zero.
     */
    static final int BYTE_COUNT = 4096;
    static final int PRINTABLE_FIRST = 32;
    static final int PRINTABLE_LAST = 126;

    private static final String PRINTABLE_2BPP_BASE64 =
        "AAAAAAAAAAAAAAAAAAAAAAADAAMAAwADAAMAAAADAADADMAMAAAAAAAAAAAAAAAAwAzADPA/wAzwP8AMwAwAAAAD8A8AM8APMAPAPwADAAAAPDA8wAAAAwAM8DDwAAAAAA/AMMAwAA/wMMAwMA8AAAADAAMAAAAAAAAAAAAAAADAAAADAAwADAAMAAPAAAAAAAwAA8AAwADAAAADAAwAAAAAMDPAD/A/wA8wMwAAAAAAAAADAAPwPwADAAMAAAAAAAAAAAAAAAAAAMADAAMAAAAAAAAAAPA/AAAAAAAAAAAAAAAAAAAAAAAAAA8ADwAAMAAwAMAAAAMADAAwADAAAMAPMDDwMDAzMDwwMMAPAAAAAwAPAAMAAwADAAPADwAAwA8wMDAAwAAAAwAM8D8AAPA/wAAAA8AAMAAwMMAPAADAAMADwAzAMPA/wADAAAAA8D8AMMA/MAAwADAwwA8AAMADAAwAMMA/MDAwMMAPAADwPzAAwAAAAwAMAAwADAAAwA8wMDAwwA8wMDAwwA8AAMAPMDAwMPAPMADAAAAPAAAAAAAPAA8AAAAPAA8AAAAAAAAADwAPAAAADwADAAwAAMAAAAMADAAwAAwAA8AAAAAAAAAA8D8AAPA/AAAAAAAAAAwAA8AAMADAAAADAAwAAMAPMDAwAMAAAAMAAAADAADADzAw8DMwM/AzADDwDwAAwA8wMDAw8D8wMDAwMDAAAMA/MDAwMMA/MDAwMMA/AADADzAwADAAMAAwMDDADwAAAD/AMDAwMDAwMMAwAD8AAPA/ADAAMMA/ADAAMPA/AADwPwAwADDAPwAwADAAMAAAwA8wMAAw8DAwMDAw8A8AADAwMDAwMPA/MDAwMDAwAADADwADAAMAAwADAAPADwAAMAAwADAAMAAwMDAwwA8AADAwwDAAMwA8ADPAMDAwAAAAMAAwADAAMAAwADDwPwAAMDDwPDAzMDAwMDAwMDAAADAwMDwwM/AwMDAwMDAwAADADzAwMDAwMDAwMDDADwAAwD8wMDAwwD8AMAAwADAAAMAPMDAwMDAwMDPAMDAPAADAPzAwMDDAPwAzwDAwMAAA8A8AMAAwwA8wADAAwD8AAPA/AAMAAwADAAMAAwADAAAwMDAwMDAwMDAwMDDADwAAMDAwMDAwMDAwMMAMAAMAADAwMDAwMDAzMDPwPDAwAAAwMDAwwAwAA8AMMDAwMAAAMDAwMMAMAAMAAwADAAMAAPA/MADAAAADAAwAMPA/AADADwAMAAwADAAMAAzADwAAADAAMAAMAAPAADAAMAAAAMAPwADAAMAAwADAAMAPAAAAA8AMMDAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8D8AAAAMAAMAAAAAAAAAAAAAAAAAAAAAwA8wAPAPMDDwDwAAADAAMMA/MDAwMDAwwD8AAAAAAADADwAwADAwMMAPAAAwADAA8A8wMDAwMDDwDwAAAAAAAMAPMDDwPwAwwA8AAMADMAwADMA/AAwADAAMAAAAAPAPMDAwMPAPMADADwAAADAAMMA/MDAwMDAwMDAAAAADAAAADwADAAMAA8APAADAAAAAwAPAAMAAwDAADwAAADAAMMAwADMAPAAzwDAAAAAPAAMAAwADAAMAA8APAAAAAAAAwDwwMzAzMDMwMAAAAAAAAMA/MDAwMDAwMDAAAAAAAADADzAwMDAwMMAPAAAAAMA/MDAwMMA/ADAAMAAAAADwDzAwMDDwDzAAMAAAAAAAAADAMzA8ADAAMAAwAAAAAAAA8A8AMMAPMADAPwAAAAwADMA/AAwADDAMwAMAAAAAAAAwMDAwMDAwMPAPAAAAAAAAMDAwMDAwwAwAAwAAAAAAADAwMDMwMzAzwAwAAAAAAAAwMMAMAAPADDAwAAAAADAwMDAwMPAPMADADwAAAAAAAPA/wAAAAwAM8D8AAMAAAAMAAwAMAAMAA8AAAAAAAwADAAMAAwADAAMAAwAAAAwAAwADwAAAAwADAAwAAAAAAAAwDMAzAAAAAAAAAAA=";

    private static final byte[] FONT_2BPP = buildFont();

    private NgpSystemFont() {}

    /**
     * Returns an unsigned value from 0 to 255. The index is not range-checked here, so anything
     * outside 0 to 4095 throws ArrayIndexOutOfBoundsException.
     */
    static int sourceByte(int index) {
        return FONT_2BPP[index] & 0xff;
    }

    private static byte[] buildFont() {
        byte[] printable = decodeBase64(PRINTABLE_2BPP_BASE64);
        // The block must hold exactly 16 bytes for each character from 32 to 126 inclusive, which
        // is 95 characters.
        if (printable.length != 95 * 16) throw new IllegalStateException(
            "Fuente SYSFONTSET incompatible: " + printable.length);
        byte[] result = new byte[BYTE_COUNT];
        // Offset 0x200 is PRINTABLE_FIRST times 16, so character 32 starts at byte 512 and
        // character 126 ends at byte 2031.
        System.arraycopy(printable, 0, result, 0x200, printable.length);
        return result;
    }

    private static byte[] decodeBase64(String encoded) {
        // The output holds three bytes per four characters, minus one per padding sign; for
        // example, 8 characters ending in one '=' give 6 - 1 = 5 bytes.
        int padding = encoded.endsWith("==") ? 2 : encoded.endsWith("=") ? 1 : 0;
        byte[] result = new byte[encoded.length() * 3 / 4 - padding];
        int output = 0;
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < encoded.length(); i++) {
            int value = encoded.charAt(i);
            if (value == '=') break;
            if (value >= 'A' && value <= 'Z') value -= 'A';
            else if (value >= 'a' && value <= 'z') value += 26 - 'a';
            else if (value >= '0' && value <= '9') value += 52 - '0';
            else if (value == '+') value = 62;
            else if (value == '/') value = 63;
            else throw new IllegalStateException("Fuente SYSFONTSET codificada incorrectamente");
            // Each character adds 6 bits, and once 8 or more are buffered the top 8 are written
            // and only the leftover low bits are kept. This means the buffer never holds more than
            // 12 bits.
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                result[output++] = (byte)(buffer >>> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        // Catches input that stops early, such as a padding sign before the end of the data.
        if (output != result.length) throw new IllegalStateException(
            "Fuente SYSFONTSET truncada: " + output);
        return result;
    }

    static int recolorByte(int source, int backgroundColor, int fontColor) {
        // Multiplying a 2-bit colour by 85 (binary 01010101) copies it into all four pixel fields,
        // so colour 2 gives 0xAA. Each set source bit then takes the foreground bit and each clear
        // bit takes the background bit; for example, source 0xF0 with font 3 and background 1
        // gives 0xF0 | (0x0F & 0x55) = 0xF5.
        int foreground = (fontColor & 3) * 85;
        int background = (backgroundColor & 3) * 85;
        return (source & foreground | (~source & background)) & 0xff;
    }
}
