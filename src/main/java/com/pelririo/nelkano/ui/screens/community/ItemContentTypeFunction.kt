/*
 * Adapts an item-based content-type selector to the index-based form by looking up items[index].
 */
package com.pelririo.nelkano.ui.screens.community

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
