/*
 * Opens a game session from a config path, or from a directory staged for a nonce, and confirms
 * that session became active. It then asks the session owner for continuous mode under a key tied
 * to that session, and a background coroutine withdraws the request once another session, or none,
 * is active.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GbaLocalLinkPrototypeLaunch(
    private val sessions: SessionOwner,
    private val prepare: suspend (String) -> GameDescriptor,
    private val scope: CoroutineScope,
    private val staging: (suspend (String) -> String)? = null
) {
    /**
     * Throws IllegalArgumentException when no staging function was supplied.
     */
    suspend fun prepareDirectory(nonce: String): String =
        requireNotNull(staging) { "Prototype staging is unavailable" }(nonce)

    suspend fun openNonce(nonce: String) = open(prepareDirectory(nonce))

    suspend fun open(configPath: String) {
        val descriptor = prepare(configPath)
        sessions.open(descriptor)
        val active = sessions.state.value as? SessionState.Active
        // Fails with IllegalStateException when the state is not Active or holds a different game.
        check(active?.game?.id == descriptor.id) { "No se pudo abrir el prototipo de cable local." }
        val session = requireNotNull(active).session
        // The key embeds the session id, so the later release names this same request.
        val owner = "gba-local-link-prototype:${session.id}"
        sessions.requestContinuous(owner, true)
        // Keep the continuous request until this session is no longer the active one.
        scope.launch {
            // The finally block also withdraws the request if the scope is cancelled before the
            // session changes.
            try { sessions.state.first { (it as? SessionState.Active)?.session != session } }
            finally { sessions.requestContinuous(owner, false) }
        }
    }
}
