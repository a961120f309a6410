/*
 * Records the bytes before and after at one space address, and equals compares the arrays by
 * reference.
 */
package com.pelririo.nelkano.domain

data class CoreMemoryDelta(val spaceId: String, val address: Long, val before: ByteArray, val data: ByteArray)
