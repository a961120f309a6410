/*
 * Binds the n3ds_android library to static natives, loading it in the static block on first use of
 * the class, with no catch. create takes a system directory, a width, an initial height, an audio
 * rate and a cache flag, and returns a long. Every other method except validateContentKeys takes a
 * long handle first. Frames either go to an Android Surface through setVulkanSurface and
 * presentVulkan, or are copied into the caller's top and bottom arrays by copyFramesArgb. State
 * can be saved by path directly or through the snapshot calls.
 */
package com.pelririo.nelkano.adapters.nativebridge;

import android.view.Surface;

/** JNI bridge to the Nintendo 3DS native library. */
public final class N3dsNative {
    static { System.loadLibrary("n3ds_android"); }

    private N3dsNative() { }

    public static native long create(String systemDirectory, int nativeWidth, int initialHeight,
                                     int audioSamplesPerSecond, boolean useCache);
    public static native void destroy(long handle);
    public static native void reset(long handle);
    public static native boolean loadRom(long handle, String path);
    public static native boolean loadRomWithState(long handle, String path, String statePath);
    public static native boolean loadState(long handle, String path);
    public static native boolean saveState(long handle, String path);
    /**
     * Returns a long that finishStateSnapshot later takes back, so the caller must keep this value
     * between the two calls. persistStateSnapshot, in between, takes only the handle.
     */
    public static native long captureStateSnapshot(long handle, String path);
    public static native boolean persistStateSnapshot(long handle);
    public static native boolean finishStateSnapshot(long handle, long snapshot);
    /**
     * The Surface is an Android view surface; clearVulkanSurface takes only the handle to undo
     * this.
     */
    public static native boolean setVulkanSurface(long handle, Surface surface);
    public static native void clearVulkanSurface(long handle);
    public static native boolean setCameraFrame(long handle, int id, int width, int height, int[] pixels);
    public static native boolean presentVulkan(
            long handle,
            boolean stretch,
            int rotationQuarterTurns,
            float[] mainMatrix);
    public static native int runFrame(long handle);
    public static native long deviceTicks(long handle);
    public static native boolean copyFramesArgb(long handle, int[] top, int[] bottom);
    public static native byte[] drainAudioPcm16(long handle);
    public static native int audioSampleRateHz(long handle);
    public static native void setButton(long handle, int nativeButton, boolean pressed);
    public static native void setCirclePad(long handle, int x, int y);
    public static native void setTouch(long handle, int x, int y, boolean pressed);
    /**
     * miiRequest and keyboardRequest return string arrays. The matching submitMii and
     * submitKeyboard calls each take a long second argument that the caller passes back with its
     * answer.
     */
    public static native String[] miiRequest(long handle);
    public static native String submitMii(long handle, long serial, int result);
    public static native String[] keyboardRequest(long handle);
    public static native String submitKeyboard(long handle, long index, int button, String text);
    public static native String lastError(long handle);
    /**
     * The one native here with no handle, so it can be called before create.
     */
    public static native boolean validateContentKeys(byte[] bytes, boolean identicalCiphers);
    public static native void setContentKeysDirectory(long handle, String path);
    public static native void setFpsMeterEnabled(long handle, boolean enabled);
    public static native double[] fpsMeterSnapshot(long handle);
}
