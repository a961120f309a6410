/*
 * Bundles the module catalog and four Compose states so closeModules can be handed around as a
 * no-argument callback; each invocation forwards the same captured objects.
 */
package com.pelririo.nelkano.ui

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.ModuleCatalogOwner

private class CloseModulesAction(
    private val moduleCatalog: ModuleCatalogOwner,
    private val modulesOpen: MutableState<Boolean>,
    private val coreModulesOpen: MutableState<Boolean>,
    private val moduleCatalogOpen: MutableState<Boolean>,
    private val focusedInstalledModule: MutableState<String?>
) : () -> Unit {
    override fun invoke() = closeModules(moduleCatalog, modulesOpen, coreModulesOpen, moduleCatalogOpen, focusedInstalledModule)
}
