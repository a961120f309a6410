/*
 * Reads the backend's status string on the session's thread, throwing if the session is closed.
 */
package com.pelririo.nelkano.adapters.cores

import kotlinx.coroutines.withContext

suspend fun LocalLinkBackend.status(
    session: ThreadedCoreSession,
): String {
    return withContext(session.thread) {
        check(!session.closed)
        status()
    }
}
