/*
 * Binds the switch_android library to static natives and records in the public AVAILABLE flag
 * whether loading succeeded, so callers can check it before any native call. open takes ROM,
 * content and save directory paths and returns a long. Every method except validateKeys takes that
 * long as its handle. All methods but close declare IOException.
 */
package com.pelririo.nelkano.adapters.nativebridge;

import android.view.Surface;

/** JNI bridge to the Nintendo Switch native library. */
public final class SwitchNative {
    public static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("switch_android");
            loaded = true;
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    private SwitchNative() { }

    public static native long open(
            String rom,
            String contentDirectory,
            String saveDirectory) throws java.io.IOException;

    public static native boolean runSlice(long handle, long budget) throws java.io.IOException;

    public static native void close(long handle);

    public static native void copyVideoInfo(long handle, int[] output) throws java.io.IOException;

    public static native boolean validateKeys(byte[] keys, boolean enabled) throws java.io.IOException;

    public static native long[] statistics(long handle) throws java.io.IOException;

    public static native void setVulkanSurface(
            long handle,
            Surface surface,
            long generation) throws java.io.IOException;

    public static native void setPaused(long handle, boolean paused) throws java.io.IOException;
}
