/*
 * Serves a module's local-link requests for a two-player game session, where one device hosts over
 * a local socket and the other joins with a code. `call` serializes every request through `gate`,
 * and `dispatch` checks the session reference and the game's link spec before it reports status,
 * stops, or starts a `Lease`. Only one lease can be current at a time. Starting a lease launches
 * `prepare` on the IO dispatcher, which hashes the game, takes a state copy, pairs the two
 * sockets, and calls `begin` when the handshake produces a start. `finishLocked` tears a lease
 * down and leaves an idle or error status in `last`, keyed by `lastOwner` and `lastRef`, for later
 * status calls.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.LocalLinkSpec
import com.pelririo.nelkano.domain.LocalLinkStart
import com.pelririo.nelkano.domain.SessionReference
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LocalLinkOperations(
    internal val sessions: SessionOwner,
    private val scope: CoroutineScope,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val digest: suspend (GameDescriptor) -> String,
) {
    // Together with `lastOwner`, this says whose finished or stopped link `last` describes; status
    // calls from any other owner or session get a fresh idle object instead.
    private var lastRef: SessionReference? = null
    private var lastOwner = ""
    private var last: JSONObject = idle()
    // Guards `current`, the `last*` fields and the lease fields; `call`, `begin`, `release` and
    // parts of `prepare` all take it.
    private val gate = Mutex()
    internal var current: Lease? = null
    internal var addressProvider: () -> List<String> = LocalLinkBootstrap::addresses

    init {
        // Runs once at construction without waiting; `startupCheck` receives this instance.
        scope.launch(Dispatchers.IO) { sessions.startupCheck(this@LocalLinkOperations) }
    }

    private fun idle(): JSONObject = JSONObject()
        .put("active", false)
        .put("phase", "idle")
        .put("role", JSONObject.NULL)
        .put("code", "")
        .put("restored", true)
        .put("message", "Sin conexión de cable link.")

    private fun active(ref: SessionReference): SessionState.Active {
        // Fails if the session is not active or no longer matches the caller's reference, for
        // example after the generation has moved on.
        val active = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
        check(active.session == ref) { "stale-session" }
        return active
    }

    private fun reference(value: JSONObject): SessionReference {
        // The reference object must hold exactly `id` and `generation`, and the generation must be
        // an integer type, so a value such as 3.0 or "3" is rejected.
        require(value.length() == 2)
        val generation = value["generation"]
        require(generation is Int || generation is Long)
        return SessionReference(value.getString("id"), (generation as Number).toLong())
    }

    private fun snapshot(lease: Lease): JSONObject =
        JSONObject()
            .put("supported", true)
            .put("active", true)
            .put("phase", lease.phase)
            .put("role", lease.role)
            .put("code", lease.code)
            .put("restored", false)
            .put("message", lease.message).apply {
                // Copies the native status through its string form, so the returned snapshot does
                // not share the lease's object.
                lease.nativeStatus?.let { put("native", JSONObject(it.toString())) }
            }

    private suspend fun checkCurrent(lease: Lease) {
        // Identity comparison: a lease that has been replaced or finished stops its background
        // work at the next check even if its permission still holds.
        if (current !== lease || !lease.granted()) error("module-revoked")
        active(lease.ref)
    }

    internal suspend fun finishLocked(lease: Lease, message: String?, error: Boolean) {
        // Only the current lease can be finished, so a late failure from an old `prepare` cannot
        // overwrite a newer lease's status.
        if (current !== lease) return
        lease.resources.close()
        lease.job?.cancel()
        val closeFailure = try {
            // Runs as non-cancellable so the session is handed back even when the coroutine
            // running this is being cancelled.
            withContext(NonCancellable) { sessions.endLocalLinkPlay(lease.ref) }
            null
        } catch (failure: Exception) {
            failure
        }
        // If ending the link play fails, the lease stays current and reports an error, which keeps
        // other owners out with `local-link-owner-busy`.
        current = if (closeFailure == null) null else lease
        lastOwner = lease.owner
        lastRef = lease.ref
        last = idle()
            .put("supported", true)
            .put("phase", if (error || closeFailure != null) "error" else "idle")
            .put("active", closeFailure != null)
            .put("restored", closeFailure == null)
            .put(
                "message",
                if (closeFailure != null) "El enlace se cerró. Vuelve a abrir tu partida."
                else message ?: "Partida original recuperada.",
            )
        // Keeps `snapshot` of the stuck lease consistent with `last`, because status calls read
        // the lease while it is still current.
        if (closeFailure != null) {
            lease.phase = "error"
            lease.message = last.getString("message")
        }
    }

    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray,
        granted: () -> Boolean,
    ): Any {
        gate.withLock {
            var reference: SessionReference? = null
            // A null from `dispatch` (currently only `localLink.stop`) is answered with the stored
            // status, if it belongs to this owner and the session reference captured during
            // dispatch.
            return dispatch(owner, method, args, granted) { reference = it } ?: run {
                // Once a restored status has been read, it is replaced with a plain supported idle
                // status, so the next stop still reports the recovery message but loses any error
                // phase.
                if (lastOwner == owner && lastRef == reference && last.optBoolean("restored")) {
                    last = idle()
                        .put("supported", true)
                        .put("message", "Partida original recuperada.")
                }
                if (lastOwner == owner && lastRef == reference) JSONObject(last.toString()) else idle()
            }
        }
    }

    // A null result means the caller answers with the stored status of this owner.
    private suspend fun dispatch(
        owner: String,
        method: String,
        args: JSONArray,
        granted: () -> Boolean,
        onReference: (SessionReference) -> Unit,
    ): JSONObject? {
        if (!granted()) error("module-revoked")
        require(owner.isNotBlank() && args.length() in 1..2)
        val ref = reference(args.getJSONObject(0)).also(onReference)
        val session = active(ref)
        val spec = sessions.localLinkSpec(ref)
        // Permission and session are checked again after the spec lookup, since either can change
        // while that call runs.
        if (!granted()) error("module-revoked")
        active(ref)
        if (method == "localLink.capabilities") {
            require(args.length() == 1)
            return JSONObject()
                .put("supported", spec != null)
                .put("systemId", session.game.systemId)
                .put("players", spec?.players ?: 0)
                .put("protocol", spec?.protocol ?: "")
                .put("stateFormat", spec?.stateFormat ?: "")
                .put("maxStateBytes", spec?.maxStateBytes ?: 0)
        }
        // Anything other than a two-player spec with a state limit from 1 byte to 4 MiB
        // (4,194,304) is unsupported for every method below, status and stop included.
        if (spec == null || spec.players != 2 || spec.maxStateBytes !in 1..4 * 1024 * 1024) {
            error("local-link-unsupported")
        }
        // Another owner, or this owner with a different session reference, cannot touch a running
        // lease.
        current?.takeIf { it.owner != owner || it.ref != ref }?.let { error("local-link-owner-busy") }
        when (method) {
            "localLink.status" -> {
                require(args.length() == 1)
                current?.let {
                    // Records when the owner last polled this lease.
                    it.lastPoll = clock()
                    return snapshot(it)
                }
                return if (lastOwner == owner && lastRef == ref) JSONObject(last.toString()) else idle()
            }
            "localLink.stop" -> {
                require(args.length() == 1)
                current?.let { finishLocked(it, null, error = false) }
                return null
            }
            "localLink.host", "localLink.join" -> Unit
            else -> error("unknown-local-link-operation")
        }
        val host = method == "localLink.host"
        require(args.length() == if (host) 1 else 2)
        val invitation = if (host) {
            null
        } else {
            val first = args.getJSONObject(1)
            require(first.length() == 1)
            // A join argument must be an object with only a `code` key; surrounding whitespace is
            // trimmed before decoding.
            LocalLinkBootstrap.invitation(first.getString("code").trim())
        }
        current?.let {
            // Repeating host or join while a lease is running returns its snapshot, but switching
            // roles mid-lease is refused.
            check(it.role == if (host) "host" else "guest") { "local-link-already-started" }
            it.lastPoll = clock()
            return snapshot(it)
        }
        val lease = Lease(
            owner = owner,
            ref = ref,
            role = if (host) "host" else "guest",
            spec = spec,
            granted = granted,
            started = clock(),
        )
        val server = if (host) {
            val addresses = addressProvider()
            if (addresses.isEmpty()) error("Conecta este dispositivo a una red local antes de crear la partida.")
            // Listens on an ephemeral port on all interfaces with a backlog of one; the owning
            // `Resources` closes it when the lease ends.
            lease.resources.own(ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))).apply {
                // With a one-second accept timeout, `accept` returns control each second so the
                // accept loop in `prepare` can check the deadline.
                soTimeout = 1000
            }.also {
                lease.code = LocalLinkBootstrap.code(
                    LocalLinkBootstrap.Invitation(addresses, it.localPort, LocalLinkBootstrap.nonce()),
                )
            }
        } else {
            null
        }
        // The stored status is reset as soon as a new lease starts, so an older outcome is not
        // reported for it.
        current = lease
        lastOwner = owner
        lastRef = ref
        last = idle()
        // The job is stored so `finishLocked` can cancel pairing when the link is stopped or
        // released.
        lease.job = scope.launch(Dispatchers.IO) { prepare(lease, session.game, server, invitation) }
        return snapshot(lease)
    }

    private suspend fun begin(lease: Lease, start: LocalLinkStart) {
        gate.withLock {
            // Both checks are needed: `beginLocalLinkPlay` suspends, and the lease may be revoked
            // or replaced while it runs.
            checkCurrent(lease)
            sessions.beginLocalLinkPlay(lease.ref, start)
            checkCurrent(lease)
            lease.nativeStarted = true
            lease.phase = "connecting"
            lease.message = "Conectando el cable link…"
        }
    }

    private suspend fun prepare(
        lease: Lease,
        game: GameDescriptor,
        listener: ServerSocket?,
        invitation: LocalLinkBootstrap.Invitation?,
    ) {
        // A single 90-second budget (90,000,000,000 ns) covers accepting or connecting, and the
        // handshake, because the same deadline is passed on to the bootstrap calls.
        val deadline = System.nanoTime() + 90_000_000_000L
        runCatching {
            val digest = digest(game)
            // The ROM digest must be exactly 64 lowercase hex characters, which is the length of a
            // SHA-256 hex string.
            require(Regex("[a-f0-9]{64}").matches(digest)) { "No se pudo verificar la ROM." }
            val state = gate.withLock {
                checkCurrent(lease)
                lease.prepared = true
                sessions.prepareLocalLinkPlay(lease.ref)
                    .also {
                        // The state copy must be non-empty and within the spec's limit, which was
                        // already capped at 4 MiB in `dispatch`.
                        require(it.size in 1..lease.spec.maxStateBytes) {
                            "La copia de la partida supera el límite permitido."
                        }
                    }
            }
            if (listener != null) {
                // The invitation is decoded again from the lease's own code to recover the nonce
                // that was placed in it when hosting.
                gate.withLock { checkCurrent(lease); LocalLinkBootstrap.invitation(lease.code) }
                    .let { invite ->
                        // accept() times out every second so the deadline is checked between attempts.
                        var socket: Socket? = null
                        while (socket == null) {
                            if (System.nanoTime() >= deadline) error("Se agotó el tiempo para conectar al otro jugador.")
                            try {
                                socket = lease.resources.own(listener.accept())
                            } catch (_: SocketTimeoutException) {
                            }
                        }
                        // Peers whose address does not pass `LocalLinkBootstrap.privateIpv4` are
                        // refused.
                        check(LocalLinkBootstrap.privateIpv4(socket.inetAddress.hostAddress.orEmpty())) {
                            "Se requiere una conexión de red local."
                        }
                        socket.tcpNoDelay = true
                        LocalLinkBootstrap.host(
                            socket = socket,
                            spec = lease.spec,
                            state = state,
                            romHash = digest,
                            nonce = invite.nonce,
                            epoch = clock() / 1000,
                            deadline = deadline,
                            resources = lease.resources,
                        ) { start -> begin(lease, start) }
                    }
            } else {
                requireNotNull(invitation)
                    .let { invite ->
                        LocalLinkBootstrap.connect(invite, lease.resources, deadline)
                            .let { socket ->
                                LocalLinkBootstrap.guest(
                                    socket = socket,
                                    spec = lease.spec,
                                    state = state,
                                    romHash = digest,
                                    nonce = invite.nonce,
                                    deadline = deadline,
                                ) { start -> begin(lease, start) }
                            }
                    }
            }
            // After a successful handshake the pairing sockets and listener are closed here;
            // failures leave cleanup to `finishLocked`.
            lease.resources.close()
        }.onFailure { failure ->
            if (failure is CancellationException) return
            gate.withLock {
                if (current === lease) {
                    // Any other failure ends the lease with its message, or a default text, and an
                    // error phase.
                    finishLocked(lease, failure.message ?: "No se pudo iniciar el cable link.", error = true)
                }
            }
        }
    }

    suspend fun release(owner: String) = gate.withLock {
        // Ends this owner's lease, if one is running, then forgets the owner's stored status so
        // later calls see a fresh idle state.
        current?.takeIf { it.owner == owner }?.let { finishLocked(it, null, error = false) }
        if (lastOwner == owner) {
            lastOwner = ""
            lastRef = null
            last = idle()
        }
    }

    internal class Lease(
        val owner: String,
        val ref: SessionReference,
        val role: String,
        val spec: LocalLinkSpec,
        val granted: () -> Boolean,
        val started: Long,
    ) {
        /**
         * A host waits for the guest to connect to its code, while a guest starts out connecting;
         * `begin` moves either role to connecting.
         */
        var phase = if (role == "host") "waiting" else "connecting"
        var message = if (role == "host") "Comparte el código con el otro jugador." else "Conectando con el otro jugador…"
        var code = ""
        var prepared = false
        var nativeStarted = false
        var nativeStatus: JSONObject? = null
        /**
         * Starts at the creation time and is updated by status and repeated host or join calls.
         */
        var lastPoll = started
        var job: Job? = null
        val resources = LocalLinkBootstrap.Resources()
    }
}
