/*
 * Contract for checking a catalog release and preparing it with progress callbacks; sessionChanged
 * does nothing by default.
 */
package com.pelririo.nelkano.application

interface ModuleCatalogInstaller {
    fun check(release: CatalogModuleRelease)
    suspend fun prepare(release: CatalogModuleRelease, progress: (ModuleTransferProgress) -> Unit)
    fun sessionChanged() = Unit
}
