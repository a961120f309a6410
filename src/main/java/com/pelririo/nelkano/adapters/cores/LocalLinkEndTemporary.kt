/*
 * Ends the temporary link on the session's thread after checking that the session is still open.
 */
package com.pelririo.nelkano.adapters.cores

import kotlinx.coroutines.withContext

suspend fun LocalLinkBackend.endTemporary(
    session: ThreadedCoreSession,
) {
    withContext(session.thread) {
        check(!session.closed)
        endTemporary()
    }
}
