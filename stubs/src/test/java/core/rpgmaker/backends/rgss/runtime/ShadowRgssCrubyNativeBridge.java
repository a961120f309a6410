/*
 * Replaces the bridge's methods under Robolectric with static state. configureProject sets the
 * frame size, input with any entries sets pressed, and each fiber resume bumps the revision.
 * Frames are filled with a single colour. A copy target that is too small gets back the negative
 * pixel count, and the IfChanged variant ignores seenRevision and always copies.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the rgss_cruby_android JNI library (the CRuby interpreter is not in the
 * tree). It runs no Ruby: every evaluated expression reads as nil (""), except the host's
 * frame_dimensions query, answered with the screen size the project was configured with. Fibers
 * are plain handles; each resume is one frame of a solid-colour screen that turns to
 * PRESSED_COLOUR while any RGSS button is held. Audio, movies and messages stay empty; methods not
 * written here return Java defaults.
 */
@Implements(RgssCrubyNativeBridge.class)
public class ShadowRgssCrubyNativeBridge {
    static final int IDLE_COLOUR = 0xFF203040;
    static final int PRESSED_COLOUR = 0xFF40A020;

    // The screen size is the one the project is configured with (configureProject).
    private static volatile long fibers;
    private static volatile int width;
    private static volatile int height;
    private static volatile boolean pressed;
    private static volatile long revision;

    // The bridge's own static initializer runs (its library load fails or is skipped); the
    // availability it settles is answered here.
    @Implementation protected static boolean isAvailable() { return true; }
    @Implementation protected static String loadError() { return ""; }
    @Implementation protected static void requireAvailable() { }

    @Implementation protected static String nativeVersion() { return "stand-in"; }
    @Implementation protected static String nativeDiagnostics() { return "rgss stand-in revision=" + revision; }

    @Implementation protected static String nativeEvaluate(String source, String fileName) {
        return source.startsWith("NelkanoRgssHost.frame_dimensions") ? width + "x" + height : "";
    }

    @Implementation protected static String nativeEvaluateCached(String source, String preamble, String cacheKey, String sourceName) {
        return nativeEvaluate(source, sourceName);
    }

    @Implementation protected static void nativeConfigureProject(String projectRoot, String systemTag, String cacheRoot, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    @Implementation protected static void nativeResetProjectState() {
        pressed = false;
        revision = 0;
    }

    @Implementation protected static long nativeCreateFiber(String source, String name) { return ++fibers; }

    @Implementation protected static int nativeResumeFiber(long handle) {
        revision++;
        return 1;
    }

    @Implementation protected static void nativeApplyInput(int[] digits, int count, String[] names, byte[] text) { pressed = count > 0; }

    @Implementation protected static int[] nativeFrameArgb() {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, pressed ? PRESSED_COLOUR : IDLE_COLOUR);
        return pixels;
    }

    @Implementation protected static int nativeCopyFrameArgb(int[] target) {
        if (target.length < width * height) return -(width * height);
        Arrays.fill(target, 0, width * height, pressed ? PRESSED_COLOUR : IDLE_COLOUR);
        return width * height;
    }

    @Implementation protected static long nativeCopyFrameArgbIfChanged(int[] target, long seenRevision) {
        int written = nativeCopyFrameArgb(target);
        return written < 0 ? written - 2L : revision;
    }
}
