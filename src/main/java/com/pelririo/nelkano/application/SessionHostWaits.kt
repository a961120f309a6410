/*
 * Records owner-loop wall-time spans into a reusable Loop and folds each finished loop into
 * per-span histograms and session totals. Callers first call begin, which clears the Loop under
 * the current epoch and marks work in flight. They then call add and set fields such as ended and
 * completedFrame, and finally call commit. reset raises the epoch so that loops begun earlier are
 * dropped, and stop disables commits and freezes one snapshot. Every total saturates at
 * Long.MAX_VALUE instead of wrapping.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

/**
 * Owner-loop wall-time histograms.
 *
 * Spans are inclusive monotonic wall clocks.  They may contain scheduling and external
 * service time and are intentionally not presented as CPU/native-cycle counters.
 */
class SessionHostWaits(
	val reference: SessionReference,
	private val schema: String = "nelkano.nds.owner-host-waits.v1",
	private val clock: () -> Long,
) {
	enum class Span {
		MutexAcquire,
		MutexHold,
		FrameRoundTrip,
		PcmSend,
		MediaSend,
		PacerRequested,
		PacerDelay,
		PacerWakeOvershoot,
		Yield,
		Loop,
	}

	/**
	 * Per-iteration scratch record: nanos and calls are indexed by Span ordinal, and epoch ties
	 * the record to the reset generation it was begun in.
	 */
	class Loop {
		val nanos = LongArray(Span.entries.size)
		val calls = LongArray(Span.entries.size)
		var epoch = -1L
		var started = 0L
		var ended = 0L
		var completedFrame = false
		var guestNanos: Long? = null
		var speedNanos: Long? = null
		var invalidDurations = 0L

		fun clear(
			epoch: Long,
			started: Long,
		) {
			nanos.fill(0)
			calls.fill(0)
			this.epoch = epoch
			this.started = started
			// ended starts equal to started, so a loop whose ended is never set commits as
			// zero-length rather than invalid; the nulls below make commit count guest and speed
			// as unknown.
			ended = started
			guestNanos = null
			speedNanos = null
			completedFrame = false
			invalidDurations = 0
		}

		fun add(
			span: Span,
			duration: Long,
		) {
			if (duration < 0) {
				// A negative span is only counted here; commit later adds this count to the
				// host-wide invalidDurations.
				invalidDurations++
				return
			}
			val index = span.ordinal
			// For example, a total near Long.MAX_VALUE plus 10 stays at Long.MAX_VALUE.
			nanos[index] = nanos[index] saturatedAdd duration
			calls[index]++
		}
	}

	fun now(): Long = clock()

	/**
	 * Cleared only by stop; after that, commit ignores every loop.
	 */
	private var enabled = true
	private var metrics = Array(Span.entries.size) { Metric() }
	private var loops = 0L
	private var frames = 0L
	private var discarded = 0L
	private var zeroProgress = 0L
	private var unknownProgress = 0L
	private var guestNanos = 0L
	private var speedNanos = 0L
	private var unknownSpeed = 0L
	private var invalidDurations = 0L
	private var through = 0L
	private var windowStarted = clock()
	var epoch = 0L
		private set
	private var resets = 0L
	/**
	 * Set by begin and cleared by reset or by a same-epoch commit; reported as
	 * inFlightOrUncommitted.
	 */
	private var inFlight = false
	/**
	 * Holds the snapshot taken by stop; once it is set, stop and snapshot both return this same
	 * map.
	 */
	private var frozen: Map<String, Any?>? = null

	fun begin(
		loop: Loop,
		started: Long,
	) {
		loop.clear(epoch, started)
		inFlight = true
	}

	fun reset() {
		// A Loop begun before this call keeps the old epoch, so commit counts it as discarded
		// instead of mixing it into the fresh totals.
		epoch++
		resets++
		metrics = Array(Span.entries.size) { Metric() }
		loops = 0
		frames = 0
		discarded = 0
		zeroProgress = 0
		unknownProgress = 0
		guestNanos = 0
		speedNanos = 0
		unknownSpeed = 0
		invalidDurations = 0
		through = 0
		inFlight = false
		windowStarted = clock()
	}

	/** A stale epoch is discarded as a whole. */
	fun commit(loop: Loop) {
		if (!enabled) return
		if (loop.epoch != epoch) {
			discarded++
			return
		}
		inFlight = false
		// A loop that ends before it starts adds one invalid duration and nothing else, although
		// inFlight was already cleared.
		if (loop.ended < loop.started) {
			invalidDurations++
			return
		}
		loops++
		through = loop.ended
		invalidDurations = invalidDurations saturatedAdd loop.invalidDurations
		// Each span merges as one sample of the loop's summed time; two MutexAcquire calls of
		// 300_000 and 400_000 ns add count 2, sum 700_000, and one hit in the 1_000_000 bucket.
		for (span in Span.entries) metrics[span.ordinal].add(loop.nanos[span.ordinal], loop.calls[span.ordinal])
		// Loops without a completed frame still contribute span timings, but not frame, guest or
		// speed totals.
		if (!loop.completedFrame) return
		frames++
		val guest = loop.guestNanos
		// A null or negative guest value counts as unknown progress; zero is added and also
		// counted in zeroProgress.
		if (guest != null && guest >= 0) {
			guestNanos = guestNanos saturatedAdd guest
			if (guest == 0L) zeroProgress++
		} else {
			unknownProgress++
		}
		val speed = loop.speedNanos
		if (speed != null && speed >= 0) speedNanos = speedNanos saturatedAdd speed else unknownSpeed++
	}

	fun stop(): Map<String, Any?> {
		frozen?.let { return it }
		enabled = false
		return snapshot().also { frozen = it }
	}

	fun snapshot(): Map<String, Any?> =
		frozen ?: mapOf(
			"schema" to schema,
			"version" to 1,
			"enabled" to enabled,
			"sessionId" to reference.id,
			"sessionGeneration" to reference.generation,
			"epoch" to epoch,
			"resetCount" to resets,
			"sampledAtNanos" to now(),
			"windowStartedNanos" to windowStarted,
			"committedThroughNanos" to through,
			"committedLoops" to loops,
			"frameCount" to frames,
			"inFlightOrUncommitted" to inFlight,
			"discardedEpochLoops" to discarded,
			"invalidDurations" to invalidDurations,
			"zeroProgressFrames" to zeroProgress,
			"unknownGuestProgressFrames" to unknownProgress,
			"guestEmulatedNanos" to guestNanos,
			"speedEmulatedNanos" to speedNanos,
			"unknownSpeedProgressFrames" to unknownSpeed,
			"histogramUpperBoundsNanos" to BOUNDS.toList(),
			"metrics" to
				Span.entries.associate { span ->
					span.name.replaceFirstChar { it.lowercase() } to metrics[span.ordinal].snapshot()
				},
			"interpretation" to
				"Inclusive monotonic wall spans, not CPU or pure blocked time. External awaits commit at the next " +
				"existing owner lock; an in-flight final loop is excluded. Guest progress uses actual VideoFrame " +
				"metadata, never its nominal period. Epoch changes clear counters; do not subtract across epochs. " +
				"No native cycles are inferred here.",
		)

	private class Metric {
		// One slot per bound, plus a final overflow slot.
		val histogram = LongArray(BOUNDS.size + 1)
		var count = 0L
		var sum = 0L
		var max = 0L

		fun add(
			nanos: Long,
			calls: Long,
		) {
			// Spans the loop never recorded are skipped, so they do not add zero samples to bucket
			// 0.
			if (calls == 0L) return
			count = count saturatedAdd calls
			sum = sum saturatedAdd nanos
			max = maxOf(max, nanos)
			// Values above the last upper bound land in the extra overflow bucket.
			val bucket = BOUNDS.indexOfFirst { nanos <= it }.takeIf { it >= 0 } ?: BOUNDS.size
			// For example, 150_000 ns goes to index 2, the first bound it does not exceed.
			histogram[bucket] = histogram[bucket] saturatedAdd 1
		}

		fun snapshot(): Map<String, Any> =
			mapOf(
				"count" to count,
				"sumNanos" to sum,
				"maxNanos" to max,
				"histogram" to histogram.toList(),
			)
	}

	companion object {
		/**
		 * Inclusive upper bounds in nanoseconds, from 0 to 100 ms; they must ascend because
		 * indexOfFirst picks the first match.
		 */
		private val BOUNDS =
			longArrayOf(
				0L,
				100_000L,
				500_000L,
				1_000_000L,
				2_000_000L,
				5_000_000L,
				10_000_000L,
				20_000_000L,
				50_000_000L,
				100_000_000L,
			)

		/**
		 * Checks the headroom before adding, so a total that would overflow sticks at
		 * Long.MAX_VALUE.
		 */
		private infix fun Long.saturatedAdd(other: Long): Long = if (other > Long.MAX_VALUE - this) Long.MAX_VALUE else this + other
	}
}
