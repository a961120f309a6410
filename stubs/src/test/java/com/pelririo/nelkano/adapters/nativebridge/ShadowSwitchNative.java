package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the switch_android JNI library: checks the form of key files (prod.keys lines
 * "name = hex", title.keys lines of a 32-digit rights ID and a 32-digit key) and reports a
 * 1280x720 picture for an opened handle; it runs no guest code.
 */
@Implements(SwitchNative.class)
public class ShadowSwitchNative {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static boolean validateKeys(byte[] keys, boolean titleKeys) {
        String text = new String(keys, StandardCharsets.UTF_8);
        // prod.keys names must be lowercase with hex values of any length; title.keys lines need
        // 32 hex digits on each side. Lines starting with ; are skipped.
        String line = titleKeys ? "[0-9a-fA-F]{32}\\s*=\\s*[0-9a-fA-F]{32}" : "[a-z0-9_]+\\s*=\\s*[0-9a-fA-F]+";
        boolean any = false;
        for (String row : text.split("\\R")) {
            String value = row.trim();
            if (value.isEmpty() || value.startsWith(";")) continue;
            if (!value.matches(line)) return false;
            any = true;
        }
        return any;
    }

    @Implementation protected static long open(String rom, String contentDirectory, String saveDirectory) {
        return StandInMachine.create(1280, 720);
    }

    @Implementation protected static void close(long handle) { StandInMachine.destroy(handle); }
    @Implementation protected static boolean runSlice(long handle, long budget) { StandInMachine.of(handle).frames++; return true; }

    @Implementation protected static void copyVideoInfo(long handle, int[] output) {
        output[0] = StandInMachine.of(handle).width;
        output[1] = StandInMachine.of(handle).height;
    }
}
