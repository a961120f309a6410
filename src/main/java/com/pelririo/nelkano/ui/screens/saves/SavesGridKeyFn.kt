/*
 * Turns a per-image key function into an index-only one by fetching the image at that index.
 */
package com.pelririo.nelkano.ui.screens.saves

import com.pelririo.nelkano.application.GalleryImage

internal class SavesGridKeyFn(
    private val key: (Int, GalleryImage) -> Any,
    private val items: List<GalleryImage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
