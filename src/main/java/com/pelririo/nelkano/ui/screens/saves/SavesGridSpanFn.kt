/*
 * Lets a grid span function that needs the gallery image be called with only the span scope and
 * index, by looking up items[index] and passing all three on.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pelririo.nelkano.application.GalleryImage

internal class SavesGridSpanFn(
    private val span: (LazyGridItemSpanScope, Int, GalleryImage) -> GridItemSpan,
    private val items: List<GalleryImage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
