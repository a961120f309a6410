/*
 * Sends HTTP requests to one configured community origin and returns the response bodies as JSON
 * or as raw bytes. Every public call goes through request. It resolves the path against origin and
 * rejects any URI whose scheme, host, port or path is outside the allowed set. It then makes a
 * single call with timeouts and no redirects. A non-2xx status throws CommunityHttpError, and a
 * 204 yields empty bytes, which decode turns into an empty JSONObject.
 */
package com.pelririo.nelkano.community

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

object CommunityTransport {
    /** The community API; the system property nelkano.community.origin points it elsewhere (a local server). */
    @Volatile
    var origin: String = System.getProperty("nelkano.community.origin") ?: "https://community.example"
    /**
     * This is 4,194,304 bytes, the largest body upload accepts and the largest image response
     * read.
     */
    const val maxImageBytes = 4 * 1024 * 1024
    private const val jsonApi = "application/vnd.api+json"

    fun json(path: String, token: String, verb: String = "GET", body: JSONObject? = null): JSONObject =
        decode(request(path, token, verb, body?.toString()?.toByteArray(), jsonApi))

    fun publishSignals(path: String, token: String, snapshot: JSONObject) {
        // Turns every escaped slash in the serialized text back into a plain slash; the response
        // body is discarded.
        val body = snapshot.toString().replace("\\/", "/").toByteArray()
        request(path, token, "POST", body, jsonApi)
    }

    /**
     * Only the values are URL-encoded, while the keys are sent as they are. This call sends no
     * bearer token.
     */
    fun exchange(fields: Map<String, String>): JSONObject =
        decode(request("/oauth/token", null, "POST",
            fields.entries.joinToString("&") { "${it.key}=${encode(it.value)}" }.toByteArray(),
            "application/x-www-form-urlencoded"))

    fun upload(path: String, token: String, bytes: ByteArray): JSONObject {
        // Empty or oversized bodies throw IllegalArgumentException before any connection opens.
        require(bytes.size in 1..maxImageBytes)
        return decode(request(path, token, "POST", bytes, "application/octet-stream", "captura.jpg"))
    }

    fun image(path: String, token: String): ByteArray =
        request(path, token, limit = maxImageBytes, expectImage = true)

    /**
     * URLEncoder writes a space as "+".
     */
    fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun decode(bytes: ByteArray): JSONObject =
        if (bytes.isEmpty()) JSONObject() else JSONObject(bytes.decodeToString())

    private fun request(
        path: String, token: String?, verb: String = "GET", body: ByteArray? = null,
        mime: String? = null, filename: String? = null,
        limit: Int = 512 * 1024, expectImage: Boolean = false
    ): ByteArray {
        val base = URI(origin)
        // An absolute path replaces the origin entirely, so the host and port checks below are
        // what keep requests on the origin.
        val uri = base.resolve(URI(path))
        require(uri.scheme == base.scheme && uri.host == base.host &&
            uri.port in if (base.port == -1) setOf(-1, 443) else setOf(base.port))
        require(uri.rawUserInfo == null && uri.fragment == null && uri.rawPath.length < 2048)
        // The id must be 1 to 10 digits without a leading zero, so ".../community-signal/42"
        // matches and ".../community-signal/0" does not.
        val communityPath = Regex(
            "/eca/community-(signal|reaction|featured-game)/[1-9][0-9]{0,9}"
        ).matches(uri.path)
        val groupPath = Regex("/api/nelkano/community/groups/[0-9a-f]{32}/members")
            .matches(uri.path)
        val groupIndex = uri.path in setOf(
            "/api/nelkano/community/groups", "/api/nelkano/community/groups/mailbox",
            "/api/nelkano/community/safety", "/api/nelkano/community/push/device",
            "/api/nelkano/community/push/notify", "/api/nelkano/community/push/open")
        // Image reads are limited to "/system/files/"; all other calls must match one of the
        // listed path forms.
        require(if (expectImage) uri.path.startsWith("/system/files/") else
            uri.path.startsWith("/jsonapi/") || uri.path in setOf("/oauth/token", "/oauth/userinfo")
            || communityPath || groupIndex || groupPath
        )
        val connection = (uri.toURL().openConnection() as HttpURLConnection)
        try {
            // With redirects off, a 3xx response fails the status check instead of leading to an
            // unchecked location.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.requestMethod = verb
            connection.setRequestProperty(
                "Accept", if (expectImage) "image/*" else "application/vnd.api+json, application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", requireNotNull(mime))
                if (filename != null) connection.setRequestProperty(
                    "Content-Disposition", """file; filename="$filename"""")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw CommunityHttpError(status)
            // Returns before the input stream is opened, so a 204 yields an empty array.
            if (status == 204) return ByteArray(0)
            return connection.inputStream.use { it.readCommunityBytes(limit) }
        } finally {
            connection.disconnect()
        }
    }
}

// Lee el flujo completo y falla si supera el límite de bytes.
fun InputStream.readCommunityBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val length = read(buffer)
        if (length < 0) break
        // Checked before writing, so a total of exactly limit bytes passes, while one byte more
        // throws.
        if (output.size() + length > limit) {
            throw IllegalArgumentException("La respuesta es demasiado grande.")
        }
        output.write(buffer, 0, length)
    }
    return output.toByteArray()
}
