/*
 * Holds one immutable snapshot of the module catalog screen: the query, one page of results with a
 * link to the next, the selected module with its releases and chosen version, and the phase,
 * download progress, message, retry delay and thumbnails.
 */
package com.pelririo.nelkano.application

/**
 * The defaults describe an idle catalog with no results, selection, progress or message.
 */
data class ModuleCatalogState(
    val query: ModuleCatalogQuery = ModuleCatalogQuery(),
    val items: List<CatalogModule> = emptyList(),
    val nextUrl: String? = null,
    val selected: CatalogModule? = null,
    val releases: List<CatalogModuleRelease> = emptyList(),
    /** Continuation for the selected module's version history. */
    val nextReleasesUrl: String? = null,
    val selectedVersion: String? = null,
    val phase: ModuleCatalogPhase = ModuleCatalogPhase.IDLE,
    /** Download progress. */
    val received: Long = 0,
    val total: Long = 0,
    val message: String? = null,
    /** Seconds to wait before retrying. */
    val retryAfterSeconds: Long? = null,
    val thumbnails: Map<String, ByteArray> = emptyMap(),
)
