/*
 * The contract between a streaming sender and the stream host. createSession registers a Listener
 * and returns the descriptor whose sessionId the send and close calls take, so it comes first, and
 * the host's messages come back through that listener. The offer and candidate sends may throw,
 * while closeSession declares no exceptions.
 */
package com.pelririo.nelkano.platform.android.streaming;

/** The signaling side of a streaming session: creates it on the host and carries offer, answer and candidates. */
public interface StreamingSignalingClient {
    StreamingSignalingTransport transport();

    StreamingSessionDescriptor createSession(StreamingConfig config, Listener listener) throws Exception;

    void sendOffer(String sessionId, SignalSessionDescription offer) throws Exception;

    void sendIceCandidate(String sessionId, SignalIceCandidate candidate) throws Exception;

    void closeSession(String sessionId, String reason);

    /** What the host sends back for the session. */
    interface Listener {
        void onRemoteAnswer(SignalSessionDescription sessionDescription);

        void onRemoteIceCandidate(SignalIceCandidate candidate);

        void onReceiverWaiting();

        void onSessionClosed(String reason);

        void onSignalingError(String message, Throwable throwable);
    }
}
