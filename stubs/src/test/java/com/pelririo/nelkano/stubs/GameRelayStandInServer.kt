/*
 * Serves JSON over HTTP on a loopback port picked by the system, and handles one request at a time
 * under the server's own lock. Tokens from account map back to uids. Connect puts two uids into
 * one open session when their system, mode and romHash match, and answers "waiting" until the
 * other side has also joined. Posted events get increasing ids and are read per session and target
 * after a cursor. End marks a session ended, so a later connect opens a new one.
 */
package com.pelririo.nelkano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN: a small local replacement for the account origin's game relay, for tests on this
 * machine (loopback only). It pairs two accounts that connect to each other with opposite roles
 * and the same system, mode and ROM (`/api/nelkano/game/session/connect`), relays the events one
 * side posts to the other (`/api/nelkano/game/signaling/event`, `…/events`), ends sessions
 * (`/api/nelkano/game/session/end`), gives the ICE servers of a link (`/api/nelkano/stream/ice-config`,
 * none: the peers are on this machine) and lists an account's friends, made with [befriend]
 * (`/api/nelkano/friends`). Accounts are bearer tokens registered with [account]; the refresh token
 * `refresh-<uid>` renews one (`/api/nelkano/v2/auth/refresh`).
 */
class GameRelayStandInServer : AutoCloseable {
    private class Session(val id: String, val config: JSONObject) {
        val roles = HashMap<Int, String>()
        var ended = false
    }

    private class Event(val id: Long, val sessionId: String, val target: String, val json: JSONObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    private val accounts = HashMap<String, Int>()
    private val names = HashMap<Int, String>()
    private val friendships = HashSet<Set<Int>>()
    private val sessions = CopyOnWriteArrayList<Session>()
    private val events = CopyOnWriteArrayList<Event>()

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (error: Exception) {
                send(exchange, 500, JSONObject().put("ok", false).put("message", error.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Registers an account and returns its bearer token. */
    @Synchronized
    fun account(uid: Int, name: String): String = "relay-token-$uid".also { accounts[it] = uid; names[uid] = name }

    /** Makes two accounts friends. */
    @Synchronized
    fun befriend(a: Int, b: Int) { friendships += setOf(a, b) }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path == "/api/nelkano/v2/auth/refresh") {
            // The account's session renewal at start: the refresh token `refresh-<uid>` names the account.
            val uid = JSONObject(String(exchange.requestBody.readBytes())).optString("refresh_token").removePrefix("refresh-").toIntOrNull()
                ?.takeIf { "relay-token-$it" in accounts } ?: return send(exchange, 401, JSONObject().put("message", "unauthorized"))
            return send(exchange, 200, JSONObject().put("uid", uid).put("access_token", "relay-token-$uid").put("expires_in", 3600))
        }
        val uid = accounts[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return send(exchange, 401, JSONObject().put("ok", false).put("message", "unauthorized"))
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = JSONObject(String(exchange.requestBody.readBytes()).ifBlank { "{}" })
        when (exchange.requestURI.path) {
            "/api/nelkano/stream/ice-config" -> send(exchange, 200, JSONObject().put("ok", true).put("iceServers", JSONArray()))
            "/api/nelkano/friends" -> send(exchange, 200, JSONObject().put("friends", JSONArray(friendships.filter { uid in it }.map { pair ->
                (pair - uid).single().let { JSONObject().put("uid", it).put("displayName", names[it]) }
            })))
            "/api/nelkano/game/session/connect" -> {
                require(body.getInt("accountUid") == uid)
                val friend = body.getInt("friendUid")
                val match = listOf("system", "mode", "romHash")
                // The open session of this pair for the same game, or a new one.
                val session = sessions.firstOrNull { s ->
                    !s.ended && match.all { s.config.opt(it) == body.opt(it) } &&
                        setOf(s.config.getInt("accountUid"), s.config.getInt("friendUid")) == setOf(uid, friend)
                } ?: Session(UUID.randomUUID().toString(), body).also { sessions += it }
                session.roles[uid] = body.getString("role")
                val peerRole = session.roles.entries.firstOrNull { it.key != uid }?.value.orEmpty()
                val status = if (peerRole.isEmpty()) "waiting" else "active"
                send(exchange, 200, JSONObject().put("ok", true).put("ready", status == "active").put(
                    "session", JSONObject().put("sessionId", session.id).put("status", status).put("peerRole", peerRole),
                ))
            }
            "/api/nelkano/game/signaling/event" -> {
                val session = joined(body.getString("sessionId"), uid) ?: return missing(exchange)
                val id = events.size + 1L
                events += Event(id, session.id, body.getString("target"),
                    JSONObject().put("id", id).put("type", body.getString("type")).put("payload", body.getJSONObject("payload")))
                send(exchange, 200, JSONObject().put("ok", true))
            }
            "/api/nelkano/game/signaling/events" -> {
                val session = joined(query["sessionId"].orEmpty(), uid) ?: return missing(exchange)
                val since = query["since"]?.toLongOrNull() ?: 0L
                val list = events.filter { it.sessionId == session.id && it.target == query["target"] && it.id > since }
                send(exchange, 200, JSONObject().put("ok", true).put("cursor", list.lastOrNull()?.id ?: since)
                    .put("events", JSONArray(list.map { it.json })))
            }
            "/api/nelkano/game/session/end" -> {
                joined(body.getString("sessionId"), uid)?.ended = true
                send(exchange, 200, JSONObject().put("ok", true))
            }
            else -> send(exchange, 404, JSONObject().put("ok", false).put("message", "not found"))
        }
    }

    private fun joined(id: String, uid: Int) = sessions.firstOrNull { it.id == id && uid in it.roles }

    private fun missing(exchange: HttpExchange) =
        send(exchange, 404, JSONObject().put("ok", false).put("message", "Sesion de juego no encontrada"))

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
