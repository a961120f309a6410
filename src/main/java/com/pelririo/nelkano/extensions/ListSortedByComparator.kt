package com.pelririo.nelkano.extensions

import kotlin.comparisons.compareValues

/**
 * Lists providers in "owner:name" order; a missing contract name throws from getString.
 */
private class ListSortedByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = (a as ExtensionServices.Provider).owner + ":" + a.contract.getString("name")
        val second = (b as ExtensionServices.Provider).owner + ":" + b.contract.getString("name")
        return compareValues(first, second)
    }
}
