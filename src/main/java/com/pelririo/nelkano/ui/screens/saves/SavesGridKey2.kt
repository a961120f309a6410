/*
 * Adapts a key function taking index and item to index-only lookup.
 */
package com.pelririo.nelkano.ui.screens.saves

internal class SavesGridKey2(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
