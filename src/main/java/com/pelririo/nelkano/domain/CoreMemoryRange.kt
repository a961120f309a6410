/*
 * Names a span by its space id, start address and length.
 */
package com.pelririo.nelkano.domain

data class CoreMemoryRange(val spaceId: String, val address: Long, val length: Int)
