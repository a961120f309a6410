/*
 * Binds the snes_android library to static natives, loading it on first use of the class, with no
 * catch. open takes a ROM path and returns a long, and every other method takes a long handle.
 * save returns a byte array that restore accepts; ram and loadRam do the same for RAM.
 */
package com.pelririo.nelkano.adapters.nativebridge;

public final class SnesNative {
    static { System.loadLibrary("snes_android"); }
    private SnesNative() { }

    public static native long open(String romPath);
    public static native void close(long handle);
    public static native void reset(long handle);
    public static native void buttons(long handle, int mask);
    public static native long runFrame(long handle);
    public static native int[] frameArgb(long handle);
    public static native byte[] audio(long handle);
    public static native int sampleRate(long handle);
    public static native long frameDurationNanos(long handle);
    public static native byte[] ram(long handle);
    public static native void loadRam(long handle, byte[] ram);
    public static native byte[] save(long handle);
    public static native void restore(long handle, byte[] snapshot);
}
