/*
 * Feeds each emitted session state into the native stream and, when a relay is set, to the relay
 * as well. Every new frame sends its audio, and video is throttled to the configured frame rate.
 * The stream is stopped when the session or account no longer matches or when a frame error
 * occurs.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.application.SessionState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector(
    private val operations: AndroidStreamingOperations,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        val stream = operations.nativeSession
        if (stream == null) return
        val token = operations.generation
        val active = value as? SessionState.Active
        if (active == null || active.session != operations.reference ||
            operations.account.streamingUid() != operations.uid
        ) {
            operations.stop("La partida o la cuenta ha cambiado", token)
            return
        }
        try {
            if (active.paused) return
            val current = active.frame
            // The identity check skips a frame that was already submitted, so a repeated state
            // does not resend its audio.
            if (current == null || current === operations.lastFrame) return
            operations.lastFrame = current
            val now = System.nanoTime()
            if (current.pcm.isNotEmpty()) {
                stream.submitAudioPcm16(current.pcm, current.sampleRate, current.channels, now)
                operations.relay?.audio(current.pcm, current.sampleRate, current.channels)
            }
            val videoPeriodNs = 1_000_000_000L / operations.config.fps
            if (now - operations.lastVideo < videoPeriodNs) return
            // At 30 fps the period is 33,333,333 ns. The slot advances by one period to keep a
            // steady cadence, but on the first frame or after a gap of over 66,666,666 ns it
            // resets to now.
            operations.lastVideo = if (operations.lastVideo == 0L || now - operations.lastVideo > 2_000_000_000L / operations.config.fps) {
                now
            } else {
                operations.lastVideo + videoPeriodNs
            }
            var argb = current.combinedArgbOrNull()
            // Without ARGB pixels in the frame, a fresh capture of the session is used instead.
            val frame = if (argb != null) current else operations.sessions.captureFrame(active.session)
            if (argb == null) argb = frame?.combinedArgbOrNull()
            if (frame == null || argb == null || argb.size < frame.width * frame.height) return
            stream.submitVideoFrame(argb, frame.width, frame.height, now)
            operations.relay?.video(argb, frame.width, frame.height)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that the generic handler below does not turn it into a
            // stop.
            throw cause
        } catch (cause: Exception) {
            operations.stop("Error al obtener la imagen de la partida", token)
        }
    }
}
