/*
 * Releases each session's timeline lease under a path built from its id and token, then cancels
 * the shared operations scope.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.cancel

internal suspend fun shutdownTimelines(
    all: Map<String, SessionTimelineOperations.Lease>,
    operations: SessionTimelineOperations,
) {
    all.forEach { (sessionId, lease) ->
        operations.sessions.releaseTimeline("$sessionId/timeline/${lease.token}")
    }
    operations.scope.cancel()
}
