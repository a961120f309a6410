/*
 * Reads a whole disk image stream into memory in 8 KiB chunks, enforcing a 32 MiB cap and
 * non-empty content.
 */
package com.pelririo.nelkano.application

import java.io.ByteArrayOutputStream
import java.io.InputStream

private const val MAX_SESSION_DISK_IMAGE_BYTES = 32 * 1024 * 1024

/** Rechaza la imagen en cuanto superaría el límite, sin acumular más de 32 MiB. */
internal fun readSessionDiskImage(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The check runs before writing, so exactly 32 MiB is accepted, while one byte more throws
        // IllegalArgumentException.
        require(output.size() + read <= MAX_SESSION_DISK_IMAGE_BYTES) { "La imagen de disco supera 32 MiB" }
        output.write(buffer, 0, read)
    }
    // A stream that ends at once is rejected.
    require(output.size() > 0) { "La imagen de disco está vacía" }
    return output.toByteArray()
}
