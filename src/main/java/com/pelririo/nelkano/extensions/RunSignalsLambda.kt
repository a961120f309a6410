/*
 * Sends an attempt's signals to the relay one at a time, in list order. Each signal is checked for
 * a known type and then wrapped in an envelope carrying the attempt's session id, nonce, sender
 * uid and role.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

internal class RunSignalsLambda(
    private val attempt: FriendCableRendezvous.Attempt
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (serialized in attempt.signals) {
            // Runs before every send rather than once up front, so it sees state changes made
            // while earlier relay calls were suspended.
            attempt.checkCurrent()
            // Malformed JSON throws from the JSONObject constructor before this signal is sent.
            val type = JSONObject(serialized).optString("type")
            // An unknown type stops the whole loop: signals sent before it stay sent and later
            // ones are skipped.
            if (type !in FriendCableRendezvous.SignalKinds) throw IllegalArgumentException("invalid-cable-signal")
            // The serialized string is forwarded unchanged inside the payload, not the parsed
            // object.
            attempt.relay.call(
                attempt.owner,
                "online.send",
                JSONArray().put(
                    JSONObject()
                        .put("type", attempt.room.signalType)
                        .put(
                            "payload",
                            JSONObject()
                                .put("sessionId", attempt.sessionId)
                                .put("nonce", attempt.nonce)
                                .put("fromUid", attempt.uid)
                                .put("fromRole", attempt.role)
                                .put("signal", serialized)
                        )
                )
            )
        }
    }
}
