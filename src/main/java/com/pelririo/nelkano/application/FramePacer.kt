/*
 * Tracks a frame deadline and returns how long to wait after each emulated frame, catching up on
 * lag but resetting once more than five periods behind.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.FrameBudget

class FramePacer(startNanos: Long = 0) {
    private var deadlineNanos = startNanos
    fun rebase(nowNanos: Long) { deadlineNanos = nowNanos }
    fun budget(nowNanos: Long): FrameBudget = FrameBudget((nowNanos - deadlineNanos).coerceAtLeast(0L))
    fun completed(nowNanos: Long, periodNanos: Long = 1_000_000_000L / 60L, emulatedNanos: Long = periodNanos): Long {
        require(periodNanos in 1L..1_000_000_000L && emulatedNanos >= 0)
        // Zero emulated time restarts pacing one full period from now.
        if (emulatedNanos == 0L) { deadlineNanos = nowNanos + periodNanos; return periodNanos }
        deadlineNanos += emulatedNanos
        if (nowNanos - deadlineNanos > periodNanos * 5L) deadlineNanos = nowNanos - periodNanos
        return (deadlineNanos - nowNanos).coerceAtLeast(0L)
    }
}
