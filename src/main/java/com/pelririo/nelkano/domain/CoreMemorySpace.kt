package com.pelririo.nelkano.domain

/**
 * Memory space declared by a mod build: how addresses inside its regions are interpreted.
 */
data class CoreMemorySpace(
    val id: String,
    val addressBits: Int,
    val byteOrder: CoreByteOrder,
    val regions: List<CoreMemoryRegion>,
)
