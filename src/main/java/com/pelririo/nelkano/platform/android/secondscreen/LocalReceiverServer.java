/*
 * Runs the receiving side of the second-screen link, a TCP server on a system-chosen port that
 * keeps one sender at a time and turns others away as busy. A connecting sender says hello, and
 * the receiver checks the protocol version and the target receiver id. It then either asks its
 * Listener to approve pairing with an unknown sender, or challenges a known sender to prove it
 * holds their shared secret. Approving pairing creates and stores a new secret, and either path
 * ends in onAuthenticated, after which further signals are forwarded to the Listener. Handshake
 * state is guarded by this object's monitor and reset when the channel closes.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Local TCP listener run by the receiving second display. */
final class LocalReceiverServer implements AutoCloseable {
    /**
     * Callbacks from handshake and signal handling run while the server's monitor is held;
     * onDisconnected is called without it.
     */
    interface Listener {
        void onPairingRequested(String senderId, String senderName);
        void onAuthenticated(String senderId, String senderName, LocalSignalChannel channel);
        void onSignal(LocalSignal signal);
        void onDisconnected();
    }

    private final PairingStore store;
    private final Listener listener;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-screen-receiver");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The one connected sender, or null; while non-null, new connections are refused, and it is
     * cleared by the channel's onClosed or by close.
     */
    private LocalSignalChannel activeChannel;
    /**
     * Identity announced in the current hello, kept until pairing is decided or authentication
     * completes.
     */
    private String pendingSenderId;
    private String pendingSenderName;
    /**
     * Nonce from the last challenge; an authenticate signal is checked only while it is set, and
     * is otherwise dropped while unauthenticated.
     */
    private String pendingChallenge;
    /**
     * Gates forwarding of ordinary signals; set once a handshake succeeds and cleared when the
     * channel closes.
     */
    private boolean authenticated;
    /**
     * Volatile because the accept loop and dispatchPairingDecision read it without the lock.
     */
    private volatile boolean closed;

