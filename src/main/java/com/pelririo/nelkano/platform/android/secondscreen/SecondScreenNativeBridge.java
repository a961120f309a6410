/*
 * Routes one owner's second-screen calls to the controller, the NSD discovery and, when enabled, a
 * local receiver stack. Emulation frames are published to the shared frame hub, which the
 * controller's sender reads; needsFrames lets the caller skip publishing when nothing consumes
 * them. Discovery and receiver callbacks arrive on other threads, write fields under the bridge's
 * monitor and then call host.invalidateModuleUi, so the UI reads snapshot again. The receiver
 * stack is built as server, then advertiser, and closeReceiver tears it down; close tears down
 * everything.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelririo.nelkano.platform.android.media.EmulationFrameHub;
import com.pelririo.nelkano.platform.android.media.EmulationScreen;
import com.pelririo.nelkano.platform.android.media.EmulationSession;
import com.pelririo.nelkano.platform.android.media.EmulationSystem;
import com.pelririo.nelkano.platform.android.media.ModuleHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Joins the second-screen parts for one owner: this device as sender (discovery, the controller
 * and its WebRTC sender fed from the frame hub) and, when enabled, as receiver (the local server,
 * its NSD advertisement and pairing decisions).
 */
public final class SecondScreenNativeBridge implements AutoCloseable {
    private final Application application;
    private final ModuleHost host;
    /**
     * The one hub shared with the controller: frames are published here and consumed by the
     * controller's sender.
     */
    private final EmulationFrameHub frames = new EmulationFrameHub();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecondScreenController controller;
    private final NsdScreenDiscovery discovery;
    /**
     * The discovery callback replaces this reference as a whole, so loops that run under the lock
     * see one consistent list.
     */
    private List<SecondScreenDevice> devices = new ArrayList<>();
    /**
     * An empty string means no discovery error, and snapshot then shows the controller's status
     * message.
     */
    private String discoveryError = "";
    private LocalReceiverServer server;
    private NsdScreenAdvertiser advertiser;
    private LocalWebRtcReceiver rtcReceiver;
    private LocalSignalChannel receiverChannel;
    private String pairingId;
    private String pairingName;
    private String receiverPeer;

    public SecondScreenNativeBridge(Application application, ModuleHost host) {
        this.application = application;
        this.host = host;
        // The controller reports its changes through host::invalidateModuleUi, the same path the
        // receiver callbacks use.
        controller = new SecondScreenController(application, frames, host::invalidateModuleUi);
        controller.attachHost(host);
        discovery = new NsdScreenDiscovery(application, new NsdScreenDiscovery.Listener() {
            @Override public void onDevicesChanged(List<SecondScreenDevice> found) {
                synchronized (SecondScreenNativeBridge.this) { devices = found; }
            }

            @Override public void onDiscoveryError(String message) {
                synchronized (SecondScreenNativeBridge.this) { discoveryError = message; }
            }
        });
        // Restores a receiver that was left enabled. If it fails to start, the exception leaves
        // the constructor and the stored flag has already been reset to false.
        if (controller.pairingStore().receiverEnabled()) receiver(true);
    }

    public void session(EmulationSession session) {
        controller.updateSession(session);
    }

    public boolean needsFrames(EmulationSystem system) {
        // True when either screen of the system has a consumer, for example while a link is
        // streaming the top screen.
        return frames.hasConsumer(system, EmulationScreen.TOP) || frames.hasConsumer(system, EmulationScreen.BOTTOM);
    }

    public void frame(EmulationSystem system, EmulationScreen screen, int[] argb, int width, int height, long timestampNs) {
        frames.publishArgb(system, screen, argb, width, height, timestampNs);
    }

    public synchronized void discover() {
        // The error is cleared before restarting, so a failure from an earlier search is not shown
        // during the new one.
        discoveryError = "";
        discovery.restart();
    }

    /** Connects to a discovered receiver, or to the last one seen under a remembered id. */
    public synchronized void connect(String id) {
        // Only the list from the current discovery is searched; an id missing from it throws
        // screen-not-found.
        for (SecondScreenDevice device : devices) {
            if (device.id.equals(id)) {
                controller.connect(device);
                return;
            }
        }
        throw new IllegalArgumentException("screen-not-found");
    }

    public void swap() { controller.swapScreens(); }

    public void disconnect() { controller.disconnect(); }

    /** Answers the pending pairing request shown in the snapshot. */
    public synchronized void pair(boolean accept) {
        // Returns quietly when the receiver is off or no request is pending, so a repeated answer
        // does nothing.
        if (server == null || pairingId == null) return;
        if (accept) server.acceptPairing(); else server.rejectPairing();
        pairingId = null;
        pairingName = null;
    }

    public synchronized void forget(String id) {
        controller.pairingStore().forget(id);
    }

