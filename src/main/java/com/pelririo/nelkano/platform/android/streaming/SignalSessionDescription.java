/*
 * Holds an SDP type such as offer or answer together with its SDP text.
 */
package com.pelririo.nelkano.platform.android.streaming;

public final class SignalSessionDescription {
    public final String type;
    public final String sdp;

    public SignalSessionDescription(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
