/*
 * Puts a paused built-in 3DS session on a measurement hold and records every resume attempt it
 * blocks. `hold` stores the session reference and a start time mark in one shared state value,
 * replacing any earlier hold, and `clear` ends it. While the hold matches the active session,
 * `blockResume` refuses resume and logs a capped list of attempts. `readPausedSnapshot` attaches
 * those attempts to a native performance snapshot.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.SessionReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.TimeSource

internal class N3dsSessionQa(
    private val clock: TimeSource
) {
    private val preparation = MutableStateFlow<Preparation?>(null)

    fun hold(
        reference: SessionReference,
        systemId: String,
        binding: CoreBinding?,
        pausedForQa: Boolean
    ) {
        // A null binding passes this check; only an explicitly external binding, a system id other
        // than exactly "3ds" or an unpaused session is refused.
        if (!pausedForQa || systemId != BUILTIN_3DS_SYSTEM_ID || binding?.external == true) {
            error("measurement-hold-requires-paused-built-in-3DS")
        }
        val mark = clock.markNow()
        // Elapsed time counts from this call, and the new Preparation drops any attempts recorded
        // under an earlier hold.
        preparation.value = Preparation(reference) { mark.elapsedNow().inWholeNanoseconds }
    }

    fun clear() {
        preparation.value = null
    }

    fun captureResumeCallsite(): String? {
        if (preparation.value == null) return null
        // `drop(1)` removes the Throwable header line, then the trace is cut to 12 lines and at
        // most 4096 characters.
        return Throwable().stackTraceToString()
            .lineSequence()
            .drop(1)
            .take(MAX_CALLSITE_FRAMES)
            .joinToString("\n")
            .take(MAX_CALLSITE_CHARS)
    }

    fun blockResume(current: SessionState.Active, origin: String, callsite: String?): Boolean {
        val value = preparation.value ?: return false
        if (current.session != value.reference) return false
        // The counter keeps rising after the list is full, so 40 blocked calls give a count of 40
        // with 32 recorded entries.
        value.blockedAttempts += 1
        if (value.attempts.size < MAX_ATTEMPTS) {
            value.attempts += N3dsQaBlockedResume(
                elapsedNanos = value.elapsedNanos(),
                origin = origin,
                callsite = callsite ?: "unavailable",
                frameNumber = current.frameNumber
            )
        }
        return true
    }

    fun requirePaused(
        current: SessionState.Active?,
        expected: SessionReference,
        exclusive: Boolean
    ): SessionState.Active {
        val session = current ?: error("session-unavailable")
        if (session.session != expected) error("stale-session")
        // Every condition must hold, including the caller's `exclusive` flag; any failure throws
        // the same error.
        if (
            session.game.systemId != BUILTIN_3DS_SYSTEM_ID ||
            session.binding?.external == true ||
            !session.paused ||
            session.localLinkPlay ||
            session.sharedConsolePlay ||
            !exclusive
        ) error("3DS QA requires paused built-in session")
        return session
    }

    suspend fun readPausedSnapshot(
        core: CoreSession,
        current: SessionState.Active,
        revalidate: () -> Unit,
        validateSnapshot: (String) -> Unit
    ): N3dsQaPausedSnapshot {
        val snapshot = core.probe("performance.snapshot", "{}")
        // A hold belonging to another session is ignored, leaving the preparation field null.
        val active = preparation.value?.takeIf { it.reference == current.session }
        val result = N3dsQaPausedSnapshot(
            nativeSnapshot = snapshot,
            session = current.session,
            paused = current.paused,
            frameNumber = current.frameNumber,
            preparation = active?.snapshot()
        )
        // The result is built first so the rejection exception can carry it; cancellation is
        // rethrown unchanged.
        try {
            revalidate()
            validateSnapshot(snapshot)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            throw N3dsQaSnapshotRejected(result, error)
        }
        return result
    }

    private class Preparation(
        val reference: SessionReference,
        val elapsedNanos: () -> Long
    ) {
        val attempts = mutableListOf<N3dsQaBlockedResume>()
        var blockedAttempts = 0L

        fun snapshot(): N3dsQaPreparationSnapshot = N3dsQaPreparationSnapshot(
            blockedAttempts = blockedAttempts,
            attempts = attempts.toList()
        )
    }

    private companion object {
        const val BUILTIN_3DS_SYSTEM_ID = "3ds"
        const val MAX_ATTEMPTS = 32
        const val MAX_CALLSITE_FRAMES = 12
        const val MAX_CALLSITE_CHARS = 4_096
    }
}
