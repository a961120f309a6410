/*
 * Lists resolution scales, texture support and limitations; defaults report none of each.
 */
package com.pelririo.nelkano.domain

data class CoreGraphicsCapabilities(
    val resolutionScales: List<Int> = emptyList(),
    val textures: Boolean = false,
    val limitations: List<String> = emptyList(),
)
