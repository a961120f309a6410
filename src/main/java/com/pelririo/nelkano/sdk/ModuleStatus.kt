package com.pelririo.nelkano.sdk

import com.pelririo.nelkano.application.ModuleUpdateInstalled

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
) {
    /** The installed module as the update list compares it with the catalogue. */
    val module: ModuleUpdateInstalled get() = ModuleUpdateInstalled(descriptor.id.value, descriptor.version, author, essential)
}
