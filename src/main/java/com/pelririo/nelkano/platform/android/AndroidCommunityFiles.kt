/*
 * Stores community files through Android AtomicFile, so a reader sees either the old or the new
 * complete contents. Reads pass maxBytes to readCommunityBytes and return null when the file is
 * absent. A failed write is rolled back and its exception rethrown.
 */
package com.pelririo.nelkano.platform.android

import android.util.AtomicFile

import com.pelririo.nelkano.community.CommunityAtomicFiles
import com.pelririo.nelkano.community.readCommunityBytes

import java.io.File
import java.io.FileNotFoundException

object AndroidCommunityFiles : CommunityAtomicFiles {
    override fun read(file: File, maxBytes: Int): ByteArray? = try {
        AtomicFile(file).openRead().use { stream ->
            stream.readCommunityBytes(maxBytes)
        }
    } catch (e: FileNotFoundException) { null }

    override fun write(file: File, bytes: ByteArray) {
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            atomic.finishWrite(stream)
        } catch (cause: Exception) {
            atomic.failWrite(stream)
            throw cause
        }
    }

    override fun delete(file: File) {
        AtomicFile(file).delete()
    }

}
