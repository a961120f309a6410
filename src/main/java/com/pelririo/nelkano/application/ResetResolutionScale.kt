/*
 * Puts the port's resolution scale back to 1 through the same resolutionScale call.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsPort

internal suspend fun CoreGraphicsPort.resetResolutionScale() {
    resolutionScale(1)
}
