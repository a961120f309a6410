/*
 * Manages file-lock leases on a version's .lease file. Shared leases are reference-counted per
 * canonical path, because one JVM cannot hold two overlapping locks on the same file: the first
 * acquire opens the channel and lock, and the last close releases both. tryExclusive succeeds only
 * when no lock is held on the file by this or another process, which is how cleanup tells that a
 * version is unused.
 */
package com.pelririo.nelkano.application

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicBoolean

object RtpVersionLeases {
    // One shared lock per canonical path, reference-counted across callers in this process.
    private val readers = mutableMapOf<String, Reader>()

    @Synchronized
    fun acquire(file: File): AutoCloseable {
        require(!Files.isSymbolicLink(file.toPath())) { "Ruta de recursos RTP no válida" }
        // Keying by canonical path lets differently spelled paths to one file share a single
        // entry.
        val key = file.canonicalPath
        val reader = readers[key]
        if (reader != null) {
            reader.references += 1
        } else {
            val channel = FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE
            )
            try {
                val lock = try {
                    // Fails as busy when another process holds an exclusive lock, or when this JVM
                    // holds one through tryExclusive.
                    channel.tryLock(0L, Long.MAX_VALUE, true)
                } catch (_: OverlappingFileLockException) {
                    null
                } ?: throw RtpCatalogueBusy()
                readers[key] = Reader(channel, lock, 1)
            } catch (failure: Throwable) {
                // When locking fails the channel is closed and nothing is stored, so the map holds
                // only live locks.
                channel.close()
                throw failure
            }
        }
        // Closing the returned handle more than once releases only one reference.
        val closed = AtomicBoolean()
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                release(key)
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    private fun release(key: String) {
        // The closed guard makes each handle call this at most once, so the entry exists while
        // references remain.
        val reader = readers.getValue(key)
        reader.references -= 1
        if (reader.references != 0) return
        readers.remove(key)
        try {
            reader.lock.release()
        } finally {
            reader.channel.close()
        }
    }

    @Throws(IOException::class)
    fun tryExclusive(file: File): AutoCloseable? {
        if (Files.isSymbolicLink(file.toPath())) return null
        val channel = FileChannel.open(
            file.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE
        )
        val lock = try {
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (failure: Throwable) {
            channel.close()
            throw failure
        } ?: run {
            channel.close()
            return null
        }
        return AutoCloseable {
            try {
                lock.release()
            } finally {
                channel.close()
            }
        }
    }

    private data class Reader(
        val channel: FileChannel,
        val lock: FileLock,
        var references: Int
    )
}
