/*
 * Gives every PeerConnection.Observer callback an empty body, so a subclass overrides only the
 * events it handles and ignores the rest.
 */
package com.pelririo.nelkano.platform.android.webrtc;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/** A PeerConnection.Observer that ignores every event; subclasses override the ones they need. */
public abstract class PeerObserverAdapter implements PeerConnection.Observer {
  @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
  @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
  @Override public void onIceConnectionReceivingChange(boolean receiving) {}
  @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
  /**
   * With this empty body, gathered candidates go nowhere unless a subclass overrides it to send
   * them.
   */
  @Override public void onIceCandidate(IceCandidate candidate) {}
  @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
  @Override public void onAddStream(MediaStream stream) {}
  @Override public void onRemoveStream(MediaStream stream) {}
  @Override public void onDataChannel(DataChannel channel) {}
  @Override public void onRenegotiationNeeded() {}
  /**
   * onAddTrack is the callback a Unified Plan peer uses to report remote tracks; onAddStream
   * belongs to the older stream-based path.
   */
  @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
}
