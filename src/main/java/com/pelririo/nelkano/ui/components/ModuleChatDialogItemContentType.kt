/*
 * Turns an item-based content-type function into the index-based form by looking up items[index]
 * first.
 */
package com.pelririo.nelkano.ui.components

internal class ModuleChatDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
