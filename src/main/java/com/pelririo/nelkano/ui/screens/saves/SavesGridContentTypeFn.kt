/*
 * Gives each gallery grid item a null content type, while still indexing the list for that index.
 */
package com.pelririo.nelkano.ui.screens.saves

import com.pelririo.nelkano.application.GalleryImage

internal class SavesGridContentTypeFn(
    private val items: List<GalleryImage>,
) : (Int) -> Any? {
    // Items share a single content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
