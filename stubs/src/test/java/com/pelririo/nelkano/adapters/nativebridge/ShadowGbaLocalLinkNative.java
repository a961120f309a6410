/*
 * Robolectric shadow for GbaLocalLinkNative: the empty __staticInitializer__ keeps Robolectric
 * from running the shadowed class's own static initializer. Handles are StandInMachine handles,
 * and each linked session also keeps a Cable thread until close removes it.
 */
package com.pelririo.nelkano.adapters.nativebridge;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the GBA link-cable engine in gba_android: a 240x160 StandInMachine with no
 * guest code; every step advances one frame and the status reports a running session. A linked
 * session (createTemporaryWithDelay) is a real cable on loopback: the host (role 0) listens on the
 * port it is given, the guest dials the address and port; each side sends the SHA-256 of both
 * starting states and reads the other's, and the status reports the peer once they match.
 */
@Implements(GbaLocalLinkNative.class)
public class ShadowGbaLocalLinkNative {
    private static final class Cable extends Thread {
        // Kept here: a static initializer of the shadow itself would clash with __staticInitializer__.
        static final Map<Long, Cable> CABLES = new ConcurrentHashMap<>();
        final byte[] digest; final int role; final String address; final int port;
        volatile Socket socket; volatile boolean connected; volatile boolean matched; volatile String error = "";

        Cable(byte[] digest, int role, String address, int port) {
            this.digest = digest; this.role = role; this.address = address; this.port = port;
            setDaemon(true);
        }

        @Override public void run() {
            try {
                if (role == 0) {
                    try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(address))) { socket = server.accept(); }
                } else {
                    socket = new Socket(address, port);
                }
                connected = true;
                socket.getOutputStream().write(digest);
                byte[] peer = new byte[digest.length];
                new DataInputStream(socket.getInputStream()).readFully(peer);
                matched = Arrays.equals(peer, digest);
                if (!matched) error = "link-digest-mismatch";
            } catch (IOException e) {
                if (socket == null || !socket.isClosed()) error = String.valueOf(e.getMessage());
            }
        }
    }

    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static long create(String romPath, byte[] model, String savePath, int size,
            String baseUrl, int minimumRequiredHostSequence, String secret) {
        return StandInMachine.create(240, 160);
    }
    @Implementation protected static long createTemporaryWithDelay(String romPath, byte[] state, byte[] model, int size,
            String baseUrl, int minimumRequiredHostSequence, String secret, long cycleBaseline, int storedLinkDelayCycles) {
        long handle = StandInMachine.create(240, 160);
        StandInMachine.of(handle).restore(state);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(state);
            // Arguments are used by position, not by name: size becomes the cable role, baseUrl
            // the address to listen on or dial, and minimumRequiredHostSequence the port. Only
            // state and model feed the digest.
            Cable cable = new Cable(sha.digest(model), size, baseUrl, minimumRequiredHostSequence);
            Cable.CABLES.put(handle, cable);
            cable.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return handle;
    }
    @Implementation protected static byte[] drainAudioPcm16(long handle) { return new byte[0]; }
    @Implementation protected static byte[] detachLocalState(long handle) { return StandInMachine.of(handle).save(); }
    @Implementation protected static boolean step(long handle) { StandInMachine.of(handle).frames++; return true; }
    @Implementation protected static int[] frameArgb(long handle) { return StandInMachine.of(handle).frame(); }
    @Implementation protected static void setButton(long handle, int button, boolean pressed) { StandInMachine.of(handle).button(button, pressed); }
    @Implementation protected static String status(long handle) {
        Cable cable = Cable.CABLES.get(handle);
        if (cable == null) return "{\"phase\":\"running\",\"error\":\"\"}";
        return "{\"phase\":\"running\",\"error\":\"" + cable.error + "\",\"peer_connected\":" + cable.connected
            + ",\"peer_ready\":" + cable.matched + ",\"initial_digest_matched\":" + cable.matched
            + ",\"waiting_for_peer\":" + !cable.matched + "}";
    }
    @Implementation protected static int audioSampleRateHz(long handle) { return 32_768; }
    @Implementation protected static void close(long handle) {
        Cable cable = Cable.CABLES.remove(handle);
        if (cable != null && cable.socket != null) try { cable.socket.close(); } catch (IOException ignored) { }
        StandInMachine.destroy(handle);
    }
}
