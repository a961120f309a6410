/*
 * Converts a frame's elapsed seconds to nanoseconds, rejecting null, non-finite, negative or
 * too-large values, and stores each positive result, capped at one second, as periodNanos.
 */
package com.pelririo.nelkano.adapters.cores

import kotlin.math.roundToLong

class RgssFrameTiming {
  var periodNanos: Long = 25_000_000
    private set

  fun completedFrame(deltaSeconds: Double?): Long? {
    if (deltaSeconds == null || !deltaSeconds.isFinite() || deltaSeconds < 0.0 ||
      deltaSeconds >= 9.223372036854776E9
    ) return null
    val nanos = (deltaSeconds * 1_000_000_000.0).roundToLong()
    if (nanos <= 0) return nanos
    periodNanos = nanos.coerceIn(1, 1_000_000_000)
    return nanos
  }
}
