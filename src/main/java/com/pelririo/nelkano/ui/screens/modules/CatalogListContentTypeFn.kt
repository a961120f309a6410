/*
 * Turns a per-module content-type function into an index-based one by applying it to the item at
 * each index.
 */
package com.pelririo.nelkano.ui.screens.modules

import com.pelririo.nelkano.application.CatalogModule

internal class CatalogListContentTypeFn(
    private val contentType: (CatalogModule) -> Any?,
    private val items: List<CatalogModule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
