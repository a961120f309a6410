package com.pelririo.nelkano.ui.screens.modules

// Default content type for the module list: none.
internal object CatalogListNullKey : (Any?) -> Nothing? {
    /**
     * Returns null whatever the item, so every card shares one type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
