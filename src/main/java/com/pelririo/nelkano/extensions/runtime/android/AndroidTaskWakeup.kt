package com.pelririo.nelkano.extensions.runtime.android

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import com.pelririo.nelkano.extensions.ExtensionTaskWakeup
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stores the next requested run time of the background tasks and keeps a single persisted JobScheduler job armed for it.
 */
internal class AndroidTaskWakeup(context: Context) : ExtensionTaskWakeup {
    companion object {
        private const val JOB_ID = 0x4E544153
        internal val running = AtomicBoolean(false)
    }

    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("extension-background-tasks", Context.MODE_PRIVATE)

    override fun schedule(nextRunAt: Long?) {
        val saved = preferences.edit()
        if (nextRunAt == null) saved.remove("nextRunAt") else saved.putLong("nextRunAt", nextRunAt)
        // The run time is written synchronously, so the job sees the new value and a failed write
        // stops the call before any job is armed.
        check(saved.commit()) { "background-task-scheduler-state" }
        // While the job is running the stored time is only recorded and no job is armed; rearm has
        // to run again once the job finishes.
        if (!running.get()) rearm()
    }

    /**
     * Schedules the job for the stored run time, at least one second from now, or cancels it when no run time is stored.
     */
    fun rearm() {
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (!preferences.contains("nextRunAt")) {
            jobs.cancel(JOB_ID)
            return
        }
        // A time that is already due, or in the past, still waits one second; for example, a
        // stored time 5 seconds ago gives a delay of 1000 ms.
        val delay = (preferences.getLong("nextRunAt", System.currentTimeMillis()) - System.currentTimeMillis()).coerceAtLeast(1_000L)
        // Reusing one job id replaces any pending job, so at most one wakeup is ever armed.
        val accepted = jobs.schedule(JobInfo.Builder(JOB_ID, ComponentName(app, ExtensionTaskJobService::class.java))
            .setMinimumLatency(delay)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true).build())
        check(accepted == JobScheduler.RESULT_SUCCESS) { "background-task-scheduler-unavailable" }
    }
}
