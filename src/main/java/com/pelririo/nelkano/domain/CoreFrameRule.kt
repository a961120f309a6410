/*
 * Groups memory conditions and memory writes under an id; conditions default to an empty list.
 */
package com.pelririo.nelkano.domain

data class CoreFrameRule(
    val id: String,
    val conditions: List<CoreMemoryCondition> = emptyList(),
    val writes: List<CoreMemoryWrite>,
)
