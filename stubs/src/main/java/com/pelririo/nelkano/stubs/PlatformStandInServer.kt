package com.pelririo.nelkano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * STAND-IN: a small local replacement for three Nelkano hosts, for tests on this machine (loopback
 * only): the app update server (release lookup and APK download), the usage statistics endpoint
 * and the error-report endpoint. It takes requests in the shapes the app sends and answers in the
 * shapes it parses; what it receives is kept in memory ([usageSamples], [reports]).
 */
class PlatformStandInServer : AutoCloseable {
    class Release(val appId: String, val platform: String, val version: String, val build: Long, val apk: ByteArray, val notes: String)
    class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)
    class Report(val token: String, val parts: List<Part>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    val usageEndpoint get() = "$origin/api/v1/usage"

    @Volatile var release: Release? = null
    val usageSamples = CopyOnWriteArrayList<JSONObject>()
    val usageRequests = CopyOnWriteArrayList<JSONObject>()
    val reports = CopyOnWriteArrayList<Report>()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                send(exchange, 500, JSONObject().put("ok", false).put("error", error.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            method == "GET" && path.startsWith("/api/nelkano/v1/app/releases/") -> {
                val platform = path.substringAfterLast('/')
                val latest = release?.takeIf { it.platform == platform }
                send(exchange, 200, JSONObject().put("api_version", 1).put("ok", true).put("latest", latest?.let(::describe) ?: JSONObject.NULL))
            }
            method == "GET" && path.startsWith("/files/") -> {
                val latest = release?.takeIf { path == fileName(it) } ?: return send(exchange, 404, JSONObject().put("ok", false))
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, latest.apk.size.toLong())
                exchange.responseBody.use { it.write(latest.apk) }
            }
            method == "POST" && path == "/api/v1/usage" -> {
                require(exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") == true)
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                require(body.getInt("schema") == 1)
                val samples = body.getJSONArray("samples")
                require(samples.length() in 1..60)
                for (index in 0 until samples.length()) {
                    val sample = samples.getJSONObject(index)
                    require(listOf("id", "installation_day", "system", "hour", "sessions", "active_ms", "returning").all(sample::has))
                    usageSamples += sample
                }
                usageRequests += body
                send(exchange, 200, JSONObject().put("ok", true))
            }
            method == "POST" && path == "/api/nelkano/error-reports" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token.isNullOrBlank()) return send(exchange, 401, JSONObject().put("ok", false).put("error", "unauthorized"))
                val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
                val boundary = type.substringAfter("boundary=", "").trim('"')
                require(type.startsWith("multipart/form-data") && boundary.isNotEmpty())
                val parts = multipart(exchange.requestBody.readBytes(), boundary)
                require(parts.firstOrNull()?.name == "metadata") { "metadata-first" }
                JSONObject(parts.first().bytes.toString(Charsets.UTF_8))
                require(parts.getOrNull(1)?.name in setOf("state", "native_save")) { "attachment-missing" }
                reports += Report(token, parts)
                send(exchange, 201, JSONObject().put("ok", true).put("id", reports.size))
            }
            else -> send(exchange, 404, JSONObject().put("ok", false).put("error", "not-found"))
        }
    }

    private fun fileName(release: Release) = "/files/${release.build}.apk"

    private fun describe(release: Release) = JSONObject()
        .put("app_id", release.appId)
        .put("platform", release.platform)
        .put("version", release.version)
        .put("version_code", release.build)
        .put("download_url", fileName(release))
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it.toInt() and 255) })
        .put("bytes", release.apk.size)
        .put("format", "apk")
        .put("notes", release.notes)

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        return text.split(delimiter).drop(1).takeWhile { !it.startsWith("--") }.map { chunk ->
            val section = chunk.removePrefix("\r\n").removeSuffix("\r\n")
            val headers = section.substringBefore("\r\n\r\n").lines().associate {
                it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
            }
            val disposition = headers["content-disposition"].orEmpty()
            fun attribute(key: String) = Regex("$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            Part(
                attribute("name") ?: error("part-without-name"),
                attribute("filename"),
                headers["content-type"],
                section.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1),
            )
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
