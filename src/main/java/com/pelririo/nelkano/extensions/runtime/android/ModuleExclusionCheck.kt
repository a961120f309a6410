/*
 * Adapts ProductModulePolicy.isExcluded into a (String) -> Boolean in two forms, a class and a
 * private bound method reference, and both pass the module id to the policy.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ProductModulePolicy

internal class ModuleExclusionCheck(
    private val policy: ProductModulePolicy,
) : (String) -> Boolean {
    override fun invoke(moduleId: String): Boolean = policy.isExcluded(moduleId)
}

private fun moduleExclusionCheck(policy: ProductModulePolicy): (String) -> Boolean =
    policy::isExcluded
