/*
 * Guards and drives a measurement run on a paused built-in "psp" session. requireStart and
 * checkNativeGate validate before start launches the transport's QA and records the reference.
 * requireRunning then checks that the run is still current and unpaused. snapshot and endpoint
 * combine native probe output with audio reads, while recoverEndpoint freezes and hashes and then
 * always cancels and pauses. The shared state is reference, which start sets and a matching cancel
 * clears.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.SessionReference

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeout

internal class PspSessionQa(
    private val pcm: SessionPcmTransport?,
) {
    /**
     * Non-null only between start and a matching cancel, and requireStart refuses a second run
     * while it is set.
     */
    var reference: SessionReference? = null
        private set

    fun requireStart(
        current: SessionState.Active,
        expected: SessionReference,
        exclusive: Boolean,
    ) {
        check(
            current.session == expected &&
                current.game.systemId == "psp" &&
                current.binding?.external != true &&
                current.paused &&
                !current.localLinkPlay &&
                !current.sharedConsolePlay &&
                exclusive,
        ) { "PSP QA requires paused built-in session" }
        check(reference == null) { "PSP QA already active" }
    }

    suspend fun checkNativeGate(core: CoreSession) {
        // Fails before start when there is no transport, since start and readAudio rely on
        // checkNotNull(pcm).
        check(pcm != null) { "PSP QA requires real PCM transport" }
        core.probe("qa.psp.snapshot", "{}")
    }

    fun start(expected: SessionReference) {
        // startQa runs before reference is set, so if it throws, reference stays null and no
        // cancel is owed.
        checkNotNull(pcm).startQa(expected)
        reference = expected
    }

    fun stop() {
        // Does nothing when no run is active.
        reference?.let(::cancel)
    }

    fun cancel(expected: SessionReference): Boolean {
        // A stale or different reference returns false and leaves the active run untouched.
        if (reference != expected) return false
        reference = null
        pcm?.stopQa(expected)
        return true
    }

    fun requireRunning(
        current: SessionState.Active,
        expected: SessionReference,
    ) {
        check(current.session == expected && reference == expected && !current.paused) {
            "PSP QA interrupted"
        }
    }

    /**
     * withTimeout throws a TimeoutCancellationException if the read takes longer than 1000 ms.
     */
    suspend fun readAudio(expected: SessionReference): PcmTransportQaSnapshot =
        withTimeout(1_000) { checkNotNull(pcm).readQa(expected) }

    suspend fun snapshot(
        core: CoreSession,
        current: SessionState.Active,
        epoch: Long,
    ): PspQaSessionSnapshot = PspQaSessionSnapshot(
        session = current.session,
        measurementEpoch = epoch,
        frameNumber = current.frameNumber,
        native = core.probe("qa.psp.snapshot", "{}"),
        pcm = PcmTransportQaSnapshot(current.session, 0L, false),
    )

    suspend fun endpoint(
        core: CoreSession,
        current: SessionState.Active,
        epoch: Long,
        stopPlayback: () -> Unit,
    ): PspQaSessionSnapshot {
        // Native state is frozen first, and audio is read before playback stops; the second read
        // after stopPlayback is discarded.
        val state = freeze(core)
        val audio = readAudio(current.session)
        stopPlayback()
        readAudio(current.session)
        return PspQaSessionSnapshot(
            session = current.session,
            measurementEpoch = epoch,
            frameNumber = current.frameNumber,
            native = state,
            pcm = audio,
            endpointHashes = hash(core),
            publishedFrame = current.frame?.copy(argb = current.frame.argb?.copyOf(), pcm = ByteArray(0)),
        )
    }

    suspend fun recoverEndpoint(
        core: CoreSession,
        expected: SessionReference,
        pauseAudio: () -> Unit,
        pauseGuest: suspend () -> Unit,
        publishPaused: () -> Unit,
    ): PspQaEndpointRecovery {
        // Sits outside the try, so a changed engine throws without running any cleanup.
        check(core.reference == expected) { "PSP QA recovery engine changed" }
        val failures = mutableListOf<String>()
        var state: String? = null
        var hashes: String? = null
        var error: String? = null
        try {
            state = freeze(core)
            pauseAudio()
            hashes = hash(core)
        } catch (t: Throwable) {
            // Coroutine cancellation is rethrown rather than recorded as a failure.
            if (t is CancellationException) throw t
            error = t.toString()
        } finally {
            // Cleanup runs on every path; individual failures are collected instead of thrown.
            try {
                cancel(expected)
            } catch (error: Exception) {
                failures += "stop-audio-QA: $error"
            }
            try {
                pauseAudio()
            } catch (error: Exception) {
                failures += "pause-audio: $error"
            }
            try {
                pauseGuest()
            } catch (error: Exception) {
                failures += "pause-engine: $error"
            }
            // Not guarded, so an exception here leaves the method.
            publishPaused()
        }
        // If hash throws, state is kept, hashes stays null and error holds the message.
        return PspQaEndpointRecovery(frozenNative = state, endpointHashes = hashes, failure = error, cleanupFailures = failures)
    }

    private suspend fun freeze(core: CoreSession): String =
        core.probe("qa.psp.endpoint", "{\"hashes\":false}")

    private suspend fun hash(core: CoreSession): String =
        core.probe("qa.psp.endpoint", "{\"hashes\":true}")
}
