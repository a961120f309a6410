/*
 * Robolectric shadow for GbaNative; the empty __staticInitializer__ keeps Robolectric from running
 * the shadowed class's static initializer.
 */
package com.pelririo.nelkano.adapters.nativebridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the gba_android JNI library: a 240x160 solid-colour machine (StandInMachine)
 * that loads any readable ROM file, takes buttons, steps one frame of 280,896 cycles, keeps its
 * battery file and reads memory as zeros. Methods not written here return Java defaults.
 */
@Implements(GbaNative.class)
public class ShadowGbaNative {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static long create() { return StandInMachine.create(240, 160); }
    @Implementation protected static void destroy(long handle) { StandInMachine.destroy(handle); }
    /**
     * Only checks that the file is readable; its bytes are never read, so any readable file
     * passes.
     */
    @Implementation protected static boolean loadRom(long handle, String path) { return Files.isReadable(Path.of(path)); }
    @Implementation protected static boolean loadBios(long handle, String path) { return Files.isReadable(Path.of(path)); }
    @Implementation protected static void reset(long handle) { StandInMachine.of(handle).frames = 0; }
    @Implementation protected static boolean isRomPristine(long handle) { return true; }
    @Implementation protected static boolean isStateSaveSafe(long handle) { return true; }
    @Implementation protected static byte[] saveState(long handle) { return StandInMachine.of(handle).save(); }
    @Implementation protected static boolean loadState(long handle, byte[] bytes) { return StandInMachine.of(handle).restore(bytes); }
    @Implementation protected static void setButton(long handle, int button, boolean pressed) { StandInMachine.of(handle).button(button, pressed); }
    @Implementation protected static int[] frameArgb(long handle) { return StandInMachine.of(handle).frame(); }
    @Implementation protected static boolean copyFrameArgb(long handle, int[] target) { return StandInMachine.of(handle).copyFrame(target); }
    @Implementation protected static byte[] drainAudioPcm16(long handle) { return new byte[0]; }
    @Implementation protected static int audioSampleRateHz(long handle) { return 32_768; }
    @Implementation protected static byte[] readMemory(long handle, int address, int length) { return new byte[length]; }
    @Implementation protected static String debugSummary(long handle) { return "gba stand-in frames=" + StandInMachine.of(handle).frames; }

    @Implementation protected static int stepFrame(long handle) {
        StandInMachine.of(handle).frames++;
        return 280_896;
    }

    @Implementation protected static byte[] readMemoryBatch(long handle, int[] addresses, int[] lengths) {
        int total = 0;
        for (int length : lengths) total += length;
        return new byte[total];
    }

    @Implementation protected static boolean loadSave(long handle, String path) {
        try {
            // Keeps the battery file's bytes unchanged, so saveSave writes back exactly what was
            // loaded.
            StandInMachine.of(handle).memory = Files.readAllBytes(Path.of(path));
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    @Implementation protected static boolean saveSave(long handle, String path) {
        try {
            Files.write(Path.of(path), StandInMachine.of(handle).memory);
            return true;
        } catch (IOException failure) {
            return false;
        }
    }
}
