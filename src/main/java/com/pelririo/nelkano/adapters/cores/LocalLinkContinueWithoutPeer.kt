/*
 * Switches to the session's thread, rejects a closed session, and returns the backend's
 * continueWithoutPeer result.
 */
package com.pelririo.nelkano.adapters.cores

import kotlinx.coroutines.withContext

suspend fun LocalLinkBackend.continueWithoutPeer(
    session: ThreadedCoreSession,
): Boolean {
    return withContext(session.thread) {
        check(!session.closed)
        continueWithoutPeer()
    }
}
