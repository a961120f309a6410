/*
 * Keeps a ring of up to 144 monotonic frame timestamps and derives a frames-per-second figure from
 * them. bitmap records a time only when the serial changes, and record ignores times not later
 * than the newest sample.
 */
package com.pelririo.nelkano.ui.screens.player

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.TimeSource

internal class PlayerFrameTimes {
    private val origin = TimeSource.Monotonic.markNow()
    private val times = LongArray(144)
    private var next = 0
    private var count = 0
    private var lastBitmap: Long? = null

    fun nanos(): Long = origin.elapsedNow().inWholeNanoseconds

    fun bitmap(serial: Long) {
        if (lastBitmap != serial) {
            lastBitmap = serial
            record(nanos())
        }
    }

    fun record(nanos: Long) {
        if (count <= 0 || nanos > at(count - 1)) {
            times[next] = nanos
            next = (next + 1) % times.size
            count = min(count + 1, times.size)
        }
    }

    /**
     * Index 0 is the oldest kept sample and count - 1 the newest.
     */
    private fun at(index: Int): Long =
        times[(next - count + index + times.size) % times.size]

    // Frames per second over the samples recorded during the last second.
    fun fps(now: Long = nanos()): Int? {
        // Nothing is reported when the newest sample is more than 1.5 seconds old.
        if ((count < 2) || now - at(count - 1) > 1_500_000_000L) return null
        val index = (0 until count).firstOrNull { now - at(it) <= 1_000_000_000L }
            ?: return null
        // Example: 61 samples spanning exactly one second give 60 frames and 60 fps; spans under
        // 0.1 second give null.
        val frames = count - index - 1
        val span = at(count - 1) - at(index)
        return if (frames < 1 || span < 100_000_000L) null
        else (frames * 1_000_000_000.0 / span).roundToInt()
    }
}
