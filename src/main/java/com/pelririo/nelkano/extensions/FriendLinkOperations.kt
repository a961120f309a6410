/*
 * Runs one two-player cable link at a time for a module owner and a friend, on top of the active
 * session. `call` checks each request and dispatches it. `localLink.connect` creates a Lease and
 * launches `prepare` in the background. `prepare` computes the game digest, opens the rendezvous,
 * negotiates delay, runs the host or guest bootstrap and finally `begin` starts native play. An
 * init loop checks the current lease every 250 ms and ends it through `finish`. `finish` releases
 * resources, ends link play and stores the outcome for later `status` and `stop` calls. The mutex
 * `gate` guards `current`, `lastOwner`, `lastRef` and `last`, and every path that reads or changes
 * them holds it.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart
import com.pelririo.nelkano.domain.SessionReference

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * `prepare` requires the `digest` function to return exactly 64 lowercase hex characters, and the
 * digest is passed to the rendezvous and to both bootstrap sides.
 */
internal class FriendLinkOperations(
    internal val sessions: SessionOwner,
    private val scope: CoroutineScope,
    private val rendezvous: FriendCableRendezvous,
    private val digest: suspend (GameDescriptor) -> String,
) {
    /**
     * Per-connection state shared by `call`, `prepare`, `begin` and the watchdog loop. Most fields
     * are written while holding `gate`, but `tunnel` is set inside `prepare` without it.
     */
    internal class Lease(
        val owner: String,
        val ref: SessionReference,
        val friendUid: Int,
        val role: String,
        val granted: () -> Boolean,
        val started: Long,
    ) {
        /**
         * Collects the tunnel, the rendezvous connection and the bootstrap, so one `close` in
         * `finish` releases them all.
         */
        val resources = LocalLinkBootstrap.Resources()
        /**
         * The coroutine running `prepare`. `finish` cancels it unless `finish` is itself running
         * inside that coroutine.
         */
        var job: Job? = null
        var tunnel: CableSocketTunnel? = null
        /**
         * Values set in this class are connecting, waiting, playing and error. `view` reports the
         * value as is.
         */
        var phase = "connecting"
        var message = "Esperando al amigo…"
        /**
         * Starts at creation time, so the 30-second poll limit counts from connect until the first
         * status call.
         */
        var lastPoll = started
        /**
         * Reported until `negotiateDelay` returns and `prepare` overwrites it.
         */
        var delayFrames = 4
        /**
         * Latest parsed `localLinkStatus` snapshot. It is refreshed each tick only after native
         * play has started.
         */
        var native: JSONObject? = null
        /**
         * Set by `begin`. Once true, the watchdog stops applying the 120-second connect limit and
         * polls native status instead.
         */
        var nativeStarted = false
        /**
         * Set just before `prepareLocalLinkPlay` runs under the gate.
         */
        var prepared = false
    }

    /**
     * Serializes `call`, `release`, each watchdog tick and the checkpoints in `prepare` and
     * `begin`. `finish` assumes its caller holds it.
     */
    private val gate = Mutex()
    private var current: Lease? = null
    /**
     * Together with `lastRef`, this identifies whose outcome `last` describes. Only the same owner
     * and session get that stored result back.
     */
    private var lastOwner = ""
    private var lastRef: SessionReference? = null
    /**
     * Outcome of the most recently finished lease. It is replaced by a fresh idle object on
     * connect and on `release`.
     */
    private var last = idle()

    init {
        // Watches the active lease and closes it when the session, module or peer goes away.
        scope.launch(Dispatchers.IO) {
            // The finally block ends any lease still open when the scope is cancelled, so native
            // link play is not left running.
            try {
                while (isActive) {
                    delay(250)
                    gate.withLock {
                        val lease = current ?: return@withLock
                        try {
                            // Checks run in order and the first match ends the lease: session
                            // change, lost grant, no polling, tunnel error, connect timeout,
                            // native status.
                            val session = (sessions.state.value as? SessionState.Active)
                                ?.session
                            if (session != lease.ref) {
                                finish(
                                    lease,
                                    "La partida ha cambiado.",
                                    error = false
                                )
                            } else if (!lease.granted()) {
                                finish(
                                    lease,
                                    "El módulo ya no está disponible.",
                                    error = false
                                )
                            } else if (
                                System.currentTimeMillis() - lease.lastPoll > 30_000
                            ) {
                                finish(
                                    lease,
                                    "El módulo dejó de consultar la conexión.",
                                    error = true
                                )
                            } else if (lease.tunnel?.error() != null) {
                                // Tunnel failures keep game progress, as do native errors and
                                // prepare failures. Grant, session, polling and timeout exits use
                                // the default.
                                finish(
                                    lease,
                                    lease.tunnel?.error(),
                                    error = true,
                                    preserveProgress = true
                                )
                            } else if (
                                !lease.nativeStarted &&
                                System.currentTimeMillis() - lease.started > 120_000
                            ) {
                                finish(
                                    lease,
                                    "Se agotó el tiempo para conectar con tu amigo.",
                                    error = true
                                )
                            } else if (lease.nativeStarted) {
                                val status = JSONObject(sessions.localLinkStatus(lease.ref))
                                lease.native = status
                                val error = status.optString("error")
                                // Either a non-blank error or the terminal flag ends the link. A
                                // blank error falls back to the generic disconnection message.
                                if (
                                    error.isNotBlank() ||
                                    status.optBoolean("terminal")
                                ) {
                                    finish(
                                        lease,
                                        error.ifBlank { "El otro jugador se desconectó." },
                                        error = true,
                                        preserveProgress = true
                                    )
                                } else if (
                                    status.optBoolean("peer_connected") &&
                                    status.optBoolean("peer_ready") &&
                                    status.optBoolean("initial_digest_matched")
                                ) {
                                    val waiting = status.optBoolean("waiting_for_peer")
                                    lease.phase = if (waiting) "waiting" else "playing"
                                    lease.message = if (waiting) {
                                        "El cable está intentando recuperar el enlace. La partida sigue abierta."
                                    } else {
                                        "Cable link conectado con tu amigo."
                                    }
                                }
                            }
                        } catch (error: Exception) {
                            // Cancellation is rethrown to stop the loop. Other failures end the
                            // lease only if it is still current, since `finish` may already have
                            // replaced it.
                            if (error is CancellationException) throw error
                            if (current === lease) {
                                finish(
                                    lease,
                                    error.message,
                                    error = true
                                )
                            }
                        }
                    }
                }
            } finally {
                // NonCancellable is needed because the coroutine is already cancelled at this
                // point, and without it `withLock` would throw before cleanup.
                withContext(NonCancellable) {
                    gate.withLock {
                        current?.let { finish(it, null, error = false) }
                    }
                }
            }
        }
    }

    /**
     * Baseline reply that `finish`, `status`, `stop` and `release` build on or return.
     */
    private fun idle() = JSONObject()
        .put("active", false)
        .put("phase", "idle")
        .put("role", JSONObject.NULL)
        .put("message", "Sin conexión de cable link.")

    /**
     * Returns the active state only if it is still session `ref`. It throws "stale-session" if
     * another session is active, or "session-unavailable" if none is.
     */
    private fun active(ref: SessionReference) =
        (sessions.state.value as? SessionState.Active)?.also {
            check(it.session == ref) { "stale-session" }
        } ?: throw IllegalStateException("session-unavailable")

    /**
     * Requires exactly the keys id and generation, with generation an Int or Long. For example,
     * {"id":"a","generation":3} gives SessionReference("a", 3), while a generation of 3.5 is
     * rejected.
     */
    private fun ref(value: JSONObject): SessionReference {
        require(value.length() == 2)
        val generation = value.get("generation")
        require(
            generation is Int || generation is Long
        )
        return SessionReference(
            value.getString("id"),
            (generation as Number).toLong()
        )
    }

    private fun view(lease: Lease): JSONObject {
        val result = JSONObject()
            .put("supported", true)
            .put("active", true)
            .put("phase", lease.phase)
            .put("role", lease.role)
            .put("friendUid", lease.friendUid)
            .put("players", 2)
            .put("message", lease.message)
            .put("delayFrames", lease.delayFrames)
        // The native snapshot is rebuilt from its string form, so callers get an object separate
        // from `lease.native`.
        lease.native?.let { result.put("native", JSONObject(it.toString())) }
        return result
    }

    /**
     * Throws unless the lease is still current, its grant holds and its session is still active.
     * Callers hold `gate`.
     */
    private suspend fun checked(lease: Lease) {
        if (current !== lease || !lease.granted()) {
            throw IllegalStateException("module-revoked")
        }
        active(lease.ref)
    }

    private suspend fun finish(
        lease: Lease,
        message: String?,
        error: Boolean,
        preserveProgress: Boolean = false,
    ) {
        // Does nothing if the lease was already replaced or cleared, so repeated calls from the
        // loop and from `prepare` are harmless.
        if (current !== lease) return
        lease.resources.close()
        // Compares against the calling coroutine's Job, so `prepare`'s error path does not cancel
        // the coroutine that is running this cleanup.
        if (lease.job !== currentCoroutineContext()[Job]) lease.job?.cancel()
        // Out-flag that `endLinkPlay` may set. When set, the reply reports idle even for an error,
        // unless cleanup itself failed.
        val localOnly = Ref.BooleanRef()
        val cleanupError = try {
            withContext(NonCancellable) {
                endLinkPlay(lease, localOnly, preserveProgress)
            }
            null
        } catch (error: Exception) {
            error
        }
        // If cleanup fails, the lease stays current and is reported as active with phase error, so
        // a later `finish` can try again.
        current = if (cleanupError == null) null else lease
        lastOwner = lease.owner
        lastRef = lease.ref
        // Example: a tunnel error with successful cleanup and `localOnly` unset gives active
        // false, restored true, phase error and the tunnel's message.
        val result = idle()
            .put("supported", true)
            .put("active", cleanupError != null)
            .put("restored", cleanupError == null)
            .put(
                "phase",
                if (localOnly.element) {
                    "idle"
                } else if (error || cleanupError != null) {
                    "error"
                } else "idle"
            )
            .put(
                "message",
                when {
                    // A cleanup failure takes priority for the message, while the phase checks
                    // `localOnly` first.
                    cleanupError != null ->
                        "El enlace se cerró. Vuelve a abrir tu partida."
                    localOnly.element -> "Cable desconectado. Puedes seguir jugando."
                    else -> message ?: "Partida original recuperada."
                }
            )
        last = result
        if (cleanupError != null) {
            lease.phase = "error"
            lease.message = result.getString("message")
        }
    }

    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray,
        granted: () -> Boolean,
    ): JSONObject = gate.withLock {
            // The grant and session are checked before the spec lookup and again after it, so a
            // change during the lookup still rejects the request.
            if (!granted()) throw IllegalStateException("module-revoked")
            require(owner.isNotBlank())
            // The first argument is always the session reference. Only connect takes a second
            // argument, the request object.
            require(args.length() in 1..2)
            val requestedRef = ref(args.getJSONObject(0))
            val descriptor = active(requestedRef).game
            val spec = sessions.localLinkSpec(requestedRef)
            if (!granted()) throw IllegalStateException("module-revoked")
            active(requestedRef)
            // Capabilities are answered even when the session has no spec, reported as supported
            // false with zero limits.
            if (method == "localLink.capabilities") {
                require(args.length() == 1)
                return@withLock JSONObject()
                    .put("supported", spec != null)
                    .put("systemId", descriptor.systemId)
                    .put("players", spec?.players ?: 0)
                    .put("protocol", spec?.protocol.orEmpty())
                    .put("stateFormat", spec?.stateFormat.orEmpty())
                    .put("maxStateBytes", spec?.maxStateBytes ?: 0)
                    .put("transport", "webrtc-friends")
            }
            // Requires exactly two players and a state size from 1 to 4,194,304 bytes (4 MiB).
            val links = spec?.takeIf {
                it.players == 2 &&
                    it.maxStateBytes in 1..(4 * 1024 * 1024)
            } ?: throw IllegalStateException("local-link-unsupported")
            val active = current
            // Only one lease can exist per instance, so a different owner or session is refused
            // until the current lease ends.
            if (active != null && (active.owner != owner || active.ref != requestedRef)) {
                throw IllegalStateException("local-link-owner-busy")
            }
            when (method) {
                "localLink.connect" -> {
                    require(args.length() == 2)
                    val request = args.getJSONObject(1)
                    // The request must hold exactly friendUid, players and role. A friendUid sent
                    // as a Long or string fails the Int check.
                    require(request.length() == 3)
                    val friend = request.get("friendUid")
                    val players = request.get("players")
                    require(
                        friend is Int && friend > 0 &&
                            players is Int && players == 2
                    ) {
                        "El cable GBA actual admite dos jugadores."
                    }
                    val role = request.getString("role")
                    require(role in setOf("host", "guest"))
                    // Repeating connect with the same role and friend returns the current view and
                    // counts as a poll. A different friend or role is refused.
                    active?.let {
                        if (it.role != role || it.friendUid != friend) {
                            throw IllegalStateException(
                                "Finaliza el cable actual antes de conectar con otro amigo."
                            )
                        }
                        it.lastPoll = System.currentTimeMillis()
                        return@withLock view(it)
                    }
                    // Throws if the scope is already cancelled, so no lease is created that the
                    // watchdog loop could never close.
                    scope.coroutineContext.ensureActive()
                    val lease = Lease(
                        owner = owner,
                        ref = requestedRef,
                        friendUid = friend,
                        role = role,
                        granted = granted,
                        started = System.currentTimeMillis(),
                    )
                    // `current` is set before `prepare` launches, so `checked` inside `prepare`
                    // sees this lease. The previous stored outcome is also cleared.
                    current = lease
                    lastOwner = owner
                    lastRef = requestedRef
                    last = idle()
                    // Bootstrap runs outside the lock, and connect returns at once with the
                    // connecting view.
                    lease.job = scope.launch(Dispatchers.IO) {
                        prepare(
                            lease, descriptor, links
                        )
                    }
                    view(lease)
                }
                "localLink.status" -> {
                    require(args.length() == 1)
                    active?.let {
                        it.lastPoll = System.currentTimeMillis()
                        return@withLock view(it)
                    }
                    // After the lease has ended, the same owner and session read a copy of the
                    // stored outcome. Anyone else gets idle.
                    if (lastOwner == owner && lastRef == requestedRef) {
                        return@withLock JSONObject(last.toString())
                    }
                    idle()
                }
                "localLink.stop" -> {
                    require(args.length() == 1)
                    active?.let { finish(it, null, error = false) }
                    if (lastOwner == owner && lastRef == requestedRef) {
                        // A restored outcome is shown as idle once stopped, even if the link ended
                        // with an error. This rewrites the stored `last` itself.
                        if (last.optBoolean("restored")) {
                            last.put("phase", "idle")
                        }
                        JSONObject(last.toString())
                    } else idle()
                }
                else -> throw IllegalStateException("unknown-local-link-operation")
            }
        }

    private suspend fun prepare(
        lease: Lease,
        game: GameDescriptor,
        spec: LocalLinkSpec,
    ) {
        try {
            // The digest is computed without holding `gate`, and `checked` runs only after it
            // returns.
            val digest = digest(game)
            require(Regex("[a-f0-9]{64}").matches(digest))
            gate.withLock { checked(lease) }
            // Registering each resource with the lease right away means `finish` can close it from
            // any later failure point.
            val tunnel = lease.resources.own(
                CableSocketTunnel(scope)
            )
            lease.tunnel = tunnel
            val connection = rendezvous.open(
                lease.owner,
                lease.friendUid,
                lease.role,
                digest,
                {
                    lease.granted() &&
                        (sessions.state.value as? SessionState.Active)?.session ==
                        lease.ref
                },
                tunnel::receive,
                tunnel::fail,
            )
            lease.resources.own(AutoCloseable { connection.close() })
            tunnel.attach(connection.peer)
            // Role 0 is the host side. The host drives `LocalLinkBootstrap.host`, and any other
            // value takes the guest path.
            val host = connection.role == 0
            val delayFrames = tunnel.negotiateDelay(connection.role)
            // Delay, message, prepared flag and the `prepareLocalLinkPlay` call happen together
            // under the lock after `checked` passes. The match key they return feeds the
            // bootstrap.
            val matchKey = gate.withLock {
                checked(lease)
                lease.delayFrames = delayFrames
                lease.message = "Preparando el cable con tu amigo…"
                lease.prepared = true
                sessions.prepareLocalLinkPlay(lease.ref)
            }
            val bootstrap = lease.resources.own(
                tunnel.bootstrap()
            )
            // 90,000,000,000 ns is a 90-second deadline shared with the bootstrap call.
            val deadline = System.nanoTime() + 90_000_000_000L
            if (host) {
                LocalLinkBootstrap.host(
                    bootstrap,
                    spec,
                    matchKey,
                    digest,
                    connection.nonce,
                    System.currentTimeMillis() / 1000,
                    deadline,
                    lease.resources,
                ) { start ->
                    begin(lease, start.copy(delayFrames = delayFrames))
                    // The host connects the tunnel to the native port only after `begin` has
                    // started native play.
                    tunnel.connectNativeHost(start.port)
                }
            } else {
                // The guest obtains its local port first. The endpoint callback ignores its
                // arguments and always points native play at that loopback port.
                val port = tunnel.nativeGuestPort()
                LocalLinkBootstrap.guest(
                    bootstrap,
                    spec,
                    matchKey,
                    digest,
                    connection.nonce,
                    deadline,
                    nativeEndpoint = { _, _ -> "127.0.0.1" to port },
                ) { start ->
                    begin(lease, start.copy(delayFrames = delayFrames))
                }
            }
            tunnel.finishBootstrap()
            bootstrap.close()
        } catch (error: Throwable) {
            // Ordinary cancellation, as from `finish` or the scope, returns quietly. A timeout
            // counts as a failure unless this coroutine itself has been cancelled.
            if (
                error is CancellationException &&
                (error !is TimeoutCancellationException ||
                    !currentCoroutineContext().isActive)
            ) {
                return
            }
            val message = if (error is TimeoutCancellationException) {
                "Se agotó el tiempo para preparar el cable."
            } else error.message ?: "No se pudo conectar el cable."
            gate.withLock {
                // Only the still-current lease is ended, because `finish` may already have run for
                // it.
                if (current === lease) {
                    finish(
                        lease,
                        message,
                        error = true,
                        preserveProgress = true
                    )
                }
            }
        }
    }

    /**
     * `checked` runs before and after `beginLocalLinkPlay`, so a lease revoked during that call
     * throws and `nativeStarted` is never set.
     */
    private suspend fun begin(lease: Lease, start: LocalLinkStart) {
        gate.withLock {
            checked(lease)
            sessions.beginLocalLinkPlay(lease.ref, start)
            checked(lease)
            lease.nativeStarted = true
            lease.message = "Conectando el cable link…"
        }
    }

    /**
     * Ends this owner's lease if one is open and forgets its stored outcome. Another owner's lease
     * and outcome are left untouched.
     */
    suspend fun release(owner: String) {
        gate.withLock {
            current?.let {
                if (it.owner == owner) finish(
                    it,
                    null,
                    error = false
                )
            }
            if (lastOwner == owner) {
                lastOwner = ""
                lastRef = null
                last = idle()
            }
        }
    }
}
