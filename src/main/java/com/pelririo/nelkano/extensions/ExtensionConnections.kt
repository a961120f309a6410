/*
 * Brokers outbound HTTP requests and WebSocket connections for string-identified owners, limiting
 * each owner to origins it declared, had persisted, or was granted through a consent prompt. start
 * builds a Lease per owner; call dispatches named operations against that lease; network callbacks
 * record state changes through update, and events later drains them. A single outstanding Consent
 * is raised by requestOrigin, exposed by pending and resolved by approve, which persists the
 * origin through saveOrigins. Every public method and every callback mutation holds the instance
 * lock, so leases, jobs, events and pending are shared under one monitor.
 */
package com.pelririo.nelkano.extensions

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayDeque
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * allowInsecure decides whether plain http and ws URLs are accepted; the two lambdas read and
 * write an owner's persisted origin set.
 */
internal class ExtensionConnections(
    private val loadOrigins: (String) -> Set<String> = { emptySet() },
    private val saveOrigins: (String, Set<String>) -> Unit = { _, _ -> },
    private val allowInsecure: Boolean = true,
) {
    // The origin check only sees the URL passed in, so redirects are not followed and could not
    // lead a request to an unchecked host; no cookies are kept between calls.
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES).build()
    // Keyed by owner in insertion order; each lease holds that owner's origins, jobs and queued
    // events.
    private val leases = linkedMapOf<String, Lease>()
    // At most one consent exists across all owners at a time.
    private var pending: Consent? = null

    @Synchronized
    fun start(owner: String, origins: Set<String>) {
        // Restarting an owner cancels its old jobs and drops its pending consent before the new
        // lease replaces it.
        release(owner)
        // Persisted values are normalized again through origin, so a malformed stored entry makes
        // start throw.
        val persisted = loadOrigins(owner).map(::origin).toSet()
        // The limit counts the union, so an origin both declared and persisted counts once.
        require((origins + persisted).size <= 64) { "network-origin-limit" }
        leases[owner] = Lease(origins + persisted)
    }

    @Synchronized
    fun release(owner: String) {
        if (pending?.owner == owner) pending = null
        // An owner without a lease has nothing to cancel, so release returns quietly.
        val lease = leases.remove(owner) ?: return
        lease.jobs.values.forEach { it.call?.cancel(); it.socket?.cancel() }
    }

    @Synchronized
    fun pending(): JSONObject? = pending?.let {
        // For an owner such as "mod@alice" this gives moduleId "mod" and author "alice"; without
        // '@' both fields are the whole owner string.
        JSONObject().put("moduleId", it.owner.substringBefore('@')).put("author", it.owner.substringAfter('@'))
            .put("origin", it.origin)
    }

    @Synchronized
    fun approve(allowed: Boolean) {
        // The consent is cleared before any check, so a stale or failing approval still frees the
        // prompt slot.
        val consent = pending ?: return
        pending = null
        val lease = leases[consent.owner] ?: return
        // Identity comparison ignores a consent raised against an earlier lease of the same owner.
        if (lease !== consent.lease) return
        if (allowed) {
            // Using < 64 keeps the set at most 64 after the add; throwing here leaves nothing
            // saved.
            require(lease.origins.size < 64) { "network-origin-limit" }
            // The saved set is built from a fresh loadOrigins read, not from the lease, so
            // declared-only origins are not written back.
            saveOrigins(consent.owner, loadOrigins(consent.owner) + consent.origin)
            lease.origins += consent.origin
        }
        // The fixed key "origin" makes a later review overwrite an unread earlier one; job ids are
        // UUIDs and cannot collide with it.
        lease.events["origin"] = JSONObject().put("type", "connection-origin-reviewed")
            .put("origin", consent.origin).put("allowed", allowed)
    }

    @Synchronized
    fun shutdown() {
        // Keys are copied first because release removes entries from the map being walked.
        leases.keys.toList().forEach(::release)
        // After this the client's executor is shut down, so the instance cannot start new calls.
        client.dispatcher.cancelAll()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    @Synchronized
    fun events(owner: String, granted: () -> Boolean): List<JSONObject> {
        if (!granted()) return emptyList()
        // Returns at most 8 events, oldest key first; a job updated again keeps its map position,
        // so only its latest state is reported.
        return leases[owner]?.let { lease -> lease.events.keys.take(8).map { lease.events.remove(it)!! } } ?: emptyList()
    }

    @Synchronized
    @Throws(URISyntaxException::class)
    fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any {
        if (!granted()) error("module-revoked")
        val lease = leases[owner] ?: error("module-revoked")
        when (method) {
            "connections.requestOrigin" -> {
                require(args.length() == 1); val raw = args.getString(0); val uri = URI(raw)
                // Only a bare origin is accepted: path empty or "/", no query; URI parsing may
                // throw URISyntaxException.
                require(raw.length <= 2048 && uri.scheme in setOf("http", "https") && uri.path.let { it == null || it.isEmpty() || uri.path == "/" } && uri.query == null) { "invalid-network-origin" }
                val requested = origin(raw)
                require(allowInsecure || requested.startsWith("https:")) { "network-insecure-unavailable" }
                // An origin already in the lease is confirmed without raising a prompt.
                if (lease.origins.contains(requested)) return JSONObject().put("allowed", true).put("pending", false)
                // Only one consent prompt may be outstanding at a time.
                require(pending == null || pending!!.owner == owner && pending!!.origin == requested) { "network-consent-pending" }
                // A repeated request for the same owner and origin replaces the consent with
                // identical data.
                pending = Consent(owner, requested, lease); return JSONObject().put("allowed", false).put("pending", true)
            }
            "connections.origins" -> { require(args.length() == 0); return JSONArray(lease.origins.sorted()) }
            "connections.capabilities" -> { require(args.length() == 0); return JSONObject().put("http", allowInsecure).put("https", true).put("ws", allowInsecure).put("wss", true).put("maxResponseBytes", 65_536).put("maxJobs", 12).put("maxSockets", 4) }
            "connections.read" -> {
                // Reading drains queued socket messages, unlike the summary returned when a job is
                // created.
                require(args.length() == 1); val job = lease.jobs[args.getString(0)] ?: error("connection-unavailable"); return summary(job, true)
            }
            "connections.send" -> {
                require(args.length() == 2); val job = lease.jobs[args.getString(0)] ?: error("connection-unavailable")
                require(job.kind == "socket" && job.state == "open") { "socket-unavailable" }; val value = args.getJSONObject(1)
                // The length check leaves exactly one key, so text and dataBase64 cannot be sent
                // together.
                ExtensionJson.keys(value, emptySet(), setOf("text", "dataBase64")); require(value.length() == 1)
                // queueSize counts bytes awaiting transmission, capped here at 256 KiB; send's
                // boolean, false when OkHttp refuses the message, is returned to the caller.
                val socket = job.socket!!; require(socket.queueSize() < 262_144) { "socket-send-queue-full" }
                return if (value.has("text")) { val text = value.getString("text"); require(text.toByteArray(Charsets.UTF_8).size <= 65_536) { "socket-message-size" }; socket.send(text) } else socket.send(decode(value.getString("dataBase64")).toByteString())
            }
            "connections.close" -> {
                // Unknown ids return false; the job's unread event is removed too, and sockets are
                // cancelled rather than closed gracefully.
                require(args.length() == 1); val job = lease.jobs.remove(args.getString(0)); lease.events.remove(args.getString(0)); job?.call?.cancel(); job?.socket?.cancel(); return job != null
            }
            "connections.request", "connections.socket" -> {
                require(args.length() == 1); val value = args.getJSONObject(0)
                // url is required; the permitted optional keys differ between plain requests and
                // sockets.
                ExtensionJson.keys(value, setOf("url"), if (method == "connections.request") setOf("method", "headers", "bodyBase64", "contentType", "timeoutMs") else setOf("headers", "protocols"))
                require(!value.has("headers") || value.get("headers") is JSONObject)
                require(!value.has("protocols") || value.get("protocols") is JSONArray)
                val url = value.getString("url"); require(url.length <= 4096 && origin(url) in lease.origins) { "network-origin-denied" }
                val parsed = URI(url); val scheme = parsed.scheme; require(scheme in if (method == "connections.socket") setOf("ws", "wss") else setOf("http", "https")) { "invalid-network-url" }
                require(allowInsecure || scheme in setOf("https", "wss")) { "network-insecure-unavailable" }
                // Allows 12 jobs per lease and 128 across all leases.
                require(lease.jobs.size < 12 && leases.values.sumOf { it.jobs.size } < 128) { "connection-job-limit" }
                // Of a lease's 12 slots, at most 4 may be sockets and 8 requests.
                val socket = method == "connections.socket"; val kind = if (socket) "socket" else "request"; require(lease.jobs.values.count { it.kind == kind } < if (socket) 4 else 8) { "connection-kind-limit" }
                val request = Request.Builder().url(url)
                // Header names are checked case-insensitively against reserved ones; addHeader
                // keeps repeated names rather than replacing them.
                value.optJSONObject("headers")?.let { headers ->
                    require(headers.length() <= 32); headers.keys().forEach { name -> val header = headers.getString(name); require(name.length <= 128 && header.length <= 4096 && name.lowercase(Locale.ROOT) !in setOf("host", "content-length", "connection") && !name.lowercase(Locale.ROOT).startsWith("proxy-") && !name.lowercase(Locale.ROOT).startsWith("sec-websocket-")) { "invalid-network-header" }; request.addHeader(name, header) }
                }
                val id = UUID.randomUUID().toString(); val job = Job(id, kind)
                if (socket) {
                    value.optJSONArray("protocols")?.let { protocols ->
                        require(protocols.length() in 1..16); val names = (0 until protocols.length()).map(protocols::getString)
                        // Each token must be unique and match the character class; since
                        // sec-websocket- headers are refused above, this is the only source of the
                        // protocol header.
                        require(names.distinct().size == names.size && names.all { it.matches(Regex("[a-zA-Z0-9._-]{1,128}")) })
                        request.header("Sec-WebSocket-Protocol", names.joinToString(", "))
                    }
                    // The job is registered before connecting so the identity check in update
                    // accepts its callbacks.
                    job.state = "connecting"; lease.jobs[id] = job
                    job.socket = client.newWebSocket(request.build(), object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) = update(owner, lease, job) { it.state = "open" }
                        override fun onMessage(webSocket: WebSocket, text: String) = message(owner, lease, job, JSONObject().put("type", "text").put("text", text), text.toByteArray(Charsets.UTF_8).size)
                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = message(owner, lease, job, JSONObject().put("type", "binary").put("dataBase64", bytes.base64()), bytes.size)
                        // Answers the peer's close frame with the same code and reason to finish
                        // the closing handshake.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = update(owner, lease, job) { it.state = "closed"; it.response = JSONObject().put("code", code).put("reason", reason.take(1024)) }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = update(owner, lease, job) { it.state = "failed"; it.error = (t.message ?: "socket-failed").take(1024) }
                    })
                } else {
                    // method defaults to GET when absent.
                    val requestMethod = value.optString("method", "GET"); require(requestMethod in setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")) { "invalid-network-method" }
                    val body = if (value.has("bodyBase64")) decode(value.getString("bodyBase64")) else ByteArray(0)
                    // A body is rejected for GET and HEAD, which are sent with no body at all.
                    require(!value.has("bodyBase64") || requestMethod !in setOf("GET", "HEAD")) { "network-body-denied" }
                    // Content type is capped at 128 characters; toMediaType throws on a malformed
                    // value.
                    val type = value.optString("contentType", "application/octet-stream"); require(type.length <= 128)
                    request.method(requestMethod, if (requestMethod in setOf("GET", "HEAD")) null else body.toRequestBody(type.toMediaType()))
                    // The timeout must be a whole number from 1000 to 30000 ms: 1500 or 1500.0
                    // pass, 1500.5 fails; the default is 10000.
                    val timeout = if (value.has("timeoutMs")) { val raw = value.get("timeoutMs"); require(raw is Number && raw.toDouble() % 1 == 0.0 && raw.toDouble() in 1_000.0..30_000.0); raw.toLong() } else 10_000L
                    // newBuilder shares the base client's pool and dispatcher; the job is
                    // registered before enqueue for the same reason as sockets.
                    job.call = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build().newCall(request.build()); lease.jobs[id] = job
                    job.call!!.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) = update(owner, lease, job) { it.state = "failed"; it.error = (e.message ?: "request-failed").take(1024) }
                        override fun onResponse(call: Call, response: Response) {
                            response.use {
                                try {
                                    // Reading past 64 KiB throws inside the try, so an oversized
                                    // body ends as failed with "network-response-size".
                                    val bytes = it.body?.byteStream()?.use { input -> val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; require(output.size() + read <= 65_536) { "network-response-size" }; output.write(buffer, 0, read) }; output.toByteArray() } ?: ByteArray(0)
                                    // Headers that would push the serialized object past 8 KiB are dropped.
                                    val headers = JSONObject(); it.headers.names().take(32).forEach { name -> val shortName = name.take(128); headers.put(shortName, it.headers.values(name).joinToString(", ").take(512)); if (headers.toString().toByteArray(Charsets.UTF_8).size > 8_192) headers.remove(shortName) }
                                    // Each header name is cut to 128 characters and its joined
                                    // values to 512.
                                    update(owner, lease, job) { job -> job.state = "complete"; job.response = JSONObject().put("status", it.code).put("headers", headers).put("bodyBase64", Base64.getEncoder().encodeToString(bytes)) }
                                } catch (failure: Throwable) { update(owner, lease, job) { job -> job.state = "failed"; job.error = (failure.message ?: "request-failed").take(1024) } }
                            }
                        }
                    })
                }
                // The first summary reports state "running" or "connecting" and never drains
                // messages.
                return summary(job, false)
            }
        }
        error("unknown-connection-operation")
    }

    // Applies a change under the lock and upserts one event per job id, so unread events never
    // grow beyond one per job.
    private fun update(owner: String, lease: Lease, job: Job, mutate: (Job) -> Unit) {
        // Callbacks for released leases or closed jobs are ignored.
        synchronized(this) { if (leases[owner] !== lease || lease.jobs[job.id] !== job) return; mutate(job); lease.events[job.id] = JSONObject().put("type", "connection-changed").put("id", job.id).put("kind", job.kind).put("state", job.state) }
    }

    private fun message(owner: String, lease: Lease, job: Job, value: JSONObject, bytes: Int) = update(owner, lease, job) {
        // Limits raw payloads to 64 KiB, serialized entries to 96 KiB and the queue to 32;
        // breaking any limit fails the job and cancels the socket.
        if (bytes > 65_536 || value.toString().toByteArray(Charsets.UTF_8).size > 98_304 || it.messages.size >= 32) { it.state = "failed"; it.error = "socket-message-queue-full-or-size"; it.socket?.cancel() } else it.messages.addLast(value)
    }

    // The stored response is re-parsed, so the caller receives a copy it cannot use to change job
    // state.
    private fun summary(job: Job, drain: Boolean): JSONObject {
        val result = JSONObject().put("id", job.id).put("kind", job.kind).put("state", job.state)
        job.response?.let { result.put("response", JSONObject(it.toString())) }
        job.error?.let { result.put("error", it) }
        if (job.kind == "socket") {
            val messages = JSONArray(); var bytes = 0
            // Stops before the message that would push the total past 96 KiB: with three 40 KiB
            // entries, two are returned and hasMore is true.
            while (drain && job.messages.isNotEmpty()) { bytes += job.messages.first().toString().toByteArray(Charsets.UTF_8).size; if (bytes <= 98_304) messages.put(job.messages.removeFirst()) else break }
            result.put("messages", messages).put("hasMore", job.messages.isNotEmpty())
        }
        return result
    }

    private fun decode(value: String): ByteArray {
        // 87,384 is the Base64 length of 65,536 bytes (21,846 four-character groups), matching the
        // decoded limit below.
        require(value.length <= 87_384 && value.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) { "invalid-network-bytes" }
        // Re-encoding must give back the input, so only canonical Base64 is accepted.
        return Base64.getDecoder().decode(value).also { require(it.size <= 65_536 && Base64.getEncoder().encodeToString(it) == value) { "invalid-network-bytes" } }
    }

    companion object {
        fun origins(manifest: JSONObject): Set<String> {
            val values = manifest.optJSONArray("origins") ?: JSONArray(); require(!manifest.has("origins") || manifest.get("origins") is JSONArray) { "invalid-network-origins" }; require(values.length() <= 32) { "network-origin-limit" }
            val list = (0 until values.length()).map { values.getString(it).also { raw -> val uri = URI(raw); require(raw.length <= 2048 && uri.scheme in setOf("http", "https") && uri.path.let { path -> path == null || path.isEmpty() || uri.path == "/" } && uri.query == null) { "invalid-network-origin" } }.let { raw -> origin(raw) } }
            require(list.distinct().size == list.size) { "duplicate-network-origin" }; return list.toSet()
        }

        // Normalizes a URL to scheme://host[:port], mapping ws/wss to http/https and omitting default ports.
        fun origin(value: String): String {
            // Scheme is lowercased, so "WSS" is treated like "wss".
            val uri = URI(value); val scheme = uri.scheme?.lowercase(Locale.ROOT)
            val normalizedScheme = when (scheme) {
                "http", "https" -> scheme
                "ws" -> "http"
                "wss" -> "https"
                else -> error("invalid-network-url")
            }
            // A port of -1 means none was given; port 0 is rejected, as are user info and
            // fragments.
            val host = uri.host; require(host != null && host.length <= 253 && uri.userInfo == null && uri.fragment == null && uri.port in -1..65535 && uri.port != 0) { "invalid-network-url" }
            return "$normalizedScheme://${host.lowercase(Locale.ROOT)}${if (uri.port == -1 || normalizedScheme == "http" && uri.port == 80 || normalizedScheme == "https" && uri.port == 443) "" else ":${uri.port}"}"
        }
    }

    // One per started owner; jobs and events keep insertion order, which events and drain rely on.
    private class Lease(origins: Set<String>) { val origins = origins.toMutableSet(); val jobs = linkedMapOf<String, Job>(); val events = linkedMapOf<String, JSONObject>() }
    // Holds the lease it was raised against so approve can detect a restarted owner.
    private data class Consent(val owner: String, val origin: String, val lease: Lease)
    // state moves from "running" to "complete" or "failed" for requests, and from "connecting" to
    // "open", "closed" or "failed" for sockets.
    private class Job(val id: String, val kind: String) { var state = "running"; var response: JSONObject? = null; var error: String? = null; var call: Call? = null; var socket: WebSocket? = null; val messages = ArrayDeque<JSONObject>() }
}
