/*
 * Describes a region by its id, start and length, with readable and writable flags.
 */
package com.pelririo.nelkano.domain

data class CoreMemoryRegion(
    val id: String,
    val start: Long,
    val length: Long,
    val readable: Boolean,
    val writable: Boolean
)
