/*
 * Describes a core's timeline support; the all-default instance reports an unsupported core with
 * no format, input codes or hash.
 */
package com.pelririo.nelkano.domain

data class CoreTimelineCapabilities(
    val supported: Boolean = false,
    val coreFormat: String = "",
    val maxStateBytes: Int = 0,
    val inputCodes: List<Int> = emptyList(),
    val touch: Boolean = false,
    val limitations: List<String> = emptyList(),
    val romSha256: String? = null
)
