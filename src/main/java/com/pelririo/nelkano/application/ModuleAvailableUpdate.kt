/*
 * Pairs a catalog module with its installed version; release throws when latestRelease is null.
 */
package com.pelririo.nelkano.application

data class ModuleAvailableUpdate(
    val module: CatalogModule,
    val installedVersion: String,
) {
    val release: CatalogModuleRelease
        get() = requireNotNull(module.latestRelease)
}
