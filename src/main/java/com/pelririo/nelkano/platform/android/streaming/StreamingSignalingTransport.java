/*
 * The two ways a signaling client can reach the host, as reported by its transport().
 */
package com.pelririo.nelkano.platform.android.streaming;

/** How a signaling client reaches the stream host. */
public enum StreamingSignalingTransport {
    HTTP_POLLING,
    WEBSOCKET
}
