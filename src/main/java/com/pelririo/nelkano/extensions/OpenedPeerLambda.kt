/*
 * Waits for a newly created data peer to open, and on timeout may replace the timeout with a
 * clearer error. The attempt's room and the server list decide which error is raised.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.domain.CableIceServer

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

private class OpenedPeerLambda(
    private val attempt: FriendCableRendezvous.Attempt,
    private val servers: List<CableIceServer>,
    private val created: CableDataPeer
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            try {
                // The 30_000 is in milliseconds, so the peer has thirty seconds to open.
                withTimeout(30_000) { created.awaitOpen() }
            } catch (cause: TimeoutCancellationException) {
                // A server counts as a relay when any of its URLs uses the turn: or turns: scheme.
                val hasTurn = servers.any { server ->
                    server.urls.any { url ->
                        url.startsWith("turn:") || url.startsWith("turns:")
                    }
                }
                // The explanatory error needs all three: the PS1 room, a still-active coroutine
                // and no relay server. A timeout in any other room, or with a turns: URL listed,
                // is rethrown unchanged.
                if (attempt.room == FriendCableRendezvous.Room.PS1 && coroutineContext.isActive && !hasTurn) {
                    // error throws IllegalStateException, so this replaces the timeout exception.
                    error("La conexión directa de PS1 no se pudo abrir y el servidor no ofrece TURN para estas redes.")
                }
                throw cause
            }
        }
    }
