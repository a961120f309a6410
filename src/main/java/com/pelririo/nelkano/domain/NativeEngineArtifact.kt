/*
 * Immutable description of one native engine binary: its target, resource, expected SHA-256 digest
 * and byte size, plus optional platform requirements. Minimum API defaults to 23.
 */
package com.pelririo.nelkano.domain

data class NativeEngineArtifact(
    val target: String,
    val resource: ResourceRef,
    val sha256: String,
    val size: Long,
    val entryPoint: String = "",
    val packageId: String? = null,
    val service: String? = null,
    val certificateSha256: String? = null,
    val minApi: Int = 23,
    val cpuFeatures: List<String> = emptyList(),
    val runtime: String? = null,
    val download: NativeEngineDownload? = null,
    val downloadedResource: ResourceRef? = null
)
