/*
 * Describes a native resource; by default it is an optional, engine-scoped file with no checksum
 * and a 64 MiB cap.
 */
package com.pelririo.nelkano.domain

data class NativeResourceDescriptor(
    val id: String,
    val name: String,
    val kind: String = "file",
    val required: Boolean = false,
    val extensions: List<String> = emptyList(),
    val sha256: String? = null,
    val maxBytes: Long = 64L * 1024 * 1024,
    val scope: String = "engine"
)
