/*
 * Pairs a space address with expected bytes, and equals compares the array by reference.
 */
package com.pelririo.nelkano.domain

data class CoreMemoryCondition(val spaceId: String, val address: Long, val expected: ByteArray)
