/*
 * Static checks that recognize patch files by extension or by leading signature bytes, separating
 * the formats known by name from the two, IPS and VCDIFF, that isSupported reports as decodable.
 */
package com.pelririo.nelkano.rompatch;

import java.util.Locale;

public final class PatchFormat {
    private PatchFormat() {}

    public static boolean isPatchName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".xd")
                || lower.endsWith(".xdelta")
                || lower.endsWith(".xdelta3")
                || lower.endsWith(".vcdiff")
                || lower.endsWith(".bps")
                || lower.endsWith(".ips")
                || lower.endsWith(".ups")
                || lower.endsWith(".ppf");
    }

    public static boolean hasPatchSignature(byte[] bytes) {
        // Four bytes is the shortest accepted input; with exactly four, the five-byte PATCH check
        // still fails because startsWith needs the whole prefix.
        if (bytes == null || bytes.length < 4) return false;
        return isVcdiff(bytes)
                || startsWith(bytes, "BPS1")
                || startsWith(bytes, "UPS1")
                || startsWith(bytes, "PATCH")
                || startsWith(bytes, "PPF");
    }

    public static boolean isVcdiff(byte[] b) {
        return b != null
                && b.length >= 4
                && (b[0] & 0xff) == 0xd6
                && (b[1] & 0xff) == 0xc3
                && (b[2] & 0xff) == 0xc4
                && b[3] == 0x00;
    }

    public static boolean isIps(byte[] b) {
        return b != null && startsWith(b, "PATCH");
    }

    public static boolean isSupported(byte[] b) { return isVcdiff(b) || isIps(b); }

    private static boolean startsWith(byte[] b, String ascii) {
        if (b.length < ascii.length()) return false;
        for (int i = 0; i < ascii.length(); i++) {
            // Each byte is compared with a char; a byte with the high bit set is negative and so
            // never matches an ASCII prefix character.
            if (b[i] != ascii.charAt(i)) return false;
        }
        return true;
    }
}
