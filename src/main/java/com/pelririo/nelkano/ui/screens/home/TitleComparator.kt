/*
 * Sorts games by title, ignoring case, through lowercase comparison; titles differing only in case
 * compare as equal.
 */
package com.pelririo.nelkano.ui.screens.home

import com.pelririo.nelkano.domain.GameDescriptor

import java.util.Comparator

import kotlin.comparisons.compareValues

internal val SORT_TITLE: Comparator<GameDescriptor> = Comparator { a, b ->
    compareValues(
        a.title.lowercase(),
        b.title.lowercase(),
    )
}
