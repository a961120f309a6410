/*
 * Wraps a ProductModulePolicy as a function, so a module id maps to its isExcluded result.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ProductModulePolicy

class ProductModuleExclusion(private val receiver: ProductModulePolicy) : (String) -> Boolean {
    override fun invoke(moduleId: String): Boolean {
        return receiver.isExcluded(moduleId)
    }
}
