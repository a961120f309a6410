/*
 * Runs the viewer's signaling loop against the stream host's event endpoint. Its state is shared
 * through the receiver: peer holds the connection, remoteReady and pending hold back candidates
 * that arrive before the remote offer, and closed is checked between polls and between events to
 * end the loop. The cursor from each reply is kept, so every poll asks only for newer events. Any
 * failure other than cancellation ends the loop and is shown as a message, unless the receiver was
 * already closed.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.platform.android.streaming.StreamingIceConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Joins the sender's stream as its viewer: builds the peer (SpectatorPeerObserver posts this
 * side's candidates and attaches the tracks), then polls the session's signaling events every
 * 700 ms, answers the sender's offer and applies its candidates until the receiver is closed.
 */
internal suspend fun startSpectator(receiver: AndroidSpectatorReceiver) {
    try {
        // The account's ICE servers, or none when the endpoint cannot be read.
        val ice = try {
            StreamingIceConfig.fromEndpointJson(
                receiver.account.spectatorRequest(receiver.uid, "GET", "/api/nelkano/stream/ice-config", null),
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being treated as an
            // unreadable endpoint.
            throw error
        } catch (error: Exception) {
            // The build config carries no ICE servers, so the peer then gathers host candidates
            // only.
            StreamingIceConfig.fromBuildConfig()
        }
        val peer = receiver.rtc.factory().createPeerConnection(
            PeerConnection.RTCConfiguration(ice.iceServers()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            SpectatorPeerObserver(receiver),
        ) ?: error("No se pudo crear la conexión")
        receiver.peer = peer
        var cursor = 0L
        while (!receiver.closed.get()) {
            val reply = receiver.account.spectatorRequest(
                receiver.uid,
                "GET",
                "${receiver.endpoint}/events?sessionId=${receiver.sessionId}&since=$cursor&target=receiver",
                null,
            )
            // maxOf keeps the cursor from moving back when a reply carries an older cursor or none
            // at all; for example, a cursor of 12 with a reply of 9 stays at 12.
            cursor = maxOf(cursor, reply.optLong("cursor", cursor))
            val events = reply.optJSONArray("events")
            // A reply without events gives zero iterations, and the loop just waits for the next
            // poll.
            for (index in 0 until (events?.length() ?: 0)) {
                if (receiver.closed.get()) return
                val event = events!!.getJSONObject(index)
                // A missing payload becomes an empty object, so the getJSONObject calls below
                // throw and end the session through the outer catch.
                val payload = event.optJSONObject("payload") ?: JSONObject()
                when (event.optString("type")) {
                    "offer" -> {
                        val offer = payload.getJSONObject("offer")
                        // The offer must be the remote description before createAnswer can run,
                        // and the answer is set locally before it is signalled back.
                        with(receiver) { peer.setDescription(SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")), true) }
                        receiver.remoteReady = true
                        // Candidates that came before the offer are applied once it is set.
                        receiver.pending.forEach(peer::addIceCandidate)
                        receiver.pending.clear()
                        val answer = with(receiver) { peer.createAnswer() }
                        with(receiver) { peer.setDescription(answer, false) }
                        receiver.signal(
                            "answer",
                            JSONObject().put("answer", JSONObject().put("type", "answer").put("sdp", answer.description)),
                        )
                    }
                    "ice-candidate" -> {
                        val value = payload.getJSONObject("candidate")
                        val candidate = IceCandidate(
                            value.optString("sdpMid"),
                            value.optInt("sdpMLineIndex"),
                            value.getString("candidate"),
                        )
                        // WebRTC rejects candidates added before a remote description exists, so
                        // until the offer has been applied they wait in pending.
                        if (receiver.remoteReady) peer.addIceCandidate(candidate) else receiver.pending += candidate
                    }
                    "disconnect" -> {
                        receiver.message("La emisión ha terminado.")
                        return
                    }
                }
            }
            // Poll interval between event requests.
            delay(700)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Errors raised after the receiver was closed are expected during shutdown and are not
        // shown.
        if (!receiver.closed.get()) receiver.message(error.message ?: "No se pudo conectar con la emisión.")
    }
}
