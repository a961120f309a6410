/*
 * Carries newline-delimited text signals over one TCP socket in both directions. The constructor
 * starts a daemon thread that reads UTF-8 lines, parses each one and hands it to the listener,
 * while send writes a signal's string form plus a newline under the object's lock. End of stream,
 * a read or write failure, or an explicit close all go through closeWithError, which sets the
 * shared closed flag, closes the socket and calls onClosed only on the first call.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class LocalSignalChannel implements Closeable {
    interface Listener {
        void onSignal(LocalSignal signal);

        void onClosed(Exception error);
    }

    private final Socket socket;
    private final BufferedWriter writer;
    private final Listener listener;
    private final Thread readerThread;
    private volatile boolean closed;

    /**
     * The reader thread starts before the constructor returns, so onSignal can fire before the
     * caller has stored the new channel.
     */
    LocalSignalChannel(Socket socket, Listener listener) throws IOException {
        this.socket = socket;
        this.listener = listener;
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
                StandardCharsets.UTF_8));
        readerThread = new Thread(this::readLoop, "nelkano-screen-signal");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    void send(LocalSignal signal) {
        Exception error = null;
        synchronized (this) {
            if (closed || signal == null) return;
            try {
                writer.write(signal.toString());
                writer.newLine();
                writer.flush();
            } catch (IOException exception) {
                error = exception;
            }
        }
        // Closing runs after the synchronized block is left, so the socket close and the onClosed
        // callback never run while the lock is held.
        if (error != null) closeWithError(error);
    }

    private void readLoop() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The closed check ends the loop after a local close, and a null line means the peer
            // ended the stream.
            while (!closed && (line = reader.readLine()) != null) {
                listener.onSignal(LocalSignal.parse(line));
            }
            // Only the first closeWithError call has any effect: an exception from the reader or
            // listener reaches the catch before the finally runs, so the error is the one
            // reported.
            closeWithError(null);
        } catch (Exception exception) {
            closeWithError(exception);
        } finally {
            closeWithError(null);
        }
    }

    private void closeWithError(Exception error) {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        listener.onClosed(error);
    }

    @Override
    public void close() {
        closeWithError(null);
    }
}
