/*
 * Adapts a per-game span function to the index-based span lambda a lazy grid takes, looking up the
 * game at each index.
 */
package com.pelririo.nelkano.ui.screens.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pelririo.nelkano.domain.GameDescriptor

internal class LibraryGridSpan(
    private val span: (LazyGridItemSpanScope, Int, GameDescriptor) -> GridItemSpan,
    private val items: List<GameDescriptor>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index past the end of items throws instead of returning a span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, index, items[index])
}
