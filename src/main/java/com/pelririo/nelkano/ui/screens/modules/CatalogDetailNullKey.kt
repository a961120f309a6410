package com.pelririo.nelkano.ui.screens.modules

// Default content type for the release list: none.
internal object CatalogDetailNullKey : (Any?) -> Nothing? {
    /**
     * Returns null whatever the item, so every row shares one type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
