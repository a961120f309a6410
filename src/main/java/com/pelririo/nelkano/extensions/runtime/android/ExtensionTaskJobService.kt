/*
 * Runs extension background tasks as a JobScheduler job. onStartJob claims a shared running flag,
 * then launches the work on the main dispatcher under a 240-second timeout and reports the outcome
 * through jobFinished. Each exit of the launched coroutine clears the flag and tries to rearm the
 * wakeup, so a later job can claim the flag again. onStopJob and onDestroy cancel that coroutine,
 * which sends it through the cancellation branch.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class ExtensionTaskJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Job? = null

    override fun onStartJob(parameters: JobParameters): Boolean {
        // Returning false tells the system no work is pending while another run still holds the
        // flag.
        if (!AndroidTaskWakeup.running.compareAndSet(false, true)) return false

        work = scope.launch {
            val reschedule = try {
                withTimeout(240_000L) {
                    val host = application as? ExtensionTaskBackgroundHost
                        ?: error("background-task-host-unavailable")
                    host.runExtensionBackgroundTasks()
                }
            } catch (cancelled: CancellationException) {
                finishJob(parameters)
                throw cancelled
            } catch (error: Throwable) {
                try {
                    Log.w("NelkanoTasks", error.message ?: "background-task-failed")
                } finally {
                    finishJob(parameters)
                }
                return@launch
            }
            AndroidTaskWakeup.running.set(false)
            // The job is rescheduled whenever rearming fails.
            val rearmFailed = runCatching { AndroidTaskWakeup(this@ExtensionTaskJobService).rearm() }.isFailure
            // Skipped after onStopJob cancelled the work, since the system has already stopped the
            // job.
            if (isActive) jobFinished(parameters, reschedule || rearmFailed)
        }
        return true
    }

    override fun onStopJob(parameters: JobParameters): Boolean {
        work?.cancel()
        work = null
        return true
    }

    private fun CoroutineScope.finishJob(parameters: JobParameters) {
        AndroidTaskWakeup.running.set(false)
        runCatching { AndroidTaskWakeup(this@ExtensionTaskJobService).rearm() }
        if (isActive) jobFinished(parameters, true)
    }

    override fun onDestroy() {
        work?.cancel()
        scope.cancel()
        super.onDestroy()
    }
}
