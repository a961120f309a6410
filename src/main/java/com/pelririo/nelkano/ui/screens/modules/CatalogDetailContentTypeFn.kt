/*
 * Adapts a per-release content-type function to the index-based form a lazy list asks for, by
 * applying it to the release at that index in items.
 */
package com.pelririo.nelkano.ui.screens.modules

import com.pelririo.nelkano.application.CatalogModuleRelease

internal class CatalogDetailContentTypeFn(
    private val contentType: (CatalogModuleRelease) -> Any?,
    private val items: List<CatalogModuleRelease>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
