package com.pelririo.nelkano.platform.android

import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal object ReportMultipartTransport {
    fun send(token: String, metadata: JSONObject, state: File, screenshot: File?, connected: (HttpURLConnection?) -> Unit, origin: String = NelkanoAccountTransport.ORIGIN): JSONObject {
        val parsed = URL(origin)
        if (origin != NelkanoAccountTransport.ORIGIN) {
            val loopback = parsed.protocol == "http" && parsed.host == "127.0.0.1" && parsed.userInfo == null && parsed.path.isEmpty()
            require(loopback) { "report-origin-not-allowed" }
        }
        val boundary = "Nelkano-${UUID.randomUUID()}"
        val connection = (URL("$origin/api/nelkano/error-reports").openConnection() as HttpURLConnection)
        connected(connection)
        try {
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            // Chunked streaming means the total body length never has to be computed before the
            // files are written.
            connection.setChunkedStreamingMode(64 * 1024)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                out.sendText("--$boundary\r\nContent-Disposition: form-data; name=\"metadata\"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n")
                val nativeSave = metadata.optString("attachment_type") == "native_save"
                // getString throws when native_save_filename is missing; the catch below then
                // turns that into the generic failure. Only the part after the last '/' is kept.
                val attachmentName = if (nativeSave) metadata.getString("native_save_filename").substringAfterLast('/') else "state.bin"
                // The name goes inside a quoted Content-Disposition value, so control characters,
                // DEL, quotes and backslashes are refused.
                require(attachmentName.isNotEmpty() && attachmentName.none { it < ' ' || it == '"' || it == '\\' || it == '\u007f' }) { "invalid-report-filename" }
                out.sendFile(boundary, if (nativeSave) "native_save" else "state", state, attachmentName, "application/octet-stream")
                if (screenshot != null) out.sendFile(boundary, "screenshot", screenshot, "screenshot.png", "image/png")
                out.sendText("--$boundary--\r\n")
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val limit = 64 * 1024
            val bytes = stream?.use { it.readBounded(limit) } ?: ByteArray(0)
            // A body that is not valid JSON also throws here and becomes the generic failure.
            return JSONObject().put("status", status).put("body", JSONObject(bytes.toString(Charsets.UTF_8).ifBlank { "{}" }))
        } catch (exception: Exception) {
            throw IllegalStateException("No se pudo confirmar la recepción del reporte.")
        } finally {
            connection.disconnect()
            connected(null)
        }
    }

    private fun OutputStream.sendText(value: String) { write(value.toByteArray(Charsets.UTF_8)) }
    private fun OutputStream.sendFile(boundary: String, name: String, file: File, fileName: String, contentType: String) {
        sendText(
            "--" + boundary +
                "\r\nContent-Disposition: form-data; name=\"" + name +
                "\"; filename=\"" + fileName +
                "\"\r\nContent-Type: " + contentType +
                "\r\n\r\n",
        )
        file.inputStream().use { it.copyTo(this, 64 * 1024) }
        sendText("\r\n")
    }
    fun sha(file: File): String { val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; hash.update(buffer, 0, read) } }
        // Masking with 255 turns each signed byte into two hex digits; for example, -1 becomes
        // "ff".
        return hash.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
