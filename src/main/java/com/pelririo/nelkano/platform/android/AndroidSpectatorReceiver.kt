/*
 * Receives a remote WebRTC stream as a spectator: it posts signaling events for this session
 * through the account gateway and draws incoming video frames into a SurfaceViewRenderer. The
 * peer, track and mute fields are changed from coroutines on one single-thread dispatcher, so
 * those changes happen one after another without locks. Only the renderer reference is shared with
 * other threads, and it is guarded by this object's monitor. `close` acts once: it releases the
 * renderer at once, then tears down tracks, peer and runtime on the dispatcher before ending the
 * job and its thread.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.view.View
import com.pelririo.nelkano.application.SpectatorReceiver
import com.pelririo.nelkano.platform.android.webrtc.SimpleSdpObserver
import com.pelririo.nelkano.platform.android.webrtc.WebRtcRuntime
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class AndroidSpectatorReceiver(
    context: Context,
    parent: CoroutineScope,
    internal val uid: Int,
    internal val sessionId: String,
    internal val account: AndroidAccountGateway,
    internal val message: (String) -> Unit,
) : SpectatorReceiver {
    /**
     * Every coroutine of this receiver runs on this one named thread, which is what lets the
     * internal vars below go without synchronization.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { command ->
        Thread(command, "nelkano-spectator")
    }.asCoroutineDispatcher()
    /**
     * Child of the parent's Job, so cancelling the parent stops this receiver. Being a
     * SupervisorJob, one failing launch does not cancel the others.
     */
    private val job = SupervisorJob(parent.coroutineContext[Job])
    internal val scope = CoroutineScope(job + dispatcher)
    internal val rtc = WebRtcRuntime(context.applicationContext)
    internal val closed = AtomicBoolean(false)
    internal var peer: PeerConnection? = null
    internal val pending = mutableListOf<IceCandidate>()
    internal var remoteReady = false
    internal var video: VideoTrack? = null
    internal var audio: AudioTrack? = null
    internal var muted = false
    private var renderer: SurfaceViewRenderer? = null
    private val aspectRatio = MutableStateFlow<Float?>(null)
    val videoAspectRatio: StateFlow<Float?> = aspectRatio.asStateFlow()
    /**
     * Runs on WebRTC's frame thread. The ratio uses the rotated size, so a 1280x720 frame rotated
     * 90° gives 720/1280 = 0.5625. Frames with a zero dimension are skipped to avoid dividing by
     * zero.
     */
    internal val sink = VideoSink { frame ->
        if (frame.rotatedWidth > 0 && frame.rotatedHeight > 0) {
            aspectRatio.value = frame.rotatedWidth.toFloat() / frame.rotatedHeight
        }
        // `this` here is the receiver, so this is the same lock that `view` and `close` take when
        // they swap or release the renderer.
        synchronized(this) {
            renderer?.onFrame(frame)
        }
    }
    internal val endpoint = "/api/nelkano/stream/signaling"

    /**
     * Each call builds a new renderer on the runtime's EGL context and releases the previous one,
     * so only the newest view gets frames.
     */
    fun view(context: Context, hardwareScaler: Boolean = true): View = SurfaceViewRenderer(context).also { view ->
        view.init(rtc.eglContext(), null)
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        view.setEnableHardwareScaler(hardwareScaler)
        synchronized(this) {
            renderer?.release()
            renderer = view
        }
    }

    /**
     * `muted` is kept so that an audio track arriving later starts in the same state.
     */
    override fun mute(value: Boolean) {
        scope.launch {
            muted = value
            audio?.setEnabled(!value)
        }
    }

    override fun start() {
        scope.launch { startSpectator(this@AndroidSpectatorReceiver) }
    }

    /**
     * Does nothing after `close`. The body carries the session id, the fixed target "android", the
     * event type and its payload.
     */
    internal suspend fun signal(type: String, payload: JSONObject) {
        if (closed.get()) return
        account.spectatorRequest(
            uid,
            "POST",
            "$endpoint/event",
            JSONObject().put("sessionId", sessionId).put("target", "android").put("type", type).put("payload", payload),
        )
    }

    /**
     * Bridges the SDP callback to a suspend call. The `isActive` checks keep a late callback,
     * after cancellation, from resuming the continuation again.
     */
    internal suspend fun PeerConnection.setDescription(description: SessionDescription, remote: Boolean): Unit =
        suspendCancellableCoroutine { continuation ->
            val observer = object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onSetFailure(error: String) {
                    if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
                }
            }
            if (remote) setRemoteDescription(observer, description) else setLocalDescription(observer, description)
        }

    /**
     * Same bridge for creating an answer, using empty constraints.
     */
    internal suspend fun PeerConnection.createAnswer(): SessionDescription = suspendCancellableCoroutine { continuation ->
        createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                if (continuation.isActive) continuation.resume(description)
            }

            override fun onCreateFailure(error: String) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
            }
        }, MediaConstraints())
    }

    override suspend fun close() {
        // compareAndSet lets only the first call continue, so later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        synchronized(this) {
            renderer?.release()
            renderer = null
        }
        scope.launch {
            try {
                // The sink is detached before the peer is closed so that no more frames reach the
                // sink.
                video?.removeSink(sink)
                audio?.setEnabled(false)
                peer?.close()
                peer?.dispose()
                peer = null
                rtc.close()
            } finally {
                job.cancel()
                dispatcher.close()
            }
        }
    }
}
