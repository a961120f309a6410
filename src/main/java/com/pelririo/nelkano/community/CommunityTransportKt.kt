@file:JvmName("CommunityTransportKt")

package com.pelririo.nelkano.community

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Lee el flujo completo y falla si supera el límite de bytes.
fun InputStream.readCommunityBytes(limit: Int): ByteArray {
    // The total is bounded by the limit, not by the 8 KiB buffer.
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val length = read(buffer)
        if (length < 0) break
        // The check runs before writing, so a response of exactly limit bytes passes; with the
        // default 512 KiB, 524,288 bytes is accepted and 524,289 throws.
        if (output.size() + length > limit) {
            throw IllegalArgumentException("La respuesta es demasiado grande.")
        }
        output.write(buffer, 0, length)
    }
    return output.toByteArray()
}
