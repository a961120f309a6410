package com.pelririo.nelkano.adapters.nativebridge;

import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the portablecores JNI library (PSP and GameCube): a 480x272 (PSP) or 640x480
 * (GameCube) StandInMachine that takes keys; GameCube frames report 60 Hz of emulated time.
 */
@Implements(PortableCoresNative.class)
public class ShadowPortableCoresNative {
    @Implementation protected static void __staticInitializer__() { }

    /**
     * Returns 0 for an unreadable path; pico picks the 480x272 machine, otherwise 640x480, and
     * mediaType is ignored.
     */
    @Implementation protected static long open(boolean pico, String path, String mediaType) {
        if (!Files.isReadable(Path.of(path))) return 0L;
        return pico ? StandInMachine.create(480, 272) : StandInMachine.create(640, 480);
    }
    @Implementation protected static void close(long runtime) { StandInMachine.destroy(runtime); }
    /** PSP frames lead with their width and height. */
    @Implementation protected static int[] frame(long runtime, boolean advance) {
        StandInMachine machine = StandInMachine.of(runtime);
        int[] pixels = machine.frame();
        int[] frame = new int[pixels.length + 2];
        frame[0] = machine.width;
        frame[1] = machine.height;
        System.arraycopy(pixels, 0, frame, 2, pixels.length);
        return frame;
    }

    @Implementation protected static int[] gameCubeFrame(long runtime, boolean advance) { return StandInMachine.of(runtime).frame(); }
    @Implementation protected static long gameCubeFrameSize(long runtime) { return (640L << 32) | 480L; }
    @Implementation protected static byte[] audio(long runtime) { return new byte[0]; }
    @Implementation protected static byte[] save(long runtime) { return StandInMachine.of(runtime).save(); }
    @Implementation protected static void restore(long runtime, byte[] bytes) { StandInMachine.of(runtime).restore(bytes); }
    /**
     * Only the low five bits of key are kept, so keys 1 and 33 set the same button bit.
     */
    @Implementation protected static void key(long runtime, int key, boolean pressed) { StandInMachine.of(runtime).button(key & 31, pressed); }
    @Implementation protected static String diagnostic(long runtime) { return "portable stand-in"; }
    @Implementation protected static int rate(long runtime) { return 44_100; }
    @Implementation protected static long emulatedNanos(long runtime) { return 16_666_667L; }
    @Implementation protected static String[] prompt(long runtime) { return null; }
    @Implementation protected static String[] graphicsTextureIds(long runtime) { return new String[0]; }
}
