/*
 * Session states as plain constants; no transitions are defined here, so callers decide the moves.
 */
package com.pelririo.nelkano.platform.android.streaming;

/** The life of one streaming session. */
public enum StreamingSessionState {
    IDLE,
    PREPARING,
    WAITING_RECEIVER,
    CONNECTING,
    CONNECTED,
    ERROR,
    FINISHED
}
