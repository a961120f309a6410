/*
 * Records wall-clock timing for host frame calls in four metrics. A caller calls begin, and only
 * if it returns true, later calls exactly one of complete or failed. complete splits five
 * timestamps into queue, engine, resume and round-trip spans. Calling stop disables recording, and
 * snapshot serializes counts, sums, maxima and bucketed histograms as JSON.
 */
package com.pelririo.nelkano.adapters.cores

import org.json.JSONArray
import org.json.JSONObject

/** Thread-safe timing for host `frame()` cycles; retains only aggregate values and
 * bounded histograms. */
class HostFrameWaits(
    private var enabled: Boolean = true,
) {
    private val queue = Metric()
    private val engine = Metric()
    private val resume = Metric()
    private val roundTrip = Metric()
    private var frames = 0L
    private var failures = 0L
    /**
     * Incremented by begin and decremented by complete or failed, so it counts frames begun but
     * not yet finished.
     */
    private var inFlight = 0L

    @Synchronized
    fun begin(): Boolean {
        if (!enabled) return false
        inFlight += 1
        return true
    }

    @Synchronized
    fun complete(
        submitted: Long,
        entered: Long,
        engineStarted: Long,
        engineEnded: Long,
        returned: Long,
    ) {
        // After stop, finishing calls are ignored, so frames begun before stop remain in inFlight.
        if (!enabled) return
        // For example, timestamps 0, 100, 150, 1150 and 1300 give queue 100, engine 1000, resume
        // 150 and round trip 1300. The 50 ns between entry and engine start appears only in the
        // round trip. Out-of-order timestamps throw here before any counter changes.
        check(inFlight > 0 && submitted <= entered && entered <= engineStarted &&
            engineStarted <= engineEnded && engineEnded <= returned)
        inFlight--
        frames += 1
        queue.add(entered - submitted)
        engine.add(engineEnded - engineStarted)
        resume.add(returned - engineEnded)
        roundTrip.add(returned - submitted)
    }

    @Synchronized
    fun failed() {
        if (!enabled) return
        check(inFlight > 0)
        inFlight--
        failures += 1
    }

    @Synchronized
    fun stop() {
        enabled = false
    }

    @Synchronized
    fun snapshot(): JSONObject =
        JSONObject()
            .put("schema", "nelkano.host-frame-waits.v1")
            .put("version", 1)
            .put("enabled", enabled)
            .put("frameCount", frames)
            .put("failedFrameCount", failures)
            .put("inFlight", inFlight)
            .put("histogramUpperBoundsNanos", JSONArray(bounds.toList()))
            .put(
                "metrics",
                JSONObject()
                    .put("queueWait", queue.snapshot())
                    .put("engineFrame", engine.snapshot())
                    .put("resumeWait", resume.snapshot())
                    .put("roundTrip", roundTrip.snapshot()),
            )
            .put(
                "scope",
                "Successful frame calls returned to caller; paused frames included. In-flight count freezes at stop. Last histogram bucket exceeds the final inclusive upper bound.",
            )
            .put(
                "timing",
                "Queue ends on executor entry; engineFrame covers engine.frame; resumeWait is backend return to caller continuation after withContext. Round trip also includes executor setup. Wall time does not identify CPU or a wait cause.",
            )

    /**
     * Has no locking of its own and relies on every caller holding the outer instance's monitor.
     */
    private class Metric {
        var count = 0L
        var sum = 0L
        var maximum = 0L
        val histogram = LongArray(bounds.size + 1)

        fun add(nanos: Long) {
            count += 1
            sum += nanos
            maximum = maxOf(maximum, nanos)
            // Picks the first inclusive bound at or above the value. For example, 3,000,000 ns
            // lands in index 2 (4 ms), and 100,000,000 ns finds no bound and goes to the extra
            // last bucket.
            val selected = bounds.indexOfFirst { nanos <= it }.let {
                if (it < 0) bounds.size else it
            }
            histogram[selected] += 1
        }

        fun snapshot(): JSONObject =
            JSONObject()
                .put("count", count)
                .put("sumNanos", sum)
                .put("maxNanos", maximum)
                .put("histogramCounts", JSONArray(histogram.toList()))
    }

    private companion object {
        /**
         * Inclusive upper bounds in nanoseconds, that is 0.25, 1, 4, 16 and 64 ms, which gives six
         * histogram buckets in each Metric.
         */
        val bounds =
            longArrayOf(250_000, 1_000_000, 4_000_000, 16_000_000, 64_000_000)
    }
}
