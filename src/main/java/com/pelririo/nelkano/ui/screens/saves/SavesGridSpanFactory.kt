/*
 * Fits a span function that needs the saved game to the grid's (scope, index) span signature by
 * looking up items[index] on each call, so index must lie within items.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.pelririo.nelkano.application.SavedGame

internal class SavesGridSpanFactory(
    private val span: (LazyGridItemSpanScope, Int, SavedGame) -> GridItemSpan,
    private val items: List<SavedGame>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
