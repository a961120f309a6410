/*
 * Suspends until every listed job has finished, then cancels the scope.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll

internal suspend fun shutdownJobs(jobs: List<Job>, scope: CoroutineScope) {
    jobs.joinAll()
    // Cancelling only after joinAll keeps any listed jobs that are children of this scope from
    // being cancelled mid-run.
    scope.cancel()
}
