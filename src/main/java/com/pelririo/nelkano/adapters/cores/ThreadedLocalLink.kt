/*
 * Adapts a LocalLinkBackend to CoreLocalLink. Each suspending call switches into the session's
 * thread context and forwards to the backend, passing the session along. The backend's result
 * comes back to the caller's context.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreLocalLink
import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart

import kotlinx.coroutines.withContext

/** Local link whose calls all run on the session's core thread. */
internal class ThreadedLocalLink(
    private val port: LocalLinkBackend,
    private val session: ThreadedCoreSession
) : CoreLocalLink {

    /**
     * Copied once at construction, outside the session thread, so later changes to port.spec are
     * not seen here.
     */
    override val spec: LocalLinkSpec = port.spec

    override suspend fun exportState(): ByteArray = withContext(session.thread) {
        port.exportState(session)
    }

    override suspend fun beginTemporary(start: LocalLinkStart) = withContext(session.thread) {
        port.beginTemporary(session, start)
    }

    override suspend fun endTemporary() = withContext(session.thread) {
        port.endTemporary(session)
    }

    override suspend fun continueWithoutPeer(): Boolean = withContext(session.thread) {
        port.continueWithoutPeer(session)
    }

    override suspend fun status(): String = withContext(session.thread) {
        port.status(session)
    }
}
