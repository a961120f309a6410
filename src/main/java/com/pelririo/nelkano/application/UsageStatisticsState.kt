package com.pelririo.nelkano.application

/**
 * The consent verdict (null while undecided) and the usage totals per system.
 */
data class UsageStatisticsState(
    val allowed: Boolean? = null,
    val systems: Map<String, SystemUsage> = emptyMap()
)
