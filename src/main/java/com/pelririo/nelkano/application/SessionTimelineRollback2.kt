package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreTimelinePort
import com.pelririo.nelkano.domain.TimelineSnapshot

internal suspend fun rollbackSessionTimeline(
    port: CoreTimelinePort,
    state: TimelineSnapshot,
) {
    try {
        // Restores the snapshot and then reads it back, so a restore that silently differs is
        // caught by the hash comparison.
        port.restore(state.bytes)
        val current = port.capture()
        check(current.sha256 == state.sha256) { "timeline-rollback-diverged" }
    } catch (throwable: Throwable) {
        throw TimelineRollbackFailure(throwable)
    }
}
