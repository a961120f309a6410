/*
 * Carries bytes read at a space address, and equals compares the array by identity.
 */
package com.pelririo.nelkano.domain

data class CoreMemoryRead(val spaceId: String, val address: Long, val data: ByteArray)
