/*
 * Maps an index to key(items[index]), so the index must lie within items.
 */
package com.pelririo.nelkano.ui.components

internal class ModuleChatDialogItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
