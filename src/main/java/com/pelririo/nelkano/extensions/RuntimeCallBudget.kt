/*
 * Tracks a time budget for runtime calls: 150 seconds of ordinary time, capped at one hour of
 * total elapsed time. Time spent inside the listed long transfer calls is not counted against the
 * ordinary budget. hostCall records transfer time, remainingMillis combines both limits, and await
 * polls a future against them until it completes or the budget runs out.
 */
package com.pelririo.nelkano.extensions

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Reserva más tiempo para cubiertas, guardados y copias sin conceder tiempos ilimitados. */
internal class RuntimeCallBudget(private val nanoTime: () -> Long = System::nanoTime) {
    private val started = nanoTime()
    private var excluded = 0L
    private var transferStarted: Long? = null
    private var cancelled = false

    fun <T> hostCall(method: String, operation: () -> T): T {
        if (method !in longTransfers) return operation()
        // Only one transfer window is open at a time; a transfer started while one is open is
        // already covered by that window.
        val opened = synchronized(this) {
            if (transferStarted == null) { transferStarted = nanoTime(); true } else false
        }
        try {
            return operation()
        } finally {
            if (opened) synchronized(this) {
                excluded += (nanoTime() - requireNotNull(transferStarted)).coerceAtLeast(0L)
                transferStarted = null
            }
        }
    }

    @Synchronized fun cancel() { cancelled = true }

    @Synchronized
    fun remainingMillis(): Long {
        if (cancelled) return 0
        val now = nanoTime()
        // For example, 200 s elapsed with 80 s excluded leaves 30 s, and a transfer that is still
        // open is subtracted too.
        val available = OrdinaryNanos - ((now - started).coerceAtLeast(0L) - excluded -
            (transferStarted?.let { (now - it).coerceAtLeast(0L) } ?: 0L))
        val remaining = minOf(available, MaximumNanos - (now - started).coerceAtLeast(0L))
        // Rounds up to whole milliseconds, so 1 ns left gives 1 and zero means the budget has
        // truly expired.
        return if (remaining > 0) 1 + (remaining - 1) / 1_000_000 else 0
    }

    fun <T> await(future: Future<T>): T {
        while (true) {
            val remaining = remainingMillis()
            if (remaining == 0L) throw TimeoutException("runtime-request-timeout")
            try {
                // Waits at most one second per pass.
                return future.get(minOf(remaining, 1_000), TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                // Vuelve a leer remainingMillis(); cancel() expira esta espera en menos de un segundo.
            }
        }
    }

    companion object {
        private const val OrdinaryNanos = 150_000_000_000L
        private const val MaximumNanos = 3_600_000_000_000L

        private val longTransfers = setOf(
            "transfers.exportCover", "transfers.commitCover", "transfers.inspect",
            "transfers.exportGame", "transfers.exportSaves", "transfers.save",
            "transfers.pickSaves", "transfers.commit", "resourcePacks.create",
            "resourcePacks.enable", "profile.export", "profile.preview", "profile.commit",
            "media.export",
        )
    }
}
