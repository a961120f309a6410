/*
 * Compares successive frame-counter readings against monotonic nanoseconds to report speed,
 * reading the clock at most once per second and returning the cached value in between. Pausing, a
 * backwards clock, an invalid reading, a changed frame rate or fewer frames than before drops the
 * baseline, so the next good read only re-establishes it.
 */
package com.pelririo.nelkano.adapters.cores

/**
 * Measures emulated game speed as a percentage of real time.
 */
class WebGameSpeedMeter {
    data class Clock(val frames: Long, val frameRate: Double)

    private var paused = false
    private var previous: Clock? = null
    private var previousNanos = 0L
    private var percent: Double? = null
    private var lastPollNanos: Long? = null

    /**
     * Clears the baseline and cached result but keeps lastPollNanos, so the one-second throttle
     * still applies.
     */
    fun reset() {
        previous = null
        percent = null
    }

    fun setPaused(value: Boolean) {
        paused = value
        reset()
    }

    suspend fun sample(
        advance: Boolean,
        nanoTime: () -> Long,
        read: suspend () -> Clock?,
    ): Double? {
        if (!advance || paused) return null
        val now = nanoTime()
        lastPollNanos?.let { last ->
            if (now < last) {
                reset()
                lastPollNanos = null
            } else if (now - last < 1_000_000_000L) return percent
        }
        val clock = read()
        val poll = nanoTime()
        lastPollNanos = poll
        if (
            clock == null ||
            clock.frames < 0L ||
            !clock.frameRate.isFinite() ||
            clock.frameRate <= 0.0 ||
            poll < now
        ) { reset(); return null }
        val base = previous
        val elapsed = poll - previousNanos
        previous = clock
        previousNanos = poll
        if (
            base == null ||
            clock.frames < base.frames ||
            clock.frameRate != base.frameRate ||
            elapsed <= 0L
        ) { percent = null; return null }
        // Example: 60 frames at 60.0 fps across 1,000,000,000 ns is 1 second, and 1e11 / 1e9 gives
        // 100 percent.
        val seconds = (clock.frames - base.frames).toDouble() / clock.frameRate
        // seconds of game time per nanosecond of real time, scaled to percent
        percent = (seconds * 100_000_000_000.0 / elapsed.toDouble())
            .takeIf(Double::isFinite)
        return percent
    }
}
