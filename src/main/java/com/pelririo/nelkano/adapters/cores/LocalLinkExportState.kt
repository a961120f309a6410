/*
 * Returns the backend's exported state bytes, read on the session's thread once the session is
 * confirmed open.
 */
package com.pelririo.nelkano.adapters.cores

import kotlinx.coroutines.withContext

suspend fun LocalLinkBackend.exportState(
    session: ThreadedCoreSession,
): ByteArray {
    return withContext(session.thread) {
        check(!session.closed)
        exportState()
    }
}
