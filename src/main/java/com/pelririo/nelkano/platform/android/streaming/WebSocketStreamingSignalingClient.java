/*
 * Runs the client side of a JSON-over-WebSocket signaling exchange on one OkHttp socket.
 * createSession installs the Listener, opens the socket through ensureConnected, sends
 * create-session and blocks until the OkHttp callback thread answers through handleMessage. Caller
 * threads and that callback thread share every mutable field under lock, and each blocking step
 * waits on a one-shot CountDownLatch that a callback or failPending releases. Later server
 * messages are dispatched to the Listener. Before createSession, or after closeSession clears the
 * Listener, every message except session-created is dropped.
 */
package com.pelririo.nelkano.platform.android.streaming;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can serve several sessions in turn: closeSession resets the shared state and the
 * next createSession reopens the socket.
 */
public final class WebSocketStreamingSignalingClient implements StreamingSignalingClient {
    private static final String TAG = "NelkanoStreamWs";
    /**
     * Each wait is bounded separately, so createSession can block for about twenty seconds in
     * total: ten to open the socket and ten for the session-created reply.
     */
    private static final long CONNECT_TIMEOUT_MS = 10_000L;
    private static final long CREATE_TIMEOUT_MS = 10_000L;

    private final OkHttpClient httpClient;
    private final String webSocketUrl;
    /**
     * Guards all fields below, which are written both by calling threads and by SocketListener
     * callbacks on OkHttp's thread.
     */
    private final Object lock = new Object();

    private WebSocket socket;
    private Listener listener;
    /**
     * Empty means no session is known yet; normalizeSessionId falls back to this value when a send
     * gets a blank id.
     */
    private String activeSessionId = "";
    /**
     * Each latch is non-null only while a caller is blocked on it; callbacks read it under lock
     * and count it down outside.
     */
    private CountDownLatch connectLatch;
    private CountDownLatch createLatch;
    private Exception connectError;
    private Exception createError;
    private StreamingSessionDescriptor createdSession;
    /**
     * Set by closeSession and read by onClosed to decide whether a close is reported to the
     * listener.
     */
    private boolean explicitDisconnect;

