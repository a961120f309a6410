/*
 * Breaks ties of the wrapped comparator by comparing the owner values of the two elements, cast to
 * ExtensionServices.Provider.
 */
package com.pelririo.nelkano.extensions

import kotlin.comparisons.compareValues

private class CallThenByComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val comparison = comparator.compare(a, b)
        if (comparison != 0) return comparison
        return compareValues((a as ExtensionServices.Provider).owner, (b as ExtensionServices.Provider).owner)
    }
}
