/*
 * Judges a continuous emulation run by tracking how host time, guest time and PCM audio counters
 * advance together. The constructor takes the baseline clock point, `record` is called for each
 * later snapshot, and `finish` is called once with the final transport totals. Every check adds a
 * named reason to an ordered, de-duplicated failure set, and `passes` holds only while that set is
 * empty. Clock debt is host elapsed time minus guest elapsed time. It is checked from the baseline
 * and over trailing windows of at least ten seconds, and the audio device checks split underruns
 * into the first five seconds and the time after.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

internal class PspContinuousQa(
    private val session: SessionReference,
    private val measurementEpoch: Long,
    private val pcmEpoch: Long,
    private val first: PspQaClockPoint,
) {
    /**
     * The history starts with the baseline. `first` stays the anchor for the total debt window,
     * the PCM discard baseline and the elapsed time.
     */
    private val points = mutableListOf(first)
    /**
     * The linked set keeps reasons in first-seen order and stores a repeated reason once.
     */
    private val failures = linkedSetOf<String>()
    /**
     * Gets one entry per `record` call once the history spans ten seconds.
     */
    val windows = mutableListOf<PspQaDebtWindow>()
    var maxSampleGapNanos = 0L
        private set
    var maxDebtNanos = 0L
        private set
    var audioTimestampObserved = false
        private set
    private var deviceEpoch: Long? = null
    private var routedDeviceId: Int? = null
    private var previousDevice: PcmDeviceQaSnapshot? = null
    private var coldBoundarySeen = false
    var coldUnderruns = 0
        private set
    /**
     * Holds the underrun count at the last cold-phase sample and is the baseline for
     * `steadyUnderruns`.
     */
    private var underrunsAtFiveSeconds = 0
    var steadyUnderruns = 0
        private set

    init {
        if (first.uncertaintyNanos !in 0..MAX_UNCERTAINTY_NANOS) failures += "snapshot-uncertainty"
    }

    val violations: List<String> get() = failures.toList()
    val passes: Boolean get() = failures.isEmpty()

    fun reject(reason: String) {
        require(reason.isNotBlank())
        failures += reason
    }

    fun record(point: PspQaClockPoint, actualSession: SessionReference, actualMeasurementEpoch: Long, audio: PcmTransportQaSnapshot) {
        val previous = points.last()
        if (
            actualSession != session ||
            actualMeasurementEpoch != measurementEpoch ||
            audio.session != session ||
            audio.epoch != pcmEpoch ||
            audio.paused
        ) {
            failures += "session-or-epoch-changed"
        }
        // On a regression the point is not appended and the audio checks are skipped, so a bad
        // sample never becomes the base for later gaps or windows.
        if (point.hostNanos <= previous.hostNanos || point.guestUs < previous.guestUs || point.instructions < previous.instructions) {
            failures += "nonmonotonic-progress"
            return
        }
        if (point.uncertaintyNanos !in 0..MAX_UNCERTAINTY_NANOS) failures += "snapshot-uncertainty"
        val gap = point.hostNanos - previous.hostNanos
        maxSampleGapNanos = maxOf(maxSampleGapNanos, gap)
        // A gap above 1.5 s means a roughly once-per-second snapshot was missed.
        if (gap > 1_500_000_000L) failures += "missing-one-hz-snapshot"
        val total = window(first, point)
        maxDebtNanos = maxOf(maxDebtNanos, total.debtNanos)
        // For example, 10 s of host time against 9_990_000 guest µs gives a debt of 10_000_000 ns.
        // With 1 ms uncertainty at each end the tolerance is 35_366_667 ns, so this passes.
        if (kotlin.math.abs(total.debtNanos) > total.toleranceNanos) failures += "total-clock-debt"
        // This runs before the point is appended, so the newest point at least 10 s older gives
        // the shortest qualifying window. Nothing is found until the history spans ten seconds.
        points.lastOrNull { point.hostNanos - it.hostNanos >= 10_000_000_000L }?.let { start ->
            val window = window(start, point)
            windows += window
            if (kotlin.math.abs(window.debtNanos) > window.toleranceNanos) failures += "rolling-clock-debt"
        }
        points += point
        // Frames produced but neither delivered nor discarded must stay in 0..96_000, and discards
        // must never grow past the baseline.
        val balance = point.pcmProducedFrames - point.pcmDeliveredFrames - point.pcmDiscardedFrames
        if (
            balance !in 0..96_000L ||
            point.pcmDiscardedFrames != first.pcmDiscardedFrames ||
            point.pcmProducedFrames < previous.pcmProducedFrames ||
            point.pcmDeliveredFrames < previous.pcmDeliveredFrames
        ) {
            failures += "native-pcm-loss-or-balance"
        }
        checkAudio(point, audio)
    }

    fun finish(point: PspQaClockPoint, audio: PcmTransportQaSnapshot) {
        // Frames delivered since the baseline must equal what the transport reports as copied.
        if (
            point.pcmDeliveredFrames - first.pcmDeliveredFrames != audio.copiedFrames
        ) failures += "native-to-transport-pcm-balance"
        if (!audioTimestampObserved) failures += "audio-timestamp-not-observed"
        audio.device?.also {
            if (it.acceptedFrames != audio.writtenFrames) failures += "transport-to-device-pcm-balance"
        }
    }

    private fun window(begin: PspQaClockPoint, end: PspQaClockPoint): PspQaDebtWindow {
        val wall = end.hostNanos - begin.hostNanos
        val guest = end.guestUs - begin.guestUs
        return PspQaDebtWindow(
            begin.hostNanos,
            end.hostNanos,
            guest,
            wall,
            wall - guest * 1000,
            begin.uncertaintyNanos + LCD_DEBT_NANOS + end.uncertaintyNanos,
        )
    }

    private fun checkAudio(point: PspQaClockPoint, audio: PcmTransportQaSnapshot) {
        if (
            audio.failure != null ||
            audio.pendingFrames !in 0..(audio.maxBlockFrames * 10) ||
            audio.invalidatedFrames != 0L ||
            audio.rejectedFrames != 0L ||
            audio.transitions != 0L ||
            audio.formatChanges != 0L ||
            audio.flushes != audio.initialFlushes ||
            audio.initialFlushes > 1L
        ) failures += "audio-transport-loss-or-reset"
        val elapsed = point.hostNanos - first.hostNanos
        val device = audio.device
        // Before five seconds of elapsed host time, a missing device is tolerated.
        if (device == null) {
            if (elapsed >= 5_000_000_000L) {
                failures += "audio-device-missing"
            }
            return
        }
        if (kotlin.math.abs(device.hostNanos - point.hostNanos) > 250_000_000L) {
            failures += "audio-snapshot-not-contemporaneous"
        }
        // The first device sample pins the epoch and route that every later sample must match.
        if (deviceEpoch == null) {
            deviceEpoch = device.deviceEpoch
            routedDeviceId = device.routedDeviceId
        }
        if (
            device.deviceEpoch != deviceEpoch ||
            device.routedDeviceId != routedDeviceId
        ) failures += "audio-device-changed"
        if (
            device.playbackHeadDiscontinuities != 0L ||
            device.underruns < 0 ||
            device.playedFrames > device.acceptedFrames ||
            device.acceptedFrames - device.playedFrames > device.bufferFrames + device.sampleRate / 20 ||
            device.acceptedFrames < 0L
        ) failures += "audio-device-balance"
        // The cold phase runs up to and including the first sample at or past five seconds.
        if (!coldBoundarySeen) {
            coldUnderruns = maxOf(coldUnderruns, device.underruns)
            underrunsAtFiveSeconds = device.underruns
            if (elapsed >= 5_000_000_000L) coldBoundarySeen = true
        } else {
            steadyUnderruns = maxOf(steadyUnderruns, device.underruns - underrunsAtFiveSeconds)
        }
        // Any underrun fails the run in either phase. The cold and steady counts are kept only for
        // reporting.
        if (device.underruns > 0) failures += "audio-underrun"
        if (
            elapsed >= 5_000_000_000L &&
            (
                device.playState != android.media.AudioTrack.PLAYSTATE_PLAYING ||
                    device.firstWriteNanos == null ||
                    device.firstPlayNanos == null ||
                    device.prefillFrames <= 0L
                )
        ) {
            failures += "audio-playback-not-started"
        }
        if (device.timestampAvailable) audioTimestampObserved = true
        // Counters are compared only against a previous sample from the same device epoch.
        val previousSample = previousDevice?.takeIf { it.deviceEpoch == device.deviceEpoch }
        if (previousSample != null) {
            if (
                device.acceptedFrames < previousSample.acceptedFrames ||
                    device.playedFrames < previousSample.playedFrames ||
                    device.underruns < previousSample.underruns
            ) {
                failures += "audio-counter-moved-backwards"
            }
            // A stall needs more than five seconds elapsed and at least 0.5 s between device
            // samples, with accepted frames rising while played frames stay the same.
            if (
                elapsed > 5_000_000_000L &&
                    device.hostNanos - previousSample.hostNanos >= 500_000_000L &&
                    device.acceptedFrames > previousSample.acceptedFrames &&
                    device.playedFrames == previousSample.playedFrames
            ) {
                failures += "audio-head-stalled"
            }
            // Timestamps are compared only when both samples report one.
            if (previousSample.timestampAvailable && device.timestampAvailable) {
                if (
                    device.timestampFrames!! < previousSample.timestampFrames!! ||
                        device.timestampNanos!! < previousSample.timestampNanos!!
                ) failures += "audio-timestamp-moved-backwards"
            }
        }
        previousDevice = device
    }

    companion object {
        /**
         * Uncertainty is bounded at 2 ms, and both the baseline and every recorded point are
         * checked against it.
         */
        const val MAX_UNCERTAINTY_NANOS = 2_000_000L
        /**
         * Added once to the tolerance of every debt window.
         */
        const val LCD_DEBT_NANOS = 33_366_667L
    }
}
