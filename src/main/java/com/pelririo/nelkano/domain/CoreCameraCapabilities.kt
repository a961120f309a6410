/*
 * Describes camera ports, maximum image size and limitations; every field defaults to empty or
 * zero.
 */
package com.pelririo.nelkano.domain

data class CoreCameraCapabilities(
    val ports: List<String> = emptyList(),
    val maxWidth: Int = 0,
    val maxHeight: Int = 0,
    val limitations: List<String> = emptyList(),
)
