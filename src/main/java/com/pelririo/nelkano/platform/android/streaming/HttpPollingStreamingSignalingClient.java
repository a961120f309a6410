/*
 * Runs streaming signaling over plain HTTP. createSession posts the device and config to /session,
 * stores the returned session id and event cursor, and starts a daemon thread. That thread polls
 * /events and passes answers, ICE candidates, receiver-waiting and disconnect events to the
 * Listener. Offers and candidates are posted to /event. closeSession stops polling and posts a
 * disconnect and then /session/end. Every request goes through authorized and parseResponse, so it
 * carries the current bearer token when one exists and fails unless the server replies with a 2xx
 * status and "ok": true.
 */
package com.pelririo.nelkano.platform.android.streaming;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpPollingStreamingSignalingClient implements StreamingSignalingClient {
    private static final String TAG = "NelkanoStreamHttp";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final String endpoint;
    /**
     * This is called again for every request, so a token that changes between calls is picked up
     * without rebuilding the client.
     */
    private final Callable<String> bearerToken;
    private final JSONObject device;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Listener listener;
    /**
     * This stays empty until createSession succeeds. It is used in the poll URL and as the
     * fallback in normalizeSessionId.
     */
    private volatile String activeSessionId = "";
    /**
     * This is sent as "since", so each poll asks only for events after the last cursor the server
     * reported.
     */
    private volatile long cursor = 0L;
    /**
     * This holds the thread that currently owns polling. A loop whose thread is no longer this
     * value exits, which lets a new thread retire the old one.
     */
    private volatile Thread pollThread;

    public HttpPollingStreamingSignalingClient(String endpoint, Callable<String> bearerToken, JSONObject device) {
        // Only one trailing slash is removed, so that endpoint + "/session" does not contain "//".
        String normalized = String.valueOf(endpoint == null ? "" : endpoint).trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("La URL HTTP de signaling es obligatoria");
        }
        this.endpoint = normalized;
        this.bearerToken = bearerToken == null ? () -> "" : bearerToken;
        this.device = device == null ? new JSONObject() : device;
        // Redirects are not followed, so a 3xx reply reaches parseResponse and fails as
        // unsuccessful. The timeouts bound each poll to about 10 seconds to connect and 15 seconds
        // to read.
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public StreamingSignalingTransport transport() {
        return StreamingSignalingTransport.HTTP_POLLING;
    }

    @Override
    public StreamingSessionDescriptor createSession(StreamingConfig config, Listener listener) throws Exception {
        // With an empty token the call fails before any network request is made.
        String token = currentToken();
        if (token.isEmpty()) {
            throw new IOException("Inicia sesion en Nelkano para transmitir");
        }
        // The listener is assigned before the request, so handleEvent can deliver events as soon
        // as polling starts.
        this.listener = listener;

        JSONObject body = new JSONObject();
        body.put("device", device);
        JSONObject configJson = new JSONObject();
        configJson.put("width", config.width);
        configJson.put("height", config.height);
        configJson.put("fps", config.fps);
        configJson.put("videoBitrateKbps", config.videoBitrateKbps);
        configJson.put("audioSampleRateHz", config.audioSampleRateHz);
        configJson.put("audioChannelCount", config.audioChannelCount);
        body.put("config", configJson);

        JSONObject response = post("/session", body);
        JSONObject sessionJson = response.optJSONObject("session");
        if (sessionJson == null) {
            throw new IOException(response.optString("message", "El backend no devolvio la sesion"));
        }
        // The session id is uppercased to match what normalizeSessionId produces for later calls.
        StreamingSessionDescriptor descriptor = new StreamingSessionDescriptor(
                sessionJson.optString("sessionId", "").trim().toUpperCase(),
                sessionJson.optString("pin", "").trim(),
                sessionJson.optString("token", "").trim(),
                sessionJson.optString("joinUri", "").trim());
        if (descriptor.sessionId.isEmpty()) {
            throw new IOException("La sesion HTTP de streaming no es valida");
        }
        // The id and the cursor must be set before running is set and polling starts, because the
        // first poll reads both.
        activeSessionId = descriptor.sessionId;
        // The cursor comes from the top-level response, not from the session object, and defaults
        // to 0.
        cursor = response.optLong("cursor", 0L);
        running.set(true);
        startPolling();
        return descriptor;
    }

    @Override
    public void sendOffer(String sessionId, SignalSessionDescription offer) throws Exception {
        JSONObject body = new JSONObject();
        body.put("type", "offer");
        // A null or blank id falls back to the session created by createSession.
        body.put("sessionId", normalizeSessionId(sessionId));
        JSONObject payload = new JSONObject();
        payload.put("offer", sdpToJson(offer));
        body.put("payload", payload);
        post("/event", body);
    }

    @Override
    public void sendIceCandidate(String sessionId, SignalIceCandidate candidate) throws Exception {
        JSONObject body = new JSONObject();
        body.put("type", "ice-candidate");
        body.put("sessionId", normalizeSessionId(sessionId));
        JSONObject payload = new JSONObject();
        payload.put("candidate", candidateToJson(candidate));
        body.put("payload", payload);
        post("/event", body);
    }

    @Override
    public void closeSession(String sessionId, String reason) {
        // Clearing running first makes the poll loop stop at its next check and suppresses the
        // error reports that close-time failures would otherwise trigger.
        running.set(false);
        try {
            JSONObject disconnect = new JSONObject();
            disconnect.put("type", "disconnect");
            disconnect.put("sessionId", normalizeSessionId(sessionId));
            JSONObject payload = new JSONObject();
            payload.put("reason", reason == null || reason.trim().isEmpty() ? "android_disconnect" : reason.trim());
            disconnect.put("payload", payload);
            post("/event", disconnect);
            // Both posts share one try block, so if the disconnect post throws, /session/end is
            // not sent. Every failure here is swallowed.
            post("/session/end", new JSONObject().put("sessionId", normalizeSessionId(sessionId)));
        } catch (Exception ignored) {
        }
        // Clearing the listener makes handleEvent drop events from a poll that is still in flight.
        // The poll thread is not interrupted; it ends at its next loop check.
        listener = null;
        activeSessionId = "";
    }

    private void startPolling() {
        Thread thread = new Thread(() -> {
            int failures = 0;
            while (running.get() && pollThread == Thread.currentThread()) {
                try {
                    JSONObject response = get("/events?sessionId=" + activeSessionId + "&since=" + cursor + "&target=android");
                    // The request may block for seconds. If another thread took over meanwhile,
                    // this response is discarded.
                    if (pollThread != Thread.currentThread()) {
                        return;
                    }
                    failures = 0;
                    // Math.max keeps the cursor from moving backwards, and a missing cursor keeps
                    // the current value.
                    cursor = Math.max(cursor, response.optLong("cursor", cursor));
                    JSONArray events = response.optJSONArray("events");
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject event = events.optJSONObject(i);
                            if (event != null) {
                                handleEvent(event);
                            }
                        }
                    }
                    // After a successful poll the thread waits 700 ms before polling again.
                    Thread.sleep(700L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception exception) {
                    if (pollThread != Thread.currentThread()) {
                        return;
                    }
                    failures++;
                    Log.e(TAG, "poll failed", exception);
                    String message = exception.getMessage() == null ? "" : exception.getMessage();
                    // A missing session is detected from the server's message text, which
                    // parseResponse places in the exception. That case stops polling and reports a
                    // closed session rather than an error.
                    if (message.toLowerCase(Locale.ROOT).contains("sesion de streaming no encontrada")) {
                        running.set(false);
                        Listener current = listener;
                        if (current != null) {
                            current.onSessionClosed(message);
                        }
                        return;
                    }
                    // Errors are only reported after several consecutive failures.
                    Listener current = failures >= 5 ? listener : null;
                    // failures resets after each success. The fifth consecutive failure and every
                    // later one, 1400 ms apart, are reported, but not once closeSession has
                    // cleared running.
                    if (current != null && running.get()) {
                        current.onSignalingError(message, exception);
                    }
                    try {
                        Thread.sleep(1400L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "nelkano-stream-http-poll");
        // As a daemon thread it does not keep the process alive.
        thread.setDaemon(true);
        // The new thread is published before the old one is interrupted, so the old loop sees that
        // it no longer owns polling.
        Thread previous = pollThread;
        pollThread = thread;
        if (previous != null) {
            previous.interrupt();
        }
        thread.start();
    }

    private void handleEvent(JSONObject event) {
        // Reading the listener once keeps a concurrent closeSession from nulling it halfway
        // through dispatch.
        Listener current = listener;
        if (current == null) {
            return;
        }
        String type = event.optString("type", "").trim();
        JSONObject payload = event.optJSONObject("payload");
        // An answer may carry a bundled candidates array. Those candidates are delivered after the
        // answer itself.
        if ("answer".equals(type)) {
            JSONObject answer = payload == null ? null : payload.optJSONObject("answer");
            if (answer != null) {
                current.onRemoteAnswer(new SignalSessionDescription(
                        answer.optString("type", "answer").trim().toLowerCase(),
                        answer.optString("sdp", "")));
            }
            JSONArray candidates = payload == null ? null : payload.optJSONArray("candidates");
            if (candidates != null) {
                for (int i = 0; i < candidates.length(); i++) {
                    JSONObject candidate = candidates.optJSONObject(i);
                    if (candidate != null) {
                        current.onRemoteIceCandidate(jsonToCandidate(candidate));
                    }
                }
            }
        } else if ("ice-candidate".equals(type)) {
            JSONObject candidate = payload == null ? null : payload.optJSONObject("candidate");
            if (candidate != null) {
                current.onRemoteIceCandidate(jsonToCandidate(candidate));
            }
        } else if ("receiver-waiting".equals(type)) {
            current.onReceiverWaiting();
        } else if ("disconnect".equals(type)) {
            String reason = payload == null ? "" : payload.optString("reason", "").trim();
            // These two reasons mean the receiver went away while the session stays open, so they
            // are reported as waiting rather than closed.
            if ("receiver_disconnect".equals(reason) || "receiver_reset".equals(reason)) {
                current.onReceiverWaiting();
                return;
            }
            // A blank reason becomes a default message. Event types not matched above are ignored.
            current.onSessionClosed(reason.isEmpty() ? "Sesion cerrada" : reason);
        }
    }

    private JSONObject get(String path) throws Exception {
        Request.Builder builder = authorized(new Request.Builder().url(endpoint + path).get());
        // try-with-resources closes the response and its body after parsing.
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            return parseResponse(response);
        }
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        // A null body is sent as "{}".
        RequestBody requestBody = RequestBody.create(String.valueOf(body == null ? "{}" : body.toString()), JSON);
        Request.Builder builder = authorized(new Request.Builder().url(endpoint + path).post(requestBody));
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            return parseResponse(response);
        }
    }

    private Request.Builder authorized(Request.Builder builder) throws Exception {
        builder.header("Accept", "application/json");
        String token = currentToken();
        if (!token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    private String currentToken() throws Exception {
        String value = bearerToken.call();
        return value == null ? "" : value.trim();
    }

    /**
     * An empty body is parsed as {}. A body that is not JSON makes the JSONObject constructor
     * throw. A 200 reply with {"ok":false,"message":"x"} throws IOException("x"), and a 500 reply
     * with an empty body throws "HTTP 500".
     */
    private JSONObject parseResponse(Response response) throws Exception {
        String body = response.body() == null ? "" : response.body().string();
        JSONObject json = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
        if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
            throw new IOException(json.optString("message", "HTTP " + response.code()));
        }
        return json;
    }

    private String normalizeSessionId(String sessionId) {
        // An example is " ab12 " becoming "AB12".
        String normalized = String.valueOf(sessionId == null ? "" : sessionId).trim().toUpperCase();
        return normalized.isEmpty() ? activeSessionId : normalized;
    }

    private static JSONObject sdpToJson(SignalSessionDescription description) throws Exception {
        JSONObject json = new JSONObject();
        json.put("type", String.valueOf(description == null || description.type == null ? "offer" : description.type).trim().toLowerCase());
        json.put("sdp", String.valueOf(description == null || description.sdp == null ? "" : description.sdp));
        return json;
    }

    private static JSONObject candidateToJson(SignalIceCandidate candidate) throws Exception {
        JSONObject json = new JSONObject();
        // A null candidate is sent as a JSON null sdpMid, index 0 and empty candidate text.
        json.put("sdpMid", candidate == null ? JSONObject.NULL : candidate.sdpMid);
        json.put("sdpMLineIndex", candidate == null ? 0 : candidate.sdpMLineIndex);
        json.put("candidate", String.valueOf(candidate == null || candidate.candidate == null ? "" : candidate.candidate));
        return json;
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so both yield a null sdpMid. A
     * missing index becomes 0.
     */
    private static SignalIceCandidate jsonToCandidate(JSONObject json) {
        return new SignalIceCandidate(
                json.isNull("sdpMid") ? null : json.optString("sdpMid", null),
                json.optInt("sdpMLineIndex", 0),
                json.optString("candidate", ""));
    }
}
