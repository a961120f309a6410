package com.pelririo.nelkano.application

/**
 * A module as the catalogue lists it; latestRelease is null while it has no release.
 */
data class CatalogModule(
    val id: String,
    val name: String,
    val summary: String,
    val authorName: String,
    val authorFingerprint: String,
    val available: Boolean,
    val platforms: List<String>,
    val systems: List<String>,
    val latestRelease: CatalogModuleRelease?,
    val imageUrl: String?,
    val imageThumbnailUrl: String?,
    val webUrl: String?,
    val sourceUrl: String?,
    val access: String = "public",
)
