/*
 * Exposes the webrtc package's SimpleSdpObserver in this package unchanged.
 */
package com.pelririo.nelkano.platform.android.streaming;

public class SimpleSdpObserver extends com.pelririo.nelkano.platform.android.webrtc.SimpleSdpObserver {
}
