package com.pelririo.nelkano.ui.screens.saves

import com.pelririo.nelkano.application.SavedGame

/** Key factory bound to the grid's item list. */
internal class SavesGridKeyFactory(
    private val key: (Int, SavedGame) -> Any,
    private val items: List<SavedGame>,
) : (Int) -> Any {
    /**
     * Looks up the item at call time, so index must be valid for the list this factory was built
     * with.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
