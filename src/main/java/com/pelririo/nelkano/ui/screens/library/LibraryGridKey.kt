/*
 * Grid item key: calls the key function with the index and the game at it.
 */
package com.pelririo.nelkano.ui.screens.library

import com.pelririo.nelkano.domain.GameDescriptor

internal class LibraryGridKey(private val key: (Int, GameDescriptor) -> Any, private val items: List<GameDescriptor>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
