package com.pelririo.nelkano.application

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

private val rtpVersionPattern = Regex("[a-f0-9]{64}")

/**
 * Cancellation and busy errors pass through untouched so callers can tell them apart from read or
 * write failures.
 */
private fun rtpImportFailure(failure: Exception): Exception = when (failure) {
    is CancellationException, is RtpCatalogueBusy -> failure
    is SecurityException -> IOException("No se pudo leer el ZIP seleccionado. Vuelve a seleccionarlo.", failure)
    is IOException -> IOException("No se pudieron leer o guardar los recursos RTP. Comprueba el archivo y el espacio disponible.", failure)
    is IllegalStateException if failure.message == "transfer-session-active" ->
        IllegalStateException("Cierra el juego antes de actualizar los recursos RTP.", failure)
    else -> failure
}

private fun replaceRtpFile(source: File, target: File) {
    require(!Files.isSymbolicLink(target.toPath())) { "Ruta de recursos RTP no válida" }
    try {
        // An atomic move means readers see either the old file or the new one, never a partly
        // written target.
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // Falls back to a plain replacing move when the file system cannot rename atomically.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Deletes [target] and, if it is a real directory, everything beneath it. Refuses to touch
 * anything that is not strictly inside [authority]; symbolic links are removed, not followed.
 */
@Throws(IOException::class)
fun removeOwnedRtpTree(
    target: Path,
    authority: Path
) {
    val root = authority.toRealPath()
    val item = target.toAbsolutePath().normalize()
    // The authority root itself and anything outside it are rejected before any deletion happens.
    require(item != root && item.startsWith(root)) { "La limpieza RTP salió de su directorio" }
    if (!Files.exists(item, LinkOption.NOFOLLOW_LINKS)) return
    val real = try {
        item.toRealPath()
    } catch (_: NoSuchFileException) {
        null
    }
    // A differing real path means item is a symbolic link or sits under one, so only the link
    // entry is deleted and its target is left alone.
    if (real != item) {
        Files.delete(item)
        return
    }
    require(real.startsWith(root)) { "La limpieza RTP salió de su directorio" }
    // Children are removed first because a directory must be empty before Files.delete succeeds.
    if (Files.isDirectory(item, LinkOption.NOFOLLOW_LINKS)) {
        Files.newDirectoryStream(item).use { children ->
            children.forEach { removeOwnedRtpTree(it, root) }
        }
    }
    Files.delete(item)
}
