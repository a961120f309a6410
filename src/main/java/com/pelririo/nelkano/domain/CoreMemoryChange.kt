package com.pelririo.nelkano.domain

/**
 * Groups memory deltas under an id, a sequence number, a frame number and a change count.
 */
data class CoreMemoryChange(
    val id: String,
    val sequence: Long,
    val frame: Long,
    val changes: Long,
    val ranges: List<CoreMemoryDelta>
)
