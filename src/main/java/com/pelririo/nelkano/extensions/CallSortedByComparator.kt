/*
 * Orders elements, cast to ExtensionServices.Provider, by comparing the strings owner + ":" + the
 * contract's name field.
 */
package com.pelririo.nelkano.extensions

import kotlin.comparisons.compareValues

private class CallSortedByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = (a as ExtensionServices.Provider).owner + ":" + a.contract.getString("name")
        val second = (b as ExtensionServices.Provider).owner + ":" + b.contract.getString("name")
        return compareValues(first, second)
    }
}