    public WebSocketStreamingSignalingClient(String webSocketUrl) {
        // A null URL is treated like a blank one, so both throw here rather than failing later in
        // Request.Builder.
        String normalized = String.valueOf(webSocketUrl == null ? "" : webSocketUrl).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("La URL de signaling WebSocket es obligatoria");
        }
        this.webSocketUrl = normalized;
        // No read timeout: the signaling socket stays open for the whole session.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public StreamingSignalingTransport transport() {
        return StreamingSignalingTransport.WEBSOCKET;
    }

    @Override
    public StreamingSessionDescriptor createSession(StreamingConfig config, Listener listener) throws Exception {
        Log.d(TAG, "createSession requested url=" + webSocketUrl);
        // Results of any earlier creation are cleared before connecting, so a stale descriptor or
        // error cannot be returned. The listener is installed first so messages arriving right
        // after the socket opens can reach it.
        synchronized (lock) {
            this.listener = listener;
            this.createError = null;
            this.createdSession = null;
            this.explicitDisconnect = false;
        }
        ensureConnected();
        Log.d(TAG, "connected; sending create-session");

        // The latch is published before the message is sent, because the reply can arrive on the
        // callback thread as soon as send returns.
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (lock) {
            createLatch = latch;
        }

        JSONObject message = buildCreateSessionMessage(config);
        sendJson(message);

        // The checks run in order: first a timeout, then an error stored by failPending, then a
        // missing descriptor.
        boolean completed = latch.await(CREATE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        synchronized (lock) {
            createLatch = null;
            if (!completed) {
                throw new IOException("Timeout creando sesion de streaming");
            }
            if (createError != null) {
                Log.e(TAG, "create-session failed", createError);
                throw createError;
            }
            if (createdSession == null) {
                Log.e(TAG, "create-session completed without descriptor");
                throw new IOException("El backend no devolvio la sesion de streaming");
            }
            Log.d(TAG, "create-session ok sessionId=" + createdSession.sessionId);
            return createdSession;
        }
    }

    @Override
    public void sendOffer(String sessionId, SignalSessionDescription description) throws Exception {
        // Produces
        // {"type":"offer","sessionId":"ID","payload":{"offer":{"type":"offer","sdp":"..."}}},
        // where sessionId is dropped when both the argument and activeSessionId are blank.
        JSONObject payload = new JSONObject();
        payload.put("offer", sdpToJson(description));
        sendJson(buildSessionMessage("offer", sessionId, payload));
    }

    @Override
    public void sendIceCandidate(String sessionId, SignalIceCandidate candidate) throws Exception {
        // Same envelope as sendOffer, with type "ice-candidate" and the candidate under
        // payload.candidate.
        JSONObject payload = new JSONObject();
        payload.put("candidate", candidateToJson(candidate));
        sendJson(buildSessionMessage("ice-candidate", sessionId, payload));
    }

    @Override
    public void closeSession(String sessionId, String reason) {
        WebSocket currentSocket;
        synchronized (lock) {
            // This is marked before the close starts so that onClosed for this socket does not
            // report it as a remote close.
            explicitDisconnect = true;
            currentSocket = socket;
        }
        if (currentSocket != null) {
            try {
                JSONObject payload = new JSONObject();
                // A null or blank reason becomes "android_disconnect". If building the JSON fails,
                // the disconnect message is skipped but the socket is still closed.
                payload.put("reason", reason == null || reason.trim().isEmpty()
                        ? "android_disconnect"
                        : reason.trim());
                currentSocket.send(buildSessionMessage("disconnect", sessionId, payload).toString());
            } catch (JSONException ignored) {
            }
            // Code 1000 is the WebSocket normal-closure status.
            currentSocket.close(1000, "android_disconnect");
        }
        // Resets everything except explicitDisconnect, which stays true until the next
        // createSession clears it.
        synchronized (lock) {
            socket = null;
            listener = null;
            activeSessionId = "";
            createdSession = null;
            connectLatch = null;
            createLatch = null;
            connectError = null;
            createError = null;
        }
    }

    /**
     * Any non-null socket counts as connected, so only the first call after a reset opens one.
     */
    private void ensureConnected() throws Exception {
        CountDownLatch latch;
        synchronized (lock) {
            if (socket != null) {
                return;
            }
            connectError = null;
            latch = new CountDownLatch(1);
            connectLatch = latch;
            Request request = new Request.Builder()
                    .url(webSocketUrl)
                    .build();
            Log.d(TAG, "opening websocket " + webSocketUrl);
            // newWebSocket returns at once and the handshake finishes on OkHttp's thread. The
            // socket is stored here, under lock, so that onClosed and onFailure can tell whether
            // an event belongs to the current socket.
            socket = httpClient.newWebSocket(request, new SocketListener());
        }

        // The wait happens outside the lock, because onOpen and failPending must take the lock to
        // find this latch.
        boolean connected = latch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        synchronized (lock) {
            connectLatch = null;
            if (!connected) {
                // Dropping the reference lets the next call try a fresh connection.
                socket = null;
                throw new IOException("Timeout conectando con /ws/stream");
            }
            if (connectError != null) {
                Log.e(TAG, "websocket connect failed", connectError);
                throw connectError;
            }
            // Covers a socket that was released before this check without leaving an error.
            if (socket == null) {
                throw new IOException("No se pudo abrir el WebSocket de streaming");
            }
        }
    }

    private void sendJson(JSONObject message) throws Exception {
        ensureConnected();
        WebSocket currentSocket;
        synchronized (lock) {
            currentSocket = socket;
        }
        // send returns false when OkHttp cannot enqueue the text, for example once the socket is
        // closing. That case is reported the same way as having no socket.
        if (currentSocket == null || !currentSocket.send(message.toString())) {
            throw new IOException("No se pudo enviar el mensaje de signaling");
        }
        Log.d(TAG, "sent " + message.optString("type", ""));
    }

    /**
     * Yields {"type":"create-session","payload":{"config":{width,height,fps,...}}}. There is no
     * sessionId, since the server assigns it.
     */
    private JSONObject buildCreateSessionMessage(StreamingConfig config) throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject cfg = new JSONObject();
        cfg.put("width", config.width);
        cfg.put("height", config.height);
        cfg.put("fps", config.fps);
        cfg.put("videoBitrateKbps", config.videoBitrateKbps);
        cfg.put("audioSampleRateHz", config.audioSampleRateHz);
        cfg.put("audioChannelCount", config.audioChannelCount);
        payload.put("config", cfg);

        JSONObject message = new JSONObject();
        message.put("type", "create-session");
        message.put("payload", payload);
        return message;
    }

    /**
     * sessionId and payload are included only when present, so a message can be just
     * {"type":"disconnect"}.
     */
    private JSONObject buildSessionMessage(String type, String sessionId, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        String normalizedSessionId = normalizeSessionId(sessionId);
        if (!normalizedSessionId.isEmpty()) {
            message.put("sessionId", normalizedSessionId);
        }
        if (payload != null) {
            message.put("payload", payload);
        }
        return message;
    }

    /**
     * Ids are trimmed and uppercased the same way incoming ids are, so " ab12 " is sent as "AB12".
     * A blank id falls back to the last id the server sent.
     */
    private String normalizeSessionId(String sessionId) {
        String normalized = String.valueOf(sessionId == null ? "" : sessionId)
                .trim()
                .toUpperCase();
        if (!normalized.isEmpty()) {
            return normalized;
        }
        synchronized (lock) {
            return activeSessionId;
        }
    }

    /**
     * A null description or type yields type "offer", and a null sdp yields "". A type such as "
     * OFFER" is sent as "offer".
     */
    private static JSONObject sdpToJson(SignalSessionDescription description) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", String.valueOf(description == null || description.type == null ? "offer" : description.type)
                .trim()
                .toLowerCase());
        json.put("sdp", String.valueOf(description == null || description.sdp == null ? "" : description.sdp));
        return json;
    }

    /**
     * A null candidate yields sdpMid JSON null, sdpMLineIndex 0 and an empty candidate string.
     */
    private static JSONObject candidateToJson(SignalIceCandidate candidate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdpMid", candidate == null ? JSONObject.NULL : candidate.sdpMid);
        json.put("sdpMLineIndex", candidate == null ? 0 : candidate.sdpMLineIndex);
        json.put("candidate", String.valueOf(candidate == null || candidate.candidate == null ? "" : candidate.candidate));
        return json;
    }

    /**
     * The same error is stored for both waits, so whichever of ensureConnected or createSession is
     * blocked rethrows it. The listener is also told. Latches and the listener are used outside
     * the lock so listener code does not run while holding it.
     */
    private void failPending(Exception error) {
        CountDownLatch currentConnectLatch;
        CountDownLatch currentCreateLatch;
        Listener currentListener;
        synchronized (lock) {
            connectError = error;
            createError = error;
            currentConnectLatch = connectLatch;
            currentCreateLatch = createLatch;
            currentListener = listener;
        }
        if (currentConnectLatch != null) {
            currentConnectLatch.countDown();
        }
        if (currentCreateLatch != null) {
            currentCreateLatch.countDown();
        }
        if (currentListener != null) {
            currentListener.onSignalingError(error.getMessage(), error);
        }
    }

    /**
     * Runs on the OkHttp callback thread for each text frame that parsed as JSON.
     */
    private void handleMessage(JSONObject message) {
        String type = message.optString("type", "").trim();
        String sessionId = message.optString("sessionId", "").trim().toUpperCase();
        Log.d(TAG, "handleMessage type=" + type + " sessionId=" + sessionId);
        JSONObject payload = message.optJSONObject("payload");

        // This message is handled before the listener check, because it completes the blocked
        // createSession rather than notifying the listener. A reply without a session object fails
        // every pending wait.
        if ("session-created".equals(type)) {
            JSONObject sessionJson = payload == null ? null : payload.optJSONObject("session");
            if (sessionJson == null) {
                failPending(new IOException("Respuesta session-created invalida"));
                return;
            }
            // The id inside the session object wins; the top-level sessionId is only the default.
            StreamingSessionDescriptor session = new StreamingSessionDescriptor(
                    sessionJson.optString("sessionId", sessionId).trim().toUpperCase(),
                    sessionJson.optString("pin", "").trim(),
                    sessionJson.optString("token", "").trim(),
                    sessionJson.optString("joinUri", "").trim()
            );
            CountDownLatch currentCreateLatch;
            synchronized (lock) {
                activeSessionId = session.sessionId;
                createdSession = session;
                currentCreateLatch = createLatch;
            }
            if (currentCreateLatch != null) {
                currentCreateLatch.countDown();
            }
            return;
        }

        Listener currentListener;
        // Any other message carrying an id updates the id that later blank-id sends use, even when
        // no listener is set.
        synchronized (lock) {
            if (!sessionId.isEmpty()) {
                activeSessionId = sessionId;
            }
            currentListener = listener;
        }
        if (currentListener == null) {
            return;
        }

        if ("session-update".equals(type)) {
            String status = payload == null ? "" : payload.optString("status", "").trim();
            // Only the "waiting" status reaches the listener; other statuses are dropped.
            if ("waiting".equalsIgnoreCase(status)) {
                currentListener.onReceiverWaiting();
            }
            return;
        }

        if ("answer".equals(type)) {
            JSONObject answerJson = payload == null ? null : payload.optJSONObject("answer");
            if (answerJson == null) {
                currentListener.onSignalingError("Mensaje answer sin payload.answer", null);
                return;
            }
            // The answer is delivered before any candidates bundled with it, so the listener
            // always receives them in that order.
            currentListener.onRemoteAnswer(new SignalSessionDescription(
                    answerJson.optString("type", "answer").trim().toLowerCase(),
                    answerJson.optString("sdp", "")
            ));
            JSONArray candidates = payload.optJSONArray("candidates");
            if (candidates != null) {
                Log.d(TAG, "answer includes candidates count=" + candidates.length());
                for (int i = 0; i < candidates.length(); i++) {
                    JSONObject candidate = candidates.optJSONObject(i);
                    // Array entries that are not objects are skipped, and the rest are still
                    // delivered.
                    if (candidate == null) {
                        continue;
                    }
                    currentListener.onRemoteIceCandidate(new SignalIceCandidate(
                            candidate.isNull("sdpMid") ? null : candidate.optString("sdpMid", null),
                            candidate.optInt("sdpMLineIndex", 0),
                            candidate.optString("candidate", "")
                    ));
                }
            }
            return;
        }

        if ("ice-candidate".equals(type)) {
            JSONObject candidateJson = payload == null ? null : payload.optJSONObject("candidate");
            // Unlike an answer without its object, a candidate message without one is dropped
            // without an error.
            if (candidateJson == null) {
                return;
            }
            currentListener.onRemoteIceCandidate(new SignalIceCandidate(
                    candidateJson.isNull("sdpMid") ? null : candidateJson.optString("sdpMid", null),
                    candidateJson.optInt("sdpMLineIndex", 0),
                    candidateJson.optString("candidate", "")
            ));
            return;
        }

        // An empty or missing reason is replaced with a fixed text, so the listener never gets a
        // blank reason.
        if ("disconnect".equals(type)) {
            String reason = payload == null ? "" : payload.optString("reason", "").trim();
            currentListener.onSessionClosed(reason.isEmpty() ? "Sesion cerrada" : reason);
            return;
        }

        // Message types not matched above, including unknown ones, fall through and are ignored.
        if ("error".equals(type)) {
            String reason = payload == null ? "" : payload.optString("message", "").trim();
            currentListener.onSignalingError(reason.isEmpty() ? "Error de signaling" : reason, null);
        }
    }

    /**
     * Callbacks arrive on OkHttp's thread and hand results back to waiting callers through the
     * shared latches.
     */
    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "onOpen code=" + (response == null ? "none" : response.code()));
            CountDownLatch currentConnectLatch;
            synchronized (lock) {
                currentConnectLatch = connectLatch;
            }
            if (currentConnectLatch != null) {
                currentConnectLatch.countDown();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Raw messages carry session pin and token, so only the size is logged.
            Log.d(TAG, "onMessage chars=" + String.valueOf(text).length());
            // A frame that is not a JSON object fails every pending wait and reports a signaling
            // error, the same way a transport failure does.
            try {
                handleMessage(new JSONObject(String.valueOf(text)));
            } catch (JSONException jsonError) {
                failPending(new IOException("Mensaje de signaling invalido", jsonError));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.d(TAG, "onClosing code=" + code + " reason=" + reason);
            // Echoing the peer's close code completes the close handshake, after which onClosed
            // runs.
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.d(TAG, "onClosed code=" + code + " reason=" + reason + " explicit=" + explicitDisconnect);
            boolean explicitClose;
            Listener currentListener;
            synchronized (lock) {
                if (socket != webSocket) {
                    return;
                }
                explicitClose = explicitDisconnect;
                socket = null;
                currentListener = listener;
            }
            // A close started by closeSession is not reported. A close from a socket that is no
            // longer the current one is ignored.
            if (!explicitClose && currentListener != null) {
                currentListener.onSessionClosed(
                        reason == null || reason.trim().isEmpty() ? "Socket cerrado" : reason.trim()
                );
            }
        }

        /**
         * Events from a socket that is no longer current are ignored here as well.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "onFailure response=" + (response == null ? "none" : response.code()), t);
            synchronized (lock) {
                if (socket != webSocket) {
                    return;
                }
                socket = null;
            }
            // Throwables that are not Exceptions are wrapped so that the waiting callers can
            // rethrow them as an Exception.
            failPending(t instanceof Exception ? (Exception) t : new IOException("Fallo en WebSocket", t));
        }
    }
}
