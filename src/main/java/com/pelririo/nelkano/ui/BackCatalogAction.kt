/*
 * Wraps a call to backCatalog as a no-argument callback, capturing the module catalog, the module
 * status list given at construction and the three Compose states it forwards.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.ModuleCatalogOwner
import com.pelririo.nelkano.sdk.ModuleStatus

private class BackCatalogAction(
    private val moduleCatalog: ModuleCatalogOwner,
    private val moduleStatuses: List<ModuleStatus>,
    private val focusedInstalledModule: MutableState<String?>,
    private val coreModulesOpen: MutableState<Boolean>,
    private val moduleCatalogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = backCatalog(moduleCatalog, moduleStatuses, focusedInstalledModule, coreModulesOpen, moduleCatalogOpen)
}
