/*
 * Lists the read layers, the extension and the named resource mounts of runtime project content,
 * with mounts empty by default.
 */
package com.pelririo.nelkano.domain

data class RuntimeProjectContent(
    val readLayers: List<ResourceRef>,
    val extension: String,
    val resourceMounts: Map<String, ResourceRef> = emptyMap(),
)
