/*
 * Sorts elements, cast to ExtensionServices.Provider, by the combined string of owner, a colon and
 * the contract JSON's name.
 */
package com.pelririo.nelkano.extensions

import kotlin.comparisons.compareValues

private class ChoicesSortedByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = (a as ExtensionServices.Provider).owner + ":" + a.contract.getString("name")
        val second = (b as ExtensionServices.Provider).owner + ":" + b.contract.getString("name")
        return compareValues(first, second)
    }
}
