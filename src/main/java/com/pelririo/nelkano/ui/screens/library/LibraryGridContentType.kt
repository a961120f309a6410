package com.pelririo.nelkano.ui.screens.library

import com.pelririo.nelkano.domain.GameDescriptor

/**
 * Always yields a null content type, but an out-of-range index still throws from the list lookup.
 */
internal class LibraryGridContentType(private val items: List<GameDescriptor>) : (Int) -> Any? {
    // Items have no content type; the lookup still touches the item at the index.
    override fun invoke(index: Int) = items[index].let { null }
}
