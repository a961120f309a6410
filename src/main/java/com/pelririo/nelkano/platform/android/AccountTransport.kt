/*
 * An account request takes a method, a path, an optional JSON body and an optional bearer token,
 * and yields an AccountResponse. readBounded reads a stream to its end and throws once the total
 * would exceed max bytes.
 */
package com.pelririo.nelkano.platform.android

import java.io.ByteArrayOutputStream
import java.io.InputStream

import org.json.JSONObject

internal interface AccountTransport {
    fun request(method: String, path: String, body: JSONObject?, bearer: String?): AccountResponse
}

internal fun InputStream.readBounded(max: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        require(output.size() + read <= max) { "La respuesta es demasiado grande" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
