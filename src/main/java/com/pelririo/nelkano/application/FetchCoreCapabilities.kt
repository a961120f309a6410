/*
 * Returns the port's capabilities unchanged, with the same body as fetchCapabilities and
 * queryCapabilities.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreGraphicsCapabilities
import com.pelririo.nelkano.domain.CoreGraphicsPort

internal suspend fun CoreGraphicsPort.fetchCoreCapabilities(): CoreGraphicsCapabilities =
    capabilities()
