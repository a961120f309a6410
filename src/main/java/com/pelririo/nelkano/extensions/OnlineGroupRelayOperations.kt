/*
 * Runs one host's group session over several per-peer relays, keyed by an owner string. connect,
 * serialised per owner by a mutex, checks the group config and the account snapshot, closes any
 * previous room and connects one pooled relay per friend uid in parallel. snapshot merges the
 * peers' states and drains their queued events fairly, send fans a message out to one or all
 * peers, and release or closeAndWait tear the room down. The relays' running flags feed
 * continuity, so it hears whether any peer of the current room is still active.
 */
package com.pelririo.nelkano.extensions

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class OnlineGroupRelayOperations(
    private val scope: CoroutineScope,
    private val diagnostics: (String, JSONObject) -> Unit,
    private val continuity: (String, Boolean) -> Unit,
    private val account: suspend (String, String, JSONArray) -> Any?
) {
    /**
     * Written from the relay's running callback, which may fire on another thread; volatile makes
     * the new value visible to lease and release.
     */
    private class Channel(val uid: Int, val relay: OnlineRelayOperations) {
        @Volatile
        var running = false
    }

    private class Room(val config: JSONObject, val channels: List<Channel>) {
        /**
         * Index of the peer that the next snapshot drains first; it advances by one per snapshot.
         */
        var next = 0
    }

    private val rooms = ConcurrentHashMap<String, Room>()
    /**
     * Channels outlive rooms, so a reconnect to the same uid reuses its relay; nothing in this
     * class removes entries.
     */
    private val pools = ConcurrentHashMap<String, MutableMap<Int, Channel>>()
    private val gates = ConcurrentHashMap<String, Mutex>()

    fun contains(owner: String) = rooms.containsKey(owner)

    /**
     * Reports false when no room exists, because the null-safe chain then yields null, not true.
     */
    private fun lease(owner: String) = continuity(owner, rooms[owner]?.channels?.any { it.running } == true)

    // Peer channels are pooled per owner and reused across reconnects.
    private fun channel(owner: String, uid: Int): Channel {
        // The per-owner map is a plain mutable map, so every lookup and insert below runs under
        // its monitor.
        val map = pools.getOrPut(owner) { mutableMapOf() }
        synchronized(map) {
            map[uid]?.let { return it }
            // An existing uid is returned before this check, so the cap of 64 limits only how many
            // distinct peers are ever pooled for one owner.
            require(map.size < 64) { "online-peer-limit" }
            // The running callback refers to result before the constructor returns, which a plain
            // val cannot express.
            lateinit var result: Channel
            result = Channel(
                uid,
                OnlineRelayOperations(
                    scope,
                    { _, v -> diagnostics(owner, v.put("transportPeerUid", uid)) },
                    { _, running -> result.running = running; lease(owner) }
                ) { _, method, params -> account(owner, method, params) }
            )
            return result.also { map[uid] = it }
        }
    }

    /**
     * Accepts only whole, positive numbers that fit an Int: 3.0 gives 3, while 2.5, 0, the string
     * "3" or a Long beyond the Int range fail the round-trip check.
     */
    private fun number(value: Any?) = (value as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() && it.toInt() > 0 }?.toInt() ?: throw IllegalArgumentException("invalid-peer-uid")

    suspend fun connect(owner: String, v: JSONObject): JSONObject {
        val gate = gates.getOrPut(owner) { Mutex() }
        gate.withLock {
            val host = number(v.get("accountUid"))
            val peers = v.getJSONArray("friendUids")
            // Two or three friends, so a room holds three or four players with the host.
            require(peers.length() in 2 until 4 && v.getString("role") == "host" && v.getString("mode") == "ONLINE_LAYER") { "invalid-group-config" }
            val uids = (0 until peers.length()).map { number(peers.get(it)) }
            // The legacy single friendUid must name the first peer in the list.
            require(uids.distinct().size == uids.size && host !in uids && number(v.get("friendUid")) == uids.first()) { "invalid-group-peers" }
            require(v.getString("system").length in 1..32 && v.getString("romHash").length in 1..128 && (!v.has("continuous") || v.get("continuous") is Boolean))
            val snapshot = account(owner, "account.snapshot", JSONArray()) as JSONObject
            // The relay only acts for the logged-in account that the config names as host.
            require(snapshot.optInt("uid") == host) { "login-required" }
            val existing = rooms[owner]
            // An unchanged config with a still-live peer keeps the current room.
            if (existing != null && existing.config.toString() == v.toString()) {
                val reusable = existing.channels.any { it.relay.inspect(owner).optString("state") in setOf("connected", "connecting", "reconnecting") }
                if (reusable) return snapshot(owner)
            }
            // Waiting for the old relays to finish closing matters because the pool hands the same
            // relay objects back below.
            closeAndWait(owner, "reconnect")
            val channels = uids.map { channel(owner, it) }
            // A copy is stored so that later changes to v cannot alter the config compared on the
            // next connect.
            val room = Room(JSONObject(v.toString()), channels)
            rooms[owner] = room
            try {
                coroutineScope {
                    // Each peer gets its own config with only its uid; if one connect throws,
                    // coroutineScope cancels the others and the catch releases the whole room.
                    channels.map { entry -> async {
                        val child = JSONObject(v.toString())
                        child.remove("friendUids")
                        child.put("friendUid", entry.uid)
                        entry.relay.call(owner, "online.connect", JSONArray().put(child))
                    } }.awaitAll()
                }
                return snapshot(owner)
            } catch (error: Throwable) {
                release(owner, "connect-failed")
                throw error
            }
        }
    }

    suspend fun snapshot(owner: String): JSONObject {
        // Same keys as a live snapshot's basic fields, so callers can read state without a null
        // check.
        val room = rooms[owner] ?: return JSONObject().put("state", "disconnected").put("message", "").put("sessionId", "").put("role", "").put("events", JSONArray())
        val peerSnapshots = room.channels.map { it to it.relay.inspect(owner) }
        val peerStates = peerSnapshots.map { it.second.optString("state") }
        // The best peer state wins: for example, states of error, connecting and reconnecting
        // aggregate to reconnecting.
        val aggregated = when {
            peerStates.contains("connected") -> "connected"
            peerStates.contains("reconnecting") -> "reconnecting"
            peerStates.contains("connecting") -> "connecting"
            else -> "error"
        }
        // Drain queued events round-robin across peers, bounded by count and total size.
        val events = JSONArray()
        var bytes = 0
        // Up to eight passes over the peers; each event is peeked and polled only if it fits, so
        // an event that would exceed eight events or 98304 bytes stays queued for the next
        // snapshot. With three peers and next at 1, each pass visits peers 1, 2, 0.
        repeat(8) {
            for (index in peerSnapshots.indices) {
                val channel = peerSnapshots[((room.next + index) % peerSnapshots.size)].first
                val event = channel.relay.peekIncoming(owner) ?: continue
                val tagged = JSONObject(event.toString()).put("transportPeerUid", channel.uid)
                val encoded = tagged.toString().toByteArray(Charsets.UTF_8).size
                if (events.length() >= 8 || bytes + encoded > 98304) continue
                channel.relay.pollIncoming(owner)
                bytes += encoded
                events.put(tagged)
            }
        }
        room.next = (room.next + 1) % peerSnapshots.size
        val peers = JSONArray()
        // Per-peer status copies without their events, which are already merged above.
        peerSnapshots.forEach { (channel, status) -> peers.put(JSONObject(status.toString()).apply { remove("events"); put("uid", channel.uid) }) }
        return JSONObject()
            .put("state", aggregated)
            .put("message", if (aggregated == "error") peerSnapshots.first().second.optString("message") else "")
            .put("sessionId", peerSnapshots.map { it.second.optString("sessionId") }.firstOrNull { it.isNotEmpty() } ?: "")
            .put("role", "host")
            .put("maxPlayers", room.channels.size + 1)
            .put("peers", peers)
            .put("events", events)
            .put("sentPackets", peerSnapshots.sumOf { it.second.optLong("sentPackets") })
            .put("receivedPackets", peerSnapshots.sumOf { it.second.optLong("receivedPackets") })
            .put("retryCount", peerSnapshots.sumOf { it.second.optLong("retryCount") })
    }

    suspend fun send(owner: String, v: JSONObject): Boolean {
        val room = rooms[owner] ?: throw IllegalStateException("online-not-connected")
        // Without peerUid the message is broadcast to every peer of the room.
        val targets = if (v.has("peerUid")) {
            val uid = number(v.get("peerUid"))
            listOf(room.channels.singleOrNull { it.uid == uid } ?: throw IllegalStateException("unknown-room-peer"))
        } else room.channels
        val body = JSONObject(v.toString())
        body.remove("peerUid")
        // Type and channel names must match their patterns, and the payload may be at most 48 KiB
        // when encoded.
        require(body.getString("type").matches(Regex("[A-Za-z0-9_.-]{1,64}")) && body.getJSONObject("payload").toString().toByteArray(Charsets.UTF_8).size <= 49152 && body.optString("channel").let { it.isEmpty() || it.matches(Regex("[A-Za-z0-9_.:-]{1,128}")) })
        var accepted = false
        var overload: IllegalStateException? = null
        targets.forEach { target ->
            val state = target.relay.inspect(owner).optString("state")
            // Peers that are not connected or reconnecting are skipped; queue-full and
            // not-connected failures are remembered, and any other error propagates at once.
            if (state == "connected" || state == "reconnecting") runCatching {
                target.relay.call(owner, "online.send", JSONArray().put(body))
                accepted = true
            }.onFailure { error ->
                if (error is IllegalStateException && (error.message == "online-queue-full" || error.message == "online-not-connected")) overload = error else throw error
            }
        }
        // The send succeeds if at least one peer accepted it; otherwise the last remembered
        // overload, or not-connected, is thrown.
        if (!accepted) throw overload ?: IllegalStateException("online-not-connected")
        return true
    }

    fun release(owner: String, reason: String) {
        // A second release finds no room and does nothing.
        val room = rooms.remove(owner) ?: return
        room.channels.forEach { it.relay.release(owner, reason); it.running = false }
        continuity(owner, false)
    }

    suspend fun closeAndWait(owner: String, reason: String) {
        // Read before release, which removes the room that holds these channels.
        val channels = rooms[owner]?.channels.orEmpty()
        release(owner, reason)
        coroutineScope { channels.map { entry -> async { entry.relay.awaitClosing(owner) } }.awaitAll() }
    }
}
