/*
 * Reads length bytes starting at offset from the handle's file into a new array.
 */
package com.pelririo.nelkano.application

import java.io.RandomAccessFile

internal suspend fun readHandleBytes(
    length: Int,
    handle: SessionMediaOperations.Handle,
    offset: Long,
): ByteArray = ByteArray(length).also { bytes ->
    RandomAccessFile(handle.file, "r").use { file ->
        file.seek(offset)
        // Throws EOFException if the file ends before the array fills.
        file.readFully(bytes)
    }
}
