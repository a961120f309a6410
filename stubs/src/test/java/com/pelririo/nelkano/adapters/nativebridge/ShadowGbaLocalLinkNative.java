package com.pelririo.nelkano.adapters.nativebridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the GBA link-cable engine in gba_android: a 240x160 StandInMachine with no
 * peer traffic; every step advances one frame and the status reports a running local session.
 */
@Implements(GbaLocalLinkNative.class)
public class ShadowGbaLocalLinkNative {
    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static long create(String romPath, byte[] model, String savePath, int size,
            String baseUrl, int minimumRequiredHostSequence, String secret) {
        return StandInMachine.create(240, 160);
    }
    @Implementation protected static long createTemporaryWithDelay(String romPath, byte[] state, byte[] model, int size,
            String baseUrl, int minimumRequiredHostSequence, String secret, long cycleBaseline, int storedLinkDelayCycles) {
        long handle = StandInMachine.create(240, 160);
        StandInMachine.of(handle).restore(state);
        return handle;
    }
    @Implementation protected static byte[] drainAudioPcm16(long handle) { return new byte[0]; }
    @Implementation protected static byte[] detachLocalState(long handle) { return StandInMachine.of(handle).save(); }
    @Implementation protected static boolean step(long handle) { StandInMachine.of(handle).frames++; return true; }
    @Implementation protected static int[] frameArgb(long handle) { return StandInMachine.of(handle).frame(); }
    @Implementation protected static void setButton(long handle, int button, boolean pressed) { StandInMachine.of(handle).button(button, pressed); }
    @Implementation protected static String status(long handle) { return "{\"phase\":\"running\",\"error\":\"\"}"; }
    @Implementation protected static int audioSampleRateHz(long handle) { return 32_768; }
    @Implementation protected static void close(long handle) { StandInMachine.destroy(handle); }
}
