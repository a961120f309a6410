/*
 * Passes an integer resolution scale unchanged to the port's resolutionScale call.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsPort

internal suspend fun CoreGraphicsPort.applyResolutionScale(value: Int) {
    resolutionScale(value)
}
