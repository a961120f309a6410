/*
 * Copies a user-picked document into app-private storage, but only when its display name is one of
 * a fixed set of file names. import queries the display name and lowercases it to pick a target
 * folder. It then reads at most the size limit plus one byte, rejects empty or oversized content,
 * and passes the bytes to the caller-supplied validate check. The write goes through AtomicFile
 * under a mutex, and the in-memory copy is zeroed on every exit path. It returns the lowercased
 * name.
 */
package com.pelririo.nelkano.platform.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import com.pelririo.nelkano.domain.ResourceRef
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * validate gets the lowercased name and the full bytes and returns Unit, so it rejects content
 * only by throwing, which aborts the import before anything is written.
 */
class AndroidSystemFiles(context: Context, private val validate: (String, ByteArray) -> Unit) {
    private val resolver = context.applicationContext.contentResolver
    private val directory = File(context.filesDir, "keys").apply { mkdirs() }
    /**
     * Only the file write is serialized; querying, reading and validation of concurrent imports
     * still run in parallel.
     */
    private val imports = Mutex()

    suspend fun import(reference: ResourceRef): String = withContext(Dispatchers.IO) {
        val uri = Uri.parse(reference.value)
        // Any URI that is not a content URI fails here with IllegalArgumentException before
        // anything is read.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT)
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: error("Archivo sin nombre")
        // Matching is case-insensitive: "SeedDB.BIN" is accepted and stored as "seeddb.bin".
        val normalized = name.lowercase()
        val destinationDirectory = when (normalized) {
            "gba_bios.bin" -> directory
            "seeddb.bin", "aes_keys.txt" -> File(directory, "3ds")
            else -> error("Selecciona aes_keys.txt o seeddb.bin de Nintendo 3DS")
        }
        // Reads at most one byte past the limit so oversized files can be rejected below.
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            // For example, a 3 MiB file stops after 2,097,153 bytes and then fails the size check
            // below.
            var remaining = 2 * 1024 * 1024 + 1
            while (remaining > 0) {
                // Capping each read at remaining keeps the total from passing the limit plus one,
                // even with an 8 KiB buffer.
                val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                if (read < 0) break
                output.write(buffer, 0, read)
                remaining -= read
            }
            output.toByteArray()
        } ?: error("No se pudo leer el archivo")
        try {
            // This check sits inside the try so the buffer is zeroed even when the content is
            // rejected.
            require(bytes.size in 1..(2 * 1024 * 1024)) { "Archivo de sistema demasiado grande o vacío" }
            validate(normalized, bytes)
            imports.withLock {
                val target = AtomicFile(File(destinationDirectory, normalized))
                val stream = target.startWrite()
                try {
                    stream.write(bytes)
                    target.finishWrite(stream)
                } catch (error: Exception) {
                    // failWrite discards the partial new file, so an earlier copy under the same
                    // name stays as it was.
                    target.failWrite(stream)
                    throw error
                }
            }
        } finally {
            bytes.fill(0)
        }
        normalized
    }
}
