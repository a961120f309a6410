/*
 * Runs at most one live WebRTC stream of the active game session, driven by string-named calls
 * from callers identified by a `who` string. Starting checks the requested video settings and gets
 * approval, or checks the shared-console conditions. It then ends journaled leftover sessions,
 * fetches ICE settings and installs a WebRtcStreamingSession plus an optional HTTP relay under the
 * `lifecycle` lock. Stopping clears that state and stops the engine off the lock. A generation
 * counter rises on every committed start and every stop, so callbacks, relay checks and pending
 * starts from an older session see they are stale. A state collector stops the stream when the
 * active session changes.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.platform.android.streaming.HttpPollingStreamingSignalingClient
import com.pelririo.nelkano.platform.android.streaming.StreamingConfig
import com.pelririo.nelkano.platform.android.streaming.StreamingIceConfig
import com.pelririo.nelkano.platform.android.streaming.StreamingSessionState
import com.pelririo.nelkano.platform.android.streaming.WebRtcStreamingSession

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class AndroidStreamingOperations(
    private val context: Context,
    internal val sessions: SessionOwner,
    internal val account: AndroidAccountGateway,
    private val scope: CoroutineScope,
    val approval: StreamingApproval = StreamingApproval(),
) {
    internal val journal = StreamingSessionJournal(File(context.noBackupFilesDir, "streaming"))
    private val lifecycle = Any()
    /**
     * Serialises whole start calls across their suspension points. stop never takes it, so a stop
     * can land mid-start; the generation checks catch that.
     */
    private val gate = Mutex()

    @Volatile private var owner: String? = null
    @Volatile internal var nativeSession: WebRtcStreamingSession? = null
    @Volatile internal var relay: AndroidStreamingRelay? = null
    @Volatile internal var reference: SessionReference? = null
    /**
     * Increases by one on each committed start and each stop.
     */
    @Volatile internal var generation = 0L
    @Volatile internal var lastFrame: VideoFrame? = null
    @Volatile internal var lastVideo = 0L
    /**
     * Holds a StreamingSessionState name from the engine callback, or "IDLE", "PREPARING" or
     * "FINISHED" set here.
     */
    @Volatile private var state = "IDLE"
    @Volatile private var message = "Sin emitir"
    @Volatile internal var config = StreamingConfig.defaultConfig()
    @Volatile internal var uid = 0

    init {
        // Hands each new frame and its sound to the running stream.
        scope.launch(Dispatchers.Default) { sessions.state.collect(SessionStateCollector(this@AndroidStreamingOperations)) }
        scope.launch(Dispatchers.Default) {
            sessions.state.collect { current ->
                if ((current as? SessionState.Active)?.session !== reference && reference != null) {
                    stop("La partida ya no está disponible")
                }
            }
        }
    }

    /**
     * Session id, pin and join URI appear only once the engine has a descriptor. Relay and engine
     * stats appear only while those objects exist.
     */
    private fun snapshot(): JSONObject {
        val descriptor = nativeSession?.descriptor()
        val stats = nativeSession?.stats()
        return JSONObject()
            .put("state", state)
            .put("message", message)
            .put("active", nativeSession != null)
            .put("destination", "https://stream-host.example")
            .put(
                "config",
                JSONObject()
                    .put("width", config.width)
                    .put("height", config.height)
                    .put("fps", config.fps)
                    .put("videoBitrateKbps", config.videoBitrateKbps),
            ).apply {
                if (descriptor != null) {
                    put("sessionId", descriptor.sessionId)
                    put("pin", descriptor.pin)
                    put("joinUri", descriptor.joinUri)
                }
                relay?.let { put("relay", it.stats()) }
                if (stats != null) {
                    put(
                        "stats",
                        JSONObject()
                            .put("videoFrames", stats.submittedVideoFrames)
                            .put("audioBuffers", stats.submittedAudioBuffers)
                            .put("connection", stats.connectionState),
                    )
                }
            }
    }

    /**
     * Snapshot and stop answer at once without the gate. Only "streaming.start" goes on to the
     * locked start path, and any other method name throws.
     */
    suspend fun call(
        who: String,
        method: String,
        args: JSONArray,
        httpFallback: Boolean = true,
        sharedConsole: Boolean = false,
    ): Any {
        when (method) {
            "streaming.snapshot" -> return snapshot()
            "streaming.stop" -> {
                // Anyone may stop when no owner is recorded; otherwise only the owning caller may.
                check(owner == null || owner == who) { "stream-owner-mismatch" }
                stop("Emisión detenida")
                return snapshot()
            }
            "streaming.start" -> Unit
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        gate.withLock {
            check(nativeSession == null && owner == null) { "Ya hay una emisión" }
            val session = sessions.state.value as? SessionState.Active ?: error("Abre primero un juego")
            val input = args.getJSONObject(0)
            // With an empty object, the defaults give 854x480 at 30 fps and 1800 kbps, all inside
            // the ranges checked below.
            val videoWidth = input.optInt("width", 854)
            val videoHeight = input.optInt("height", 480)
            val videoFps = input.optInt("fps", 30)
            val videoBitrate = input.optInt("videoBitrateKbps", 1800)
            require(
                videoWidth in 160..1920 && videoHeight in 120..1080 &&
                    videoFps in 10..60 && videoBitrate in 200..12_000,
            ) { "Configuración de emisión inválida" }
            val token: Long
            // The token records the generation when the stream is claimed. A stop during the later
            // suspensions raises the generation, so the check before commit fails.
            synchronized(lifecycle) {
                owner = who
                token = generation
            }
            try {
                if (sharedConsole) {
                    check(session.game.systemId == "ps1" && session.sharedConsolePlay)
                } else {
                    // On refusal the lambda returns from call itself. It frees the claim and
                    // reports {"cancelled": true} without running stop.
                    require(approval.ask(session.game.title)) {
                        owner = null
                        return JSONObject().put("cancelled", true)
                    }
                }
                val active = sessions.state.value as? SessionState.Active
                // The approval prompt can suspend for a long time, so the owner and active session
                // are checked again before any account calls.
                check(owner == who && active?.session == session.session) { "La partida ya no está disponible" }
                val identity = account.streamingIdentity()
                val accountUid = identity.first
                uid = accountUid
                reference = session.session
                // Ends, through the account, any session the journal still lists as open for this
                // uid.
                journal.recover(accountUid) { sessionId ->
                    account.streamingPost(accountUid, "end", JSONObject().put("sessionId", sessionId))
                }
                // Any failure of the ICE endpoint falls back to the build-time ICE settings.
                val ice =
                    try {
                        StreamingIceConfig.fromEndpointJson(account.streamingIce(uid))
                    } catch (e: Exception) {
                        StreamingIceConfig.fromBuildConfig()
                    }
                val audio = session.frame
                // Audio follows the current frame. A sample rate of 22050 stays, but 0 or an
                // absent frame becomes 48000. Six channels clamp to 2, and no frame gives 2.
                config = StreamingConfig(
                    videoWidth,
                    videoHeight,
                    videoFps,
                    videoBitrate,
                    audio?.sampleRate?.takeIf { it >= 8_000 } ?: 48_000,
                    audio?.channels?.coerceIn(1, 2) ?: 2,
                    true,
                )
                val httpClient =
                    HttpPollingStreamingSignalingClient(
                        SIGNALING_ENDPOINT,
                        {
                            // The signaling client asks for tokens through a plain function, so
                            // the suspend call blocks that thread until the token arrives.
                            runBlocking { account.streamingToken(accountUid) }
                        },
                        identity.second,
                    )
                // Sessions are journaled while open, so one left open is ended on the next start.
                val signaling = JournaledSignalingClient(httpClient, this, accountUid)
                // Bumping the generation invalidates callbacks from any earlier session.
                val currentGeneration =
                    synchronized(lifecycle) {
                        check(owner == who && generation == token) { "La emisión se canceló" }
                        val current =
                            sessions.state.value as? SessionState.Active
                                ?: error("La emisión se canceló")
                        check(current.session == session.session) { "La emisión se canceló" }
                        generation += 1
                        generation
                    }
                // Callbacks from a superseded generation are dropped. ERROR and FINISHED stop only
                // this generation, so a late callback cannot end a newer stream.
                val engine =
                    WebRtcStreamingSession(context, config, ice) { state, descriptor, stats, text ->
                        if (generation != currentGeneration) return@WebRtcStreamingSession
                        this.state = state.name
                        message = text!!
                        if (state == StreamingSessionState.ERROR || state == StreamingSessionState.FINISHED) {
                            scope.launch { stop(text, currentGeneration) }
                        }
                    }
                // Commits only if no stop or other start has intervened since the generation was
                // bumped. Otherwise the engine is left unused and the catch below stops.
                synchronized(lifecycle) {
                    check(owner == who && generation == currentGeneration) { "La emisión se canceló" }
                    nativeSession = engine
                    relay =
                        if (httpFallback) {
                            // The relay stays active only while this engine is current and the
                            // account uid has not changed. Each post re-checks the engine, so a
                            // closed stream rejects relayed actions.
                            AndroidStreamingRelay(
                                scope,
                                { engine.descriptor()?.sessionId },
                                { generation == currentGeneration && nativeSession === engine && account.streamingUid() == accountUid },
                            ) { action, body ->
                                check(generation == currentGeneration && nativeSession === engine) { "stream-closed" }
                                account.streamingPost(accountUid, action, body)
                            }
                        } else {
                            null
                        }
                    lastFrame = null
                    lastVideo = 0L
                    state = "PREPARING"
                    message = "Preparando emisión"
                }
                // The engine starts after the commit, so this call returns at once with the
                // PREPARING snapshot.
                scope.launch(Dispatchers.IO) {
                    engine.start(signaling)
                }
                return snapshot()
            } catch (error: Throwable) {
                stop("No se pudo iniciar la emisión")
                throw error
            }
        }
    }

    /**
     * With `expected` null the stop is unconditional. With a generation, it does nothing if a
     * newer start or stop has already moved past it.
     */
    suspend fun stop(
        reason: String,
        expected: Long? = null,
    ) {
        val stopping =
            synchronized(lifecycle) {
                if (expected != null && generation != expected) return
                generation += 1
                approval.cancel()
                owner = null
                reference = null
                lastFrame = null
                val current = nativeSession
                nativeSession = null
                // The relay is closed inside the lock, so no relay post passes its generation
                // check once nativeSession is cleared.
                relay?.close()
                relay = null
                state = "FINISHED"
                message = reason
                current
            }
        if (stopping != null) {
            // The engine is stopped on the IO dispatcher outside the lock, so slow teardown never
            // holds up start or snapshot.
            scope.launch(Dispatchers.IO) {
                stopping.stop(reason)
            }
        }
    }

    /**
     * Stops only when this caller owns the stream.
     */
    suspend fun release(who: String) {
        if (owner == who) stop("Módulo desactivado")
    }

    /**
     * Any owned stream stops when the app goes to the background.
     */
    suspend fun background() {
        if (owner != null) stop("La aplicación pasó a segundo plano")
    }

    private companion object {
        /** The stream host, read at each start; the system property points it at another host (a test server). */
        val SIGNALING_ENDPOINT: String
            get() = System.getProperty("nelkano.stream.signaling") ?: "https://stream-host.example/api/app/stream/signaling"
    }
}
