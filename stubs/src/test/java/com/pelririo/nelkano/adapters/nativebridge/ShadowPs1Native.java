package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the ps1_android JNI library: a 320x240 StandInMachine at 60 Hz that boots any
 * readable cue sheet without a BIOS and takes the pad mask of port 0; memory cards are blank
 * formatted 128 KiB cards ("MC" header frame, empty directory).
 */
@Implements(Ps1Native.class)
public class ShadowPs1Native {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static boolean isAvailable() { return true; }
    @Implementation protected static long create() { return StandInMachine.create(320, 240); }
    @Implementation protected static void destroy(long handle) { StandInMachine.destroy(handle); }
    @Implementation protected static boolean loadCue(long handle, String path) { return Files.isReadable(Path.of(path)); }
    @Implementation protected static boolean prepareNoBiosDiscBoot(long handle) { return true; }
    @Implementation protected static int runFrame(long handle) { StandInMachine.of(handle).frames++; return 564_480; }
    @Implementation protected static boolean copyFrameArgb(long handle, int[] target) { return StandInMachine.of(handle).copyFrame(target); }
    @Implementation protected static byte[] saveState(long handle) { return StandInMachine.of(handle).save(); }
    @Implementation protected static boolean loadState(long handle, byte[] bytes) { return StandInMachine.of(handle).restore(bytes); }
    @Implementation protected static boolean canSaveState(long handle) { return true; }
    @Implementation protected static int audioSampleRateHz(long handle) { return 44_100; }
    @Implementation protected static int audioChannelCount(long handle) { return 2; }
    @Implementation protected static String debugSummary(long handle) { return "ps1 stand-in"; }
    @Implementation protected static byte[] exportMemoryCard(long handle, int slot) {
        byte[] card = new byte[131_072];
        card[0] = 'M';
        card[1] = 'C';
        // Byte 127 holds the XOR of bytes 0 to 126 as the header frame's check byte; only M and C
        // are nonzero, so it is 'M' ^ 'C'.
        card[127] = 'M' ^ 'C';
        return card;
    }
    @Implementation protected static boolean importMemoryCard(long handle, int slot, byte[] image) { return image.length == 131_072; }

    @Implementation protected static boolean copyVideoInfo(long handle, int[] target) {
        StandInMachine machine = StandInMachine.of(handle);
        target[0] = machine.width;
        target[1] = machine.height;
        target[2] = 60;
        return true;
    }

    @Implementation protected static void setControllerPressedMask(long handle, int port, int mask) {
        // Masks for other ports are dropped, and the mask replaces buttons whole.
        if (port == 0) StandInMachine.of(handle).buttons = mask;
    }
}
