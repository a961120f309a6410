/*
 * Claims exclusive ownership of a runtime directory through a file lock on a marker file inside
 * it. tryAcquire returns null when the lock is already held and a lease otherwise, and closing the
 * lease releases the lock and its channel.
 */
package com.pelririo.nelkano.extensions

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files

internal class ExtensionRuntimeLease private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : AutoCloseable {
    override fun close() {
        // The finally block closes the channel even if release throws.
        try { if (lock.isValid) lock.release() } finally { channel.close() }
    }

    companion object {
        fun tryAcquire(directory: File): ExtensionRuntimeLease? {
            check(directory.isDirectory || directory.mkdirs()) { "runtime-directory" }
            require(!Files.isSymbolicLink(directory.toPath())) { "runtime-directory-symlink" }
            val file = File(directory, ".runtime-owner.lock")
            require(!Files.isSymbolicLink(file.toPath())) { "runtime-lock-symlink" }
            val channel = RandomAccessFile(file, "rw").channel
            val lock = try {
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            } catch (error: Throwable) {
                channel.close()
                throw error
            }
            if (lock == null) {
                channel.close()
                return null
            }
            return ExtensionRuntimeLease(channel, lock)
        }
    }
}