    LocalReceiverServer(PairingStore store, Listener listener) throws IOException {
        this.store = store;
        this.listener = listener;
        // Port 0 lets the system pick a free port, which port() reports.
        this.serverSocket = new ServerSocket(0);
        executor.execute(this::acceptLoop);
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                // Blocks until a sender connects; close makes this throw by closing the server
                // socket, and closed then stops the loop without reporting a disconnect.
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                synchronized (this) {
                    // A second sender gets a "busy" signal on a channel whose listener ignores
                    // everything, and that channel is closed at once.
                    if (activeChannel != null) {
                        LocalSignalChannel busyChannel =
                                new LocalSignalChannel(socket, new NoopListener());
                        busyChannel.send(new LocalSignal("busy"));
                        busyChannel.close();
                        continue;
                    }
                    activeChannel = new LocalSignalChannel(socket, new ChannelListener());
                }
            } catch (IOException ignored) {
                // An accept error while still open is reported as a disconnect, and the loop keeps
                // accepting.
                if (!closed) listener.onDisconnected();
            }
        }
    }

    void acceptPairing() {
        dispatchPairingDecision(true);
    }

    void rejectPairing() {
        dispatchPairingDecision(false);
    }

    /**
     * Posts the decision to the server's executor instead of running it on the caller's thread;
     * after close the post is skipped or rejected.
     */
    private void dispatchPairingDecision(boolean accepted) {
        if (closed) return;
        try {
            executor.execute(() -> {
                if (accepted) {
                    acceptPairingOnServerThread();
                } else {
                    rejectPairingOnServerThread();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is already shut down.
        }
    }

    private synchronized void acceptPairingOnServerThread() {
        // Ignored when the sender has already gone or no hello is waiting, for example when a
        // rejection or a disconnect ran first.
        if (activeChannel == null || pendingSenderId == null) return;
        // Fresh secret, stored locally under the sender's id and sent back in the "paired" signal
        // so both sides hold it.
        String secret = PairingCrypto.randomToken(32);
        store.remember(pendingSenderId, pendingSenderName, secret);
        activeChannel.send(new LocalSignal("paired")
                .put("receiverId", store.installationId())
                .put("receiverName", store.deviceName())
                .put("secret", secret));
        authenticatePendingLocked();
    }

    /**
     * Sends "rejected" and closes the channel even if no hello is pending, then forgets any
     * pending identity.
     */
    private synchronized void rejectPairingOnServerThread() {
        if (activeChannel != null) {
            activeChannel.send(new LocalSignal("rejected"));
            activeChannel.close();
        }
        clearPendingLocked();
    }

    private synchronized void handle(LocalSignal signal) {
        if (signal == null) return;
        if ("hello".equals(signal.type)) {
            // A hello without a version reads as -1 and is refused like any other mismatch, with
            // the receiver's own version in the reply.
            if (signal.integer("version", -1) != LocalSignal.PROTOCOL_VERSION) {
                activeChannel.send(new LocalSignal("incompatible")
                        .put("supportedVersion", LocalSignal.PROTOCOL_VERSION));
                activeChannel.close();
                return;
            }
            String targetReceiver = signal.string("receiverId");
            // An empty receiverId means the sender targets any receiver; a non-empty one must
            // equal this installation's id.
            if (!targetReceiver.isEmpty() && !store.installationId().equals(targetReceiver)) {
                activeChannel.send(new LocalSignal("incompatible"));
                activeChannel.close();
                return;
            }
            pendingSenderId = signal.string("senderId");
            pendingSenderName = signal.string("senderName");
            // Unknown senders are handed to the Listener for approval; only senders with a stored
            // secret are sent a challenge.
            if (store.secretForPeer(pendingSenderId) == null) {
                listener.onPairingRequested(pendingSenderId, pendingSenderName);
                return;
            }
            pendingChallenge = PairingCrypto.randomToken(18);
            activeChannel.send(new LocalSignal("challenge")
                    .put("receiverId", store.installationId())
                    .put("nonce", pendingChallenge));
            return;
        }
        // The proof is computed from the stored secret, this challenge nonce, the sender id and
        // this receiver's id in that order, which matches the order the sender uses.
        if ("authenticate".equals(signal.type) && pendingSenderId != null && pendingChallenge != null) {
            String secret = store.secretForPeer(pendingSenderId);
            // The secret may have been forgotten since the challenge was sent, so the sender is
            // sent back to pairing.
            if (secret == null) {
                listener.onPairingRequested(pendingSenderId, pendingSenderName);
                return;
            }
            String expected = PairingCrypto.proof(secret, pendingChallenge, pendingSenderId,
                    store.installationId());
            if (!PairingCrypto.matches(expected, signal.string("proof"))) {
                // A wrong proof drops the stored secret and asks for pairing again.
                store.forget(pendingSenderId);
                listener.onPairingRequested(pendingSenderId, pendingSenderName);
                return;
            }
            activeChannel.send(new LocalSignal("authenticated")
                    .put("receiverId", store.installationId())
                    .put("receiverName", store.deviceName()));
            authenticatePendingLocked();
            return;
        }
        // Any other signal, including handshake signals out of order, reaches the Listener only
        // after authentication and is dropped before it.
        if (authenticated) listener.onSignal(signal);
    }

    /**
     * Must be called with the monitor held; the pending identity is copied before it is cleared so
     * the Listener still receives it.
     */
    private void authenticatePendingLocked() {
        String peerId = pendingSenderId;
        String peerName = pendingSenderName;
        clearPendingLocked();
        authenticated = true;
        listener.onAuthenticated(peerId, peerName, activeChannel);
    }

    private void clearPendingLocked() {
        pendingSenderId = null;
        pendingSenderName = null;
        pendingChallenge = null;
    }

    /**
     * Sets closed before closing the server socket so the resulting accept failure is not reported
     * as a disconnect; shutdownNow then interrupts the pool threads.
     */
    @Override
    public synchronized void close() {
        closed = true;
        LocalSignalChannel channel = activeChannel;
        activeChannel = null;
        if (channel != null) channel.close();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    private static final class NoopListener implements LocalSignalChannel.Listener {
        @Override public void onSignal(LocalSignal signal) {}
        @Override public void onClosed(Exception error) {}
    }

    private final class ChannelListener implements LocalSignalChannel.Listener {
        @Override public void onSignal(LocalSignal signal) {
            handle(signal);
        }

        /**
         * Resets all handshake state so the next accepted connection starts again from hello, then
         * notifies the Listener outside the lock.
         */
        @Override public void onClosed(Exception error) {
            synchronized (LocalReceiverServer.this) {
                activeChannel = null;
                authenticated = false;
                clearPendingLocked();
            }
            listener.onDisconnected();
        }
    }
}
