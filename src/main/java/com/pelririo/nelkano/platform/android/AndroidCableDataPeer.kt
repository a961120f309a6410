/*
 * Runs a WebRTC peer connection that carries one ordered binary data channel, with signaling
 * exchanged as JSON strings through the signal callback and receiveSignal. Peer-connection work
 * runs on one daemon thread whose dispatcher backs scope, while the signal, data and failure
 * callbacks run on an IO scope, and the signaling mutex keeps negotiation steps from interleaving.
 * One side calls offer, the other passes that offer to receiveSignal and answers; both then use
 * awaitOpen and send, and close releases everything. ICE generations number each restart so stale
 * descriptions and candidates are ignored. The first failure is latched, reported once and stops
 * further work.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.domain.CableIceServer
import com.pelririo.nelkano.platform.android.webrtc.PeerObserverAdapter
import com.pelririo.nelkano.platform.android.webrtc.WebRtcRuntime
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The constructor builds the factory, the peer and the receive loop, and releases whatever it
 * created before rethrowing when any step fails; signal gets outgoing JSON, data gets each inbound
 * message, failed gets the first failure message.
 */
internal class AndroidCableDataPeer(
    context: Context,
    ice: List<CableIceServer>,
    private val signal: (String) -> Unit,
    private val data: (ByteArray) -> Unit,
    private val failed: (String) -> Unit,
) : CableDataPeer {
    /**
     * A single daemon thread: work launched on scope or wrapped in withContext(dispatcher) runs
     * here one task at a time, and channel, offered, remoteGeneration and candidates are only
     * changed on this thread.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "gba-cable-rtc").apply { isDaemon = true } }
    private val dispatcher = executor.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * A separate IO scope, so the signal, data and failed callbacks run off the RTC thread.
     */
    private val callbacks = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds up to 64 received messages; when it is full, onMessage fails the peer instead of
     * waiting.
     */
    private val inbox = Channel<ByteArray>(64)
    internal val closed = AtomicBoolean(false)
    /**
     * First failure message, at most 512 characters; once set, ensureLive throws it and later fail
     * calls have no effect.
     */
    private val failure = AtomicReference<String?>(null)
    /**
     * Completed when the data channel reaches OPEN; fail and close complete it exceptionally so
     * awaitOpen and send wake up.
     */
    private val opened = CompletableDeferred<Unit>()
    internal val signaling = Mutex()
    private val sending = Mutex()
    // Remote ICE candidates whose generation has no applied remote description yet.
    private val candidates = mutableListOf<Pair<Int, IceCandidate>>()
    /**
     * Generation of the last applied remote description, -1 before any; incoming candidates and
     * descriptions are judged against it.
     */
    internal var remoteGeneration = -1
    /**
     * Local ICE generation, 0 at first; the offerer increments it for each ICE restart and the
     * answerer copies the generation of the remote offer. It is volatile because onIceCandidate
     * reads it on a WebRTC thread.
     */
    @Volatile internal var generation = 0
    private var recovery: Job? = null
    /**
     * Replaced before each recovery description is created, and completed when ICE reaches
     * CONNECTED or COMPLETED.
     */
    @Volatile private var reconnected = CompletableDeferred<Unit>()
    @Volatile private var recoveryEnabled = false
    /**
     * Taken from the recoverIce flag of the first remote description only; recovery runs only when
     * both this and recoveryEnabled are true.
     */
    @Volatile private var remoteRecovery = false
    internal var channel: DataChannel? = null
    /**
     * True on the side that created the offer; that side restarts ICE and sends new offers, and
     * the other side answers.
     */
    internal var offered = false
    private lateinit var factory: PeerConnectionFactory
    internal lateinit var peer: PeerConnection

    init {
        try {
            // At most 16 ICE servers, each with 1 to 16 URLs.
            require(ice.size <= 16 && ice.all { it.urls.size in 1..16 }) { "Invalid cable ICE configuration" }
            WebRtcRuntime.initialize(context)
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            val servers = ice.map { server ->
                PeerConnection.IceServer.builder(server.urls)
                    .setUsername(server.username).setPassword(server.credential).createIceServer()
            }
            peer = factory.createPeerConnection(
                PeerConnection.RTCConfiguration(servers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    continualGatheringPolicy =
                        PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                },
                object : PeerObserverAdapter() {
                    override fun onIceCandidate(c: IceCandidate) {
                        // Captured so the candidate is tagged with the generation current when it
                        // was gathered; generation 0 leaves the field out, which receiveSignal
                        // reads back as 0 through optInt.
                        val snapshot = generation
                        emit(JSONObject().put("type", "ice").put("mid", c.sdpMid.orEmpty())
                            .put("index", c.sdpMLineIndex).put("candidate", c.sdp).also {
                                if (snapshot > 0) it.put("iceGeneration", snapshot)
                            })
                    }
                    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                        // Called on a WebRTC thread, so recovery is moved onto scope; completing
                        // reconnected lets a pending recovery wait finish.
                        when (state) {
                            PeerConnection.IceConnectionState.DISCONNECTED,
                            PeerConnection.IceConnectionState.FAILED ->
                                scope.launch { requestRecovery(state) }
                            PeerConnection.IceConnectionState.CLOSED -> fail("Cable WebRTC cerrado")
                            PeerConnection.IceConnectionState.CONNECTED,
                            PeerConnection.IceConnectionState.COMPLETED -> reconnected.complete(Unit)
                            else -> Unit
                        }
                    }
                    // The answering side receives its channel here; observe rejects any further
                    // channel.
                    override fun onDataChannel(value: DataChannel) {
                        scope.launch { observe(value) }
                    }
                },
            ) ?: error("Cannot create cable WebRTC peer")
            // Received messages are handed to the data callback off the RTC thread.
            callbacks.launch {
                // The loop ends when close closes inbox or once the peer is closed or failed; a
                // throwing data callback fails the peer.
                for (message in inbox) {
                    if (closed.get() || failure.get() != null) break
                    try { data(message) } catch (e: Exception) { fail(e.message ?: "Cable data callback failed") }
                }
            }
        } catch (failure: Throwable) {
            // closed is set first so fail ignores errors raised during this cleanup, then whatever
            // was initialized is released and the original error is rethrown.
            closed.set(true)
            if (::peer.isInitialized) runCatching { peer.dispose() }
            if (::factory.isInitialized) runCatching { factory.dispose() }
            scope.cancel(); callbacks.cancel(); inbox.close(); dispatcher.close()
            throw failure
        }
    }

    /**
     * Only takes effect remotely if called before this side's first description is emitted,
     * because remoteRecovery is read only from the first remote description.
     */
    override fun enableIceRecovery() {
        recoveryEnabled = true
    }

    internal fun iceConnected(): Boolean =
        peer.iceConnectionState() in setOf(
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED,
        )

    /**
     * Does nothing when closed, failed or while a recovery is active. Recovery starts only if both
     * sides enabled it and the channel is open; otherwise DISCONNECTED is left alone and FAILED
     * fails the peer. remoteRequested means the remote side asked, so no restart signal is sent
     * back.
     */
    private fun requestRecovery(
        state: PeerConnection.IceConnectionState,
        remoteRequested: Boolean = false,
    ) {
        if (closed.get() || failure.get() != null || recovery?.isActive == true) return
        if (recoveryEnabled && remoteRecovery && channel?.state() == DataChannel.State.OPEN) {
            recovery = scope.launch { runIceRecovery(remoteRequested, state) }
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            fail("Se perdió la conexión WebRTC del cable.")
        }
    }

    private suspend fun runIceRecovery(
        remoteRequested: Boolean,
        state: PeerConnection.IceConnectionState,
    ) {
        // Holding signaling keeps this from interleaving with receiveSignal. Example: the answerer
        // loses ICE and sends restart with generation 0; the offerer, still at 0, runs this with
        // remoteRequested true, moves to generation 1, restarts ICE and sends an offer tagged 1,
        // which the answerer accepts as its generation plus one.
        val restarted = signaling.withLock {
            if (!remoteRequested) emit(JSONObject().put("type", "restart")
                .put("iceGeneration", generation))
            // DISCONNECTED gets 4.5 s to recover on its own; the check below skips the restart if
            // ICE is back by then.
            delay(if (state == PeerConnection.IceConnectionState.DISCONNECTED) 4_500L else 0L)
            if (!closed.get() && failure.get() == null && !iceConnected()) {
                try {
                    withTimeout(20_000) {
                        ensureLive()
                        reconnected = CompletableDeferred()
                        val description =
                            if (offered) {
                                generation += 1
                                peer.restartIce()
                                description(true)
                            } else if (remoteGeneration == generation) {
                                description(false)
                            } else error("Cable recovery has no ICE generation")
                        emitDescription(if (offered) "offer" else "answer", description)
                    }
                    true
                } catch (error: Exception) {
                    fail(error.message ?: "No se pudo recuperar la conexión WebRTC del cable.")
                    false
                }
            } else false
        }
        if (restarted) {
            try {
                // This returns at once when ICE is already connected again; otherwise it waits,
                // outside the signaling lock so remote signals still apply, for ICE to reconnect,
                // which a later failure ends exceptionally.
                withTimeout(15_000) { if (!iceConnected()) reconnected.await() }
            } catch (error: Exception) {
                fail(error.message ?: "No se pudo recuperar la conexión WebRTC del cable.")
            }
        }
    }

    /**
     * recoverIce tells the remote side that this side enabled recovery; the generation is added
     * only above 0, matching the receiver's default of 0.
     */
    internal fun emitDescription(type: String, description: SessionDescription) {
        val json = JSONObject().put("type", type).put("sdp", description.description)
        if (recoveryEnabled) json.put("recoverIce", true)
        if (generation > 0) json.put("iceGeneration", generation)
        emit(json)
    }

    /**
     * Called between asynchronous steps so a close or failure during a wait stops the sequence.
     */
    internal fun ensureLive() {
        check(!closed.get()) { "Cable peer closed" }
        failure.get()?.let { error(it) }
    }

    /**
     * Only the first call before close has an effect: it records the truncated message, wakes
     * awaitOpen, send and any recovery wait with an exception, and reports the message once
     * through failed.
     */
    internal fun fail(message: String) {
        if (!closed.get() && failure.compareAndSet(null, message.take(512))) {
            opened.completeExceptionally(IllegalStateException(message.take(512)))
            reconnected.completeExceptionally(IllegalStateException(message.take(512)))
            callbacks.launch { failed(message.take(512)) }
        }
    }

    /**
     * The 32 KiB limit counts UTF-8 bytes, the same limit receiveSignal applies; an oversized
     * signal fails the peer instead of being sent, and delivery is skipped once closed or failed.
     */
    internal fun emit(json: JSONObject) {
        val message = json.toString()
        if (message.toByteArray().size > 32 * 1024) {
            fail("Cable signal exceeds 32 KiB")
        } else callbacks.launch {
            if (!closed.get() && failure.get() == null) {
                try { signal(message) } catch (e: Exception) { fail(e.message ?: "Cable signal callback failed") }
            }
        }
    }

    /**
     * Used both for the channel the offerer creates and for the one the answerer receives; only
     * the first channel with the expected label is kept, and any other is closed, disposed and
     * fails the peer.
     */
    internal fun observe(channel: DataChannel) {
        if (this.channel != null || channel.label() != LABEL) {
            channel.close(); channel.dispose(); fail("Unexpected cable data channel"); return
        }
        this.channel = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previous: Long) = Unit
            override fun onStateChange() {
                scope.launch { checkChannel() }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // slice gives an independent position, so reading leaves the original buffer's
                // position unchanged.
                val data = buffer.data.slice()
                // Text messages and sizes outside 1 to 16385 bytes fail the peer.
                if (!buffer.binary || data.remaining() !in 1..MAX_MESSAGE) {
                    fail("Invalid cable binary message"); return
                }
                val bytes = ByteArray(data.remaining()); data.get(bytes)
                // trySend fails when 64 messages are waiting or inbox is already closed.
                if (inbox.trySend(bytes).isFailure) fail("Cable receive queue exceeded its bound")
            }
        })
        // The channel may already be open, so its state is checked once here as well as on each
        // change.
        checkChannel()
    }

    internal fun checkChannel() {
        if (closed.get()) return
        when (channel?.state()) {
            // complete has no effect once opened is done, so repeated OPEN checks are harmless.
            DataChannel.State.OPEN -> opened.complete(Unit)
            DataChannel.State.CLOSING, DataChannel.State.CLOSED -> fail("Cable data channel closed")
            else -> Unit
        }
    }

    /**
     * Creates an offer or answer, sets it as local description and returns it; each step waits at
     * most 15 s.
     */
    internal suspend fun description(isOffer: Boolean): SessionDescription {
        ensureLive()
        val created = CompletableDeferred<SessionDescription>()
        // This observer only reports creation; setting uses setObserver, which only reports the
        // result of the set.
        val observer = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) { created.complete(description) }
            override fun onCreateFailure(error: String?) {
                created.completeExceptionally(IllegalStateException(error ?: "Cannot create cable description"))
            }
            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) = Unit
        }
        if (isOffer) peer.createOffer(observer, MediaConstraints())
        else peer.createAnswer(observer, MediaConstraints())
        val value = withTimeout(15_000) { created.await() }
        ensureLive()
        val set = CompletableDeferred<Unit>()
        peer.setLocalDescription(setObserver(set), value)
        withTimeout(15_000) { set.await() }
        ensureLive()
        return value
    }

    private fun setObserver(done: CompletableDeferred<Unit>) = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetSuccess() { done.complete(Unit) }
        override fun onSetFailure(error: String?) {
            done.completeExceptionally(IllegalStateException(error ?: "Cannot set cable description"))
        }
    }

    /**
     * Allowed once, and only before any remote description has been applied.
     */
    override suspend fun offer() = withContext(dispatcher) {
        signaling.withLock {
            ensureLive()
            check(!offered && remoteGeneration < 0) { "Cable offer already started" }
            offered = true
            val channel = peer.createDataChannel(
                LABEL,
                DataChannel.Init().apply { ordered = true; maxRetransmits = -1; maxRetransmitTimeMs = -1 },
            ) ?: error("Cannot create cable data channel")
            observe(channel)
            emitDescription("offer", description(true))
        }
    }

    /**
     * Every field is bounded before use, and any violation throws to the caller.
     */
    override suspend fun receiveSignal(value: String): Unit = withContext(dispatcher) {
        signaling.withLock {
            ensureLive()
            require(value.toByteArray().size <= 32 * 1024) { "Cable signal exceeds 32 KiB" }
            val json = JSONObject(value)
            // A missing generation counts as 0, matching what emit leaves out.
            val ice = json.optInt("iceGeneration", 0)
            require(ice >= 0) { "Invalid cable ICE generation" }
            when (val type = json.getString("type")) {
                "ice" -> {
                    val sdp = json.getString("candidate"); val index = json.getInt("index")
                    val mid = json.optString("mid")
                    require(
                        sdp.length <= 4096 && mid.length <= 256 &&
                            index in 0..64,
                    ) { "Invalid cable ICE candidate" }
                    val candidate = IceCandidate(mid, index, sdp)
                    // Candidates of the applied remote generation go straight to the peer; those
                    // up to one past the local generation wait in candidates, at most 128, and
                    // older ones are dropped. Example: before any description remoteGeneration is
                    // -1, so a generation 0 candidate is held until the first description is
                    // applied.
                    if (ice in remoteGeneration..generation + 1) {
                        if (ice == remoteGeneration) peer.addIceCandidate(candidate) else {
                            check(candidates.size < 128) { "Too many pending cable ICE candidates" }
                            candidates += ice to candidate
                        }
                    }
                }
                "restart" -> {
                    // Only the offerer acts on restart, and only for its current generation, so a
                    // restart for an older generation is ignored.
                    if (offered && ice == generation) requestRecovery(peer.iceConnectionState(), true)
                }
                "answer", "offer" -> {
                    // The offerer may only receive an answer and the answerer only an offer.
                    check((type == "answer") == offered) { "Unexpected cable description" }
                    // Descriptions no newer than the applied one are ignored.
                    if (ice > remoteGeneration) {
                        val initial = remoteGeneration < 0
                        // The first description must be generation 0. Later ones need recovery on
                        // both sides: the offerer expects the generation it just offered, the
                        // answerer the next one, so an answerer at 1 accepts only an offer tagged
                        // 2.
                        val accepted = if (initial) ice == 0
                        else recoveryEnabled && remoteRecovery &&
                            ice == (if (offered) generation else generation + 1)
                        check(accepted) { "Unexpected cable ICE generation" }
                        if (!offered) generation = ice
                        if (initial) remoteRecovery = json.optBoolean("recoverIce")
                        val sdp = json.getString("sdp")
                        // Rejects audio or video media lines and requires an application line.
                        require(
                            sdp.lineSequence().none {
                                it.startsWith("m=audio ") || it.startsWith("m=video ")
                            } && sdp.lineSequence().any { it.startsWith("m=application ") },
                        ) { "Cable requires data-only SDP" }
                        val done = CompletableDeferred<Unit>()
                        peer.setRemoteDescription(
                            setObserver(done),
                            SessionDescription(
                                if (type == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
                                sdp,
                            ),
                        )
                        withTimeout(15_000) { done.await() }
                        // remoteGeneration advances only after the description was set
                        // successfully.
                        ensureLive(); remoteGeneration = ice
                        // Apply the buffered candidates of this generation and drop older ones.
                        candidates.removeAll { (pendingGeneration, candidate) ->
                            if (pendingGeneration == remoteGeneration) peer.addIceCandidate(candidate)
                            pendingGeneration <= remoteGeneration
                        }
                        if (type == "offer") emitDescription("answer", description(false))
                    }
                }
                else -> error("Unknown cable signal type")
            }
        }
    }

    /**
     * Waits at most 60 s; ensureLive rethrows a failure recorded before or after opening.
     */
    override suspend fun awaitOpen() {
        withTimeout(60_000) { opened.await() }
        ensureLive()
    }

    override suspend fun send(bytes: ByteArray) {
        require(bytes.size in 1..MAX_MESSAGE) { "Cable message exceeds $MAX_MESSAGE bytes" }
        // Copied so changes to the caller's array during the wait do not alter the message.
        val owned = bytes.copyOf()
        // 38 s when both sides enabled recovery, 10 s otherwise; waiting for the lock, the opening
        // and buffer room all count against it.
        withTimeout(if (recoveryEnabled && remoteRecovery) 38_000 else 10_000) {
            sending.withLock {
                opened.await()
                withContext(dispatcher) {
                    // Waits until the channel's buffer has room for the message.
                    while (true) {
                        ensureLive()
                        val channel = checkNotNull(channel) { "Cable data channel is closed" }
                        check(channel.state() == DataChannel.State.OPEN) { "Cable data channel is closed" }
                        // Example: with 250 KiB buffered, a 16385-byte message would pass 256 KiB,
                        // so the loop yields and checks again.
                        if (channel.bufferedAmount() + owned.size <= MAX_BUFFERED) {
                            channel.send(DataChannel.Buffer(ByteBuffer.wrap(owned), true))
                            break
                        }
                        // Yielding lets other tasks on the single RTC thread run between checks.
                        kotlinx.coroutines.yield()
                    }
                }
            }
        }
    }

    /**
     * A second call returns at once. Waiters wake and the inbox loop ends immediately; the native
     * objects are released on the RTC thread after the work already queued there, and the scopes
     * and dispatcher are shut down even if a release throws.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        opened.completeExceptionally(IllegalStateException("Cable peer closed"))
        inbox.close()
        executor.execute {
            try {
                channel?.also { runCatching { it.unregisterObserver() }; runCatching { it.close() } }
                runCatching { peer.close() }
                channel?.let { runCatching { it.dispose() } }; channel = null
                runCatching { peer.dispose() }; runCatching { factory.dispose() }
            } finally {
                scope.cancel(); callbacks.cancel(); dispatcher.close()
            }
        }
    }

    companion object {
        private const val LABEL = "nelkano-gba-v1"
        /**
         * Upper bound on the channel's buffered bytes plus the next message.
         */
        private const val MAX_BUFFERED = 256L * 1024L
        /**
         * 16 KiB plus one byte, the size bound for both sent and received messages.
         */
        private const val MAX_MESSAGE = 16 * 1024 + 1
    }
}
