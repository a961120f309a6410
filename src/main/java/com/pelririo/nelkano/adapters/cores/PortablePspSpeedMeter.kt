/*
 * Estimates guest speed as a percentage of host time, using a psp_guest_us counter read from a
 * diagnostic line. The diagnostic is polled at most once per host second, and between polls the
 * last result is returned. Each valid poll compares the counter with the previous baseline. A
 * missing or malformed counter, or a host clock that runs backwards, drops the baseline, so no
 * speed is reported until two good polls in a row.
 */
package com.pelririo.nelkano.adapters.cores

import kotlin.sequences.toList

class PortablePspSpeedMeter {
    private var paused = false
    private var startGuestUs: Long? = null
    private var startNanos = 0L
    private var percent: Double? = null
    private var lastPollNanos: Long? = null
    /**
     * The token must stand alone between whitespace or the line ends; its value may be empty, and
     * an empty value is rejected later.
     */
    private val guestClock = Regex("""(?:^|\s)psp_guest_us=(\S*)(?=\s|$)""")

    /**
     * The poll time and startNanos are kept, so throttling continues across a reset.
     */
    fun reset() {
        startGuestUs = null
        percent = null
    }

    fun setPaused(value: Boolean) {
        paused = value
        reset()
    }

    fun sample(
        advance: Boolean,
        nanoTime: () -> Long,
        diagnostic: () -> String,
    ): Double? {
        if (!advance || paused) return null
        val observedAt = nanoTime()
        lastPollNanos?.let { previous ->
            val elapsed = observedAt - previous
            when {
                elapsed < 0L -> {
                    reset()
                    lastPollNanos = null
                }
                // Within a second of the last poll, the cached percent (possibly null) is returned
                // without calling diagnostic.
                elapsed < 1_000_000_000L -> return percent
            }
        }
        val line = diagnostic()
        val intermediateNanos = nanoTime()
        lastPollNanos = intermediateNanos
        // A malformed, unavailable, or duplicated clock has no single trustworthy meaning, so
        // treat every line except one valid clock as "currently unavailable" and discard the
        // baseline.
        val clocks = guestClock.findAll(line).toList()
        val encoded = if (clocks.size == 1) clocks[0].groupValues[1] else ""
        val guest = if (
            encoded.isNotEmpty() &&
            encoded.all { it in '0'..'9' }
        ) {
            // A run of digits too long for a Long yields null and resets the baseline.
            encoded.toLongOrNull()
        } else {
            null
        }
        if (guest == null || intermediateNanos - observedAt < 0L) {
            reset()
            return null
        }
        val previousGuest = startGuestUs
        val elapsed = intermediateNanos - startNanos
        if (previousGuest != null && guest >= previousGuest && elapsed > 0L) {
            // Guest microseconds times 1000 gives nanoseconds, and times 100 gives a percentage:
            // 500,000 µs over 1,000,000,000 ns gives 50.0.
            percent = (guest - previousGuest) * 100_000.0 / elapsed
            startGuestUs = guest
            startNanos = intermediateNanos
            return percent
        }
        // A reset guest clock starts a new baseline without reporting invented speed.
        startGuestUs = guest
        startNanos = intermediateNanos
        percent = null
        return null
    }
}
