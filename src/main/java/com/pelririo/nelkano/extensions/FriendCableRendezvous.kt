/*
 * Sets up a peer-to-peer data link with a friend, one attempt per owner at a time. open validates
 * the request, checks the logged-in account, registers an Attempt, launches its run on the IO
 * dispatcher and waits for the attempt's ready deferred. Attempt.run asks the relay to connect the
 * two uids, derives a shared nonce and builds a CableDataPeer. Outgoing signals go into a channel;
 * incoming ones are filtered out of relay snapshots polled every 300 ms. The attempts and retiring
 * maps, guarded by the lifecycle lock, make a new open for an owner wait until that owner's
 * previous relay has finished closing.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.domain.CableDataPeerFactory
import com.pelririo.nelkano.domain.CableIceServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class FriendCableRendezvous(
    private val scope: CoroutineScope,
    private val peerFactory: CableDataPeerFactory,
    private val ice: suspend (Int) -> List<CableIceServer>,
    private val account: suspend (String, String, JSONArray) -> Any?,
) {
    /**
     * system and mode are sent in the connect request, and signalType selects which relay events
     * are treated as peer signals.
     */
    enum class Room(val system: String, val mode: String, val signalType: String) {
        GBA("gba", "GBA_REPLICATED_V1", "gba-cable-signal"),
        PS1("ps1", "PS1_LOCKSTEP_V1", "ps1-netplay-ice")
    }

    /**
     * role is 0 for the host and 1 for the guest; close runs the release lambda that run supplies,
     * which stops polling and closes the attempt.
     */
    class Connection internal constructor(
        val peer: CableDataPeer,
        val nonce: String,
        val role: Int,
        private val release: () -> Unit,
    ) : AutoCloseable {
        override fun close() = release()
    }

    /**
     * Serializes every open across all owners, so a slow retirement wait or account call for one
     * owner delays opens for the others.
     */
    private val opening = Mutex()
    private val lifecycle = Any()
    /**
     * Holds at most one live attempt per owner; entries are added in open and removed by
     * Attempt.close, and both sides hold the lifecycle lock.
     */
    private val attempts = ConcurrentHashMap<String, Attempt>()
    /**
     * A deferred for each owner whose last attempt is still shutting down; it completes once the
     * relay reports the close finished.
     */
    private val retiring = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    suspend fun open(
        owner: String,
        friendUid: Int,
        role: String,
        romHash: String,
        granted: () -> Boolean,
        onData: (ByteArray) -> Unit,
        onFailure: (String) -> Unit,
        room: Room = Room.GBA,
    ): Connection {
        if (owner.isBlank() || friendUid <= 0 || role !in setOf("host", "guest")) {
            throw IllegalArgumentException("invalid-cable-peer")
        }
        // Only 64 lowercase hex characters are accepted; uppercase hex fails.
        require(romHash.matches(Regex("[a-f0-9]{64}"))) { "invalid-cable-rom-hash" }
        val attempt = opening.withLock {
            scope.coroutineContext.ensureActive()
            if (!granted()) throw IllegalStateException("module-revoked")
            // The duplicate check and the read of retiring happen under the same lock that close
            // uses, so they see a consistent pair.
            val openingRetiring = synchronized(lifecycle) {
                check(!attempts.containsKey(owner)) { "cable-already-started" }
                retiring[owner]
            }
            // Wait until a previous attempt for this owner has finished shutting down.
            openingRetiring?.let {
                withTimeout(60_000) { it.await() }
                // The two-argument remove deletes the entry only if it is still this deferred,
                // leaving a newer retirement in place.
                retiring.remove(owner, it)
            }
            // The snapshot result must be a JSONObject, or the cast throws; a missing or
            // non-positive uid means no login.
            val account = account(owner, "account.snapshot", JSONArray()) as JSONObject
            val uid = account.optInt("uid").takeIf { it > 0 }
                ?: throw IllegalStateException("login-required")
            if (uid == friendUid) throw IllegalArgumentException("invalid-cable-peer")
            Attempt(
                owner = owner,
                uid = uid,
                friendUid = friendUid,
                role = role,
                romHash = romHash,
                room = room,
                granted = granted,
                data = onData,
                failed = onFailure,
            ).also { attempt ->
                synchronized(lifecycle) {
                    // Rechecked under the lock after the suspending steps above, so a second
                    // attempt for the same owner is never registered.
                    check(attempts.putIfAbsent(owner, attempt) == null) { "cable-already-started" }
                }
            }
        }
        // Started lazily so that job is assigned and the completion handler installed before run
        // begins; otherwise close could miss the job, or run could finish first.
        val attemptJob = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) { attempt.run() }
        attempt.job = attemptJob
        attemptJob.invokeOnCompletion { attempt.close() }
        attemptJob.start()
        try {
            // This 95 s bound covers run's 60 s wait for the relay plus the ICE lookup and peer
            // opening that follow. On any failure the attempt is closed before rethrowing.
            return withTimeout(95_000) { attempt.ready.await() }
        } catch (error: Throwable) {
            attempt.close()
            // A timeout becomes a user message only while the caller is still active; if the
            // caller itself was cancelled, the original error propagates.
            if (error is TimeoutCancellationException && currentCoroutineContext().isActive) {
                throw IllegalStateException("Se agotó el tiempo para conectar con tu amigo.", error)
            }
            throw error
        }
    }

    internal inner class Attempt(
        val owner: String,
        val uid: Int,
        val friendUid: Int,
        val role: String,
        val romHash: String,
        val room: Room,
        val granted: () -> Boolean,
        val data: (ByteArray) -> Unit,
        val failed: (String) -> Unit,
    ) {
        @Volatile var job: Job? = null
        @Volatile var peer: CableDataPeer? = null
        /**
         * Makes close run its body only once, however many of open, run's finally, the completion
         * handler or Connection.close reach it.
         */
        val closed = AtomicBoolean()
        /**
         * Keeps only the first failure. checkCurrent throws it, which is how failures from peer
         * callbacks stop the run loop.
         */
        val peerFailure = AtomicReference<String?>()
        /**
         * Capacity 64; queueSignal never suspends, so a full channel counts as a failure.
         */
        val signals = Channel<String>(64)
        val ready = CompletableDeferred<Connection>()
        val relay = OnlineRelayOperations(scope, account = account)
        /**
         * sessionId and nonce are written once in run after the relay connects; processEvents
         * compares each incoming payload against them.
         */
        var sessionId: String = ""
        var nonce: String = ""
        /**
         * Holds the nanoTime of the last account check; 0 means no check has happened yet.
         */
        var checkedAccountAt = 0L

        fun close() {
            // compareAndSet lets only the first caller proceed; later calls return at once.
            if (!closed.compareAndSet(false, true)) return
            signals.close()
            runCatching { peer?.close() }
            val retirement = CompletableDeferred<Unit>()
            synchronized(lifecycle) {
                // The retirement deferred is registered before the relay is released, so an open
                // that arrives meanwhile waits for it rather than starting early.
                retiring[owner] = retirement
                relay.release(owner, "cable-closed")
                attempts.remove(owner, this)
            }
            // NonCancellable keeps the wait and the cleanup in finally running even if the scope
            // is cancelled, so the retirement deferred always completes.
            scope.launch(NonCancellable + Dispatchers.IO) {
                try {
                    relay.awaitClosing(owner)
                } finally {
                    synchronized(lifecycle) {
                        retiring.remove(owner, retirement)
                        retirement.complete(Unit)
                    }
                }
            }
            job?.cancel()
            // This has no effect if ready already holds a Connection; it only fails callers still
            // waiting.
            ready.completeExceptionally(CancellationException("cable-closed"))
        }

        fun recordFailure(message: String) {
            peerFailure.compareAndSet(
                null,
                message.take(512).ifBlank { "No se pudo conectar el cable." },
            )
        }

        suspend fun checkCurrent() {
            currentCoroutineContext().ensureActive()
            check(!closed.get()) { "cable-closed" }
            check(granted()) { "module-revoked" }
            // A recorded peer failure is thrown here as an IllegalStateException with that
            // message.
            peerFailure.get()?.let { error(it) }
            val now = System.nanoTime()
            // Limits account refetches to one per second. For example, a check 0.4 s after the
            // last one returns here, while one 1.2 s after fetches the snapshot again.
            if (checkedAccountAt != 0L && now - checkedAccountAt < 1_000_000_000L) return
            val snapshot = account(owner, "account.snapshot", JSONArray()) as JSONObject
            check(snapshot.optInt("uid") == uid) { "stale-account" }
            checkedAccountAt = now
        }

        fun queueSignal(value: String) {
            if (closed.get()) return
            val size = value.toByteArray(Charsets.UTF_8).size
            // Rejects a signal over 32768 UTF-8 bytes, or a 65th one while 64 are still
            // unconsumed; the failure then ends the attempt at the next checkCurrent.
            if (size > 32768 || !signals.trySend(value).isSuccess) {
                recordFailure("La señalización de cable excedió sus límites.")
            }
        }

        suspend fun processEvents(snapshot: JSONObject) {
            val events = snapshot.optJSONArray("events") ?: return
            for (index in 0 until events.length()) {
                val event = events.getJSONObject(index)
                // A relay-close event from either side ends the attempt with a disconnect message.
                if (event.optString("type") == "relay-close") {
                    throw IllegalStateException("El otro jugador se ha desconectado.")
                }
                if (
                    event.optString("type") != room.signalType
                ) continue
                val payload = event.optJSONObject("payload") ?: continue
                if (
                    payload.optString("sessionId") != sessionId ||
                    payload.optString("nonce") != nonce ||
                    payload.optInt("fromUid") != friendUid ||
                    payload.optString("fromRole") != if (role == "host") "guest" else "host"
                ) continue
                val signal = payload.optString("signal")
                val size = signal.toByteArray(Charsets.UTF_8).size
                // An absent signal gives zero bytes and fails here, as does one over 32768 bytes.
                require(size in 1..32768) { "invalid-cable-signal" }
                // The signal must itself parse as a JSON object, or the JSONObject constructor
                // throws.
                require(JSONObject(signal).optString("type") in SignalKinds) { "invalid-cable-signal" }
                checkCurrent()
                // peer is always set before processEvents is first called in run.
                peer!!.receiveSignal(signal)
            }
        }

        suspend fun poll(): JSONObject {
            checkCurrent()
            val snapshot = relay.call(owner, "online.snapshot", JSONArray()) as JSONObject
            // The relay's own message is used when present; otherwise a generic lost-connection
            // message is thrown.
            if (snapshot.optString("state") in setOf("error", "disconnected")) {
                throw IllegalStateException(
                    snapshot.optString("message").ifBlank { "Se perdió la conexión con el otro jugador." }
                )
            }
            return snapshot
        }

        suspend fun run() {
            try {
                checkCurrent()
                relay.call(owner, "online.connect", JSONArray().put(
                    JSONObject()
                        .put("accountUid", uid)
                        .put("friendUid", friendUid)
                        .put("role", role)
                        .put("system", room.system)
                        .put("mode", room.mode)
                        .put("romHash", romHash)
                        .put("continuous", false)
                ))
                val start = withTimeout(60_000) { attemptAwaitConnected() }
                sessionId = start.getString("sessionId")
                // The session id must be 1 to 128 characters; it is also an input to the nonce.
                require(sessionId.length in 1..128) { "invalid-cable-session" }
                nonce = sessionNonce(sessionId, uid, friendUid, romHash)
                checkCurrent()
                // The ICE lookup takes the player count (two: the cable joins this account and the friend).
                val iceServers = ice(2)
                checkCurrent()
                peer = peerFactory.create(
                    iceServers,
                    ::queueSignal,
                    { bytes ->
                        if (!closed.get()) {
                            try {
                                data(bytes)
                            } catch (error: Exception) {
                                recordFailure(error.message ?: "No se pudo recibir el cable.")
                            }
                        }
                    },
                    ::recordFailure,
                )
                // close may have run while the peer was being created, and it only closes a peer
                // that was already set, so a peer created late is closed here.
                if (closed.get()) {
                    peer!!.close()
                    throw CancellationException("cable-closed")
                }
                peer!!.enableIceRecovery()
                // The snapshot that reported the connection may already carry the friend's first
                // signals (the host's offer when the host saw the connection first); they reach the new peer.
                processEvents(start)
                coroutineScope {
                    val signalConsumer = launch { RunSignalsLambda(this@Attempt)(this) }
                    val relayPoller = launch {
                        // This loop ends only when an exception is thrown or the poller is
                        // cancelled; poll's checkCurrent throws once the attempt is closed,
                        // revoked or failed.
                        while (true) {
                            processEvents(poll())
                            delay(300)
                        }
                    }
                    // Only the host makes the offer; the guest answers from the relayed signals.
                    if (role == "host") peer!!.offer()
                    peer!!.awaitOpen()
                    // The Connection's release cancels both child jobs so coroutineScope can
                    // finish, then closes the attempt.
                    ready.complete(Connection(peer!!, nonce, if (role == "host") 0 else 1) {
                        relayPoller.cancel()
                        signalConsumer.cancel()
                        close()
                    })
                    // Keeps run and the relay polling alive after the link opens, until the
                    // Connection is closed or polling throws.
                    relayPoller.join()
                }
            } catch (error: Throwable) {
                // A timeout raised inside run, such as the 60 s connect wait, becomes a user
                // message while this coroutine is still active.
                val failure = if (error is TimeoutCancellationException && currentCoroutineContext().isActive) {
                    IllegalStateException("Se agotó el tiempo para conectar con tu amigo.", error)
                } else error
                ready.completeExceptionally(failure)
                // Converted timeouts are no longer CancellationExceptions, so they are reported
                // through failed; real cancellations and failures after close are not reported.
                if (failure !is CancellationException && !closed.get()) {
                    runCatching { failed(failure.message?.take(512) ?: "No se pudo conectar el cable.") }
                }
            } finally {
                // Close always runs, so the relay is released and the owner's slot is freed on
                // every exit path.
                close()
            }
        }
    }

    companion object {
        /**
         * Only signals whose JSON type is one of these values are passed to the peer.
         */
        internal val SignalKinds = setOf("offer", "answer", "ice", "restart")

        // Both sides derive the same nonce by ordering the two uids.
        internal fun sessionNonce(
            sessionId: String,
            uid: Int,
            friendUid: Int,
            romHash: String,
        ): String {
            // Sorting the uids makes both sides hash the same text. For example, uids 7 and 3 both
            // produce "sessionId:3:7:romHash", hashed to 64 lowercase hex characters.
            val participants = listOf(uid, friendUid).sorted()
            return MessageDigest.getInstance("SHA-256")
                .digest("$sessionId:${participants[0]}:${participants[1]}:$romHash".toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
