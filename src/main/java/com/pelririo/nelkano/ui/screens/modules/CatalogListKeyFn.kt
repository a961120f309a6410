/*
 * Maps a list index to the key of the module at that index in items.
 */
package com.pelririo.nelkano.ui.screens.modules

import com.pelririo.nelkano.application.CatalogModule

internal class CatalogListKeyFn(
    private val key: (CatalogModule) -> Any?,
    private val items: List<CatalogModule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(
            items[index]
        )
    }
}
