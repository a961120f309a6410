/*
 * Plain value that carries the mid, m-line index and candidate line of one ICE candidate between
 * the peer and a signaling client, with no checks on its fields.
 */
package com.pelririo.nelkano.platform.android.streaming;

/** One ICE candidate as it is sent over signaling. */
public final class SignalIceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public SignalIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
