package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the snes_android JNI library: a 256x224 StandInMachine; runFrame returns the
 * emulated nanoseconds of one 60 Hz frame and buttons takes the whole pad mask.
 */
@Implements(SnesNative.class)
public class ShadowSnesNative {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static long open(String romPath) {
        // Returns 0 for an unreadable ROM path.
        return Files.isReadable(Path.of(romPath)) ? StandInMachine.create(256, 224) : 0L;
    }
    @Implementation protected static void close(long handle) { StandInMachine.destroy(handle); }
    @Implementation protected static void buttons(long handle, int mask) { StandInMachine.of(handle).buttons = mask; }
    @Implementation protected static long runFrame(long handle) { StandInMachine.of(handle).frames++; return 16_639_265L; }
    @Implementation protected static int[] frameArgb(long handle) { return StandInMachine.of(handle).frame(); }
    @Implementation protected static byte[] audio(long handle) { return new byte[0]; }
    @Implementation protected static int sampleRate(long handle) { return 32_000; }
    @Implementation protected static long frameDurationNanos(long handle) { return 16_639_265L; }
    /**
     * ram hands out the machine's own array, not a copy, while loadRam keeps a clone of the
     * caller's array.
     */
    @Implementation protected static byte[] ram(long handle) { return StandInMachine.of(handle).memory; }
    @Implementation protected static void loadRam(long handle, byte[] ram) { StandInMachine.of(handle).memory = ram.clone(); }
    @Implementation protected static byte[] save(long handle) { return StandInMachine.of(handle).save(); }
    @Implementation protected static void restore(long handle, byte[] snapshot) { StandInMachine.of(handle).restore(snapshot); }
}
