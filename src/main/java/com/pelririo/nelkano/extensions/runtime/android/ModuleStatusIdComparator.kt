/*
 * Orders module statuses ascending by their descriptor id value, through compareValues.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.sdk.ModuleStatus

class ModuleStatusIdComparator : Comparator<ModuleStatus> {
    override fun compare(a: ModuleStatus, b: ModuleStatus): Int =
        compareValues(a.descriptor.id.value, b.descriptor.id.value)
}
