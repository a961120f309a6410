package com.pelririo.nelkano.extensions

import kotlinx.coroutines.delay
import org.json.JSONObject

/** Polls the relay until it reports the connected state. */
internal suspend fun FriendCableRendezvous.Attempt.attemptAwaitConnected(): JSONObject {
    // This loops with no limit, so it only returns once the relay reports "connected" or poll
    // throws.
    while (true) {
        val response = poll()
        if (response.optString("state") == "connected") return response
        delay(50)
    }
}
