package com.pelririo.nelkano.domain

/**
 * Result of applying memory writes.
 *
 * `conflictIndex` identifies the conflicting write, if any; it is null by default.
 */
data class CoreMemoryWriteResult(
    val applied: Boolean,
    val conflictIndex: Int? = null,
)
