/*
 * Accumulates per-frame guest cycles, host work time and PCM output for a GBA core, and reports
 * them as a JSON snapshot. record adds each frame to running totals and to a ring of recent work
 * times. snapshot reads those totals without resetting them, converts guest cycles to nanoseconds,
 * and derives capacity and percentiles from the ring.
 */
package com.pelririo.nelkano.adapters.cores

import org.json.JSONObject

internal class GbaFramePerformance(
    private val workerCpuNanos: (() -> Long)? = null,
) {
    private var frames = 0L
    private var cycles = 0L
    private var workNanos = 0L
    private var maximumWork = 0L
    private var pcmFrames = 0L
    /**
     * Ring of the last 1024 work times, written at frames modulo 1024, so percentiles cover only
     * the latest 1024 frames.
     */
    private val recentWork = LongArray(1024)

    fun record(guestCycles: Int, elapsedNanos: Long, pcmBytes: Int) {
        // PCM bytes must come in whole 4-byte frames; any failed check throws
        // IllegalArgumentException.
        require(guestCycles > 0 && elapsedNanos >= 0 && pcmBytes >= 0 && pcmBytes % 4 == 0)
        recentWork[(frames % recentWork.size).toInt()] = elapsedNanos
        frames += 1
        cycles += guestCycles
        workNanos += elapsedNanos
        pcmFrames += (pcmBytes / 4).toLong()
        maximumWork = maxOf(maximumWork, elapsedNanos)
    }

    fun snapshot(hostNanos: Long): JSONObject {
        val workerCpu = workerCpuNanos?.invoke()?.takeIf { it >= 0L }
        val sorted = recentWork.copyOf(minOf(frames, recentWork.size.toLong()).toInt()).sortedArray()
        // Guest cycles at 2^24 Hz to nanoseconds, split to avoid overflow.
        val guestNanos = cycles / 16_777_216L * 1_000_000_000L +
            cycles % 16_777_216L * 1_000_000_000L / 16_777_216L
        // Capacity is guest time over host work time, so 2 s of guest time in 1 s of work gives
        // 2.0; it is null before any work is recorded.
        return JSONObject()
            .put("frames", frames)
            .put("guestCycles", cycles)
            .put("guestUs", guestNanos / 1_000L)
            .put("guestNanos", guestNanos)
            .put("hostNanos", hostNanos)
            .put("workNanos", workNanos)
            .put("workerCpuNanos", workerCpu ?: JSONObject.NULL)
            .put("pcmFrames", pcmFrames)
            .put("sampleRate", 48_000)
            .put("capacity", if (workNanos == 0L) JSONObject.NULL else guestNanos.toDouble() / workNanos)
            .put("workP50Nanos", percentile(sorted, 50))
            .put("workP95Nanos", percentile(sorted, 95))
            .put("workP99Nanos", percentile(sorted, 99))
            .put("workMaxNanos", maximumWork)
            .put("quantileWindowFrames", sorted.size)
            .put(
                "scope",
                "GBA backend CPU, render, JNI frame/PCM transfer and display registers; pacing and audio device excluded",
            )
    }

    private fun percentile(sorted: LongArray, percentile: Int): Long {
        if (sorted.isEmpty()) return 0L
        // Nearest-rank index: with 10 samples, p95 gives (950 + 99) / 100 - 1 = 9, the maximum.
        return sorted[(((sorted.size.toLong() * percentile + 99) / 100) - 1).toInt()]
    }
}
