package com.pelririo.nelkano.domain

/**
 * One memory mutation.
 *
 * The write references a mod memory space only by ID.
 */
data class CoreMemoryWrite(
    val spaceId: String,
    val address: Long,
    val data: ByteArray,
    val expected: ByteArray,
)
