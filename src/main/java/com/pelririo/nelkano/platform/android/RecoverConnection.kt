/*
 * Starts an ICE restart under the signaling lock, then waits until ICE is connected and the remote
 * generation matches the local one.
 */
package com.pelririo.nelkano.platform.android

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun AndroidCableDataPeer.recoverConnection() {
    signaling.withLock {
        ensureLive()
        // A restart is started only when the remote generation matches the local one.
        if (remoteGeneration == generation) {
            // The offering side bumps the generation and sends a new offer; the other side asks
            // its peer to restart.
            if (offered) {
                generation += 1
                peer.restartIce()
                val description = description(true)
                emitDescription("offer", description)
            } else {
                emit(
                    JSONObject()
                        .put("type", "restart")
                        .put("iceGeneration", generation),
                )
            }
        }
    }
    // Polls every 100 ms outside the lock with no bound of its own; the caller's timeout limits
    // it.
    while (!(iceConnected() && remoteGeneration == generation)) delay(100)
}
