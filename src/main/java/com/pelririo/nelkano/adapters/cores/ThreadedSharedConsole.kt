/*
 * Wraps a shared-console backend so each console operation runs on the core session's thread and
 * throws IllegalStateException once the session is closed. The closed check runs after the switch
 * to that thread, just before the backend call.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreSharedConsole
import com.pelririo.nelkano.domain.SharedConsoleSpec
import com.pelririo.nelkano.domain.SharedConsoleStart
import kotlinx.coroutines.withContext

internal class ThreadedSharedConsole(
    private val port: SharedConsoleBackend,
    private val session: ThreadedCoreSession,
) : CoreSharedConsole {
    /**
     * Both values are copied from the backend once, at construction, without the thread switch or
     * closed check, so later backend changes are not seen.
     */
    override val spec: SharedConsoleSpec = port.spec
    override val synchronizedPlay: Boolean = port.synchronizedPlay

    override suspend fun exportCard(slot: Int): ByteArray = onThread {
        check(!session.closed)
        port.exportCard(slot)
    }

    override suspend fun beginTemporary(guestCard: ByteArray) = onThread {
        check(!session.closed)
        port.beginTemporary(guestCard)
    }

    override suspend fun beginSynchronized(start: SharedConsoleStart) = onThread {
        check(!session.closed)
        port.beginSynchronized(start)
    }

    override suspend fun endTemporary() = onThread {
        check(!session.closed)
        port.endTemporary()
    }

    // Runs the backend call on the session's own core thread.
    private suspend fun <T> onThread(block: () -> T): T =
        withContext(session.thread) { block() }
}
