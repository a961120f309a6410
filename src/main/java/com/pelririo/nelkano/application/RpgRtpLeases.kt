/*
 * Runs an action under a non-blocking lock on a directory's catalogue lock file, so callers fail
 * at once with RtpCatalogueBusy instead of waiting for another holder.
 */
package com.pelririo.nelkano.application

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardOpenOption

/** Runs [action] while holding a shared or exclusive lock on the catalogue lock file in [directory]. */
@Throws(IOException::class)
internal fun <T> withRtpCatalogue(directory: File, shared: Boolean = false, action: () -> T): T {
    val lock = File(directory, ".catalogue.lock")
    require(!Files.isSymbolicLink(lock.toPath())) { "Ruta de recursos RTP no válida" }
    return FileChannel.open(
        lock.toPath(),
        StandardOpenOption.CREATE,
        StandardOpenOption.READ,
        StandardOpenOption.WRITE
    ).use {
        val acquired = try {
            // A null result (another process holds a conflicting lock) and an overlapping lock
            // inside this JVM are both reported as busy.
            it.tryLock(0L, Long.MAX_VALUE, shared)
        } catch (_: OverlappingFileLockException) {
            null
        } ?: throw RtpCatalogueBusy()
        acquired.use { action() }
    }
}
