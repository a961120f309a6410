/*
 * Click handler that passes the bound module's id to onOpen, so the callback receives only the id.
 */
package com.pelririo.nelkano.ui.screens.modules

import com.pelririo.nelkano.application.CatalogModule

internal class CatalogModuleOpen(
    private val onOpen: (String) -> Unit,
    private val module: CatalogModule,
) : () -> Unit {
    override fun invoke() {
        onOpen(
            module.id
        )
    }
}
