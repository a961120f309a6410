/*
 * Adapts a per-release key function to an index-based lookup, so each list index resolves to its
 * release's key.
 */
package com.pelririo.nelkano.ui.screens.modules

import com.pelririo.nelkano.application.CatalogModuleRelease

internal class CatalogDetailKeyFn(
    private val key: (CatalogModuleRelease) -> Any?,
    private val items: List<CatalogModuleRelease>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(
            items[index]
        )
    }
}
