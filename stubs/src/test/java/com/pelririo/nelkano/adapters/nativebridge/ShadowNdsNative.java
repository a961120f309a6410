package com.pelririo.nelkano.adapters.nativebridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the nds_android JNI library: two 256x192 screens of one solid colour
 * (StandInMachine), stepping whatever cycle budget it is given; states and the backup (save
 * memory) go through files as the real library's do.
 */
@Implements(NdsNative.class)
public class ShadowNdsNative {
    /**
     * Robolectric shadow for NdsNative with its static initializer skipped. stepVideoCycles
     * ignores its cycle budget and previous serial and returns the new frame count as the serial.
     */
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static long create(String systemDirectory) { return StandInMachine.create(256, 384); }
    @Implementation protected static void destroy(long handle) { StandInMachine.destroy(handle); }
    @Implementation protected static boolean loadRom(long handle, String path) { return Files.isReadable(Path.of(path)); }
    @Implementation protected static void setButton(long handle, int nativeBit, boolean pressed) { StandInMachine.of(handle).button(nativeBit, pressed); }
    @Implementation protected static byte[] drainAudioPcm16(long handle) { return new byte[0]; }
    @Implementation protected static int audioSampleRateHz(long handle) { return 32_768; }
    @Implementation protected static String debugSummary(long handle) { return "nds stand-in"; }
    @Implementation protected static String performanceSummary(long handle) { return "{}"; }
    @Implementation protected static byte[] readMemory(long handle, int address, int length) { return new byte[length]; }

    @Implementation protected static long stepVideoCycles(long handle, int cycles, long previousFrameSerial) {
        return ++StandInMachine.of(handle).frames;
    }

    @Implementation protected static boolean copyFramesArgb(long handle, int[] top, int[] bottom) {
        int colour = StandInMachine.of(handle).frame()[0];
        Arrays.fill(top, colour);
        Arrays.fill(bottom, colour);
        StandInMachine.of(handle).copied = colour;
        return true;
    }

    /** As the library does, copies nothing and answers false while the picture is the one last copied. */
    @Implementation protected static boolean copyFramesArgbIfChanged(long handle, int[] top, int[] bottom) {
        // The colour changes only when the buttons go from none held to some held or back. Because
        // copied starts at 0, the first call always copies.
        return StandInMachine.of(handle).copied != StandInMachine.of(handle).frame()[0] && copyFramesArgb(handle, top, bottom);
    }

    @Implementation protected static boolean loadBackup(long handle, String path) {
        try {
            StandInMachine.of(handle).memory = Files.readAllBytes(Path.of(path));
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    @Implementation protected static boolean saveBackup(long handle, String path) {
        try {
            Files.write(Path.of(path), StandInMachine.of(handle).memory);
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    @Implementation protected static boolean saveState(long handle, String path) {
        try {
            Files.write(Path.of(path), StandInMachine.of(handle).save());
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    @Implementation protected static boolean loadState(long handle, String path) {
        try {
            return StandInMachine.of(handle).restore(Files.readAllBytes(Path.of(path)));
        } catch (IOException failure) {
            return false;
        }
    }
}
