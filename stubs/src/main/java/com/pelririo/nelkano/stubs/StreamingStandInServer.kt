package com.pelririo.nelkano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN: a small local replacement for the streaming hosts, for tests on this machine (loopback
 * only). It serves the stream signalling host (`/api/app/stream/signaling`: session, event, events,
 * session/end) and the account origin's stream API (`/api/nelkano/stream`: ice-config, frame,
 * audio, signaling/session/end, signaling/event(s), invitations), in the shapes the app sends and
 * parses. Events the sending device posts go to the viewer ("receiver") and the viewer's go to
 * "android". Accounts are bearer tokens registered with [account], renewed through the account
 * origin's token refresh (`/api/nelkano/v2/auth/refresh`); what arrives is kept in memory.
 */
class StreamingStandInServer : AutoCloseable {
    class Session(val id: String, val pin: String, val config: JSONObject) {
        @Volatile var ended = false
    }

    private class Event(val seq: Long, val sessionId: String, val target: String, val json: JSONObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    val signalingEndpoint get() = "$origin/api/app/stream/signaling"

    private val accounts = ConcurrentHashMap<String, Pair<Int, String>>()
    private val events = CopyOnWriteArrayList<Event>()
    private val invitations = CopyOnWriteArrayList<JSONObject>()
    val sessions = ConcurrentHashMap<String, Session>()
    val frames = CopyOnWriteArrayList<JSONObject>()
    val audio = CopyOnWriteArrayList<JSONObject>()
    private var cursor = 0L

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                send(exchange, 500, JSONObject().put("ok", false).put("message", error.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Registers an account and returns its bearer token; its refresh token is `refresh-<uid>`. */
    fun account(uid: Int, name: String): String = "token-$uid".also { accounts[it] = uid to name }

    /** The events posted for [target] in session [sessionId], oldest first. */
    fun eventsFor(sessionId: String, target: String): List<JSONObject> =
        events.filter { it.sessionId == sessionId && it.target == target }.map { it.json }

    @Synchronized
    fun post(sessionId: String, target: String, json: JSONObject): Long {
        cursor += 1
        events += Event(cursor, sessionId, target, json)
        return cursor
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (path == "/api/nelkano/v2/auth/refresh") {
            // A refresh token names its account; the reply is a new bearer token for it.
            val uid = JSONObject(String(exchange.requestBody.readBytes())).optString("refresh_token").removePrefix("refresh-").toIntOrNull()
            val account = accounts["token-$uid"] ?: return send(exchange, 401, JSONObject().put("message", "unauthorized"))
            val token = "token-$uid-" + UUID.randomUUID()
            accounts[token] = account
            return send(exchange, 200, JSONObject().put("uid", uid).put("access_token", token).put("expires_in", 3600))
        }
        val caller = accounts[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return send(exchange, 401, JSONObject().put("ok", false).put("message", "unauthorized"))
        val body = if (exchange.requestMethod == "POST") {
            JSONObject(String(exchange.requestBody.readBytes()).ifBlank { "{}" })
        } else {
            JSONObject()
        }
        when (path.removePrefix("/api/app/stream/signaling").removePrefix("/api/nelkano/stream")) {
            "/session" -> {
                val id = UUID.randomUUID().toString().replace("-", "").take(10).uppercase()
                val session = Session(id, (100_000 + Math.floorMod(id.hashCode(), 900_000)).toString(), body.getJSONObject("config"))
                sessions[id] = session
                send(exchange, 200, JSONObject().put("ok", true).put("cursor", synchronized(this) { cursor }).put(
                    "session",
                    JSONObject().put("sessionId", id).put("pin", session.pin).put("token", UUID.randomUUID().toString())
                        .put("joinUri", "$origin/watch/$id?pin=${session.pin}"),
                ))
            }
            "/event", "/signaling/event" -> {
                val sessionId = body.getString("sessionId")
                val session = sessions[sessionId] ?: return missing(exchange)
                if (body.getString("type") == "disconnect") session.ended = true
                // The sending device posts without a target; the viewer names "android".
                post(sessionId, body.optString("target").ifEmpty { "receiver" }, body)
                send(exchange, 200, JSONObject().put("ok", true))
            }
            "/events", "/signaling/events" -> {
                val session = sessions[query["sessionId"]] ?: return missing(exchange)
                val since = query["since"]?.toLongOrNull() ?: 0L
                val list = events.filter { it.sessionId == session.id && it.target == query["target"] && it.seq > since }
                send(exchange, 200, JSONObject().put("ok", true).put("cursor", list.lastOrNull()?.seq ?: since)
                    .put("events", JSONArray(list.map { it.json })))
            }
            "/session/end", "/signaling/session/end" -> {
                sessions[body.getString("sessionId")]?.ended = true
                send(exchange, 200, JSONObject().put("ok", true))
            }
            "/ice-config" -> send(exchange, 200, JSONObject().put("ok", true).put("iceServers", JSONArray()))
            "/frame" -> {
                frames += body
                send(exchange, 200, JSONObject().put("ok", true))
            }
            "/audio" -> {
                audio += body
                send(exchange, 200, JSONObject().put("ok", true))
            }
            "/invitations" -> send(exchange, 200, invitation(caller, body))
            else -> send(exchange, 404, JSONObject().put("ok", false).put("message", "not found"))
        }
    }

    /** An invitation operation of account [caller] (uid, name), as `/invitations` takes it; tests invite with it too. */
    @Synchronized
    fun invitation(caller: Pair<Int, String>, body: JSONObject): JSONObject {
        val uid = caller.first
        when (body.optString("operation")) {
            "invite" -> {
                val friend = body.getInt("friendUid")
                val name = accounts.values.firstOrNull { it.first == friend }?.second ?: "Amigo"
                invitations += JSONObject().put("id", UUID.randomUUID().toString()).put("senderUid", uid)
                    .put("senderName", caller.second).put("recipientUid", friend).put("recipientName", name)
                    .put("gameTitle", body.getString("gameTitle")).put("systemName", body.getString("systemName"))
                    .put("sessionId", body.getString("sessionId")).put("state", "pending")
            }
            "accept", "reject", "leave", "cancel" -> {
                val invite = invitations.first { it.getString("id") == body.getString("id") }
                invite.put("state", mapOf("accept" to "accepted", "reject" to "rejected", "leave" to "ended", "cancel" to "ended")[body.getString("operation")])
            }
        }
        val open = invitations.filter { it.getString("state") == "pending" || it.getString("state") == "accepted" }
        val outgoing = open.firstOrNull { it.getInt("senderUid") == uid }
        val incoming = open.firstOrNull { it.getInt("recipientUid") == uid }
        return JSONObject()
            .put("outgoing", outgoing?.let { JSONObject().put("id", it["id"]).put("state", it["state"]).put("recipientName", it["recipientName"]) } ?: JSONObject.NULL)
            .put("incoming", incoming ?: JSONObject.NULL)
    }

    private fun missing(exchange: HttpExchange) =
        send(exchange, 404, JSONObject().put("ok", false).put("message", "Sesion de streaming no encontrada"))

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
