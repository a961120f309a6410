/*
 * Runs one relay session per owner between two accounts, with all server traffic going through the
 * injected `account` function. `call` validates each operation and hands multi-friend connects and
 * group members to the lazily created group operations. A pair connect stores a `Relay` and
 * launches `run`. `run` polls the connect endpoint until the session is ready, then runs three
 * loops at once: lease renewal, event polling into `incoming`, and sending queued packets from
 * `outgoing` in order. `release` cancels that job and parks it in `closing`, so the next connect
 * can wait for the remote session to be ended first.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.OnlineRequestFailure
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * `diagnostics` receives each trace record. `continuity` is set true when a relay starts and false
 * when it is released or its job ends. `account` performs a named operation for an owner, with
 * arguments in a JSON array.
 */
class OnlineRelayOperations(
    private val scope: CoroutineScope,
    private val diagnostics: (String, JSONObject) -> Unit = { _, _ -> },
    private val continuity: (String, Boolean) -> Unit = { _, _ -> },
    private val leaseRenewalMs: Long = 60_000L,
    private val account: suspend (String, String, JSONArray) -> Any?,
) {
    // Per-owner state shared between the caller of `call` and the background loops; `uid` is the
    // account uid confirmed by `account.snapshot` at connect time.
    private class Relay(
        val uid: Int,
        val config: JSONObject
    ) {
        /**
         * The code uses "connecting", "reconnecting", "connected" and "error"; `status` reports
         * "disconnected" when there is no relay.
         */
        @Volatile var state = "connecting"
        @Volatile var message = ""
        @Volatile var sessionId = ""
        /**
         * Id of the newest signaling event seen, sent back as `since`. `connectRelay` sets it
         * before the loops start; after that only `receive` writes it.
         */
        var cursor = 0L
        /**
         * Each loop sets its own failure flag, and `healthy` only restores "connected" once all
         * three are clear.
         */
        @Volatile var pollFailed = false
        @Volatile var sendFailed = false
        @Volatile var leaseFailed = false
        @Volatile var lastSentAt = 0L
        @Volatile var lastReceivedAt = 0L
        @Volatile var lastLeaseRenewedAt = 0L
        @Volatile var lastQueuedAt = 0L
        @Volatile var lastSnapshotAt = 0L
        /**
         * Gives every queued packet a rising order; `send` always transmits the lowest order
         * first.
         */
        val sequence = AtomicLong()
        val sent = AtomicLong()
        val received = AtomicLong()
        val retries = AtomicLong()
        val leaseRenewals = AtomicLong()
        /**
         * Read and written only inside `synchronized(relay)` in `trace`, for throttling.
         */
        var lastTraceAt = 0L
        @Volatile var disconnectReason = ""
        @Volatile var httpStatus = 0
        @Volatile var errorKind = ""
        /**
         * Kept at no more than 128 events by `receive`, which drops the oldest ones.
         */
        val incoming = ConcurrentLinkedQueue<JSONObject>()
        /**
         * Keyed by the packet's channel, or by its order number when it has no channel. A newer
         * packet on the same channel replaces the unsent one.
         */
        val outgoing = ConcurrentHashMap<String, Pending>()
        var job: Job? = null
    }
    private data class Pending(val order: Long, val packet: JSONObject)
    // Pair relays by owner; an entry exists from connect until `release`.
    private val relays = ConcurrentHashMap<String, Relay>()
    // Jobs of released relays that may still be ending their remote session; removed once someone
    // waits on them.
    private val closing = ConcurrentHashMap<String, Job>()
    // Created only by a group connect of more than one friend; the other code checks
    // `isInitialized` before use.
    private val grouped = lazy {
        OnlineGroupRelayOperations(scope, diagnostics, continuity, account)
    }

    init {
        // Lease renewal interval must be between 10 ms and 60 s.
        require(leaseRenewalMs in 10L..60_000L)
    }

    internal fun inspect(owner: String): JSONObject = status(relays[owner])
    internal fun peekIncoming(owner: String): JSONObject? = relays[owner]?.incoming?.peek()
    internal fun pollIncoming(owner: String): JSONObject? = relays[owner]?.incoming?.poll()
    // Waits up to 60 s for a released relay's job to finish its close requests. It throws a
    // timeout cancellation if the job takes longer, and returns at once if nothing is closing.
    internal suspend fun awaitClosing(owner: String) {
        val job = closing.remove(owner) ?: return
        withTimeout(60_000) { job.join() }
    }

    // Sends one request as a single-element argument array holding the relay's account uid, HTTP
    // method, path and body (JSON null when absent). A result that is not a `JSONObject` fails the
    // cast.
    private suspend fun request(
        owner: String,
        relay: Relay,
        method: String,
        path: String,
        body: JSONObject? = null,
    ): JSONObject =
        account(
            owner,
            "online.request",
            JSONArray()
                .put(
                    JSONObject()
                        .put("accountUid", relay.uid)
                        .put("method", method)
                        .put("path", path)
                        .put("body", body ?: JSONObject.NULL)
                )
        ) as JSONObject

    // Works on a null relay, giving the disconnected defaults that `online.disconnect` returns.
    private fun status(relay: Relay?): JSONObject =
        JSONObject()
            .put("state", relay?.state ?: "disconnected")
            .put("message", relay?.message ?: "")
            .put("sessionId", relay?.sessionId ?: "")
            .put("role", relay?.config?.optString("role") ?: "")
            .put("sentPackets", relay?.sent?.get() ?: 0L)
            .put("receivedPackets", relay?.received?.get() ?: 0L)
            .put("retryCount", relay?.retries?.get() ?: 0L)
            .put("lastSentAt", relay?.lastSentAt ?: 0L)
            .put("lastReceivedAt", relay?.lastReceivedAt ?: 0L)
            .put("leaseRenewals", relay?.leaseRenewals?.get() ?: 0L)
            .put("lastLeaseRenewedAt", relay?.lastLeaseRenewedAt ?: 0L)

    // Limits "progress" events to one every 2 s per relay, while every other event passes and
    // resets the timer. For example, progress at t=0 is sent, at t=1500 it is dropped, and at
    // t=2100 it is sent again.
    private fun trace(owner: String, relay: Relay, event: String) {
        val now = System.currentTimeMillis()
        synchronized(relay) {
            if (event == "progress" && now - relay.lastTraceAt < 2_000) return
            relay.lastTraceAt = now
        }
        // The message text is removed from the diagnostic copy, and queue sizes and error details
        // are added.
        diagnostics(
            owner,
            status(relay).removeMessage()
                .put("time", now)
                .put("event", event)
                .put("cursor", relay.cursor)
                .put("incoming", relay.incoming.size)
                .put("outgoing", relay.outgoing.size)
                .put("lastSnapshotAt", relay.lastSnapshotAt)
                .put("lastQueuedAt", relay.lastQueuedAt)
                .put("disconnectReason", relay.disconnectReason)
                .put("httpStatus", relay.httpStatus)
                .put("errorKind", relay.errorKind)
        )
    }

    private fun JSONObject.removeMessage(): JSONObject {
        remove("message")
        return this
    }

    // An error counts as permanent on HTTP 401/403/404/410 or on one of these messages; two of
    // them are raised by the `check` calls in `renewLease`.
    private fun permanent(error: Throwable): Boolean =
        (error is OnlineRequestFailure && error.status in setOf(401, 403, 404, 410)) ||
            error.message in setOf(
                "login-required",
                "stale-account",
                "session-expired",
                "permission-denied",
                "online-session-changed",
                "online-session-not-active"
            )

    // Returns when the current run of failures started. Cancellation and permanent errors are
    // rethrown, and so is any error 60 s or more after the run began. For example, with since=0 at
    // t=1000 it returns 1000, and a failure at t=61000 then throws. Callers reset since to 0 after
    // a success.
    private fun failure(relay: Relay, error: Throwable, since: Long): Long {
        if (error is CancellationException) throw error
        val now = System.currentTimeMillis()
        val start = since.takeIf { it != 0L } ?: now
        if (permanent(error) || now - start >= 60_000L) throw error
        relay.retries.incrementAndGet()
        relay.message = error.message ?: "Conexion interrumpida"
        relay.state = "reconnecting"
        return start
    }

    private fun healthy(relay: Relay) {
        if (!relay.pollFailed && !relay.sendFailed && !relay.leaseFailed) {
            relay.state = "connected"
            relay.message = ""
        }
    }

    // Re-posts the connect request every `leaseRenewalMs` and checks that the same session is
    // still active. An error thrown out of `failure` ends this loop and, through `coroutineScope`,
    // its sibling loops.
    private suspend fun renewLease(owner: String, relay: Relay) {
        while (currentCoroutineContext().isActive) {
            delay(leaseRenewalMs)
            var since = 0L
            // Retry the renewal until it succeeds, then wait for the next interval.
            while (currentCoroutineContext().isActive) {
                try {
                    // Works on a copy without "continuous" so that `relay.config` stays unchanged
                    // for the config comparison in `call`.
                    val config = JSONObject(relay.config.toString()).apply { remove("continuous") }
                    val connection = request(
                        owner,
                        relay,
                        "POST",
                        "/api/nelkano/game/session/connect",
                        config
                    )
                    val session = connection.getJSONObject("session")
                    // The server may name the id `sessionId` or `session_id`; a different id means
                    // the session was replaced.
                    check(session.optString("sessionId", session.optString("session_id")) == relay.sessionId) {
                        "online-session-changed"
                    }
                    // If `ready` is absent, the session status "active" counts as ready.
                    check(connection.optBoolean("ready", session.optString("status") == "active")) {
                        "online-session-not-active"
                    }
                    relay.leaseFailed = false
                    relay.leaseRenewals.incrementAndGet()
                    relay.lastLeaseRenewedAt = System.currentTimeMillis()
                    healthy(relay)
                    trace(owner, relay, "lease-renewed")
                    break
                } catch (error: Throwable) {
                    relay.leaseFailed = true
                    relay.httpStatus = (error as? OnlineRequestFailure)?.status ?: 0
                    relay.errorKind = error::class.simpleName.orEmpty()
                    trace(owner, relay, "lease-failed")
                    since = failure(relay, error, since)
                    // Waits 800 ms between lease retries.
                    delay(800)
                }
            }
        }
    }

    // Polls for events addressed to this relay's own role that are newer than the cursor, and
    // appends them to `incoming`.
    private suspend fun receive(owner: String, relay: Relay) {
        val target = relay.config.getString("role")
        var since = 0L
        while (currentCoroutineContext().isActive) {
            try {
                val path =
                    "/api/nelkano/game/signaling/events?sessionId=" +
                        URLEncoder.encode(relay.sessionId, "UTF-8") +
                        "&target=" + target +
                        "&since=" + relay.cursor
                val polled = request(owner, relay, "GET", path)
                val events = polled.optJSONArray("events") ?: JSONArray()
                for (index in 0 until events.length()) {
                    val event = events.getJSONObject(index)
                    // The cursor moves past every event, including the oversized ones skipped
                    // below, so those are never fetched again.
                    relay.cursor = maxOf(relay.cursor, event.optLong("id"))
                    // Events over 98,304 bytes (96 KiB) are dropped. This also means every queued
                    // event fits within the snapshot byte budget on its own.
                    if (event.toString().toByteArray(Charsets.UTF_8).size > 98_304) continue
                    // Drops the oldest events so the queue never holds more than 128 before
                    // adding.
                    while (relay.incoming.size >= 128) relay.incoming.poll()
                    relay.incoming.add(event)
                    relay.received.incrementAndGet()
                    relay.lastReceivedAt = System.currentTimeMillis()
                }
                // A server cursor can only move the cursor forward, never back.
                relay.cursor = maxOf(relay.cursor, polled.optLong("cursor", relay.cursor))
                since = 0L
                relay.pollFailed = false
                healthy(relay)
                trace(owner, relay, "progress")
                // Polls every 50 ms while an event arrived in the last 750 ms, otherwise every 150
                // ms; `lastReceivedAt` starts at 0, so the slow rate applies until the first
                // event.
                delay(if (System.currentTimeMillis() - relay.lastReceivedAt < 750) 50 else 150)
            } catch (error: Throwable) {
                relay.pollFailed = true
                relay.httpStatus = (error as? OnlineRequestFailure)?.status ?: 0
                relay.errorKind = error::class.simpleName.orEmpty()
                trace(owner, relay, "receive-failed")
                since = failure(relay, error, since)
                delay(800)
            }
        }
    }

    // Sends queued packets to the opposite role one at a time, lowest order first, waiting 25 ms
    // when the queue is empty.
    private suspend fun send(owner: String, relay: Relay) {
        val target = if (relay.config.getString("role") == "host") "guest" else "host"
        var since = 0L
        while (currentCoroutineContext().isActive) {
            // Scans the whole map, at most 64 entries, for the smallest order on each pass.
            val entry = relay.outgoing.entries.minByOrNull { it.value.order }
            if (entry == null) {
                delay(25)
                continue
            }
            val packet = entry.value.packet
            try {
                request(
                    owner,
                    relay,
                    "POST",
                    "/api/nelkano/game/signaling/event",
                    JSONObject()
                        .put("sessionId", relay.sessionId)
                        .put("target", target)
                        .put("type", packet.getString("type"))
                        .put("payload", packet.getJSONObject("payload"))
                )
                // Removes the entry only if it still holds the same packet; if `call` replaced
                // that channel during the request, the newer packet stays queued.
                relay.outgoing.remove(entry.key, entry.value)
                relay.sent.incrementAndGet()
                relay.lastSentAt = System.currentTimeMillis()
                since = 0L
                relay.sendFailed = false
                healthy(relay)
                trace(owner, relay, "progress")
            } catch (error: Throwable) {
                relay.sendFailed = true
                relay.httpStatus = (error as? OnlineRequestFailure)?.status ?: 0
                relay.errorKind = error::class.simpleName.orEmpty()
                trace(owner, relay, "send-failed")
                since = failure(relay, error, since)
                // Waits 400 ms before retrying the same packet.
                delay(400)
            }
        }
    }

    // Repeats the connect request until the session is ready or 60 s have passed, then runs the
    // three loops until one fails or the job is cancelled.
    private suspend fun connectRelay(owner: String, relay: Relay) {
        val deadline = System.currentTimeMillis() + 60_000
        while (currentCoroutineContext().isActive && relay.state in listOf("connecting", "reconnecting")) {
            // After the deadline the check throws, and `run` records the relay as an error.
            check(System.currentTimeMillis() < deadline) { "La otra cuenta no se ha conectado" }
            val connection = try {
                val config = JSONObject(relay.config.toString()).apply { remove("continuous") }
                request(owner, relay, "POST", "/api/nelkano/game/session/connect", config)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (error !is IOException &&
                    !(error is OnlineRequestFailure &&
                        (error.status in 500..599 || error.status in listOf(408, 429)))
                ) throw error
                relay.state = "reconnecting"
                relay.message = error.message ?: "Conexion interrumpida"
                relay.retries.incrementAndGet()
                relay.httpStatus = (error as? OnlineRequestFailure)?.status ?: 0
                relay.errorKind = error::class.simpleName.orEmpty()
                trace(owner, relay, "connect-failed")
                delay(800)
                continue
            }
            val session = connection.getJSONObject("session")
            // Once this is set, `run` will post relay-close and end the session when it finishes.
            relay.sessionId = session.optString("sessionId", session.optString("session_id"))
            relay.cursor = connection.optLong("cursor", session.optLong("cursor"))
            val peerRole = session.optString("peerRole")
            // Both accounts may not claim the same role; an empty `peerRole` means no peer has
            // joined yet.
            check(peerRole.isEmpty() || peerRole != relay.config.getString("role")) {
                "Un jugador debe ser Host y el otro Invitado"
            }
            if (connection.optBoolean("ready", session.optString("status") == "active")) {
                relay.state = "connected"
                trace(owner, relay, "connected")
                break
            }
            // Not ready yet: clears any retry message and polls again after 300 ms.
            relay.state = "connecting"
            relay.message = ""
            delay(300)
        }
        // Returns only when all three loops finish; an exception in one cancels the other two and
        // propagates.
        coroutineScope {
            launch { renewLease(owner, relay) }
            launch { receive(owner, relay) }
            launch { send(owner, relay) }
        }
    }

    // Turns any non-cancellation failure into the "error" state. Whatever the outcome, it switches
    // continuity off and, if a session id was obtained, posts relay-close and then ends the
    // session.
    private suspend fun run(owner: String, relay: Relay) {
        try {
            connectRelay(owner, relay)
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                relay.state = "error"
                relay.message = error.message ?: "No se pudo conectar"
                relay.httpStatus = (error as? OnlineRequestFailure)?.status ?: relay.httpStatus
                relay.errorKind = error::class.simpleName.orEmpty()
                trace(owner, relay, "terminated")
            }
        } finally {
            continuity(owner, false)
            trace(owner, relay, "closing")
            if (relay.sessionId.isNotEmpty()) {
                try {
                    // `NonCancellable` lets these requests run even though `release` cancelled
                    // this job.
                    withContext(NonCancellable) {
                        val target = if (relay.config.getString("role") == "host") "guest" else "host"
                        try {
                            request(
                                owner,
                                relay,
                                "POST",
                                "/api/nelkano/game/signaling/event",
                                JSONObject()
                                    .put("sessionId", relay.sessionId)
                                    .put("target", target)
                                    .put("type", "relay-close")
                                    .put("payload", JSONObject())
                            )
                        } finally {
                            request(
                                owner,
                                relay,
                                "POST",
                                "/api/nelkano/game/session/end",
                                JSONObject().put("sessionId", relay.sessionId)
                            )
                        }
                    }
                } catch (ignored: Exception) {
                    // Closing the remote session is best effort.
                }
            }
        }
    }

    // Dispatches the online operations. Owners held by the group operations are served there,
    // except connect, which may move them between group and pair modes.
    suspend fun call(owner: String, method: String, args: JSONArray): Any? {
        if (grouped.isInitialized() && method != "online.connect") {
            val mesh = grouped.value
            if (mesh.contains(owner)) return when (method) {
                "online.send" -> mesh.send(owner, args.getJSONObject(0))
                "online.snapshot" -> mesh.snapshot(owner)
                "online.disconnect" -> {
                    val reason = args.optJSONObject(0)?.optString("reason", "local-disconnect")
                        ?: "local-disconnect"
                    // The disconnect reason must be 1 to 64 characters of lowercase letters,
                    // digits or hyphens.
                    require(Regex("[a-z0-9-]{1,64}").matches(reason))
                    mesh.release(owner, reason)
                    status(null)
                }
                else -> error("unknown-online-operation")
            }
        }
        if (method == "online.connect") {
            args.getJSONObject(0).let { options ->
                if (options.has("friendUids")) {
                    val uids = options.getJSONArray("friendUids")
                    // One to three friends are allowed; more than one needs role "host" and mode
                    // "ONLINE_LAYER".
                    require(uids.length() in 1..3) { "invalid-group-size" }
                    if (uids.length() > 1) {
                        require(options.getString("role") == "host" &&
                            options.getString("mode") == "ONLINE_LAYER")
                        // Each uid must be a whole positive number; 2.5 fails because `toInt`
                        // gives 2 and 2.0 differs from 2.5.
                        val values = List(uids.length()) {
                            val value = uids.get(it) as? Number
                                ?: throw IllegalArgumentException("Failed requirement.")
                            require(value.toDouble() == value.toInt().toDouble() && value.toInt() > 0)
                            value.toInt()
                        }
                        // The friends must be distinct, must exclude the caller's own uid, and
                        // must start with `friendUid`.
                        require(values.distinct().size == values.size)
                        require(options.getInt("accountUid") !in values)
                        require(values.first() == options.getInt("friendUid"))
                        require(options.get("accountUid").let {
                            it is Number && it.toDouble() == it.toInt().toDouble() && it.toInt() > 0
                        })
                        require(options.getString("system").length in 1..32)
                        require(options.getString("romHash").length in 1..128)
                        require(!options.has("continuous") || options.get("continuous") is Boolean)
                        // The account that is currently logged in must be the one named in the
                        // options.
                        val current = account(owner, "account.snapshot", JSONArray()) as JSONObject
                        require(current.optInt("uid") == options.getInt("accountUid")) {
                            "login-required"
                        }
                        // An existing pair relay is released and its close awaited before the
                        // group connect starts.
                        if (relays.containsKey(owner)) {
                            release(owner, "group-connect")
                            awaitClosing(owner)
                        }
                        return grouped.value.connect(owner, options)
                    }
                    // A one-element list must match `friendUid` and then goes through the pair
                    // path.
                    require(uids.get(0) is Number && uids.getInt(0) == options.getInt("friendUid"))
                }
                val mesh = if (grouped.isInitialized()) grouped.value else null
                // An owner moving from a group to a pair connect is validated, then the group is
                // closed and awaited.
                if (mesh != null && mesh.contains(owner)) {
                    require(options.getString("role") in listOf("host", "guest") &&
                        options.getInt("friendUid") > 0)
                    require(options.getString("system").length in 1..32)
                    require(options.getString("romHash").length in 1..128)
                    require(!options.has("continuous") || options.get("continuous") is Boolean)
                    val current = account(owner, "account.snapshot", JSONArray()) as JSONObject
                    require(current.optInt("uid") > 0 && current.optInt("uid") == options.getInt("accountUid")) {
                        "login-required"
                    }
                    mesh.closeAndWait(owner, "reconnect")
                }
            }
        }
        // An explicit peer uid must name this relay's friend.
        if (method == "online.send" && args.getJSONObject(0).has("peerUid")) {
            val relay = relays[owner]
            require(relay != null &&
                args.getJSONObject(0).getInt("peerUid") == relay.config.optInt("friendUid")
            ) { "unknown-room-peer" }
        }
        when (method) {
            "online.connect" -> {
                val options = args.getJSONObject(0)
                require(!options.has("continuous") || options.get("continuous") is Boolean)
                require(options.getString("role") in listOf("host", "guest"))
                require(options.getInt("friendUid") > 0)
                require(options.getString("system").length in 1..32)
                require(options.getString("romHash").length in 1..128)
                val snapshot = account(owner, "account.snapshot", JSONArray()) as JSONObject
                val uid = snapshot.getInt("uid")
                require(uid > 0 && uid == options.getInt("accountUid")) { "login-required" }
                val current = relays[owner]
                // A repeat connect with the same settings, on a relay not in error, returns the
                // current status without restarting it.
                if (current != null && current.state != "error") {
                    val fields = listOf(
                        "accountUid",
                        "friendUid",
                        "role",
                        "system",
                        "mode",
                        "romHash",
                        "continuous"
                    )
                    if (fields.all { current.config.opt(it) == options.opt(it) }) return status(current)
                }
                // Any other existing relay is released, and its job is awaited for up to 60 s so
                // its session end finishes before a new session starts.
                if (current != null) release(owner, "module-unavailable")
                closing.remove(owner)?.let { withTimeout(60_000) { it.join() } }
                val relay = Relay(uid, JSONObject(options.toString()))
                // `putIfAbsent` makes a second concurrent connect fail instead of replacing the
                // relay.
                check(relays.putIfAbsent(owner, relay) == null) { "online-already-started" }
                // Continuity defaults to on when "continuous" is absent.
                continuity(owner, options.optBoolean("continuous", true))
                trace(owner, relay, "starting")
                relay.job = scope.launch(Dispatchers.IO) { run(owner, relay) }
                return status(relay)
            }
            "online.send" -> {
                val relay = relays[owner] ?: error("online-not-connected")
                // Packets can be queued while reconnecting; they wait in `outgoing` until a send
                // succeeds.
                check(relay.state in listOf("connected", "reconnecting")) { "online-not-connected" }
                val packet = args.getJSONObject(0)
                val type = packet.getString("type")
                require(type.matches(Regex("[A-Za-z0-9_.-]{1,64}")))
                // The payload is limited to 49,152 bytes (48 KiB) of UTF-8 JSON.
                require(packet.getJSONObject("payload").toString()
                    .toByteArray(Charsets.UTF_8).size <= 49_152)
                val channel = packet.optString("channel")
                require(channel.isEmpty() || channel.matches(Regex("[A-Za-z0-9_.:-]{1,128}")))
                val order = relay.sequence.incrementAndGet()
                val key = channel.ifEmpty { order.toString() }
                // Once 64 packets are waiting, only a packet that replaces an existing channel
                // entry is accepted.
                check(relay.outgoing.size < 64 || relay.outgoing.containsKey(key)) {
                    "online-queue-full"
                }
                // The copy stops later changes to the caller's object from reaching the queue.
                relay.outgoing[key] = Pending(order, JSONObject(packet.toString()))
                relay.lastQueuedAt = System.currentTimeMillis()
                return true
            }
            "online.snapshot" -> {
                // Takes up to 8 events, within 98,304 bytes in total. For example, with 40 KiB
                // events the running sizes are 40,960, then 81,920, then 122,880, so two are
                // returned and the third stays for the next snapshot.
                val relay = relays[owner]?.also { it.lastSnapshotAt = System.currentTimeMillis() }
                val events = JSONArray()
                var bytes = 0
                while (events.length() < 8) {
                    // `peek` before `poll` leaves an event that does not fit at the head of the
                    // queue.
                    val event = relay?.incoming?.peek() ?: break
                    bytes += event.toString().toByteArray(Charsets.UTF_8).size
                    if (bytes > 98_304) break
                    events.put(relay.incoming.poll())
                }
                return status(relay).put("events", events)
            }
            "online.disconnect" -> {
                val reason = args.optJSONObject(0)?.optString("reason", "local-disconnect")
                    ?: "local-disconnect"
                require(reason.matches(Regex("[a-z0-9-]{1,64}")))
                // Releasing removes the relay, so the disconnected defaults are returned.
                release(owner, reason)
                return status(null)
            }
            else -> error("unknown-online-operation")
        }
    }

    // Releases any group membership first, then removes the pair relay, if any, and cancels its
    // job. The job is recorded in `closing`, so a following connect or `awaitClosing` can wait for
    // the remote session to end. Both queues are cleared.
    fun release(owner: String, reason: String = "module-unavailable") {
        if (grouped.isInitialized()) grouped.value.release(owner, reason)
        val relay = relays.remove(owner) ?: return
        relay.disconnectReason = reason
        continuity(owner, false)
        trace(owner, relay, "release")
        relay.job?.let {
            closing[owner] = it
            it.cancel()
        }
        relay.outgoing.clear()
        relay.incoming.clear()
    }
}
