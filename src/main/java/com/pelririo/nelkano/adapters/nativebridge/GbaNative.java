/*
 * Exposes the gba_android library as static native methods. create returns a long, and every other
 * method takes a long handle as its first argument, so callers keep that value between calls.
 * Emulator state moves as byte arrays, from saveState and into loadState. Save data goes through
 * file paths with loadSave and saveSave. Link, audio and memory traffic also cross the boundary as
 * byte arrays; no Java code here checks or converts them.
 */
package com.pelririo.nelkano.adapters.nativebridge;

public final class GbaNative {
    static {
        // Runs once, on the first use of the class. If the library cannot be loaded,
        // UnsatisfiedLinkError escapes the initializer, and later uses of the class fail with
        // NoClassDefFoundError. GbaLocalLinkNative forces this step before its own natives are
        // used.
        System.loadLibrary("gba_android");
    }

    private GbaNative() {
    }

    public static native long create();

    public static native void destroy(long handle);

    public static native boolean loadRom(long handle, String path);

    public static native boolean loadBios(long handle, String path);

    public static native boolean loadSave(long handle, String path);

    public static native boolean saveSave(long handle, String path);

    public static native boolean isStateSaveSafe(long handle);

    public static native boolean isRomPristine(long handle);

    public static native boolean loadState(long handle, byte[] bytes);

    public static native byte[] saveState(long handle);

    public static native void reset(long handle);

    public static native int stepFrame(long handle);

    /**
     * Fills an array the caller passes in, so one buffer can be reused across frames. frameArgb
     * instead returns an array.
     */
    public static native boolean copyFrameArgb(long handle, int[] target);

    public static native int[] frameArgb(long handle);

    public static native byte[] readMemory(long handle, int address, int length);

    public static native byte[] readMemoryBatch(long handle, int[] addresses, int[] lengths);

    public static native int patchMemoryBatch(long handle, int[] addresses, int[] values, byte[] targetBytes, byte[] originalBytes, int[] lengths, int[] targetOffsets, byte[] mask);

    public static native void setButton(long handle, int mask, boolean pressed);

    public static native void enableLink(long handle, int client, int server);

    public static native void disableLink(long handle);

    public static native int linkFrameCycles(long handle);

    public static native byte[] stepFrameLinkAware(long handle, byte[] incomingBytes);

    public static native byte[] drainLinkEvents(long handle);

    public static native void injectLinkEvents(long handle, byte[] bytes);

    public static native byte[] drainAudioPcm16(long handle);

    public static native byte[] stepLinkSlice(long handle, byte[] transportBytes, int emitStoreEvents, boolean flush);

    public static native int audioSampleRateHz(long handle);

    public static native String debugLinkSummary(long handle);

    public static native String debugSummary(long handle);

    public static native String getTraces(long handle);
}
