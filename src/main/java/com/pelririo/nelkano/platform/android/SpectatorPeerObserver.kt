/*
 * Forwards PeerConnection callbacks, which arrive on WebRTC threads, to the receiver. Most of the
 * work is relaunched on the receiver's scope so that its fields change only on that single thread.
 * Local ICE candidates are sent as "ice-candidate" events, incoming tracks are attached, and ICE
 * state changes become user messages.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.webrtc.PeerObserverAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

internal class SpectatorPeerObserver(
    private val receiver: AndroidSpectatorReceiver,
) : PeerObserverAdapter() {
    /**
     * Send failures are ignored so that one lost candidate does not fail the scope. Cancellation
     * is rethrown so that `close` can still stop this coroutine.
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        receiver.scope.launch {
            try {
                receiver.signal("ice-candidate", JSONObject().put("candidate", JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }
    /**
     * A new video track replaces the old one. The sink is removed from the previous track first,
     * so only one track feeds it. Audio starts enabled unless muted.
     */
    override fun onTrack(transceiver: RtpTransceiver) {
        receiver.scope.launch {
            when (val track = transceiver.receiver.track()) {
                is VideoTrack -> {
                    receiver.video?.removeSink(receiver.sink)
                    receiver.video = track
                    track.addSink(receiver.sink)
                    receiver.message("En directo")
                }
                is AudioTrack -> {
                    receiver.audio = track
                    track.setEnabled(!receiver.muted)
                }
            }
        }
    }
    override fun onDataChannel(channel: DataChannel) {
        // Incoming data channels are not used; close them right away.
        receiver.scope.launch {
            channel.close()
            channel.dispose()
        }
    }
    /**
     * Runs directly on the callback thread and only posts messages. States other than FAILED,
     * DISCONNECTED and CONNECTED produce no message.
     */
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        if (state == PeerConnection.IceConnectionState.FAILED) {
            receiver.message("No se pudo conectar con tu amigo. Sal y pídele otra invitación.")
        }
        if (state == PeerConnection.IceConnectionState.DISCONNECTED) receiver.message("Reconectando…")
        if (state == PeerConnection.IceConnectionState.CONNECTED) receiver.message("En directo")
    }
}
