/*
 * Immutable value that createSession returns; its sessionId is the key that the client's send and
 * close calls take.
 */
package com.pelririo.nelkano.platform.android.streaming;

/** The session the stream host created: its id, the viewer pin, its token and the join link. */
public final class StreamingSessionDescriptor {
    public final String sessionId;
    public final String pin;
    public final String token;
    public final String joinUri;

    public StreamingSessionDescriptor(String sessionId, String pin, String token, String joinUri) {
        this.sessionId = sessionId;
        this.pin = pin;
        this.token = token;
        this.joinUri = joinUri;
    }
}
