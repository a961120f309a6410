package com.pelririo.nelkano.sdk

/**
 * Error is null by default, and active and error are stored separately.
 */
data class ModuleStatus(
    val descriptor: ModuleDescriptor,
    val active: Boolean,
    val author: String,
    val error: String? = null,
    val integrations: List<String> = emptyList(),
    val essential: Boolean = false
)
