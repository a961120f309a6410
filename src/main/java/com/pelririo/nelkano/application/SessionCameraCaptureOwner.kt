/*
 * Runs a platform camera capture only while the app is in the foreground and the active, unpaused
 * session requests the gb-camera port. Session state and the foreground flag combine into one
 * optional demand, and collectLatest cancels the running capture whenever that demand changes.
 * Frames are decoded and rechecked before delivery, and cleanup ends by delivering null.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CameraCapture
import com.pelririo.nelkano.domain.CameraCaptureRequest
import com.pelririo.nelkano.domain.CameraCapturedFrame
import com.pelririo.nelkano.domain.CameraPlatform
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bridges platform camera frames to the requesting session while keeping capture foreground bound. */
class SessionCameraCaptureOwner(
    private val sessions: SessionOwner,
    private val platform: CameraPlatform,
    scope: CoroutineScope,
) {
    /**
     * Set by foreground(); close() forces it false so no new demand can form.
     */
    private val foreground = MutableStateFlow(false)
    private data class Demand(val session: SessionReference, val port: String)
    private val job = scope.launch {
        // Each state and foreground pair maps to a Demand or null; distinctUntilChanged stops an
        // unchanged demand from restarting the capture.
        sessions.state.combine(foreground) { state, active ->
            val session = state as? SessionState.Active
            if (!active || session == null || session.paused) null else {
                if (session.frame?.requestedCameraPorts?.contains("gb-camera") == true) Demand(session.session, "gb-camera") else null
            }
        }.distinctUntilChanged().collectLatest { demand ->
            if (demand == null) return@collectLatest
            // The generation gives each session generation its own id, which the finally block
            // passes to platform.cancel.
            val captureId = "core-camera:${demand.session.id}:${demand.session.generation}"
            // Conflated, so if decoding lags only the newest frame waits and older ones are
            // dropped.
            val frames = Channel<CameraCapturedFrame>(Channel.CONFLATED)
            var capture: CameraCapture? = null
            try {
                // Prefers a back-facing camera, else the first one; with no cameras it returns,
                // and finally still delivers null.
                val cameras = platform.list(); val camera = cameras.firstOrNull { it.facing == "back" } ?: cameras.firstOrNull() ?: return@collectLatest
                capture = platform.start(captureId, CameraCaptureRequest(camera.id, 320, 240, 5, "jpeg")) { result ->
                    frames.trySend(result)
                }
                for (captured in frames) {
                    if (capture.failure != null) break
                    val frame = withContext(Dispatchers.Default) { platform.decode(captured) }
                    // Validity is rechecked here because state may change during decoding, so a
                    // stale frame is dropped.
                    sessions.camera(demand.session) { port ->
                        val valid = foreground.value &&
                            (sessions.state.value as? SessionState.Active)?.let { current ->
                                !current.paused && current.frame?.requestedCameraPorts?.contains(demand.port) == true
                            } == true
                        if (valid) port.deliver(demand.port, frame)
                    }
                }
            } finally {
                frames.cancel()
                platform.cancel(captureId)
                capture?.close()
                // NonCancellable lets the null delivery run after collectLatest cancels this
                // block, and runCatching keeps its failure inside cleanup.
                withContext(NonCancellable) {
                    runCatching { sessions.camera(demand.session) { port -> port.deliver(demand.port, null) } }
                }
            }
        }
    }
    fun foreground(value: Boolean) { foreground.value = value }
    fun close() { foreground.value = false; job.cancel() }
}
