/*
 * Declares static native entry points, and its only Java logic is class setup. The static block
 * initializes GbaNative before any method here can be bound, so the gba_android library that
 * GbaNative loads is already in place. No separate library load happens in this class.
 */
package com.pelririo.nelkano.adapters.nativebridge;

public final class GbaLocalLinkNative {
    static {
        try {
            // Class.forName with initialize set to true runs GbaNative's static block. An error
            // thrown while loading the library there propagates unchanged, since only
            // ClassNotFoundException is caught and wrapped, and either way this class then fails
            // to initialize.
            Class.forName(GbaNative.class.getName(), true, GbaNative.class.getClassLoader());
        } catch (ClassNotFoundException error) {
            throw new ExceptionInInitializerError(error);
        }
    }
    private GbaLocalLinkNative() { }
    public static native long create(String romPath, byte[] model, String savePath, int size, String baseUrl, int minimumRequiredHostSequence, String secret);
    public static native long createTemporary(String romPath, byte[] state, byte[] model, int size, String baseUrl, int minimumRequiredHostSequence, String secret, long savedAtMilliseconds);
    public static native long createTemporaryWithDelay(String romPath, byte[] state, byte[] model, int size, String baseUrl, int minimumRequiredHostSequence, String secret, long cycleBaseline, int storedLinkDelayCycles);
    public static native byte[] drainAudioPcm16(long handle);
    public static native byte[] detachLocalState(long handle);
    public static native boolean step(long handle);
    public static native int[] frameArgb(long handle);
    public static native void setButton(long handle, int button, boolean pressed);
    public static native String status(long handle);
    public static native int audioSampleRateHz(long handle);
    public static native void close(long handle);

}
