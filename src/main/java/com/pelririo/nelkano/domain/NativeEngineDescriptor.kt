/*
 * Immutable description of a native engine: identity, release code, supported systems, artifact,
 * compatibility ids, and optional controls, options, resources and capabilities. It also derives a
 * CoreBinding from these fields.
 */
package com.pelririo.nelkano.domain

data class NativeEngineDescriptor(
    val id: String,
    val releaseCode: Long,
    val name: String,
    val systems: List<NativeSystemDescriptor>,
    val artifact: NativeEngineArtifact,
    val stateCompatibilityId: String,
    val storageCompatibilityId: String,
    val contractSha256: String,
    val controls: List<NativeControlDescriptor> = emptyList(),
    val options: List<NativeOptionDescriptor> = emptyList(),
    val resources: List<NativeResourceDescriptor> = emptyList(),
    val renderApis: List<String> = emptyList(),
    val capabilities: Set<CoreCapability> = emptySet(),
    val protocolVersion: Int = 1,
    val abiVersion: Int = 1,
    val ports: Set<String> = emptySet()
) {
    /**
     * A new binding is built on each access from the id, release code and both compatibility ids,
     * so it always matches this descriptor's values. The last argument is always true.
     */
    val binding: CoreBinding
        get() = CoreBinding(
            id,
            releaseCode,
            stateCompatibilityId,
            storageCompatibilityId,
            true
        )
}
