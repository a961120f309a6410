/*
 * Streams one emulated screen to a paired remote receiver and keeps the local display and touch
 * input in step with it. connect opens a LocalSenderConnection, and once it authenticates the
 * controller keeps the signaling channel and takes the display route on the attached ModuleHost.
 * Frames from the EmulationFrameHub pass the acceptsFrame filter, and the first matching frame
 * lazily builds a LocalWebRtcSender sized to it. That sender announces the route to the receiver
 * and relays its touch commands back to the host. A connection generation counter turns callbacks
 * from replaced connections into no-ops, and state changes reach listeners on the main thread.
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class SecondScreenController implements AutoCloseable {
    /**
     * This owner tag is passed to every route, fullscreen, clear call on the host, so each acquire
     * and its release use the same tag.
     */
    static final String ROUTE_OWNER = "nelkano-second-screen";

    interface Listener {
        void onSecondScreenStateChanged(SecondScreenState state, String message);
    }

    private final Application application;
    private final PairingStore pairingStore;
    private final Runnable uiInvalidator;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final EmulationFrameHub.Subscription frameSubscription;
    private final SecondScreenRouteLease routeLease = new SecondScreenRouteLease();

    /**
     * Volatile because handleRemoteData and releaseRemoteTouch read it outside the controller
     * lock.
     */
    private volatile ModuleHost host;
    private LocalSenderConnection connection;
    private LocalSignalChannel signaling;
    private LocalWebRtcSender rtcSender;
    private volatile boolean authenticated;
    private volatile EmulationSession session = EmulationSession.NONE;
    private volatile SecondScreenState state = SecondScreenState.DISCONNECTED;
    private volatile String statusMessage = "Sin conectar";
    private volatile EmulationScreen remoteScreen = EmulationScreen.TOP;
    private int senderWidth;
    private int senderHeight;
    /**
     * Incremented by each connect and each disconnect. Every connection listener captures its own
     * value and ignores callbacks once the two differ.
     */
    private long connectionGeneration;
    /**
     * True only while disconnectInternal runs, so a callback that re-enters on the lock-holding
     * thread during teardown returns early; later callbacks are caught by the generation check.
     */
    private boolean closing;

    SecondScreenController(Application application, EmulationFrameHub frameHub,
                           Runnable uiInvalidator) {
        this.application = application;
        pairingStore = new PairingStore(application);
        this.uiInvalidator = uiInvalidator;
        // acceptsFrame acts as the hub's filter and onFrame receives the frames that pass it.
        frameSubscription = frameHub.subscribe(this::acceptsFrame, this::onFrame);
    }

    synchronized void attachHost(ModuleHost attachedHost) {
        // Switching to a different host first releases the route and touch on the old one.
        if (host != null && host != attachedHost) detachHost();
        host = attachedHost;
        applyRouteIfPossible();
    }

    synchronized void detachHost() {
        ModuleHost attached = host;
        host = null;
        releaseRoute(attached);
        if (attached != null) attached.remoteTouch().releaseTouch(session.system);
    }

    synchronized void updateSession(EmulationSession nextSession) {
        EmulationSession previous = session;
        session = nextSession == null ? EmulationSession.NONE : nextSession;
        // SecondScreenRouting picks the remote screen from the old session, the new session and
        // the current choice.
        remoteScreen = SecondScreenRouting.remoteForSession(previous, session, remoteScreen);
        // When a session ends, the receiver is told it is idle and the sender is dropped. A new
        // sender is built from the next accepted frame.
        if (previous.active && !session.active) {
            sendIdle();
            closeRtcSender();
        }
        // After a system change, touch is released on the previous system, and the sender is
        // closed so the next frame rebuilds it at the new size.
        if (previous.system != session.system) {
            releaseRemoteTouch(previous.system);
            closeRtcSender();
        }
        applyRouteIfPossible();
    }

    synchronized void connect(SecondScreenDevice device) {
        // Tears down any previous connection without publishing DISCONNECTED, then clears closing
        // so the new listener's callbacks are accepted.
        disconnectInternal(false);
        closing = false;
        final long generation = ++connectionGeneration;
        connection = new LocalSenderConnection(pairingStore, device,
            new LocalSenderConnection.Listener() {
                @Override
                public void onAuthenticated(LocalSignalChannel channel) {
                    synchronized (SecondScreenController.this) {
                        // Stale or teardown-time authentication is dropped, so an old connection
                        // can never install its signaling channel.
                        if (closing || generation != connectionGeneration) return;
                        authenticated = true;
                        signaling = channel;
                        pairingStore.rememberLastReceiver(device.id);
                        applyRouteIfPossible();
                        uiInvalidator.run();
                    }
                }

                @Override
                public void onSignal(LocalSignal signal) {
                    LocalWebRtcSender active;
                    synchronized (SecondScreenController.this) {
                        if (closing || generation != connectionGeneration) return;
                        active = rtcSender;
                    }
                    // Signals are handled outside the lock with the sender read under it, so a
                    // slow handleSignal does not block frame delivery.
                    if (active != null) active.handleSignal(signal);
                }

                @Override
                public void onState(SecondScreenState nextState, String message) {
                    synchronized (SecondScreenController.this) {
                        if (closing || generation != connectionGeneration) return;
                        updateState(nextState, message);
                    }
                }

                @Override
                public void onClosed() {
                    synchronized (SecondScreenController.this) {
                        if (closing || generation != connectionGeneration) return;
                        // afterConnectionClosed picks the next state. The status message is kept
                        // unless that state is DISCONNECTED.
                        SecondScreenState nextState = state.afterConnectionClosed();
                        String message = nextState == SecondScreenState.DISCONNECTED
                            ? "Sin conectar" : statusMessage;
                        // Teardown runs without notifying, so listeners see one state change, the
                        // one just below.
                        disconnectInternal(false);
                        updateState(nextState, message);
                    }
                }
            });
        connection.connect();
    }

    synchronized void disconnect() {
        disconnectInternal(true);
    }

    private void disconnectInternal(boolean notify) {
        closing = true;
        // Bumped before anything is closed, so callbacks triggered by the teardown itself already
        // fail the generation check.
        connectionGeneration++;
        releaseRemoteTouch(session.system);
        releaseRoute(host);
        closeRtcSender();
        if (connection != null) connection.close();
        connection = null;
        signaling = null;
        authenticated = false;
        remoteScreen = EmulationScreen.TOP;
        if (notify) updateState(SecondScreenState.DISCONNECTED, "Sin conectar");
        // Reset before returning so the next connection's callbacks are not rejected.
        closing = false;
        uiInvalidator.run();
    }

    synchronized void swapScreens() {
        // Swapping only makes sense for an authenticated link on a dual-screen system; otherwise
        // the call does nothing.
        if (!authenticated || !session.system.hasDualScreens()) return;
        releaseRemoteTouch(session.system);
        remoteScreen = remoteScreen == EmulationScreen.TOP
            ? EmulationScreen.BOTTOM : EmulationScreen.TOP;
        // The sender is closed rather than reused, so the next frame builds a new one whose
        // connect callback sends the route with the new screen.
        closeRtcSender();
        applyRouteIfPossible();
        uiInvalidator.run();
    }

    SecondScreenState state() { return state; }
    String statusMessage() { return statusMessage; }
    boolean isConnected() { return authenticated && state == SecondScreenState.CONNECTED; }
    EmulationScreen remoteScreen() { return remoteScreen; }
    PairingStore pairingStore() { return pairingStore; }
    void addListener(Listener listener) { if (listener != null) listeners.add(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * The hub can call this without the lock, reading the volatile fields; onFrame repeats the
     * check under the lock before sending.
     */
    private boolean acceptsFrame(EmulationSystem system, EmulationScreen screen) {
        return SecondScreenRouting.acceptsFrame(
            authenticated, session, remoteScreen, system, screen);
    }

    private void onFrame(EmulationFrameHub.ArgbFrame frame) {
        synchronized (this) {
            if (!acceptsFrame(frame.system, frame.screen)) return;
            // A frame size that differs from the current sender rebuilds it, so a sender built at
            // one width and height is replaced by the first frame of another size.
            ensureSenderLocked(frame.width, frame.height);
            LocalWebRtcSender sender = rtcSender;
            if (sender != null) {
                sender.submitFrame(frame.pixels, frame.width, frame.height, frame.timestampNs);
            }
        }
    }

    private void ensureSenderLocked(int width, int height) {
        if (rtcSender != null && senderWidth == width && senderHeight == height) return;
        closeRtcSender();
        // With no authentication or signaling channel, no sender is created and the frame is
        // dropped, because rtcSender stays null.
        if (!authenticated || signaling == null) return;
        senderWidth = width;
        senderHeight = height;
        rtcSender = new LocalWebRtcSender(application, signaling, width, height,
            new LocalWebRtcSender.Listener() {
                // The route is sent both when the peer connects and when the data channel is
                // ready, so it reaches the receiver whichever event comes first.
                @Override
                public void onConnected() { sendRoute(); }

                @Override
                public void onDataReady() { sendRoute(); }

                @Override
                public void onData(String value) { handleRemoteData(value); }

                @Override
                public void onDisconnected() { }
            });
    }

    /**
     * Sends one JSON message with type route, the system and screen enum names, the sender's width
     * and height, and whether the remote screen takes touch. Any JSON or send exception is
     * ignored.
     */
    private void sendRoute() {
        LocalWebRtcSender sender;
        synchronized (this) { sender = rtcSender; }
        if (sender == null) return;
        JSONObject value = new JSONObject();
        try {
            value.put("type", "route");
            value.put("system", session.system.name());
            value.put("screen", remoteScreen.name());
            value.put("width", senderWidth);
            value.put("height", senderHeight);
            value.put("touch", SecondScreenRouting.remoteAcceptsTouch(remoteScreen));
            sender.sendData(value.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts only type touch, and only while the remote shows the BOTTOM screen. pressed true
     * sends a touch at x and y, each defaulting to 0, while pressed false or missing releases the
     * touch. Malformed JSON is ignored.
     */
    private void handleRemoteData(String value) {
        try {
            JSONObject command = new JSONObject(value);
            if (!"touch".equals(command.optString("type"))) return;
            if (remoteScreen != EmulationScreen.BOTTOM) return;
            boolean pressed = command.optBoolean("pressed", false);
            ModuleHost attached = host;
            if (attached == null) return;
            if (pressed) {
                attached.remoteTouch().sendTouch(session.system,
                    command.optInt("x", 0), command.optInt("y", 0), true);
            } else {
                attached.remoteTouch().releaseTouch(session.system);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * routeLease.update is told whether a host is attached and the link is authenticated, and
     * reports what changed. RELEASE clears route and fullscreen, and NONE does nothing. Any other
     * change reroutes the local screen, and ACQUIRE also requests fullscreen.
     */
    private synchronized void applyRouteIfPossible() {
        ModuleHost attached = host;
        SecondScreenRouteLease.Change change = routeLease.update(
            attached != null && authenticated, session, remoteScreen);
        // The lease is updated even with no host, in which case eligibility is false and there is
        // nothing on a host to clear.
        if (attached == null) return;
        if (change == SecondScreenRouteLease.Change.RELEASE) {
            attached.displayRouting().clearRoute(ROUTE_OWNER);
            attached.presentation().clearFullscreen(ROUTE_OWNER);
            return;
        }
        if (change == SecondScreenRouteLease.Change.NONE) return;
        // The local display shows the screen chosen by localForRemote, based on which screen is
        // being sent to the receiver.
        EmulationScreen local = SecondScreenRouting.localForRemote(remoteScreen);
        attached.displayRouting().routeLocalScreen(ROUTE_OWNER, session.system, local);
        if (change == SecondScreenRouteLease.Change.ACQUIRE) {
            attached.presentation().requestFullscreen(ROUTE_OWNER);
        }
    }

    /**
     * Marks the lease ineligible, and clears the host only if the lease reports RELEASE, which
     * means a route was held.
     */
    private void releaseRoute(ModuleHost attached) {
        if (routeLease.update(false, session, remoteScreen)
            == SecondScreenRouteLease.Change.RELEASE && attached != null) {
            attached.displayRouting().clearRoute(ROUTE_OWNER);
            attached.presentation().clearFullscreen(ROUTE_OWNER);
        }
    }

    /**
     * Touch is released only for dual-screen systems and only when a host is attached.
     */
    private void releaseRemoteTouch(EmulationSystem system) {
        ModuleHost attached = host;
        if (attached == null || system == null || !system.hasDualScreens()) return;
        attached.remoteTouch().releaseTouch(system);
    }

    private synchronized void sendIdle() {
        if (!authenticated || signaling == null) return;
        signaling.send(new LocalSignal("idle"));
    }

    /**
     * Width and height go back to 0 along with the sender, so sendRoute never reports the size of
     * a sender that is gone.
     */
    private synchronized void closeRtcSender() {
        if (rtcSender != null) rtcSender.close();
        rtcSender = null;
        senderWidth = 0;
        senderHeight = 0;
    }

    /**
     * The fields are set at once, but the posted task reads them when it runs, so listeners see
     * the latest state even if several updates were posted.
     */
    private void updateState(SecondScreenState nextState, String message) {
        state = nextState;
        statusMessage = message == null ? "" : message;
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onSecondScreenStateChanged(state, statusMessage);
            }
            uiInvalidator.run();
        });
    }

    /**
     * Disconnects without notifying, stops receiving frames, and drops all listeners.
     */
    @Override
    public synchronized void close() {
        disconnectInternal(false);
        frameSubscription.close();
        listeners.clear();
    }
}
