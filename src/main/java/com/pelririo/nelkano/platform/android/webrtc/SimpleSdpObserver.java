/*
 * Implements every SdpObserver callback as an empty method, so a subclass overrides only the
 * callbacks it needs and the rest are ignored.
 */
package com.pelririo.nelkano.platform.android.webrtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** No-op SdpObserver to reduce repeated callback boilerplate. */
public class SimpleSdpObserver implements SdpObserver {
  @Override public void onCreateSuccess(SessionDescription sdp) {}
  @Override public void onSetSuccess() {}
  @Override public void onCreateFailure(String error) {}
  @Override public void onSetFailure(String error) {}
}
