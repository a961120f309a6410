/*
 * Defines catalog access through paged listings of modules and releases, plus single lookups by id
 * and version. Session members default to doing nothing and to the shared zero revision, and
 * thumbnail defaults to null.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.StateFlow

interface ModuleCatalogGateway {
    val platform: String
    val sessionRevision: StateFlow<Long> get() = anonymousCatalogRevision

    fun clearSessionCache() = Unit
    suspend fun refreshSession() = Unit
    suspend fun modules(query: ModuleCatalogQuery, nextUrl: String? = null): ModuleCatalogPage<CatalogModule>
    suspend fun module(id: String): CatalogModule
    suspend fun releases(id: String, nextUrl: String? = null): ModuleCatalogPage<CatalogModuleRelease>
    suspend fun release(id: String, version: String): CatalogModuleRelease
    suspend fun thumbnail(url: String): ByteArray? = null
}
