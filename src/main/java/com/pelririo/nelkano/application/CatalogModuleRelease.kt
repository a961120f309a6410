package com.pelririo.nelkano.application

/**
 * One release of a catalog module; downloadUrl may be null, and notes, downloadAuth and
 * sessionRevision fall back to defaults when the catalog omits them.
 */
data class CatalogModuleRelease(
    val moduleId: String,
    val version: String,
    val sdkVersion: String,
    val platforms: List<String>,
    val capabilities: List<String>,
    val authorFingerprint: String,
    val available: Boolean,
    val downloadUrl: String?,
    val sizeBytes: Long,
    val sha256: String,
    val apiUrl: String,
    val notes: String = "",
    // How the download URL is authenticated; "none" unless the catalog says otherwise.
    val downloadAuth: String = "none",
    val sessionRevision: Long? = null
)
