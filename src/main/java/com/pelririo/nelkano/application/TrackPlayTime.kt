/*
 * Counts play time for a session by saving elapsed time through flushPlayTime in a loop that ends
 * only through cancellation or an exception. A null session returns at once.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SessionReference
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun LibraryOwner.trackPlayTime(
    clock: TimeSource,
    session: Pair<GameId, SessionReference>?
) {
    val id = session?.first ?: return
    // The Ref holder lets flushPlayTime advance the same checkpoint that the local flush reads
    // next.
    val checkpoint = Ref.ObjectRef<TimeMark>().apply { element = clock.markNow() }

    suspend fun flush() {
        val elapsed = checkpoint.element.elapsedNow().inWholeMilliseconds
        if (elapsed > 0) {
            // NonCancellable keeps the final save in the finally block from being skipped during
            // cancellation.
            withContext(NonCancellable) {
                flushPlayTime(id, elapsed, checkpoint)
            }
        }
    }

    // Save the accumulated play time every 10 seconds and once more when tracking stops.
    try {
        while (true) {
            delay(10000L)
            flush()
        }
    } finally {
        flush()
    }
}
