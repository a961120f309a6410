/*
 * Logs how long each module startup stage takes, in microseconds, until finish() stops further
 * timing.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.os.SystemClock
import android.util.Log

internal class ModuleStartupTrace {
    @Volatile private var finished = false

    suspend fun <T> measure(module: String, stage: String, block: suspend () -> T): T {
        if (finished) return block()
        val started = SystemClock.elapsedRealtimeNanos()
        try {
            return block()
        } finally {
            // Runs in finally, so a stage that throws is logged too; 2_500_000 ns is logged as
            // 2500.
            val elapsedUs = (SystemClock.elapsedRealtimeNanos() - started) / 1_000
            Log.i("NelkanoStartup", "module=$module stage=$stage durationUs=$elapsedUs")
        }
    }

    fun finish() {
        finished = true
    }
}
