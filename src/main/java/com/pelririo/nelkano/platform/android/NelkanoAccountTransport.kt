/*
 * Sends JSON requests to the account API and wraps the HTTP status and parsed JSON body into an
 * AccountResponse. request checks the path, joins it to ORIGIN, sets timeouts and headers, and
 * writes an optional body. It then reads the success or error stream with a 256 KiB limit, parses
 * it, and always disconnects.
 */
package com.pelririo.nelkano.platform.android

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal object NelkanoAccountTransport : AccountTransport {
    /** The account API; the system property nelkano.account.origin points it elsewhere (a local server). */
    @Volatile
    var ORIGIN: String = System.getProperty("nelkano.account.origin") ?: "https://nelkano.com"

    override fun request(method: String, path: String, body: JSONObject?, bearer: String?): AccountResponse {
        // The path must start with the API prefix, contain no '#' or backslash, and be at most
        // 2048 characters; otherwise IllegalArgumentException is thrown before any connection
        // opens.
        require(path.startsWith("/api/nelkano/") && !path.contains('#') && !path.contains('\\') && path.length <= 2048)
        val connection = URL(ORIGIN + path).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status comes back to the caller as it is.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            if (!bearer.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null; the bytes then stay empty and parse as "{}".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBounded(256 * 1024) } ?: ByteArray(0)
            val json = try {
                JSONObject(bytes.toString(Charsets.UTF_8).ifBlank { "{}" })
            } catch (exception: Exception) {
                // An unparseable body is replaced with a message that carries the status.
                JSONObject().put("message", "Respuesta del servidor no válida (HTTP $status)")
            }
            return AccountResponse(status, json)
        } finally {
            connection.disconnect()
        }
    }
}
