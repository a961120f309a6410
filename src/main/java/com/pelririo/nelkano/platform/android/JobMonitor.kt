/*
 * Adapts an optional coroutine Job to RomPatchService.Monitor, ignoring progress and reporting
 * cancellation.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.rompatch.RomPatchService
import kotlinx.coroutines.Job

internal class JobMonitor(
    private val job: Job?
) : RomPatchService.Monitor {
    override fun onProgress(produced: Long) = Unit

    /**
     * True once the job is no longer active, and never true when there is no job.
     */
    override fun isCancelled(): Boolean = job?.isActive == false
}
