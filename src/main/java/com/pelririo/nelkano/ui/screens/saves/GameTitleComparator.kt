/*
 * Orders game descriptors alphabetically by title, ignoring case by comparing the lowercased
 * titles.
 */
package com.pelririo.nelkano.ui.screens.saves

import com.pelririo.nelkano.domain.GameDescriptor

internal class GameTitleComparator : Comparator<GameDescriptor> {
    override fun compare(a: GameDescriptor, b: GameDescriptor): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
