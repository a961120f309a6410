/*
 * Describes one module version and what it needs from the SDK, host platforms and other modules.
 */
package com.pelririo.nelkano.sdk

data class ModuleDescriptor(
    val id: ModuleId,
    val version: String,
    val sdkVersionRange: String,
    val platforms: Set<HostPlatform>,
    val capabilities: Set<CapabilityId>,
    val dependencies: List<ModuleDependency> = emptyList()
)
