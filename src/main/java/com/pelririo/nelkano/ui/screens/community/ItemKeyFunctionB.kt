package com.pelririo.nelkano.ui.screens.community

private class ItemKeyFunctionB(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must be within items, or indexing throws.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
