/*
 * Waits, for an invite in SpectatorOperations, until the host's stream reports its session id.
 * Each round first confirms that the grant, the foreground state, the account and the active
 * session still match those captured when the invite started, and throws if any of them differ. It
 * then asks the streaming call for a snapshot, returns a non-blank sessionId, or tries again after
 * 150 ms; the caller bounds the wait with a timeout.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

internal class SpectatorOperationsCallIdLambda(
    private val granted: () -> Boolean,
    private val operations: SpectatorOperations<*>,
    private val uid: Int,
    private val game: SessionState.Active,
    private val who: String
) {
    // Polls the host until it reports a streaming session id, aborting once the invitation is no longer valid.
    suspend operator fun invoke(): String {
        while (true) {
            if (!granted() ||
                !operations.foreground ||
                operations.accountUid() != uid
            ) {
                throw IllegalStateException("La invitación se canceló.")
            }

            val active = operations.sessions.state.value as? SessionState.Active
            if (active?.session != game.session) {
                throw IllegalStateException("La invitación se canceló.")
            }

            val reply = operations.streaming(
                who,
                "streaming.snapshot",
                JSONArray(),
                false
            ) as JSONObject
            // A stream that is not active fails with the snapshot's own message text.
            check(reply.optBoolean("active")) {
                reply.optString("message")
            }

            val id = reply.optString("sessionId")
            if (id.isNotBlank()) {
                return id
            }

            delay(150)
        }
    }
}
