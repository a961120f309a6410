/*
 * Keeps game captures as PNG files named "<millis>-<uuid>" in one directory. list rebuilds the
 * captures from the file names, write adds one through a temporary file, and file and remove
 * reject any id that does not match the pattern.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameCapture
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class GameCaptureFiles(private val directory: File) {
    companion object {
        /**
         * A 13-digit millisecond timestamp, a dash, then 36 lowercase hex or dash characters, as
         * in a UUID string.
         */
        private val idPattern = Regex("[0-9]{13}-[a-f0-9-]{36}")
    }

    fun file(id: String): File {
        require(idPattern.matches(id)) { "invalid-capture-id" }
        return File(directory, "$id.png")
    }

    /**
     * Newest first: because the millisecond prefix always has 13 digits, the string order of the
     * ids matches time order.
     */
    fun list() = directory.listFiles().orEmpty()
        .mapNotNull { candidate ->
            val id = candidate.name.removeSuffix(".png")
            if (candidate.isFile && candidate.extension == "png" && idPattern.matches(id)) GameCapture(id, id.substringBefore('-').toLong()) else null
        }
        .sortedByDescending { it.id }

    fun write(bytes: ByteArray): GameCapture {
        require(bytes.size in 1..16_777_216) { "capture-size" }
        require(list().size < 128) { "La galería está llena. Elimina alguna captura antes de guardar otra." }
        check(directory.isDirectory || directory.mkdirs())
        val createdAtMillis = System.currentTimeMillis()
        val id = "$createdAtMillis-${UUID.randomUUID()}"
        // Created in the target directory so that the final move stays within the same file
        // system.
        val tmp = Files.createTempFile(directory.toPath(), "capture-", ".tmp")
        try {
            Files.write(tmp, bytes)
            try {
                Files.move(tmp, file(id).toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp, file(id).toPath())
            }
        } finally { Files.deleteIfExists(tmp) }
        return GameCapture(id, createdAtMillis)
    }

    fun remove(id: String) {
        val candidate = file(id)
        check(candidate.delete()) { "capture-not-found" }
    }
}
