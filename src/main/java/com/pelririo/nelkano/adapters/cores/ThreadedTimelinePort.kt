/*
 * Exposes the engine's timeline port as suspend calls that each switch to the session's core
 * thread, throw IllegalStateException if the session is closed, and then delegate. The engine's
 * port is looked up on every call rather than held, so that lookup also happens on the core
 * thread.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreTimelineCapabilities
import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.TimelineInput
import com.pelririo.nelkano.domain.TimelineSnapshot
import com.pelririo.nelkano.domain.VideoFrame
import kotlinx.coroutines.withContext

internal class ThreadedTimelinePort(
    private val session: ThreadedCoreSession,
) : CoreTimelinePort {
    override suspend fun capabilities(): CoreTimelineCapabilities = withContext(session.thread) {
        check(!session.closed)
        session.engine.timelinePort.capabilities()
    }

    override suspend fun capture(): TimelineSnapshot = withContext(session.thread) {
        check(!session.closed)
        session.engine.timelinePort.capture()
    }

    /**
     * The block body discards whatever withContext yields, so this stays a Unit function whatever
     * the engine's restore returns.
     */
    override suspend fun restore(bytes: ByteArray) {
        withContext(session.thread) {
            check(!session.closed)
            session.engine.timelinePort.restore(bytes)
        }
    }

    override suspend fun advance(input: TimelineInput): VideoFrame = withContext(session.thread) {
        check(!session.closed)
        session.engine.timelinePort.advance(input)
    }

    override suspend fun picture(): VideoFrame = withContext(session.thread) {
        check(!session.closed)
        session.engine.timelinePort.picture()
    }
}
