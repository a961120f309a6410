/*
 * Times stages of the NDS host frame and tallies guest progress, then reports both as one JSON
 * object. Callers wrap a stage in measure, which reads the injected wall and thread CPU clocks
 * around the block and adds the result to that stage's Totals, including when the block throws.
 * Callers report guest cycles and audio bytes through advanced. The running counters are only read
 * by snapshot, which builds the report without resetting them.
 */
package com.pelririo.nelkano.adapters.cores

import org.json.JSONObject

/**
 * Per-stage instrumentation for the NDS host frame.
 *
 * Each stage records inclusive wall time and the NDS thread's user+kernel CPU
 * time. Stages may overlap, so their totals must not be summed.
 */
class NdsHostFrameMetrics(
    private val wallClock: () -> Long,
    private val threadCpuClock: () -> Long,
) {
    /**
     * key becomes the field name under "stages" in snapshot, and the ordinal picks the Totals
     * slot.
     */
    enum class Stage(val key: String) {
        FRAME("frame"),
        STEP("nativeStep"),
        AUDIO("audioDrain"),
        PICTURE("presentation"),
    }

    private class Totals {
        var calls: Long = 0
        var failures: Long = 0
        var wall: Long = 0
        var cpu: Long = 0
        var maxWall: Long = 0
        var negativeClockDeltas: Long = 0
    }

    private val started = wallClock()
    /**
     * One Totals per stage, indexed by Stage.ordinal, so entries and slots always line up.
     */
    private val totals = Array(Stage.entries.size) { Totals() }
    private var advancedCalls: Long = 0
    private var zeroProgressCalls: Long = 0
    private var cycles: Long = 0
    private var pcmBytes: Long = 0

    /**
     * Wall is read before CPU at the start and after CPU at the end, so the wall span encloses the
     * CPU span.
     */
    fun <T> measure(stage: Stage, block: () -> T): T {
        val wall0 = wallClock()
        val cpu0 = threadCpuClock()
        val result = try {
            block()
        } catch (error: Throwable) {
            val cpu = threadCpuClock() - cpu0
            val wall = wallClock() - wall0
            val total = totals[stage.ordinal]
            total.calls++; total.failures++
            if (cpu < 0L || wall < 0L) total.negativeClockDeltas++
            total.wall += wall.coerceAtLeast(0L)
            // A negative delta is counted above but adds zero here, so the sums never shrink.
            total.cpu += cpu.coerceAtLeast(0L)
            // The maximum starts at 0, so a negative wall delta can never become maxWall.
            total.maxWall = maxOf(total.maxWall, wall)
            throw error
        }
        val cpu = threadCpuClock() - cpu0
        val wall = wallClock() - wall0
        val total = totals[stage.ordinal]
        total.calls++
        if (cpu < 0L || wall < 0L) total.negativeClockDeltas++
        total.wall += wall.coerceAtLeast(0L)
        total.cpu += cpu.coerceAtLeast(0L)
        total.maxWall = maxOf(total.maxWall, wall)
        return result
    }

    /**
     * Zero cycles counts as a no-progress call, and the audio bytes are still added. For example,
     * advanced(0, 4096) raises zeroProgressCalls by one and pcmBytes by 4096.
     */
    fun advanced(guestCycles: Long, audioBytes: Int) {
        advancedCalls++
        if (guestCycles == 0L) zeroProgressCalls++
        cycles += guestCycles
        pcmBytes += audioBytes.toLong()
    }

    /**
     * observedNanos reads the clock at call time. A null reason is written as JSONObject.NULL, so
     * the key is always present. wallMinusThreadCpuNanos is a plain difference: 5_000_000 wall and
     * 3_000_000 CPU give 2_000_000.
     */
    fun snapshot(enabled: Boolean, reason: String? = null): JSONObject =
        JSONObject()
            .put("schema", "nelkano.nds.native-host-waits.v1")
            .put("enabled", enabled)
            .put("startedNanos", started)
            .put("observedNanos", wallClock())
            .put(
                "stages",
                JSONObject().apply {
                    Stage.entries.forEach { stage ->
                        val total = totals[stage.ordinal]
                        put(
                            stage.key,
                            JSONObject()
                                .put("count", total.calls)
                                .put("failures", total.failures)
                                .put("wallNanos", total.wall)
                                .put("threadCpuNanos", total.cpu)
                                .put("maxWallNanos", total.maxWall)
                                .put("wallMinusThreadCpuNanos", total.wall - total.cpu)
                                .put("negativeClockDeltas", total.negativeClockDeltas),
                        )
                    }
                },
            )
            .put("advancedCalls", advancedCalls)
            .put("zeroProgressCalls", zeroProgressCalls)
            .put("guestCycles", cycles)
            .put("pcmBytes", pcmBytes)
            .put("reason", reason ?: JSONObject.NULL)
            .put(
                "scope",
                "Inclusive wall and current NDS thread user+kernel CPU. Stages overlap; do not sum frame with children. Wall minus CPU does not distinguish locks, scheduling or other waits and excludes worker CPU. Diagnostic only.",
            )
}
