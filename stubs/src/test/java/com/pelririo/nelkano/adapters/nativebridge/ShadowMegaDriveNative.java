/*
 * Robolectric shadow for MegaDriveNative with its static initializer skipped. Each stepFrame
 * counts one frame, and emulatedNanos reports one fixed 60 Hz frame on every call.
 */
package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test stand-in for the megadrive_android JNI library: a 320x224 StandInMachine at 60 Hz. */
@Implements(MegaDriveNative.class)
public class ShadowMegaDriveNative {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static long create() { return StandInMachine.create(320, 224); }
    @Implementation protected static void destroy(long handle) { StandInMachine.destroy(handle); }
    @Implementation protected static boolean loadRom(long handle, String path) { return Files.isReadable(Path.of(path)); }
    @Implementation protected static boolean loadState(long handle, byte[] state) { return StandInMachine.of(handle).restore(state); }
    @Implementation protected static byte[] saveState(long handle) { return StandInMachine.of(handle).save(); }
    @Implementation protected static int stepFrame(long handle) { StandInMachine.of(handle).frames++; return 1; }
    @Implementation protected static boolean copyFrameArgb(long handle, int[] target) { return StandInMachine.of(handle).copyFrame(target); }
    @Implementation protected static byte[] drainAudioPcm16(long handle) { return new byte[0]; }
    @Implementation protected static void setButton(long handle, int button, boolean pressed) { StandInMachine.of(handle).button(button, pressed); }
    @Implementation protected static int videoRefreshRateHz(long handle) { return 60; }
    @Implementation protected static int audioSampleRateHz(long handle) { return 44_100; }
    @Implementation protected static long emulatedNanos(long handle) { return 16_666_667L; }
    @Implementation protected static String debugSummary(long handle) { return "megadrive stand-in"; }
}
