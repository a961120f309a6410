/*
 * Port for suspending reads of a byte range, given by offset and length, from a referenced
 * resource.
 */
package com.pelririo.nelkano.application.ports

import com.pelririo.nelkano.domain.ResourceRef

interface ResourceReader {
    suspend fun read(reference: ResourceRef, offset: Long, length: Int): ByteArray
}
