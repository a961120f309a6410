/*
 * Reads response bodies under a byte cap and turns a Retry-After header into a wait in seconds,
 * always clamped to between one second and one day.
 */
package com.pelririo.nelkano.extensions

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Reads the response body, failing once it exceeds the given number of bytes. */
fun moduleReadBounded(response: ModuleHttpResponse, maximum: Int): ByteArray {
    // A declared length above the cap fails before any read, while -1 (unknown) passes and the
    // loop enforces the cap.
    require(response.length <= maximum)
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = response.body.read(buffer)
        if (count < 0) break
        require(output.size() + count <= maximum)
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

fun moduleRetryAfterSeconds(header: String?, now: Long): Long {
    // A missing, blank-after-trim, over-long or unparseable header falls back to 60 seconds, and
    // numeric values are clamped to 1..86400.
    val value = header?.trim()?.takeIf { it.length <= 128 } ?: return 60L
    value.toLongOrNull()?.let { return it.coerceIn(1L, 86_400L) }
    val date = try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
            isLenient = false
        }.parse(value)
    } catch (e: Exception) {
        return 60L
    }
    // Rounds the remaining milliseconds up, so a date 1500 ms after now gives (1500 + 999) / 1000
    // = 2 seconds.
    return (((date?.time ?: now) - now + 999) / 1_000L)
        .coerceIn(1L, 86_400L)
}
