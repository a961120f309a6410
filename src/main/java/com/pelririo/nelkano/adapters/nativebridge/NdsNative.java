/*
 * Binds the nds_android library to static natives, loading it in the static block on first use of
 * the class, with no catch. create and createDeterministic both return a long; the second also
 * takes a variant and date and time fields. Every other method takes a long handle first. Frames
 * reach an Android Surface through setPresentationSurface, configureSurfacePresentation and
 * requestSurfaceFrame, or are copied into caller arrays by copyFramesArgb and
 * copyFramesArgbIfChanged. Performance data is switched on and read through its own set of calls.
 */
package com.pelririo.nelkano.adapters.nativebridge;

import android.view.Surface;

/** JNI bridge to the Nintendo DS native library. */
public final class NdsNative {
    static { System.loadLibrary("nds_android"); }

    private NdsNative() { }

    public static native long create(String systemDirectory);
    public static native long createDeterministic(
            String systemDirectory,
            int variant,
            int year,
            int month,
            int day,
            int hour,
            int second);
    public static native void destroy(long handle);
    public static native void reset(long handle);
    public static native boolean loadRom(long handle, String path);
    public static native boolean loadBackup(long handle, String path);
    public static native boolean saveBackup(long handle, String path);
    public static native boolean loadState(long handle, String path);
    public static native boolean saveState(long handle, String path);
    /**
     * previousFrameSerial is a long, the same type this method returns, so a caller stepping
     * repeatedly can pass the prior result back.
     */
    public static native long stepVideoCycles(
            long handle,
            int cycles,
            long previousFrameSerial);
    public static native boolean setPresentationSurface(long handle, Surface surface);
    public static native void clearPresentationSurface(long handle);
    public static native void configureSurfacePresentation(
            long handle,
            boolean stretch,
            boolean bilinear,
            int rotationQuarterTurns);
    public static native boolean requestSurfaceFrame(long handle);
    public static native boolean copyFramesArgb(long handle, int[] top, int[] bottom);
    /**
     * Takes the same caller-owned top and bottom arrays as copyFramesArgb; only its boolean result
     * tells the caller whether they were written.
     */
    public static native boolean copyFramesArgbIfChanged(long handle, int[] top, int[] bottom);
    public static native byte[] drainAudioPcm16(long handle);
    public static native int audioSampleRateHz(long handle);
    public static native void setButton(long handle, int nativeBit, boolean pressed);
    public static native void setTouch(long handle, int x, int y, boolean pressed);
    public static native String debugSummary(long handle);
    /**
     * resetPerformance, the two enable switches and performanceSummary are separate calls.
     * Collection must be switched on here before the summary string has anything to report.
     */
    public static native void resetPerformance(long handle);
    public static native void setPerformanceCollectionEnabled(long handle, boolean enabled);
    public static native void setPerformanceCountersEnabled(long handle, boolean enabled);
    public static native String performanceSummary(long handle);
    public static native byte[] readMemory(long handle, int address, int length);
    public static native long guestCycle(long handle);
    public static native void setRendererActive(long handle, boolean active);
    public static native String jitCodeMap(long handle);
    public static native int debugFaultFlags(long handle);
    public static native double recentSpeedPercent(long handle);
}
