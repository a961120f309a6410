/*
 * take and delayMillis read one per-id counter, and only reset clears it.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts restart attempts per module. Essential modules may always be restarted; other modules get
 * [limit] attempts until [reset]. The wait before the next attempt doubles with each one taken.
 */
internal class RecoveryBudget(
    private val limit: Int = 3,
    private val baseDelayMillis: Long = 1_000L,
    private val maximumDelayMillis: Long = 60_000L,
) {
    private val attempts = ConcurrentHashMap<String, Int>()

    fun take(id: String, essential: Boolean): Boolean {
        // Every call counts, essential or not; with a limit of 3, the fourth take returns false
        // unless the module is essential.
        val taken = attempts.merge(id, 1, Int::plus)!!
        return essential || taken <= limit
    }

    fun reset(id: String) {
        attempts.remove(id)
    }

    /**
     * With the defaults, 0 attempts wait 1000 ms and 2 wait 4000 ms, while 6 would give 64000 ms
     * and are capped at 60000; the shift stops at 16.
     */
    fun delayMillis(id: String): Long =
        (baseDelayMillis shl (attempts[id] ?: 0).coerceAtMost(16)).coerceAtMost(maximumDelayMillis)
}
