package com.pelririo.nelkano.ui.screens.community

// Default lazy-list selector that yields no value for any item
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returning null makes the list fall back to position-based keys.
     */
    override fun invoke(item: Any?) = null
}
