/*
 * Orders verified packages by ascending id, using compareValues.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class VerifiedPackageIdComparator : Comparator<VerifiedPackage> {
    override fun compare(a: VerifiedPackage, b: VerifiedPackage): Int =
        compareValues(a.id, b.id)
}
