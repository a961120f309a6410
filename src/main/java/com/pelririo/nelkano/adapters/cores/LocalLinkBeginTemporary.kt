/*
 * Runs the backend's beginTemporary with the given start on the session's thread, throwing
 * IllegalStateException if the session is closed.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.LocalLinkStart

import kotlinx.coroutines.withContext

suspend fun LocalLinkBackend.beginTemporary(
    session: ThreadedCoreSession,
    start: LocalLinkStart,
) {
    withContext(session.thread) {
        check(!session.closed)
        beginTemporary(start)
    }
}
