/*
 * Builds a session layer in target from a loose RGSS project. It checks the script against its
 * SHA-256 hash, requires the project's script and compiled plugin data, and copies the boot files.
 * It then writes a ready marker atomically. The marker is written last, so it appears only after
 * every copy has succeeded.
 */
package com.pelririo.nelkano.extensions

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Prepara una capa de sesión sobre un proyecto RGSS suelto. */
internal object RgssSessionLayer {
    fun configure(
        source: File,
        target: File,
        script: String,
        expectedHash: String,
        refreshBoot: Boolean = false,
    ) {
        val bytes = script.toByteArray(Charsets.UTF_8)
        // The script must be at most 512 KiB, and the hash must be exactly 64 lowercase hex
        // digits, the same form the digest is rendered in below.
        require(bytes.size in 0..512 * 1024 && expectedHash.matches(Regex("[a-f0-9]{64}")))
        val actualHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        }
        require(actualHash == expectedHash) { "session-script-hash-mismatch" }
        val sourceRoot = source.canonicalFile
        require(sourceRoot.isDirectory && sourceRoot != target.canonicalFile)
        // Solo se admiten proyectos RGSS sueltos con los plugins ya compilados.
        require(File(sourceRoot, "Data/Scripts.rxdata").isFile) { "session-layer-requires-loose-rgss-project" }
        require(File(sourceRoot, "Data/PluginScripts.rxdata").isFile) { "session-layer-requires-compiled-plugins" }
        target.mkdirs()
        listOf("Game.ini", "mkxp.json", "preload.rb", "Data/Scripts.rxdata").forEach { relative ->
            val file = File(sourceRoot, relative)
            val deployed = File(target, relative)
            if (!file.isFile) {
                // When a boot file is missing from the source, its deployed copy is removed only
                // if refreshBoot is set, and a failed deletion aborts.
                check(!refreshBoot || !deployed.isFile || deployed.delete()) { "stale-project-boot-file" }
                return@forEach
            }
            // Rejects symlinks and any file whose canonical path resolves outside the canonical
            // source root.
            require(!Files.isSymbolicLink(file.toPath()) &&
                file.canonicalPath.startsWith(sourceRoot.path + File.separator))
            deployed.parentFile.mkdirs()
            // Without refreshBoot, existing deployed files are kept as they are.
            if (refreshBoot || !deployed.exists()) file.copyTo(deployed, overwrite = refreshBoot)
        }
        atomic(File(target, ".ready"), "session-layer-v1".toByteArray(Charsets.UTF_8))
    }

    /** Escribe mediante un archivo temporal y lo mueve de forma atómica cuando el sistema lo permite. */
    private fun atomic(file: File, bytes: ByteArray) {
        file.parentFile.mkdirs()
        // The temporary file sits beside the target, so the move stays within one directory.
        val temporary = File(file.parentFile, "${file.name}.writing")
        temporary.writeBytes(bytes)
        try {
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
