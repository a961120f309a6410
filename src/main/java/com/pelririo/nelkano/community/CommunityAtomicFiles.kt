/*
 * Abstracts reading files with a byte cap, writing them and deleting them.
 */
package com.pelririo.nelkano.community

import java.io.File

interface CommunityAtomicFiles {
    fun read(file: File, maxBytes: Int): ByteArray?
    fun write(file: File, bytes: ByteArray)
    fun delete(file: File)
}
