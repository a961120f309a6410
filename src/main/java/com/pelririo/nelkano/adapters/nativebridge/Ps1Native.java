/*
 * Exposes the ps1_android library as static natives on a long handle, along with button bit masks
 * for controller input. The static block catches UnsatisfiedLinkError and stores the outcome in
 * AVAILABLE, so a missing library does not stop the class from initializing. Any native called
 * after a failed load throws UnsatisfiedLinkError at that call, which is why callers check
 * isAvailable first.
 */
package com.pelririo.nelkano.adapters.nativebridge;

/**
 * PS1 JNI bridge. Callers check {@link #isAvailable()} before use, since the
 * native library may fail to load.
 */
public final class Ps1Native {
    /**
     * Single-bit masks combined with OR into the int that setControllerPressedMask takes. For
     * example, UP plus CROSS is 16 + 16384 = 16400. Bits 1 and 2 have no constant here.
     */
    public static final int BUTTON_SELECT = 1 << 0;
    public static final int BUTTON_START = 1 << 3;
    public static final int BUTTON_UP = 1 << 4;
    public static final int BUTTON_RIGHT = 1 << 5;
    public static final int BUTTON_DOWN = 1 << 6;
    public static final int BUTTON_LEFT = 1 << 7;
    public static final int BUTTON_L2 = 1 << 8;
    public static final int BUTTON_R2 = 1 << 9;
    public static final int BUTTON_L1 = 1 << 10;
    public static final int BUTTON_R1 = 1 << 11;
    public static final int BUTTON_TRIANGLE = 1 << 12;
    public static final int BUTTON_CIRCLE = 1 << 13;
    public static final int BUTTON_CROSS = 1 << 14;
    public static final int BUTTON_SQUARE = 1 << 15;

    /**
     * Written once by the static block and read only by isAvailable.
     */
    private static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("ps1_android");
            loaded = true;
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    private Ps1Native() { }

    public static boolean isAvailable() { return AVAILABLE; }

    public static native long create();
    public static native void destroy(long handle);
    public static native boolean loadCue(long handle, String path);
    public static native int runFrame(long handle);
    public static native boolean copyFrameArgb(long handle, int[] target);
    public static native boolean copyVideoInfo(long handle, int[] target);
    public static native byte[] saveState(long handle);
    public static native boolean loadState(long handle, byte[] bytes);
    public static native boolean canSaveState(long handle);
    public static native int audioSampleRateHz(long handle);
    public static native int audioChannelCount(long handle);
    public static native int audioSamplesAvailable(long handle);
    /**
     * Fills a caller-owned short array. audioSamplesAvailable, audioChannelCount and
     * audioSampleRateHz are separate queries the caller can use to size that array and the frame
     * count before this call.
     */
    public static native int copyAudioPcm16(long handle, short[] target, int frames);
    public static native void setControllerPressedMask(long handle, int port, int mask);
    public static native void graphicsTexture(long handle, String id, int width, int height, int[] rgba);
    public static native String[] graphicsTextureIds(long handle);
    public static native String debugSummary(long handle);
    /**
     * The one native here with no handle, so it can inspect a cue path before create is called.
     */
    public static native String[] inspectCue(String path);
    public static native boolean prepareNoBiosDiscBoot(long handle);

    /**
     * Each memory card call takes a slot index, so a caller can check dirtiness, export or import
     * an image, and mark persistence for each slot separately.
     */
    public static native boolean memoryCardDirty(long handle, int slot);
    public static native byte[] exportMemoryCard(long handle, int slot);
    public static native boolean importMemoryCard(
            long handle, int slot, byte[] image);
    public static native void markMemoryCardPersisted(long handle, int slot);
}