    /** Turns this device's receiver on (listening and advertised) or off. */
    public synchronized void receiver(boolean enabled) {
        PairingStore store = controller.pairingStore();
        // The flag is stored before any work, so turning the receiver off persists even if closing
        // fails, and the catch below reverts a failed start.
        store.setReceiverEnabled(enabled);
        if (!enabled) {
            closeReceiver();
            return;
        }
        // Enabling a receiver that is already listening does nothing.
        if (server != null) return;
        try {
            server = new LocalReceiverServer(store, new ReceiverListener());
            advertiser = new NsdScreenAdvertiser(application);
            advertiser.start(store.deviceName(), store.installationId(), server.port());
        } catch (Exception error) {
            // Startup can fail after the server was created, for example while advertising;
            // closeReceiver closes whatever exists and leaves every field null.
            closeReceiver();
            store.setReceiverEnabled(false);
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    private void closeReceiver() {
        // The active WebRTC receiver is closed first, then the advertisement and server. Pairing
        // and peer fields are cleared so snapshot shows neither.
        if (rtcReceiver != null) rtcReceiver.close();
        rtcReceiver = null;
        if (advertiser != null) advertiser.close();
        advertiser = null;
        if (server != null) server.close();
        server = null;
        pairingId = null;
        pairingName = null;
        receiverPeer = null;
    }

    public synchronized JSONObject snapshot() throws Exception {
        PairingStore store = controller.pairingStore();
        JSONArray found = new JSONArray();
        for (SecondScreenDevice device : devices) {
            // A found device counts as remembered when the pairing store holds a secret for its
            // id.
            found.put(new JSONObject().put("id", device.id).put("name", device.name)
                .put("remembered", store.secretForPeer(device.id) != null));
        }
        JSONArray remembered = new JSONArray();
        for (String id : store.rememberedPeerIds()) {
            remembered.put(new JSONObject().put("id", id).put("name", store.nameForPeer(id)));
        }
        JSONObject value = new JSONObject()
            .put("devices", found)
            .put("remembered", remembered)
            .put("state", controller.state().name())
            .put("receiver", server != null)
            .put("message", discoveryError.isEmpty() ? controller.statusMessage() : discoveryError)
            .put("screen", controller.remoteScreen().name());
        // pairing is present only while a request awaits an answer, and receiving holds the
        // sender's name once it has authenticated.
        if (pairingId != null) value.put("pairing", new JSONObject().put("id", pairingId).put("name", pairingName));
        if (receiverPeer != null) value.put("receiving", receiverPeer);
        return value;
    }

    @Override
    public synchronized void close() {
        // The receiver goes first, then discovery, the controller and finally the frame hub it
        // reads from.
        closeReceiver();
        discovery.close();
        controller.close();
        frames.close();
    }

    private final class ReceiverListener implements LocalReceiverServer.Listener {
        @Override public void onPairingRequested(String senderId, String senderName) {
            synchronized (SecondScreenNativeBridge.this) {
                pairingId = senderId;
                pairingName = senderName;
            }
            // The UI is invalidated outside the lock, so a UI thread that calls snapshot is not
            // blocked behind this callback.
            host.invalidateModuleUi();
        }

        @Override public void onAuthenticated(String senderId, String senderName, LocalSignalChannel channel) {
            synchronized (SecondScreenNativeBridge.this) {
                receiverPeer = senderName;
                // A newly authenticated sender replaces any earlier connection, and its first
                // offer builds a fresh receiver on the new channel.
                if (rtcReceiver != null) rtcReceiver.close();
                rtcReceiver = null;
                receiverChannel = channel;
            }
            host.invalidateModuleUi();
        }

        @Override public void onSignal(LocalSignal signal) {
            // Signals are handled in order on the main thread: the receiver's renderer is a view
            // and can only be set up there.
            mainHandler.post(() -> {
                LocalWebRtcReceiver active;
                synchronized (SecondScreenNativeBridge.this) {
                    // The receiver's peer is built on the sender's first offer.
                    if (rtcReceiver == null && "offer".equals(signal.type) && receiverChannel != null) {
                        rtcReceiver = new LocalWebRtcReceiver(application, receiverChannel,
                            new SurfaceViewRenderer(application), new LocalWebRtcReceiver.Listener() {
                                @Override public void onConnected() { host.invalidateModuleUi(); }
                                @Override public void onDisconnected() { host.invalidateModuleUi(); }
                                // Data-channel messages are ignored on this side.
                                @Override public void onData(String message) { }
                            });
                    }
                    // The receiver is read under the lock, but handleSignal runs outside it.
                    // Signals other than an offer are dropped while no receiver exists.
                    active = rtcReceiver;
                }
                if (active != null) active.handleSignal(signal);
            });
        }

        @Override public void onDisconnected() {
            synchronized (SecondScreenNativeBridge.this) {
                if (rtcReceiver != null) rtcReceiver.close();
                rtcReceiver = null;
                // Clearing the channel stops a late offer from building a receiver on a closed
                // link until the next onAuthenticated supplies a new one.
                receiverChannel = null;
                receiverPeer = null;
            }
            host.invalidateModuleUi();
        }
    }
}
