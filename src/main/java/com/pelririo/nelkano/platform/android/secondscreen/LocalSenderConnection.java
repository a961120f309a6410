/*
 * Runs the sending side of the second-screen link to one chosen receiver, reporting progress
 * through Listener.onState. connect opens a TCP socket on a background thread and sends hello with
 * this sender's id and name and the receiver's expected id. The receiver answers either with a
 * challenge, met with a proof from the stored shared secret, or with a paired signal carrying a
 * new secret. Either way, a matching receiver id leads to onAuthenticated and the CONNECTED state.
 * Busy, rejected, incompatible or mismatched replies set a state and close the connection, while
 * other signal types go to onSignal.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One direct connection from this sender to one selected local receiver. */
final class LocalSenderConnection implements AutoCloseable {
    interface Listener {
        void onState(SecondScreenState state, String message);
        void onAuthenticated(LocalSignalChannel channel);
        void onSignal(LocalSignal signal);
        void onClosed();
    }

    /**
     * One thread, so a connect attempt runs off the caller's thread and close can stop it with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nelkano-screen-connect");
        thread.setDaemon(true);
        return thread;
    });
    private final PairingStore store;
    private final SecondScreenDevice device;
    private final Listener listener;
    /**
     * The socket while a connect is in progress, kept so close can close it and end a blocked
     * connect.
     */
    private Socket pendingSocket;
    /**
     * Set once the socket is connected; send and the channel listener read it without locking.
     */
    private volatile LocalSignalChannel channel;
    /**
     * Set by close; after it, failures and channel closure are not reported to the Listener.
     */
    private volatile boolean closed;

    LocalSenderConnection(PairingStore store, SecondScreenDevice device, Listener listener) {
        this.store = store;
        this.device = device;
        this.listener = listener;
    }

    void connect() {
        // Reported on the caller's thread before the background attempt starts.
        listener.onState(SecondScreenState.CONNECTING, "Conectando...");
        executor.execute(() -> {
            Socket candidate = new Socket();
            try {
                // Checks closed and registers the socket in one locked step, so either close sees
                // the socket and closes it, or the attempt sees closed and stops.
                synchronized (this) {
                    if (closed) {
                        candidate.close();
                        return;
                    }
                    pendingSocket = candidate;
                }
                // Gives up after 5,000 milliseconds; a close during the wait ends it with an
                // exception handled below.
                candidate.connect(new InetSocketAddress(device.address, device.port), 5_000);
                candidate.setTcpNoDelay(true);
                LocalSignalChannel opened;
                // Rechecked after connecting because close may have run while connect was blocked.
                synchronized (this) {
                    if (closed) {
                        candidate.close();
                        return;
                    }
                    opened = channel = new LocalSignalChannel(candidate, new ChannelListener());
                    pendingSocket = null;
                }
                // Sent outside the lock; receiverId lets the receiver refuse a hello meant for
                // another device.
                opened.send(new LocalSignal("hello")
                        .put("senderId", store.installationId())
                        .put("senderName", store.deviceName())
                        .put("receiverId", device.id));
            } catch (Exception exception) {
                try {
                    candidate.close();
                } catch (Exception ignored) {
                }
                // A failure caused by close is silent; any other reports ERROR with the exception
                // message and then onClosed.
                if (!closed) {
                    listener.onState(SecondScreenState.ERROR,
                            "No se pudo conectar: " + exception.getMessage());
                    listener.onClosed();
                }
            }
        });
    }

    /**
     * Does nothing before the channel opens or after close.
     */
    void send(LocalSignal signal) {
        LocalSignalChannel current = channel;
        if (current != null) current.send(signal);
    }

    /**
     * Takes and clears both references under the lock, then closes them outside it, so a
     * concurrent connect sees closed and a second call finds nothing left to close.
     */
    @Override
    public void close() {
        LocalSignalChannel current;
        Socket candidate;
        synchronized (this) {
            closed = true;
            current = channel;
            channel = null;
            candidate = pendingSocket;
            pendingSocket = null;
        }
        if (candidate != null) {
            try {
                candidate.close();
            } catch (Exception ignored) {
            }
        }
        if (current != null) current.close();
        executor.shutdownNow();
    }


    private final class ChannelListener implements LocalSignalChannel.Listener {
        @Override public void onSignal(LocalSignal signal) {
            LocalSignalChannel active;
            synchronized (LocalSenderConnection.this) {
                // Signals arriving after close are ignored.
                if (closed) return;
                active = channel;
            }
            if (active == null) return;
            switch (signal.type) {
                case "challenge":
                    // The receiver must name the device that was selected; otherwise the
                    // connection is closed as incompatible before any proof is sent.
                    if (!device.id.equals(signal.string("receiverId"))) {
                        listener.onState(SecondScreenState.INCOMPATIBLE,
                                "Identidad del receptor incorrecta");
                        close();
                        return;
                    }
                    String secret = store.secretForPeer(device.id);
                    if (secret == null) {
                        listener.onState(SecondScreenState.ERROR, "Emparejamiento local perdido");
                        close();
                        return;
                    }
                    // Proof inputs are the secret, the nonce, this sender's id and the receiver's
                    // id, the same order the receiver checks.
                    active.send(new LocalSignal("authenticate").put("proof",
                            PairingCrypto.proof(secret, signal.string("nonce"),
                                    store.installationId(), device.id)));
                    return;
                case "authenticated":
                    if (!device.id.equals(signal.string("receiverId"))) {
                        listener.onState(SecondScreenState.INCOMPATIBLE,
                                "Identidad del receptor incorrecta");
                        close();
                        return;
                    }
                    listener.onAuthenticated(active);
                    listener.onState(SecondScreenState.CONNECTED, "Pantalla conectada");
                    return;
                case "paired":
                    if (!device.id.equals(signal.string("receiverId"))) {
                        listener.onState(SecondScreenState.INCOMPATIBLE,
                                "Identidad del receptor incorrecta");
                        close();
                        return;
                    }
                    // Stores the secret under the receiver id just verified, so the next connect
                    // to this device can answer a challenge.
                    store.remember(signal.string("receiverId"), signal.string("receiverName"),
                            signal.string("secret"));
                    listener.onAuthenticated(active);
                    listener.onState(SecondScreenState.CONNECTED, "Pantalla conectada");
                    return;
                case "busy":
                    listener.onState(SecondScreenState.BUSY, "La pantalla esta ocupada");
                    close();
                    return;
                case "rejected":
                    listener.onState(SecondScreenState.ERROR, "Conexion rechazada");
                    close();
                    return;
                case "incompatible":
                    listener.onState(SecondScreenState.INCOMPATIBLE, "Version incompatible");
                    close();
                    return;
                // Any other type, including one that arrives before authentication, is passed on
                // unchanged.
                default:
                    listener.onSignal(signal);
            }
        }

        @Override public void onClosed(Exception error) {
            // A close started by close() is not reported; an end without an error skips the ERROR
            // state but still calls onClosed.
            if (closed) return;
            if (error != null) {
                listener.onState(SecondScreenState.ERROR,
                        "La conexión con la pantalla se cerró: " + error.getMessage());
            }
            listener.onClosed();
        }
    }
}
