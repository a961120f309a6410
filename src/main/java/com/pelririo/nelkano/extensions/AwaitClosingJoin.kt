/*
 * Suspends the caller until the given job completes, using Job.join.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.Job

internal suspend fun awaitClosingJoin(job: Job) = job.join()
