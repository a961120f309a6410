/*
 * Restores a timeline snapshot through the port and checks it by capturing again and comparing
 * SHA-256 hashes. Any failure other than cancellation becomes TimelineRollbackFailure.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.TimelineSnapshot
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun rollbackSessionTimeline(
    port: CoreTimelinePort,
    state: TimelineSnapshot,
) {
    try {
        // Restores the snapshot and then reads it back, so a restore that silently differs is
        // caught by the hash comparison.
        port.restore(state.bytes)
        val current = port.capture()
        // A mismatch throws IllegalStateException, which the catch below wraps like any other
        // failure.
        check(current.sha256 == state.sha256) { "timeline-rollback-diverged" }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        throw TimelineRollbackFailure(throwable)
    }
}
