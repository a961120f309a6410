/*
 * Maps a lazy list index to a content type, reading that item and returning null.
 */
package com.pelririo.nelkano.ui.screens.home

import com.pelririo.nelkano.domain.GameDescriptor

internal class IndexedContentType(private val items: List<GameDescriptor>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
