/*
 * Wraps showInstalledModules as a no-argument callback, capturing the module catalog, the status
 * list given at construction, and the focused-module, core-modules and catalog-open states it
 * forwards on each call.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.ModuleCatalogOwner
import com.pelririo.nelkano.sdk.ModuleStatus

private class ShowInstalledModulesAction(
    private val moduleCatalog: ModuleCatalogOwner,
    private val moduleStatuses: List<ModuleStatus>,
    private val focusedInstalledModule: MutableState<String?>,
    private val coreModulesOpen: MutableState<Boolean>,
    private val moduleCatalogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = showInstalledModules(moduleCatalog, moduleStatuses, focusedInstalledModule, coreModulesOpen, moduleCatalogOpen)
}
