package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ProductModulePolicy

/**
 * Bound reference: the returned check always consults this policy instance.
 */
private fun moduleExclusionCheck(policy: ProductModulePolicy): (String) -> Boolean =
    policy::isExcluded
