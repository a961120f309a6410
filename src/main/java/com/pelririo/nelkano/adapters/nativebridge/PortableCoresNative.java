/*
 * Loads the portablecores runtime and exposes it as static natives. open returns a long, and every
 * other method takes that long as runtime, with close taking it back. The static block decides
 * where the library comes from: a system property holding a file path wins, and the library name
 * is used only when that property is unset.
 */
package com.pelririo.nelkano.adapters.nativebridge;

/** Opens and drives the portablecores runtime. */
public final class PortableCoresNative {
    static {
        // System.load needs an absolute file path, so the property must name the library file
        // itself. loadLibrary instead takes the bare name and maps it to the platform file name,
        // libportablecores.so on Android. A failure in either call is not caught, so class
        // initialization fails.
        String path = System.getProperty("nelkano.portablecores.nativeLibrary");
        if (path != null) System.load(path);
        else System.loadLibrary("portablecores");
    }
    public static native long open(boolean pico, String path, String mediaType);
    public static native void close(long runtime);
    public static native int[] frame(long runtime, boolean top);
    public static native byte[] audio(long runtime);
    public static native byte[] save(long runtime);
    public static native void restore(long runtime, byte[] bytes);
    public static native void reset(long runtime);
    public static native void key(long runtime, int key, boolean pressed);
    public static native String diagnostic(long runtime);
    public static native int rate(long runtime);
    public static native long emulatedNanos(long runtime);
    public static native String[] prompt(long runtime);
    public static native void answer(long runtime, long serial, String text, boolean mii);
    public static native String pspQa(long runtime, String mode, String item);
    public static native void graphicsTexture(long runtime, String id, int width, int height, int[] rgba);
    public static native void graphicsScale(long runtime, int hundredths);
    public static native String[] graphicsTextureIds(long runtime);
    public static native void paused(long runtime, boolean value);
    public static native long gameCubeFrameSize(long runtime);
    public static native int[] gameCubeFrame(long runtime, boolean top);
    public static native void gameCubeRetainFrames(long runtime);
    public static native byte[] gameCubeCardImage(long runtime);
    public static native void gameCubeMountCard(long runtime, byte[] bytes);
    public static native void gameCubePads(long runtime, int[] states);
}
