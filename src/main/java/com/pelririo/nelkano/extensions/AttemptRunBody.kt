package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.domain.CableIceServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Drives signaling for a created peer until its channel opens, then keeps polling. */
internal suspend fun FriendCableRendezvous.Attempt.runBody(
    scope: CoroutineScope,
    created: CableDataPeer,
    connected: JSONObject,
    servers: List<CableIceServer>,
) {
    // The signal pump is started before the channel opens, so signals queued while the handshake
    // runs are sent rather than held.
    scope.launch { runSignalPump(this@runBody) }

    val opening = scope.async { openChannel(created, servers) }

    // Only the host side creates the offer; the other side answers from the events it receives.
    if (role == "host") created.offer()
    processEvents(connected)
    while (!opening.isCompleted) {
        processEvents(poll())
        // Poll quickly while the handshake is still in progress.
        delay(25)
    }
    // checkCurrent runs after the channel opens so a superseded attempt does not complete ready.
    opening.await(); checkCurrent()

    // The flag is true for the non-host side.
    ready.complete(FriendCableRendezvous.Connection(
        created,
        nonce,
        role != "host",
        { leave() },
    ))
    // Keep polling after readiness so later relay events are still processed.
    while (scope.isActive) { processEvents(poll()); delay(100) }
}
