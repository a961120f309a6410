/*
 * Holds per-session pacing, speed and yield state for a caller that passes epoch counters each
 * loop. When an epoch differs from the stored one, prepare resets the pacer or the speed meter.
 * speedPercent prefers a core-reported percentage, and shouldYield counts frames.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoFrame
import kotlin.time.TimeMark

internal class SessionFrameTiming(
    private val clock: TimeMark,
    private val framesPerYield: Int,
    private var pacingEpoch: Long,
    private var measurementEpoch: Long,
) {
    private val pacer = FramePacer()
    private val speed = EmulationSpeedMeter()
    private var lateFrames = 0

    fun nowNanos() = clock.elapsedNow().inWholeNanoseconds

    /**
     * A changed pacing epoch also clears speed and the yield count through resetForPause, while a
     * changed measurement epoch only restarts speed sampling.
     */
    fun prepare(now: Long, pacingEpoch: Long, measurementEpoch: Long) {
        if (this.pacingEpoch != pacingEpoch) {
            resetForPause(now)
            this.pacingEpoch = pacingEpoch
        }
        if (this.measurementEpoch != measurementEpoch) {
            speed.reset()
            this.measurementEpoch = measurementEpoch
        }
    }

    fun resetForPause(now: Long) {
        pacer.rebase(now)
        speed.reset()
        resetYieldCount()
    }

    fun budget(now: Long) = pacer.budget(now)

    /**
     * An interrupted frame resets the speed meter and yields null instead of a sample.
     */
    fun speedPercent(frame: VideoFrame, interrupted: Boolean): Double? =
        if (interrupted) {
            speed.reset()
            null
        } else {
            val measured = speed.sample(frame.speedEmulatedNanos ?: frame.emulatedNanos, nowNanos())
            // A reported percentage wins only if it is finite and non-negative; otherwise the
            // measured value is returned.
            frame.emulationSpeedPercent?.takeIf { it.isFinite() && it >= 0.0 } ?: measured
        }

    /**
     * Emulated time falls back to the frame duration when the frame reports none.
     */
    fun completed(frame: VideoFrame): Long = pacer.completed(nowNanos(), frame.frameDurationNanos, frame.emulatedNanos ?: frame.frameDurationNanos)

    fun resetYieldCount() { lateFrames = 0 }

    /**
     * With framesPerYield 4, calls return false, false, false, then true, and the count restarts;
     * values of 1 or less yield on every call.
     */
    fun shouldYield(): Boolean {
        if (++lateFrames < framesPerYield) return false
        resetYieldCount()
        return true
    }
}
