/*
 * Orders appearance skins by ascending id, using compareValues on the two ids.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.AppearanceSkin

private class AppearanceSkinIdComparator : Comparator<AppearanceSkin> {
    override fun compare(a: AppearanceSkin, b: AppearanceSkin): Int =
        compareValues(a.id, b.id)
}
