/*
 * Orders items by their SavedGame slot, ascending; each item must be a SavedGame.
 */
package com.pelririo.nelkano.ui.components

import com.pelririo.nelkano.application.SavedGame

internal class SavedGameSlotComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as SavedGame).slot,
        (o2 as SavedGame).slot,
    )
}
