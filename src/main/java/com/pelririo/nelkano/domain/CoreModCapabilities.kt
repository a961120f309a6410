package com.pelririo.nelkano.domain

/**
 * Optional execution capabilities declared by the loaded mod build.
 */
data class CoreModCapabilities(
    val memoryRead: Boolean = false,
    val memoryWrite: Boolean = false,
    val atomicWrite: Boolean = false,
    val frameRules: Boolean = false,
    val memorySpaces: List<CoreMemorySpace> = emptyList(),
    val maxRanges: Int = 0,
    val maxBytes: Int = 0,
    val maxFrameRules: Int = 0,
    val maxFrameRuleBytes: Int = 0,
    val memoryObserve: Boolean = false,
    val maxWatches: Int = 0,
    val maxWatchBytes: Int = 0,
    val maxWatchRanges: Int = 0,
)
