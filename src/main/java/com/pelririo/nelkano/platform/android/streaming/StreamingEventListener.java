/*
 * A callback for streaming session state changes that carries the session descriptor, statistics
 * and a message.
 */
package com.pelririo.nelkano.platform.android.streaming;

public interface StreamingEventListener {
    void onStreamingStateChanged(
            StreamingSessionState state,
            StreamingSessionDescriptor sessionDescriptor,
            StreamingStats stats,
            String message);
}
