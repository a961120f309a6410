/*
 * Binds the megadrive_android library to static native methods, loading it in the static block on
 * first use of the class, with no catch. Apart from create, every method takes a long handle. Save
 * data moves through file paths with loadSave and saveSave, while loadState and saveState exchange
 * state as byte arrays.
 */
package com.pelririo.nelkano.adapters.nativebridge;

/** JNI bridge to the Mega Drive native library. */
public final class MegaDriveNative {
    static { System.loadLibrary("megadrive_android"); }

    /**
     * Private so the class is never instantiated; it only groups static natives.
     */
    private MegaDriveNative() { }

    public static native long create();
    public static native void destroy(long handle);
    public static native void reset(long handle);
    public static native boolean loadRom(long handle, String path);
    /**
     * Takes the ROM as an in-memory byte array plus a name, instead of the file path that loadRom
     * takes.
     */
    public static native boolean loadRomBytes(long handle, byte[] bytes, String name);
    public static native boolean loadSave(long handle, String path);
    public static native boolean saveSave(long handle, String path);
    public static native boolean hasPersistentSave(long handle);
    public static native boolean loadState(long handle, byte[] snapshot);
    public static native byte[] saveState(long handle);
    public static native int stepFrame(long handle);
    public static native boolean copyFrameArgb(long handle, int[] target);
    public static native byte[] drainAudioPcm16(long handle);
    public static native void setButton(long handle, int button, boolean pressed);
    public static native int videoRefreshRateHz(long handle);
    public static native int audioSampleRateHz(long handle);
    public static native long emulatedNanos(long handle);
    public static native String debugSummary(long handle);
}
