package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the n3ds_android JNI library: checks the form of aes_keys.txt ("name=hex"
 * lines) and seeddb.bin (a count, 12 padding bytes, then 32 bytes per title), and runs a plain
 * StandInMachine with a 400x240 top and 320x240 bottom screen of one colour.
 */
@Implements(N3dsNative.class)
public class ShadowN3dsNative {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static boolean validateContentKeys(byte[] bytes, boolean seedDatabase) {
        if (seedDatabase) {
            if (bytes.length < 16) return false;
            // The count is read little-endian from the first four bytes; a count of 2 passes only
            // at exactly 16 + 2*32 = 80 bytes.
            long count = (bytes[0] & 0xFFL) | (bytes[1] & 0xFFL) << 8 | (bytes[2] & 0xFFL) << 16 | (bytes[3] & 0xFFL) << 24;
            return count > 0 && bytes.length == 16 + count * 32;
        }
        boolean any = false;
        for (String row : new String(bytes, StandardCharsets.UTF_8).split("\\R")) {
            String value = row.trim();
            if (value.isEmpty() || value.startsWith("#") || value.startsWith(":")) continue;
            // A key must be exactly 32 hex digits; a file with only blank or skipped lines fails.
            if (!value.matches("[A-Za-z0-9_]+\\s*=\\s*[0-9a-fA-F]{32}")) return false;
            any = true;
        }
        return any;
    }

    @Implementation protected static long create(String systemDirectory, int nativeWidth, int initialHeight,
            int audioSamplesPerSecond, boolean useCache) {
        return StandInMachine.create(400, 480);
    }
    @Implementation protected static void destroy(long handle) { StandInMachine.destroy(handle); }
    @Implementation protected static boolean loadRom(long handle, String path) { return Files.isReadable(Path.of(path)); }
    @Implementation protected static int runFrame(long handle) { StandInMachine.of(handle).frames++; return 1; }
    @Implementation protected static byte[] drainAudioPcm16(long handle) { return new byte[0]; }
    @Implementation protected static int audioSampleRateHz(long handle) { return 32_728; }
    @Implementation protected static void setButton(long handle, int nativeButton, boolean pressed) { StandInMachine.of(handle).button(nativeButton, pressed); }
    @Implementation protected static String lastError(long handle) { return ""; }

    @Implementation protected static boolean copyFramesArgb(long handle, int[] top, int[] bottom) {
        int colour = StandInMachine.of(handle).frame()[0];
        Arrays.fill(top, colour);
        Arrays.fill(bottom, colour);
        return true;
    }
}
