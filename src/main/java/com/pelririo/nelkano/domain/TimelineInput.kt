/*
 * Input for one frame: key lists, an optional touch, and key lists per module name.
 */
package com.pelririo.nelkano.domain

data class TimelineInput(
    val keys: List<Int> = emptyList(),
    val touch: TimelineTouch? = null,
    val physicalKeys: List<Int> = emptyList(),
    val moduleKeys: Map<String, List<Int>> = emptyMap(),
)
