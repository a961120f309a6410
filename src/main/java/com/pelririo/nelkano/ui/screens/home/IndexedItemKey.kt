/*
 * Turns a key function of index and game into a key lookup by index.
 */
package com.pelririo.nelkano.ui.screens.home

import com.pelririo.nelkano.domain.GameDescriptor

internal class IndexedItemKey(private val key: (Int, GameDescriptor) -> Any, private val items: List<GameDescriptor>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
