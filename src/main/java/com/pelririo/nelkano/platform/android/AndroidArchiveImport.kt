/*
 * Android entry points for unpacking game archives pass extractNativeGameArchive to the shared
 * application-layer functions. That extractor reads RAR through junrar and 7z through Commons
 * Compress. It sends every entry through one local routine, which enforces cancellation, an entry
 * limit, path containment and duplicate rules before it writes under the stage directory.
 */
package com.pelririo.nelkano.platform.android

import com.github.junrar.Archive
import com.pelririo.nelkano.application.GameArchiveFormat
import com.pelririo.nelkano.application.detectGameArchiveFormat
import com.pelririo.nelkano.application.unpackGameArchive
import com.pelririo.nelkano.application.unpackGameArchives
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.commons.compress.archivers.sevenz.SevenZFile

suspend fun unpackGameArchives(archive: File, stage: File, systems: List<NativeSystemDescriptor> = emptyList()) =
    unpackGameArchives(archive, stage, systems, ::extractNativeGameArchive)

suspend fun unpackGameArchive(archive: File, stage: File, filename: String = archive.name) =
    unpackGameArchive(archive, stage, ::extractNativeGameArchive)

/**
 * Extracts a RAR (junrar; RAR5 is refused by it) or 7z (Commons Compress) archive into the empty
 * [stage], with the same path rules as the ZIP extraction.
 */
suspend fun extractNativeGameArchive(archive: File, stage: File) {
    // The root is canonical so that it compares correctly with the canonical output paths below.
    val root = stage.canonicalFile.toPath()
    // Holds lowercased canonical paths, so "Data/a.bin" followed by "data/A.BIN" is rejected as a
    // duplicate.
    val names = mutableSetOf<String>()
    var entryCount = 0
    suspend fun entry(name: String, directory: Boolean, open: () -> InputStream) {
        currentCoroutineContext().ensureActive()
        // The counter is incremented before the comparison, so the 200,001st entry fails.
        require(++entryCount <= 200_000) { "Demasiados archivos en el comprimido" }
        val relative = name.replace('\\', '/')
        // Backslashes are normalized first so that "..\x" is also caught as a ".." segment; colons
        // are refused to block drive-style paths.
        require(relative.isNotBlank() && !relative.startsWith('/') && ':' !in relative && relative.split('/').none {
            it == ".."
        }) { "Ruta no válida en el comprimido" }
        val output = File(stage, relative).canonicalFile
        // The canonical check also refuses entries that resolve to the stage itself, such as ".".
        require(output.toPath().startsWith(root) && output.toPath() != root) { "Ruta fuera del proyecto" }
        require(names.add(output.path.lowercase())) { "Entrada duplicada en el comprimido" }
        // mkdirs returns false for an existing directory, so isDirectory accepts one created
        // earlier as a parent of another entry.
        if (directory) { check(output.mkdirs() || output.isDirectory); return }
        check(output.parentFile!!.mkdirs() || output.parentFile!!.isDirectory)
        // Refuses to overwrite, for example where an earlier entry already created this path as a
        // directory.
        require(!output.exists()) { "Archivo duplicado en el comprimido" }
        open().use { input ->
            FileOutputStream(output).use { out ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // Cancellation is checked before each 64 KiB read, so a large entry stops
                    // promptly.
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    out.write(buffer, 0, count)
                }
            }
        }
    }
    when (detectGameArchiveFormat(archive)) {
        GameArchiveFormat.RAR, GameArchiveFormat.RAR5 -> Archive(archive).use { rar ->
            require(!rar.isEncrypted) { "El RAR está protegido con contraseña" }
            for (header in rar.fileHeaders) {
                require(!header.isEncrypted) { "El RAR está protegido con contraseña" }
                entry(header.fileName, header.isDirectory) { rar.getInputStream(header) }
            }
        }
        GameArchiveFormat.SEVEN_Z -> SevenZFile.builder().setFile(archive).get().use { sevenZ ->
            for (item in sevenZ.entries) {
                // Anti-items are 7z deletion markers; they are skipped without counting or
                // writing.
                if (item.isAntiItem) continue
                entry(item.name, item.isDirectory) { sevenZ.getInputStream(item) }
            }
        }
        else -> throw IllegalArgumentException("Formato comprimido no reconocido: ${archive.name}")
    }
}
